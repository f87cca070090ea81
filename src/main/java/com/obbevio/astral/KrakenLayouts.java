package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/** Timeline and geometry for the kraken show. */
public final class KrakenLayouts {
    private KrakenLayouts() {}

    // --- Timeline ---------------------------------------------------------------------------
    public static final int SAG = 24;
    public static final int FLOODED = 92;
    public static final int ARMS = 8;          // tentacles
    public static final int ARM_RISE = 104;
    public static final int ARM_GAP = 6;
    public static final int ARM_UP = 34;
    public static final int HEAD_RISE = 150;
    public static final int HEAD_UP = 194;
    public static final int SLAM0 = 208;
    public static final int SLAM_GAP = 14;
    public static final int WINDUP = 17;
    public static final int WHIP = 5;
    public static final int LIE = 20;
    public static final int LIFT = 28;
    public static final int ROAR = 324;
    public static final int ROAR_END = 372;
    public static final int GRIP = 384;
    public static final int DIVE = 434;
    public static final int IMPLODE = 452;     // detonation wave starts
    public static final int IMPACT = 24;
    public static final int END = 520;

    // --- Geometry ---------------------------------------------------------------------------
    public static final double POOL = 44;
    public static final double FLOOD = 7;
    public static final double LAKE = 36;
    public static final double PIT = 24;
    public static final double PIT_DEPTH = 14;
    public static final double ROOT = 21;
    public static final double ARM_LEN = 76;
    public static final double ARM_THICK = 4.2;
    public static final double SLAM_NEAR = 26, SLAM_FAR = 94, SLAM_HALF = 3.4;
    public static final double WAVE_SPEED = 2.6, WAVE_REACH = 150;

    // --- Choreography -----------------------------------------------------------------------
    /** Arm directions in degrees around the facing direction. */
    private static final double[] AZIMUTH = {-162, -126, -88, -50, 50, 88, 126, 162};
    /** Arms in the order they rise and slam. */
    private static final int[] ORDER = {1, 6, 0, 7, 2, 5, 3, 4};

    // --- Helpers ----------------------------------------------------------------------------

    /** Horizontal unit direction; +Z when `dir` has no horizontal part. */
    public static Vec3 flat(Vec3 dir) {
        Vec3 h = new Vec3(dir.x, 0, dir.z);
        // A squared length under 1.0E-4 means a horizontal length under 0.01, which is too short
        // to normalize, so +Z is used.
        return h.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : h.normalize();
    }

    public static Vec3 face(Vec3 dh) {
        return dh.scale(-1);
    }

    public static Vec3 side(Vec3 dh) {
        return new Vec3(-dh.z, 0, dh.x);
    }

    public static Vec3 out(Vec3 dh, int arm) {
        double a = Math.toRadians(AZIMUTH[arm]);
        // A flat unit dh gives a flat unit result. No azimuth falls within 50° of face, which
        // leaves that side open.
        return face(dh).scale(Math.cos(a)).add(side(dh).scale(Math.sin(a)));
    }

    public static int armAt(int n) {
        return ORDER[n];
    }

    public static int orderOf(int arm) {
        for (int n = 0; n < ARMS; n++) if (ORDER[n] == arm) return n;
        // An arm missing from ORDER is treated as the first.
        return 0;
    }

    public static int riseTick(int arm) {
        // Arm 1 rises at 104 and the last, arm 4, at 146, before HEAD_RISE.
        return ARM_RISE + orderOf(arm) * ARM_GAP;
    }

    public static int slamTick(int arm) {
        // The last slam, arm 4, lands at 306, before ROAR.
        return SLAM0 + orderOf(arm) * SLAM_GAP;
    }

    public static Vec3 slamPoint(Vec3 target, Vec3 dh, int arm, double r, double power) {
        Vec3 o = out(dh, arm);
        // Keeps the target's height and uses only the horizontal part of the direction.
        return new Vec3(target.x + o.x * r * power, target.y, target.z + o.z * r * power);
    }

    /** Detonation wave radius at a tick; -1 before IMPLODE or past WAVE_REACH. */
    public static double waveR(double time) {
        if (time < IMPLODE) return -1;
        // Starts at radius 10 and grows 2.6 per tick. It passes WAVE_REACH about 54 ticks after
        // IMPLODE, before END.
        double r = 10 + (time - IMPLODE) * WAVE_SPEED;
        return r > WAVE_REACH ? -1 : r;
    }

    /** Wave strength at radius `r`: full within POOL, fading to zero at WAVE_REACH. */
    public static double waveForce(double r) {
        if (r < 0) return 0;
        // At r = 97, f is 0.5 and the force is about 0.71.
        double f = 1 - Math.max(0, r - POOL) / (WAVE_REACH - POOL);
        return f <= 0 ? 0 : Math.sqrt(f);
    }

    /** Total rotation by a tick: a steady turn that speeds up after SAG. */
    public static double spin(double time) {
        double t = Math.max(0, time - SAG);
        // Zero until SAG, then the rate is 0.03 plus 0.00032 per tick.
        return 0.03 * t + 0.00016 * t * t;
    }
}
