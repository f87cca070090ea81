package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/** Halo strike: after charging, a beam from high above sweeps a ring around
 *  the target and leaves a burning curtain along its track. */
public class HaloFx extends StrikeFx {

    private static final double TAU = Math.PI * 2;
    private static final int FIRE_TICK = 120;

    private final int impact = type.impactTick;
    /** Beam source high above the target. */
    private final Vec3 sky;

    public HaloFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.HALO, target, dir, seed, power, caster);
        // Beam origin fixed 700 blocks straight above the target.
        this.sky = target.add(0, 700, 0);
    }

    @Override
    protected void onTick(int tick) {
        if (tick == impact) FxManager.flash(0.6F, 0xD0FFF4, target);
        // Shake spans impact to impact + FIRE_TICK inclusive, following the beam's current ring
        // point every third tick.
        if (tick >= impact && tick <= impact + FIRE_TICK && tick % 3 == 0)
            FxManager.shake(1.3F, ringPoint(Layouts.haloAngle(tick)));
    }

    private Vec3 ringPoint(double a) {
        // Ring point on the x/z plane, dropped onto terrain like the other impact points.
        Vec3 c = Layouts.haloPoint(target, dirH(), a, power);
        return new Vec3(c.x, ground(c.x, c.z, target.y), c.z);
    }

    @Override public String caption(float L) {
        if (L < impact) return "caption.astralordnance.charging";
        if (L < impact + FIRE_TICK) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override public CameraShot camera(float L) {
        if (L < 10) return null;                    // no camera shot in the first ticks
        // Fixed position back from and beside the target, 88 blocks up.
        Vec3 view = clearOfGround(target.add(dirH().scale(-108)).add(Layouts.side(dirH()).scale(20))
                .add(0, 88, 0), 8);
        return CameraShot.look(view, target.add(0, 4, 0),
                filmBlend(L, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float L) {
        int core = type.color;
        double gr = 40 * power;                    // target ring radius

        d.begin(Draw.Mode.ADD, true);

        if (L < impact) {
            // Charging: pulsing target ring, guide line from the sky and a
            // growing glow overhead.
            float c = 0.5F + 0.5F * (float) Math.sin(L * 0.5);
            d.disc(target.add(0, 0.6, 0), Draw.UP, gr - 0.6, gr + 0.6, core,
                    0.3F + 0.5F * c, 0.3F + 0.5F * c);
            float rise = ramp(L, 10, impact);
            Vec3 orb = sky;
            // Guide line aims at angle 0, where the sweep starts once firing begins.
            d.tube(orb, ringPoint(0), 0.2, 0.2, 5, 0xFF3030, 0.5F * c, 0.5F * c);
            d.glow(target.add(0, 300, 0), 20 + 60 * rise, core, 0.5F * rise);
        } else {
            // Burnt curtain along the swept part of the ring, fading behind
            // the beam and after the sweep ends.
            double a = Layouts.haloAngle(L);
            boolean live = L <= impact + FIRE_TICK;
            // Curtain fades out over 45 ticks after the sweep ends, e.g. at 22.5 ticks past the
            // end it is at half strength.
            float off = live ? 1F : 1F - ramp(L, impact + FIRE_TICK, impact + FIRE_TICK + 45);
            int N = 90;
            for (int i = 0; i < N; i++) {
                double a0 = TAU * i / N, a1 = TAU * (i + 1) / N;
                // Segments are drawn in order and only once their end angle is swept, so the first
                // unswept segment ends the loop.
                if (a1 > a) break;                 // not swept yet
                // Age is measured in full turns behind the beam: a segment half a ring behind has
                // age 0.5.
                float age = (float) ((a - a0) / TAU);      // how long ago it burned
                // Brightness falls with age but never below 0.12, so an old burnt track stays
                // faintly visible until the end fade.
                float a2 = off * Math.max(0.12F, 1.0F - age * 2.2F);
                Vec3 p0 = ringPoint(a0);
                Vec3 p1 = ringPoint(a1);
                // Curtain is tallest where it was just burnt.
                double hFill = 26 * Math.max(0F, 1.0F - age * 3.0F) + 10;
                d.quad(p0.add(0, -4, 0), p1.add(0, -4, 0), p1.add(0, hFill, 0), p0.add(0, hFill, 0),
                        core, 0.7F * a2, 0.7F * a2, 0F, 0F);
            }
            if (live) {
                // Beam from the sky and glow at the current ring point.
                Vec3 z = ringPoint(a);
                d.beam(sky, z.add(0, -30, 0), 2.4 * power, core, 1);
                d.glow(z, 16F * power, 0xFFFFFF, 0.9F);
                d.glow(z, 30F * power, core, 0.6F);
                // Arcs around the beam point, reseeded every two ticks.
                for (int s2 = 0; s2 < 5; s2++) {
                    double ba = L * 0.7 + s2 * 1.26;
                    d.bolt(z, z.add(Math.cos(ba) * 12, 6 + s2 * 3, Math.sin(ba) * 12),
                            6, 1.6, 0.2, core, 0.9F, seed + (long) (L / 2F) * 31 + s2);
                }
                // Shockwave age cycles from 0 to 10 every five ticks, repeating small rings while
                // the beam is live.
                shockwave(d, z, (L * 2F) % 10, 10, 14 * power, 0xFFFFFF);
            } else {
                // After the sweep: closing shockwaves from the centre.
                float age = L - impact - FIRE_TICK;
                shockwave(d, target, age, 40, gr * 2.6, core);
                // Second wave starts 6 ticks later and smaller.
                shockwave(d, target, age - 6, 40, gr * 2.0, 0xFFFFFF);
            }
        }
        d.end();
    }
}
