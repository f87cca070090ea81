/*
 * Draws a black core with a tilted ring of light around it. The core grows until the weapon's
 * impact tick, pulls in streaks and stays until the fixed COLLAPSE tick, when it shrinks over six
 * ticks and gives way to fireballs and ground shockwaves. Every method works around a centre taken
 * from Layouts.singularityCenter. COLLAPSE is a fixed tick that does not depend on the impact
 * tick, so the feeding phase lasts from impactTick to 200. The explosion starts at COLLAPSE + 4
 * while the core is still shrinking, so the two overlap for two ticks.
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

/** Singularity: a black core with an accretion disc pulls streaks in, then collapses into a flash and shockwaves. */
public class SingularityFx extends StrikeFx {

    private static final int COLLAPSE = 200;
    /**
     * TILT is the normal of the disc plane, leaned off vertical so the disc and spiral arms are
     * seen at an angle.
     */
    private static final Vec3 TILT = new Vec3(0.28, 1.0, 0.16).normalize();

    private final Vec3 center;
    private final double blast;

    public SingularityFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.SINGULARITY, target, dir, seed, power, caster);
        this.center = Layouts.singularityCenter(target);
        // blast is the size unit for the explosion: the fireballs are 1.6 and 1 times it, and the
        // shockwaves 5 and 4 times it.
        this.blast = 24 * power;
    }

    @Override
    protected void onTick(int age) {
        // light tremor while the singularity feeds
        if (age >= type.impactTick && age < COLLAPSE && age % 8 == 0) FxManager.shake(0.5f, center);
        // The flash and big shake fire at tick 204, when the explosion rendering begins, not at
        // COLLAPSE itself.
        if (age == COLLAPSE + 4) {
            FxManager.flash(1.0f, 0xE8D8FF, center);
            FxManager.shake(4.0f, center);
        }
    }

    @Override
    public String caption(float t) {
        if (t < type.impactTick) return "caption.astralordnance.rift_opening";
        return t < COLLAPSE ? "caption.astralordnance.feeding" : "caption.astralordnance.collapse";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        // slow orbit around the center
        double ang = Math.atan2(-dirH().z, -dirH().x) + (t - 10) * 0.011;
        // The distance grows with the square root of power but never drops below 58.
        double reach = 58 * Math.max(1, Math.sqrt(power));
        Vec3 from = clearOfGround(center.add(Math.cos(ang) * reach, 14, Math.sin(ang) * reach), 6);
        return CameraShot.look(from, center, filmBlend(t, 10, 16, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;
        if (t < COLLAPSE + 6) {
            // the core grows until impact, wobbles, and collapses over six ticks
            float grow = smooth(ramp(t, 0, type.impactTick)), shrink = 1 - ramp(t, COLLAPSE, COLLAPSE + 6);
            // The radius wobbles by ±0.4 around 5 and is scaled by √power, grow and shrink; at
            // power 4 fully grown that gives 10 ± 0.8. Below 0.05 nothing is drawn.
            double rr = (5.0 + 0.4 * Math.sin(t * 0.3)) * Math.sqrt(power) * grow * shrink;
            if (rr > 0.05) {
                d.begin(Draw.Mode.SOLID, true);
                d.sphere(center, rr, 0x000000, 1f); // black core
                d.end();
                d.begin(Draw.Mode.ADD, true);
                // halo, a camera-facing rim and a tilted accretion disc
                d.glow(center, rr * 3.4, c, 0.55f);
                // The rim disc uses the direction to the camera as its normal, so it always faces
                // the viewer and outlines the core.
                Vec3 toCam = d.cam.subtract(center).normalize();
                d.disc(center, toCam, rr, rr * 1.2, 0xFFE4B8, 0.95f, 0f);
                d.disc(center, TILT, rr * 1.3, rr * 2.2, 0xFFD9A0, 0f, 0.85f);
                d.disc(center, TILT, rr * 2.2, rr * 4.6, c, 0.85f, 0f);
                // four spiral arms turning in the disc plane
                Vec3[] uv = Draw.basis(TILT);
                for (int arm = 0; arm < 4; arm++) {
                    Vec3 prev = null;
                    for (int s = 0; s <= 14; s++) {
                        double f = s / 14.0;
                        // Arms start a quarter turn apart and spin at -0.22 radians per tick. Each
                        // arm winds 3 radians from its inner to outer end, from 1.3 to 4.7 core
                        // radii, and fades to zero alpha at the outer end.
                        double ang = arm * Math.PI / 2 - t * 0.22 + f * 3.0;
                        double radius = rr * (1.3 + 3.4 * f);
                        Vec3 pNext = center.add(uv[0].scale(Math.cos(ang) * radius))
                                .add(uv[1].scale(Math.sin(ang) * radius));
                        float al = (float) (0.75 * (1 - f));
                        // The first point only sets prev, so 15 samples give 14 tube pieces per
                        // arm.
                        if (prev != null) d.tube(prev, pNext, rr * 0.06, rr * 0.06, 3, 0xFFFFFF, al, al);
                        prev = pNext;
                    }
                }
                // streaks falling in along random radial lines, reseeded every 20 ticks
                if (t >= type.impactTick) {
                    double reach = 46 * power;
                    for (int i = 0; i < 26; i++) {
                        // Adding i·3 staggers the streaks so they do not all restart together. The
                        // seed includes floor(epoch/20), so a streak keeps its direction for one
                        // 20-tick cycle and gets a new one on the next.
                        float epoch = t + i * 3;
                        Random vr = new Random(seed + i * 77L + (long) (epoch / 20) * 1013L);
                        double y = vr.nextDouble() * 2 - 1, ang = vr.nextDouble() * Math.PI * 2;
                        double hh = Math.sqrt(1 - y * y);
                        // A uniform y with a uniform angle gives an even spread of directions over
                        // the sphere. Scaling y by 0.6 and normalising again flattens the streaks
                        // toward the horizontal.
                        Vec3 dirIn = new Vec3(Math.cos(ang) * hh, y * 0.6, Math.sin(ang) * hh).normalize();
                        float f = (epoch % 20) / 20f; // 0 outer, 1 about to enter the rim
                        Vec3 outer = center.add(dirIn.scale(rr + reach * (1 - f)));
                        // Each streak covers the outer 22% of its remaining distance. For example,
                        // f = 0.5 at power 1 places it from rr + 23 to rr + 17.94.
                        Vec3 inner = center.add(dirIn.scale(rr + reach * (1 - f) * 0.78));
                        d.tube(outer, inner, 0.05, 0.18, 3, c, 0f, 0.15f + 0.6f * f);
                    }
                }
                d.end();
            }
        }
        if (t >= COLLAPSE + 4) {
            // explosion after the collapse
            float b = t - COLLAPSE - 4;
            d.begin(Draw.Mode.ADD, true);
            fireball(d, center, b, 30, blast * 1.6, 0xC9A0FF);
            fireball(d, center, b, 22, blast, 0xFFFFFF);
            // The shockwaves are centred on the ground below the centre at the target's height,
            // not at the floating centre.
            Vec3 floor = new Vec3(center.x, target.y, center.z);
            shockwave(d, floor, b, 45, blast * 5f, c);
            // The second shockwave starts 10 ticks later and is smaller, at 4 times blast.
            shockwave(d, floor, b - 10, 45, blast * 4f, 0xC9A0FF);
            d.end();
        }
    }
}
