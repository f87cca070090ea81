package com.obbevio.astral.client;

import net.minecraft.world.phys.Vec3;

/**
 * What the cinematic camera sees on one frame: a position, a heading, how much of the turn to
 * apply, and optionally the point it looks at, so the heading can be recomputed when the
 * position moves. {@code onSet} marks a shot that must not be pulled in by {@link #fit}.
 */
public record CameraShot(Vec3 pos, float yaw, float pitch, float blend, Vec3 at, boolean onSet) {

    /** Above this height a shot is left where it is by {@link #fit}. */
    public static final double SET_HEIGHT = 1200.0;

    /**
     * An unaimed, unmarked shot; fit returns it unchanged because at is null.
     */
    public CameraShot(Vec3 pos, float yaw, float pitch, float blend) {
        this(pos, yaw, pitch, blend, null, false);
    }

    /** A shot aimed at a fixed world point; yaw and pitch are solved from the position. */
    public static CameraShot look(Vec3 pos, Vec3 at, float blend) {
        // Yaw follows the game's convention: 0 faces +z and a target along +x gives atan2(-1, 0) =
        // -90.
        Vec3 d = at.subtract(pos);
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        // Negative pitch looks up: a target 1 above and 1 away horizontally gives -45. With flat
        // 0, pitch is ±90 and yaw carries no real direction.
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, flat));
        return new CameraShot(pos, yaw, pitch, blend, at, false);
    }

    /** The same shot, marked so that {@link #fit} leaves it alone. */
    public CameraShot away() {
        return new CameraShot(pos, yaw, pitch, blend, at, true);
    }

    /**
     * Keeps an aimed camera within {@code reach} of the player horizontally (and of its own
     * target), and no more than {@code reach * 0.9} above the player. Shots that are marked,
     * unaimed, above {@link #SET_HEIGHT}, or given a tiny reach are returned unchanged.
     */
    public CameraShot fit(Vec3 player, double reach) {
        // A render distance of 2 chunks gives reach 2*16-24 = 8, so such shots are never moved.
        if (onSet || at == null || pos.y > SET_HEIGHT || reach <= 8.0) return this;
        // For reach 100 the camera may sit at most 90 above the player.
        double lift = reach * 0.9;
        if (flat(pos, player) <= reach && flat(pos, at) <= reach && pos.y - player.y <= lift) return this;

        Vec3 p;
        if (flat(at, player) <= reach) {
            // Slide the camera along the line from the target toward its authored position,
            // as far as both horizontal limits allow (binary search).
            double lo = 0, hi = 1;
            // The search starts from the target itself (mid 0), which is within both limits. Along
            // the line the two conditions hold on one interval from there, so halving finds its
            // far end to about 2^-22 of the span.
            for (int i = 0; i < 22; i++) {
                double mid = (lo + hi) * 0.5;
                Vec3 q = at.add(pos.subtract(at).scale(mid));
                if (flat(q, player) <= reach && flat(q, at) <= reach) lo = mid;
                else hi = mid;
            }
            // The height shrinks toward the target only when the camera is above it; a lower
            // camera keeps its height.
            double y = pos.y > at.y ? at.y + (pos.y - at.y) * lo : pos.y;
            p = new Vec3(at.x + (pos.x - at.x) * lo, y, at.z + (pos.z - at.z) * lo);
        } else {
            // Target out of reach: pull the camera horizontally toward the player, keeping
            // its height.
            double dx = pos.x - player.x, dz = pos.z - player.z;
            double h = Math.sqrt(dx * dx + dz * dz);
            // Example: 150 away with reach 100 gives k = 0.667, so the camera lands exactly on the
            // reach circle.
            double k = h > reach ? reach / h : 1.0;
            p = new Vec3(player.x + dx * k, pos.y, player.z + dz * k);
        }
        // This cap applies after either branch, so both paths respect the lift limit.
        if (p.y - player.y > lift) p = new Vec3(p.x, player.y + lift, p.z);
        // The position moved, so yaw and pitch are solved again for the same target.
        return look(p, at, blend);
    }

    /**
     * The same shot from a new camera position: an aimed shot is re-aimed at its target, an
     * unaimed one keeps its heading.
     */
    public CameraShot from(Vec3 p) {
        return at == null ? new CameraShot(p, yaw, pitch, blend, null, onSet)
                : onSet ? look(p, at, blend).away() : look(p, at, blend);
    }

    private static double flat(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
