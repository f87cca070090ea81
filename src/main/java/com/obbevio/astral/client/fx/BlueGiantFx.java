/*
 * Plays a timed strike in which a star swells above the target, collapses, and is followed by an
 * eruption. Every phase is chosen from age relative to impact, and fold, 16 ticks earlier,
 * separates charging from collapse. onTick adds screen shakes at the same boundaries used by
 * caption, camera and render. render layers a tinted sky, a plume, rubble, additive glows and
 * shockwaves, and switches which layers appear at the moment of impact.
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
 * Blue Giant strike: a blue star grows above the target while charging,
 * collapses just before impact, and then erupts into a plume with rubble
 * and stacked shockwaves.
 */
public class BlueGiantFx extends StrikeFx {

    private static final int BLUE = 0x4A9CFF, PALE = 0xDFF4FF;
    // Rubble colours.
    private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x4A4A4A};

    private final int impact = type.impactTick;
    /**
     * The collapse window is the last 16 ticks before impact.
     */
    private final int fold = impact - 16;
    private final double r;
    private final Vec3 dh, side, light, heart;

    public BlueGiantFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.BLUE_GIANT, target, dir, seed, power, caster);
        // Base radius that scales the ground ring, the plume, the mote circle and the shockwaves.
        this.r = 32 * power;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        this.heart = target.add(0, 46.0 * power, 0);
    }

    /** Star size: grows while charging, then shrinks almost to nothing just before impact. */
    private double size(float age) {
        // The charge factor grows from age 6 to fold, and the collapse factor can cut the size
        // down to 3% of it. At power 1, with both ramps finished, that is 0.54 blocks.
        return (18 * power) * smooth(ramp(age, 6, fold)) * (1 - 0.97 * smooth(ramp(age, fold, impact - 2)));
    }

    @Override
    protected void onTick(int t) {
        // Shakes every 6 ticks while charging, with strength rising toward 4. For example, t =
        // fold / 2 gives 2.5.
        if (t > 20 && t < fold && t % 6 == 0) FxManager.shake(1f + 3f * t / fold, target);
        if (t == impact) FxManager.shake(16f, target);
        // Aftershocks every 4 ticks for 50 ticks after the main impact shake.
        if (t > impact && t < impact + 50 && t % 4 == 0) FxManager.shake(5f, target);
    }

    @Override
    public String caption(float age) {
        if (age < fold) return "caption.astralordnance.charging";
        if (age < impact) return "caption.astralordnance.collapse";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float age) {
        if (age < 10) return null;
        float t = age - impact;
        float down = smooth(ramp(t, 20, 120));
        // Between 20 and 120 ticks after impact the eye moves in from 200 × power to 160 × power
        // behind the target and drops from 46 to 34 blocks up.
        Vec3 eye = clearOfGround(
                target.add(dh.scale((-200 + 40 * down) * power)).add(side.scale(40)).add(0, 46 - 12 * down, 0), 8);
        // Before impact the camera watches the star. After it, the aim point climbs with the plume
        // to 2.8 r above the target.
        return CameraShot.look(
                eye, t < 0 ? heart : target.add(0, r * (0.6 + 2.2 * smooth(ramp(t, 0, 70))), 0),
                filmBlend(age, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float age) {
        float t = age - impact;
        double s = size(age);

        // Darken the sky while charging and through the first part of the blast.
        Toon.sky(d, 0x10183A, 0.5f * smooth(ramp(age, 0, 40)) * (1 - smooth(ramp(age, impact + 20, impact + 90))));
        Toon.plume(d, target, t, 230, r * 1.5, Toon.BLUE_RAMP, Toon.DUST_RAMP, 1.0, light, seed);
        d.begin(Draw.Mode.SOLID, true);
        if (t < 0) Toon.puff(d, heart, s, Toon.BLUE[3], Toon.BLUE[2], Toon.BLUE[1], light);

        // Rubble thrown up after impact.
        Sky.rubble(d, target, t, 100, 80, 220 * power, 2.2 * power, earth(), light, seed);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        if (t < 0) {
            // g swings from 0 to 1, so the ground ring's alpha pulses between 0.25 and 0.6.
            float g = 0.5f + 0.5f * (float) Math.sin(age * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 1, r, BLUE, 0f, 0.25f + 0.35f * g);
            d.glow(heart, s * 2.6, BLUE, 0.6f);
            d.glow(heart, s * 1.1, PALE, 0.5f);
            // Three tilted rings sweep open around the star as it charges.
            for (int i = 0; i < 3; i++) {
                // Each ring has its own spin rate and tilt. Its sweep opens over 30 ticks, with
                // each ring starting 14 ticks after the one before.
                double a = age * (0.05 + 0.02 * i) + i * 2.1;
                Vec3 u = new Vec3(Math.cos(a), 0, Math.sin(a));
                Vec3 v = new Vec3(-Math.sin(a) * Math.cos(.5 + i * .7), Math.sin(.5 + i * .7), Math.cos(a) * Math.cos(.5 + i * .7));
                double R = s * (1.5 + 0.35 * i);
                Sky.arc(d, heart, u, v, R - 0.5 * power, R, 0, Math.PI * 2 * smooth(ramp(age, 10 + i * 14, 40 + i * 14)),
                        PALE, 0.9f);
            }
            // Motes drift from a ring on the ground up into the star.
            for (int i = 0; i < 12; i++) {
                double a = Math.PI * i / 6 + age * 0.03;
                // Each mote's progress repeats every 50 ticks, offset by i / 12. Squaring it makes
                // the motes speed up toward the star, and they fade as they arrive.
                float u = (age * 0.02f + i / 12f) % 1f;
                Vec3 p = target.add(Math.cos(a) * r * 0.9, 0, Math.sin(a) * r * 0.9);
                d.glow(Sky.lerp(p, heart, u * u), 1.4 * power, PALE, 0.8f * (1 - u) * ramp(age, 10, 30));
            }
        }

        // Three stacked shockwaves after impact.
        if (t >= 0) {
            // The waves start 0, 8 and 20 ticks after impact.
            shockwave(d, target, t, 60, r * 9, 0xFFFFFF);
            shockwave(d, target, t - 8, 70, r * 8, BLUE);
            shockwave(d, target, t - 20, 80, r * 9, PALE);
        }
        d.end();
        // During the last 5 ticks before impact, a flickering frame switches between 3 and 2 every
        // tick, with its seed changing each tick.
        if (age >= impact - 5 && t < 0)
            Toon.frame(d, heart, (int) age % 2 == 0 ? 3 : 2, seed + (long) age);
        // The callback redraws the same plume using whatever colour ramps Toon.frames hands it.
        Toon.frames(d, target.add(0, r * 1.2, 0), t, seed, (dd, ramp, dust) -> Toon.plume(
                dd, target, t, 230, r * 1.5, ramp, dust, 1.0, light, seed));
    }
}
