/*
 * Computes the tick schedule and world positions for a staged sequence around a target, with every
 * distance scaled by power and laid out along the direction dh and the vector Layouts.side(dh).
 * Most tick constants are built from earlier ones, so moving one phase start shifts every later
 * tick built on it. Each position method compares a float tick t against these constants to choose
 * a phase, then eases between fixed anchor points. heart and comet build on at, and the storm
 * methods draw seeded per-index randomness from hash.
 */
package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/**
 * Timeline ticks and geometry for the Magnetar sequence: the star's rise and hover, the rail whip, the thrown slab,
 * the storm drops, the falling satellite and the comet driven down onto the target.
 */
public final class MagnetarLayouts {
    private MagnetarLayouts() {}

    public static final int NEEDLES = 0;
    public static final int RISE_0 = 34;
    public static final int RISE_1 = 84;
    /**
     * Chained values work out to RIP_0 96, RAIL_0 236, SLAB_0 352, STORM_0 448, SAT_0 612, COMET_0
     * 704, DRIVE 786, FINAL 820, LEAVE 884 and END 940.
     */
    public static final int RIP_0 = RISE_1 + 12;
    public static final int RIP_1 = RISE_1 + 92;
    public static final int RING_0 = RIP_1 + 8;
    public static final int RING_1 = RING_0 + 44;
    public static final int RAIL_0 = RING_1 + 8;
    public static final int RAIL_UP = RAIL_0 + 30;
    public static final int RAIL_COIL = RAIL_0 + 64;
    public static final int RAIL_WHIP = RAIL_0 + 82;
    public static final int RAIL_HIT = RAIL_0 + 96;
    public static final int RAIL_1 = RAIL_0 + 108;
    public static final int SLAB_0 = RAIL_1 + 8;
    public static final int SLAB_UP = SLAB_0 + 34;
    public static final int SLAB_THROW = SLAB_0 + 60;
    public static final int SLAB_HIT = SLAB_0 + 82;
    public static final int STORM_0 = SLAB_0 + 96;
    public static final int STORM_FULL = STORM_0 + 40;
    public static final int STORM_DROP = STORM_0 + 48;
    public static final int STORM_1 = STORM_0 + 124;
    public static final int FLIP_0 = STORM_1 + 4;
    public static final int FLIP = FLIP_0 + 24;
    public static final int SAT_0 = FLIP + 12;
    public static final int SAT_HIT = SAT_0 + 78;
    public static final int COMET_0 = SAT_0 + 92;
    public static final int COMET_1 = COMET_0 + 68;
    /** The comet leaves its place over the heart and drives down onto the target. */
    public static final int DRIVE = COMET_0 + 82;
    public static final int FINAL = COMET_0 + 116;
    public static final int RAIN_0 = FINAL + 10;
    public static final int RAIN_1 = RAIN_0 + 70;
    /**
     * LEAVE (884) comes before RAIN_1 (900), so the star starts climbing away while the rain phase
     * is still running.
     */
    public static final int LEAVE = RAIN_0 + 54;
    public static final int END = RAIN_0 + 110;
    public static final int IMPACT = RIP_0;

    public static final double HEIGHT = 13.0;
    public static final double AWAY = 34.0;
    public static final double HOVER = 20.0;
    public static final double FIELD = 30.0;
    public static final double VORTEX = 14.0;
    public static final double RING = FIELD - 11.0;
    public static final double RING_TILT = 0.38;
    public static final double SLAB_R = 7.0;
    public static final double COMET_R = 11.0;
    public static final double SLAB_CRATER = 13.0;
    public static final double SAT_CRATER = 17.0;
    public static final double FINAL_R = FIELD;
    public static final double FINAL_CRATER = FINAL_R + 16.0;
    public static final double SLAB_DEEP = 0.75;
    public static final double SAT_DEEP = 0.75;
    public static final double FINAL_DEEP = 0.8;

    public static final int RAIL_N = 36;
    public static final double RAIL_SEG = 2.0;
    /**
     * With 36 pieces spread over twice this half-length, neighbouring rail pieces sit 2 * power
     * apart, which is the RAIL_SEG spacing.
     */
    public static final double RAIL_HALF = RAIL_N * 1.0;

    // ---- the storm ----
    public static final int STORM_N = 40;
    public static final int STORM_FALL = 14;
    public static final double STORM_R = FIELD;
    public static final double STORM_Y = HOVER + 12.0;

    private static double unit(double f) { return f < 0.0 ? 0.0 : Math.min(1.0, f); }
    /**
     * Smoothstep of the clamped input, so ticks before a phase give 0 and ticks after it give 1.
     */
    private static double smooth(double f) { f = unit(f); return f * f * (3.0 - 2.0 * f); }
    private static Vec3 lerp(Vec3 a, Vec3 b, double f) { return a.add(b.subtract(a).scale(f)); }

    /**
     * Mixes seed, index and salt with multiply/xorshift rounds and keeps the low 24 bits, giving a
     * value in [0, 1). Different salts give unrelated values for the same index.
     */
    public static double hash(long seed, int i, int salt) {
        long h = seed * 0x1F + i * 0x9E3779B1L + salt * 0x9E37L;
        h ^= h >>> 17; h *= 0xED5AD4BBL; h ^= h >>> 11; h *= 0xAC4C1B51L; h ^= h >>> 15;
        return (h & 0xFFFFFFL) / (double) 0x1000000L;
    }

    public static Vec3 home(Vec3 target, Vec3 dh, double power) {
        return target.add(dh.scale(AWAY * power));
    }

    /**
     * Before RISE_0 the star sits 13 * power below home. It then eases up to hover height, 20 *
     * power above home. The sine bob fades in over the first 20 ticks of the rise.
     */
    public static Vec3 at(Vec3 target, Vec3 dh, double power, float t) {
        Vec3 home = home(target, dh, power);
        Vec3 hover = home.add(0.0, HOVER * power, 0.0);
        double osc = Math.sin(t * 0.07) * 0.5 * power;
        if (t < RISE_0) return home.add(0.0, -HEIGHT * power, 0.0);
        if (t < RISE_1) {
            Vec3 low = home.add(0.0, -HEIGHT * 0.9 * power, 0.0);
            return lerp(low, hover, smooth((t - RISE_0) / (double) (RISE_1 - RISE_0)))
                .add(0.0, osc * unit((t - RISE_0) / 20.0), 0.0);
        }
        // While hovering, the star lifts a little during the storm and more while the comet forms.
        if (t < LEAVE) {
            // Bump that rises to 3 * power over 30 ticks from STORM_0 (448) and falls back over 30
            // ticks after STORM_1 (572). Clamping in unit makes it 0 outside that span.
            double storm = smooth((t - STORM_0) / 30.0) * (1.0 - smooth((t - STORM_1) / 30.0)) * 3.0 * power;
            // Rises to 6 * power between COMET_0 and 744, then falls away between FINAL and 850.
            // It is back to 0 before LEAVE, so the climb below starts from the same height.
            double lift = smooth((t - COMET_0) / 40.0) * (1.0 - smooth((t - FINAL) / 30.0)) * 6.0 * power;
            return hover.add(0.0, osc + storm + lift, 0.0);
        }
        double u = t - LEAVE;
        // Quadratic climb: 10 ticks after LEAVE the star is 12 * power above hover, before the bob
        // is added.
        return hover.add(0.0, osc + u * u * 0.12 * power, 0.0);
    }

    public static Vec3 heart(Vec3 target, Vec3 dh, double power, float t) {
        return at(target, dh, power, t).add(0.0, 8.06 * power, 0.0);
    }

    public static Vec3 railFrom(Vec3 target, Vec3 dh, double power, int k) {
        // Maps k to (-1, 1): k = 0 gives -35/36 and k = 35 gives 35/36, so the pieces are centred
        // on the rail's midpoint.
        double u = ((k + 0.5) / RAIL_N) * 2.0 - 1.0;
        return target.add(dh.scale(6.0 * power)).add(Layouts.side(dh).scale(u * RAIL_HALF * power));
    }
    /** Direction the rail is whipped along. */
    public static Vec3 whipDir(Vec3 dh) {
        return dh.scale(0.6).add(Layouts.side(dh).scale(-0.8)).normalize();
    }
    public static Vec3 railTo(Vec3 target, Vec3 dh, double power, int k) {
        double u = ((k + 0.5) / RAIL_N) * 2.0 - 1.0;
        // Uses the same u as railFrom, so piece k moves from the sideways line to the matching
        // spot on a line through the target along whipDir.
        return target.add(whipDir(dh).scale(u * RAIL_HALF * power));
    }

    public static Vec3 slabFrom(Vec3 target, Vec3 dh, double power) {
        return target.add(dh.scale(14.0 * power)).add(Layouts.side(dh).scale(26.0 * power));
    }
    public static Vec3 slabTo(Vec3 target, Vec3 dh, double power) {
        return target.add(dh.scale(-10.0 * power)).add(Layouts.side(dh).scale(-20.0 * power));
    }
    public static Vec3 slab(Vec3 target, Vec3 dh, double power, float t) {
        Vec3 from = slabFrom(target, dh, power), to = slabTo(target, dh, power);
        Vec3 arc = from.add(0.0, 26.0 * power, 0.0);
        // Before SLAB_0 the eased fraction is 0, so the slab stays at from. It then lifts 26 *
        // power by SLAB_UP and bobs until SLAB_THROW.
        if (t < SLAB_UP) return lerp(from, arc, smooth((t - SLAB_0) / (double) (SLAB_UP - SLAB_0)));
        if (t < SLAB_THROW) return arc.add(0.0, Math.sin((t - SLAB_UP) * 0.2) * 0.6 * power, 0.0);
        double f = unit((t - SLAB_THROW) / (double) (SLAB_HIT - SLAB_THROW));
        // Starts slowly and ends fast: e is 0.325 at f = 0.5 and reaches exactly 1 at f = 1, where
        // its slope is 1.4.
        double e = f * f * (1.6 - 0.6 * f);
        Vec3 p = lerp(arc, to, e);
        // The sine adds a peak of 18 * power at mid-flight and returns to 0 at impact, so the slab
        // arcs over.
        return p.add(0.0, Math.sin(f * Math.PI) * 18.0 * power, 0.0);
    }

    public static Vec3 stormSpot(Vec3 target, long seed, double power, int i) {
        double a = hash(seed, i, 201) * Math.PI * 2.0;
        // The radius runs from 4 to 30 * power, and the square root pushes spots outward so they
        // spread more evenly over the area.
        double r = (4.0 + Math.sqrt(hash(seed, i, 202)) * 26.0) * power;
        return target.add(Math.cos(a) * r, 0.0, Math.sin(a) * r);
    }
    public static int stormDrop(long seed, int i) {
        // Drops are spaced about 1.45 ticks apart, from 496 up to at most 553. The jitter stays
        // under 0.8 of a slot, so the drop tick never decreases as i increases.
        return STORM_DROP + (int) (58.0 * (i + hash(seed, i, 203) * 0.8) / STORM_N);
    }

    public static Vec3 satLand(Vec3 target, Vec3 dh, double power) {
        return target.add(dh.scale(-24.0 * power)).add(Layouts.side(dh).scale(22.0 * power));
    }
    public static Vec3 satHigh(Vec3 target, Vec3 dh, double power) {
        return satLand(target, dh, power).add(Layouts.side(dh).scale(70.0 * power)).add(dh.scale(40.0 * power)).add(0.0, 170.0 * power, 0.0);
    }
    public static Vec3 sat(Vec3 target, Vec3 dh, double power, float t) {
        Vec3 hi = satHigh(target, dh, power), lo = satLand(target, dh, power);
        // Before SAT_0, t - SAT_0 is negative, so the satellite drifts along side and arrives at
        // hi at SAT_0. For example, 40 ticks earlier it is 10 * power back.
        if (t < SAT_0) return hi.add(Layouts.side(dh).scale((double) (t - SAT_0) * 0.25 * power));
        double f = unit((t - SAT_0) / (double) (SAT_HIT - SAT_0));
        // An exponent of 2.2 makes the fall accelerate: at f = 0.5 it has covered about 22% of the
        // way.
        return lerp(hi, lo, Math.pow(f, 2.2));
    }

    public static Vec3 comet(Vec3 target, Vec3 dh, double power, float t) {
        // Clamping t to DRIVE freezes the anchor at the heart's DRIVE position, 26 * power above
        // it. From there a cubic ease carries the comet onto the target over 34 ticks.
        Vec3 over = heart(target, dh, power, Math.min(t, DRIVE)).add(0.0, 26.0 * power, 0.0);
        if (t < DRIVE) return over;
        double f = unit((t - DRIVE) / (double) (FINAL - DRIVE));
        return lerp(over, target, f * f * f);
    }

    public static double cometR(double power, float t) {
        if (t < COMET_0) return 0.0;
        // Jumps to 25% of the full radius (2.75 * power) at COMET_0, then eases to 11 * power by
        // COMET_1.
        return COMET_R * power * (0.25 + 0.75 * smooth((t - COMET_0) / (double) (COMET_1 - COMET_0)));
    }
}
