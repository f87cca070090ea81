package com.obbevio.astral.strike;

/**
 * Shared wind-advected plume motion from one seeded frame. Pure functions of the ticks elapsed since
 * detonation.
 */
public final class FalloutPlume {

    /** wind drift bounds, blocks per tick */
    public static final double WIND_MIN = 0.025;
    /**
     * At 0.05, a plume drifts 600 blocks over a 12000-tick life, before per-puff speed scaling.
     */
    public static final double WIND_MAX = 0.075;
    public static final int MAX_PUFFS = 24;
    public static final double MAX_AREA = 160.0; // upper bound on the plume's area

    public final long seed;
    public final double area;
    public final int life;
    public final int puffs;
    public final double windX;           // unit vector, downwind
    public final double windZ;
    public final double windSpeed;
    private final double[] startX;       // spawn offsets from detonation
    private final double[] startZ;
    private final double[] speed;        // advection scale per puff, 0.7..1.3 of the wind speed
    private final double[] side;         // cross-wind spread direction and amount, -1..1
    private final double[] phase;        // meander phase
    private final double[] wobble;       // meander frequency
    private final double[] r0;           // base radius at birth
    private final double[] cap;          // rise cap per puff
    private final double[] weight;       // centre opacity at birth
    private final double overlap;        // summed centre-density at the origin: dose normaliser

    public FalloutPlume(long seed, double area, int life) {
        this.seed = seed;
        this.area = Math.max(6.0, Math.min(MAX_AREA, area));
        this.life = Math.max(200, life);
        // Salts 1 and 2 fix the wind for the whole plume. Per-puff values use salts 10..17 with
        // the puff index.
        double angle = hash(1, 0) * Math.PI * 2;
        windX = Math.cos(angle);
        windZ = Math.sin(angle);
        windSpeed = WIND_MIN + (WIND_MAX - WIND_MIN) * hash(2, 0);
        // Area 60 gives round(6 + 10) = 16 puffs. From area 108 upward the count stays at 24.
        puffs = (int) Math.max(8, Math.min(MAX_PUFFS, Math.round(6 + this.area / 6)));
        startX = new double[puffs];
        startZ = new double[puffs];
        speed = new double[puffs];
        side = new double[puffs];
        phase = new double[puffs];
        wobble = new double[puffs];
        r0 = new double[puffs];
        cap = new double[puffs];
        weight = new double[puffs];
        for (int i = 0; i < puffs; i++) {
            double pa = hash(10, i) * Math.PI * 2;
            // The square root spreads spawn points evenly over a disc of radius 0.55 * area.
            double pd = Math.sqrt(hash(11, i)) * this.area * 0.55;
            startX[i] = Math.cos(pa) * pd;
            startZ[i] = Math.sin(pa) * pd;
            double high = hash(12, i);
            speed[i] = 0.7 + 0.6 * high;
            // faster puffs also rise higher
            cap[i] = Math.min(this.area * 0.9, 100) * (0.5 + 0.5 * high);
            side[i] = hash(13, i) * 2 - 1;
            phase[i] = hash(14, i) * Math.PI * 2;
            wobble[i] = 0.002 + 0.004 * hash(15, i);
            r0[i] = Math.max(8, Math.min(72, this.area * 0.50)) * (0.8 + 0.4 * hash(16, i));
            weight[i] = 0.75 + 0.25 * hash(17, i);
        }
        double sum = 0;
        // This sums each puff's density at the detonation point at birth. Since overlap is at
        // least 1, the origin at tick 0 gets a dose of at most 1.
        for (int i = 0; i < puffs; i++) sum += at(i, 0, -startX[i], -startZ[i]);
        overlap = Math.max(1.0, sum);
    }

    /** plume age fraction: 0 freshly risen, 1 spent */
    public double f(int t) {
        // Ticks past the life read 1 and negative ticks read 0.
        return Math.max(0.0, Math.min(1.0, (double) t / life));
    }

    public boolean over(int t) {
        return t >= life;
    }

    // x() and z() decompose the offset along/across wind so the wander stays perpendicular to the drift
    public double x(int i, int t) {
        return startX[i] + windX * along(i, t) - windZ * across(i, t);
    }

    public double z(int i, int t) {
        return startZ[i] + windZ * along(i, t) + windX * across(i, t);
    }

    private double along(int i, int t) {
        return windSpeed * speed[i] * t;
    }

    private double across(int i, int t) {
        // lateral spread growing with age, plus a meander that starts at zero
        double lat = side[i] * area * 0.5 * f(t);
        // Subtracting sin(phase) makes the meander zero at t = 0, so each puff starts at its spawn
        // offset. The meander then stays within ±10 blocks.
        return lat + 5 * Math.sin(t * wobble[i] + phase[i]) - 5 * Math.sin(phase[i]);
    }

    /** horizontal radius at age */
    public double radius(int i, int t) {
        return r0[i] * (1.0 + 1.5 * f(t));
    }

    /** height above ground at age: falls quadratically from the cap down to 3 blocks */
    public double height(int i, int t) {
        double k = 1.0 - f(t);
        return 3.0 + cap[i] * k * k;
    }

    /** centre opacity at age, 0..weight */
    public double density(int i, int t) {
        if (over(t)) return 0;
        double f = f(t);
        // Density thins with age and with radius growth. At f = 0.5 it is weight * 0.5^1.4 / 1.75,
        // about 0.22 * weight.
        return weight[i] * Math.pow(1.0 - f, 1.4) * r0[i] / radius(i, t);
    }

    /** density at (dx, dz) from puff i's centre: parabolic falloff, zero at the rim and beyond */
    public double at(int i, int t, double dx, double dz) {
        double r = radius(i, t);
        double q = (dx * dx + dz * dz) / (r * r);
        return q >= 1 ? 0 : density(i, t) * (1.0 - q);
    }

    /** combined density at a point, normalised by the summed centre density at birth */
    public double dose(int t, double x, double z) {
        double sum = 0;
        for (int i = 0; i < puffs; i++) sum += at(i, t, x - x(i, t), z - z(i, t));
        return sum / overlap;
    }

    /** puff i's normalised share near it, so the combined dose can be accumulated per puff */
    public double share(int i, int t, double dx, double dz) {
        return at(i, t, dx, dz) / overlap;
    }

    /** SplitMix-style hash of (seed, salt, index) -> [0,1) */
    public double hash(int salt, int index) {
        long h = seed * 0x9E3779B97F4A7C15L + salt * 0xBF58476D1CE4E5B9L + index * 0x94D049BB133111EBL;
        h = (h ^ (h >>> 31)) * -2960836687051489901L;
        h ^= h >>> 29;
        // The top 53 bits over 2^53 give a double in [0, 1) that never rounds up to 1.
        return (h >>> 11) / (double) (1L << 53);
    }
}
