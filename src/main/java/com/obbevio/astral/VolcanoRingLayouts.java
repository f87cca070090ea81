/*
 * Lays out seven cones on a ring around a target and schedules their rise, eruption, thrown bombs,
 * lava rivers and a later rain of landing points. Cone directions come from angle(), which turns
 * the flattened dir into evenly spaced headings; cone, bomb and river all start from that heading,
 * and rain spirals around the target on its own. Tick helpers add fixed gaps to the constants, and
 * all distances are multiplied by power.
 */
package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

public final class VolcanoRingLayouts {

    private VolcanoRingLayouts() {}

    public static final int CONES = 7;
    public static final int CRACK = 12;
    public static final int CRACK_TICKS = 30;
    public static final int RISE0 = 42;
    public static final int RISE_GAP = 12;
    public static final int RISE = 36;
    public static final int ERUPT0 = 168;
    public static final int ERUPT_GAP = 18;
    public static final int ERUPT = 72;
    public static final int BOMBS = 5;
    public static final int BOMB_GAP = 6;
    public static final int BOMB_FLIGHT = 34;
    public static final int RIVER_DELAY = 8;
    public static final int RIVER = 72;
    public static final int COLLAPSE = 345;
    public static final int COLLAPSE_TICKS = 20;
    public static final int SUPER = 365;
    public static final int RAIN = 36;
    /**
     * RAIN0 = 373, so 36 drops launch over 373..443 and land over 413..483, before END = 500.
     */
    public static final int RAIN0 = SUPER + 8;
    public static final int RAIN_GAP = 2;
    public static final int RAIN_FLIGHT = 40;
    public static final int LAKE = 395;
    public static final int LAKE_TICKS = 60;

    public static final double RING = 58;
    public static final double CONE_BASE = 13;
    public static final double CONE_HEIGHT = 24;
    public static final double CRATER = 3.5;
    public static final double CALDERA = 26;
    public static final double CALDERA_DEPTH = 12;
    public static final double COLUMN = 70;
    public static final double SUPER_COLUMN = 230;
    public static final double BOMB_CRATER = 2.6;

    public static final int IMPACT = CRACK;
    public static final int END = 500;

    public static int rise(int i) {
        // Cones rise 12 ticks apart, at 42 through 114.
        return RISE0 + i * RISE_GAP;
    }

    public static int erupt(int i) {
        // Eruptions run 168, 186, ..., 276 for cones 0..6.
        return ERUPT0 + i * ERUPT_GAP;
    }

    public static int bombLaunch(int i, int k) {
        // Five bombs per cone, 2 to 26 ticks after that cone erupts, each landing 34 ticks later.
        return erupt(i) + 2 + k * BOMB_GAP;
    }

    public static int bombLand(int i, int k) {
        return bombLaunch(i, k) + BOMB_FLIGHT;
    }

    public static int riverStart(int i) {
        return erupt(i) + RIVER_DELAY;
    }

    public static int rainLaunch(int k) {
        return RAIN0 + k * RAIN_GAP;
    }

    public static int rainLand(int k) {
        return rainLaunch(k) + RAIN_FLIGHT;
    }

    private static Vec3 flat(Vec3 dir) {
        Vec3 h = new Vec3(dir.x, 0, dir.z);
        // A nearly vertical dir has no usable horizontal part, so it falls back to +z rather than
        // normalizing a near-zero vector.
        return h.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : h.normalize();
    }

    public static double angle(Vec3 dir, int i) {
        Vec3 h = flat(dir);
        // atan2(-z, -x) is the heading opposite dir; cone 0 sits 0.35 rad from it and the others
        // follow at 2 * PI / 7 steps.
        return Math.atan2(-h.z, -h.x) + 0.35 + i * Math.PI * 2.0 / CONES;
    }

    public static Vec3 out(double a) {
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    public static Vec3 cone(Vec3 target, Vec3 dir, int i, double power) {
        return target.add(out(angle(dir, i)).scale(RING * power));
    }

    public static double coneRadius(double h, double power) {
        // Base radius 13 at h = 0 (equal to CONE_BASE) narrowing to 5 at h = 1, times power; the
        // 1.35 power bends the flanks.
        return (5.0 + 8.0 * Math.pow(1.0 - h, 1.35)) * power;
    }

    public static Vec3 bomb(Vec3 target, Vec3 dir, long seed, int i, int k, double power) {
        double a = MultiverseLayouts.hash(seed, 610 + i, k) * Math.PI * 2.0;
        // Bombs land 16 to 32 blocks (times power) from their cone when the hash stays in 0..1, at
        // a seeded angle.
        double d = (16.0 + 16.0 * MultiverseLayouts.hash(seed, 620 + i, k)) * power;
        return cone(target, dir, i, power).add(Math.cos(a) * d, 0, Math.sin(a) * d);
    }

    // Golden-angle spiral of landing points around the target.
    public static Vec3 rain(Vec3 target, long seed, int k, double power) {
        // 2.39996 rad is the golden angle, so successive drops never line up; a seeded jitter up
        // to 0.6 is added.
        double a = k * 2.39996 + MultiverseLayouts.hash(seed, 640, k) * 0.6;
        // Distance starts at 34 * power; the square root of the hash pushes drops toward larger
        // radii.
        double d = (34.0 + 80.0 * Math.sqrt(MultiverseLayouts.hash(seed, 641, k))) * power;
        return target.add(Math.cos(a) * d, 0, Math.sin(a) * d);
    }

    // Point along a lava river running inward from cone i; f goes 0..1.
    public static Vec3 river(Vec3 target, Vec3 dir, long seed, int i, double f, double power) {
        double a = angle(dir, i);
        Vec3 o = out(a);
        Vec3 side = new Vec3(-o.z, 0, o.x);

        // The river runs from 46.95 to 18.2 (times power) from the target along the cone's
        // heading, inside the ring of 58.
        double r0 = 46.95 * power;
        double r1 = 18.2 * power;
        double r = r0 + (r1 - r0) * f;
        // sin(f * PI) is zero at both ends, so the river leaves and meets the radial line exactly
        // while weaving up to about 7 blocks in between.
        double wander = Math.sin(f * Math.PI) * (Math.sin(f * 7.5 + MultiverseLayouts.hash(seed, 650, i) * 6.0) * 5.0 + 2.0) * power;
        return target.add(o.scale(r)).add(side.scale(wander));
    }

    public static double riverFront(int i, double t) {
        // Progress over RIVER = 72 ticks from riverStart, clamped to 0..1.
        double f = (t - riverStart(i)) / (double) RIVER;
        f = Math.max(0.0, Math.min(1.0, f));
        // Eases out: f = 0 gives 0, f = 0.5 gives 1 - 0.1 - 0.3 = 0.6 and f = 1 gives 1, so the
        // front moves fast at first and slows near the end.
        return 1.0 - (1.0 - f) * (1.0 - f) * 0.4 - 0.6 * (1.0 - f);
    }
}
