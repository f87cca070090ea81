package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/**
 * Mega TNT. A TNT block falls out of a rift above the target, bounces once,
 * then swells and blinks while its fuse runs. On impact it blows up, flings
 * eight smaller TNT blocks across the area, and each of those goes off in
 * turn.
 */
public class TntFx extends StrikeFx {

    /** Straight down, the facing of the rift in the sky. */
    private static final Vec3 DOWN = new Vec3(0, -1, 0);
    /** The TNT block's edge at unit power. */
    private static final double K = 20.0;
    /** A scattered (small) TNT's edge at unit power. */
    private static final double SMALL = K * 0.3;

    /**
     * Tick on which the blast fires; the shake, captions, falling block and blast all key off it.
     */
    private final int impact;
    private final BoxModel model;
    private final Vec3 dh, side, light, sky;
    /**
     * Filled lazily by spot(k), so each scatter spot and its ground probe are worked out once per
     * strike.
     */
    private final Vec3[] spots = new Vec3[8];

    public TntFx(Vec3 target, Vec3 from, long seed, float power, boolean local) {
        super(WeaponType.MEGA_TNT, target, from, seed, power, local);
        this.model = BoxModels.get("tnt");
        this.impact = type.impactTick;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        // Key light from the camera's side of the strike, raised.
        this.light = dh.scale(-0.5).add(side.scale(0.4)).add(0, 0.75, 0).normalize();
        // The rift sits 110 above the target, which is the height the block falls from.
        this.sky = target.add(0, 110, 0);
    }

    /** The k'th scatter spot, on the real ground. */
    private Vec3 spot(int k) {
        // Same seed, index and power always give the same spot, so caching cannot change where a
        // block lands.
        if (spots[k] == null) {
            Vec3 s = Layouts.tntCluster(target, seed, k, power);
            // Keeps the layout's x and z but drops y onto the ground under that spot, so the
            // fireballs sit on the terrain.
            spots[k] = new Vec3(s.x, ground(s.x, s.z, target.y), s.z);
        }
        return spots[k];
    }

    @Override
    protected void onTick(int age) {
        // A first jolt at tick 50, when the fall ramp ends and the block lands.
        if (age == 50) {
            FxManager.shake(5F, target);
        }
        if (age == impact) {
            FxManager.flash(1.0F, 0xFFFFFF, target);
            FxManager.shake(9F, target);
        }
        // Rumbles while the shards fly, then a second hit as the scattered
        // TNT goes off.
        if (age > impact && age < impact + 30 && age % 5 == 0) {
            FxManager.shake(2F, target);
        }
        // Tick 34 after impact is when the scatter arc ends and the cascade fireballs start.
        if (age == impact + 34) {
            FxManager.flash(0.4F, 0xFFE2B0, target);
            FxManager.shake(4F, target);
        }
    }

    @Override
    public String caption(float ticks) {
        if (ticks < 20) return "caption.astralordnance.rift_opening";
        if (ticks < 50) return "caption.astralordnance.inbound";
        if (ticks < impact) return "caption.astralordnance.charging";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float ticks) {
        if (ticks < 10) return null;
        // A fixed spot behind and to the side of the strike, kept at least 8 above the ground.
        Vec3 pos = clearOfGround(target.add(dh.scale(-74)).add(side.scale(42)).add(0, 26, 0), 8);
        float fall = smooth(ramp(ticks, 20, 50));
        // The look point starts 40 above the block's landing height and settles as the fall ends.
        Vec3 look = target.add(0, 14F * power + 40F * (1 - fall), 0);
        return CameraShot.look(pos, look, filmBlend(ticks, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float ticks) {
        final int c = type.color;
        // The voids open early so the block visibly falls THROUGH them.
        float voids = smooth(ramp(ticks, 0, 20)) * (1 - smooth(ramp(ticks, 40, 64)));
        d.portal(sky, DOWN, 20F * power * voids, ticks, 0xB45CFF);

        // Half the block's edge; at power 1 that is 10, which is the resting centre height and the
        // blink overlay's extent.
        double half = K * power * 0.5;

        // The burning block: falls, bounces once on landing, then swells,
        // blinks and shakes as the fuse counts down.
        if (ticks >= 20 && ticks < impact) {
            float fall = ramp(ticks, 20, 50);
            // Ticks since landing; the bounce only runs for s in (0, 14).
            float s = ticks - 50;
            // The bounce peaks at 5·power and decays linearly to 0 by s = 14.
            double bounce = s > 0 && s < 14
                    ? 5F * power * Math.abs(Math.sin(s * 0.45)) * (1 - s / 14F) : 0;
            // 1 - fall² eases the drop in: at fall 0.5 it is still 75% of the way up.
            Vec3 at = target.add(0, half + (110.0 - half) * (1 - fall * fall) + bounce, 0);
            float charge = ramp(ticks, 50, impact);
            // At full charge the block is 1.16 times its size, with a ±2% throb.
            double grow = 1 + 0.16 * charge * charge + 0.02 * Math.sin(ticks * 1.9) * charge;
            // One slow tumble as it drops, settling facing the camera side.
            double tumble = (1 - fall) * 2.2;
            // When fall reaches 1, tumble is 0 and dot is -dh, so the block ends facing back
            // toward the camera side.
            Vec3 dot = dh.scale(-Math.cos(tumble)).add(side.scale(Math.sin(tumble)));

            d.pushScale(at, grow);
            model.render(d, new BoxModel.Placement(at, dot, Draw.UP, K * power), light, BoxModel.Pose.REST);
            // The fuse blinking, ever faster, as a light overlay on the faces.
            int period = Math.max(4, (int) ((impact - ticks) / 4));
            if (charge > 0 && (int) ticks % period < period / 2) {
                d.begin(Draw.Mode.ADD, true);
                // Scaled 1.02 so the overlay sits just outside the model's faces.
                d.box(at, side.scale(half * 1.02), Draw.UP.scale(half * 1.02), dh.scale(half * 1.02),
                        0xB0B0B0, light);
                d.end();
            }
            // pushScale and popScale must stay paired, or later draws inherit the swell.
            d.popScale();

            // The shadow closes under the falling block so the fall reads.
            d.shadow(target, 16F * power * (0.3 + 0.7 * fall), 0.15F + 0.35F * fall);

            // The fuse sparks.
            if (charge > 0) {
                d.begin(Draw.Mode.ADD, true);
                // half·grow follows the swelling so the sparks stay on the block's top.
                Vec3 topOfFuse = at.add(0, half * grow, 0);
                embers(d, topOfFuse, ticks * 6 % 14, 14, 5F * power, 0xFFE2A0);
                d.glow(topOfFuse, 3F * power, 0xFFE2A0, 0.9F);
                d.end();
            }
        }

        // After the blast: the small TNT blocks arc out, tumbling, each to
        // its own spot.
        float scatter = ticks - impact;
        // 34 ticks of scatter, which matches the impact+34 cascade start.
        if (scatter >= 0 && scatter < 34) {
            float a = scatter / 34F;
            for (int k = 0; k < 8; k++) {
                Vec3 dest = spot(k);
                // Straight-line travel plus a parabola that peaks at 15·power of extra height at a
                // = 0.5.
                Vec3 p = target.add(dest.subtract(target).scale(a))
                        .add(0, 3F * power + 60F * power * a * (1 - a), 0);
                // Adding k staggers each block's spin.
                double spin = scatter * 0.3 + k;
                BoxModel.Placement pl = new BoxModel.Placement(p, new Vec3(Math.cos(spin), 0, Math.sin(spin)),
                        new Vec3(Math.sin(spin * 0.7) * 0.5, 1, Math.cos(spin * 0.7) * 0.5).normalize(),
                        SMALL * power);
                model.render(d, pl, light, BoxModel.Pose.REST);
            }
        }

        d.begin(Draw.Mode.ADD, true);
        if (ticks < impact) {
            // A pulsing ring marking the target.
            float build = 0.5F + 0.5F * (float) Math.sin(ticks * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 33F * power, 34F * power,
                    c, 0F, 0.3F + 0.4F * build);
        } else {
            // THE MASSIVE BLAST at the target.
            Vec3 core = target.add(0, 10F * power, 0);
            fireball(d, core, scatter, 50, 78F * power, 0xFFB03C);
            fireball(d, core, scatter, 32, 44F * power, 0xFFFFFF);
            // A negative scatter is passed on purpose; the delayed layers start once their time is
            // positive.
            fireball(d, target, scatter - 6, 54, 60F * power, c);
            shockwave(d, target, scatter, 54, 190F * power, 0xFFFFFF);
            shockwave(d, target, scatter - 9, 58, 150F * power, 0xFFB03C);
            shockwave(d, target, scatter - 18, 62, 210F * power, c);
            // The smoke column.
            float spread = ramp(scatter, 10, 30) * (1 - ramp(scatter, 60, 110));
            if (spread > 0) {
                d.tube(target, target.add(0, 46 + scatter * 0.6, 0), 26F * power, 38F * power,
                        20, 0x80786E, 0.25F * spread, 0F);
            }

            // The cascade: each scattered TNT pops into its own fireball.
            float cascade = ticks - impact - 34;
            if (cascade >= 0) {
                for (int k = 0; k < 8; k++) {
                    Vec3 p = spot(k);
                    fireball(d, p, cascade, 22, 20F * power, 0xFFB03C);
                    fireball(d, p, cascade, 12, 10F * power, 0xFFFFFF);
                    shockwave(d, p, cascade, 22, 34F * power, 0xFFE2A0);
                }
            }
        }
        d.end();
    }
}
