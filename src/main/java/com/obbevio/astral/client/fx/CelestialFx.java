/*
 * Stages a timed strike scene from the tick count alone: feet() gives the figure's height for any
 * tick, and render, camera and caption all read it together with the act and leave ticks derived
 * from the weapon's impact tick. The figure drops to a point above the target, raises its right
 * arm around act, and climbs away after leave. A dark sphere whose radius comes from
 * Layouts.celestialFront is drawn with a star shell and edge ring. onTick adds the flash and
 * shakes at act.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Celestial strike. A giant figure descends from high above and stands over the target under a
 * pale beam while rings mark the ground. It raises its right arm, a dark star-speckled sphere
 * spreads over the target and later fades, and the figure rises away.
 */
public class CelestialFx extends StrikeFx {
    private static final int PALE = 0xE8F0FF;
    private static final int GREEN = 0x6AFF8A;
    private static final int NIGHT = 0x020208;
    /**
     * act falls 100 ticks after impact and leave 215 ticks after it, so every later timing shifts
     * with the weapon's impact tick.
     */
    private final int impact, act, leave;
    private final double ks;
    private final double r;
    private final Vec3 dh, side, face, light;
    private final Vec3 stand;
    private final BoxModel model = BoxModels.get("celestial");

    public CelestialFx(Vec3 target, Vec3 impactAxis, long seed, float power, boolean clientCaster) {
        super(WeaponType.CELESTIAL, target, impactAxis, seed, power, clientCaster);
        this.impact = type.impactTick;
        this.act = impact + 100;
        this.leave = impact + 215;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.face = dh.scale(-1);
        this.light = keyLight();
        // Champ.scale makes the crown stand 56 blocks times power high; with power 1 and a crown
        // anchor at y 32 the scale is 56 * 16 / 32 = 28.
        this.ks = Champ.scale(model, 56.0 * power);
        this.r = 96.0 * power;
        // Hover point 122 blocks times power above the target, which feet() offsets up and down.
        this.stand = target.add(0, 122.0 * power, 0);
    }

    private Vec3 feet(float time) {
        // The descent offset starts at 220 blocks, and the climb offset adds up to 380 over the 50
        // ticks after leave; a 0.8-block sine sway keeps the figure from standing perfectly still.
        float dive = 1 - smooth(ramp(time, 0, impact));
        float climb = smooth(ramp(time, leave, leave + 50));
        return stand.add(0, 220 * dive + 380 * climb + 0.8 * Math.sin(time * 0.08), 0);
    }

    @Override
    protected void onTick(int age) {
        if (age == act) {
            FxManager.flash(0.5f, PALE, target);
            FxManager.shake(7, target);
        }
        // Small shakes on ages divisible by 3 strictly between act and act + 44, after the
        // stronger shake at act itself.
        if (age > act && age < act + 44 && age % 3 == 0) FxManager.shake(3, target);
    }

    @Override
    public String caption(float time) {
        if (time < impact) return "caption.astralordnance.arriving";
        float s = time - impact;
        if (s < 30) return "caption.astralordnance.watching";
        if (s < 60) return "caption.astralordnance.motion";
        if (s < 90) return "caption.astralordnance.seconded";
        // Caption thresholds after impact are 30, 60 and 90 ticks, matching when the three ground
        // rings appear; act + 44 + 54 is impact + 198, when the sphere starts to fade.
        if (time < act + 44 + 54) return "caption.astralordnance.carried";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        Vec3 pos = clearOfGround(target.add(dh.scale(-250 * power)).add(side.scale(60)).add(0, 70, 0), 8);
        Vec3 f = feet(time);
        // The look height follows the feet but is capped at 200, then multiplied by 1 - 0.6 times
        // the blend around act, so at full blend the aim drops to 40 percent.
        double rise = Math.min(f.y - target.y + 30 * power, 200) * (1 - 0.6 * smooth(ramp(time, act - 6, act + 20)));
        return CameraShot.look(pos, target.add(0, rise + 6, 0), filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        Vec3 f = feet(time);
        BoxModel.Placement P = new BoxModel.Placement(f, face, Draw.UP, ks);
        // Arm-raise weight that rises in the 16 ticks before act and falls back over act + 94 to
        // act + 114.
        float fist = smooth(ramp(time, act - 16, act - 2))
                * (1 - smooth(ramp(time, act + 44 + 50, act + 44 + 70)));
        BoxModel.Pose pose = bone -> switch (bone) {
            case "head" -> new Vec3(-14, 0, 0);
            case "arm_l" -> new Vec3(6, 0, 16);
            // Champ.mix clamps the weight to [0,1], so the arm rotation stays between its rest and
            // raised values.
            case "arm_r" -> Champ.mix(new Vec3(6, 0, -16), new Vec3(74, 0, -4), fist);
            case "leg_l" -> new Vec3(-4, 0, 0);
            case "leg_r" -> new Vec3(6, 0, 0);
            case "shin_l" -> new Vec3(-12, 0, 0);
            default -> null;
        };
        // The figure is drawn until the climb ends at leave + 50.
        boolean here = time < leave + 50;
        if (here) model.render(d, P, light, pose);
        double R = Layouts.celestialFront(impact, time, power);
        float unlive = 1 - smooth(ramp(time, act + 44 + 54, act + 44 + 96));
        if (R > 0.5 && unlive > 0.01f) {
            d.begin(Draw.Mode.ALPHA, true);
            d.sphere(target, R, NIGHT, 0.97f * unlive);
            d.end();
        }
        d.begin(Draw.Mode.ADD, true);
        if (here) {
            // The beam fades in over the first 20 ticks, holds at 0.35 from impact through leave,
            // and fades out from leave + 30 to leave + 50.
            float beam = time < impact ? smooth(ramp(time, 0, 20))
                    : time > leave ? 1 - ramp(time, leave + 30, leave + 50) : 0.35f;
            d.tube(f.add(0, -10, 0), f.add(0, 500, 0),
                    13 * power, 17 * power, 20, PALE, 0.22f * beam, 0);
            d.glow(model.anchor("eyes", P, pose), 2 * power, GREEN, 0.9f);
            d.glow(model.anchor("dial", P, pose), 1.6 * power, GREEN, 0.8f);
            // Broad soft glow at 55 percent of the crown height, roughly at the middle of the
            // body.
            d.glow(P.point(new Vec3(0, model.anchorAt("crown").y * 0.55, 0)), 36 * power, PALE, 0.16f);
            if (fist > 0.02f) d.glow(model.anchor("palm_r", P, pose), 7 * power * fist, PALE, fist);
        }
        if (time < act) {
            float throb = 0.5f + 0.5f * (float) Math.sin(time * 0.3);
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 1, r, PALE, 0, 0.2f + 0.3f * throb);
            // Rings i = 1..3 appear 30, 60 and 90 ticks after impact with radii 0.45r, 0.65r and
            // 0.85r; the third is green. All are dropped once act is reached.
            for (int i = 1; i <= 3; i++) {
                float s = time - impact - i * 30;
                if (s < 0) continue;
                double rr = r * (0.25 + 0.2 * i);
                d.disc(target.add(0, 0.7, 0), Draw.UP, rr - 0.6, rr, i == 3 ? GREEN : PALE, 0, 0.7f);
                shockwave(d, stand.add(0, 16 * power, 0), s, 24, r * 1.2, i == 3 ? GREEN : PALE);
            }
        }
        if (R > 0.5 && unlive > 0.01f) {
            // A fresh Random with the fixed seed on every frame gives each star the same position,
            // size and phase from frame to frame.
            Random rng = new Random(seed);
            for (int i = 0; i < 320; i++) {
                double u = rng.nextDouble() * Math.PI * 2;
                double v = rng.nextDouble() * 2 - 1;
                double h = Math.sqrt(1 - v * v);
                double s = (0.6 + rng.nextDouble() * 1.6) * power;
                double ph = rng.nextDouble() * 6;
                // The skip comes after all four draws, so dropping the lower stars does not shift
                // the random values of later stars.
                if (v < -0.15) continue;
                // Choosing the height v uniformly with radius sqrt(1 - v²) spreads the stars
                // evenly over the sphere; 1.012 puts them just outside its surface.
                Vec3 p = target.add(new Vec3(Math.cos(u) * h, v, Math.sin(u) * h).scale(R * 1.012));
                float tw = 0.6f + 0.4f * (float) Math.sin(time * 0.3 + ph);
                d.glow(p, s * 1.8, i % 7 == 0 ? 0xA8C8FF : 0xFFFFFF, tw * unlive);
            }
            d.disc(target.add(0, 0.6, 0), Draw.UP, Math.max(0, R - 1.4), R + 0.6, PALE, 0, 0.8f * unlive);
        }
        d.end();
    }
}
