package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/**
 * Timeline ticks and geometry for the mirror sequence: the crack, the descending sky plane, and the big spires
 * that fly from the plane and land around the target.
 */
public final class MirrorLayouts {
    private MirrorLayouts() {}

    public static final int IMPACT = 200;
    public static final int END = IMPACT + 240;

    public static final int CRACK = 10;
    public static final int CRACK_END = CRACK + 60;
    /**
     * The descent starts 15 ticks before the crack finishes.
     */
    public static final int DESCEND = CRACK_END - 15;
    public static final int PLANE = DESCEND + 40;
    public static final int PLANE_TICKS = 40;
    public static final int RING = PLANE + 73;
    public static final int RAIN0 = RING + 50;
    public static final int RAIN1 = RAIN0 + 102;

    public static final double SKY_H = 210.0;
    public static final double PLANE_H = SKY_H - 168.0;
    public static final double LAND_R = 58.0;
    public static final double CELL = 5.0;
    /** Number of big spires, the tick the first one lands, and the ticks between landings. */
    public static final int BIG = 10;
    public static final int BIG_FIRST = 230;
    public static final int BIG_GAP = 7;
    public static final double FIELD_R = 62.0;
    public static final double RAIN_R = 70.0;

    /**
     * With ten spires, landings run from tick 230 to 293, all after IMPACT.
     */
    public static int bigLand(int k) { return BIG_FIRST + k * BIG_GAP; }

    public static double planeY(Vec3 target, double power) {
        return target.y + PLANE_H * power;
    }

    public static double skyY(Vec3 target, double power) {
        return target.y + SKY_H * power;
    }

    /** Angle of spire k around the target, jittered by the seed. */
    private static double bigAngle(long seed, int k) {
        // Scaling by 3 steps each spire 108 degrees around. Since 3 and 10 share no factor, the
        // ten spires still cover every sector, but consecutive landings are far apart.
        return ((k + 0.35 * MultiverseLayouts.hash(seed, 610, k)) * Math.PI * 2.0 / BIG) * 3.0;
    }

    public static Vec3 bigLandXZ(Vec3 target, long seed, int k, double power) {
        double a = bigAngle(seed, k);
        double r = (14.0 + 40.0 * MultiverseLayouts.hash(seed, 611, k)) * power;
        return new Vec3(target.x + Math.cos(a) * r, target.y, target.z + Math.sin(a) * r);
    }

    public static Vec3 bigFrom(Vec3 target, long seed, int k, double power) {
        double a = bigAngle(seed, k) - 0.25;
        // Reuses salt 611 from bigLandXZ, so a spire that lands farther out also launches farther
        // out.
        double r = (6.0 + 16.0 * MultiverseLayouts.hash(seed, 611, k)) * power;
        return new Vec3(target.x + Math.cos(a) * r, planeY(target, power) + 6.0 * power, target.z + Math.sin(a) * r);
    }

    /** Spire shape: a tapered column with a lean along its flight direction. */
    public static int spireHeight(long seed, int k, double power) {
        // Height grows with the square root of power and is capped at 44.
        return (int) Math.round(Math.min(44.0, (14.0 + 16.0 * MultiverseLayouts.hash(seed, 612, k)) * Math.sqrt(power)));
    }
    public static int spireBase(long seed, int k, double power) {
        return (int) Math.round(Math.min(5.0, 1.4 + 2.6 * MultiverseLayouts.hash(seed, 613, k) * Math.sqrt(power)));
    }
    public static int spireHalf(long seed, int k, int dy, double power) {
        int h = spireHeight(seed, k, power), b = spireBase(seed, k, power);
        // Tapers linearly from base b to nothing at the top, with 0.35 biasing toward wider rows.
        // For example b = 4, h = 20 and dy = 10 give floor(2.35) = 2.
        return (int) Math.floor(b * (1.0 - dy / (double) h) + 0.35);
    }
    public static double[] spireLean(Vec3 target, long seed, int k, double power) {
        Vec3 from = bigFrom(target, seed, k, power), to = bigLandXZ(target, seed, k, power);
        // The 0.001 floor avoids dividing by zero when launch and landing share the same x and z.
        double dx = to.x - from.x, dz = to.z - from.z, l = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
        double s = 0.18 + 0.12 * MultiverseLayouts.hash(seed, 614, k);
        return new double[]{dx / l * s, dz / l * s};
    }
}
