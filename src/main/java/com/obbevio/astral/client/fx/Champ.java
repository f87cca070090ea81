package com.obbevio.astral.client.fx;

import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.Draw;

import net.minecraft.world.phys.Vec3;

/**
 * Shared pose helpers for champion-shaped box models. Bone helpers return rotation deltas in
 * degrees, or null for bones they leave alone; combine them with {@link #mix} inside a Pose.
 */
final class Champ {
    private Champ() {}

    static final Vec3 NONE = Vec3.ZERO;

    /** Clamp a progress value to [0,1]. */
    private static double unit(double f) { return f < 0 ? 0 : Math.min(1, f); }

    /** Model scale that makes the crown stand at the given world height; models without a usable crown get the height as is. */
    static double scale(BoxModel model, double worldHeight) {
        // Anchor heights are treated as model units of 16 per block, so a crown at 32 units with
        // worldHeight 8 gives scale 4.
        double crown = model.anchorAt("crown").y;
        // A crown below 1 unit would blow up the division, so the height is used unscaled.
        return crown < 1 ? worldHeight : worldHeight * 16.0 / crown;
    }

    /**
     * Vertical drop of the body for a blend of kneeling and crouching, derived from the model's
     * knee and hip anchors.
     */
    static double drop(BoxModel model, double kneeling, double crouching) {
        double knee = model.anchorAt("knee_r").y;
        double thigh = model.anchorAt("hip_r").y - knee;
        // Fixed fractions of thigh length and knee height give how far the hips sink: fully
        // kneeling drops 86% of the thigh.
        return 0.86 * thigh * kneeling + (0.426 * thigh + 0.357 * knee) * crouching;
    }

    /** A body lean through the "body" bone. */
    static BoxModel.Pose leaning(Vec3 rot) {
        return b -> b.equals("body") ? rot : null;
    }

    /**
     * t is clamped, so values outside [0,1] give exactly a or b.
     */
    static Vec3 mix(Vec3 a, Vec3 b, double t) { return a.add(b.subtract(a).scale(unit(t))); }

    /** Walk cycle driven by stride phase; one unit of phase is one leg swing, its sign gives the pass. */
    static Vec3 walk(String bone, double phase, double amp) {
        // Phase 0.5 gives s = 1 (right leg forward), phase 1.5 gives s = -1; each shin bends only
        // while its own leg is behind, with a constant 4 degree bend.
        double s = Math.sin(phase * Math.PI);
        return switch (bone) {
            case "leg_r" -> new Vec3(s * amp, 0, 0);
            case "leg_l" -> new Vec3(-s * amp, 0, 0);
            case "shin_r" -> new Vec3(-Math.max(0, -s) * amp * 1.3 - 4, 0, 0);
            case "shin_l" -> new Vec3(-Math.max(0, s) * amp * 1.3 - 4, 0, 0);
            case "arm_r", "arm2_r" -> new Vec3(-s * amp * 0.7, 0, 0);
            case "arm_l", "arm2_l" -> new Vec3(s * amp * 0.7, 0, 0);
            case "fore_r", "fore_l", "fore2_r", "fore2_l" -> new Vec3(12, 0, 0);
            default -> null;
        };
    }

    /** Right-knee kneel as a delta: kneel(1) = on one knee, kneel(0) = none. */
    static Vec3 kneel(String bone, double k) {
        return switch (bone) {
            case "leg_r" -> new Vec3(82 * k, 0, 0);
            case "shin_r" -> new Vec3(-82 * k, 0, 0);
            case "leg_l" -> new Vec3(-8 * k, 0, 0);
            case "shin_l" -> new Vec3(-84 * k, 0, 0);
            default -> null;
        };
    }

    static Vec3 crouch(String bone, double k) {
        return switch (bone) {
            case "leg_r", "leg_l" -> new Vec3(55 * k, 0, 0);
            case "shin_r", "shin_l" -> new Vec3(-105 * k, 0, 0);
            default -> null;
        };
    }

    /**
     * Aim an arm bone at a world point, given the rotation of the section that bears it.
     */
    static Vec3 aim(BoxModel.Placement P, Vec3 parentRot, Vec3 armOrigin, Vec3 worldTarget) {
        return BoxModel.aimDown(BoxModel.intoBone(parentRot, P.toModel(worldTarget.subtract(armOrigin))));
    }

    /**
     * Placement for a champion in free flight: the model's up axis follows the heading and its face
     * turns as far downward as the heading allows, switching to a horizontal reference when the
     * heading is near vertical. The model is shifted back by half its height so its middle sits at
     * the given point.
     */
    static BoxModel.Placement flying(Vec3 point, Vec3 forward, double scale, double modelHeight) {
        Vec3 h = forward.normalize();
        // Near a vertical heading, straight down is almost parallel to it and the projection below
        // would collapse, so the X axis is used instead.
        Vec3 ref = Math.abs(h.y) > 0.95 ? new Vec3(1, 0, 0) : new Vec3(0, -1, 0);
        // Removes the part of ref along the heading, leaving a face axis at right angles to it.
        Vec3 f = ref.subtract(h.scale(ref.dot(h))).normalize();
        // modelHeight is in model units, 16 per block, times scale.
        return new BoxModel.Placement(point.subtract(h.scale(modelHeight * 0.5 * scale / 16.0)), f, h, scale);
    }

    /**
     * Sonic trail: a cone and a streak behind the head along the heading, three fading rings, and a
     * glow at the head. Skipped when nearly invisible.
     */
    static void sonic(Draw d, Vec3 head, Vec3 forward, double reach, float strength) {
        if (strength < 0.02f) return;
        Vec3 h = forward.normalize();
        d.tube(head.add(h.scale(reach * 0.6)), head.subtract(h.scale(reach * 3)),
                0.10, reach * 1.6, 20, 0xFFFFFF, 0.5f * strength, 0);
        d.tube(head, head.subtract(h.scale(reach * 9)), reach * 0.5, reach * 0.2, 10,
                0xFFE2B0, 0.6f * strength, 0);
        for (int i = 1; i <= 3; i++) {
            // Ring i sits 2.4 * i * reach behind the head, grows wider and fades as 1/i.
            Vec3 r = head.subtract(h.scale(reach * 2.4 * i));
            d.disc(r, h, reach * (0.9 + 0.5 * i), reach * (1.1 + 0.5 * i),
                    0xFFFFFF, 0, 0.5f * strength / i);
        }
        d.glow(head, reach * 1.2, 0xFFFFFF, 0.8f * strength);
    }
}
