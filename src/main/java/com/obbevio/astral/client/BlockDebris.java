package com.obbevio.astral.client;

import java.util.Arrays;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Block debris built from {@link BlockLook} cubes with their actual terrain texture and face shading, instead of
 * flat squares.
 */
public final class BlockDebris {

    private BlockDebris() {
    }

    /** What kind of terrain rock to show (the fallback look for rock pieces). */
    public enum Kind {
        /** Surface ground - grass, dirt, stone and a little wood. */
        GROUND,
        /** Deeper rock - stone, deepslate and gravel. */
        DEEP,
        /** Nether ground. */
        NETHER,
        /** Obsidian and end stone. */
        VOID,
        /** Ice. */
        ICE,
        /** Red sand and terracotta. */
        MARS,
        /** Pale grey rock. */
        MOON,
        /** A felled tree - oak, with leaves scattered among the logs. */
        WOOD,
        /** Plain stone. */
        ROCK
    }

    /* Piece roles - what a sampled block is for. */

    /** Interior rock and dust - the default role. */
    public static final int UNDER = 0;
    /** Exposed ground. */
    public static final int SURFACE = 1;
    /** Tree trunk. */
    public static final int LOG = 2;
    /** Foliage. */
    public static final int LEAVES = 3;

    /** Doubles stored per queued piece. */
    private static final int STRIDE = 16;

    /** The fallback block ids for a rock kind. */
    private static String[] ids(Kind kind) {
        return switch (kind) {
            case GROUND -> new String[]{
                    "minecraft:grass_block", "minecraft:dirt", "minecraft:dirt", "minecraft:stone",
                    "minecraft:stone", "minecraft:oak_log", "minecraft:oak_leaves", "minecraft:gravel"};
            case DEEP -> new String[]{
                    "minecraft:stone", "minecraft:stone", "minecraft:deepslate", "minecraft:dirt",
                    "minecraft:gravel", "minecraft:andesite", "minecraft:tuff", "minecraft:cobblestone"};
            case NETHER -> new String[]{
                    "minecraft:netherrack", "minecraft:netherrack", "minecraft:blackstone", "minecraft:basalt",
                    "minecraft:magma_block", "minecraft:obsidian", "minecraft:soul_soil"};
            case VOID -> new String[]{
                    "minecraft:obsidian", "minecraft:obsidian", "minecraft:crying_obsidian", "minecraft:blackstone",
                    "minecraft:end_stone", "minecraft:deepslate"};
            case ICE -> new String[]{
                    "minecraft:packed_ice", "minecraft:ice", "minecraft:snow_block", "minecraft:blue_ice", "minecraft:packed_ice"};
            case MARS -> new String[]{
                    "minecraft:red_sandstone", "minecraft:red_sand", "minecraft:terracotta",
                    "minecraft:orange_terracotta", "minecraft:red_terracotta", "minecraft:granite"};
            case MOON -> new String[]{
                    "minecraft:smooth_stone", "minecraft:andesite", "minecraft:light_gray_concrete_powder",
                    "minecraft:gravel", "minecraft:stone", "minecraft:cobbled_deepslate"};
            case WOOD -> new String[]{
                    "minecraft:oak_log", "minecraft:oak_leaves", "minecraft:oak_leaves", "minecraft:oak_log",
                    "minecraft:dirt", "minecraft:grass_block"};
            case ROCK -> new String[]{
                    "minecraft:stone", "minecraft:cobblestone", "minecraft:andesite", "minecraft:tuff",
                    "minecraft:deepslate", "minecraft:stone"};
        };
    }

    /* ------------------------------------------------------------------------------------------------- palettes */

    /**
     * A small weighted set of block looks that debris pieces cycle through, built by {@link #of(Kind, Vec3)},
     * {@link #of(Vec3, String...)} or {@link #sample}.
     */
    public static final class Palette {
        final BlockLook[] looks;

        /* Discrete assignment table, built once from the weights: each piece index maps to one look, and the entries
           are shuffled so the looks of a multi-block palette scatter instead of banding. */
        private final byte[] table = new byte[64];

        /** Role-keyed tables: each looks up only among the looks of that role. Null where a role has no look. */
        private final byte[][] roleTable = new byte[4][];

        private final Vec3 at;

        /** Lazily baked oak fallbacks for palettes without a log or leaves look. */
        private BlockLook oakLog, oakLeaves;

        Palette(final BlockLook[] looks, final int[] weight, final int n, final Vec3 at) {
            this.at = at;
            // Keeps at least one slot, so a table filled with index 0 still indexes the array when
            // n is 0. That entry is then null.
            this.looks = java.util.Arrays.copyOf(looks, Math.max(1, n));
            fill(table, weight, n, -1);
            for (int r = 0; r < 4; r++) {
                boolean any = false;
                // A role with no look keeps a null table, which role() reports as missing.
                for (int i = 0; i < n; i++) any |= looks[i] != null && looks[i].role == r;
                if (any) fill(roleTable[r] = new byte[32], weight, n, r);
            }
        }

        private void fill(final byte[] t, final int[] weight, final int n, final int role) {
            int total = 0;
            // Every eligible look counts as at least weight 1, so zero or negative weights still
            // get a share.
            for (int i = 0; i < n; i++) if (looks[i] != null && (role < 0 || looks[i].role == role)) total += Math.max(1, weight[i]);
            int at = 0;
            for (int i = 0; i < n && at < t.length; i++) {
                if (looks[i] == null || (role >= 0 && looks[i].role != role)) continue;
                // A share is the look's rounded fraction of the table, at least one entry. Weights
                // 3 and 1 in 64 slots give 48 and 16 entries. When rounding up overfills the
                // table, the loop guard cuts off the later looks.
                int share = Math.max(1, (int) Math.round((double) t.length * Math.max(1, weight[i]) / Math.max(1, total)));
                for (int k = 0; k < share && at < t.length; k++) t[at++] = (byte) i;
            }
            // Rounding down leaves slack. Three equal weights give 21 entries each, 63 in all, so
            // the last slot repeats the third look.
            byte last = at > 0 ? t[at - 1] : 0;
            while (at < t.length) t[at++] = last;                // integer slack falls to the last eligible look
            // The seed depends only on n, total weight and role (-1 for the general table). The
            // same composition always shuffles the same way, so a piece index keeps its look.
            Random rnd = new Random(n * 31L + total + role);
            for (int i = t.length - 1; i > 0; i--) {             // deterministic shuffle scatters adjacent picks
                int j = rnd.nextInt(i + 1);
                byte b = t[i]; t[i] = t[j]; t[j] = b;
            }
        }

        /** Mixes piece indices into table slots; {@code len} must be a power of two. */
        private static int slot(final int i, final int len) {
            // 37 is odd, so i*37 covers all 64 slots for any 64 consecutive indices, and i>>>6
            // shifts each block of 64. i=1 gives 37; i=2 gives 74&63=10. The mask keeps negative
            // or overflowed products in range.
            return (i * 37 + (i >>> 6)) & (len - 1);
        }

        /** A piece's own look from the general table. */
        public BlockLook pick(final int i) {
            return looks[table[slot(i, table.length)]];
        }

        /** A look from a role table, or null when the role has no look. */
        private BlockLook role(final int r, final int i) {
            byte[] t = roleTable[r];
            return t == null ? null : looks[t[slot(i, t.length)]];
        }

        /** A surface look, falling back to the general pick. */
        public BlockLook surface(final int i) {
            BlockLook s = role(SURFACE, i);
            return s != null ? s : pick(i);
        }

        /** An interior look, falling back to {@link #surface}. */
        public BlockLook under(final int i) {
            // The chain runs under, then surface, then the general pick.
            BlockLook u = role(UNDER, i);
            return u != null ? u : surface(i);
        }

        /** A tree-trunk look, falling back to oak log. */
        public BlockLook log(final int i) {
            BlockLook l = role(LOG, i);
            if (l != null) return l;
            // Baked on first use. If the oak log id yields no look, null is returned and the bake
            // is tried again on the next call; cube() ignores a null look.
            if (oakLog == null) oakLog = BlockLook.of("minecraft:oak_log", at.x, at.y, at.z);
            return oakLog;
        }

        /** A foliage look, falling back to oak leaves. */
        public BlockLook leaves(final int i) {
            BlockLook l = role(LEAVES, i);
            if (l != null) return l;
            if (oakLeaves == null) oakLeaves = BlockLook.of("minecraft:oak_leaves", at.x, at.y, at.z);
            return oakLeaves;
        }

        public int size() {
            return looks.length;
        }
    }

    /**
     * A fixed-kind palette built from that kind's block ids.
     */
    public static Palette of(final Kind kind, final Vec3 at) {
        return of(at, ids(kind));
    }

    /**
     * A palette from explicit block ids, each given a role by its id. Unknown ids are skipped; if none is known,
     * stone is used.
     */
    public static Palette of(final Vec3 at, final String... ids) {
        BlockLook[] looks = new BlockLook[ids.length];
        int[] w = new int[ids.length];
        int n = 0;
        for (String id : ids) {
            BlockLook l = BlockLook.of(id, at.x, at.y, at.z);
            if (l != null) {
                // The role comes from the id suffix: "minecraft:oak_log" is LOG,
                // "minecraft:oak_leaves" LEAVES, "minecraft:grass_block" SURFACE, and anything
                // else, such as dirt, UNDER.
                l.role = id.endsWith("_log") ? LOG
                        : id.endsWith("leaves") ? LEAVES
                        : id.endsWith("grass_block") ? SURFACE : UNDER;
                looks[n] = l;
                w[n++] = 1;
            }
        }
        // When every id is unknown, n stays 0, so stone takes slot 0.
        if (n == 0) {
            looks[0] = BlockLook.of("minecraft:stone", at.x, at.y, at.z);
            w[0] = 1;
            n = 1;
        }
        return new Palette(looks, w, n, at);
    }

    /**
     * A weighted palette sampled from the blocks around {@code at} within {@code radius} and {@code depth}.
     * <p>
     * Falls back to the {@link Kind} palette when nothing is sampled or sampling fails.
     */
    public static Palette sample(final Vec3 at, final double radius, final int depth, final Kind fallback) {
        BlockLook[] looks = new BlockLook[12];
        int[] w = new int[12];
        int n = 0;
        try {
            // Radius and depth are raised to at least 2.0 and 2. The arrays give the sample room
            // for 12 looks.
            n = BlockLook.sample(at.x, at.y, at.z, Math.max(2.0, radius), Math.max(2, depth), looks, w);
        } catch (RuntimeException e) {
            n = 0; // sampling the local terrain is best-effort
        }
        return n == 0 ? of(fallback, at) : new Palette(looks, w, n, at);
    }

    /** The weighted ground palette around an impact. */
    public static Palette ground(final Vec3 at, final double radius) {
        return sample(at, radius, 12, Kind.GROUND);
    }

    /* ----------------------------------------------------------------------------------------- piece accumulation */

    private static double[] q = new double[4096]; // 16 doubles per queued piece (incl. tile size)
    private static BlockLook[] qLook = new BlockLook[256];
    private static int queued;
    /**
     * Set while flush runs, so a nested flush returns at once.
     */
    private static boolean flushing;

    /** Pieces kept per frame, scaled by the {@link Quality} level. */
    public static int cap() {
        // Any level other than 1 or 2 gets the lowest cap.
        return switch (Quality.level()) {
            case 1 -> 1100;
            case 2 -> 2400;
            default -> 500;
        };
    }

    /**
     * Queue one cube for the next {@link #flush}. The cube is an oriented box: centre {@code (cx,cy,cz)} and three
     * half-vectors {@code (ax,ay,az)}, {@code (bx,by,bz)}, {@code (kx,ky,kz)}. {@code tileMeters > 0} splits each
     * face into about edge/tileMeters texture repeats per axis, clamped to 1–16; {@code <=0} means a single quad.
     * Skipped once the {@link #cap()} is reached; a {@code null} look is ignored.
     */
    public static void cube(final BlockLook look, final double cx, final double cy, final double cz,
                            final double ax, final double ay, final double az,
                            final double bx, final double by, final double bz,
                            final double kx, final double ky, final double kz,
                            final double tileMeters, final Vec3 light) {
        // The cap is read on every call, so lowering the quality level mid-frame stops queueing at
        // the new cap.
        if (look == null || queued >= cap()) return;
        // Both arrays double when full. Under the 2400 cap at level 2, qLook grows 256, 512, 1024,
        // 2048, 4096.
        if (queued == qLook.length) {
            q = java.util.Arrays.copyOf(q, q.length * 2);
            qLook = java.util.Arrays.copyOf(qLook, qLook.length * 2);
        }
        // Layout per piece: 0–2 centre, 3–11 the a, b and k half-vectors, 12–14 light direction,
        // 15 tile size. piece() reads the same offsets.
        int o = queued * 16;
        q[o] = cx; q[o + 1] = cy; q[o + 2] = cz;
        q[o + 3] = ax; q[o + 4] = ay; q[o + 5] = az;
        q[o + 6] = bx; q[o + 7] = by; q[o + 8] = bz;
        q[o + 9] = kx; q[o + 10] = ky; q[o + 11] = kz;
        q[o + 12] = light == null ? 0.3 : light.x;
        q[o + 13] = light == null ? 0.8 : light.y;   // default light comes mostly from above
        q[o + 14] = light == null ? 0.4 : light.z;
        q[o + 15] = tileMeters;
        qLook[queued++] = look;
    }

    /** Convenience over the vector form - a cube around {@code center}, spanned by the three half-size vectors,
     *  which are not normalised. */
    public static void cube(final BlockLook look, final Vec3 center, final Vec3 hx, final Vec3 hy, final Vec3 hz,
                            final Vec3 light) {
        cube(look, center.x, center.y, center.z, hx.x, hx.y, hx.z, hy.x, hy.y, hy.z, hz.x, hz.y, hz.z, 0.0, light);
    }

    /** A palette-drawn cube using the look {@code pick(i)}. */
    public static void cube(final Palette p, final int i, final Vec3 center, final Vec3 hx, final Vec3 hy,
                            final Vec3 hz, final Vec3 light) {
        cube(p.pick(i), center, hx, hy, hz, light);
    }

    /**
     * A slab - like {@link #cube} with the given {@code tileMeters}, so wide faces repeat their texture instead of
     * stretching it.
     */
    public static void slab(final BlockLook look, final Vec3 center, final Vec3 hx, final Vec3 hy, final Vec3 hz,
                            final double tileMeters, final Vec3 light) {
        cube(look, center.x, center.y, center.z, hx.x, hx.y, hx.z, hy.x, hy.y, hy.z, hz.x, hz.y, hz.z, tileMeters, light);
    }

    /** Queue the palette's {@code i}-th look as a tumbling cube. */
    public static void tumble(final Palette p, final int i, final double x, final double y, final double z,
                              final double s, final double rv, final Vec3 light) {
        tumble(p.pick(i), i, x, y, z, s, rv, light);
    }

    /**
     * Queue an explicit look as a tumbling cube of half-size {@code s} centred on {@code (x,y,z)}, rotated by
     * {@code rv + i} about an axis derived from the index {@code i}.
     */
    public static void tumble(final BlockLook look, final int i, final double x, final double y, final double z,
                              final double s, final double rv, final Vec3 light) {
        // The axis depends only on i, so a piece keeps its spin axis from frame to frame while rv
        // turns it. Adding i to the angle puts pieces out of phase.
        double ux = Math.sin(i * 12.9898), uy = Math.cos(i * 78.233), uz = Math.sin(i * 37.719 + 1.3);
        double al = Math.sqrt(ux * ux + uy * uy + uz * uz);
        // If the three terms nearly cancel, the up axis is used instead of dividing by almost
        // zero.
        if (al < 1e-6) { ux = 0; uy = 1; uz = 0; al = 1; }
        ux /= al; uy /= al; uz /= al;
        // axis-angle rotation matrix
        double c = Math.cos(rv + i), sn = Math.sin(rv + i), t = 1.0 - c;
        double m00 = t * ux * ux + c,     m01 = t * ux * uy - sn * uz, m02 = t * ux * uz + sn * uy;
        double m10 = t * ux * uy + sn * uz, m11 = t * uy * uy + c,      m12 = t * uy * uz - sn * ux;
        double m20 = t * ux * uz - sn * uy, m21 = t * uy * uz + sn * ux, m22 = t * uz * uz + c;
        // The rotation matrix columns, scaled by s, become the a, b and k half-vectors of the
        // turned cube.
        cube(look, x, y, z,
                m00 * s, m10 * s, m20 * s, m01 * s, m11 * s, m21 * s, m02 * s, m12 * s, m22 * s, 0.0, light);
    }

    /** Render and drop every queued piece in one block pass, then clear. No-op when nothing is queued; a nested
     *  flush during a flush is ignored. */
    public static void flush(final Draw d) {
        if (queued == 0 || flushing) return;
        flushing = true;
        try {
            d.beginBlocks();
            for (int i = 0; i < queued; i++) piece(d, i);
            d.endBlocks();
        } finally {
            // Cleared in finally, so an exception while drawing neither leaves pieces to draw
            // again next frame nor leaves flushing true, which would block every later flush.
            queued = 0;
            java.util.Arrays.fill(qLook, null); // drop the queued looks so they are not kept alive
            flushing = false;
        }
    }

    /**
     * The six faces of a cube: per face, three corners as signs (each ±1) along the a, b and k axes - the quad's
     * origin corner, the end of its u edge and the end of its v edge.
     */
    private static final int[][] CORNERS = {
            {-1, -1, 1, 1, -1, 1, -1, -1, -1},
            {-1, 1, -1, 1, 1, -1, -1, 1, 1},
            {1, 1, -1, -1, 1, -1, 1, -1, -1},
            {-1, 1, 1, 1, 1, 1, -1, -1, 1},
            {-1, 1, -1, -1, 1, 1, -1, -1, -1},
            {1, 1, 1, 1, 1, -1, 1, -1, 1},
    };

    /**
     * Emit one queued cube as textured quads, shaded per face.
     */
    private static void piece(final Draw d, final int i) {
        int o = i * 16;
        BlockLook look = qLook[i];
        double cx = q[o], cy = q[o+1], cz = q[o+2];
        double ax = q[o+3], ay = q[o+4], az = q[o+5];
        double bx = q[o+6], by = q[o+7], bz = q[o+8];
        double kx = q[o+9], ky = q[o+10], kz = q[o+11];
        double lx = q[o+12], ly = q[o+13], lz = q[o+14];
        double tile = q[o+15];
        double la = Math.sqrt(ax * ax + ay * ay + az * az);
        double lb = Math.sqrt(bx * bx + by * by + bz * bz);
        double lk = Math.sqrt(kx * kx + ky * ky + kz * kz);
        // a degenerate axis has no usable face normal
        if (la < 1e-6 || lb < 1e-6 || lk < 1e-6) return;

        for (int f = 0; f < 6; f++) {
            final double nx, ny, nz;                       // outward face normal
            // Face order is -b, +b, -k, +k, -a, +a. It also indexes look.layers, tint and uv, and
            // must match CORNERS, where row 0 has b at -1 in all three corners.
            switch (f) {
                case 0 -> { nx = -bx / lb; ny = -by / lb; nz = -bz / lb; }
                case 1 -> { nx =  bx / lb; ny =  by / lb; nz =  bz / lb; }
                case 2 -> { nx = -kx / lk; ny = -ky / lk; nz = -kz / lk; }
                case 3 -> { nx =  kx / lk; ny =  ky / lk; nz =  kz / lk; }
                case 4 -> { nx = -ax / la; ny = -ay / la; nz = -az / la; }
                default -> { nx =  ax / la; ny =  ay / la; nz =  az / la; }
            }
            // Base 0.62, plus up to ±0.26 for faces pointing up or down, plus up to 0.22 facing
            // the light. With the default light, a top face gives 1.056 (clamped to 1.0), a bottom
            // face 0.36, and a +x side face 0.686.
            double shade = 0.62 + 0.26 * ny + 0.22 * Math.max(0, nx * lx + ny * ly + nz * lz);
            // Clamped to 0.3–1.0 before the look's own brightness scales it.
            float l = (float) Math.max(0.3, Math.min(1.0, shade)) * look.bright;

            int[] cs = CORNERS[f];
            double tlx = cx + cs[0] * ax + cs[1] * bx + cs[2] * kx;
            double tly = cy + cs[0] * ay + cs[1] * by + cs[2] * ky;
            double tlz = cz + cs[0] * az + cs[1] * bz + cs[2] * kz;
            // e and f are the full u and v edges from the origin corner, twice the half-vector
            // lengths.
            double ex = (cs[3] - cs[0]) * ax + (cs[4] - cs[1]) * bx + (cs[5] - cs[2]) * kx;
            double ey = (cs[3] - cs[0]) * ay + (cs[4] - cs[1]) * by + (cs[5] - cs[2]) * ky;
            double ez = (cs[3] - cs[0]) * az + (cs[4] - cs[1]) * bz + (cs[5] - cs[2]) * kz;
            double fx = (cs[6] - cs[0]) * ax + (cs[7] - cs[1]) * bx + (cs[8] - cs[2]) * kx;
            double fy = (cs[6] - cs[0]) * ay + (cs[7] - cs[1]) * by + (cs[8] - cs[2]) * ky;
            double fz = (cs[6] - cs[0]) * az + (cs[7] - cs[1]) * bz + (cs[8] - cs[2]) * kz;
            // per-face repeat counts from this face's own edge lengths; tile<=0 keeps a single quad
            int nu = 1, nv = 1;
            if (tile > 0.0) {
                // Repeats follow the full edge length. A 3.0 edge with tile 1.0 gives 3, a 40.0
                // edge is clamped to 16, and an edge under half a tile still gets 1.
                nu = (int) Math.max(1, Math.min(16, Math.round(Math.sqrt(ex * ex + ey * ey + ez * ez) / tile)));
                nv = (int) Math.max(1, Math.min(16, Math.round(Math.sqrt(fx * fx + fy * fy + fz * fz) / tile)));
            }
            // layers must not exceed 2, since k = f*2 + layer; a third layer would read the next
            // face's tint and uv.
            int layers = look.layers[f];
            for (int layer = 0; layer < layers; layer++) {
                int k = f * 2 + layer;
                int rgb = look.tint[k];
                // tint is 0xRRGGBB. Each channel is scaled to 0–1, then darkened by the face
                // shade.
                float r = ((rgb >> 16) & 0xFF) / 255f * l;
                float g = ((rgb >> 8) & 0xFF) / 255f * l;
                float b = (rgb & 0xFF) / 255f * l;
                float u0 = look.uv[k * 4], v0 = look.uv[k * 4 + 1];
                float u1 = look.uv[k * 4 + 2], v1 = look.uv[k * 4 + 3];
                // nu x nv grid across the face, each quad mapped onto one full sprite repeat
                for (int iu = 0; iu < nu; iu++) {
                    double s0 = iu / (double) nu, s1 = (iu + 1) / (double) nu;
                    for (int iv = 0; iv < nv; iv++) {
                        double t0 = iv / (double) nv, t1 = (iv + 1) / (double) nv;
                        // Each sub-quad spans the full u0..u1 and v0..v1 range, so the sprite
                        // repeats instead of stretching. Corners run origin, u end, opposite, v
                        // end, around the quad.
                        d.blockVertex(tlx + ex * s0 + fx * t0, tly + ey * s0 + fy * t0, tlz + ez * s0 + fz * t0, u0, v0, r, g, b);
                        d.blockVertex(tlx + ex * s1 + fx * t0, tly + ey * s1 + fy * t0, tlz + ez * s1 + fz * t0, u1, v0, r, g, b);
                        d.blockVertex(tlx + ex * s1 + fx * t1, tly + ey * s1 + fy * t1, tlz + ez * s1 + fz * t1, u1, v1, r, g, b);
                        d.blockVertex(tlx + ex * s0 + fx * t1, tly + ey * s0 + fy * t1, tlz + ez * s0 + fz * t1, u0, v1, r, g, b);
                    }
                }
            }
        }
    }

}
