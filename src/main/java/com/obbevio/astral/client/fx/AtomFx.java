/*
 * Renders the mushroom-cloud strike in two phases split at type.impactTick. Before impact it draws
 * a pulsing ground ring and the falling bomb and then returns. After impact everything is timed by
 * tt = t - impact, with the cloud, the bright dome, the fireballs, the shockwaves, the columns and
 * a ground-level blast front layered on top. onTick keys its flashes and shakes to the same impact
 * tick.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/**
 * The mushroom cloud, framed from far back over the impact: the falling bomb, the flash, the
 * fireball, the shockwaves and the rising cloud.
 */
public class AtomFx extends StrikeFx {
    private final int impact = type.impactTick;
    private final double r;
    private final Vec3 LIGHT;

    public AtomFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.MUSHROOM_CLOUD, target, dir, seed, power, caster);
        this.r = 50.0 * power;
        this.LIGHT = dirH().scale(-0.6).add(Layouts.side(dirH()).scale(0.35)).add(0, 0.7, 0).normalize();
    }

    @Override
    protected void onTick(int age) {
        // Flashes white on five ticks, impact through impact + 4, then gives one warmer flash at
        // impact + 5.
        if (age >= impact && age < impact + 5)
            FxManager.flash(1f, 0xFFFFFF, target);
        if (age == impact + 5)
            FxManager.flash(1f, 0xFFE9C0, target);
        if (age == impact)
            FxManager.shake(9f, target);
        // The aftershakes run on every fourth absolute age and decay linearly; at impact + 45 the
        // strength is 2.6 × 0.5 = 1.3.
        if (age > impact && age < impact + 90 && age % 4 == 0)
            FxManager.shake(2.6f * (1 - (age - impact) / 90f), target);
    }

    @Override
    public String caption(float t) {
        if (t < impact)
            return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10)
            return null;
        Vec3 dh = dirH();
        // With power 1, r is 50 and the camera backs off 280; below a power of about 0.964 the 270
        // floor applies.
        double back = Math.max(270, r * 5.6);
        Vec3 pos = clearOfGround(target.add(dh.scale(-back)).add(Layouts.side(dh).scale(50)).add(0, 50, 0), 8);
        // the aim follows the cloud upward after impact
        double rise = Math.min(1, Math.max(0, (t - impact) / 200.0));
        return CameraShot.look(pos, target.add(0, 20 + 100 * rise, 0),
                filmBlend(t, 10, 14, 20));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;
        if (t < impact) {
            d.begin(Draw.Mode.ADD, true);
            float pre = 0.5f + 0.5f * (float) Math.sin(t * 0.7);
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 1, r, c, 0, 0.3f + 0.5f * pre);
            float mote = ramp(t, impact - 34, impact);
            if (mote > 0) {
                // The bomb falls from 420 above the target to the ground over the last 34 ticks
                // before impact.
                Vec3 bomb = target.add(0, 420 * (1 - mote), 0);
                d.tube(bomb, bomb.add(0, 30, 0), 0.5, 0.05, 6, 0xFFFFFF, 0.9f, 0f);
                d.glow(bomb, 2.2, 0xFFFFFF, 1f);
            }
            d.end();
            return;
        }
        float tt = t - impact;

        // ---- the cloud ----
        Toon.mushroom(d, target, tt, type.endTick - impact, r * 1.5, Toon.FIRE, LIGHT, seed);

        float heat = 1f - ramp(tt, 30f, 170f);

        d.begin(Draw.Mode.ADD, true);
        // ---- the bright dome, shifting from white through blue to orange ----
        float domeIn = ramp(tt, 0, 10);
        float domeOut = 1 - ramp(tt, 34, 60);
        float domes = domeIn * domeOut;
        if (domes > 0) {
            int tone = tt < 12 ? Mushroom.mix(0xFFFFFF, 0x9FF4FF, tt / 12.0)
                    : Mushroom.mix(0x9FF4FF, 0xFF8A2A, (tt - 12) / 20.0);
            // The square root makes the dome grow fast and then slow: at tt 4.5 the ramp is 0.25,
            // so with power 1 the radius is already 0.5 × 80 = 40.
            d.sphere(target, r * 1.6 * Math.sqrt(ramp(tt, 0, 18)), tone, 0.55f * domes);
        }
        fireball(d, target, tt, 40f, r * 1.5, 0xFFFFFF);
        fireball(d, target, tt, 64f, r * 1.9, c);

        // ---- glow over the ground ----
        if (heat > 0)
            d.glow(target.add(0, 10, 0), r * 2.2, c, 0.55f * heat);

        // ---- the shockwave rings ----
        shockwave(d, target, tt, 60f, r * 5.5, 0xFFFFFF);
        // Passing tt - 10 starts the second ring ten ticks after the first.
        shockwave(d, target, tt - 10, 80f, r * 4.2, c);

        // ---- columns rising along the blast line ----
        float columns = 1 - ramp(tt, 160f, 260f);
        if (columns > 0) {
            Vec3 dh = dirH(), sd = Layouts.side(dh);
            for (int i = 0; i < 7; i++) {
                Vec3 foot = target.add(dh.scale(r * (2.2 + (i % 3) * 0.5))).add(sd.scale(r * (i - 3) * 0.9));
                // The modulo binds before the addition, so i = 3 gives 160 + 69 = 229 and i = 4
                // gives 160 + 22 = 182; the growth factor uses absolute t rather than tt.
                double h = (160 + i * 23 % 70) * Math.min(1, (t + 40 - i * 4) / 60.0);
                if (h <= 0) continue;
                d.tube(foot, foot.add(sd.scale((i - 3) * 2)).add(0, h, 0), 0.9, 1.4, 6,
                        0xF4F4F0, 0.35f * columns, 0.2f * columns);
            }
        }

        // ---- the blast front: a low ring expanding outward along the ground ----
        float front = 1f - ramp(tt, 70f, 100f);
        if (tt > 4 && front > 0) {
            // The radius grows linearly to 110 × power over 70 ticks, for example 55 at tt 35 with
            // power 1, while front fades the ring out between tt 70 and 100.
            double R = 110.0 * power * Math.min(1, tt / 70.0);
            d.tube(target.add(0, 0.5, 0), target.add(0, 16, 0), R, R * 0.985, 48,
                    0xFF7A2A, 0.55f * front, 0f);
            d.tube(target.add(0, 0.5, 0), target.add(0, 7, 0), R * 1.005, R, 48,
                    0xFFE2A0, 0.7f * front, 0f);
        }
        d.end();
    }
}
