/*
 * Animates an ice comet strike: the target ring and a vertical beam pulse until impact, the comet
 * flies along Layouts.glacierPos from tick 60 until the weapon's impact tick, then fireballs,
 * shockwaves and a growing mist dome take over. camera and render both sample that same path for a
 * given time, so the view tracks the drawn rock. onTick supplies the impact flash and shakes.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/** Glacier: an ice comet flies in along its path and bursts into a mist dome on impact. */
public class GlacierFx extends StrikeFx {

    private static final Vec3 LIGHT = new Vec3(0.3, 0.85, 0.4).normalize();

    private final int impact;
    private final double r;

    public GlacierFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.GLACIER, target, dir, seed, power, caster);
        impact = type.impactTick;
        // Blast and mist-dome radius, 42 per unit of power.
        r = 42.0 * power;
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) {
            FxManager.flash(1f, 0xE8FAFF, target);
            FxManager.shake(4.5F, target);
        }
        // Aftershocks every 6 ticks for the 59 ticks after impact.
        if (age > impact && age < impact + 60 && age % 6 == 0) FxManager.shake(0.8F, target);
    }

    @Override
    public String caption(float time) {
        if (time < 60) return "caption.astralordnance.locked";
        if (time < impact) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 12) return null;
        Vec3 dh = dirH();
        Vec3 side = Layouts.side(dh);
        Vec3 pos = clearOfGround(target.add(dh.scale(-100)).add(side.scale(46)).add(0, 36, 0), 8);
        Vec3 comet = Layouts.glacierPos(target, dh, time);
        // Before impact the camera looks 55% of the way from the comet to the target, keeping both
        // in frame; afterwards it looks 8 above the target.
        Vec3 at = time < impact ? comet.add(target.subtract(comet).scale(0.55)) : target.add(0, 8, 0);
        return CameraShot.look(pos, at, filmBlend(time, 12f, 14f, 15f));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        Vec3 dh = dirH();
        Vec3 comet = Layouts.glacierPos(target, dh, time);
        // The comet is drawn only from tick 60 until impact; the path is still sampled outside
        // that window.
        boolean flying = time >= 60 && time < impact;
        // Comet radius, 5.5 per unit of power.
        double cr = 5.5 * power;

        if (flying) {
            d.begin(Draw.Mode.SOLID, true);
            d.rock(comet, cr, 0xBFEFFF, LIGHT, 0.55f, 0.16, seed, time * 0.06);
            d.end();
        }

        d.begin(Draw.Mode.ADD, true);
        if (time < impact) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 0.8, r, c, 0f, 0.3f + 0.5f * pulse);
            d.tube(target, target.add(0, 300, 0), 0.25, 0.25, 6, c, 0.6f * pulse, 0f);
        }
        if (flying) {
            // Trail back along the comet's path, capped in length
            Vec3 back = Layouts.glacierPos(target, dh, 60).subtract(comet);
            // The trail points back to the comet's position at tick 60; below length 1, near
            // launch, it is skipped so normalize never meets a near-zero vector.
            double len = Math.min(90, back.length());
            d.sphere(comet, cr * 1.3, c, 0.3f);
            d.glow(comet, cr * 4.5, c, 0.65f);
            if (len > 1) {
                Vec3 dir = back.normalize();
                d.tube(comet, comet.add(dir.scale(len)), cr * 1.25, cr * 0.1, 20, c, 0.5f, 0f);
                d.tube(comet, comet.add(dir.scale(len * 0.6)), cr * 0.7, 0.05, 16, 0xFFFFFF, 0.7f, 0f);
            }
        }

        if (time >= impact) {
            float t = time - impact;
            fireball(d, target, t, 36f, r * 1.1, 0xFFFFFF);
            fireball(d, target, t, 44f, r * 1.6, c);
            // The second pair of shockwaves starts 6 ticks later and reaches about twice as far.
            shockwave(d, target, t, 60f, r * 1.05, 0xFFFFFF);
            shockwave(d, target, t - 6, 60f, r * 2.2, c);
            // Mist dome expands, then fades out between 60 and 110 ticks after impact
            double now = r * Math.min(1.0, (t + 1f) / 60.0);
            float fade = 1 - ramp(t, 60, 110);
            if (fade > 0f) {
                d.sphere(target, now, c, 0.1f * fade);
                d.disc(target.add(0, 0.7, 0), Draw.UP, 0, now, c, 0.12f * fade, 0.35f * fade);
                d.disc(target.add(0, 0.8, 0), Draw.UP, now * 0.96, now, 0xFFFFFF, 0f, 0.9f * fade);
                float mist = 0.22f * fade;
                d.tube(target, target.add(0, 26 + t * 0.4, 0), now * 0.9, now * 0.5, 28, 0xE8FAFF, mist, 0f);
            }
        }
        d.end();
    }
}
