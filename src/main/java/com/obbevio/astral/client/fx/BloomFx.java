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
 * Machine Bloom strike: a spinning seed capsule falls onto the target, a
 * glowing grid of lines and nodes spreads over the ground, and a figure
 * rises to fire every node at once.
 */
public class BloomFx extends StrikeFx {

    private static final int LINES = 0x7CFF5A, HOT = 0xE8FFF0;

    private final int impact, fire;
    private final Vec3 dh, side, light, origin;

    private final BoxModel model = BoxModels.get("upgrade");

    public BloomFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.MACHINE_BLOOM, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        // Firing comes 170 ticks after impact. The charge, caption, shake and figure timings all
        // count back from it.
        this.fire = impact + 170;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        // The centre is snapped to the middle of the target's block, and grid lines and nodes are
        // laid out from it.
        this.origin = new Vec3(Math.floor(target.x) + 0.5, target.y, Math.floor(target.z) + 0.5);
    }

    /** Seed capsule: eased fall straight down onto the target. */
    private Vec3 seedAt(float age) {
        // The squared ease makes the fall accelerate. At age 0 the seed is 110 blocks above its
        // rest height of 3*power over the target.
        float t = ramp(age, 0, impact);
        return target.add(0, 3 * power + 110.0 * (1 - t * t), 0);
    }

    @Override
    protected void onTick(int t) {
        if (t == impact) {
            FxManager.flash(0.30f, LINES, target);
            FxManager.shake(5f, target);
        }
        // Light shakes come every 4 ticks through the last 30 ticks before firing, the same window
        // the captions call charging.
        if (t > fire - 30 && t < fire && t % 4 == 0) FxManager.shake(1.5f, target);
        if (t == fire) {
            FxManager.flash(0.90f, HOT, target);
            FxManager.shake(9f, target);
        }
    }

    @Override
    public String caption(float age) {
        if (age < impact) return "caption.astralordnance.inbound";
        if (age < fire - 30) return "caption.astralordnance.spreading";
        if (age < fire) return "caption.astralordnance.charging";
        return "caption.astralordnance.firing";
    }

    @Override
    public CameraShot camera(float age) {
        if (age < 10) return null;
        float up = smooth(ramp(age, impact, impact + 70));
        // Over the 70 ticks after impact, the eye pulls back from 50 to 80 blocks, out from 24 to
        // 36 to the side, and up from 20 to 56.
        Vec3 eye = clearOfGround(
                target.add(dh.scale(-50 - 30 * up)).add(side.scale(24 + 12 * up)).add(0, 20 + 36 * up, 0),
                8);
        // The look follows the falling seed down to the target.
        Vec3 toward = Sky.lerp(seedAt(age), target.add(0, 3, 0), smooth(ramp(age, 16, impact)));
        return CameraShot.look(eye, toward, filmBlend(age, 10, 14, 15));
    }

    /**
     * The figure: rises out of the ground briefly after impact, sinks again,
     * then returns before firing and raises its arms, with glowing eyes and
     * hands.
     */
    private void figure(Draw d, float age) {
        // Two windows. The figure rises over 8 ticks at impact and sinks from 18 to 36 ticks
        // after. It rises again 46 to 28 ticks before firing and leaves 26 to 50 ticks after.
        // Since firing is 170 ticks after impact, the windows never overlap, so build stays within
        // 0..1.
        float build = smooth(ramp(age, impact, impact + 8)) * (1 - smooth(ramp(age, impact + 18, impact + 36)))
                + smooth(ramp(age, fire - 46, fire - 28)) * (1 - smooth(ramp(age, fire + 26, fire + 50)));
        if (build < 0.01f) return;
        double ks = Champ.scale(model, 20f * power);
        // Crown height in blocks, with model units in sixteenths scaled by ks. Sinking by 1.05 of
        // it at build 0 hides the whole figure below ground.
        double sph = model.anchorAt("crown").y * ks / 16d;
        Vec3 feet = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
        BoxModel.Placement pl = new BoxModel.Placement(
                feet.add(0, -(1 - build) * sph * 1.05, 0), dh.scale(-1), Draw.UP, ks);
        // Arm raise: it builds over the 16 ticks before firing and drops from 14 to 26 ticks
        // after.
        final float em = smooth(ramp(age, fire - 16, fire)) * (1 - smooth(ramp(age, fire + 14, fire + 26)));
        BoxModel.Pose pose = bone -> switch (bone) {
            case "arm_r" -> new Vec3(168f * em, 0, -4 - 16f * em);
            case "arm_l" -> new Vec3(168f * em, 0, 4 + 16f * em);
            // The head looks around until the arms rise, then tilts up.
            case "head" -> new Vec3(18f * em, 40 * Math.sin(age * 0.16) * (1 - em), 0);
            case "body" -> new Vec3(6f * em, 0, 0);
            default -> null;
        };
        model.render(d, pl, light, pose);
        d.begin(Draw.Mode.ADD, true);
        Vec3 eye = model.anchor("eye", pl, pose);
        d.glow(eye, (1.2 + 2.4 * em) * power, LINES, 0.9f * build);
        if (em > 0.02f) {
            d.glow(model.anchor("hand_r", pl, pose), 2.6 * power * em, HOT, em);
            d.glow(model.anchor("hand_l", pl, pose), 2.6 * power * em, HOT, em);
        }
        d.end();
    }

    /** World position of lattice vertex (i,j), just above the ground. */
    private Vec3 node(int i, int j) {
        // Nodes are 6 blocks apart, matching the grid line spacing in render.
        double x = origin.x + i * 6, z = origin.z + j * 6;
        return new Vec3(x, ground(x, z, target.y) + 0.6, z);
    }

    @Override
    public void render(Draw d, float age) {
        Vec3 seed = seedAt(age);
        // The capsule shrinks to nothing over the 8 ticks after impact.
        double compact = 2.6 * power * (1 - smooth(ramp(age, impact, impact + 8)));
        // Spin stops at impact.
        double yaw = age < impact ? age * 0.2 : 0;
        Vec3 ux = new Vec3(Math.cos(yaw), 0, Math.sin(yaw)), uz = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));

        // The seed capsule: a dark cube with three crossing bands, spinning as it falls.
        d.begin(Draw.Mode.SOLID, true);
        d.box(seed, ux.scale(compact), Draw.UP.scale(compact), uz.scale(compact), 0x14161C, light);
        d.box(seed, ux.scale(compact * 1.04), Draw.UP.scale(compact * 0.12), uz.scale(compact * 1.04), 0x2A6A2A, light);
        d.box(seed, ux.scale(compact * 0.12), Draw.UP.scale(compact * 1.04), uz.scale(compact * 1.04), 0x2A6A2A, light);
        d.box(seed, ux.scale(compact * 1.04), Draw.UP.scale(compact * 1.04), uz.scale(compact * 0.12), 0x2A6A2A, light);
        d.end();

        figure(d, age);

        if (age < impact)
            d.shadow(target, 4 * power * ramp(age, impact - 40, impact), 0.4f * ramp(age, impact - 40, impact));

        // The grid spreads out to the front given by Layouts.bloomFront, brightens
        // while charging and fades out after firing.
        double front = Layouts.bloomFront(impact, age, power);
        float charge = ramp(age, fire - 30, fire);
        float after = age - fire;
        float lit = after < 0 ? 1 : 1 - ramp(after, 20, 70);
        d.begin(Draw.Mode.ADD, false);
        d.glow(seed, compact * 2.6, LINES, 0.5f);
        if (age < impact) {
            Sky.trail(d, seed, Draw.UP, compact, 36 * power, LINES, ramp(age, 4, 20));
            float pulse = 0.5f + 0.5f * (float) Math.sin(age * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 40.0 * power - 1, 40.0 * power, LINES, 0f,
                    0.25f + 0.35f * pulse);
        }
        // Grid lines inside the front; the spacing grows with power.
        if (front > 1 && lit > 0.02f) {
            // Count of 6-block cells covering the front, rounded down to a multiple of the step so
            // the lines stay symmetric and include the centre. Example: front 50 and power 2 give
            // n 9 and step 2, so n becomes 8, with lines every 12 blocks out to 48.
            int n = (int) Math.ceil(front / 6);
            int step = Math.max(1, Math.round(power));
            n -= n % step;
            float vIn = 0.55f + 0.45f * charge, gleam = vIn * lit;
            for (int g = -n; g <= n; g += step) {
                double off = g * 6;
                if (Math.abs(off) >= front) continue;
                // Half chord, so each line ends on the circle of radius front.
                double ext = Math.sqrt(front * front - off * off);
                double y = target.y + 0.7;
                d.tube(new Vec3(origin.x + off, y, origin.z - ext), new Vec3(origin.x + off, y, origin.z + ext),
                        0.3, 0.3, 4, LINES, gleam, gleam);
                d.tube(new Vec3(origin.x - ext, y, origin.z + off), new Vec3(origin.x + ext, y, origin.z + off),
                        0.3, 0.3, 4, LINES, gleam, gleam);
            }
            // Bright edge at the front, shown until a while after impact.
            float reign = (age < impact + 10 + 130 ? 1f : 0) * lit * 0.8f;
            d.disc(target.add(0, 0.7, 0), Draw.UP, Math.max(0, front - 1.5), front, HOT, 0f, reign);
            // Node glows brighten as the charge builds.
            for (int i = -n; i <= n; i += step)
                for (int j = -n; j <= n; j += step) {
                    double rd = i * 6, rz = j * 6;
                    // Only nodes inside the front are lit. The loop bounds cover the enclosing
                    // square.
                    if (rd * rd + rz * rz > front * front) continue;
                    Vec3 nd = node(i, j);
                    d.glow(nd, (0.9 + 1.6 * charge) * power, HOT, (0.5f + 0.5f * charge) * lit);
                    // On firing, a column of light shoots up from each node.
                    if (after >= 0 && after < 16) {
                        float dim = 1 - after / 16;
                        d.tube(nd, nd.add(0, 60 * ramp(after, 0, 5), 0), 0.5 * power, 0.2 * power, 5,
                                (i + j) % 2 == 0 ? LINES : HOT, 0.9f * dim, 0f);
                    }
                }
        }

        d.end();
        d.begin(Draw.Mode.ADD, true);
        shockwave(d, target, age - impact, 26, 44 * power, LINES);
        if (after >= 0) {
            fireball(d, target.add(0, 6, 0), after, 26, 40 * power, HOT);
            // Two waves follow firing, the second starting 8 ticks later.
            shockwave(d, target, after, 44, 104.0 * power, 0xFFFFFF);
            shockwave(d, target, after - 8, 48, 88.0 * power, LINES);
            d.tube(target, target.add(0, 120 * ramp(after, 0, 6), 0), 4 * power, 2 * power, 16, HOT,
                    0.8f * (1 - ramp(after, 6, 30)), 0f);
        }
        d.end();
    }
}
