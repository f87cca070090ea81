/*
 * Draws the client-side annihilation strike on a tick timeline keyed to impact and end. Before
 * impact a pulsing ground ring marks the target while a white seed with four spinning tilted rings
 * sinks onto it. From impact a black sphere with hot rims and crackle bolts feeds there, sized by
 * Layouts.anniRadius, then collapses between end+4 and end+14. From end+14 two shockwaves and a
 * fading glow play. onTick fires flashes and shakes at the same boundaries, caption names the
 * phase, and camera slowly orbits the target.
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

/** The black-hole annihilation: a glowing seed with orbiting rings sinks onto
 *  the target, a crackling sphere feeds there, then folds away and detonates
 *  as a white shockwave. Everything is drawn around {@link #target}. */
public class AnniFx extends StrikeFx {

    private final int impact = type.impactTick;
    /**
     * The feeding phase lasts 80 ticks after impact, and the collapse and detonation are timed
     * from this value.
     */
    private final int end = impact + 80;

    public AnniFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.ANNIHILATION, target, dir, seed, power, caster);
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) FxManager.flash(0.8f, 0xFFFFFF, target);
        if (age > impact && age < end && age % 6 == 0) FxManager.shake(1.2f, target);
        // The second flash and the strongest shake start on the same tick as the shockwaves in
        // render.
        if (age == end + 14) {
            FxManager.flash(1.0f, 0xFFFFFF, target);
            FxManager.shake(6.0f, target);
        }
    }

    @Override
    public String caption(float time) {
        if (time < impact) return "caption.astralordnance.locked";
        if (time < end) return "caption.astralordnance.feeding";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        // There is no shot for the first 10 ticks, and the blend that starts at tick 10 eases the
        // camera in.
        if (time < 10) return null;
        // atan2 of the negated horizontal direction puts the camera behind the strike line, and
        // the orbit then turns 0.006 rad per tick, about 0.6 rad after 100 ticks.
        double a = Math.atan2(-dirH().z, -dirH().x) + (time - 10) * 0.006;
        // Only power above 1 widens the orbit: power 4 gives 240, while power 0.5 stays at 120.
        double dist = 120.0 * Math.max(1.0, Math.sqrt(power));
        Vec3 pos = clearOfGround(target.add(Math.cos(a) * dist, 34.0, Math.sin(a) * dist), 8);
        return CameraShot.look(pos, target.add(0, 8, 0), filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        double full = 45.0 * power;
        if (time < impact) {
            d.begin(Draw.Mode.ADD, true);
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, full - 1, full, c, 0f, 0.3f + 0.5f * pulse);
            // At f 0 the seed hangs 60 above the target with size 2. At f 1 it sits on the target
            // with size 7.
            float f = ramp(time, 10, impact);
            Vec3 seedPos = target.add(0, 60.0f * (1.0f - f), 0);
            d.glow(seedPos, 2 + 5 * f, 0xFFFFFF, 0.6f + 0.4f * f);
            // The four rings sit a quarter turn apart, and the 0.4 up component tilts each ring's
            // normal.
            for (int i = 0; i < 4; i++) {
                double ang = time * 0.3 + i * Math.PI / 2;
                d.disc(seedPos, new Vec3(Math.cos(ang), 0.4, Math.sin(ang)).normalize(),
                        3 + 2 * f, 3.4 + 2 * f, 0xFFFFFF, 0.8f, 0f);
            }
            d.end();
            return;
        }
        // the body collapses as it ends
        float fold = ramp(time, end + 4, end + 14);
        // Squaring fold keeps the sphere large early in the collapse: fold 0.5 still leaves 75% of
        // the radius.
        double rad = Layouts.anniRadius(time, power) * (1.0f - fold * fold);
        // Below 0.2 the sphere and its crackles are skipped entirely.
        if (rad > 0.2) {
            d.begin(Draw.Mode.SOLID, true);
            d.sphere(target, rad * 0.9, 0x000000, 1.0f);
            d.end();
            d.begin(Draw.Mode.ADD, true);
            d.sphere(target, rad, 0xFFFFFF, 0.55f);          // the hot rim
            d.sphere(target, rad * 0.96, c, 0.5f);
            d.glow(target, rad * 1.5, 0xFFFFFF, 0.6f);
            d.disc(new Vec3(target.x, target.y + 0.6, target.z), Draw.UP, rad, rad * 1.25,
                    0xFFFFFF, 0.9f, 0f);
            // a handful of crackles over the sphere, reseeded every two ticks
            long frame = (long) (time / 2f);
            for (int i = 0; i < 10; i++) {
                // The seed depends only on the strike, the two-tick frame and the bolt index, so
                // every render within one frame redraws identical crackles.
                Random rnd = new Random(seed + frame * 409 + i * 83);
                // y lies between -0.6 and 1.0, which biases the crackles upward. h is the sphere's
                // horizontal radius at that height, and the 1.01 scale lifts each bolt just off
                // the surface.
                double y = rnd.nextDouble() * 1.6 - 0.6;
                double a1 = rnd.nextDouble() * Math.PI * 2;
                double a2 = a1 + 0.3 + rnd.nextDouble() * 0.6;
                double h = Math.sqrt(Math.max(0, 1.0 - y * y));
                Vec3 p1 = target.add(new Vec3(Math.cos(a1) * h, y, Math.sin(a1) * h).scale(rad * 1.01));
                Vec3 p2 = target.add(new Vec3(Math.cos(a2) * h,
                        Math.min(1.0, y + 0.3), Math.sin(a2) * h).scale(rad * 1.01));
                d.bolt(p1, p2, 7, rad * 0.04, Math.max(0.12, rad * 0.006), 0xFFFFFF, 0.9f,
                        rnd.nextLong());
            }
            d.end();
        }
        if (time >= end + 14) {
            // t counts ticks since detonation. The tinted wave trails the white one by 8 ticks,
            // and the glow fades out over 20.
            float t = time - end - 14;
            d.begin(Draw.Mode.ADD, true);
            shockwave(d, target, t, 50, full * 4, 0xFFFFFF);   // the detonation
            shockwave(d, target, t - 8, 50, full * 3, c);
            d.glow(target, full * 2 * (1.0f - ramp(t, 0, 20)), 0xFFFFFF,
                    1.0f - ramp(t, 0, 20));
            d.end();
        }
    }
}
