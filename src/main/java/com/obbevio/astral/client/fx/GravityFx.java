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
 * Gravity Well strike: a dark core with spinning halo rings grows above the
 * target while motes are drawn up a column toward it, then it collapses into a
 * slam with falling white streaks, a fireball and shockwaves.
 */
public class GravityFx extends StrikeFx {
    private final int impact = type.impactTick;
    /**
     * The slam comes after impact: the well feeds between the two ticks and collapses at slam.
     */
    private final int slam = Layouts.GRAVITY_SLAM;
    private final double r; private final Vec3 core;

    public GravityFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.GRAVITY_WELL, target, dir, seed, power, caster);
        r = 38 * power;
        core = target.add(0, 48, 0);            // the well hangs above the target
    }

    @Override
    protected void onTick(int t) {
        if (t > impact && t < slam && t % 8 == 0) FxManager.shake(0.5f, target);
        if (t == slam) { FxManager.flash(0.9f, 0xE0D0FF, target); FxManager.shake(7f, target); }
    }

    @Override
    public String caption(float age) {
        if (age < impact) return "caption.astralordnance.charging";
        return age < slam ? "caption.astralordnance.feeding" : "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float age) {
        if (age < 10) return null;
        Vec3 eye = clearOfGround(target.add(dirH().scale(-98)).add(Layouts.side(dirH()).scale(38)).add(0, 30, 0), 8.0);
        return CameraShot.look(eye, target.add(0, 24, 0), filmBlend(age, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float age) {
        int c = type.color;
        float grow = smooth(ramp(age, 0, impact));
        float burst = age < slam ? 0f : ramp(age, slam, slam + 8);
        // The core grows until impact, then shrinks to nothing over the 8 ticks after the slam.
        double b = 5 * power * grow * (1f - burst);

        // dark core with spinning halo rings; it shrinks away after the slam
        if (b > 0.1) {
            d.begin(Draw.Mode.SOLID, true);
            d.sphere(core, b, 0, 1f);
            d.end();
        }
        d.begin(Draw.Mode.ADD, true);
        if (b > 0.1) {
            d.glow(core, b * 3.2, c, 0.6f);
            for (int h = 0; h < 3; h++) {
                double sp = 0.09 + h * 0.03, tilt = h * 2.1;      // later rings spin faster
                Vec3 spin = new Vec3(Math.cos(age * sp + tilt), 0.5 + Math.sin((age * sp + tilt) * 0.7 + h), Math.sin(age * sp + tilt)).normalize();
                d.disc(core, spin, b * 1.5, b * 1.65, c, 0.9f, 0.9f);
                d.disc(core, spin, b * 1.65, b * 2.3, c, 0.4f, 0f);
            }
        }
        // pre: the anchor disc breathes
        float breathe = 0.5f + 0.5f * (float) Math.sin(age * 0.5);
        // The column and motes fade in over 12 ticks after impact and switch off at the slam.
        float arm = ramp(age, impact, impact + 12) * (age < slam ? 1 : 0);
        if (age < slam) d.disc(target.add(0, 0.5, 0), Draw.UP, r - 1, r, c, 0f, 0.3f + 0.4f * breathe);
        // the column + motes streaming up toward the core
        if (arm > 0) {
            d.tube(target, target.add(0, 60, 0), r, r * 0.55, 40, c, 0.10f * arm, 0f);
            // A fixed seed keeps each mote's angle and speed the same from frame to frame; only
            // its height moves with age.
            Random g = new Random(seed);
            for (int i = 0; i < 46; i++) {
                double ang = g.nextDouble() * Math.PI * 2, rr = Math.sqrt(g.nextDouble()) * r;
                double sp = 0.9 + g.nextDouble() * 0.8;
                // rising height, wrapping every 60 blocks
                double h = (age * sp + g.nextDouble() * 60) % 60;
                // At the top of the column motes sit at 55% of their base radius, so the paths
                // narrow into a funnel.
                double pinch = 1.0 - h / 60 * 0.45;               // funnel inward
                Vec3 m = target.add(Math.cos(ang) * rr * pinch, h, Math.sin(ang) * rr * pinch);
                d.tube(m, m.add(0, 5 + sp * 2, 0), 0.22, 0.03, 4, c, 0.75f * arm, 0f);
            }
        }
        // post: the slam — falling white streaks, fireball and shockwaves
        if (age >= slam) {
            float t = age - slam, flash = 1f - ramp(t, 0, 7);
            if (flash > 0f) {
                Random g = new Random(seed);
                for (int i = 0; i < 46; i++) {   // white streaks dropping onto the area
                    double ang = g.nextDouble() * Math.PI * 2, rr = Math.sqrt(g.nextDouble()) * r;
                    // The streaks fall from a height of 44 to the ground over the 7-tick flash and
                    // fade with it.
                    Vec3 m = target.add(Math.cos(ang) * rr, 44 * flash, Math.sin(ang) * rr);
                    d.tube(m, m.add(0, 22, 0), 0.4, 0.03, 4, 0xFFFFFF, flash, 0f);
                }
            }
            fireball(d, target, t, 30, r * 0.9, c);
            shockwave(d, target, t, 45, r * 3.2, 0xFFFFFF);
            shockwave(d, target, t - 7, 45, r * 2.6, c);
            shockwave(d, target, t - 16, 50, r * 3.6, c);
        }
        d.end();
    }
}
