/*
 * Lays out a timed frozen-palace effect: phase constants in ticks, a staggered schedule and spiral
 * placement for falling crystals, a sideways wind direction, and a block-by-block palace plan.
 * palace() derives every size from one clamped scale, writes each block into an insertion-ordered
 * map keyed by packed coordinates, then unpacks it into the parallel arrays of a PalacePlan. The
 * plan derives bounds and per-part heights, and settle() times each block from its part through
 * PART_START and PART_RISE. palaceCached() keeps only the most recent plan.
 */
package com.obbevio.astral;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

public final class IceAgeLayouts {
    private IceAgeLayouts() {
    }

    // Phases, in ticks.
    public static final int WHITE = 40;
    /**
     * drop() cycles through 16 slots, matching this count, so crystals 0..15 each get their own
     * tick.
     */
    public static final int CRYSTALS = 16;
    public static final int CRYSTAL0 = 46;
    public static final int CRYSTAL_GAP = 6;
    public static final int FALL = 22;
    public static final int VORTEX0 = 150;
    public static final int VORTEX_PEAK = 225;
    public static final int PALACE = 250;
    public static final int NOVA = 348;
    public static final int IMPACT = 68;
    public static final int END = 500;

    public static final double CRYSTAL_HURT = 9.0;
    public static final double CRYSTAL_FROST = 13.0;
    public static final double FROST_R = 56.0;
    public static final double NOVA_R = 60.0;
    public static final double NOVA_WAVE = 120.0;

    /**
     * Block kinds stored in PalacePlan.kind; the wall builder also uses -1 internally to mean no
     * block.
     */
    public static final byte PACKED = 0, BLUE = 1, SNOW = 2, LANTERN = 3;
    /**
     * Part codes index PART_START, PART_RISE and sink, so every part value must be 0..3.
     */
    public static final byte WALLS = 0, TOWERS = 1, KEEP = 2, SPIRE = 3;

    // The drop schedule: crystal k plummets at this tick.
    public static int drop(int k) {
        // Because 5 and 16 share no factor, k*5%16 visits each slot 0..15 once for k in 0..15,
        // e.g. k=3 gives 15, so it drops at 46+90=136 and lands at 158.
        return CRYSTAL0 + (k * 5 % 16) * CRYSTAL_GAP;
    }

    public static int land(int k) {
        return drop(k) + FALL;
    }

    // Crystal k's drop column: a spiral out from the target.
    public static Vec3 crystal(Vec3 target, long seed, int k, double power) {
        // 2.39996 rad is the golden angle, so consecutive crystals fan out without lining up; the
        // hash adds up to 0.6 rad of jitter per seed.
        double ang = k * 2.39996 + MultiverseLayouts.hash(seed, 600, k) * 0.6;
        // The square root of the hash thins the outer ring so columns spread more evenly by area.
        double rad = (24.0 + 38.0 * Math.sqrt(MultiverseLayouts.hash(seed, 601, k))) * power;
        return new Vec3(target.x + Math.cos(ang) * rad, target.y,
                target.z + Math.sin(ang) * rad);
    }

    public static double crystalSize(long seed, int k, double power) {
        return (8.0 + 4.0 * MultiverseLayouts.hash(seed, 602, k)) * power;
    }

    // Horizontal wind direction, turned mostly sideways from dir.
    public static Vec3 wind(Vec3 dir) {
        Vec3 h = new Vec3(dir.x, 0, dir.z);
        // A near-vertical dir has no usable horizontal part, so +z stands in to avoid normalizing
        // a zero vector.
        if (h.lengthSqr() < 1.0E-4) h = new Vec3(0, 0, 1);
        h = h.normalize();
        // This turns h a quarter turn and mixes back 0.3 of h, e.g. h=(1,0,0) gives (0.3,0,0.85),
        // about 71 degrees off dir; the length is about 0.9, hence the final normalize.
        return new Vec3(-h.z * 0.85 + h.x * 0.3, 0,
                h.x * 0.85 + h.z * 0.3).normalize();
    }

    // ---------------------------------------------------------------
    // The palace — frozen fortress + a keep with an ice needle.
    // ---------------------------------------------------------------

    public static final class PalacePlan {
        /**
         * With n of zero the bounds keep their MAX_VALUE and MIN_VALUE start values.
         */
        public final int n, minX, maxX, minY, maxY, minZ, maxZ;
        public final int top, half, keepTop;
        /**
         * Arrays are parallel by block index; sink holds one computed height per part.
         */
        public final int[] x, z, sink = new int[4];
        public final int[] y;
        public final byte[] kind, part;

        PalacePlan(int n, int[] x, int[] y, int[] z, byte[] kind,
                   byte[] part, int half, int keepTop) {
            this.n = n; this.x = x; this.y = y; this.z = z; this.kind = kind;
            this.part = part; this.half = half; this.keepTop = keepTop;
            int mnx = Integer.MAX_VALUE, mxx = Integer.MIN_VALUE;
            int mny = Integer.MAX_VALUE, mxy = Integer.MIN_VALUE;
            int mnz = Integer.MAX_VALUE, mxz = Integer.MIN_VALUE;
            // Per-part y extremes start from the same sentinels, so an unused part is recognisable
            // by pmax still being MIN_VALUE.
            int[] pmin = {mnx, mnx, mnx, mnx};
            int[] pmax = {mxx, mxx, mxx, mxx};
            for (int i = 0; i < n; i++) {
                mnx = Math.min(mnx, x[i]); mxx = Math.max(mxx, x[i]);
                mny = Math.min(mny, y[i]); mxy = Math.max(mxy, y[i]);
                mnz = Math.min(mnz, z[i]); mxz = Math.max(mxz, z[i]);
                pmin[part[i]] = Math.min(pmin[part[i]], y[i]);
                pmax[part[i]] = Math.max(pmax[part[i]], y[i]);
            }
            minX = mnx; maxX = mxx; minY = mny; maxY = mxy;
            minZ = mnz; maxZ = mxz; top = mxy;
            // Non-spire parts get the span from the lower of 0 and their lowest block up to their
            // top, plus 2; at scale 1 the walls give 9-(-2)+2=13. A part with no blocks gets 0.
            for (int p = 0; p < 4; p++)
                sink[p] = pmax[p] == Integer.MIN_VALUE ? 0
                        : pmax[p] - Math.min(0, pmin[p]) + 2;
            // The spire starts high above 0, so it uses only its own span plus 1; at scale 1 that
            // is 42-24+1=19.
            if (pmax[SPIRE] != Integer.MIN_VALUE)
                sink[SPIRE] = pmax[SPIRE] - pmin[SPIRE] + 1;
        }

        // Settle tick of block i, by its part.
        public int settle(int i) {
            // Timing depends only on the part: walls 28, towers 44, keep 62, spire 80.
            return PART_START[part[i]] + PART_RISE[part[i]];
        }
    }

    public static final int[] PART_START = {0, 12, 26, 58};
    public static final int[] PART_RISE = {28, 32, 36, 22};

    /**
     * Equals the latest settle tick, the spire's 58+22.
     */
    public static final int GROWN = 80;

    // The palace scale, clamped to 0.6..1.25.
    public static double palacePower(double power) {
        return Math.max(0.6, Math.min(1.25, power));
    }

    public static PalacePlan palace(long seed, double power) {
        // At S=1 this gives W 15, WH 9, TH 3, TOWER_H 18, KH 5, KEEP_H 24, GATE 2, GATE_H 5; at
        // S=0.6 the floors lift TH to 2, KH to 3 and GATE_H to 3.
        double S = palacePower(power);
        int W = (int) Math.round(15 * S);
        int WH = (int) Math.round(9 * S);
        int TH = Math.max(2, (int) Math.round(3 * S));
        int TOWER_H = (int) Math.round(18 * S);
        int KH = Math.max(3, (int) Math.round(5 * S));
        int KEEP_H = (int) Math.round(24 * S);
        int GATE = Math.max(1, (int) Math.round(2 * S));
        int GATE_H = Math.max(3, (int) Math.round(5 * S));

        // put() uses putIfAbsent, so the first writer of a cell wins: towers go in before walls,
        // which is why wall ends on a tower shell stay tower blocks, and insertion order fixes the
        // array order.
        LinkedHashMap<Long, byte[]> map = new LinkedHashMap<>();

        // corner towers (part 1)
        for (int sx = -1; sx <= 1; sx += 2)
            for (int sz = -1; sz <= 1; sz += 2) {
                int cx = sx * W, cz = sz * W;
                // shaft from a buried foot
                for (int y = -2; y < TOWER_H; y++)
                    for (int u = -TH; u <= TH; u++)
                        for (int v = -TH; v <= TH; v++)
                            if (Math.abs(u) == TH || Math.abs(v) == TH) {
                                // Inside the shell test this reduces to the centre column of each
                                // face.
                                boolean rim = (u == 0 || v == 0)
                                        && (Math.abs(u) == TH || Math.abs(v) == TH);
                                // Face centres carry lanterns at y 3, 8, 13 and so on; the top
                                // course and the course level with the wall top are blue bands.
                                byte k = rim && y > 2 && y % 5 == 3 ? LANTERN
                                        : (y == TOWER_H - 1 || y == WH)
                                        ? BLUE : PACKED;
                                put(map, cx + u, y, cz + v, k, TOWERS);
                            }
                // roof crown + spire
                int o = TH + 1;
                for (int u = -o; u <= o; u++)
                    for (int v = -o; v <= o; v++)
                        if (Math.abs(u) == o || Math.abs(v) == o) {
                            put(map, cx + u, TOWER_H, cz + v, SNOW, TOWERS);
                            // Even u+v cells on the second layer form alternating merlons; a
                            // negative odd sum yields -1, so it is still skipped.
                            if ((u + v) % 2 == 0)
                                put(map, cx + u, TOWER_H + 1, cz + v, SNOW, TOWERS);
                        }
                int y = TOWER_H + 1;
                // Each ring from radius TH down to 0 is laid twice, so the roof climbs 2*(TH+1)
                // layers before the three-block finial.
                for (int h = TH; h >= 0; h--)
                    for (int rep = 0; rep < 2; rep++) {
                        for (int u = -h; u <= h; u++)
                            for (int v = -h; v <= h; v++)
                                if (Math.abs(u) == h || Math.abs(v) == h)
                                    put(map, cx + u, y, cz + v, BLUE, TOWERS);
                        y++;
                    }
                for (int t = 0; t < 3; t++)
                    put(map, cx, y + t, cz, t == 2 ? LANTERN : BLUE, TOWERS);
            }

        // curtain walls (part 0): 4 sides, gated centers
        for (int side = 0; side < 4; side++)
            for (int s = -W + TH; s <= W - TH; s++) {
                // Sides 0 and 1 run along x at z=-W and z=W, sides 2 and 3 along z at x=-W and
                // x=W.
                int x = side == 0 ? s : (side == 1 ? s : (side == 2 ? -W : W));
                int z = side == 0 ? -W : (side == 1 ? W : s);
                for (int y = -2; y <= WH; y++) {
                    int a = Math.abs(s);
                    // Cells inside the gate opening are left empty.
                    if (gate(a, y, GATE, GATE_H)) continue;
                    // Any cell touching the opening beside, below or diagonally below becomes blue
                    // trim around the arch.
                    boolean arch = gate(a - 1, y, GATE, GATE_H)
                            || gate(a + 1, y, GATE, GATE_H)
                            || gate(a, y - 1, GATE, GATE_H)
                            || (a > 0 && gate(a - 1, y - 1, GATE, GATE_H));
                    // The top course keeps only even a as snow merlons; odd a gets -1 and is
                    // skipped.
                    byte k = y == WH ? (a % 2 == 0 ? SNOW : -1)
                            : (arch || y == WH - 1) ? BLUE : PACKED;
                    if (k >= 0) put(map, x, y, z, k, WALLS);
                }
            }

        // keep (part 2): faceted tower with windows
        for (int y = -2; y < KEEP_H; y++)
            for (int u = -KH; u <= KH; u++)
                for (int v = -KH; v <= KH; v++)
                    if (Math.abs(u) == KH || Math.abs(v) == KH) {
                        // Cells where |u| equals |v| are the four corner columns, which are always
                        // blue.
                        boolean face = Math.abs(u) != Math.abs(v);
                        int along = Math.abs(u) == KH ? v : u;
                        // Since along must be 0, windows are single columns at y 8-10, 14-16,
                        // 20-22 when KEEP_H is 24.
                        boolean win = face && Math.abs(along) <= 1
                                && y > 3 && y % 6 >= 2 && y % 6 <= 4
                                && along == 0;
                        // Every face gets a doorway three wide and four high, from y 0 to 3.
                        boolean door = face && Math.abs(along) <= 1
                                && y >= 0 && y < 4;
                        if (door) continue;
                        byte k = win ? LANTERN
                                : (y % 6 == 0 && y > 0 || !face) ? BLUE : PACKED;
                        put(map, u, y, v, k, KEEP);
                    }
        // keep crown
        int o = KH + 1;
        for (int u = -o; u <= o; u++)
            for (int v = -o; v <= o; v++)
                if (Math.abs(u) == o || Math.abs(v) == o) {
                    put(map, u, KEEP_H, v, SNOW, KEEP);
                    if ((u + v) % 2 == 0)
                        put(map, u, KEEP_H + 1, v, BLUE, KEEP);
                }
        // stepped spire roof (part 3)
        int y = KEEP_H;
        // Rings start at KH-1, inside the crown at KH+1, and each is laid twice, so the spire
        // rises 2*KH layers from KEEP_H.
        for (int h = KH - 1; h >= 0; h--)
            for (int rep = 0; rep < 2; rep++) {
                for (int u = -h; u <= h; u++)
                    for (int v = -h; v <= h; v++)
                        if (Math.abs(u) == h || Math.abs(v) == h) {
                            // The lower layer of each ring wider than 1 has lanterns at its face
                            // centres.
                            boolean bell = h > 1 && rep == 0 && (u == 0 || v == 0);
                            put(map, u, y, v, bell ? LANTERN
                                    : (h + rep) % 3 == 0 ? PACKED : BLUE, SPIRE);
                        }
                y++;
            }
        // the ice needle
        int needle = (int) Math.round(9 * S);
        // The needle starts right above the last spire layer; at S=1 that is 9 blocks from y 34,
        // tipped with a lantern.
        for (int t = 0; t < needle; t++)
            put(map, 0, y + t, 0, t == needle - 1 ? LANTERN : BLUE, SPIRE);

        int n = map.size();
        int[] x = new int[n], yy = new int[n], z = new int[n];
        byte[] kind = new byte[n], part = new byte[n];
        int i = 0;
        for (var e : map.entrySet()) {
            long k = e.getKey();
            // Casting each 16-bit field to short restores negative coordinates such as the buried
            // y of -2.
            x[i] = (short) (k >> 32); yy[i] = (short) (k >> 16); z[i] = (short) k;
            kind[i] = e.getValue()[0]; part[i] = e.getValue()[1]; i++;
        }
        return new PalacePlan(n, x, yy, z, kind, part, W, KEEP_H);
    }

    /**
     * At GATE 2 and GATE_H 5 the opening is five wide for y 0-4, three wide at y 5 and one at y 6,
     * giving a stepped arch.
     */
    private static boolean gate(int a, int y, int gate, int gateH) {
        if (a < 0) a = -a;
        if (y < 0) return false;
        if (y < gateH) return a <= gate;
        if (y == gateH) return a <= gate - 1;
        if (y == gateH + 1) return a <= gate - 2;
        return false;
    }

    private static void put(Map<Long, byte[]> map, int x, int y, int z,
                            byte kind, byte part) {
        // Each coordinate keeps its low 16 bits, so values must lie in -32768..32767 to unpack
        // unchanged.
        long k = ((long) (x & 0xffff) << 32) | ((long) (y & 0xffff) << 16)
                | (long) (z & 0xffff);
        map.putIfAbsent(k, new byte[]{kind, part});
    }

    private static PalacePlan cached;
    private static long cachedSeed;
    /**
     * NaN never equals a clamped power, though the null check already forces the first build.
     */
    private static double cachedPower = Double.NaN;

    public static synchronized PalacePlan palaceCached(long seed, double power) {
        // Clamping before comparing lets every power outside 0.6..1.25 share one cached plan per
        // seed.
        double p = palacePower(power);
        if (cached == null || cachedSeed != seed || cachedPower != p) {
            cached = palace(seed, p);
            cachedSeed = seed;
            cachedPower = p;
        }
        return cached;
    }
}
