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
 * The Xeno strike: a saucer drops a seed pod that falls onto the target,
 * cracks open its petals, and spreads a growing front out over the ground
 * (its radius over time comes from {@code Layouts.xenoFront}).
 */
public class XenoFx extends StrikeFx {

    /** Pod model scale at full power. */
    private static final double K = 18.0;

    /**
     * Timeline: impact at the weapon's impact tick, petals open 20 ticks later, and the spread
     * ends 150 ticks after that.
     */
    private final int impact;
    private final int open;
    private final int done;

    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    /**
     * Point 130 above the target where the saucer hovers.
     */
    private final Vec3 high;

    private final BoxModel pod = BoxModels.get("pod");
    private final BoxModel saucer = BoxModels.get("saucer");

    public XenoFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.XENOFORM, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        this.open = impact + 20;
        this.done = open + 150;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        this.high = target.add(0, 130, 0);
    }

    /** The pod's position: a quadratic ease down onto the target by the impact tick. */
    private Vec3 seed(float time) {
        // The fall starts at tick 16; t squared makes the pod speed up as it drops from 122 above
        // the target.
        float t = ramp(time, 16, impact);
        return target.add(0, 122 * (1 - t * t), 0);
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) {
            FxManager.flash(0.35f, 0xB06CFF, target);
            FxManager.shake(5, target);
        }
        if (age == open) FxManager.flash(0.30f, 0xD6FF78, target);
        // Light shake every 20 ticks while the front is spreading, between the open and done
        // ticks.
        if (age > open && age < done && age % 20 == 0) FxManager.shake(1, target);
    }

    @Override
    public String caption(float time) {
        if (time < impact) return "caption.astralordnance.inbound";
        if (time < open) return "caption.astralordnance.locked";
        if (time < done) return "caption.astralordnance.spreading";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        // A three-quarter view that pulls back and up as the front spreads.
        float pull = smooth(ramp(time, open, open + 60));
        // Pull eases from 0 to 1 over 60 ticks after opening, moving the lens from about 69 out to
        // about 107 away.
        Vec3 rawLens = target
                .add(dh.scale(-58 - 34 * pull))
                .add(side.scale(30 + 16 * pull))
                .add(0, 18 + 30 * pull, 0);
        Vec3 pos = clearOfGround(rawLens, 8);
        // Follow the falling pod, then settle on the target.
        float near = smooth(ramp(time, 20, impact));
        // Tracks 4 above the pod while it falls and settles 5 above the target by impact.
        Vec3 eye = Sky.lerp(seed(time).add(0, 4, 0), target.add(0, 5, 0), near);
        return CameraShot.look(pos, eye, filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        final int c = type.color;
        double k = K * power;

        // The saucer that drops the pod climbs away.
        float iris = ramp(time, 22, 44);
        // The saucer climbs with an ease-in of up to 400 over ticks 22 to 44 and is not drawn once
        // the climb is done.
        if (iris < 1) {
            Sky.saucer(d, saucer, high.add(0, 8 + iris * iris * 400, 0),
                    dh, Draw.UP, 14 * power, time, light);
        }

        Vec3 fall = seed(time);
        float petals = smooth(ramp(time, open, open + 24));
        // Petal opening angle.
        double bloom = 62 * petals;
        // The pod spins while falling and keeps its heading once it lands.
        double roll = time < impact ? time * 0.25 : impact * 0.25;
        BoxModel.Placement at = new BoxModel.Placement(
                fall, dh.scale(-Math.cos(roll)).add(side.scale(Math.sin(roll))), Draw.UP, k);

        // Petals swing outward in pairs around the x and z axes, up to 62 degrees when fully open.
        BoxModel.Pose pose = bone -> switch (bone) {
            case "petal_0" -> new Vec3(-bloom, 0, 0);
            case "petal_1" -> new Vec3(0, 0, -bloom);
            case "petal_2" -> new Vec3(bloom, 0, 0);
            case "petal_3" -> new Vec3(0, 0, bloom);
            default -> null;
        };

        // A slow breathing pulse once the pod has opened.
        double living = time > open ? 1 + 0.05 * Math.sin((time - open) * 0.31) : 1;
        // The scale push must be popped right after the pod so the following draws stay unscaled.
        d.pushScale(fall, living);
        pod.render(d, at, light, pose);
        d.popScale();

        // The shadow grows as the pod closes in.
        if (time < impact) {
            // Shadow size and opacity grow together over the last 40 ticks before impact.
            d.shadow(target, 6 * power * ramp(time, impact - 40, impact),
                    0.4f * ramp(time, impact - 40, impact));
        }

        double front = Layouts.xenoFront(impact, time, power);
        if (time > open) {
            float fade = 1 - ramp(time, done, done + 40);
            d.begin(Draw.Mode.ALPHA, true);
            d.disc(target.add(0, 0.4, 0), Draw.UP, 0, front, 0x6A3CB0, 0.3f * fade, 0.3f * fade);
            d.end();
        }

        Vec3 tip = pod.point("core", new Vec3(0, 13, 0), at, pose);
        d.begin(Draw.Mode.ADD, true);

        if (time < impact) {
            float n = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            // A one-block-wide ring of radius 44 * power marks the full reach of the spread.
            d.disc(target.add(0, 0.5, 0), Draw.UP, 44 * power - 1, 44 * power, c,
                    0, 0.25f + 0.35f * n);
            // The trail behind the falling pod.
            if (time > 16) {
                Sky.trail(d, fall.add(0, 0.5 * k, 0), Draw.UP,
                        3 * power, 40 * power, c, ramp(time, 16, 30));
            }
        }

        // The glowing core, brightening as the petals open.
        d.glow(tip, 0.35 * k * (0.6 + 0.4 * petals), 0xD6FF78, 0.6f + 0.4f * petals);

        float detonation = time - impact;
        fireball(d, target, detonation, 18, 14 * power, c);
        shockwave(d, target, detonation, 26, 40 * power, 0xE0C8FF);

        if (time > open) {
            float fade = 1 - ramp(time, done, done + 40);
            d.disc(target.add(0, 0.6, 0), Draw.UP, Math.max(0, front - 3 * power), front,
                    c, 0, 0.8f * fade);
            d.disc(target.add(0, 0.6, 0), Draw.UP, front, front + 1.2 * power,
                    0xD6FF78, 0.7f * fade, 0);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 0, front, c, 0.2f * fade, 0.10f * fade);

            // Three rings sweeping outward across the front.
            for (int i = 0; i < 3; i++) {
                // Each ring crosses the front in 40 ticks, and the three are a third of a cycle
                // apart; they fade as they reach the edge.
                double sr = (((time - open) / 40.0 + i / 3.0) % 1.0);
                d.disc(target.add(0, 0.7, 0), Draw.UP, front * sr, front * sr + 1,
                        0xE0C8FF, 0, 0.5f * fade * (float) (1 - sr));
            }

            // Motes drifting up, only inside the spread front.
            Random rnd = new Random(seed);
            for (int i = 0; i < 80; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The square root spreads the motes evenly over the disc's area, not bunched at
                // its centre.
                double r = 44 * power * Math.sqrt(rnd.nextDouble());
                double sp = 0.01 + rnd.nextDouble() * 0.02;
                double t = ((time - open) * sp + rnd.nextDouble()) % 1.0;
                double size = (0.5 + rnd.nextDouble() * 0.8) * power;
                if (r > front) continue;
                double wx = target.x + Math.cos(a) * r + Math.sin(time * 0.05 + i) * 1.5;
                double wz = target.z + Math.sin(a) * r + Math.cos(time * 0.04 + i) * 1.5;
                // Sine of t fades each mote in and out over its 16-block rise.
                d.glow(new Vec3(wx, ground(wx, wz, target.y) + 1 + t * 16, wz),
                        size, i % 4 == 0 ? 0xD6FF78 : c,
                        0.8f * fade * (float) Math.sin(t * Math.PI));
            }
        }
        d.end();
    }
}
