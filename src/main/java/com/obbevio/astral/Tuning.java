package com.obbevio.astral;

/**
 * Tuning steps for size, damage and speed, and sealing the speed step into a seed.
 */
public final class Tuning {
    private Tuning() {}

    public static final double KILL = 10000;

    public static final double[] SIZES = {0.3, 0.5, 0.75, 1, 1.5, 2, 3, 4, 5, 6, 8, 10};
    public static final double[] DAMAGES = {1, 2, 3, 4, 5, 10, 20, 30, 40, 50, 100,
            200, 300, 500, 1000, 2000, 3000, 10_000};
    public static final double TOP_DAMAGE = 3000;
    public static final double[] SPEEDS = {0.5, 0.75, 1, 1.5, 2, 3};

    /** Top byte marking a seed that carries a speed step. */
    private static final long MARK = 0xA7L;

    public static int index(double[] steps, double value) {
        int best = 0;
        for (int i = 1; i < steps.length; i++)
            if (Math.abs(steps[i] - value) < Math.abs(steps[best] - value)) best = i;
        return best;
    }

    /** Number of steps up to and including the largest one {@code <= limit}, at least 1. */
    public static int count(double[] steps, double limit) {
        int n = 1;
        while (n < steps.length && steps[n] <= limit + 1e-9) n++;
        return n;
    }

    /** The seed with the speed step folded in: {@code MARK(8) | step+1(4) | seed(52)};
     *  at speed 1 the seed stays unmarked (a marked one gets its top bit flipped). */
    public static long seal(long seed, double speed) {
        int step = index(SPEEDS, speed);
        // Flipping the top bit of a seed whose top byte already equals MARK makes speed() read it
        // as 1.
        if (SPEEDS[step] == 1) return (seed >>> 56) == MARK ? seed ^ (1L << 63) : seed;
        // Keeps the low 52 bits; speed 2 is step 4, so the top 12 bits become 0xA75.
        return (seed & 0x000F_FFFF_FFFF_FFFFL) | (MARK << 56) | ((long) (step + 1) << 52);
    }

    /** The speed decoded from a sealed seed; 1.0 for any unmarked seed. */
    public static double speed(long seed) {
        if ((seed >>> 56) != MARK) return 1;
        int step = (int) (seed >>> 52 & 0xF) - 1;
        // A nibble of 0 or above SPEEDS.length falls back to 1.
        return step >= 0 && step < SPEEDS.length ? SPEEDS[step] : 1;
    }

    public static String label(double value) {
        // Whole values drop the fraction: 2.0 gives "×2", 0.75 gives "×0.75".
        return value == Math.rint(value) ? "\u00D7" + (long) value : "\u00D7" + value;
    }
}
