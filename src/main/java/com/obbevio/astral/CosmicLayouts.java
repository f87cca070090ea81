package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/**
 * Shared geometry for the cosmic strikes: fixed offsets in blocks × power.
 * Pure helpers with no side effects.
 */
public final class CosmicLayouts {
    private CosmicLayouts() {}

    /** Side axis = forward rotated 90° in the horizontal plane. */
    public static Vec3 side(Vec3 dh) {
        // Example: dh (1, 0, 0) gives (0, 0, 1). The length is preserved for horizontal input.
        return new Vec3(-dh.z, 0, dh.x);
    }

    /** Flatten to horizontal, defaulting to +Z for vertical/degenerate aim. */
    public static Vec3 flat(Vec3 dir) {
        Vec3 h = new Vec3(dir.x, 0, dir.z);
        // The threshold applies to the squared length, so it catches a horizontal length below
        // 0.01, for example when aiming straight up or down.
        return h.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : h.normalize();
    }

    // ---- GC layout: 4 strike points ----

    public static final int GC_ENTER = 26, GC_TOUCH = 104, GC_EXIT = 196, GC_FALL = 214, GC_FINAL = 356;
    /**
     * Tick offsets of the four hits. They are spaced 22 ticks apart, and all fall after GC_FALL
     * and before GC_FINAL.
     */
    public static final int[] GC_HITS = {260, 282, 304, 326};
    public static final int GC_DROP = 46;
    public static final int GC_FINAL_DROP = 80;
    public static final double[] GC_HIT_R = {48, 40, 60, 44};
    public static final double GC_FINAL_R = 110, GC_FINAL_DEEP = 84, GC_RING = 280;
    public static final double GC_HURT = 250;
    /** Strike points as (forward, side) offsets in blocks, scaled by power. */
    private static final double[][] GC_SPOTS = {
        {68, -124}, {-92, 104}, {140, 68}, {-116, -80},
    };

    public static Vec3 gcHit(net.minecraft.world.phys.Vec3 target, net.minecraft.world.phys.Vec3 dh, int i, double power) {
        // i must be 0..3 to match GC_SPOTS. dh is expected to be a unit horizontal vector, as
        // flat() returns.
        double[] s = GC_SPOTS[i];
        return target.add(dh.scale(s[0] * power)).add(side(dh).scale(s[1] * power));
    }

    // ---- BHJ layout ----

    public static final int BHJ_ENTER = 20, BHJ_GLOW = 92, BHJ_FIRE = 140, BHJ_EXIT = 168, BHJ_BOOM = 252;
    public static final double BHJ_SHAFT = 26.0, BHJ_CRATER = 90.0, BHJ_DEEP = 56.0, BHJ_RING = 220.0, BHJ_RAD = 260;

    /** Source point: ahead of and to the side of the target, high in the sky. */
    public static Vec3 bhjSource(net.minecraft.world.phys.Vec3 target, net.minecraft.world.phys.Vec3 dh, double power) {
        // Example with power 1: 120 forward, 40 to the opposite side, 230 up. Power 0.5 still
        // lifts 161 blocks, because height uses at least 0.7.
        return target.add(dh.scale(120 * power)).add(side(dh).scale(-40 * power)).add(0, 230 * Math.max(0.7, power), 0);
    }

    /** Scattered crater-floor hotspots, (u forward, v side, radius-factor). */
    public static final double[][] BHJ_PATCHES = {
        {0, 0, 0.42}, {0.5, 0.25, 0.24}, {-0.35, 0.55, 0.22}, {-0.6, -0.2, 0.26},
        {0.15, -0.62, 0.22}, {0.62, -0.38, 0.18}, {-0.2, -0.8, 0.14}, {0.82, 0.12, 0.14},
        {-0.82, 0.3, 0.13}, {0.3, 0.82, 0.15},
    };
}
