/*
 * Plays a storm strike as a function of effect time t: a cloud forms over ticks 0–50, thirty-six
 * bolts land at the ticks Layouts.tempestTick gives for indexes 0–35, and the cloud fades out from
 * last + 20 to last + 55. onTick raises a flash and a shake on each strike's exact tick, while
 * render rebuilds every visual from t alone. Both use hit(k), a lazily filled cache of
 * ground-level impact points. caption and camera pick their output from the same time thresholds.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Tempest strike effect: a storm cloud forms above the target, then
 * thirty-six lightning strikes hit the area one after another before the
 * cloud disperses.
 */
public class TempestFx extends StrikeFx {

    /**
     * A bolt is drawn while bt < 6, its alpha falling from 1 to 0.5; at bt = 3 it is 0.75.
     */
    private static final int BOLT_TICKS = 6;   // how long each bolt stays visible

    /**
     * One slot per strike index; a slot stays null until hit(k) first asks for it.
     */
    private final Vec3[] hits = new Vec3[36];
    private final Vec3 cloud;
    /**
     * Tick of the final strike; it ends the firing caption and the ring, and the cloud starts
     * fading 20 ticks later.
     */
    private final int last;

    public TempestFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.TEMPEST, target, dir, seed, power, caster);
        this.cloud = target.add(0, 72, 0);
        this.last = Layouts.tempestTick(35);
    }

    /**
     * Takes the horizontal point from Layouts, swaps its height for the ground height at that x
     * and z, and caches the result so render never recomputes it each frame.
     */
    private Vec3 hit(int k) {
        if (hits[k] == null) {
            Vec3 p = Layouts.tempestImpact(target, seed, k, power);
            hits[k] = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
        }
        return hits[k];
    }

    @Override
    protected void onTick(int age) {
        for (int k = 0; k < 36; k++) {
            // Equality on the integer age means a strike flashes only if onTick runs on exactly
            // its tick; strikes sharing a tick all fire.
            if (age == Layouts.tempestTick(k)) {
                FxManager.flash(0.45f, 0xDCEBFF, hit(k));
                FxManager.shake(1.3f, hit(k));
            }
        }
    }

    @Override
    public String caption(float t) {
        if (t < 50) return "caption.astralordnance.charging";
        if (t < last) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 12) return null;
        Vec3 h = dirH();
        // Camera sits 100 blocks behind, 34 to the side and 30 up, kept at least 8 clear of the
        // ground, aimed 30 above the target.
        Vec3 pos = clearOfGround(target.add(h.scale(-100)).add(Layouts.side(h).scale(34)).add(0, 30, 0), 8);
        return CameraShot.look(pos, target.add(0, 30, 0), filmBlend(t, 12, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;

        // ---- the cloud -------------------------------------------------------
        float form = smooth(ramp(t, 0, 50)) * (1 - smooth(ramp(t, last + 20, last + 55)));
        // With power 1 and the cloud fully formed this is 58; it is 0 before t = 0 ramps and after
        // dispersal.
        double cr = 58.0f * power * form;

        // Below one block the cloud, arms, flashes and ring are all skipped.
        if (cr > 1) {
            d.begin(Draw.Mode.ALPHA, true);
            // Three shaded bands, not one featureless disc.
            d.disc(cloud.add(0, 6, 0), Draw.UP, 0, cr * 0.9, 0x08090E, 0.85f, 0);
            d.disc(cloud, Draw.UP, 0, cr, 0x0E1018, 0.80f, 0);
            d.disc(cloud.add(0, -5, 0), Draw.UP, 0, cr * 0.75, 0x151824, 0.70f, 0);
            d.end();
        }

        d.begin(Draw.Mode.ADD, true);

        if (cr > 1) {
            // Five rotating spiral arms under the cloud, fading toward the rim.
            for (int arm = 0; arm < 5; arm++) {
                Vec3 prev = null;
                for (int s = 0; s <= 16; s++) {
                    double r = s / 16.0;
                    // Each arm curls 3.2 radians from centre to rim and the whole set turns 0.03
                    // radians per tick.
                    double ang = arm * Math.PI * 2 / 5 + t * 0.03 + r * 3.2;
                    Vec3 p = cloud.add(Math.cos(ang) * cr * r, -2, Math.sin(ang) * cr * r);
                    if (prev != null) {
                        d.tube(prev, p, 1.2, 1.2, 5, c, (float) (0.22 * (1 - r)), (float) (0.22 * (1 - r)));
                    }
                    prev = p;
                }
            }
            // Random flashes inside the cloud.
            long frame = (long) (t / 3);
            for (int i = 0; i < 3; i++) {
                // Seeding on t / 3 holds each flash in place for three ticks; each of the three
                // slots shows with a chance of about 0.45.
                Random sr = new Random(seed + frame * 733L + i * 59L);
                if (sr.nextFloat() > 0.45f) continue;
                double ang = sr.nextDouble() * Math.PI * 2, r = sr.nextDouble() * cr * 0.8;
                d.glow(cloud.add(Math.cos(ang) * r, -1, Math.sin(ang) * r),
                        10 + sr.nextDouble() * 14, 0xDCEBFF, 0.5f);
            }

            // A pulsing ring marking the strike area while bolts are still due.
            if (t < last) {
                float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
                // A one-block-wide ring at 42 × power + 3, so 45 for power 1.
                double inner = 42.0f * power + 3;
                d.disc(target.add(0, 0.5, 0), Draw.UP, inner - 1, inner, c, 0, 0.30f + 0.40f * pulse);
            }
        }

        // ---- the strikes -----------------------------------------------------
        for (int k = 0; k < 36; k++) {
            float bt = t - Layouts.tempestTick(k);
            // Each strike is handled for 26 ticks after its tick: bolt first, then the blast
            // alone.
            if (bt < 0 || bt > 26) continue;
            Vec3 h = hit(k);

            // The bolt itself: a coloured channel with a white core, plus a fork.
            if (bt < BOLT_TICKS) {
                // The t / 2 term reshapes the bolt every two ticks, making it flicker.
                Random br = new Random(seed * 7 + k * 911L + (long) (t / 2));
                float a = 1 - (bt / BOLT_TICKS) * 0.5f; // fades as it lingers
                // Top is jittered up to 8 blocks in x and z, 3 below the cloud.
                Vec3 top = new Vec3(h.x + (br.nextDouble() - 0.5) * 16, cloud.y - 3,
                        h.z + (br.nextDouble() - 0.5) * 16);
                d.bolt(top, h, 14, 3.2, 0.5, c, a, br.nextLong());
                d.bolt(top, h, 14, 3.2, 0.18, 0xFFFFFF, a, br.nextLong());
                // A short fork branching off partway down the main bolt.
                Vec3 mid = top.add(h.subtract(top).scale(0.45 + br.nextDouble() * 0.2));
                Vec3 fork = h.add((br.nextDouble() - 0.5) * 26,
                        2 + br.nextDouble() * 10, (br.nextDouble() - 0.5) * 26);
                d.bolt(mid, fork, 8, 2.2, 0.22, c, a * 0.8f, br.nextLong());
                d.glow(h, 9, 0xFFFFFF, a);
                d.glow(top, 16, c, a * 0.7f);
            }

            // Blast at the strike point.
            fireball(d, h, bt, 14, 9.0f * power, 0xBFD8FF);
            shockwave(d, h, bt, 20, 18.0f * power, c);
        }

        // Closes the single additive pass opened before the cloud arms.
        d.end();
    }
}
