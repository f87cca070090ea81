package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/** The anvil rain: one rift ceiling over the whole strike, then 48 anvils that
 *  fall out of it, each with its own shadow and a dust puff on landing. The
 *  camera sits above the battlefield, not on the spot. */
public class AnvilFx extends StrikeFx {

    /**
     * Ticks an anvil takes to fall from the rift to the ground; shadows, dust and flashes are all
     * timed against it.
     */
    private static final int FALL = 24;
    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    private final Vec3 rift;
    private final Vec3 light;

    public AnvilFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.ANVIL_RAIN, target, dir, seed, power, caster);
        // The rift hangs 64 blocks above the target, while the anvils land on ground-snapped
        // spots.
        rift = target.add(0, 64, 0);
        light = keyLight();
    }

    private Vec3 spot(int k) {
        Vec3 xz = Layouts.anvilSpot(target, seed, k, power);
        // The layout gives only the horizontal position; the height is snapped to the ground so
        // shadows and puffs sit on the terrain.
        return new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
    }

    @Override
    protected void onTick(int age) {
        // Each of the 48 anvils shakes once, on the tick it lands.
        for (int k = 0; k < 48; k++)
            if (age == Layouts.anvilTick(k) + FALL) FxManager.shake(0.9f, spot(k));
    }

    @Override
    public String caption(float time) {
        if (time < type.impactTick) return "caption.astralordnance.rift_opening";
        // Anvil 47 is treated as the last to fall, so the firing caption lasts until it lands.
        if (time < Layouts.anvilTick(47) + FALL) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        // a high three-quarter view over the whole bombing
        Vec3 pos = clearOfGround(target.add(dirH().scale(-88))
                .add(Layouts.side(dirH()).scale(38)).add(0, 36, 0), 8);
        return CameraShot.look(pos, target.add(0, 18, 0), filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        // the rift: opens, hangs over the whole strike, folds at the end
        int last = Layouts.anvilTick(47);
        // Opens over ticks 8 to 30 and closes from 6 to 30 ticks after the last anvil starts, so
        // it is still open while that anvil falls.
        float open = smooth(ramp(time, 8, 30)) * (1.0f - smooth(ramp(time, last + 6, last + 30)));
        d.portal(rift, DOWN, 20 * power * open, time, c);
        for (int k = 0; k < 48; k++) {
            float t = time - Layouts.anvilTick(k);
            // Each anvil is drawn only from its start tick until 14 ticks after landing, the
            // length of its dust blossom.
            if (t < 0 || t > FALL + 14) continue;
            Vec3 g = spot(k);
            if (t <= FALL) {
                float f = t / FALL;
                // The shadow grows and darkens as the anvil nears the ground.
                d.shadow(g, 0.8 + 1.0 * f, 0.15f + 0.45f * f);
            } else {
                // impact blossom: a ring of dust puffs drifting outward and shrinking
                float a = t - FALL;
                d.begin(Draw.Mode.SOLID, true);
                for (int i = 0; i < 6; i++) {
                    // Adding k turns each anvil's ring by a different angle so neighbouring
                    // blossoms do not line up.
                    double ang = i * Math.PI / 3 + k;      // six puffs, turned per anvil
                    double out = 0.8 + a * 0.22;
                    d.puff(g.add(Math.cos(ang) * out, 0.4 + a * 0.05, Math.sin(ang) * out),
                            (0.55 + a * 0.04) * (1.0f - a / 14.0f), 0xB8B0A8, light, 0.65f);
                }
                d.end();
            }
        }
        d.begin(Draw.Mode.ADD, true);
        // gathering target under the rift
        if (time < last + FALL) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 30 * power, 31 * power, c, 0f, 0.25f + 0.4f * pulse);
        }
        // a small flash at each impact
        for (int k = 0; k < 48; k++) {
            float a = time - Layouts.anvilTick(k) - FALL;
            if (a >= 0 && a < 6)
                d.glow(spot(k).add(0, 0.6, 0), 2.4 * (1 - a / 6), 0xFFFFFF, 0.8f * (1 - a / 6));
        }
        d.end();
    }
}
