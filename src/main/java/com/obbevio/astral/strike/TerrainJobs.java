/*
 * Runs large terrain edits a little at a time. Each nested Job keeps its own cursor, and every
 * call to step works until a shared two-slot budget (blocks visited, blocks changed) runs out, a
 * chunk is not ready, or the job's own pacing says to wait; it returns true only when the job is
 * finished. Block writes go through put, which compares the clock with deadline every 64 writes
 * and zeroes the spending array so the running job stops. claimSection limits how many sections or
 * chunks the jobs open per tick. Volume shapes extend SectionCarve, which walks a box section by
 * section and defers unloaded chunks to a second pass. Column jobs build a list of columns up
 * front, order it with chunkOrder, spreadOrder or a sort key, and call ready before each column so
 * chunks further ahead get requested, while hash gives every block a fixed pseudo-random value so
 * choices do not change when a job resumes.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.Ground;
import com.obbevio.astral.Layouts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/**
 * Terrain edits that run in steps. Each job spends a shared budget: budget[0] counts blocks visited, budget[1] blocks changed.
 */
public final class TerrainJobs {
    /**
     * Holds only static helpers and nested job classes, so it is never instantiated.
     */
    private TerrainJobs() {}

    /**
     * The state written wherever a job clears a block.
     */
    static final BlockState AIR = Blocks.AIR.defaultBlockState();
    /**
     * Palette for scorch(). Repeated entries act as weights: blackstone comes out 3 times in 8,
     * magma 2 in 8, and obsidian, basalt and crying obsidian 1 in 8 each.
     */
    private static final BlockState[] SCORCH = {
        Blocks.BLACKSTONE.defaultBlockState(), Blocks.MAGMA_BLOCK.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState(),
        Blocks.OBSIDIAN.defaultBlockState(), Blocks.BASALT.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState(),
        Blocks.MAGMA_BLOCK.defaultBlockState(), Blocks.CRYING_OBSIDIAN.defaultBlockState()
    };

    /** Send to clients (2), skip shape updates (16) and skip drops (32). */
    private static final int FLAGS = 2 | 16 | 32;

    /** Budget of the running step; zeroed by {@link #put} once the deadline has passed. */
    static int[] spending;

    /** {@link System#nanoTime()} after which {@link #put} zeroes {@link #spending} so the jobs yield. */
    static long deadline = Long.MAX_VALUE;

    /**
     * Counts put calls since the clock was last read. It is static, so the 64-call cadence runs
     * across all jobs rather than per job, and most block writes skip the System.nanoTime() call.
     */
    private static int sinceCheck;

    /** Sections that may still be opened this tick. */
    static int sectionsLeft = Integer.MAX_VALUE;

    /**
     * Distance band width, in blocks, that spreadOrder hands to chunkOrder once the radius is
     * above 48.
     */
    static final double BAND = 24.0;

    /** Sets a block; every 64 edits checks the deadline. */
    static void put(ServerLevel level, BlockPos pos, BlockState state, int flags) {
        // The block is written before the clock check, so the write that trips the deadline still
        // lands; only the work after it is cut short.
        level.setBlock(pos, state, flags);
        if (++sinceCheck >= 64) {
            sinceCheck = 0;
            // Zeroing reaches a job only when spending is the same array that job is decrementing.
            // Jobs test budget[0] and budget[1] in their loop conditions, so they leave at the
            // next such test and resume from their own cursors later. With spending null, the
            // deadline is never acted on.
            if (spending != null && System.nanoTime() > deadline) {
                spending[0] = 0;
                spending[1] = 0;
            }
        }
    }

    /**
     * Try to open another 16 block cube. False means the per-tick section cap is spent; jobs resume later without losing their own
     * cursors.
     */
    static boolean claimSection() {
        // A failed claim does not decrement, so sectionsLeft never goes below zero. Once it
        // reaches zero, every claim fails until sectionsLeft is set again. Its starting value of
        // Integer.MAX_VALUE means there is practically no cap until then.
        if (sectionsLeft <= 0) {
            return false;
        }
        sectionsLeft--;
        return true;
    }

    /**
     * Base of every job. step is called again and again with a two-slot budget, and the job keeps
     * its own cursor between calls. A false result means the budget ran out, a chunk was not
     * ready, or the job is pacing itself; the return value does not tell these cases apart.
     */
    public abstract static class Job {
        /**
         * Perform as much terrain work as budget allows; return true when the job has no remaining work.
         */
        public abstract boolean step(ServerLevel level, int[] budget);
    }

    static boolean canBreak(ServerLevel level, BlockPos pos, BlockState state) {
        // Air is never breakable, so jobs that clear through canBreak spend nothing on air.
        if (state.isAir()) {
            return false;
        }
        // A negative destroy speed marks an unbreakable block; such blocks count as breakable only
        // when the breakBedrock config flag is set.
        return state.getDestroySpeed(level, pos) >= 0f || AstralConfig.INSTANCE.breakBedrock;
    }

    /**
     * Gives a fixed noise value in [0, 1) for a block position. The mixed bits are cut to their
     * low 24 and divided by 2^24, so the same block always gives the same value and a resumed job
     * repeats its earlier choices. Callers pass the coordinates in another order, such as hash(z,
     * y, x), to get a second value for the same block, so two decisions about one block are not
     * tied together.
     */
    static double hash(int x, int y, int z) {
        long h = x * 73428767L ^ y * 912931L ^ z * 438289L;
        h = (h ^ (h >>> 13)) * 1274126177L;
        h ^= h >>> 16;
        return (h & 0xFFFFFF) / 16777216.0;
    }

    static BlockState scorch(int x, int y, int z) {
        // hash is below 1, so hash * 8 is below 8 and the modulo only keeps the index in range.
        // Using hash(z, x, y) keeps the material pick apart from the hash(x, y, z) draw that
        // callers use to decide whether to scorch at all.
        return SCORCH[(int) (hash(z, x, y) * SCORCH.length) % SCORCH.length];
    }

    /**
     * Groups columns by key band and chunk, orders the groups by their smallest key, and orders columns by key within a group.
     */
    static void chunkOrder(List<int[]> cols, java.util.function.ToDoubleFunction<int[]> key, double band) {
        // Works on indices. Keys and group ids are computed once per column, so the comparator
        // only reads arrays.
        int n = cols.size();
        double[] k = new double[n];
        long[] group = new long[n];
        java.util.Map<Long, Double> first = new java.util.HashMap<>();
        for (int i = 0; i < n; i++) {
            int[] c = cols.get(i);
            k[i] = key.applyAsDouble(c);
            // Band index of the key. With band 24, a column at distance 30 lands in band 1 and one
            // at distance 50 in band 2.
            long b = (long) Math.floor(k[i] / band);
            // The group id combines the band, shifted up by 40 bits, with the low 20 bits of the
            // chunk x and z. Columns of one chunk that fall in different bands therefore stay in
            // separate groups.
            group[i] = (b << 40) ^ (((long) ((c[0] >> 4) & 0xFFFFF)) << 20) ^ (((long) ((c[1] >> 4) & 0xFFFFF)));
            // Each group keeps its smallest key, which decides when the whole group runs.
            first.merge(group[i], k[i], Math::min);
        }
        Integer[] idx = new Integer[n];
        double[] g = new double[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
            // g holds the group's first key for every column, so whole groups sort together.
            g[i] = first.get(group[i]);
        }
        // Sorts by group start, then by group id so groups with equal starts stay apart, then by
        // each column's own key. Arrays.sort on objects is stable, so equal keys keep their list
        // order. Cone and Uproot pass a constant key: every column is then in band 0 with g equal
        // to 0, the order comes down to chunk, and scan order is kept within each chunk.
        java.util.Arrays.sort(idx, (a, b) -> {
            int c = Double.compare(g[a], g[b]);
            if (c != 0) {
                return c;
            }
            c = Long.compare(group[a], group[b]);
            return c != 0 ? c : Double.compare(k[a], k[b]);
        });
        List<int[]> sorted = new java.util.ArrayList<>(n);
        for (int i : idx) {
            sorted.add(cols.get(i));
        }
        // The list is rewritten in place, so callers keep using the same list object.
        cols.clear();
        cols.addAll(sorted);
    }

    /** Pack a block coordinate's chunk into one long. */
    static long chunkOf(int x, int z) {
        // Chunk x goes in the high 32 bits and chunk z in the low 32 bits. z is masked so that a
        // negative chunk z, such as -1 from z = -16, does not sign-extend and flip the x bits
        // through the XOR. SectionCarve decodes the key with (int) (k >> 32) and (int) k.
        return ((long) (x >> 4) << 32) ^ ((z >> 4) & 0xFFFFFFFFL);
    }

    /**
     * Whether the chunk under a column is ready to edit.
     */
    public static boolean ready(ServerLevel level, int x, int z) {
        // Block to chunk uses an arithmetic shift, so x = -1 maps to chunk -1 and x = 16 to chunk
        // 1.
        return ChunkKeeper.ready(level, x >> 4, z >> 4);
    }

    /**
     * Whether the column at index can be edited. On entering a new held chunk, or when not ready, the chunks of the following columns are
     * requested too.
     */
    public static boolean ready(ServerLevel level, List<int[]> cols, int index) {
        int[] c = cols.get(index);
        int cx = c[0] >> 4;
        int cz = c[1] >> 4;
        // Readiness of this column's chunk is asked exactly once per call, whichever branch
        // follows.
        boolean ok = ChunkKeeper.ready(level, cx, cz);
        long last = chunkOf(c[0], c[1]);
        // Fast path: return at once if the chunk is ready and either ChunkKeeper does not report
        // it as held or the previous column lies in the same chunk. Otherwise, for the first
        // column of a held chunk or any column whose chunk is not ready, chunks further down the
        // list are requested before answering.
        if (ok && (!ChunkKeeper.held(level, cx, cz) || index > 0 && chunkOf(cols.get(index - 1)[0], cols.get(index - 1)[1]) == last)) {
            return true;
        }
        // Prefetch also runs when the answer is true, so upcoming chunks are requested while this
        // one is still being edited.
        ahead(level, cols, index, last);
        return ok;
    }

    private static void ahead(ServerLevel level, List<int[]> cols, int index, long last) {
        // Looks at most 8192 columns past index and requests at most 10 chunks. Only a change of
        // chunk between neighbouring columns is considered, and only chunks that are not loaded
        // are requested and counted. A chunk that comes back after another chunk is looked at
        // again.
        int found = 0;
        for (int i = index + 1, n = Math.min(cols.size(), index + 8192); i < n && found < 10; i++) {
            int[] o = cols.get(i);
            int ox = o[0] >> 4;
            int oz = o[1] >> 4;
            long k = chunkOf(o[0], o[1]);
            if (k == last) {
                continue;
            }
            last = k;
            if (!ChunkKeeper.loaded(level, ox, oz)) {
                ChunkKeeper.want(level, ox, oz);
                found++;
            }
        }
    }

    /**
     * Whether every chunk an area touches is ready to edit.
     */
    public static boolean readyArea(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        boolean all = true;
        // The loop keeps going after a failure, so every chunk in the area is checked on every
        // call and the result is their AND. Example: x from -3 to 20 spans chunk x -1 to 1.
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                if (!ChunkKeeper.ready(level, cx, cz)) {
                    all = false;
                }
            }
        }
        return all;
    }

    /** Whether the chunk under a column is loaded. */
    static boolean loadedNow(ServerLevel level, int x, int z) {
        return ChunkKeeper.loaded(level, x >> 4, z >> 4);
    }

    /** Whether the chunks under the four neighbouring columns are loaded. */
    static boolean sidesLoaded(ServerLevel level, int x, int z) {
        // Checks all four neighbours, including ones across a chunk border; burnColumn and
        // BurnLine use it before placing fire.
        return loadedNow(level, x - 1, z) && loadedNow(level, x + 1, z) && loadedNow(level, x, z - 1) && loadedNow(level, x, z + 1);
    }

    /** Orders columns outward from the centre; large radii are grouped by chunk. */
    static void spreadOrder(List<int[]> cols, double r) {
        // Up to radius 48, columns are sorted by squared distance. Every caller in this class
        // stores dx*dx + dz*dz in col[2], so this is the same as sorting by distance. Larger discs
        // are grouped into 24-block distance bands and by chunk, so work proceeds chunk by chunk.
        // Figure passes its rounded-up radius ir, so there the choice follows 38 * power.
        if (r <= 48) {
            cols.sort(java.util.Comparator.comparingInt(a -> a[2]));
        } else {
            chunkOrder(cols, col -> Math.sqrt(col[2]), BAND);
        }
    }

    /** Run an action over every column, advancing only where its chunks are ready. */
    public static final class Each extends Job {
        private final List<int[]> cols;
        private final java.util.function.BiConsumer<ServerLevel, int[]> act;
        private int index;

        public Each(List<int[]> cols, java.util.function.BiConsumer<ServerLevel, int[]> act) {
            this.cols = cols;
            this.act = act;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Each column costs one unit of budget[1], whatever the action changes; budget[0] is
            // not checked. A chunk that is not ready returns false with index unchanged, so the
            // same column is retried next call.
            while (index < cols.size() && budget[1] > 0) {
                if (!ready(level, cols, index)) {
                    return false;
                }
                act.accept(level, cols.get(index++));
                budget[1]--;
            }
            return index >= cols.size();
        }
    }

    /**
     * Walks a box section by section and hands each block to the shape. Chunks that are not loaded when reached are set aside and done
     * after the scan.
     */
    abstract static class SectionCarve extends Job {
        /** Inclusive bounds of the shape. */
        final int minX;
        final int maxX;
        final int minY;
        final int maxY;
        final int minZ;
        final int maxZ;
        /**
         * Bounds in section coordinates, from >> 4, so negatives round down: minX = -5 gives
         * section -1.
         */
        private final int minSX;
        private final int maxSX;
        private final int minSZ;
        private final int maxSZ;
        private final int minSY;
        private final int maxSY;
        /**
         * Scan cursor. sx and sz walk the footprint and sy the layer. sy starts at
         * Integer.MIN_VALUE as a not-started mark because upward can be set after construction, as
         * restore does, so the start layer is picked on the first step.
         */
        private int sx;
        private int sy;
        private int sz;
        /** Also visit sections that hold only air. */
        boolean visitAir;

        /** Walk from the bottom up instead of from the top down. */
        boolean upward;
        /**
         * Ignore the shared per-tick section cap.
         */
        boolean ownPace;

        /** Chunks that were not loaded when the scan reached them. */
        private final java.util.LinkedHashSet<Long> aside = new java.util.LinkedHashSet<>();
        /**
         * Set-aside chunks the shape reaches, stored as {cx, cz}; built once, when the scan is
         * over.
         */
        private java.util.List<long[]> later;
        /**
         * Position in later of the chunk the second pass is working on.
         */
        private int laterIndex;
        /**
         * Layer cursor inside the current set-aside chunk. Integer.MIN_VALUE means the chunk has
         * not been started.
         */
        private int laterSY = Integer.MIN_VALUE;
        /** Reused cursor, this job is stepped from a single server thread. */
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        SectionCarve(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.minZ = minZ;
            this.maxZ = maxZ;
            minSX = minX >> 4;
            maxSX = maxX >> 4;
            minSZ = minZ >> 4;
            maxSZ = maxZ >> 4;
            minSY = minY >> 4;
            maxSY = maxY >> 4;
            sx = minSX;
            sz = minSZ;
            sy = Integer.MIN_VALUE;
        }

        /** Whether the shape may reach the 16-block cube with this lowest corner. */
        abstract boolean touches(int worldX, int worldY, int worldZ);

        /** Apply the shape to one block and charge {@code budget[1]} for every edit. */
        abstract void block(ServerLevel level, int x, int y, int z, BlockState state, int[] budget);

        /** Whether the shape reaches into any section of this chunk. */
        private boolean touchesChunk(int cx, int cz) {
            // Tests the shape at the chunk's corner for each section layer between minSY and
            // maxSY, returning at the first layer that reaches it.
            for (int y = minSY; y <= maxSY; y++) {
                if (touches(cx << 4, y << 4, cz << 4)) {
                    return true;
                }
            }
            return false;
        }

        private boolean section(ServerLevel level, LevelChunk chunk, int csx, int csy, int csz, int[] budget) {
            int x0 = csx << 4;
            int y0 = csy << 4;
            int z0 = csz << 4;
            // A section the shape cannot reach costs nothing here beyond the 16 the scan already
            // charged.
            if (!touches(x0, y0, z0)) {
                return true;
            }
            // Sections outside the level's vertical range are skipped instead of read.
            int index = level.getSectionIndexFromSectionY(csy);
            if (index < 0 || index >= level.getSectionsCount()) {
                return true;
            }
            LevelChunkSection section = chunk.getSection(index);
            // All-air sections are skipped unless visitAir is set; restore sets it because it has
            // to write into such sections.
            if (section.hasOnlyAir() && !visitAir) {
                return true;
            }
            // The section cap is claimed only once the section will really be walked. A false
            // result leaves the scan cursor on this section, so it is the first one tried next
            // step.
            if (!ownPace && !claimSection()) {
                return false;
            }
            // Clips the 16-cube to the shape's inclusive bounds. Example: minX = 5 and section x0
            // = 0 give xa = 5 and xb = 15, so 11 columns wide.
            int yTop = Math.min(y0 + 15, maxY);
            int yBot = Math.max(y0, minY);
            int xa = Math.max(x0, minX);
            int xb = Math.min(x0 + 15, maxX);
            int za = Math.max(z0, minZ);
            int zb = Math.min(z0 + 15, maxZ);
            // Once a section is started it is finished, even if the budget drops below zero on the
            // way; budgets are tested only between sections. A full 16-cube costs 4096 visits.
            for (int a = 0, n = yTop - yBot; a <= n; a++) {
                int y = upward ? yBot + a : yTop - a;
                for (int z = za; z <= zb; z++) {
                    for (int x = xa; x <= xb; x++) {
                        budget[0]--;
                        // States come straight from the section by their low four coordinate bits,
                        // which avoids a level lookup for every block.
                        block(level, x, y, z, section.getBlockState(x & 15, y & 15, z & 15), budget);
                    }
                }
            }
            return true;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // The start layer is picked here, on the first call, from the current value of upward.
            if (sy == Integer.MIN_VALUE) {
                sy = upward ? minSY : maxSY;
            }
            // Layer outermost, then z, then x: the whole footprint of one section layer is scanned
            // before moving down, or up when upward is set.
            scan: while (budget[0] > 0 && budget[1] > 0 && (upward ? sy <= maxSY : sy >= minSY)) {
                // Every footprint position costs 16 visits, even when it is skipped, so a large
                // box that is mostly empty still uses up budget.
                budget[0] -= 16;
                long key = chunkOf(sx << 4, sz << 4);
                // After a chunk has been set aside, none of its sections are touched during the
                // scan; they all wait for the later pass.
                if (!aside.contains(key)) {
                    if (touches(sx << 4, sy << 4, sz << 4)) {
                        // getChunkNow does not load anything; null means the chunk is not loaded
                        // at this moment.
                        LevelChunk chunk = level.getChunkSource().getChunkNow(sx, sz);
                        if (chunk == null) {
                            // Not loaded yet; handled after the scan.
                            aside.add(key);
                        } else if (!section(level, chunk, sx, sy, sz, budget)) {
                            // Section cap spent. The cursors are not advanced, so the same section
                            // is tried first on the next step.
                            break scan;
                        }
                    }
                }
                // Advances x, wrapping into z, and after the last z moves one layer.
                if (++sx > maxSX) {
                    sx = minSX;
                    if (++sz > maxSZ) {
                        sz = minSZ;
                        sy += upward ? 1 : -1;
                    }
                }
            }
            // The scan is not over yet, because the budget ran out or the section cap was hit.
            if (upward ? sy <= maxSY : sy >= minSY) {
                return false;
            }
            // Built once, after the scan; aside is then cleared and not used again.
            if (later == null) {
                later = new java.util.ArrayList<>(aside.size());
                for (long k : aside) {
                    int cx = (int) (k >> 32);
                    int cz = (int) k;
                    if (touchesChunk(cx, cz)) {
                        later.add(new long[] { cx, cz });
                    }
                }
                aside.clear();
            }
            // Second pass: the set-aside chunks are done one at a time in list order, each over
            // all its layers.
            laterPass: while (laterIndex < later.size() && budget[0] > 0 && budget[1] > 0) {
                int cx = (int) later.get(laterIndex)[0];
                int cz = (int) later.get(laterIndex)[1];
                // Readiness is asked once per loop turn.
                boolean ok = ChunkKeeper.ready(level, cx, cz);
                // Request the next few set-aside chunks ahead of time.
                if (!ok || laterSY == Integer.MIN_VALUE) {
                    for (int i = laterIndex + 1; i < later.size() && i <= laterIndex + 10; i++) {
                        ChunkKeeper.want(level, (int) later.get(i)[0], (int) later.get(i)[1]);
                    }
                }
                // Waiting on one chunk stops the whole later pass; chunks are never skipped or
                // reordered.
                if (!ok) {
                    break;
                }
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (laterSY == Integer.MIN_VALUE) {
                    laterSY = upward ? minSY : maxSY;
                }
                // Section loop within one chunk. laterSY keeps its place when the budget or
                // section cap runs out, so the chunk resumes at the same layer.
                while (upward ? laterSY <= maxSY : laterSY >= minSY) {
                    if (budget[0] <= 0 || budget[1] <= 0) {
                        break laterPass;
                    }
                    if (!section(level, chunk, cx, laterSY, cz, budget)) {
                        break laterPass;
                    }
                    laterSY += upward ? 1 : -1;
                }
                // Chunk done. Resetting the layer mark makes the next chunk start at its first
                // layer and trigger a prefetch.
                laterSY = Integer.MIN_VALUE;
                laterIndex++;
            }
            // Finished only when both the scan and every set-aside chunk are done.
            return laterIndex >= later.size();
        }
    }

    /**
     * Clears an axis-aligned ellipsoid around c, with horizontal radius r and vertical radius ry.
     * With scorch set, solid blocks in a thin shell just outside it are turned to scorch blocks
     * about half the time.
     */
    public static class Ellipsoid extends SectionCarve {
        private final double cx;
        private final double cy;
        private final double cz;
        private final double r;
        private final double ry;
        private final double shell;
        private final boolean scorch;

        public Ellipsoid(ServerLevel level, Vec3 c, double r, double ry, boolean scorch) {
            // Bounds pad the shape by 2 blocks on every axis and clamp y to the level.
            // Horizontally, the 1.7-block shell fits inside that padding.
            super(
                (int) Math.floor(c.x - r - 2),
                (int) Math.ceil(c.x + r + 2),
                Math.max(level.getMinY(), (int) Math.floor(c.y - ry - 2)),
                Math.min(level.getMaxY(), (int) Math.ceil(c.y + ry + 2)),
                (int) Math.floor(c.z - r - 2),
                (int) Math.ceil(c.z + r + 2)
            );
            this.cx = c.x;
            this.cy = c.y;
            this.cz = c.z;
            this.r = r;
            this.ry = ry;
            this.scorch = scorch;
            // Blocks up to 1.7 past the surface form the scorched shell.
            double sh = (r + 1.7) / r;
            // Stored squared so it can be compared with the squared normalised distance. With r =
            // 10, sh = 1.17 and shell = 1.3689. The same factor applies on the vertical axis, so
            // the shell there is 1.7 * ry / r thick: 0.85 blocks for ry = 5.
            this.shell = sh * sh;
        }

        boolean touches(int x0, int y0, int z0) {
            // Clamping the centre into the cube gives the cube's nearest point; x0 + 16 is the far
            // face. If that nearest point is outside the shell, the whole cube is.
            double dx = (Math.max(x0, Math.min(x0 + 16, cx)) - cx) / r;
            double dy = (Math.max(y0, Math.min(y0 + 16, cy)) - cy) / ry;
            double dz = (Math.max(z0, Math.min(z0 + 16, cz)) - cz) / r;
            return dx * dx + dy * dy + dz * dz <= shell;
        }

        void block(ServerLevel level, int x, int y, int z, BlockState s, int[] budget) {
            if (s.isAir()) {
                return;
            }
            // Distances are measured to block centres (+0.5) and divided by the radii, so d2 <= 1
            // means inside the ellipsoid.
            double dx = (x + 0.5 - cx) / r;
            double dy = (y + 0.5 - cy) / ry;
            double dz = (z + 0.5 - cz) / r;
            double d2 = dx * dx + dy * dy + dz * dz;
            if (d2 > shell) {
                return;
            }
            pos.set(x, y, z);
            // Inside: clear. Between 1 and shell: scorch only solid, breakable blocks where hash <
            // 0.5. Each edit costs one unit of budget[1].
            if (d2 <= 1) {
                if (canBreak(level, pos, s)) {
                    put(level, pos, AIR, FLAGS);
                    budget[1]--;
                }
            } else if (scorch && s.isSolid() && canBreak(level, pos, s) && hash(x, y, z) < 0.5) {
                put(level, pos, TerrainJobs.scorch(x, y, z), FLAGS);
                budget[1]--;
            }
        }
    }

    /** Clears a vertical cylinder through the whole world height, with a scorched ring around it. */
    public static class Column extends SectionCarve {
        private final double cx;
        private final double cz;
        private final double r2;
        private final double shell2;

        public Column(ServerLevel level, double cx, double cz, double r) {
            // The y bounds span the whole level height, so every section layer of the footprint is
            // scanned.
            super(
                (int) Math.floor(cx - r - 2),
                (int) Math.ceil(cx + r + 2),
                level.getMinY(),
                level.getMaxY(),
                (int) Math.floor(cz - r - 2),
                (int) Math.ceil(cz + r + 2)
            );
            this.cx = cx;
            this.cz = cz;
            this.r2 = r * r;
            // The ring from r to r + 1.7 is the scorched band. Squared values avoid a square root
            // per block; for r = 4, r2 = 16 and shell2 = 32.49.
            this.shell2 = (r + 1.7) * (r + 1.7);
        }

        boolean touches(int x0, int y0, int z0) {
            // Only horizontal distance matters, so y0 is ignored: for a given footprint, every
            // layer is reached or none is.
            double dx = Math.max(x0, Math.min(x0 + 16, cx)) - cx;
            double dz = Math.max(z0, Math.min(z0 + 16, cz)) - cz;
            return dx * dx + dz * dz <= shell2;
        }

        void block(ServerLevel level, int x, int y, int z, BlockState s, int[] budget) {
            if (s.isAir()) {
                return;
            }
            double dx = x + 0.5 - cx;
            double dz = z + 0.5 - cz;
            double d2 = dx * dx + dz * dz;
            if (d2 > shell2) {
                return;
            }
            pos.set(x, y, z);
            if (d2 <= r2) {
                if (canBreak(level, pos, s)) {
                    put(level, pos, AIR, FLAGS);
                    budget[1]--;
                }
            } else if (s.isSolid() && canBreak(level, pos, s) && hash(x, y, z) < 0.45) {
                put(level, pos, TerrainJobs.scorch(x, y, z), FLAGS);
                budget[1]--;
            }
        }
    }

    /** Carves a bowl between rIn and rOut whose floor deepens toward the centre, lined with glassy rock. */
    public static class Funnel extends SectionCarve {
        /**
         * Material weights: obsidian 2 in 6, blackstone 2 in 6, crying obsidian and basalt 1 in 6
         * each.
         */
        private static final BlockState[] GLASSY = {
            Blocks.OBSIDIAN.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState(), Blocks.OBSIDIAN.defaultBlockState(),
            Blocks.CRYING_OBSIDIAN.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState(), Blocks.BASALT.defaultBlockState()
        };

        private final double cx;
        private final double cy;
        private final double cz;
        private final double r;
        private final double depth;
        private final double rIn;
        private final double rOut;

        public Funnel(ServerLevel level, Vec3 c, double r, double depth, double top, double rIn, double rOut) {
            // Horizontal padding is 3 past rOut. The bottom is 3 below the deepest floor and no
            // lower than one above the level minimum. The top is c.y + top, capped at the level
            // maximum.
            super(
                (int) Math.floor(c.x - rOut - 3),
                (int) Math.ceil(c.x + rOut + 3),
                Math.max(level.getMinY() + 1, (int) Math.floor(c.y - depth - 3)),
                Math.min(level.getMaxY(), (int) Math.ceil(c.y + top)),
                (int) Math.floor(c.z - rOut - 3),
                (int) Math.ceil(c.z + rOut + 3)
            );
            this.cx = c.x;
            this.cy = c.y;
            this.cz = c.z;
            this.r = r;
            this.depth = depth;
            this.rIn = rIn;
            this.rOut = rOut;
        }

        // Floor height at horizontal distance d from the centre.
        private double floor(double d) {
            // f is 1 at the centre and 0 from distance r outward, so the floor reaches cy at r.
            // Example: r = 20, depth = 10 and d = 10 give f = 0.5, 0.5^1.25 ≈ 0.42, so the floor
            // is cy - 4.2.
            double f = Math.max(0, 1 - d / r);
            return cy - depth * Math.pow(f, 1.25);
        }

        boolean touches(int x0, int y0, int z0) {
            double nx = Math.max(x0, Math.min(x0 + 16, cx)) - cx;
            double nz = Math.max(z0, Math.min(z0 + 16, cz)) - cz;
            double near = Math.sqrt(nx * nx + nz * nz);
            // far is the cube's farthest horizontal corner distance; if even that is inside rIn,
            // the cube lies in the untouched middle.
            double fx = Math.max(Math.abs(x0 - cx), Math.abs(x0 + 16 - cx));
            double fz = Math.max(Math.abs(z0 - cz), Math.abs(z0 + 16 - cz));
            double far = Math.sqrt(fx * fx + fz * fz);
            if (near > rOut + 1 || far < rIn) {
                return false;
            }
            // The floor rises with distance, so the nearest point has the lowest floor in the
            // cube; a cube whose top is above that floor minus 3 may hold blocks to clear or
            // glaze.
            return y0 + 16 >= floor(near) - 3;
        }

        @Override
        void block(ServerLevel level, int x, int y, int z, BlockState s, int[] budget) {
            if (s.isAir()) {
                return;
            }
            double dx = x + 0.5 - cx;
            double dz = z + 0.5 - cz;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Only the ring rIn <= d < rOut is carved, and never more than one block past r, where
            // the floor has already reached cy.
            if (d < rIn || d >= rOut || d > r + 1) {
                return;
            }
            double f = floor(d);
            pos.set(x, y, z);
            // Above the floor: clear. Within 2.2 blocks below it: glaze 80 % of the solid,
            // breakable blocks.
            if (y + 0.5 > f) {
                if (canBreak(level, pos, s)) {
                    put(level, pos, AIR, FLAGS);
                    budget[1]--;
                }
            } else if (y + 0.5 > f - 2.2 && s.isSolid() && canBreak(level, pos, s) && hash(x, y, z) < 0.80) {
                // hash(z, y, x) picks the material apart from the hash(x, y, z) draw above; the
                // modulo only guards the index.
                put(level, pos, GLASSY[(int) (hash(z, y, x) * GLASSY.length) % GLASSY.length], FLAGS);
                budget[1]--;
            }
        }


    }

    /**
     * Bores a sphere along a line from origin, two blocks per advance, lining the wall with obsidian.
     */
    public static class Tunnel extends Job {
        private final Vec3 origin;
        private final Vec3 dir;
        private final double length;
        private final double r;
        private final int speed;
        /**
         * Distance along dir bored so far; it grows by 2 per advance and is kept between calls.
         */
        private double s;

        /** Clear every non-air block inside the bore, breakable or not. */
        private final boolean force;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Tunnel(Vec3 origin, Vec3 dir, double length, double r, int speed) {
            this(origin, dir, length, r, speed, false);
        }

        public Tunnel(Vec3 origin, Vec3 dir, double length, double r, int speed, boolean force) {
            this.force = force;
            this.origin = origin;
            this.dir = dir;
            this.length = length;
            this.r = r;
            this.speed = speed;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // ir reaches 1.5 past r, so the box around each centre holds the 1.4-block obsidian
            // shell.
            int ir = (int) Math.ceil(r + 1.5);
            double r2 = r * r;
            double shell2 = (r + 1.4) * (r + 1.4);
            // speed is counted in units of s, two per advance, so speed 6 gives three sphere
            // centres per call. Budgets are checked only between advances, so one advance clears
            // its whole sphere and can push the counters below zero.
            for (int advanced = 0; s < length && advanced < speed && budget[0] > 0 && budget[1] > 0; advanced += 2) {
                // Centres lie at origin + dir * s, so consecutive centres are 2 times the length
                // of dir apart.
                Vec3 c = origin.add(dir.scale(s));
                int bx = (int) Math.floor(c.x);
                int by = (int) Math.floor(c.y);
                int bz = (int) Math.floor(c.z);
                // Waits for the chunks under the whole box. s is not advanced, so the same centre
                // is retried on the next call.
                if (!readyArea(level, bx - ir, bz - ir, bx + ir, bz + ir)) {
                    return false;
                }
                for (int y = by + ir; y >= by - ir; y--) {
                    // Layers above or below the level are skipped, while the rest of the sphere is
                    // still cut.
                    if (y < level.getMinY() || y > level.getMaxY()) {
                        continue;
                    }
                    for (int x = bx - ir; x <= bx + ir; x++) {
                        for (int z = bz - ir; z <= bz + ir; z++) {
                            budget[0]--;
                            double dx = x + 0.5 - c.x;
                            double dy = y + 0.5 - c.y;
                            double dz = z + 0.5 - c.z;
                            double d2 = dx * dx + dy * dy + dz * dz;
                            if (d2 > shell2) {
                                continue;
                            }
                            pos.set(x, y, z);
                            BlockState state = level.getBlockState(pos);
                            if (d2 <= r2) {
                                // With force, any non-air block inside the bore is cleared,
                                // unbreakable ones included; otherwise canBreak decides.
                                if (force ? !state.isAir() : canBreak(level, pos, state)) {
                                    put(level, pos, AIR, FLAGS);
                                    budget[1]--;
                                }
                            } else if (
                                state.isSolid()
                                && !state.is(Blocks.OBSIDIAN)
                                && !state.is(Blocks.CRYING_OBSIDIAN)
                                && canBreak(level, pos, state)
                                && hash(x, y, z) < 0.30
                            ) {
                                // Of the 30 % of shell blocks that get relined, a second hash
                                // sends about a quarter to crying obsidian. Obsidian already in
                                // place is left as it is.
                                put(level, pos, hash(z, y, x) < 0.25 ? Blocks.CRYING_OBSIDIAN.defaultBlockState() : Blocks.OBSIDIAN.defaultBlockState(), FLAGS);
                                budget[1]--;
                            }
                        }
                    }
                }
                s += 2;
            }
            return s >= length;
        }
    }

    /** Burns the surface of a disc or ring, column by column. */
    public static class Surface extends Job {
        /**
         * Each entry is {x, z, dx*dx + dz*dz}.
         */
        private final List<int[]> columns = new ArrayList<>();
        private final int perTick;
        private int index;
        /**
         * Chunk that a section claim has already been made for. It is kept across calls, so
         * resuming inside the same chunk does not claim again.
         */
        private long chunk = Long.MIN_VALUE;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        private final double refY;

        public Surface(Vec3 c, double r, int spreadTicks) {
            this(c, 0, r, spreadTicks);
        }



        public Surface(Vec3 c, double inner, double r, int spreadTicks) {
            this.refY = c.y;
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    int d2 = dx * dx + dz * dz;
                    // Keeps columns with inner² <= d² <= r²; inner 0 gives a full disc.
                    if (d2 > r * r || d2 < inner * inner) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, d2 });
                }
            }
            // Worked outward in 24-block distance bands, chunk by chunk.
            chunkOrder(columns, col -> Math.sqrt(col[2]), 24);
            // Spreads the columns over spreadTicks calls. r = 10 gives 317 columns, and
            // spreadTicks 20 gives 317 / 20 + 1 = 16 columns per call. The + 1 keeps at least one
            // column per call.
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            while (index < columns.size() && done < perTick && budget[1] > 0) {
                // ready runs before the claim, so chunks ahead are requested even on a call whose
                // claim fails.
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index);
                long ch = chunkOf(col[0], col[1]);
                if (ch != chunk) {
                    // Each new chunk costs one section claim. Without one, the loop stops, and the
                    // call returns false only because columns remain; index is not moved, so the
                    // column is retried.
                    if (!claimSection()) {
                        break;
                    }
                    chunk = ch;
                }
                index++;
                done++;
                // Full conversion (ground 1.0) and a 7 % fire chance.
                TerrainJobs.burnColumn(level, pos, col[0], col[1], refY, 1.0, 0.07, budget);
            }
            return index >= columns.size();
        }
    }

    /** Strips plants, water and loose blocks from the top of a column, scorches the ground below and may light a fire on it. */
    static void burnColumn(
        ServerLevel level,
        BlockPos.MutableBlockPos pos,
        int x,
        int z,
        double refY,
        double ground,
        double fire,
        int[] budget
    ) {
        // A column in an unloaded chunk is skipped without a write, and the caller still counts it
        // as done.
        if (!loadedNow(level, x, z)) {
            return;
        }
        // Starts one below the height Ground.near returns for WORLD_SURFACE and looks at most 14
        // blocks down, never below the level minimum.
        int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
        int minY = level.getMinY();
        for (int y = top; y > top - 14 && y >= minY; y--) {
            pos.set(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            // Water is removed and the scan goes on below it; any other fluid ends the column
            // unchanged.
            if (!state.getFluidState().isEmpty()) {
                if (!state.getFluidState().is(Fluids.WATER) && !state.getFluidState().is(Fluids.FLOWING_WATER)) {
                    break;
                }
                put(level, pos, AIR, FLAGS);
                budget[1]--;
                continue;
            }
            // An unbreakable block ends the column, so nothing under it is touched.
            if (!canBreak(level, pos, state)) {
                break;
            }
            double h = hash(x, y, z);
            BlockState out = null;
            // Plants, wood, flammable, non-solid, ice and snow blocks are stripped, and the scan
            // continues down to the ground beneath them.
            if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.ignitedByLava() || !state.isSolid() || state.is(BlockTags.ICE) || state.is(BlockTags.SNOW)) {
                put(level, pos, AIR, FLAGS);
                budget[1]--;
                continue;
            }
            // Written with negations: the block converts when ground is 1 or more (or NaN);
            // otherwise only where a second hash taken 11 blocks higher is below ground. Blast
            // passes ground 0.45 at its outer edge, so about 45 % of those columns convert.
            if (!(ground < 1) || !(hash(x, y + 11, z) >= ground)) {
                // Sand: magma under 0.08, smooth basalt under 0.35, blackstone under 0.55,
                // otherwise unchanged.
                if (state.is(BlockTags.SAND)) {
                    out = h < 0.08
                        ? Blocks.MAGMA_BLOCK.defaultBlockState()
                        : h < 0.35
                        ? Blocks.SMOOTH_BASALT.defaultBlockState()
                        : h < 0.55
                        ? Blocks.BLACKSTONE.defaultBlockState()
                        : null;
                } else if (state.is(BlockTags.DIRT)) {
                    // Dirt-tagged blocks always change: magma 12 % of the time, coarse dirt
                    // otherwise.
                    out = h < 0.12 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState();
                } else if (h < 0.30) {
                    // Other ground changes 30 % of the time: magma under 0.07, blackstone from
                    // 0.07 to 0.30.
                    out = h < 0.07 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.BLACKSTONE.defaultBlockState();
                }
            }
            if (out != null) {
                put(level, pos, out, FLAGS);
                budget[1]--;
            }
            // A separate hash decides fire. It is placed only in air above the ground block, below
            // the level top, with all four neighbouring chunks loaded.
            if (hash(z, y, x) < fire && y + 1 <= level.getMaxY() && TerrainJobs.sidesLoaded(level, x, z)) {
                pos.set(x, y + 1, z);
                if (level.getBlockState(pos).isAir()) {
                    put(level, pos, BaseFireBlock.getState(level, pos), FLAGS);
                    budget[1]--;
                }
            }
            // Only the first solid, non-loose block is handled; the scan ends there whether or not
            // it changed.
            return;
        }
    }

    /**
     * Works a disc of columns outward in 24-block bands. Columns within flat are flattened, an
     * optional Pass runs in its own ring, and columns in the scorch ring are burned, more weakly
     * toward the outer edge.
     */
    public static class Blast extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final int perTick;
        private final double refY;
        private final double scorchInner;
        private final double scorch;
        private final double flat;

        /** Optional extra zone, handled in the same column walk. */
        private final double extraInner;
        /**
         * Outer radius of the Pass zone; 0 when there is no Pass.
         */
        private final double extraR;
        /**
         * Called for each column in the Pass zone, after flattening and before burning.
         */
        private final Pass extra;

        /** One column's worth of extra work. Return true if you took the column so Blast doesn't burn it. */
        public interface Pass {
            boolean column(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z, double d, int[] budget);
        }

        private int index;
        private long chunk = Long.MIN_VALUE;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Blast(Vec3 c, double scorchInner, double scorch, double flat, int spreadTicks) {
            this(c, scorchInner, scorch, flat, spreadTicks, null, 0, 0);
        }

        public Blast(Vec3 c, double scorchInner, double scorch, double flat, int spreadTicks, Pass extra, double extraInner, double extraR) {
            this.refY = c.y;
            this.scorchInner = scorchInner;
            this.scorch = scorch;
            this.flat = flat;
            this.extra = extra;
            this.extraInner = extraInner;
            // extraR is forced to 0 without a Pass, so the disc radius then comes from flat and
            // scorch alone.
            this.extraR = extra == null ? 0 : extraR;

            // The disc covers the largest of the three radii; a column may fall in one zone,
            // several or none.
            double r = Math.max(flat, Math.max(scorch, this.extraR));
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    int d2 = dx * dx + dz * dz;
                    if (d2 > r * r) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, d2 });
                }
            }
            chunkOrder(columns, col -> Math.sqrt(col[2]), 24);
            // Same pacing rule as Surface: column count divided by spreadTicks, plus one.
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            while (index < columns.size() && done < perTick && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index);
                long ch = chunkOf(col[0], col[1]);
                if (ch != chunk) {
                    if (!claimSection()) {
                        break;
                    }
                    chunk = ch;
                }
                index++;
                done++;
                int x = col[0];
                int z = col[1];
                double d = Math.sqrt(col[2]);
                // Flattening runs first, so the Pass and the burn both see the cleared column.
                if (d <= flat) {
                    flattenColumn(level, pos, x, z, refY, budget);
                }
                if (extra != null && d >= extraInner && d <= extraR) {
                    // A Pass that returns true takes the column, and the scorch burn is skipped
                    // for it.
                    if (extra.column(level, pos, x, z, d, budget)) {
                        continue;
                    }
                }
                if (d >= scorchInner && d <= scorch) {
                    // Burn weakens toward the outer edge of the scorch ring.
                    double f = scorch > scorchInner ? (d - scorchInner) / (scorch - scorchInner) : 0;
                    // f goes from 0 at scorchInner to 1 at scorch; the guard above keeps f at 0
                    // when the ring has no width. ground = 1 - 0.55 * f^1.5 and fire = 0.035 * (1
                    // - 0.6 * f). At f = 0 every column converts with 3.5 % fire; at f = 1 about
                    // 45 % convert with 1.4 % fire.
                    burnColumn(level, pos, x, z, refY, 1 - 0.55 * f * Math.sqrt(f), 0.035 * (1 - 0.60 * f), budget);
                }
            }
            return index >= columns.size();
        }
    }

    /** Cuts a long gash along dirH, deepest in the middle, clearing everything above it. */
    public static class Cleave extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final int top;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Cleave(ServerLevel level, Vec3 c, Vec3 dirH, double half, double width, double depth) {
            // Square search area large enough for any rotation of the half-by-width rectangle.
            int reach = (int) Math.ceil(half + width);
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    // along and across are dot products with dirH and with its perpendicular
                    // (-dirH.z, dirH.x); they are block distances when dirH has unit length.
                    double along = dx * dirH.x + dz * dirH.z;
                    double across = -dx * dirH.z + dz * dirH.x;
                    if (Math.abs(along) > half || Math.abs(across) > width / 2) {
                        continue;
                    }
                    // Example: half 20 and depth 10 give a bottom 16 below c.y in the middle,
                    // about 11 below at along 15, and 6 below at the ends.
                    int bottom = (int) (c.y - 6 - depth * Math.sqrt(1 - Math.abs(along) / half));
                    // col[3] = (along + half) * 8 orders the columns from the back end of the gash
                    // to the front.
                    columns.add(new int[] { cx + dx, cz + dz, Math.max(level.getMinY(), bottom), (int) ((along + half) * 8) });
                }
            }
            columns.sort(Comparator.comparingInt(a -> a[3]));
            // Everything from up to 70 above c.y down to each column's bottom is cleared.
            this.top = (int) Math.min(level.getMaxY(), c.y + 70);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Budgets are checked only between columns, so a started column is always cleared to
            // its bottom.
            while (index < columns.size() && budget[0] > 0 && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                // Every block of the column costs a visit; only breakable ones are cleared and
                // charged to budget[1].
                for (int y = top; y >= col[2]; y--) {
                    pos.set(col[0], y, col[1]);
                    budget[0]--;
                    BlockState state = level.getBlockState(pos);
                    if (canBreak(level, pos, state)) {
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                    }
                }
            }
            return index >= columns.size();
        }
    }

    /** Clears leaves, logs and non-solid blocks from the top of a column down to the first solid ground. */
    static void flattenColumn(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z, double refY, int[] budget) {
        // No chunk check here; Blast and Flatten call ready for the column first.
        int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
        // Looks at most 40 blocks down from one below the height Ground.near returns.
        for (int y = top; y > top - 40 && y >= level.getMinY(); y--) {
            BlockState state = level.getBlockState(pos.set(x, y, z));
            if (state.isAir()) {
                continue;
            }
            // Standing blocks are leaves, logs, and non-solid blocks holding no fluid. The first
            // block of any other kind, or one that can't be broken, ends the scan, so ground and
            // water are never cut.
            boolean standing = state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || !state.isSolid() && state.getFluidState().isEmpty();
            if (!standing || !canBreak(level, pos, state)) {
                break;
            }
            put(level, pos, AIR, FLAGS);
            budget[1]--;
        }
    }

    /**
     * Clears every breakable block between two heights in a disc.
     */
    public static class Slab extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final int perTick;
        private final int lowY;
        private final int highY;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Slab(ServerLevel level, Vec3 c, double r, int lowY, int highY, int spreadTicks) {
            // Heights are clamped to the level once, here, so step needs no range check.
            this.lowY = Math.max(level.getMinY(), lowY);
            this.highY = Math.min(level.getMaxY(), highY);
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz });
                }
            }
            spreadOrder(columns, r);
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            // The perTick limit counts columns; budget[1] is charged per cleared block, but
            // checked only between columns.
            while (index < columns.size() && done < perTick && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                done++;
                // Every breakable block from highY down to lowY is cleared, whatever it is.
                for (int y = highY; y >= lowY; y--) {
                    BlockState state = level.getBlockState(pos.set(col[0], y, col[1]));
                    if (canBreak(level, pos, state)) {
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                    }
                }
            }
            return index >= columns.size();
        }
    }

    public static class Frost extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final int perTick;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        private final double refY;

        public Frost(Vec3 c, double r, int spreadTicks) {
            this.refY = c.y;
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz });
                }
            }
            spreadOrder(columns, r);
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            while (index < columns.size() && done < perTick && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                done++;
                freezeColumn(level, col[0], col[1], budget);
            }
            return index >= columns.size();
        }

        /**
         * Local put that drops heights outside the level and charges budget[1] for each write. The
         * y check is what keeps spike tips above the world top from being written.
         */
        private void put(ServerLevel level, int x, int y, int z, BlockState state, int[] budget) {
            if (y < level.getMinY() || y > level.getMaxY()) {
                return;
            }
            TerrainJobs.put(level, pos.set(x, y, z), state, FLAGS);
            budget[1]--;
        }

        /** Freezes water and covers the ground of one column in snow and ice, sometimes with an ice spike. */
        private void freezeColumn(ServerLevel level, int x, int z, int[] budget) {
            // Looks at most 12 blocks down from one below the height Ground.near returns.
            int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
            int water = 0;
            for (int y = top; y > top - 12 && y >= level.getMinY(); y--) {
                BlockState state = level.getBlockState(pos.set(x, y, z));
                if (state.isAir()) {
                    continue;
                }
                // Water becomes ice; any other fluid becomes obsidian and ends the column.
                if (!state.getFluidState().isEmpty()) {
                    boolean isWater = state.getFluidState().is(Fluids.WATER) || state.getFluidState().is(Fluids.FLOWING_WATER);
                    put(level, x, y, z, (isWater ? Blocks.ICE : Blocks.OBSIDIAN).defaultBlockState(), budget);
                    // Freeze at most two layers of water.
                    if (!isWater || ++water >= 2) {
                        break;
                    }
                    continue;
                }
                if (!canBreak(level, pos, state)) {
                    break;
                }
                // Fire and other non-solid blocks are cleared, and the scan continues down.
                if (state.is(BlockTags.FIRE) || !state.isSolid()) {
                    // Fire and plants are cleared.
                    put(level, x, y, z, AIR, budget);
                    continue;
                }
                double h = hash(x, y, z);
                // Leaves and logs keep their block.
                if (!state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS)) {
                    if (h < 0.45) {
                        put(level, x, y, z, Blocks.SNOW_BLOCK.defaultBlockState(), budget);
                    } else if (h < 0.70) {
                        put(level, x, y, z, Blocks.PACKED_ICE.defaultBlockState(), budget);
                    }
                }
                // 2.8 % of ground blocks grow an ice spike on top, 4 to 13 tall (4 + (int) (hash *
                // 10)). The others get a snow layer when the block above is air.
                if (hash(z, y, x) < 0.028) {
                    spike(level, x, y + 1, z, 4 + (int) (hash(x, z, y) * 10), budget);
                } else if (level.getBlockState(pos.set(x, y + 1, z)).isAir()) {
                    put(level, x, y + 1, z, Blocks.SNOW.defaultBlockState(), budget);
                }
                // Only the first solid block is frozen.
                break;
            }
        }

        /** Builds a small ice spike that narrows toward its tip. */
        private void spike(ServerLevel level, int x, int y, int z, int height, int[] budget) {
            for (int dy = 0; dy < height; dy++) {
                // The radius shrinks linearly: rad = 0.2 * (height - dy). For height 10 it is 2 at
                // the base, 1 at dy 5 and 0.2 on the top layer.
                double rad = (1 - (double) dy / height) * height * 0.20;
                int ir = (int) Math.ceil(rad);
                for (int dx = -ir; dx <= ir; dx++) {
                    for (int dz = -ir; dz <= ir; dz++) {
                        // Adding 0.3 widens each circle a little. Positions in unloaded chunks are
                        // skipped.
                        if (dx * dx + dz * dz > rad * rad + 0.3 || !loadedNow(level, x + dx, z + dz)) {
                            continue;
                        }
                        BlockState there = level.getBlockState(pos.set(x + dx, y + dy, z + dz));
                        // Solid blocks are kept; ice goes only into air and non-solid blocks.
                        if (!there.isAir() && there.isSolid()) {
                            continue;
                        }
                        // Blue ice is used above 55 % of the height, packed ice below.
                        put(level, x + dx, y + dy, z + dz, (dy > height * 0.55 ? Blocks.BLUE_ICE : Blocks.PACKED_ICE).defaultBlockState(), budget);
                    }
                }
            }
        }
    }

    /** Clears every breakable block in a box. */
    public static class Box extends SectionCarve {
        public Box(ServerLevel level, Vec3 c, double half, double below, double above) {
            // Both sides use floor, so half 2.5 around x 0.5 spans -2..3.
            super(
                (int) Math.floor(c.x - half),
                (int) Math.floor(c.x + half),
                Math.max(level.getMinY(), (int) Math.floor(c.y - below)),
                (int) Math.min(level.getMaxY(), Math.floor(c.y + above)),
                (int) Math.floor(c.z - half),
                (int) Math.floor(c.z + half)
            );
        }

        @Override
        boolean touches(int x0, int y0, int z0) {
            // The shape fills the box, so every section in it is reached.
            return true;
        }

        @Override
        void block(ServerLevel level, int x, int y, int z, BlockState state, int[] budget) {
            // Clears every breakable block; air never counts as breakable, so air costs nothing.
            pos.set(x, y, z);
            if (canBreak(level, pos, state)) {
                put(level, pos, AIR, FLAGS);
                budget[1]--;
            }
        }
    }

    /** Replaces the top solid block of each column in a disc with a random decorative block. */
    public static class Scramble extends Job {
        /**
         * 14 entries. Gold block and bricks appear twice, so each of them comes out 2 times in 14.
         */
        private static final BlockState[] PALETTE = {
            Blocks.GOLD_BLOCK.defaultBlockState(), Blocks.RAW_GOLD_BLOCK.defaultBlockState(), Blocks.BRICKS.defaultBlockState(),
            Blocks.AMETHYST_BLOCK.defaultBlockState(), Blocks.PURPUR_BLOCK.defaultBlockState(),
            Blocks.PRISMARINE_BRICKS.defaultBlockState(), Blocks.HONEYCOMB_BLOCK.defaultBlockState(),
            Blocks.GLOWSTONE.defaultBlockState(), Blocks.SLIME_BLOCK.defaultBlockState(), Blocks.SEA_LANTERN.defaultBlockState(),
            Blocks.EMERALD_BLOCK.defaultBlockState(), Blocks.LAPIS_BLOCK.defaultBlockState(), Blocks.BRICKS.defaultBlockState(),
            Blocks.GOLD_BLOCK.defaultBlockState()
        };

        private final List<int[]> columns = new ArrayList<>();
        private final int perTick;
        private final double refY;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Scramble(Vec3 c, double r, int spreadTicks) {
            this.refY = c.y;
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz });
                }
            }
            spreadOrder(columns, r);
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            while (index < columns.size() && done < perTick && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                done++;
                int x = col[0];
                int z = col[1];
                int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
                // Looks 8 blocks down from one below the surface height. Non-solid blocks are
                // cleared until the first solid block, which is replaced 72 % of the time. A fluid
                // or an unbreakable block stops the column unchanged.
                for (int y = top; y > top - 8 && y >= level.getMinY(); y--) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state.isAir()) {
                        continue;
                    }
                    if (!state.getFluidState().isEmpty() || !canBreak(level, pos, state)) {
                        break;
                    }
                    if (state.isSolid()) {
                        if (hash(x, y, z) < 0.72) {
                            // hash(z, x, y) picks the block apart from the 72 % draw above.
                            put(level, pos, PALETTE[(int) (hash(z, x, y) * PALETTE.length) % PALETTE.length], FLAGS);
                            budget[1]--;
                        }
                        break;
                    }
                    put(level, pos, AIR, FLAGS);
                    budget[1]--;
                }
            }
            return index >= columns.size();
        }
    }

    public static class Petrify extends Job {
        /**
         * Plain stone is listed twice, so it comes out 2 times in 8.
         */
        private static final BlockState[] ROCK = {
            Blocks.STONE.defaultBlockState(), Blocks.STONE.defaultBlockState(), Blocks.ANDESITE.defaultBlockState(),
            Blocks.COBBLESTONE.defaultBlockState(), Blocks.TUFF.defaultBlockState(), Blocks.DEEPSLATE.defaultBlockState(),
            Blocks.CRACKED_STONE_BRICKS.defaultBlockState(), Blocks.MOSSY_COBBLESTONE.defaultBlockState()
        };

        private final List<int[]> columns = new ArrayList<>();
        private final int perTick;
        private final double refY;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Petrify(Vec3 c, double r, int spreadTicks) {
            this.refY = c.y;
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz });
                }
            }
            spreadOrder(columns, r);
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            while (index < columns.size() && done < perTick && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                done++;
                int x = col[0];
                int z = col[1];
                int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
                for (int y = top; y > top - 5 && y >= level.getMinY(); y--) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state.isAir()) {
                        // Lowering top as air is passed moves the 5-block window down along with
                        // y, so the window starts at the first non-air block: three air blocks
                        // above the ground mean the loop looks at those three plus five more.
                        top--;
                        continue;
                    }
                    if (!state.getFluidState().isEmpty() || !canBreak(level, pos, state)) {
                        break;
                    }
                    // Non-solid blocks are cleared, and they take up room in the 5-block window.
                    if (!state.isSolid()) {
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                        continue;
                    }
                    // Unlike Scramble, the scan does not stop at the first solid block: every
                    // breakable block in the window becomes rock.
                    put(level, pos, ROCK[(int) (hash(x, y, z) * ROCK.length) % ROCK.length], FLAGS);
                    budget[1]--;
                }
            }
            return index >= columns.size();
        }
    }

    /** Clears anvils near the surface of a disc with a puff of smoke. */
    public static class Sweep extends Job {
        private final Vec3 c;
        private final List<int[]> columns = new ArrayList<>();
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Sweep(Vec3 c, double r) {
            this.c = c;
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz });
                }
            }
            spreadOrder(columns, r);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Only the visit budget limits this job; removals are not charged to budget[1].
            while (index < columns.size() && budget[0] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                int x = col[0];
                int z = col[1];
                // Here top is the Ground.near result itself, not one below; the scan runs from 2
                // above it to 6 below.
                int top = Ground.near(level, x, z, c.y, Heightmap.Types.WORLD_SURFACE);
                for (int y = top + 2; y >= top - 6 && y >= level.getMinY(); y--) {
                    budget[0]--;
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state.is(Blocks.ANVIL) || state.is(Blocks.CHIPPED_ANVIL) || state.is(Blocks.DAMAGED_ANVIL)) {
                        // Flags 3: update neighbours and clients.
                        put(level, pos, AIR, 3);
                        // The particle burst is sent at the centre of each anvil removed.
                        level.sendParticles(ParticleTypes.POOF, x + 0.5, y + 0.5, z + 0.5, 8, 0.3, 0.3, 0.3, 0.02);
                    }
                }
            }
            return index >= columns.size();
        }
    }

    /** Melts the ground of a disc into magma, lava and basalt, hottest at the centre. */
    public static class Melt extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final int perTick;
        private final double refY;
        private final double r;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Melt(Vec3 c, double r, int spreadTicks) {
            this.refY = c.y;
            this.r = r;
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz });
                }
            }
            spreadOrder(columns, r);
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            while (index < columns.size() && done < perTick && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                done++;
                int x = col[0];
                int z = col[1];
                // 1 at the centre, falling to 0 at the rim: a column at distance 3 with r = 10 has
                // heat 0.7.
                double heat = 1 - Math.sqrt(col[2]) / r;
                int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
                // Looks at most 10 blocks down from one below the surface height.
                for (int y = top; y > top - 10 && y >= level.getMinY(); y--) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state.isAir()) {
                        continue;
                    }
                    if (!state.getFluidState().isEmpty()) {
                        if (!state.getFluidState().is(Fluids.WATER) && !state.getFluidState().is(Fluids.FLOWING_WATER)) {
                            break;
                        }
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                        continue;
                    }
                    if (!canBreak(level, pos, state)) {
                        break;
                    }
                    // Loose, flammable, icy and snowy blocks are stripped so the melt reaches the
                    // ground below.
                    if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.ignitedByLava() || !state.isSolid() || state.is(BlockTags.ICE) || state.is(BlockTags.SNOW)) {
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                        continue;
                    }
                    double h = hash(x, y, z);
                    BlockState out;
                    // Sand: magma where h < heat * 0.3, then smooth basalt under 0.5, blackstone
                    // under 0.75, otherwise unchanged. Sand is checked first, so it never turns to
                    // lava.
                    if (state.is(BlockTags.SAND)) {
                        out = h < heat * 0.3
                            ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : h < 0.5
                            ? Blocks.SMOOTH_BASALT.defaultBlockState()
                            : h < 0.75
                            ? Blocks.BLACKSTONE.defaultBlockState()
                            : null;
                    } else if (heat > 0.55 && h < heat * 0.5) {
                        // In the hot core (heat above 0.55), non-sand ground melts where h < heat
                        // * 0.5. At heat 0.8 that means h < 0.4: lava below 0.144, magma above.
                        out = h < heat * 0.18 ? Blocks.LAVA.defaultBlockState() : Blocks.MAGMA_BLOCK.defaultBlockState();
                    } else if (state.is(BlockTags.DIRT)) {
                        // Dirt away from the core: magma 30 % of the time, coarse dirt otherwise.
                        out = h < 0.3 ? Blocks.MAGMA_BLOCK.defaultBlockState() : Blocks.COARSE_DIRT.defaultBlockState();
                    } else {
                        // Other ground: blackstone under 0.4, magma from 0.4 to 0.5, otherwise
                        // unchanged.
                        out = h < 0.4 ? Blocks.BLACKSTONE.defaultBlockState() : h < 0.5 ? Blocks.MAGMA_BLOCK.defaultBlockState() : null;
                    }
                    if (out != null) {
                        put(level, pos, out, FLAGS);
                        budget[1]--;
                    }
                    // Only the first ground block is melted.
                    break;
                }
            }
            return index >= columns.size();
        }
    }

    /** Clears a straight corridor along dirH, advancing a front each tick. */
    public static class Corridor extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final int bottom;
        private final int top;
        /**
         * Starts at -70, the first along value sampled, so the earliest columns are due on the
         * first call.
         */
        private double front = -70.0;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Corridor(ServerLevel level, Vec3 target, Vec3 dirH, double halfWidth, double length) {
            Vec3 sideways = Layouts.side(dirH);
            Set<Long> seen = new HashSet<>();
            // Samples every 0.6 blocks along and across, finer than one block, so diagonal
            // directions do not leave gaps. seen keeps each column once, from the first sample
            // that hits it.
            for (double along = -70.0; along <= length; along += 0.6) {
                for (double off = -halfWidth; off <= halfWidth; off += 0.6) {
                    int x = (int) Math.floor(target.x + dirH.x * along + sideways.x * off);
                    int z = (int) Math.floor(target.z + dirH.z * along + sideways.z * off);
                    if (!seen.add(((long) x) << 32 ^ (z & 0xFFFFFFFFL))) {
                        continue;
                    }
                    // Key = along * 10, truncated toward zero.
                    columns.add(new int[] { x, z, (int) (along * 10) });
                }
            }
            columns.sort(Comparator.comparingInt(a -> a[2]));
            // Clears from 1 below to 11 above the target block, and never the level's bottom
            // layer.
            this.bottom = Math.max(level.getMinY() + 1, (int) Math.floor(target.y) - 1);
            this.top = Math.min(level.getMaxY(), (int) Math.floor(target.y) + 11);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // The front moves 1.5 blocks per call, and a column is cleared once its key is at most
            // front * 10; after 10 calls the front is at -55.
            front += 1.5;
            while (
                index < columns.size()
                && columns.get(index)[2] <= front * 10
                && budget[0] > 0
                && budget[1] > 0
            ) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                for (int y = top; y >= bottom; y--) {
                    budget[0]--;
                    BlockState state = level.getBlockState(pos.set(col[0], y, col[1]));
                    if (canBreak(level, pos, state)) {
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                    }
                }
            }
            return index >= columns.size();
        }
    }

    /** Cuts a gash along dirH like {@link Cleave}, but opens it gradually at the given speed. */
    public static class Saw extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final int top;
        private final double speed;
        private double front;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Saw(ServerLevel level, Vec3 c, Vec3 dirH, double half, double width, double depth, double speed) {
            this.speed = speed;
            int reach = (int) Math.ceil(half + width);
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    double along = dx * dirH.x + dz * dirH.z;
                    double across = -dx * dirH.z + dz * dirH.x;
                    if (Math.abs(along) > half || Math.abs(across) > width / 2) {
                        continue;
                    }
                    // Full depth everywhere except the 16 blocks at each end, where it tapers.
                    // Example: 4 blocks from an end, edge = 0.25 and sqrt gives 0.5, so the bottom
                    // is c.y - 2 - depth * 0.5.
                    double edge = Math.min(1.0, (half - Math.abs(along)) / 16.0);
                    int bottom = (int) (c.y - 2 - depth * Math.sqrt(edge));
                    columns.add(new int[] { cx + dx, cz + dz, Math.max(level.getMinY(), bottom), (int) ((along + half) * 8) });
                }
            }
            columns.sort(Comparator.comparingInt(a -> a[3]));
            // Everything from up to 60 above c.y down to each column's bottom is cleared.
            this.top = (int) Math.min(level.getMaxY(), c.y + 60);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // front starts at 0 and grows by speed. col[3] = (along + half) * 8, so front is
            // measured in blocks from the start end: with speed 2, after 5 calls every column with
            // along <= -half + 10 is due.
            front += speed;
            while (
                index < columns.size()
                && columns.get(index)[3] <= front * 8
                && budget[0] > 0
                && budget[1] > 0
            ) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                for (int y = top; y >= col[2]; y--) {
                    pos.set(col[0], y, col[1]);
                    budget[0]--;
                    BlockState state = level.getBlockState(pos);
                    if (canBreak(level, pos, state)) {
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                    }
                }
            }
            return index >= columns.size();
        }
    }

    /** Draws the lines of {@link Layouts#cropLine} into the ground in froglight, clearing the space above. */
    public static class Figure extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final double refY;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Figure(Vec3 c, Vec3 dirH, double power) {
            this.refY = c.y;
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            // Square search area of half-width 38 * power, rounded up; Layouts.cropLine picks the
            // columns inside it.
            int ir = (int) Math.ceil(38.0 * power);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    double along = dx * dirH.x + dz * dirH.z;
                    double across = -dx * dirH.z + dz * dirH.x;
                    if (!Layouts.cropLine(along, across, power)) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz });
                }
            }
            spreadOrder(columns, ir);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            // At most 160 columns per call, whatever the size of the figure.
            while (index < columns.size() && done < 160 && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                done++;
                int x = col[0];
                int z = col[1];
                int top = Ground.near(level, x, z, refY, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES) - 1;
                // From 3 above top down to 2 below. The five blocks from top + 3 to top - 1 are
                // cleared if breakable, fluid-free and not air. The block at top - 2 becomes
                // froglight when it is breakable and fluid-free.
                for (int y = top + 3; y >= top - 2 && y >= level.getMinY(); y--) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (y > top - 2) {
                        if (!state.isAir() && state.getFluidState().isEmpty() && canBreak(level, pos, state)) {
                            put(level, pos, AIR, FLAGS);
                            budget[1]--;
                        }
                    } else if (state.getFluidState().isEmpty() && canBreak(level, pos, state)) {
                        put(level, pos, Blocks.VERDANT_FROGLIGHT.defaultBlockState(), FLAGS);
                        budget[1]--;
                    }
                }
            }
            return index >= columns.size();
        }
    }

    /** Turns the surface of a disc into warped and end terrain with plants on top. */
    public static class Xenoform extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final int perTick;
        private final double refY;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Xenoform(Vec3 c, double r, int spreadTicks) {
            this.refY = c.y;
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz });
                }
            }
            spreadOrder(columns, r);
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            while (index < columns.size() && done < perTick && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                done++;
                int x = col[0];
                int z = col[1];
                int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
                boolean ground = false;
                // Counts down once the ground is found; up to five blocks are written from the
                // ground down.
                int left = 5;
                for (int y = top; left > 0 && y > top - 40 && y >= level.getMinY(); y--) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state.isAir()) {
                        continue;
                    }
                    if (!state.getFluidState().isEmpty() || !canBreak(level, pos, state)) {
                        break;
                    }
                    double h = hash(x, y, z);
                    BlockState out;
                    // Leaves become warped wart, or shroomlight 15 % of the time.
                    if (state.is(BlockTags.LEAVES)) {
                        out = h < 0.85 ? Blocks.WARPED_WART_BLOCK.defaultBlockState() : Blocks.SHROOMLIGHT.defaultBlockState();
                    } else if (state.is(BlockTags.LOGS)) {
                        out = Blocks.WARPED_STEM.defaultBlockState();
                    } else if (!state.isSolid()) {
                        out = AIR;
                    } else if (!ground) {
                        ground = true;
                        out = h < 0.5
                            ? Blocks.WARPED_NYLIUM.defaultBlockState()
                            : h < 0.74
                            ? Blocks.END_STONE.defaultBlockState()
                            : h < 0.88
                            ? Blocks.PURPUR_BLOCK.defaultBlockState()
                            : h < 0.96
                            ? Blocks.AMETHYST_BLOCK.defaultBlockState()
                            : Blocks.VERDANT_FROGLIGHT.defaultBlockState();
                        double g = hash(z, y, x);
                        // A separate hash below 0.3 adds a plant in air above. On nylium it is
                        // roots under 0.16, sprouts under 0.24 and fungus up to 0.3; on amethyst
                        // it is a cluster. Other ground gets nothing.
                        if (g < 0.3 && y + 1 <= level.getMaxY() && level.getBlockState(pos.set(x, y + 1, z)).isAir()) {
                            BlockState plant = out.is(Blocks.WARPED_NYLIUM)
                                ? (
                                    g < 0.16
                                        ? Blocks.WARPED_ROOTS.defaultBlockState()
                                        : g < 0.24
                                        ? Blocks.NETHER_SPROUTS.defaultBlockState()
                                        : Blocks.WARPED_FUNGUS.defaultBlockState()
                                )
                                : out.is(Blocks.AMETHYST_BLOCK)
                                ? Blocks.AMETHYST_CLUSTER.defaultBlockState()
                                : null;
                            if (plant != null) {
                                put(level, pos, plant, FLAGS);
                                budget[1]--;
                            }
                        }
                        // The plant check moved pos up; reset it so the ground block itself is
                        // written below.
                        pos.set(x, y, z);
                    } else {
                        out = h < 0.75 ? Blocks.END_STONE.defaultBlockState() : Blocks.PURPUR_BLOCK.defaultBlockState();
                    }
                    // left counts from the ground block on, including loose blocks below it.
                    // Blocks above the ground, such as leaves and logs, do not count.
                    if (ground) {
                        left--;
                    }
                    put(level, pos, out, FLAGS);
                    budget[1]--;
                }
            }
            return index >= columns.size();
        }
    }

    /** Glazes the top block of each column in a disc with lime and green glass and slime, after a delay. */
    public static class Glaze extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final double refY;
        private int index;
        private int wait;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        /** @param delay ticks to wait before starting */
        public Glaze(Vec3 c, double r, int delay) {
            this.refY = c.y;
            // Calls to skip before any work starts.
            this.wait = delay;
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz });
                }
            }
            spreadOrder(columns, r);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // wait is tested, then decremented: delay 3 makes the first three calls return false,
            // and work starts on the fourth.
            if (wait-- > 0) {
                return false;
            }
            int done = 0;
            while (index < columns.size() && done < 120 && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                done++;
                int x = col[0];
                int z = col[1];
                // Uses a reference 6 below c.y and a heightmap that ignores leaves. Exactly one
                // block per column is looked at, one below the height returned.
                int top = Ground.near(level, x, z, refY - 6, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES) - 1;
                BlockState state = level.getBlockState(pos.set(x, top, z));
                if (state.isAir() || !state.getFluidState().isEmpty() || !canBreak(level, pos, state)) {
                    continue;
                }
                double h = hash(x, top, z);
                // Lime glass under 0.60, green glass under 0.90, slime block otherwise.
                put(level, pos, (h < 0.60 ? Blocks.STAINED_GLASS.lime() : h < 0.90 ? Blocks.STAINED_GLASS.green() : Blocks.SLIME_BLOCK).defaultBlockState(), FLAGS);
                budget[1]--;
            }
            return index >= columns.size();
        }
    }

    /** Raises 60 prismarine spikes around a point, one per tick at most. */
    public static class Spikes extends Job {
        private final Vec3 c;
        private final long seed;
        private final double power;
        private final double refY;
        private int age;
        private int next;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Spikes(Vec3 c, long seed, double power) {
            this.c = c;
            this.seed = seed;
            this.power = power;
            this.refY = c.y;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            age++;
            // next <= age limits how far building can get ahead. The first call (age 1) builds
            // spikes 0 and 1, and each later call builds one more. After a stall, several are
            // built at once to catch up.
            while (next < 60 && next <= age && budget[1] > 0 && spike(level, next, budget)) {
                next++;
            }
            return next >= 60;
        }

        /** Builds spike k, leaning away from the centre; false if its chunks are not ready. */
        private boolean spike(ServerLevel level, int k, int[] budget) {
            Vec3 at = Layouts.prismSpike(c, seed, k, power);
            // Base height from Layouts, scaled by power and truncated.
            int height = (int) (Layouts.prismSpikeHeight(seed, k) * power);
            // Radius grows with height: a 20-tall spike has base 3.4.
            double base = 1.2 + height * 0.11;
            double ox = at.x - c.x;
            double oz = at.z - c.z;
            // len is at least 1, which avoids dividing by zero for a spike at the centre.
            double len = Math.max(1.0, Math.hypot(ox, oz));
            // The area checked for readiness covers the base radius plus the full lean at the top,
            // plus 2.
            int reach = (int) Math.ceil(base + Math.abs(height) * 0.22) + 2;
            int ax = (int) Math.floor(at.x);
            int az = (int) Math.floor(at.z);
            if (!readyArea(level, ax - reach, az - reach, ax + reach, az + reach)) {
                return false;
            }
            int ground = Ground.near(level, (int) Math.floor(at.x), (int) Math.floor(at.z), refY, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
            for (int y = -2; y < height; y++) {
                // f stays 0 for the two layers below ground, so those get the full base radius.
                double f = (double) Math.max(0, y) / height;
                double r = base * (1 - f);
                // Each layer shifts 0.22 blocks away from the centre. At y = 10 of a 20-tall spike
                // the centre is 2.2 blocks out, with radius 1.7.
                double cx = at.x + ox / len * y * 0.22;
                double cz = at.z + oz / len * y * 0.22;
                int ir = (int) Math.ceil(r);
                for (int dx = -ir; dx <= ir; dx++) {
                    for (int dz = -ir; dz <= ir; dz++) {
                        if (dx * dx + dz * dz > r * r + 0.3) {
                            continue;
                        }
                        pos.set((int) Math.floor(cx) + dx, ground + y, (int) Math.floor(cz) + dz);
                        if (pos.getY() > level.getMaxY()) {
                            continue;
                        }
                        BlockState state = level.getBlockState(pos);
                        // Above ground, only air and fluid-free non-solid blocks are filled. Below
                        // ground (y < 0), any breakable block is replaced.
                        if ((state.isAir() || !state.isSolid() && state.getFluidState().isEmpty() || y < 0)
                            && (state.isAir() || canBreak(level, pos, state))) {
                            // Sea lantern above 80 % of the height, prismarine bricks from 30 %,
                            // dark prismarine below.
                            put(level, pos, (f > 0.8 ? Blocks.SEA_LANTERN : f > 0.3 ? Blocks.PRISMARINE_BRICKS : Blocks.DARK_PRISMARINE).defaultBlockState(), FLAGS);
                            budget[1]--;
                        }
                    }
                }
            }
            return true;
        }
    }

    /** Raises every third of 46 spikes from {@link Layouts#arazSpike} as a stone pillar once its time has come. */
    public static class ArazSpikes extends Job {
        private final Vec3 c;
        private final long seed;
        private final double power;
        private final double refY;
        private int age;
        private int next;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public ArazSpikes(Vec3 c, long seed, double power) {
            this.c = c;
            this.seed = seed;
            this.power = power;
            this.refY = c.y;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // now starts at 190 on the first call and grows by one per call; it is compared with
            // each spike's due value sp[4].
            int now = 190 + age++;
            while (next < 46 && budget[1] > 0) {
                double[] sp = Layouts.arazSpike(c, seed, next, power);
                // A spike not yet due stops the loop. A due spike whose index is a multiple of 3
                // needs its pillar; if that pillar's chunks are not ready, the loop stops too and
                // it is retried. Other due spikes are passed over, so 16 of the 46 (indices 0, 3,
                // ..., 45) become pillars.
                if (sp[4] > now || next % 3 == 0 && !pillar(level, sp, budget)) {
                    break;
                }
                next++;
            }
            return next >= 46;
        }

        /** Builds one pillar; false if its chunks are not ready. */
        private boolean pillar(ServerLevel level, double[] sp, int[] budget) {
            // With terrainDamage off, the pillar counts as built, so the schedule still moves on.
            if (!AstralConfig.INSTANCE.terrainDamage) {
                return true;
            }
            // Pillars use 60 % of sp[2] as height and 90 % of sp[3] as base radius, at least 1.
            int height = (int) (sp[2] * 0.6);
            double base = Math.max(1.0, sp[3] * 0.9);
            double ox = sp[0] - c.x;
            double oz = sp[1] - c.z;
            double len = Math.max(1.0, Math.hypot(ox, oz));
            int reach = (int) Math.ceil(base + Math.abs(height) * 0.18) + 2;
            int ax = (int) Math.floor(sp[0]);
            int az = (int) Math.floor(sp[1]);
            if (!readyArea(level, ax - reach, az - reach, ax + reach, az + reach)) {
                return false;
            }
            int ground = Ground.near(level, (int) Math.floor(sp[0]), (int) Math.floor(sp[1]), refY, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
            for (int y = -2; y < height; y++) {
                double f = (double) Math.max(0, y) / height;
                double r = base * (1 - f);
                // Leans away from c by 0.18 blocks per layer.
                double cx = sp[0] + ox / len * y * 0.18;
                double cz = sp[1] + oz / len * y * 0.18;
                int ir = (int) Math.ceil(r);
                for (int dx = -ir; dx <= ir; dx++) {
                    for (int dz = -ir; dz <= ir; dz++) {
                        if (dx * dx + dz * dz > r * r + 0.3) {
                            continue;
                        }
                        pos.set((int) Math.floor(cx) + dx, ground + y, (int) Math.floor(cz) + dz);
                        if (pos.getY() > level.getMaxY()) {
                            continue;
                        }
                        BlockState state = level.getBlockState(pos);
                        // Air and any breakable block are replaced; unlike Spikes, solid ground
                        // above the base is overwritten too.
                        if (state.isAir() || canBreak(level, pos, state)) {
                            // Obsidian above 75 % of the height; below that, basalt 35 % of the
                            // time and blackstone otherwise.
                            BlockState fill = f > 0.75
                                ? Blocks.OBSIDIAN.defaultBlockState()
                                : hash(pos.getX(), pos.getY(), pos.getZ()) < 0.35
                                ? Blocks.BASALT.defaultBlockState()
                                : Blocks.BLACKSTONE.defaultBlockState();
                            put(level, pos, fill, FLAGS);
                            budget[1]--;
                        }
                    }
                }
            }
            return true;
        }
    }

    /** Runs {@link #flattenColumn} over a disc. */
    public static class Flatten extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final int perTick;
        private final double refY;
        private int index;
        private long chunk = Long.MIN_VALUE;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Flatten(Vec3 c, double r, int spreadTicks) {
            this.refY = c.y;
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz });
                }
            }
            // Same 24-block band, chunk-grouped order and pacing as Surface and Blast.
            chunkOrder(columns, col -> Math.sqrt(col[2]), 24);
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            while (index < columns.size() && done < perTick && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index);
                long ch = chunkOf(col[0], col[1]);
                // One section claim per new chunk, as in Surface.
                if (ch != chunk) {
                    if (!claimSection()) {
                        break;
                    }
                    chunk = ch;
                }
                index++;
                done++;
                flattenColumn(level, pos, col[0], col[1], refY, budget);
            }
            return index >= columns.size();
        }
    }

    /** Clears the columns of a print made of an ellipse ahead and a circle behind. */
    public static class Stamp extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final int top;
        private final int bottom;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        /** Whether a point, given along and across dirH from the target, lies inside the print. */
        public static boolean inPrint(double along, double across, double power) {
            // Ellipse centred 5 * power ahead, with semi-axes 13 * power along and 8.5 * power
            // across; circle of radius 7 * power centred 13 * power behind. For power 1: along 5,
            // across 0 is inside the ellipse; along -13, across 7 is on the circle's edge (49 <=
            // 49).
            double a = (along - 5 * power) / (13 * power);
            double b = across / (8.5 * power);
            double ha = along + 13 * power;
            return a * a + b * b <= 1 || ha * ha + across * across <= 49 * power * power;
        }

        public Stamp(ServerLevel level, Vec3 target, Vec3 dirH, double power, int depth) {
            Vec3 sideways = com.obbevio.astral.Layouts.side(dirH);
            // The ellipse reaches 18 * power ahead and the circle 20 * power behind, so a reach of
            // 22 * power covers both.
            int reach = (int) Math.ceil(22 * power);
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    double along = dx * dirH.x + dz * dirH.z;
                    double across = dx * sideways.x + dz * sideways.z;
                    if (!inPrint(along, across, power)) {
                        continue;
                    }
                    // Columns stay in dx-then-dz scan order; nothing sorts them.
                    columns.add(new int[] { (int) Math.floor(target.x) + dx, (int) Math.floor(target.z) + dz });
                }
            }
            // Clears from 50 above to depth below the target, and never the level's bottom layer.
            this.bottom = Math.max(level.getMinY() + 1, (int) Math.floor(target.y) - depth);
            this.top = Math.min(level.getMaxY(), (int) Math.floor(target.y) + 50);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            while (index < columns.size() && budget[0] > 0 && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                for (int y = top; y >= bottom; y--) {
                    budget[0]--;
                    BlockState state = level.getBlockState(pos.set(col[0], y, col[1]));
                    if (canBreak(level, pos, state)) {
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                    }
                }
            }
            return index >= columns.size();
        }
    }

    /** Cuts a grid of cleared planes, one every pitch blocks on each axis, through a box. */
    public static class Dice extends SectionCarve {
        private final int pitch;

        public Dice(ServerLevel level, Vec3 c, int half, int below, int above, int pitch) {
            super(
                (int) Math.floor(c.x) - half,
                (int) Math.floor(c.x) + half,
                Math.max(level.getMinY() + 1, (int) Math.floor(c.y) - below),
                Math.min(level.getMaxY(), (int) Math.floor(c.y) + above),
                (int) Math.floor(c.z) - half,
                (int) Math.floor(c.z) + half
            );
            this.pitch = pitch;
        }

        @Override
        boolean touches(int x0, int y0, int z0) {
            return true;
        }

        @Override
        void block(ServerLevel level, int x, int y, int z, BlockState state, int[] budget) {
            // A block is kept only when all three offsets are off the grid, so planes at offsets
            // 0, pitch, 2 * pitch, ... from the box minimum are cleared on each axis; pitch 4
            // gives 0, 4, 8. pitch 0 would make % throw ArithmeticException.
            if ((x - minX) % pitch != 0 && (z - minZ) % pitch != 0 && (y - minY) % pitch != 0) {
                return;
            }
            pos.set(x, y, z);
            if (canBreak(level, pos, state)) {
                put(level, pos, AIR, FLAGS);
                budget[1]--;
            }
        }
    }

    /** Builds a volcanic cone layer by layer over 60 ticks, with lava in its crater. */
    public static class Cone extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final int baseY;
        private final int maxLayer;
        private double allowed;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Cone(Vec3 target, double power) {
            // Layer 0 sits 2 below the target block.
            this.baseY = (int) Math.floor(target.y) - 2;
            double base = 26.0 * power;
            double height = 30.0 * power;
            int reach = (int) Math.ceil(base);
            int highest = 0;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d > base) {
                        continue;
                    }
                    double rim = 5.0 * power;
                    // Example for power 1 (rim 5, base 26, height 30): crater columns get 30 * 21
                    // / 26 - 3, truncated to 21. The rim at d = 5 gets 26, d = 20 gets 8, and the
                    // edge at 26 gets 2. Columns below 1 are skipped.
                    int h = (int) (d < rim - 1 ? height * (1 - rim / base) - 3 : height * (1 - Math.max(d, rim) / base) + 2);
                    if (h < 1) {
                        continue;
                    }
                    // Per column: x, z, height, crater flag, next layer to build.
                    columns.add(new int[] { (int) Math.floor(target.x) + dx, (int) Math.floor(target.z) + dz, h, d < rim - 1 ? 1 : 0, 0 });
                    highest = Math.max(highest, h);
                }
            }
            // Tallest column; the cone is finished when allowed has reached it.
            this.maxLayer = highest;
            // A constant key only groups columns by chunk, so step can read readiness once per run
            // of columns in the same chunk.
            chunkOrder(columns, col -> 0.0, 1.0);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // allowed grows by maxLayer / 60 per call, so full height comes after 60 calls.
            allowed = Math.min(maxLayer, allowed + maxLayer / 60.0);
            int top = level.getMaxY();
            boolean finished = true;
            // Readiness is cached per chunk for this call only.
            long chunk = Long.MIN_VALUE;
            boolean here = false;
            // Every column is visited on every call; columns already past want are skipped at
            // once.
            for (int[] col : columns) {
                int want = (int) Math.min(col[2], Math.floor(allowed));
                if (col[4] > want) {
                    continue;
                }
                long ch = chunkOf(col[0], col[1]);
                if (ch != chunk) {
                    chunk = ch;
                    here = ready(level, col[0], col[1]);
                }
                if (!here) {
                    finished = false;
                    continue;
                }
                // Builds layers 0 through want inclusive, so a finished column has col[2] + 1
                // layers.
                while (col[4] <= want) {
                    int layer = col[4];
                    int y = baseY + layer;
                    if (y < top) {
                        pos.set(col[0], y, col[1]);
                        BlockState state = level.getBlockState(pos);
                        // Air, any fluid, or any breakable block is replaced.
                        if (state.isAir() || !state.getFluidState().isEmpty() || canBreak(level, pos, state)) {
                            BlockState fill;
                            // Crater columns end in two layers of lava (col[2] - 1 and col[2]).
                            if (col[3] == 1 && layer >= col[2] - 1) {
                                fill = Blocks.LAVA.defaultBlockState();
                            } else {
                                double h = hash(col[0], y, col[1]);
                                // Magma under 0.08, basalt under 0.45, blackstone under 0.75,
                                // smooth basalt otherwise.
                                fill = (h < 0.08 ? Blocks.MAGMA_BLOCK : h < 0.45 ? Blocks.BASALT : h < 0.75 ? Blocks.BLACKSTONE : Blocks.SMOOTH_BASALT).defaultBlockState();
                            }
                            // Neither budget slot nor the section cap limits this step; the
                            // 60-call ramp of allowed spreads the work.
                            put(level, pos, fill, FLAGS);
                        }
                    }
                    col[4]++;
                }
                if (col[4] <= col[2]) {
                    finished = false;
                }
            }
            // Done only when every column is complete and allowed has reached the full height.
            return finished && allowed >= maxLayer;
        }
    }

    /**
     * Opens a fissure along the path from {@link Layouts#fissurePoint}, with lava at the bottom of its middle.
     */
    public static class Crack extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final double refY;
        private double opened;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Crack(Vec3 target, Vec3 dirH, long seed, double power, double depth) {
            this.refY = target.y;
            java.util.Set<Long> seen = new java.util.HashSet<>();
            Vec3 sideways = com.obbevio.astral.Layouts.side(dirH);
            // 241 samples along the path, every 0.5 blocks, with offsets across every 0.5 blocks.
            for (double s = 0; s <= 120.0; s += 0.5) {
                Vec3 c = com.obbevio.astral.Layouts.fissurePoint(target, dirH, seed, s, power);
                double half = com.obbevio.astral.Layouts.fissureWidth(seed, s, power) * 0.5;
                for (double off = -half; off <= half; off += 0.5) {
                    int x = (int) Math.floor(c.x + sideways.x * off);
                    int z = (int) Math.floor(c.z + sideways.z * off);
                    if (!seen.add(((long) x) << 32 ^ (z & 0xFFFFFFFFL))) {
                        continue;
                    }
                    // Shallower toward the edges; the middle gets lava at the bottom.
                    double edge = Math.abs(off) / half;
                    // Entry: {x, z, key s * 10, depth, lava flag}. With depth 12, the centre line
                    // is 12 deep and the very edge 3 deep; the lava flag covers offsets up to 45 %
                    // of the half-width.
                    columns.add(
                        new int[] { x, z, (int) (s * 10), (int) (depth * (1 - edge * 0.75)), edge < 0.45 ? 1 : 0 }
                    );
                }
            }
            columns.sort(java.util.Comparator.comparingInt(a -> a[2]));
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Opens 2 blocks of path per call, so the 120-block path takes 60 calls.
            opened += 2.0;
            while (
                index < columns.size()
                && columns.get(index)[2] <= opened * 10
                && budget[0] > 0
                && budget[1] > 0
            ) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                int x = col[0];
                int z = col[1];
                // Starts one above the Ground.near height, and the bottom stays at least 2 above
                // the level minimum.
                int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) + 1;
                int bottom = Math.max(level.getMinY() + 2, top - col[3]);
                for (int y = top; y >= bottom; y--) {
                    budget[0]--;
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    // Lava columns get lava in their bottom two layers.
                    boolean lava = col[4] == 1 && y <= bottom + 1;
                    if (lava) {
                        // Lava goes into air and into any block with a non-negative destroy speed;
                        // canBreak and the breakBedrock flag are not used here.
                        if (state.getDestroySpeed(level, pos) >= 0 || state.isAir()) {
                            put(level, pos, Blocks.LAVA.defaultBlockState(), FLAGS);
                            budget[1]--;
                        }
                    } else if (canBreak(level, pos, state)) {
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                    }
                }
            }
            return index >= columns.size();
        }
    }

    /** Sweeps a wide band forward along dirH, stripping plants and loose blocks and eroding the ground into mud and gravel. */
    public static class Wash extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final double refY;
        private double front = -30;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Wash(Vec3 target, Vec3 dirH, double power) {
            this.refY = target.y;
            Vec3 sideways = com.obbevio.astral.Layouts.side(dirH);
            java.util.Set<Long> seen = new java.util.HashSet<>();
            // Band half-width is 50 * power; it runs from 30 behind the target to 150 ahead.
            double half = 50.0 * power;
            for (double along = -30; along <= 150.0; along += 0.7) {
                for (double off = -half; off <= half; off += 0.7) {
                    int x = (int) Math.floor(target.x + dirH.x * along + sideways.x * off);
                    int z = (int) Math.floor(target.z + dirH.z * along + sideways.z * off);
                    if (!seen.add(((long) x) << 32 ^ (z & 0xFFFFFFFFL))) {
                        continue;
                    }
                    columns.add(new int[] { x, z, (int) (along * 10) });
                }
            }
            columns.sort(java.util.Comparator.comparingInt(a -> a[2]));
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // The front moves 1.6 blocks per call from -30, so the 180-block band takes about 113
            // calls.
            front += 1.6;
            while (
                index < columns.size()
                && columns.get(index)[2] <= front * 10
                && budget[0] > 0
                && budget[1] > 0
            ) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                int x = col[0];
                int z = col[1];
                int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
                for (int y = top; y > top - 16 && y >= level.getMinY(); y--) {
                    budget[0]--;
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state.isAir()) {
                        continue;
                    }
                    if (!state.getFluidState().isEmpty() || !canBreak(level, pos, state)) {
                        break;
                    }
                    // Loose, plant and flammable blocks are stripped, and the scan continues down.
                    if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || !state.isSolid() || state.ignitedByLava()) {
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                        continue;
                    }
                    double h = hash(x, y, z);
                    // The first solid block is removed 30 % of the time; otherwise dirt-tagged
                    // blocks become mud (h < 0.7) or gravel (0.7 to 0.8). Either way the column
                    // ends, so at most one ground block changes.
                    if (h < 0.30) {
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                        break;
                    } else if (h < 0.80 && state.is(BlockTags.DIRT)) {
                        put(level, pos, (h < 0.7 ? Blocks.MUD : Blocks.GRAVEL).defaultBlockState(), FLAGS);
                        budget[1]--;
                    }
                    break;
                }
            }
            return index >= columns.size();
        }
    }

    /** Digs a trench along the halo from {@link Layouts#haloPoint}, scorching its edges. */
    public static class RingTrench extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final double refY;
        private final int depth;
        private double angle;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public RingTrench(Vec3 target, Vec3 dirH, double power, double width, int depth) {
            this.refY = target.y;
            this.depth = depth;
            java.util.Set<Long> seen = new java.util.HashSet<>();
            // About 1571 angle samples, 0.004 radians apart, around the full circle.
            for (double a = 0.0; a < Math.PI * 2; a += 0.004) {
                Vec3 c = com.obbevio.astral.Layouts.haloPoint(target, dirH, a, power);
                // Offsets run along the radial direction from target to the halo point, so the
                // trench width lies across the ring.
                Vec3 out = c.subtract(target).normalize();
                for (double off = -width / 2; off <= width / 2; off += 0.5) {
                    int x = (int) Math.floor(c.x + out.x * off);
                    int z = (int) Math.floor(c.z + out.z * off);
                    if (!seen.add(((long) x) << 32 ^ (z & 0xFFFFFFFFL))) {
                        continue;
                    }
                    // Key = angle in thousandths. Columns in the outer 1 block on either side get
                    // the edge flag.
                    columns.add(new int[] { x, z, (int) (a * 1000), Math.abs(off) > width / 2 - 1 ? 1 : 0 });
                }
            }
            columns.sort(java.util.Comparator.comparingInt(a -> a[2]));
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // The angle advances pi / 60 per call, so the full ring takes 120 calls.
            angle += Math.PI / 60;
            while (
                index < columns.size()
                && columns.get(index)[2] <= angle * 1000
                && budget[0] > 0
                && budget[1] > 0
            ) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                int x = col[0];
                int z = col[1];
                int ground = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE);
                int bottom = Math.max(level.getMinY() + 1, ground - depth);
                // Clears from up to 40 above the ground down to depth below it, never the bottom
                // layer of the level.
                for (int y = Math.min(level.getMaxY(), ground + 40); y >= bottom; y--) {
                    budget[0]--;
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (!canBreak(level, pos, state)) {
                        continue;
                    }
                    // Edge columns turn half of their solid blocks to scorch instead of clearing
                    // them; every breakable block, cleared or scorched, costs budget[1].
                    if (col[3] == 1 && state.isSolid() && hash(x, y, z) < 0.5) {
                        put(level, pos, TerrainJobs.scorch(x, y, z), FLAGS);
                    } else {
                        put(level, pos, AIR, FLAGS);
                    }
                    budget[1]--;
                }
            }
            return index >= columns.size();
        }
    }

    /**
     * Removes random blocks inside a sphere that grows over 200 ticks.
     */
    public static class Erode extends Job {
        private final Vec3 c;
        private final double power;
        private final java.util.Random rnd;
        private int age;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Erode(Vec3 c, double power, long seed) {
            this.c = c;
            this.power = power;
            this.rnd = new java.util.Random(seed);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Waits on the centre chunk first; age does not grow while it waits, so a stall does
            // not speed up the growth.
            if (!ready(level, (int) Math.floor(c.x), (int) Math.floor(c.z))) {
                return false;
            }
            age++;
            // Radius grows from 20 % to 100 % of 30 * power over 200 calls. For power 1: about 6.1
            // at age 1, 18 at age 100, 30 from age 200 on.
            double r = 30.0 * power * (0.2 + 0.8 * Math.min(1.0, age / 200.0));
            for (int i = 0; i < 1400 && budget[0] > 0 && budget[1] > 0; i++) {
                budget[0]--;
                // A uniform y in [-1, 1] with a uniform angle gives a uniform direction, and the
                // cube root of a uniform value spreads points evenly through the volume.
                double y = rnd.nextDouble() * 2 - 1;
                double a = rnd.nextDouble() * Math.PI * 2;
                double h = Math.sqrt(1 - y * y);
                double rad = r * Math.cbrt(rnd.nextDouble());
                pos.set(c.x + Math.cos(a) * h * rad, c.y + y * rad, c.z + Math.sin(a) * h * rad);
                // Positions at or below the bottom layer, above the top, or in chunks that are not
                // ready are skipped; they still cost a visit.
                if (
                    pos.getY() <= level.getMinY()
                    || pos.getY() > level.getMaxY()
                    || !ready(level, pos.getX(), pos.getZ())
                ) {
                    continue;
                }
                BlockState state = level.getBlockState(pos);
                if (!canBreak(level, pos, state)) {
                    continue;
                }
                put(level, pos, AIR, FLAGS);
                budget[1]--;
            }
            return age >= 200;
        }
    }

    /** Turns the surface of a disc into a deepslate grid with lit lines every six blocks. */
    public static class Assimilate extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final int perTick;
        private final int ox;
        private final int oz;
        private final double refY;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Assimilate(Vec3 c, double r, int spreadTicks) {
            this.refY = c.y;
            this.ox = (int) Math.floor(c.x);
            this.oz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    columns.add(new int[] { ox + dx, oz + dz, dx * dx + dz * dz });
                }
            }
            spreadOrder(columns, r);
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            while (index < columns.size() && done < perTick && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                done++;
                int x = col[0];
                int z = col[1];
                int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
                // floorMod keeps the grid correct on the negative side: x - ox = -6 is on a line,
                // -3 is not.
                boolean lineX = Math.floorMod(x - ox, 6) == 0;
                boolean lineZ = Math.floorMod(z - oz, 6) == 0;
                boolean ground = false;
                // The ground block and one below it are converted.
                int left = 2;
                for (int y = top; left > 0 && y > top - 40 && y >= level.getMinY(); y--) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (state.isAir()) {
                        continue;
                    }
                    if (!state.getFluidState().isEmpty() || !canBreak(level, pos, state)) {
                        break;
                    }
                    BlockState out;
                    if (state.is(BlockTags.LEAVES) || !state.isSolid()) {
                        out = AIR;
                    } else if (state.is(BlockTags.LOGS)) {
                        out = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
                    } else if (!ground) {
                        ground = true;
                        double h = hash(x, y, z);
                        // Line crossings get a sea lantern and single lines get froglight. Cells
                        // off both lines get iron block 8 % of the time, deepslate tiles up to 50
                        // % and polished deepslate otherwise.
                        out = lineX && lineZ
                            ? Blocks.SEA_LANTERN.defaultBlockState()
                            : !lineX && !lineZ
                            ? (
                                h < 0.08
                                    ? Blocks.IRON_BLOCK.defaultBlockState()
                                    : h < 0.5
                                    ? Blocks.DEEPSLATE_TILES.defaultBlockState()
                                    : Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                            )
                            : Blocks.VERDANT_FROGLIGHT.defaultBlockState();
                    } else {
                        out = Blocks.DEEPSLATE_TILES.defaultBlockState();
                    }
                    if (ground) {
                        left--;
                    }
                    put(level, pos, out, FLAGS);
                    budget[1]--;
                }
            }
            return index >= columns.size();
        }
    }

    /** Grows ten roots along the paths from {@link Layouts#rootPoint} over 34 ticks, thicker in their first half. */
    public static class RootCage extends Job {
        private final Vec3 c;
        private final long seed;
        private final double power;
        private int age;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public RootCage(Vec3 c, long seed, double power) {
            this.c = c;
            this.seed = seed;
            this.power = power;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Each call grows one thirty-fourth of every root, from age / 34 to (age + 1) / 34.
            double from = age / 34.0;
            double to = Math.min(1.0, (age + 1) / 34.0);
            // Wait until every chunk this tick's segment touches is ready.
            boolean all = true;
            for (int i = 0; i < 10; i++) {
                for (double f = from; f <= to; f += 0.01) {
                    Vec3 p = com.obbevio.astral.Layouts.rootPoint(c, seed, i, f, power);
                    int bx = (int) Math.floor(p.x);
                    int bz = (int) Math.floor(p.z);
                    // The non-short-circuit | always runs both readiness checks, for both corners
                    // of the 2 by 2 footprint.
                    if (!ready(level, bx, bz) | !ready(level, bx + 1, bz + 1)) {
                        all = false;
                    }
                }
            }
            if (!all) {
                return false;
            }
            // age moves only after every chunk is ready, so a stalled segment is retried whole.
            age++;
            for (int i = 0; i < 10; i++) {
                for (double f = from; f <= to; f += 0.01) {
                    Vec3 p = com.obbevio.astral.Layouts.rootPoint(c, seed, i, f, power);
                    int bx = (int) Math.floor(p.x);
                    int by = (int) Math.floor(p.y);
                    int bz = (int) Math.floor(p.z);
                    // The first half of each root is 2 by 3 by 2 blocks (dy -1..1); the second
                    // half is 1 by 2 by 1 (dy -1..0).
                    int thick = f < 0.5 ? 1 : 0;
                    for (int dx = 0; dx <= thick; dx++) {
                        for (int dy = -1; dy <= thick; dy++) {
                            for (int dz = 0; dz <= thick; dz++) {
                                pos.set(bx + dx, by + dy, bz + dz);
                                if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) {
                                    continue;
                                }
                                BlockState state = level.getBlockState(pos);
                                // Solid blocks are left alone; only air and non-solid blocks are
                                // filled.
                                if (!state.isAir() && state.isSolid()) {
                                    continue;
                                }
                                // Mangrove roots 72 % of the time, moss block otherwise.
                                put(level, pos, (hash(bx + dx, by + dy, bz + dz) < 0.72 ? Blocks.MANGROVE_ROOTS : Blocks.MOSS_BLOCK).defaultBlockState(), FLAGS);
                                budget[1]--;
                            }
                        }
                    }
                }
            }
            return age >= 34;
        }
    }

    /** Clears a band along dirH as {@link Layouts#eraserAlong} moves over it, leaving a floor of white concrete. */
    public static class Erase extends Job {
        private static final BlockState PAPER = Blocks.CONCRETE.white().defaultBlockState();
        private final List<int[]> columns = new ArrayList<>();
        private final int floor;
        private final double half;
        private int index;
        private int tick;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Erase(Vec3 c, Vec3 dirH, double half, double width) {
            this.half = half;
            // The concrete floor sits 2 below c.y, and everything above it in the band is cleared.
            this.floor = (int) Math.floor(c.y) - 2;
            Vec3 side = Layouts.side(dirH);
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int reach = (int) Math.ceil(half + width) + 2;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    double along = dx * dirH.x + dz * dirH.z;
                    double across = dx * side.x + dz * side.z;
                    // Keeps columns within half + 3 along and within width across; across is
                    // compared with the full width, not half of it.
                    if (Math.abs(along) <= half + 3 && Math.abs(across) <= width) {
                        // Key = along * 16, rounded.
                        columns.add(new int[] { cx + dx, cz + dz, (int) Math.round(along * 16) });
                    }
                }
            }
            columns.sort(Comparator.comparingInt(a -> a[2]));
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            tick++;
            // Columns up to eraserAlong(tick) * half + 4 blocks along are due, in the same
            // sixteenths as the key.
            int limit = (int) Math.round((Layouts.eraserAlong(tick) * half + 4) * 16);
            while (index < columns.size() && columns.get(index)[2] <= limit && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                int x = col[0];
                int z = col[1];
                // Starts from the WORLD_SURFACE heightmap value, capped at the level top.
                int top = Math.min(level.getMaxY(), level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z));
                for (int y = top; y > floor; y--) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (canBreak(level, pos, state)) {
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                    }
                }
                // The floor block becomes concrete unless it is a non-air block that can't be
                // broken.
                BlockState under = level.getBlockState(pos.set(x, floor, z));
                if (!under.isAir() && !canBreak(level, pos, under)) {
                    continue;
                }
                put(level, pos, PAPER, FLAGS);
                budget[1]--;
            }
            return index >= columns.size();
        }
    }

    /** Randomly raises and sinks small checkerboard patches in a disc for a number of ticks. */
    public static class Glitch extends Job {
        private static final BlockState MAGENTA = Blocks.CONCRETE.magenta().defaultBlockState();
        private static final BlockState BLACK = Blocks.CONCRETE.black().defaultBlockState();
        private final double cx;
        private final double cz;
        private final double r;
        private final double refY;
        private final int ticks;
        private final java.util.Random rnd;
        private int tick;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Glitch(Vec3 c, double r, int ticks, long seed) {
            this.cx = c.x;
            this.cz = c.z;
            this.refY = c.y;
            this.r = r;
            this.ticks = ticks;
            this.rnd = new java.util.Random(seed);
        }

        private static BlockState checker(int x, int y, int z) {
            // Parity of x + y + z gives a 3D checkerboard; & 1 works for negatives too, since -1 &
            // 1 is 1.
            return ((x + y + z) & 1) == 0 ? MAGENTA : BLACK;
        }

        private void column(ServerLevel level, int x, int z, int lift, int sink, int[] budget) {
            if (!ready(level, x, z)) {
                return;
            }
            int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
            // Columns whose surface is more than 48 above refY are left untouched.
            if (top > refY + 48) {
                return;
            }
            if (sink > 0) {
                // Sinking clears sink blocks from the top, then lowers top so the checker layers
                // go on the new floor, with no lift.
                for (int y = top; y > top - sink && y > level.getMinY(); y--) {
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    if (canBreak(level, pos, state)) {
                        put(level, pos, AIR, FLAGS);
                        budget[1]--;
                    }
                }
                lift = 0;
                top -= sink;
            }
            // From top + lift down to top - 1. Above top, air and breakable blocks become checker;
            // at top and just below, only solid breakable blocks do. Lift 5 with top 64 fills 69
            // down to 65 and recolours 64 and 63.
            for (int y = top + lift; y > top - 2 && y > level.getMinY(); y--) {
                BlockState state = level.getBlockState(pos.set(x, y, z));
                if (y > top ? state.isAir() || canBreak(level, pos, state) : state.isSolid() && canBreak(level, pos, state)) {
                    put(level, pos, checker(x, y, z), FLAGS);
                    budget[1]--;
                }
            }
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Waits on the centre chunk; tick does not advance while it waits.
            if (!ready(level, (int) Math.floor(cx), (int) Math.floor(cz))) {
                return false;
            }
            tick++;
            for (int i = 0; i < 12 && budget[1] > 0; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // The square root spreads picks evenly over the disc's area instead of crowding
                // the centre.
                double d = Math.sqrt(rnd.nextDouble()) * r;
                int x = (int) Math.floor(cx + Math.cos(a) * d);
                int z = (int) Math.floor(cz + Math.sin(a) * d);
                // kind 0 to 2 (30 %) lifts 3 to 13 blocks, 3 to 5 (30 %) sinks 4 to 17, and 6 to 9
                // (40 %) only recolours the top.
                int kind = rnd.nextInt(10);
                int size = 1 + rnd.nextInt(3);
                int lift = kind < 3 ? 3 + rnd.nextInt(11) : 0;
                int sink = kind >= 3 && kind < 6 ? 4 + rnd.nextInt(14) : 0;
                for (int px = 0; px < size; px++) {
                    for (int pz = 0; pz < size; pz++) {
                        column(level, x + px, z + pz, lift, sink, budget);
                    }
                }
            }
            return tick >= ticks;
        }
    }

    /** Saves the blocks around a point so they can be put back later. Chunks not loaded yet are read by a follow-up job.
     */
    public static class Snapshot {
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int sx;
        private final int sy;
        private final int sz;
        private final BlockState[] saved;
        private final List<int[]> pending = new ArrayList<>();

        public Snapshot(ServerLevel level, Vec3 c, double r, double ry) {
            // Box padded by 3 past r and ry, with y clamped to the level.
            minX = (int) Math.floor(c.x - r - 3);
            minZ = (int) Math.floor(c.z - r - 3);
            minY = Math.max(level.getMinY(), (int) Math.floor(c.y - ry - 3));
            int maxY = Math.min(level.getMaxY(), (int) Math.ceil(c.y + ry + 3));
            sx = (int) Math.ceil(c.x + r + 3) - minX + 1;
            sz = (int) Math.ceil(c.z + r + 3) - minZ + 1;
            // sy is 0 when the clamped range is empty, leaving an empty array.
            this.sy = Math.max(0, maxY - minY + 1);
            saved = new BlockState[sx * sy * sz];
            // Loaded chunks are copied now; the others are queued in pending.
            for (int cx = minX >> 4; cx <= (minX + sx - 1) >> 4; cx++) {
                for (int cz = minZ >> 4; cz <= (minZ + sz - 1) >> 4; cz++) {
                    LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                    if (chunk != null) {
                        keep(chunk, cx, cz);
                    } else {
                        pending.add(new int[] { cx, cz });
                    }
                }
            }
            if (!pending.isEmpty()) {
                // The follow-up job ignores its budget, requests each missing chunk, and reads it
                // once it is loaded. Until then those entries stay null, and restore skips them.
                StrikeManager.addJob(level, new Job() {
                    @Override
                    public boolean step(ServerLevel level, int[] budget) {
                        java.util.Iterator<int[]> it = pending.iterator();
                        while (it.hasNext()) {
                            int[] p = it.next();
                            LevelChunk chunk = level.getChunkSource().getChunkNow(p[0], p[1]);
                            if (chunk != null) {
                                keep(chunk, p[0], p[1]);
                                it.remove();
                            } else {
                                ChunkKeeper.want(level, p[0], p[1]);
                            }
                        }
                        return pending.isEmpty();
                    }
                });
            }
        }

        private void keep(LevelChunk chunk, int cx, int cz) {
            int x0 = Math.max(minX, cx << 4);
            // Clips the box to this chunk's 16 by 16 columns; every layer of the box is read.
            int x1 = Math.min(minX + sx - 1, (cx << 4) + 15);
            int z0 = Math.max(minZ, cz << 4);
            int z1 = Math.min(minZ + sz - 1, (cz << 4) + 15);
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int y = minY; y < minY + sy; y++) {
                for (int z = z0; z <= z1; z++) {
                    for (int x = x0; x <= x1; x++) {
                        // Index = x offset + z offset * sx + y offset * sx * sz. With sx = sz =
                        // 10, offsets (2, 1, 3) go to 2 + 30 + 100 = 132.
                        saved[x - minX + (z - minZ) * sx + (y - minY) * sx * sz] = chunk.getBlockState(pos.set(x, y, z));
                    }
                }
            }
        }

        /**
         * Returns a job that writes back every saved block that changed, bottom up, spread over the given ticks.
         */
        public Job restore(int ticks) {
            // The visit allowance per call spreads the box over ticks. Sections are finished once
            // started, so each call can go past it; with a small allowance, about one section is
            // done per call.
            int perTick = saved.length / Math.max(1, ticks) + 1;
            SectionCarve back = new SectionCarve(minX, minX + sx - 1, minY, minY + sy - 1, minZ, minZ + sz - 1) {
                @Override
                boolean touches(int x0, int y0, int z0) {
                    return true;
                }

                @Override
                void block(ServerLevel level, int x, int y, int z, BlockState state, int[] budget) {
                    BlockState was = saved[(x - minX) + (z - minZ) * Snapshot.this.sx + (y - minY) * Snapshot.this.sx * Snapshot.this.sz];
                    // An identity compare is enough because block states are shared instances.
                    // Null marks a block never read, which is left as it is.
                    if (was == null || state == was) {
                        return;
                    }
                    put(level, pos.set(x, y, z), was, FLAGS);
                    budget[1]--;
                }
            };
            // visitAir restores into sections that became all air, upward builds from the bottom
            // up, and ownPace ignores the section cap.
            back.visitAir = true;
            back.upward = true;
            back.ownPace = true;
            // The restore runs on its own budget and reports what it spent to the shared one.
            return new Job() {
                @Override
                public boolean step(ServerLevel level, int[] budget) {
                    // A fresh allowance every call: perTick visits and a very large number of
                    // changes, so only visits pace the restore.
                    int[] mine = { perTick, 1073741823 };
                    int had0 = mine[0];
                    int had1 = mine[1];
                    boolean done = back.step(level, mine);
                    // The amounts spent are taken off the shared budget afterwards, so other jobs
                    // in the same step see them.
                    budget[0] -= had0 - mine[0];
                    budget[1] -= had1 - mine[1];
                    return done;
                }
            };
        }
    }

    /**
     * Clears an egg shape around c: radius r across and above the centre, deep below it. The outer
     * shell becomes dark concrete with scattered sea lanterns.
     */
    public static class Starfield extends SectionCarve {
        private static final BlockState DARK = Blocks.CONCRETE.black().defaultBlockState();
        private static final BlockState STAR = Blocks.SEA_LANTERN.defaultBlockState();

        private final double cx;
        private final double cy;
        private final double cz;
        private final double r;
        private final double deep;
        private final double shell;

        public Starfield(ServerLevel level, Vec3 c, double r, double deep) {
            super(
                (int) Math.floor(c.x - r - 2),
                (int) Math.ceil(c.x + r + 2),
                Math.max(level.getMinY(), (int) Math.floor(c.y - deep - 2)),
                Math.min(level.getMaxY(), (int) Math.ceil(c.y + r + 2)),
                (int) Math.floor(c.z - r - 2),
                (int) Math.ceil(c.z + r + 2)
            );
            this.deep = deep;
            this.cx = c.x;
            this.cy = c.y;
            this.cz = c.z;
            this.r = r;
            // Shell 1.7 blocks past the surface, measured on the depth axis.
            double sh = (deep + 1.7) / deep;
            // Example: deep = 20 gives sh = 1.085 and shell about 1.177. Above the centre the axis
            // is r, so the shell there is 1.7 * r / deep thick.
            this.shell = sh * sh;
        }

        private double d2(double x, double y, double z) {
            double dx = (x - cx) / r;
            // Points below the centre are scaled by deep, points above by r.
            double dy = (y - cy) / (y < cy ? deep : r);
            double dz = (z - cz) / r;
            return dx * dx + dy * dy + dz * dz;
        }

        boolean touches(int x0, int y0, int z0) {
            return d2(Math.max(x0, Math.min(x0 + 16, cx)), Math.max(y0, Math.min(y0 + 16, cy)), Math.max(z0, Math.min(z0 + 16, cz))) <= shell;
        }

        void block(ServerLevel level, int x, int y, int z, BlockState s, int[] budget) {
            if (s.isAir()) {
                return;
            }
            double d2 = d2(x + 0.5, y + 0.5, z + 0.5);
            if (d2 > shell) {
                return;
            }
            pos.set(x, y, z);
            // Inside: clear. In the shell: solid or fluid-holding breakable blocks become dark
            // concrete, with sea lantern where hash < 0.035.
            if (d2 <= 1) {
                if (canBreak(level, pos, s)) {
                    put(level, pos, AIR, FLAGS);
                    budget[1]--;
                }
            } else if ((s.isSolid() || !s.getFluidState().isEmpty()) && canBreak(level, pos, s)) {
                // Dark shell with scattered lights.
                put(level, pos, hash(x, y, z) < 0.035 ? STAR : DARK, FLAGS);
                budget[1]--;
            }
        }
    }

    /** Copies the breakable blocks of a bowl upward by lift, then removes the originals. */
    public static class Uproot extends Job {
        /**
         * Positions of recorded blocks as {x, y, z}; what holds their states in the same order.
         */
        private final java.util.List<int[]> where = new java.util.ArrayList<>();
        private final java.util.List<BlockState> what = new java.util.ArrayList<>();
        /** The recorded positions, so a copy may land on an original that is moved too. */
        private final java.util.Set<BlockPos> held = new java.util.HashSet<>();
        private final java.util.List<int[]> columns = new java.util.ArrayList<>();
        private final int lift;
        private final int top;
        private int index;
        /**
         * 0 places the lifted copies, 1 removes the originals, 2 means done.
         */
        private int phase;
        /**
         * Columns read so far; reading must finish before phase 0 starts.
         */
        private int read;
        private long chunk = Long.MIN_VALUE;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Uproot(ServerLevel level, Vec3 c, double r, double depth, double lift) {
            this.lift = (int) Math.round(lift);
            int cx = (int) Math.floor(c.x);
            int cy = (int) Math.floor(c.y);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            // Keep the lifted copy below the world ceiling.
            top = Math.min(level.getMaxY() - this.lift, cy + 40);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    double f = (dx * dx + dz * dz) / (r * r);
                    if (f > 1) {
                        continue;
                    }
                    // The bowl deepens toward the centre. With r = 10 and depth 8: 8 below cy in
                    // the middle; at d² = 64, sqrt(0.36) = 0.6, so 4.8 rounds to 5 below.
                    int bottom = Math.max(level.getMinY() + 1, cy - (int) Math.round(depth * Math.sqrt(1 - f)));
                    columns.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz, bottom });
                }
            }
            // Constant key: grouped by chunk only, in scan order.
            chunkOrder(columns, col -> 0, 1);
            // Reads whatever is ready now; step finishes the rest.
            readColumns(level);
        }

        private boolean readColumns(ServerLevel level) {
            while (read < columns.size()) {
                int[] col = columns.get(read);
                // A column whose chunk is not ready stops reading; read still points at it.
                if (!ready(level, columns, read)) {
                    return false;
                }
                read++;
                for (int y = col[3]; y <= top; y++) {
                    pos.set(col[0], y, col[1]);
                    BlockState state = level.getBlockState(pos);
                    // Every breakable block from the column's bottom to top is recorded, together
                    // with its state and position.
                    if (canBreak(level, pos, state)) {
                        where.add(new int[] { col[0], y, col[1] });
                        what.add(state);
                        held.add(pos.immutable());
                    }
                }
            }
            return true;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            if (read < columns.size() && !readColumns(level)) {
                return false;
            }
            // Reset each call, so the first record always triggers a readiness check.
            chunk = Long.MIN_VALUE;
            while (budget[1] > 0 && phase < 2) {
                // After the last record, the next phase starts from index 0. With no records, both
                // phases pass at once.
                if (index >= where.size()) {
                    phase++;
                    index = 0;
                    continue;
                }
                int[] p = where.get(index);
                long ch = chunkOf(p[0], p[2]);
                if (ch != chunk) {
                    if (!ready(level, p[0], p[2])) {
                        return false;
                    }
                    chunk = ch;
                }
                if (phase == 0) {
                    // Place the copy only into air or onto a recorded original.
                    pos.set(p[0], p[1] + lift, p[2]);
                    // BlockPos equality is by coordinates, so the mutable pos can be looked up in
                    // held.
                    if (level.getBlockState(pos).isAir() || held.contains(pos)) {
                        put(level, pos, what.get(index), FLAGS);
                    }
                } else {
                    // Remove the original only if it is still unchanged and no copy landed on it.
                    pos.set(p[0], p[1], p[2]);
                    // A copy lands on p when p - lift was recorded; only originals that no copy
                    // overwrote and that are unchanged get cleared.
                    if (level.getBlockState(pos) == what.get(index) && !held.contains(new BlockPos(p[0], p[1] - lift, p[2]))) {
                        put(level, pos, AIR, FLAGS);
                    }
                }
                // Each record costs one unit of budget[1], whether or not anything was written.
                budget[1]--;
                index++;
            }
            return phase >= 2;
        }
    }

    /** Fills air in a disc below the centre with water.
     */
    public static class Flood extends Job {
        private static final BlockState WATER = Blocks.WATER.defaultBlockState();
        private final List<int[]> columns = new ArrayList<>();
        private final int top;
        private final int bottom;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Flood(ServerLevel level, Vec3 c, double r, double depth) {
            // Water fills air from depth + 2 below c.y up to 2 below it, and never the bottom
            // layer of the level.
            this.top = (int) Math.floor(c.y) - 2;
            this.bottom = Math.max(level.getMinY() + 1, (int) Math.floor(c.y - depth - 2));
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    if (dx * dx + dz * dz > r * r) {
                        continue;
                    }
                    columns.add(new int[] { cx + dx, cz + dz, dx * dx + dz * dz });
                }
            }
            spreadOrder(columns, r);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            while (index < columns.size() && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                // Fills from the bottom up, writing water sources only into air.
                for (int y = bottom; y <= top; y++) {
                    pos.set(col[0], y, col[1]);
                    if (level.getBlockState(pos).isAir()) {
                        put(level, pos, WATER, FLAGS);
                        budget[1]--;
                    }
                }
            }
            return index >= columns.size();
        }
    }

    /** Burns a trench from a to b, drawn over drawTicks: the middle is dug out with a magma floor, the edges are scorched.
     */
    public static class BurnLine extends Job {
        private final List<int[]> columns = new ArrayList<>();
        private final double refA;
        private final double refB;
        private final double length;
        private final int depth;
        private final int drawTicks;
        private int index;
        private int ticks;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public BurnLine(Vec3 a, Vec3 b, double width, int depth, int drawTicks) {
            this.refA = a.y;
            this.refB = b.y;
            this.depth = depth;
            // At least 1, so the draw-speed division is never by zero.
            this.drawTicks = Math.max(1, drawTicks);
            double dx = b.x - a.x;
            double dz = b.z - a.z;
            // At least 1; with a equal to b, the unit vector is zero and every sample lands on a.
            this.length = Math.max(1, Math.sqrt(dx * dx + dz * dz));
            double ux = dx / length;
            double uz = dz / length;
            java.util.Set<Long> seen = new java.util.HashSet<>();
            for (double s = 0; s <= length; s += 0.5) {
                // The small epsilon keeps the last offset, width / 2, in spite of rounding.
                for (double off = -width / 2; off <= width / 2 + 1e-6; off += 0.5) {
                    int x = (int) Math.floor(a.x + ux * s - uz * off);
                    int z = (int) Math.floor(a.z + uz * s + ux * off);
                    if (!seen.add(((long) x) << 32 ^ (z & 0xFFFFFFFFL))) {
                        continue;
                    }
                    // Key = s * 16. Columns in the outer 1 block of the width get the edge flag.
                    columns.add(new int[] { x, z, (int) (s * 16), Math.abs(off) > width / 2 - 1 ? 1 : 0 });
                }
            }
            columns.sort(java.util.Comparator.comparingInt(c -> c[2]));
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            ticks++;
            // reach grows linearly to length * 16 over drawTicks calls. Length 40 with drawTicks
            // 20 opens 2 blocks per call.
            double reach = length * 16.0 * ticks / drawTicks;
            while (index < columns.size() && columns.get(index)[2] <= reach && budget[0] > 0 && budget[1] > 0) {
                if (!ready(level, columns, index)) {
                    return false;
                }
                int[] col = columns.get(index++);
                double f = col[2] / (length * 16.0);
                // The reference height is interpolated between a.y and b.y by the column's
                // fraction along the line.
                burn(level, col[0], col[1],col[3] == 1, refA + (refB - refA) * f, budget);
            }
            return index >= columns.size();
        }

        private void burn(ServerLevel level, int x, int z, boolean edge, double refY, int[] budget) {
            int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
            int minY = level.getMinY() + 1;
            int y = top;
            // Searches at most 24 blocks down, clearing water and loose or flammable blocks on the
            // way, for the first solid ground. Any other fluid or an unbreakable block ends the
            // column.
            while (y > top - 24 && y > minY) {
                budget[0]--;
                BlockState state = level.getBlockState(pos.set(x, y, z));
                if (state.isAir()) {
                    y--;
                    continue;
                }
                if (!state.getFluidState().isEmpty()) {
                    if (!state.getFluidState().is(Fluids.WATER) && !state.getFluidState().is(Fluids.FLOWING_WATER)) {
                        return;
                    }
                    put(level, pos, AIR, FLAGS);
                    budget[1]--;
                    y--;
                    continue;
                }
                if (!canBreak(level, pos, state)) {
                    return;
                }
                if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.ignitedByLava() || !state.isSolid() || state.is(BlockTags.ICE) || state.is(BlockTags.SNOW)) {
                    put(level, pos, AIR, FLAGS);
                    budget[1]--;
                    y--;
                    continue;
                }
                break;
            }
            // No ground found within the window, so the column is left as it is.
            if (y <= top - 24 || y <= minY) {
                return;
            }
            if (edge) {
                // Edges are scorched and may catch fire.
                put(level, pos.set(x, y, z), hash(x, y, z) < 0.55 ? scorch(x, y, z) : Blocks.BLACKSTONE.defaultBlockState(), FLAGS);
                budget[1]--;
                if (hash(z, y, x) < 0.06 && sidesLoaded(level, x, z) && level.getBlockState(pos.set(x, y + 1, z)).isAir()) {
                    put(level, pos, BaseFireBlock.getState(level, pos), FLAGS);
                    budget[1]--;
                }
                return;
            }
            // The middle is dug depth blocks down and gets a magma or scorched floor.
            for (int k = 0; k < depth && y > minY; k++, y--) {
                // Each dug block costs a visit; an unbreakable block stops the dig and the floor
                // is skipped.
                budget[0]--;
                BlockState state = level.getBlockState(pos.set(x, y, z));
                if (!canBreak(level, pos, state)) {
                    return;
                }
                put(level, pos, AIR, FLAGS);
                budget[1]--;
            }
            // The loop leaves y on the block below the dug part, which becomes the floor.
            BlockState floor = level.getBlockState(pos.set(x, y, z));
            if (!canBreak(level, pos, floor) || !floor.isSolid()) {
                return;
            }
            // The floor is magma half the time, scorch otherwise.
            put(level, pos, hash(x, y, z) < 0.50 ? Blocks.MAGMA_BLOCK.defaultBlockState() : scorch(x, y, z), FLAGS);
            budget[1]--;
        }
    }
}
