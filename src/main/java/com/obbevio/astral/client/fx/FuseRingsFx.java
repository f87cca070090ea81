/*
 * Times five ring detonations and a centre blast from Layouts.fuseDrop, with each boom a fixed 68
 * ticks after that index's charges start dropping. onTick, caption, camera and render all take
 * their phases from boom, so changing that offset retimes shaking, text, framing and drawing
 * together.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/** Fuse rings: five rings light up around the target, charges drop onto each
ring and each one goes off in turn, followed by a final blast at the centre. */
public class FuseRingsFx extends StrikeFx {

    private static final int RED = 0xFF493A, HOT = 0xFFE2A0;
    private final Vec3 dh = dirH();
    private final Vec3 side = Layouts.side(dh);

    public FuseRingsFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.FUSE_RINGS, target, dir, seed, power, caster);
    }

    /**
     * k runs 0 to 4 for the rings and 5 for the centre blast.
     */
    private int boom(int k) { return Layouts.fuseDrop(k) + 62 + 6; }

    @Override protected void onTick(int age) {
        // Six shakes in all, the centre's twice as strong as a ring's.
        for (int k = 0; k <= 5; k++) if (age == boom(k)) FxManager.shake(k == 5 ? 12 : 6, target);
    }

    @Override public String caption(float t) {
        if (t < Layouts.fuseDrop(0)) return "caption.astralordnance.locked";
        if (t < boom(0)) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override public CameraShot camera(float t) {
        if (t < 10) return null;
        // The camera lowers as the later rings go off.
        float down = smooth(ramp(t, boom(2), boom(5)));
        Vec3 pos = clearOfGround(target.add(dh.scale(-80 * power)).add(side.scale(40 * power))
            .add(0, (95 - 40 * down) * power, 0), 8);
        return CameraShot.look(pos, target.add(0, 6, 0), filmBlend(t, 10, 14, 15));
    }

    @Override public void render(Draw d, float t) {
        float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.6);

        d.begin(Draw.Mode.ADD, true);
        for (int k = 0; k < 5; k++) {
            double r = Layouts.fuseRadius(k, power);
            // The net lights up ring by ring.
            float shown = smooth(ramp(t, 4 + k * 3, 14 + k * 3)) * (1 - ramp(t, boom(k), boom(k) + 4));
            if (shown > 0.01f) d.disc(target.add(0, 0.6, 0), Draw.UP, r - 0.7, r + 0.7, RED,
                0.3f * shown + 0.4f * pulse * shown, 0.3f * shown + 0.4f * pulse * shown);

            // Charges falling onto the ring.
            float fall = ramp(t, Layouts.fuseDrop(k), Layouts.fuseDrop(k) + 40);
            // Charges are drawn only during the 40-tick drop, not before it and not once they
            // land.
            if (fall > 0 && fall < 1) {
                int n = Layouts.fuseCount(k);
                for (int i = 0; i < n; i++) {
                    // Charges are spaced evenly around the ring, and each ring's set is turned
                    // another 0.3 radians.
                    double a = i * Math.PI * 2 / n + k * 0.3;
                    // Height scales by one minus fall squared, so charges speed up as they drop;
                    // at fall 0.5 they are still three quarters of the way up.
                    Vec3 p = target.add(Math.cos(a) * r, 70 * power * (1 - fall * fall), Math.sin(a) * r);
                    d.tube(p, p.add(0, 14 * power, 0), 0.6 * power, 0.1, 5, HOT, 0.5f, 0);
                }
            }
            // The ring's blast.
            float tb = t - boom(k);
            shockwave(d, target, tb, 30, r * 2.4, 0xFFFFFF);
            shockwave(d, target, tb - 3, 34, r * 2, RED);
        }

        // The final blast at the centre.
        float tb = t - boom(5);
        if (tb >= 0) {
            shockwave(d, target, tb, 50, 120 * power, 0xFFFFFF);
            // Slower, heavier second wave.
            shockwave(d, target, tb - 6, 56, 100 * power, RED);
        }
        // The centre marker stays lit until boom(5) and fades out over the next 4 ticks.
        d.disc(target.add(0, 0.7, 0), Draw.UP, 0, 3 * power, RED, 0.8f * (1 - ramp(t, boom(5), boom(5) + 4)), 0);
        d.end();

        // The plume is drawn after the additive batch closes and uses the centre blast's tb, timed
        // from boom(5).
        Toon.plume(d, target, tb, 160, 18 * power, Toon.FIRE_RAMP, Toon.DUST_RAMP, 0.5,
            keyLight(), seed);
    }
}
