package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/**
 * Timing and geometry of the gamma burst.
 */
public final class GammaLayouts {
    private GammaLayouts() {}

    /**
     * BEAM_END works out to 258, 108 ticks after BURST.
     */
    public static final int ENTER = 24, QUAKE = 112, BURST = 150, EXIT = 198,
            IMPACT = 210, END = 500, BEAM_END = BURST + 108;
    /** Ticks at which ground shocks fire. */
    public static final int[] SHOCKS = {112, 124, 133, 140, 145, 148};
    public static final double BEAM = 7, CRATER = 38, DEPTH = 9, PIT = 9, PIT_DEPTH = 6, RAD = 84, FRONT_SPEED = 2.6;
    /** Ticks the front needs to reach RAD. */
    public static final int FRONT_TICKS = (int) Math.ceil(RAD / FRONT_SPEED);
    // Spin rate at entry and at the burst.
    private static final double SPIN0 = 0.16, SPIN1 = 0.86;

    /** Spin gained by the burst, and the ramp length over which it is gained. */
    private static final double SPIN2 = 0.7, SPIN_L = GammaLayouts.BURST - GammaLayouts.ENTER;

    /** Angle turned by tick t: the integral of {@link #spin}, held after the burst. */
    public static double turned(double t) {
        // Before ENTER the spin is a flat SPIN0, so the angle runs linearly negative. After ENTER
        // it adds the cubic integral of the squared ramp. SPIN_L is 126, so turned(BURST) is 20.16
        // + 29.4 = 49.56.
        double u = Math.min(t, BURST) - ENTER;
        if (u <= 0) return SPIN0 * u;
        return SPIN0 * u + SPIN2 * u * u * u / (3 * SPIN_L * SPIN_L);
    }

    public static double spin(double t) {
        // From the burst on there is no spin, matching turned being held there.
        if (t >= BURST) return 0;
        double u = Math.max(0, t - ENTER) / SPIN_L;
        return SPIN0 + SPIN2 * u * u;
    }

    /** Angle relative to where the turning stops at the burst. */
    public static double sweep(double t) {
        // Zero at the burst and negative before it; sweep(ENTER) is about -49.56.
        return turned(t) - turned(BURST);
    }

    /** True on ticks where the sweep crosses a multiple of pi. */
    public static boolean pulse(int c) {
        if (c <= 0 || c >= BURST) return false;
        // Fires once per half turn, comparing against the previous tick.
        return Math.floor(sweep(c) / Math.PI) != Math.floor(sweep(c - 1) / Math.PI);
    }

    /** Where the beam comes from: ahead, to the side and high above the target. */
    public static Vec3 source(Vec3 sd, Vec3 de, double sc) {
        // The scale is floored at 0.7, so the source never comes closer than 0.7 of the full
        // offsets.
        double k = Math.max(0.7, sc);
        return sd.add(de.scale(150 * k))
                .add(CosmicLayouts.side(de).scale(-70 * k))
                .add(0, 430 * k, 0);
    }

    /** How far the wavefront has traveled. */
    public static double front(double t, double sc) {
        // The front grows 2.6 per tick and stops at RAD after 33 ticks (84 / 2.6 rounded up). Only
        // then is it scaled.
        return Math.max(0, Math.min(RAD, t * FRONT_SPEED)) * sc;
    }

    /** How deep the crater is at a given distance from its axis, with a deeper pit at the center. */
    public static double sink(double n, double sc) {
        double k = CRATER * sc;
        // At sc 1, the center sinks 9 + 6 = 15. At 19 out only the bowl remains, 6.75 deep, and
        // from 38 out it is 0.
        if (n >= k) return 0;
        double u = n / k;
        double f = DEPTH * sc * (1 - u * u);
        double r = n / (PIT * sc);
        return f + (r < 1 ? PIT_DEPTH * sc * (1 - r * r) : 0);
    }

    /** Whether a column is glassed: always inside the crater, patchily out to RAD. */
    public static boolean glassed(long seed, int x, int z, double n, double sc) {
        double frn = Math.min(1, (n - CRATER * sc) / ((RAD - CRATER) * sc));
        // The extra 2 glasses the rim as well.
        if (n <= CRATER * sc + 2) return true;
        if (n > RAD * sc) return false;
        double blot = MultiverseLayouts.hash(seed, x >> 2, z >> 2) * 0.65
                + MultiverseLayouts.hash(seed + 1, x, z) * 0.35;
        // The cut-off falls from 1.08 at the crater edge to 0.13 at RAD, so the glass patches thin
        // outward.
        return blot < 1.08 - 0.95 * Math.pow(frn, 1.2);
    }

    /** Whether a column is tinted: diagonal veins, denser near the center, plus sparse specks. */
    public static boolean tinted(long seed, int x, int z, double n, double sc) {
        // Weight 1 at the center fades to 0 at 19 * sc, raising the vein threshold from 0.2 to
        // 0.7.
        double fn = Math.max(0, 1 - n / (19 * sc));
        // Hashing on (x+z) and (x-z) cells lays the veins along diagonals.
        double w = MultiverseLayouts.hash(seed + 2, (x + z) >> 2, (x - z) >> 3);
        return w < 0.2 + 0.5 * fn || MultiverseLayouts.hash(seed + 3, x, z) < 0.07;
    }
}
