package com.obbevio.astral.strike;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The structures the patchwork raises, one family per biome kind (the kinds of
 * {@link MultiverseTerrain#top}): a ruined portal, an end pillar, an igloo, a basalt vent, an
 * oak or a hut, a desert well, a giant mushroom, a warped fungus, a deepslate gate, a hoodoo, a
 * geode, a fossil and a ruined tower. Each has three variants and a big form for rich worlds.
 * A build only plans: the blocks come back as a {@link Plan} relative to the centre column, with
 * y = 0 the first open layer above the ground.
 */
public final class MultiverseStructures {
    private MultiverseStructures() {}

    private static BlockState s(Block b) { return b.defaultBlockState(); }

    /** A structure's blocks: packed position to state, where a null state clears the spot to air. */
    public static final class Plan {
        private static final int OFF = 1 << 19, MASK = 0xFFFFF;

        public final Map<Long, BlockState> blocks = new HashMap<>();
        /** Filled under the lowest layers where the ground falls away, and around lava. */
        public final BlockState footing;
        /** Bounds of the planned blocks; they always include the centre column at y = 0. */
        public int minX, maxX, minY, maxY, minZ, maxZ;
        private final int reach;

        Plan(BlockState footing, int reach) {
            this.footing = footing;
            this.reach = reach;
        }

        /** Packs x, y and z into 20 bits each. */
        public static long key(int x, int y, int z) {
            return ((long) ((x + OFF) & MASK) << 40) | ((long) ((y + OFF) & MASK) << 20) | ((z + OFF) & MASK);
        }
        public static int kx(long k) { return (int) ((k >>> 40) & MASK) - OFF; }
        public static int ky(long k) { return (int) ((k >>> 20) & MASK) - OFF; }
        public static int kz(long k) { return (int) (k & MASK) - OFF; }

        /** Sets one spot; spots beyond the reach are dropped, so a plan never leaves its build area. */
        void put(int x, int y, int z, BlockState st) {
            if (Math.abs(x) > reach || Math.abs(z) > reach) return;
            blocks.put(key(x, y, z), st);
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
        }

        /** Marks a spot to be cleared to air. */
        void clear(int x, int y, int z) { put(x, y, z, null); }

        void box(int x0, int y0, int z0, int x1, int y1, int z1, BlockState st) {
            for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++)
                for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++)
                    for (int z = Math.min(z0, z1); z <= Math.max(z0, z1); z++) put(x, y, z, st);
        }

        /** A filled disc of radius r at height y around (cx, cz). */
        void disc(int cx, int y, int cz, double r, BlockState st) {
            int n = (int) Math.ceil(r);
            for (int x = -n; x <= n; x++)
                for (int z = -n; z <= n; z++)
                    if (x * x + z * z <= r * r + 0.5) put(cx + x, y, cz + z, st);
        }

        /** A ring between radii r - 1 and r at height y. */
        void ring(int cx, int y, int cz, double r, BlockState st) {
            int n = (int) Math.ceil(r);
            for (int x = -n; x <= n; x++)
                for (int z = -n; z <= n; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    if (d <= r + 0.3 && d > r - 1.0) put(cx + x, y, cz + z, st);
                }
        }

        /**
         * A ball of radius r around (cx, cy, cz): a one-block shell, filled with hollow when that
         * is given, else cleared inside when clearInside is set, else left as it is inside.
         */
        void ball(int cx, int cy, int cz, double r, BlockState shell, BlockState hollow, boolean clearInside) {
            int n = (int) Math.ceil(r);
            for (int x = -n; x <= n; x++)
                for (int y = -n; y <= n; y++)
                    for (int z = -n; z <= n; z++) {
                        double d = Math.sqrt(x * x + y * y + z * z);
                        if (d > r + 0.3) continue;
                        if (d > r - 1.0) put(cx + x, cy + y, cz + z, shell);
                        else if (hollow != null) put(cx + x, cy + y, cz + z, hollow);
                        else if (clearInside) clear(cx + x, cy + y, cz + z);
                    }
        }
    }

    /**
     * Plans structure kind (a biome kind, 0 to 12) in variant 0 to 2; big plans are larger and
     * keep within MultiverseTerrain.REACH_BIG instead of REACH_SMALL.
     */
    public static Plan build(int kind, boolean big, long seed, int variant) {
        Random rnd = new Random(seed);
        // Plans keep within the build area the patchwork waits for.
        Plan p = new Plan(footing(kind), big ? MultiverseTerrain.REACH_BIG : MultiverseTerrain.REACH_SMALL);
        // Sizes scale by about 2.3 for big plans: a small structure spans at most 8 each way.
        double sc = big ? 2.3 : 1.0;
        int v = Math.floorMod(variant, 3);
        switch (kind) {
            case 0 -> portal(p, rnd, sc, v);
            case 1 -> endPillar(p, rnd, sc, v);
            case 2 -> igloo(p, rnd, sc, v);
            case 3 -> vent(p, rnd, sc, v);
            case 4 -> grove(p, rnd, sc, v);
            case 5 -> well(p, rnd, sc, v);
            case 6 -> mushroom(p, rnd, sc, v);
            case 7 -> fungus(p, rnd, sc, v);
            case 8 -> gate(p, rnd, sc, v);
            case 9 -> hoodoo(p, rnd, sc, v);
            case 10 -> geode(p, rnd, sc, v);
            case 11 -> fossil(p, rnd, sc, v);
            default -> tower(p, rnd, sc, v);
        }
        return p;
    }

    /** Block filled under a structure of this kind where the ground falls away. */
    static BlockState footing(int kind) {
        return switch (kind) {
            case 0, 7 -> s(Blocks.NETHERRACK);
            case 1 -> s(Blocks.END_STONE);
            case 2 -> s(Blocks.PACKED_ICE);
            case 3 -> s(Blocks.BLACKSTONE);
            case 5 -> s(Blocks.SANDSTONE);
            case 6 -> s(Blocks.DIRT);
            case 8 -> s(Blocks.COBBLED_DEEPSLATE);
            case 9 -> s(Blocks.TERRACOTTA);
            case 10 -> s(Blocks.CALCITE);
            case 11 -> s(Blocks.SOUL_SOIL);
            default -> s(Blocks.COBBLESTONE);
        };
    }

    private static int n(double v, double sc) { return Math.max(1, (int) Math.round(v * sc)); }

    /** Nether: an obsidian portal frame, upright, leaning or fallen, on a scorched netherrack apron. */
    private static void portal(Plan p, Random rnd, double sc, int v) {
        int w = n(2 + rnd.nextInt(2), sc), h = n(4 + rnd.nextInt(2), sc);
        p.disc(0, -1, 0, w + 2.5 * sc, s(Blocks.NETHERRACK));
        for (int k = 0; k < n(6, sc); k++) {
            int x = rnd.nextInt(2 * w + 3) - w - 1, z = rnd.nextInt(2 * w + 3) - w - 1;
            p.put(x, -1, z, s(rnd.nextInt(3) == 0 ? Blocks.GOLD_BLOCK : Blocks.MAGMA_BLOCK));
        }
        for (int i = -w - 1; i <= w + 1; i++)
            for (int j = 0; j <= h + 1; j++) {
                boolean edge = Math.abs(i) == w + 1 || j == 0 || j == h + 1;
                if (!edge) continue;
                // Some frame blocks are lost; the rest are obsidian, some of it crying.
                if (rnd.nextInt(6) == 0 && j > 0) continue;
                BlockState st = s(rnd.nextInt(4) == 0 ? Blocks.CRYING_OBSIDIAN : Blocks.OBSIDIAN);
                if (v == 2) p.put(i, 0, j - h / 2, st);          // fallen flat
                else if (v == 1) p.put(i + j / 3, j, 0, st);     // leaning
                else p.put(i, j, 0, st);                         // upright
            }
        for (int k = 0; k < n(3, sc); k++) p.put(rnd.nextInt(2 * w + 1) - w, 0, w + 1 + rnd.nextInt(2), s(Blocks.FIRE));
    }

    /** End: an obsidian pillar, a purpur tower or a circle of end stone posts, lit by end rods. */
    private static void endPillar(Plan p, Random rnd, double sc, int v) {
        if (v == 2) {
            int r = n(5, sc), posts = 6 + (sc > 1 ? 4 : 0);
            for (int k = 0; k < posts; k++) {
                double a = k * Math.PI * 2 / posts;
                int x = (int) Math.round(Math.cos(a) * r), z = (int) Math.round(Math.sin(a) * r);
                int h = n(2 + rnd.nextInt(3), sc);
                p.box(x, 0, z, x, h - 1, z, s(Blocks.END_STONE_BRICKS));
                p.put(x, h, z, s(Blocks.END_ROD));
            }
            p.disc(0, -1, 0, r - 1.5, s(Blocks.END_STONE_BRICKS));
            return;
        }
        double r = v == 0 ? 1.5 * sc : 2.5 * sc;
        int h = n(v == 0 ? 10 + rnd.nextInt(5) : 8 + rnd.nextInt(3), sc);
        for (int y = 0; y < h; y++) {
            if (v == 0) p.disc(0, y, 0, r, s(rnd.nextInt(7) == 0 ? Blocks.CRYING_OBSIDIAN : Blocks.OBSIDIAN));
            else {
                p.ring(0, y, 0, r, s(y % 4 == 3 ? Blocks.END_STONE_BRICKS : Blocks.PURPUR_BLOCK));
                p.disc(0, y, 0, r - 1.0, null);
            }
        }
        p.disc(0, h, 0, r, s(v == 0 ? Blocks.OBSIDIAN : Blocks.PURPUR_BLOCK));
        p.put(0, h + 1, 0, s(Blocks.END_ROD));
        p.disc(0, -1, 0, r + 1.5, s(Blocks.END_STONE));
    }

    /** Snow: a snow-block igloo with an ice window, or a cluster of packed-ice spikes. */
    private static void igloo(Plan p, Random rnd, double sc, int v) {
        if (v == 2) {
            int spikes = n(3, sc) + rnd.nextInt(3);
            for (int k = 0; k < spikes; k++) {
                int x = k == 0 ? 0 : rnd.nextInt(n(9, sc)) - n(4, sc);
                int z = k == 0 ? 0 : rnd.nextInt(n(9, sc)) - n(4, sc);
                int h = n((k == 0 ? 12 : 5) + rnd.nextInt(5), sc);
                double r0 = (k == 0 ? 2.0 : 1.0) * sc;
                for (int y = 0; y < h; y++)
                    p.disc(x, y, z, r0 * (1.0 - y / (double) h) + 0.3,
                            s(rnd.nextInt(5) == 0 ? Blocks.BLUE_ICE : Blocks.PACKED_ICE));
            }
            return;
        }
        double r = (v == 0 ? 4.0 : 5.0) * sc;
        p.disc(0, -1, 0, r, s(Blocks.PACKED_ICE));
        int ri = (int) Math.round(r);
        // The upper half of a ball: a snow shell, cleared inside.
        for (int x = -ri; x <= ri; x++)
            for (int y = 0; y <= ri; y++)
                for (int z = -ri; z <= ri; z++) {
                    double d = Math.sqrt(x * x + y * y + z * z);
                    if (d > r + 0.3) continue;
                    if (d > r - 1.0) p.put(x, y, z, s(Blocks.SNOW_BLOCK));
                    else p.clear(x, y, z);
                }
        p.box(ri - 1, 0, -1, ri, 1, 1, null);                       // doorway
        int wy = (int) (r * 0.5);
        p.put(0, wy, -(int) Math.floor(Math.sqrt(r * r - wy * wy)), s(Blocks.ICE));   // window
        p.put(0, 0, 0, s(Blocks.LANTERN));
    }

    /** Basalt: basalt columns round a lava vent in a blackstone rim, with magma about. */
    private static void vent(Plan p, Random rnd, double sc, int v) {
        double pool = (v == 1 ? 1.5 : 2.5) * sc;
        p.disc(0, -2, 0, pool + 1.0, s(Blocks.BLACKSTONE));
        p.ring(0, -1, 0, pool + 1.0, s(Blocks.POLISHED_BLACKSTONE));
        p.disc(0, -1, 0, pool, s(Blocks.LAVA));
        p.ring(0, 0, 0, pool + 1.0, s(Blocks.BLACKSTONE));
        int cols = n(v == 2 ? 10 : 6, sc);
        for (int k = 0; k < cols; k++) {
            double a = rnd.nextDouble() * Math.PI * 2, d = pool + 2.0 + rnd.nextDouble() * 3.0 * sc;
            int x = (int) Math.round(Math.cos(a) * d), z = (int) Math.round(Math.sin(a) * d);
            int h = n(2 + rnd.nextInt(v == 0 ? 7 : 4), sc);
            p.box(x, 0, z, x, h - 1, z, s(rnd.nextInt(5) == 0 ? Blocks.SMOOTH_BASALT : Blocks.BASALT));
            if (rnd.nextInt(3) == 0) p.put(x, -1, z, s(Blocks.MAGMA_BLOCK));
        }
    }

    /** Grass: an old oak, or a spruce hut on a cobblestone footing. */
    private static void grove(Plan p, Random rnd, double sc, int v) {
        if (v != 2) {
            int h = n(5 + rnd.nextInt(3), sc);
            int t = sc > 1 ? 1 : 0;
            BlockState leaves = s(Blocks.OAK_LEAVES).setValue(LeavesBlock.PERSISTENT, true);
            double r = (v == 0 ? 3.0 : 2.5) * sc;
            p.ball(0, h, 0, r, leaves, leaves, false);
            p.box(-t, 0, -t, t, h, t, s(Blocks.OAK_LOG));
            return;
        }
        int w = n(3, sc), h = n(3, sc);
        p.box(-w, -1, -w, w, -1, w, s(Blocks.COBBLESTONE));
        for (int y = 0; y <= h; y++)
            for (int x = -w; x <= w; x++)
                for (int z = -w; z <= w; z++) {
                    boolean wall = Math.abs(x) == w || Math.abs(z) == w;
                    boolean corner = Math.abs(x) == w && Math.abs(z) == w;
                    if (!wall) { p.clear(x, y, z); continue; }
                    boolean window = y == 1 && !corner && (x == 0 || z == 0);
                    p.put(x, y, z, s(corner ? Blocks.SPRUCE_LOG : window ? Blocks.GLASS_PANE : Blocks.SPRUCE_PLANKS));
                }
        p.box(w, 0, 0, w, 1, 0, null);                                 // door
        for (int k = 0; k <= w; k++) p.box(-w + k, h + 1 + k, -w + k, w - k, h + 1 + k, w - k, s(Blocks.SPRUCE_PLANKS));
        p.put(0, h, 0, s(Blocks.LANTERN));
    }

    /** Desert: a sandstone well with water, or an obelisk, or a small stepped pyramid. */
    private static void well(Plan p, Random rnd, double sc, int v) {
        if (v == 1) {
            int h = n(8 + rnd.nextInt(4), sc), w = sc > 1 ? 1 : 0;
            p.box(-w - 1, 0, -w - 1, w + 1, 0, w + 1, s(Blocks.SANDSTONE));
            p.box(-w, 1, -w, w, h, w, s(Blocks.SANDSTONE));
            p.put(0, h + 1, 0, s(Blocks.GOLD_BLOCK));
            return;
        }
        if (v == 2) {
            int w = n(4, sc);
            for (int y = 0; y <= w; y++) p.box(-w + y, y, -w + y, w - y, y, w - y, s(y % 2 == 0 ? Blocks.SANDSTONE : Blocks.SAND));
            return;
        }
        int r = n(2, sc);
        p.box(-r - 1, -3, -r - 1, r + 1, -1, r + 1, s(Blocks.SANDSTONE));
        p.box(-r, -2, -r, r, -1, r, s(Blocks.WATER));
        for (int x = -r - 1; x <= r + 1; x++)
            for (int z = -r - 1; z <= r + 1; z++)
                if (Math.abs(x) == r + 1 || Math.abs(z) == r + 1) p.put(x, 0, z, s(Blocks.SANDSTONE));
        int h = n(3, sc);
        for (int cx : new int[]{-r - 1, r + 1}) for (int cz : new int[]{-r - 1, r + 1})
            p.box(cx, 1, cz, cx, h, cz, s(Blocks.SANDSTONE));
        p.box(-r - 1, h + 1, -r - 1, r + 1, h + 1, r + 1, s(Blocks.SANDSTONE));
    }

    /** Mushroom fields: a giant red mushroom, wide-capped or tall. */
    private static void mushroom(Plan p, Random rnd, double sc, int v) {
        int h = n(v == 1 ? 7 + rnd.nextInt(3) : 5 + rnd.nextInt(2), sc);
        double r = (v == 1 ? 2.5 : 3.5) * sc;
        int t = sc > 1 ? 1 : 0;
        p.disc(0, h, 0, r, s(Blocks.RED_MUSHROOM_BLOCK));
        p.ring(0, h - 1, 0, r + 1.0, s(Blocks.RED_MUSHROOM_BLOCK));
        if (v == 2) p.ring(0, h - 2, 0, r + 1.0, s(Blocks.RED_MUSHROOM_BLOCK));
        p.box(-t, 0, -t, t, h - 1, t, s(Blocks.MUSHROOM_STEM));
    }

    /** Warped forest: a huge warped fungus, its wart cap dotted with shroomlights. */
    private static void fungus(Plan p, Random rnd, double sc, int v) {
        int h = n(6 + rnd.nextInt(3) + v, sc);
        double r = (2.5 + 0.5 * v) * sc;
        int t = sc > 1 ? 1 : 0;
        for (int y = 0; y < n(3, sc); y++)
            p.ring(0, h - y, 0, r - y * 0.6, s(Blocks.WARPED_WART_BLOCK));
        p.disc(0, h + 1, 0, r - 1.0, s(Blocks.WARPED_WART_BLOCK));
        for (int k = 0; k < n(4, sc); k++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            p.put((int) Math.round(Math.cos(a) * (r - 1)), h - 1, (int) Math.round(Math.sin(a) * (r - 1)), s(Blocks.SHROOMLIGHT));
        }
        p.box(-t, 0, -t, t, h, t, s(Blocks.WARPED_STEM));
    }

    /** Sculk: a deepslate gate like the deep dark's, on a sculk-grown floor. */
    private static void gate(Plan p, Random rnd, double sc, int v) {
        int w = n(v == 2 ? 3 : 4, sc), h = n(v == 1 ? 5 : 7, sc);
        p.box(-w - 1, -1, -2, w + 1, -1, 2, s(Blocks.DEEPSLATE_TILES));
        for (int x = -w - 1; x <= w + 1; x++)
            for (int z = -2; z <= 2; z++)
                if (rnd.nextInt(3) == 0) p.put(x, -1, z, s(Blocks.SCULK));
        for (int side : new int[]{-w, w}) p.box(side, 0, -1, side, h, 1, s(Blocks.POLISHED_DEEPSLATE));
        p.box(-w, h + 1, -1, w, h + 1, 1, s(Blocks.DEEPSLATE_TILES));
        for (int x = -w + 1; x < w; x++)
            for (int y = 0; y <= h; y++) p.clear(x, y, 0);
        // Broken stones of the gate lie about it.
        for (int k = 0; k < n(5, sc); k++)
            p.put(rnd.nextInt(2 * w + 3) - w - 1, 0, 2 + rnd.nextInt(2), s(Blocks.COBBLED_DEEPSLATE));
    }

    /** Badlands: banded terracotta hoodoos. */
    private static void hoodoo(Plan p, Random rnd, double sc, int v) {
        int count = v + 1;
        for (int k = 0; k < count; k++) {
            int x = k == 0 ? 0 : rnd.nextInt(n(7, sc)) - n(3, sc);
            int z = k == 0 ? 0 : rnd.nextInt(n(7, sc)) - n(3, sc);
            int h = n(6 + rnd.nextInt(6) - 2 * k, sc);
            double r = (1.5 + 0.5 * rnd.nextDouble()) * sc;
            for (int y = 0; y < h; y++)
                p.disc(x, y, z, r * (1.0 - 0.4 * y / h), s(y % 3 == 2 ? Blocks.RED_SANDSTONE : Blocks.TERRACOTTA));
            p.disc(x, h, z, r + 0.5, s(Blocks.RED_SANDSTONE));
        }
    }

    /** Amethyst: a half-buried geode, open on one side, or a lone crystal spire. */
    private static void geode(Plan p, Random rnd, double sc, int v) {
        if (v == 2) {
            int h = n(7 + rnd.nextInt(4), sc);
            for (int y = 0; y < h; y++) p.disc(0, y, 0, 1.8 * sc * (1.0 - y / (double) h) + 0.3, s(Blocks.AMETHYST_BLOCK));
            p.disc(0, -1, 0, 2.5 * sc, s(Blocks.CALCITE));
            return;
        }
        double r = (v == 0 ? 4.0 : 5.0) * sc;
        int cy = (int) Math.round(r * 0.3);
        p.ball(0, cy, 0, r, s(Blocks.SMOOTH_BASALT), null, false);
        p.ball(0, cy, 0, r - 1.0, s(Blocks.CALCITE), null, false);
        p.ball(0, cy, 0, r - 2.0, s(Blocks.AMETHYST_BLOCK), null, true);
        int ri = (int) Math.round(r);
        // The cracked side opens the geode, and clusters grow from its floor.
        p.box(ri - 2, cy - 1, -1, ri, cy + 1, 1, null);
        double ir = r - 3.0;
        for (int k = 0; k < n(5, sc); k++) {
            int x = rnd.nextInt(2 * (int) ir + 1) - (int) ir, z = rnd.nextInt(2 * (int) ir + 1) - (int) ir;
            double f = ir * ir - x * x - z * z;
            if (f >= 0) p.put(x, cy - (int) Math.floor(Math.sqrt(f)), z, s(Blocks.AMETHYST_CLUSTER));
        }
    }

    /** Soul sand valley: the bone ribs of a great fossil over soul soil and blue flame. */
    private static void fossil(Plan p, Random rnd, double sc, int v) {
        int len = n(v == 0 ? 6 : 5, sc), rib = n(v == 2 ? 5 : 4, sc);
        p.box(-len, -1, -rib, len, -1, rib, s(Blocks.SOUL_SOIL));
        int spineY = rib;
        p.box(-len, spineY, 0, len, spineY, 0, s(Blocks.BONE_BLOCK));
        for (int x = -len + 1; x < len; x += 2) {
            for (int side : new int[]{-1, 1})
                for (int k = 0; k <= rib; k++) {
                    // Each rib bows out from the spine and down to the soil.
                    double a = k / (double) rib * Math.PI / 2;
                    int z = (int) Math.round(Math.sin(a) * rib) * side;
                    int y = (int) Math.round(Math.cos(a) * spineY);
                    p.put(x, y, z, s(Blocks.BONE_BLOCK));
                }
        }
        for (int k = 0; k < n(4, sc); k++) p.put(rnd.nextInt(2 * len + 1) - len, 0, rnd.nextInt(2 * rib - 1) - rib + 1, s(Blocks.SOUL_FIRE));
        if (v == 1) p.ball(len + 1, rib - 1, 0, 1.5 * sc, s(Blocks.BONE_BLOCK), null, true);   // the skull
    }

    /** Wasteland: a ruined round tower of mossy and cracked stone, broken off at the top. */
    private static void tower(Plan p, Random rnd, double sc, int v) {
        double r = (v == 2 ? 2.5 : 3.5) * sc;
        int h = n(v == 1 ? 11 : 8, sc);
        p.disc(0, -1, 0, r, s(Blocks.COBBLESTONE));
        for (int y = 0; y < h; y++) {
            p.disc(0, y, 0, r - 1.0, null);
            int n = (int) Math.ceil(r);
            for (int x = -n; x <= n; x++)
                for (int z = -n; z <= n; z++) {
                    double d = Math.sqrt(x * x + z * z);
                    if (d > r + 0.3 || d <= r - 1.0) continue;
                    // The wall crumbles away toward the top.
                    if (y > h / 2 && rnd.nextInt(h) < y - h / 2) continue;
                    int pick = rnd.nextInt(3);
                    BlockState st = s(pick == 0 ? Blocks.MOSSY_COBBLESTONE : pick == 1 ? Blocks.CRACKED_STONE_BRICKS : Blocks.COBBLESTONE);
                    if (y % 4 == 2 && (x == 0 || z == 0)) st = s(Blocks.IRON_BARS);
                    p.put(x, y, z, st);
                }
        }
        int ri = (int) Math.round(r);
        p.box(ri - 1, 0, 0, ri, 1, 0, null);                           // doorway
        for (int k = 0; k < n(5, sc); k++)                              // fallen stones
            p.put(rnd.nextInt(2 * ri + 5) - ri - 2, 0, ri + 1 + rnd.nextInt(2), s(Blocks.MOSSY_COBBLESTONE));
    }
}
