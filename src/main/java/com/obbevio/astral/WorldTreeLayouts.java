package com.obbevio.astral;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * The moment of the giant nut: great roots erupt from the ground in three waves,
 * slam back down into craters, and <b>one colossal tree</b> grows. The layout here is
 * pure geometry and timing.
 *
 * <p>{@code power} scales the roots, their rings, the cracks and the tree.
 *
 * All times are in ticks.
 */
public final class WorldTreeLayouts {
    private WorldTreeLayouts() {}

    // ==================== Continuous-time schedule ====================
    // The cracks open first around the epicenter, then the rings of roots erupt outward.

    public static final int CRACK0 = 4;
    public static final int CRACK_END = 66;
    public static final int WAVES = 3;
    public static final int PER_WAVE = 8;
    /**
     * Must equal WAVES * PER_WAVE, because RING and LENGTH are indexed by wave(k) and need one
     * entry per wave.
     */
    public static final int ROOTS = 24;
    public static final int WAVE0 = 70;
    public static final int WAVE_GAP = 34;
    public static final int ERUPT_GAP = 3;
    public static final int GROW = 22;

    public static final int SLAM0 = 196;
    public static final int SLAM_GAP = 3;
    public static final int WINDUP = 12;
    public static final int SLAM_TICKS = 13;
    public static final int TREE = 300;
    public static final int TREE_RISE = 80;
    public static final int IMPACT = 70;
    public static final int END = 500;

    /** Per-wave ring radius around the target. */
    public static final double[] RING = {34, 55, 76};
    /** Per-wave root lengths. */
    public static final double[] LENGTH = {60, 70, 80};

    public static final double STAND_BEND = 0.32;
    public static final double SLAM_BEND = 3.392920065876977;
    public static final double ERUPT_CRATER = 5.0;
    public static final double SLAM_CRATER = 4.0;

    public static final int CRACKS = 14;
    public static final double CRACK_REACH = 96.0;

    public static final int TRUNK_UP = 30;
    public static final int ROOTS_AT = 28;
    public static final int BOUGHS_AT = 31;
    public static final int LEAVES_AT = 37;
    public static final int LEAVES_DUR = 30;
    public static final int POP = 4;
    public static final int FRUIT_AT = 66;
    public static final int FRUIT_DUR = 16;
    public static final int LEAF_WAVE = 43;
    public static final int GROWN = 75;

    /**
     * Kinds pass through a float array in the map and are cast back. Values 0..4 survive that
     * exactly.
     */
    public static final byte LOG = 0, LEAVES = 1, FRUIT = 2, LOG_X = 3, LOG_Z = 4;

    public static int wave(int k) { return k / PER_WAVE; }
    /**
     * For example, k = 10 is wave 1, slot 2, so it erupts at 70 + 34 + 6 = 110. The last root, k =
     * 23, erupts at 159 and is fully grown by 181, before the earliest wind-up at 184.
     */
    public static int erupt(int k) { return WAVE0 + wave(k) * WAVE_GAP + (k % PER_WAVE) * ERUPT_GAP; }
    /** Scattered strike times, so the roots don't slam in wave order. */
    public static int slam(int k) { return SLAM0 + ((k * 7) % ROOTS) * SLAM_GAP; }
    public static int land(int k) { return slam(k) + SLAM_TICKS; }

    /** Root length, scaled by {@code power}. */
    public static double length(int k, double power) { return LENGTH[wave(k)] * power; }

    /** The root's origin on its wave's ring around the target. */
    public static Vec3 base(Vec3 target, long seed, int k, double power) {
        int w = wave(k);
        int i = k % PER_WAVE;
        double a = i * Math.PI * 2 / PER_WAVE + w * 0.39
                + (MultiverseLayouts.hash(seed, 500, k) - 0.5) * 0.3;
        double r = RING[w] * (0.92 + 0.16 * MultiverseLayouts.hash(seed, 501, k)) * power;
        return new Vec3(target.x + Math.cos(a) * r, target.y, target.z + Math.sin(a) * r);
    }

    /** Unit heading of the root: toward the target, turned sideways with a sign
     *  alternating by parity. */
    public static Vec3 heading(Vec3 target, long seed, int k, double power) {
        Vec3 b = base(target, seed, k, power);
        double ix = target.x - b.x, iz = target.z - b.z;
        // The floor keeps the division finite if the base lands on the target.
        double len = Math.max(0.001, Math.hypot(ix, iz));
        ix /= len; iz /= len;
        double turn = (k % 2 == 0 ? 1 : -1) * (0.85 + 0.3 * MultiverseLayouts.hash(seed, 502, k));
        double c = Math.cos(turn), s = Math.sin(turn);
        return new Vec3(ix * c - iz * s, 0, ix * s + iz * c);
    }

    /** Point at arc length {@code s} along a constant-curvature arc: {side, up}. */
    public static double[] point(double s, double len, double bend) {
        double kappa = bend / len;
        // A nearly straight arc is returned as a vertical line, which avoids dividing by a
        // curvature close to zero.
        if (Math.abs(kappa) < 1.0e-5) return new double[] {0, s};
        return new double[] {(1 - Math.cos(kappa * s)) / kappa, Math.sin(kappa * s) / kappa};
    }

    public static Vec3 land(Vec3 target, long seed, int k, double power) {
        double len = length(k, power);
        // SLAM_BEND is just past pi, so the tip curls over and lands beside the base. Its sideways
        // offset is len * (1 - cos 3.39) / 3.39, about 0.58 * len, or roughly 35 blocks for a
        // 60-block root.
        double[] p = point(len, len, SLAM_BEND);
        return base(target, seed, k, power).add(heading(target, seed, k, power).scale(p[0]));
    }

    /** The curl angle: standing sway, a wind-up, then the whip down to the slam. */
    public static double bend(int k, float time) {
        double sway = Math.sin(time * 0.09 + k * 1.7) * 0.06;
        int s = slam(k);
        if (time < s - WINDUP) return STAND_BEND + sway;
        if (time < s) {
            double f = (time - (s - WINDUP)) / WINDUP;
            // At f = 1 the sway is gone and the angle is STAND_BEND - 0.42, about -0.10, which is
            // exactly where the slam curve below starts.
            return STAND_BEND + sway * (1 - f) - 0.42 * Math.sin(f * Math.PI * 0.5);
        }
        double f = Math.min(1f, (time - s) / SLAM_TICKS);
        // Cubic ease-in from about -0.10 to SLAM_BEND, held there once SLAM_TICKS have passed.
        return (STAND_BEND - 0.42) + (SLAM_BEND - (STAND_BEND - 0.42)) * f * f * f;
    }

    /** Pop-out factor: quad ease-out — fast out of the ground, then slowing. */
    public static double grown(int k, float time) {
        double f = Math.max(0f, Math.min(1f, (time - erupt(k)) / GROW));
        // For example, halfway through GROW (f = 0.5) the root is already 75% out.
        return 1 - (1 - f) * (1 - f);
    }

    /** Point at fraction {@code f} (0..1) along wobbling crack line {@code j}, radiating from the target. */
    public static Vec3 crack(Vec3 target, long seed, int j, double f, double power) {
        double a0 = j * Math.PI * 2 / CRACKS + MultiverseLayouts.hash(seed, 510, j) * 0.4;
        double wob = Math.sin(f * 9 + j * 2.3) * 0.18 + Math.sin(f * 23 + j) * 0.07;
        double a = a0 + wob;
        // Cracks start 4 blocks (times power) out, not at the epicentre.
        double r = (4 + f * CRACK_REACH * (0.75 + 0.25 * MultiverseLayouts.hash(seed, 511, j))) * power;
        return new Vec3(target.x + Math.cos(a) * r, target.y, target.z + Math.sin(a) * r);
    }

    // ==================== The colossal tree ====================

    /** Clamps {@code power} to the range the tree is built for. */
    public static double treePower(double power) {
        // Power outside 0.5..1.4 builds the same tree as the nearest bound.
        return Math.max(0.5, Math.min(1.4, power));
    }

    public static final class TreePlan {
        public final int n;
        public final int[] x, y, z;
        public final byte[] kind;
        public final float[] appear;
        public final int minX, maxX, minY, maxY, minZ, maxZ;
        public final int trunkTop;
        public final double canopyY, canopyR, canopyH;

        TreePlan(int n, int[] x, int[] y, int[] z, byte[] kind, float[] appear,
                 int trunkTop, double canopyY, double canopyR, double canopyH) {
            this.n = n; this.x = x; this.y = y; this.z = z;
            this.kind = kind; this.appear = appear;
            this.trunkTop = trunkTop;
            this.canopyY = canopyY; this.canopyR = canopyR; this.canopyH = canopyH;
            // The trunk pass always adds blocks, so n > 0 and none of the bounds stay at their
            // sentinel values.
            int a = Integer.MAX_VALUE, b = Integer.MIN_VALUE, c = Integer.MAX_VALUE, d = Integer.MIN_VALUE,
                    e = Integer.MAX_VALUE, f = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                a = Math.min(a, x[i]); b = Math.max(b, x[i]);
                c = Math.min(c, y[i]); d = Math.max(d, y[i]);
                e = Math.min(e, z[i]); f = Math.max(f, z[i]);
            }
            minX = a; maxX = b; minY = c; maxY = d; minZ = e; maxZ = f;
        }

        public boolean isLog(int i) {
            return kind[i] == LOG || kind[i] == LOG_X || kind[i] == LOG_Z;
        }

        /** The settle onset (local tick) of this block. */
        public int settle(int i) {
            // Trunk blocks have appear 0 and settle at TRUNK_UP. Other blocks settle POP ticks
            // after the tick they appear.
            if (kind[i] == LOG && appear[i] <= 0) return TRUNK_UP;
            return (int) Math.ceil(appear[i]) + POP;
        }
    }

    private static double h3(long seed, int x, int y, int z) {
        // Folds x and z into one argument so that the hash takes three inputs.
        return MultiverseLayouts.hash(seed ^ 0x5eedL, x * 7919 + z * 104729, y);
    }

    /** Builds the tree block by block (local coordinates, trunk centred on the origin). */
    public static TreePlan tree(long seed, double power) {
        double S = 1.6 * treePower(power);
        int h = (int) Math.round(28 * S);           // 45 blocks at power 1
        double cr = 11.5 * S;                       // 18.4 block dome radius at power 1
        double ch = cr * 0.55;                      // flattened
        double cy = h - 2;

        LinkedHashMap<Long, float[]> map = new LinkedHashMap<>(); // {kind, firstAppear}

        // Trunk: a broad pillar, slightly thicker at the flare
        for (int y = -3; y < h; y++) {
            double r = y < 2 ? 3.2 : (y < 5 ? 2.9 : 2.5);
            for (int dx = -3; dx <= 3; dx++)
                for (int dz = -3; dz <= 3; dz++)
                    if (dx * dx + dz * dz <= r * r) put(map, dx, y, dz, LOG, 0);
        }

        // Buttress root system
        for (int a = 0; a < 9; a++) {
            double ang = a * Math.PI * 2 / 9 + 0.3 + (h3(seed, a, 1, 0) - 0.5) * 0.3;
            int len = (int) Math.round((5 + (a % 3) * 2.5 + 2 * h3(seed, a, 2, 0)) * S);
            double c = Math.cos(ang), s = Math.sin(ang);
            // A root within about 45 degrees of the x axis uses x-aligned logs, and any other root
            // uses z-aligned logs.
            byte k = Math.abs(c) > 0.7 ? LOG_X : LOG_Z;
            for (int st = 0; st <= len; st++) {
                double rr = 2.6 + st;
                int x = (int) Math.round(c * rr), z = (int) Math.round(s * rr);
                // The root starts 2 blocks up at the trunk and sinks to 1 below ground over its
                // last 30%.
                int y = st < 2 ? 2 : (st < 5 ? 1 : (st < len * 0.7 ? 0 : -1));
                float t = POP + 24 + st * 0.9f;
                byte kk = st < 3 ? LOG : k;
                put(map, x, y, z, kk, t);
                if (st < len * 0.5) put(map, x, y - 1, z, kk, t);
                if (st < 2) put(map, x, y + 1, z, LOG, t);
            }
        }

        // Boughs rising toward the canopy, capped with a log at the tip
        int boughs = 6;
        for (int a = 0; a < boughs; a++) {
            double ang = a * Math.PI * 2 / boughs + 0.6 + (h3(seed, a, 3, 0) - 0.5) * 0.5;
            int y0 = (int) (h * 0.6) + (a % 3) * 2;
            int len = (int) Math.round((6.5 + 1.5 * h3(seed, a, 4, 0)) * S);
            double c = Math.cos(ang), s = Math.sin(ang);
            byte k = Math.abs(c) > 0.7 ? LOG_X : LOG_Z;
            for (int st = 1; st <= len; st++) {
                double rr = 2 + st;
                int x = (int) Math.round(c * rr), z = (int) Math.round(s * rr);
                int y = y0 + st / 2;
                float t = BOUGHS_AT + st * 0.8f;
                put(map, x, y, z, k, t);
                if (st < len * 0.6) put(map, x, y + 1, z, k, t);
                if (st == len) put(map, x, y + 1, z, LOG, t);
            }
        }

        // Canopy: a flattened, bumpy dome of leaves with scattered fruit,
        // appearing from the centre outward
        double ph1 = h3(seed, 9, 9, 0) * 6.283, ph2 = h3(seed, 9, 10, 0) * 6.283;
        // The dome edge can bulge to 1.12 in squared units, about 1.06 of the radius, so this box
        // of 1.08 times the radius contains it.
        int ir = (int) Math.ceil(cr * 1.08), iy = (int) Math.ceil(ch * 1.1);
        for (int dy = -iy; dy <= iy; dy++)
            for (int dx = -ir; dx <= ir; dx++)
                for (int dz = -ir; dz <= ir; dz++) {
                    double fx = dx / cr, fy = dy / ch, fz = dz / cr;
                    double d2 = fx * fx + fy * fy + fz * fz;
                    double ang = Math.atan2(dz, dx);
                    double bump = 0.07 * Math.sin(ang * 3 + ph1 + fy * 1.5)
                            + 0.05 * Math.sin(ang * 5 + ph2 - fy * 2);
                    double edge = 1 + bump - 0.18 * h3(seed, dx, dy + 500, dz);
                    if (d2 > edge) continue;
                    int y = (int) cy + dy;
                    boolean fruit = d2 > 0.55 && dy <= 1 && h3(seed, dx, dy + 900, dz) < 0.05;
                    // Leaves appear from tick 37 near the centre to at most 37 + 27 + 3 = 67 at
                    // the rim.
                    float t = (float) (LEAVES_AT + 27 * Math.pow(Math.min(1.0, d2), 0.65)
                            + 3 * h3(seed, dx, dy + 700, dz));
                    put(map, dx, y, dz, fruit ? FRUIT : LEAVES, t);
                }

        // Pack
        int n = map.size();
        int i = 0;
        int[] x = new int[n], y = new int[n], z = new int[n];
        byte[] kind = new byte[n];
        float[] appear = new float[n];
        for (Map.Entry<Long, float[]> e : map.entrySet()) {
            long key = e.getKey();
            // The casts to short sign-extend each 16-bit field that put masked, so -3 is stored as
            // 0xFFFD and read back as -3. Coordinates must stay within -32768..32767.
            x[i] = (short) (key >> 32); y[i] = (short) (key >> 16); z[i] = (short) key;
            kind[i] = (byte) e.getValue()[0]; appear[i] = e.getValue()[1];
            i++;
        }
        // The trunk loop stops below h, so h - 1 is its top layer.
        return new TreePlan(n, x, y, z, kind, appear, h - 1, cy, cr, ch);
    }

    private static void put(Map<Long, float[]> map, int x, int y, int z, byte kind, float t) {
        long key = ((long) (x & 0xFFFF) << 32) | ((long) (y & 0xFFFF) << 16) | (z & 0xFFFF);
        // The first writer wins. The passes run trunk, roots, boughs, then canopy, so leaves never
        // replace wood and a trunk block keeps appear time 0.
        map.putIfAbsent(key, new float[] {kind, t});
    }

    private static TreePlan cached;
    private static long cachedSeed;
    // The memo holds one tree, keyed by seed and by the clamped power.
    private static double cachedPower = Double.NaN;

    public static synchronized TreePlan treeCached(long seed, double power) {
        double p = treePower(power);
        // Comparing the clamped value means any two powers above 1.4 share one plan. The method is
        // synchronized so that all three cache fields change together.
        if (cached == null || cachedSeed != seed || cachedPower != p) {
            cached = tree(seed, p); cachedSeed = seed; cachedPower = p;
        }
        return cached;
    }
}
