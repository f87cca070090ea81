/*
 * Turns a strike area into a patchwork of biome ground over many server ticks, then grows floating
 * islands and structures on it. Patchwork walks the chunks of its radius nearest first. It paints
 * each column with the biome of the closest of 30 patch centres. As chunks finish, it releases
 * Build jobs whose build areas are fully painted and, once the wave leaves the crater, 14 Island
 * jobs, all held as sub-jobs it steps before painting more. Every job follows one contract: step
 * is called repeatedly with a two-slot budget, keeps its place in fields, and returns true when
 * finished. Scorch uses the same nearest-first chunk walk to blacken a ring.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.Ground;
import com.obbevio.astral.MultiverseLayouts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

/**
 * The patchwork: repaints every column in the strike radius with the biome block
 * of its nearest patch, in budgeted batches, then adds floating biome islands and
 * structures on top. Also holds the scorch ring job.
 */
public final class MultiverseTerrain {
    private MultiverseTerrain() {}
    private static final int FLAGS = 50; // block update flags for terrain edits
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    // ---- chunk readiness states and per-tick load limits ----
    static final int WAIT = 0;     // not loaded yet
    static final int NEVER = -1;   // outside the world border
    static final int READY = 1;
    static final int LOADS_PER_TICK = 4;
    static final long LOAD_NANOS = 6_000_000L;
    private static long loadTick = Long.MIN_VALUE;
    private static int loads;
    private static long loadSpent;

    /** READY if the chunk is loaded or ChunkKeeper has it ready, NEVER outside the world border, else WAIT. */
    static int ready(ServerLevel level, int cx, int cz) {
        // The border test uses the chunk's middle block, (cx<<4)+8, so chunk 3 is tested at x=56.
        // An unloaded chunk inside the border counts as READY only if ChunkKeeper says so;
        // otherwise callers retry on a later call.
        if (level.hasChunk(cx, cz)) return READY;
        if (!level.getWorldBorder().isWithinBounds((cx << 4) + 8.0, (cz << 4) + 8.0)) return NEVER;
        return ChunkKeeper.ready(level, cx, cz) ? READY : WAIT;
    }

    /** Chunks touching the ring [inner,r] around the centre, nearest first,
     *  as x,z pairs. */
    static int[] ringChunks(int x, int z, double inner, double r) {
        // Bounding box of the chunks under a square of half-side ceil(r). For example x=0, r=20
        // gives chunk columns -2 to 1, because the shift floors negatives (-20>>4 is -2).
        int c0x = (x - (int) Math.ceil(r)) >> 4, c1x = (x + (int) Math.ceil(r)) >> 4;
        int c0z = (z - (int) Math.ceil(r)) >> 4, c1z = (z + (int) Math.ceil(r)) >> 4;
        java.util.List<long[]> order = new java.util.ArrayList<>();
        for (int cx = c0x; cx <= c1x; cx++) for (int cz = c0z; cz <= c1z; cz++) {
            // nx,nz are the offset from the centre to the chunk's nearest block, found by clamping
            // the centre into the chunk's 16-block span. fx,fz are the offset to its farthest
            // corner.
            double nx = Math.max(cx << 4, Math.min((cx << 4) + 15, x)) - x;
            double nz = Math.max(cz << 4, Math.min((cz << 4) + 15, z)) - z;
            double fx = Math.max(Math.abs((cx << 4) - x), Math.abs((cx << 4) + 15 - x));
            double fz = Math.max(Math.abs((cz << 4) - z), Math.abs((cz << 4) + 15 - z));
            // Drops a chunk if even its nearest block is beyond r, or if even its farthest corner
            // lies inside inner, meaning the chunk sits wholly in the hole. With inner 0 the
            // second test never drops anything.
            if (nx * nx + nz * nz > r * r || fx * fx + fz * fz < inner * inner) continue;
            // The sort key is the squared distance from the centre to the chunk's middle,
            // truncated to long. List.sort is stable, so ties keep the x-then-z loop order.
            double mx = (cx << 4) + 8 - x, mz = (cz << 4) + 8 - z;
            order.add(new long[]{(long) (mx * mx + mz * mz), cx, cz});
        }
        order.sort((a, b) -> Long.compare(a[0], b[0]));
        // The result is flattened as x,z pairs, so callers step their index by 2 and the chunk
        // count is length/2.
        int[] out = new int[order.size() * 2];
        for (int i = 0; i < order.size(); i++) { out[i * 2] = (int) order.get(i)[1]; out[i * 2 + 1] = (int) order.get(i)[2]; }
        return out;
    }

    /**
     * Packs cx into the high 32 bits and cz into the low 32; the mask stops a negative cz from
     * sign-extending over cx. For example cx=1, cz=-1 gives 0x1_FFFF_FFFF, distinct from cx=0,
     * cz=-1, which gives 0xFFFF_FFFF.
     */
    static long chunkKey(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }

    private static BlockState s(Block b) { return b.defaultBlockState(); }

    /** Top block for a biome kind, picked by the hash h in [0,1]. */
    static BlockState top(int k, double h) {
        // Each case splits [0,1] by ascending thresholds. For example, kind 0 with h=0.8 fails
        // h<.7, passes h<.93 and gives crimson nylium. Kind 12 and any unlisted kind use the
        // default mix.
        return switch (k) {
            case 0 -> s(h < .7 ? Blocks.NETHERRACK : h < .93 ? Blocks.CRIMSON_NYLIUM : Blocks.NETHER_WART_BLOCK);
            case 1 -> s(h < .9 ? Blocks.END_STONE : Blocks.END_STONE_BRICKS);
            case 2 -> s(h < .6 ? Blocks.SNOW_BLOCK : h < .95 ? Blocks.PACKED_ICE : Blocks.BLUE_ICE);
            case 3 -> s(h < .5 ? Blocks.BLACKSTONE : h < .92 ? Blocks.BASALT : Blocks.MAGMA_BLOCK);
            case 4 -> s(h < .85 ? Blocks.GRASS_BLOCK : Blocks.MOSS_BLOCK);
            case 5 -> s(h < .9 ? Blocks.SAND : Blocks.SANDSTONE);
            case 6 -> s(Blocks.MYCELIUM);
            case 7 -> s(h < .88 ? Blocks.WARPED_NYLIUM : Blocks.WARPED_WART_BLOCK);
            case 8 -> s(h < .65 ? Blocks.SCULK : Blocks.DEEPSLATE);
            case 9 -> s(h < .55 ? Blocks.RED_SAND : h < .9 ? Blocks.TERRACOTTA : Blocks.RED_SANDSTONE);
            case 10 -> s(h < .75 ? Blocks.CALCITE : Blocks.AMETHYST_BLOCK);
            case 11 -> s(h < .6 ? Blocks.SOUL_SOIL : h < .95 ? Blocks.SOUL_SAND : Blocks.BONE_BLOCK);
            default -> s(h < .55 ? Blocks.COARSE_DIRT : h < .85 ? Blocks.PACKED_MUD : h < .95 ? Blocks.ROOTED_DIRT : Blocks.TERRACOTTA);
        };
    }

    /** Block under the top layer. */
    static BlockState under(int k) {
        // Kinds share under-blocks: the nether kinds 0 and 7 sit on netherrack, and kinds 4 and 6
        // (grass and mycelium tops) sit on dirt. Kind 12 and unknown kinds fall back to coarse
        // dirt.
        return switch (k) {
            case 0, 7 -> s(Blocks.NETHERRACK);
            case 1 -> s(Blocks.END_STONE);
            case 2 -> s(Blocks.PACKED_ICE);
            case 3 -> s(Blocks.BLACKSTONE);
            case 4, 6 -> s(Blocks.DIRT);
            case 5 -> s(Blocks.SANDSTONE);
            case 8 -> s(Blocks.DEEPSLATE);
            case 9 -> s(Blocks.TERRACOTTA);
            case 10 -> s(Blocks.CALCITE);
            case 11 -> s(Blocks.SOUL_SOIL);
            default -> s(Blocks.COARSE_DIRT);
        };
    }

    /** Core block once 3+ deep — stone-ish foundation. */
    static BlockState core(int k) {
        // Only kinds 4, 6 and 12 get a distinct deep block; every other kind keeps its under block
        // all the way down. In this class only Island asks for it, for blocks 3 or more below a
        // surface.
        return switch (k) {
            case 4, 6 -> s(Blocks.STONE);
            case 12 -> s(Blocks.PACKED_MUD);
            default -> under(k);
        };
    }

    /**
     * FERN appears twice, so it takes two of the nine slots in plant's flower index, twice the
     * chance of each flower.
     */
    private static final BlockState[] FLOWERS = {
            s(Blocks.POPPY), s(Blocks.DANDELION), s(Blocks.CORNFLOWER),
            s(Blocks.OXEYE_DAISY), s(Blocks.AZURE_BLUET), s(Blocks.ALLIUM),
            s(Blocks.LILY_OF_THE_VALLEY), s(Blocks.FERN), s(Blocks.FERN)};
    /** Reach of a structure's build area (blocks) in each direction. */
    static final int REACH_SMALL = 8, REACH_BIG = 20;

    /** Surface plant for a biome kind, picked by the hash g in [0,1]; null for none. */
    static BlockState plant(int k, double g) {
        // Null means no plant, so kinds 2, 3 and 8, and any kind outside 0 to 12, get none. For
        // kind 4 the flower index is (int)(g*18) % 9, which spreads the whole g<.5 range over the
        // array: g=0.3 gives 5, an allium, and g=0.45 gives 8, a fern.
        return switch (k) {
            case 0 -> g < .06 ? s(Blocks.CRIMSON_FUNGUS) : g < .2 ? s(Blocks.CRIMSON_ROOTS) : null;
            case 1 -> g < .01 ? s(Blocks.END_ROD) : null;
            case 4 -> g < .50 ? FLOWERS[(int) (g * 2 * FLOWERS.length) % FLOWERS.length]
                    : g < .60 ? s(Blocks.MOSS_CARPET) : null;
            case 5 -> g < .03 ? s(Blocks.DEAD_BUSH) : null;
            case 6 -> g < .08 ? s(Blocks.RED_MUSHROOM) : g < .16 ? s(Blocks.BROWN_MUSHROOM) : null;
            case 7 -> g < .12 ? s(Blocks.WARPED_ROOTS) : g < .18 ? s(Blocks.NETHER_SPROUTS)
                    : g < .22 ? s(Blocks.WARPED_FUNGUS) : null;
            case 9 -> g < .04 ? s(Blocks.DEAD_BUSH) : null;
            case 10 -> g < .04 ? s(Blocks.AMETHYST_CLUSTER) : null;
            case 11 -> g < .02 ? s(Blocks.SOUL_FIRE) : null;
            case 12 -> g < .07 ? s(Blocks.DEAD_BUSH) : null;
            default -> null;
        };
    }

    /** Ground a plant may sit on — never ice or magma. */
    private static boolean plantable(BlockState top) {
        // Tested on the block the plant would stand on, right before a plant is put above it.
        return !top.is(Blocks.PACKED_ICE) && !top.is(Blocks.BLUE_ICE)
                && !top.is(Blocks.MAGMA_BLOCK);
    }

    /** One strike's whole footprint. */
    public static class Patchwork extends TerrainJobs.Job {
        private final Vec3 target;
        private final long seed;
        /**
         * r is the painted radius; craterR only decides when the islands start.
         */
        private final double power, r, craterR;
        private final boolean world;
        private final int cx, cz, chunksPerTick;
        private final int[] chunks; // precomputed wave order (nearest outward), x,z pairs
        /**
         * Index of the next chunk's x in chunks. It moves by 2, and only past chunks that were
         * painted or lie outside the border.
         */
        private int ci;
        /**
         * Patch centres and their biome kinds, indexed together; kindAt returns the kind of the
         * winning centre.
         */
        private final Vec3[] centres = new Vec3[30];
        private final int[] kinds = new int[30];
        /**
         * Reused for every block read and write in this job, so no position is allocated per
         * block.
         */
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        /**
         * Makes sure the 14 islands are added only once.
         */
        private boolean islandsStarted;
        /**
         * Builds and Islands, stepped at the start of each step and removed when they report done.
         */
        private final List<TerrainJobs.Job> subs = new ArrayList<>();
        // deferred structures: each is queued as a Build once every patchwork
        // chunk in its build area has been painted.
        private final int structures;
        /**
         * Selects the larger reach and larger plans, only for world strikes marked rich.
         */
        private final boolean big;
        private final int[] waiting; // chunks left before structure n may build
        /**
         * Maps a chunk key to the structures whose build area includes that chunk; an entry is
         * removed when its chunk is handled.
         */
        private final Map<Long, List<Integer>> byChunk = new HashMap<>();
        /**
         * Count of structures queued so far.
         */
        private int built;

        public Patchwork(Vec3 target, long seed, double power, int spreadTicks, boolean world, boolean rich) {
            this.target = target;
            this.seed = seed;
            this.power = power;
            this.world = world;
            // All 30 patch centres and kinds are fixed up front; kindAt compares every column
            // against all of them.
            for (int i = 0; i < 30; i++) {
                this.centres[i] = MultiverseLayouts.patch(target, seed, i, power, world);
                this.kinds[i] = MultiverseLayouts.kind(seed, i);
            }
            this.r = MultiverseLayouts.chaosRadius(power, world);
            this.craterR = MultiverseLayouts.craterRadius(power, world);
            int fcx = (int) Math.floor(target.x), fcz = (int) Math.floor(target.z);
            this.cx = fcx;
            this.cz = fcz;
            this.chunks = ringChunks(fcx, fcz, 0, this.r);
            // Spreads the chunks over spreadTicks using integer division plus one. For example,
            // 200 chunks over 40 ticks gives 200/40+1 = 6 per call, and a spreadTicks of 0 or less
            // counts as 1.
            this.chunksPerTick = Math.max(1, this.chunks.length / 2 / Math.max(1, spreadTicks) + 1);
            this.big = world && rich;
            this.structures = MultiverseLayouts.structureCount(power, world, rich);
            this.waiting = new int[structures];
            // group patchwork chunks by each structure's build area: a structure
            // is queued once the last of its chunks has been painted.
            Map<Long, Boolean> inJob = new HashMap<>();
            // Set of the chunk keys this job will visit; only the keys matter.
            for (int i = 0; i < chunks.length; i += 2) inJob.put(chunkKey(chunks[i], chunks[i + 1]), true);
            for (int n = 0; n < structures; n++) {
                Vec3 c = MultiverseLayouts.structureSpot(target, seed, n, structures, power, world);
                int reach = big ? REACH_BIG : REACH_SMALL;
                // Chunk span of the square build area reaching reach blocks from the floored spot.
                // For example, spot x=100 with reach 8 covers blocks 92 to 108, which is chunks 5
                // to 6.
                int x0 = ((int) Math.floor(c.x) - reach) >> 4, x1 = ((int) Math.floor(c.x) + reach) >> 4;
                int z0 = ((int) Math.floor(c.z) - reach) >> 4, z1 = ((int) Math.floor(c.z) + reach) >> 4;
                for (int a = x0; a <= x1; a++) for (int b = z0; b <= z1; b++) {
                    long k = chunkKey(a, b);
                    // Only chunks this job visits are counted, so a build area partly outside the
                    // radius waits only for its inside part. One chunk may list several
                    // structures.
                    if (inJob.containsKey(k)) {
                        byChunk.computeIfAbsent(k, q -> new ArrayList<>()).add(n);
                        waiting[n]++;
                    }
                }
            }
            // Structures with no visited chunk in their area have nothing to wait for and are
            // queued at once.
            for (int n = 0; n < structures; n++) if (waiting[n] == 0) queue(n);
        }

        private void queue(int n) {
            // The structure takes the biome kind under its spot and a seed derived from the strike
            // seed and its index. It also gets the strike's y as the reference height for finding
            // ground.
            Vec3 c = MultiverseLayouts.structureSpot(target, seed, n, structures, power, world);
            int kind = kindAt(c.x, c.z);
            subs.add(new Build(kind, big, seed * 31 + n, MultiverseLayouts.structureVariant(seed, n),
                    (int) Math.floor(c.x), (int) Math.floor(c.z), target.y));
            built++;
        }

        /** Number of structures planned for this strike. */
        public int structures() { return structures; }

        private int kindAt(double x, double z) {
            // Picks the nearest patch centre by horizontal distance, plus a per-centre hash times
            // 5, so borders between patches wander instead of running straight. Coordinates are
            // halved first, so the offset changes only every 2 blocks. A centre replaces the best
            // only if strictly closer, so a tie keeps the lower index.
            int best = 0;
            double bd = Double.MAX_VALUE;
            for (int i = 0; i < centres.length; i++) {
                double d = Math.hypot(centres[i].x - x, centres[i].z - z)
                        + TerrainJobs.hash((int) x >> 1, i, (int) z >> 1) * 5.0; // jagged seams
                if (d < bd) { bd = d; best = i; }
            }
            return kinds[best];
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Sub-jobs run before any new chunk is painted, so released structures and islands get
            // first call on the budget. The loop stops as soon as either slot reaches zero.
            for (Iterator<TerrainJobs.Job> it = subs.iterator(); it.hasNext() && budget[0] > 0 && budget[1] > 0; ) {
                if (it.next().step(level, budget)) it.remove();
            }
            int done = 0;
            // chunksPerTick caps how many chunks leave the queue per call, and border-skipped
            // chunks count toward it.
            while (ci < chunks.length && done < chunksPerTick && budget[0] > 0 && budget[1] > 0) {
                int x = chunks[ci], z = chunks[ci + 1];
                int st = ready(level, x, z);
                if (st == WAIT) break; // chunk not ready yet
                if (st == READY) {
                    // When claimSection returns false the loop stops without advancing ci, so the
                    // same chunk is tried first on the next call.
                    if (!TerrainJobs.claimSection()) break;
                    // A started chunk is painted to the end even if a budget slot drops below zero
                    // inside it; the loop test then stops any further chunk.
                    chunk(level, x, z, budget); // NEVER chunks are skipped
                }
                ci += 2;
                done++;
                // NEVER chunks also release their waiting structures, so a build area that crosses
                // the border does not block forever. Build then sees NEVER and ends without
                // building.
                var waiters = byChunk.remove(chunkKey(x, z));
                if (waiters != null) for (int n : waiters) if (--waiting[n] == 0) queue(n);
                if (!islandsStarted) {
                    // Islands start once the wave reaches a chunk whose middle lies more than
                    // craterR+24 blocks from the centre; for example, craterR 16 gives a 40-block
                    // threshold. Otherwise they start after every chunk is handled.
                    double mx = (x << 4) + 8 - cx, mz = (z << 4) + 8 - cz;
                    if (mx * mx + mz * mz > (craterR + 24) * (craterR + 24)) startIslands();
                }
            }
            if (ci >= chunks.length && !islandsStarted) startIslands();
            // done once every chunk is painted and all sub-jobs have finished
            return ci >= chunks.length && subs.isEmpty();
        }

        private void startIslands() {
            islandsStarted = true;
            // Fourteen islands, each told apart only by its index i.
            for (int i = 0; i < 14; i++) subs.add(new Island(target, seed, i, power, world));
        }

        private void chunk(ServerLevel level, int chx, int chz, int[] budget) {
            for (int x = chx << 4; x < (chx << 4) + 16; x++) {
                for (int z = chz << 4; z < (chz << 4) + 16; z++) {
                    double dx = x - cx, dz = z - cz;
                    // Rim chunks are only partly inside the radius. Columns beyond r are skipped
                    // at no cost, and each painted column charges 40 to budget[0].
                    if (dx * dx + dz * dz > r * r) continue;
                    budget[0] -= 40;
                    column(level, x, z, kindAt(x, z), budget);
                }
            }
        }

        private void column(ServerLevel level, int x, int z, int kind, int[] budget) {
            // Starts one below the WORLD_SURFACE height returned by Ground.near, which is given
            // the strike's y as reference.
            int surface = Ground.near(level, x, z, target.y, Heightmap.Types.WORLD_SURFACE) - 1;
            int depth = 0, topY = Integer.MIN_VALUE;
            // from the surface down: clear soft blocks, repaint the first 3 solid
            // or fluid layers as biome turf.
            for (int y = surface; y > surface - 30 && depth < 3 && y >= level.getMinY(); y--) {
                BlockState st = level.getBlockState(pos.set(x, y, z));
                if (st.isAir()) continue;
                // Fluids skip the protection check and are painted over like solid ground, so
                // water and lava at the surface become turf.
                boolean fluid = !st.getFluidState().isEmpty();
                if (!fluid && !TerrainJobs.canBreak(level, pos, st)) break; // protected block
                if (!fluid && (!st.isSolid() || st.is(BlockTags.LEAVES) || st.is(BlockTags.LOGS))) {
                    TerrainJobs.put(level, pos, AIR, FLAGS);
                    budget[1]--;
                    continue;
                }
                // Only the first painted layer gets the hashed top block; the next two get
                // under(kind), so a column gains at most 3 new layers.
                BlockState set = (depth == 0) ? top(kind, TerrainJobs.hash(x, y, z)) : under(kind);
                TerrainJobs.put(level, pos, set, FLAGS);
                budget[1]--;
                if (depth == 0) topY = y;
                depth++;
            }
            // one sparse plant just above the new surface, only into air
            if (topY > Integer.MIN_VALUE && topY + 1 <= level.getMaxY()) {
                // The hash takes the coordinates in a different order than the top-block hash at
                // the same spot.
                BlockState p = plant(kind, TerrainJobs.hash(z, topY, x));
                // The && chain leaves pos at (x,topY+1,z) only when every check passes, which the
                // put below relies on.
                if (p != null && plantable(level.getBlockState(pos.set(x, topY, z)))
                        && level.getBlockState(pos.set(x, topY + 1, z)).isAir()) {
                    TerrainJobs.put(level, pos, p, FLAGS); // pos is already (x,topY+1,z)
                    budget[1]--;
                }
            }
        }
    }

    /** One floating biome island of a tilted, rotated shape above the patch,
     *  filled column by column into air only. Resumable across ticks. */
    public static class Island extends TerrainJobs.Job {
        private final Vec3 target;
        private final long seed;
        private final int i;
        private final double power;
        private final boolean world;
        /**
         * Stays false until begin has run and no chunk under the bounds is WAIT.
         */
        private boolean begun;
        /**
         * Box bounds, plus the x,z cursor of the next column, kept between calls.
         */
        private int x0, x1, y0, y1, z0, z1, x, z;
        private int kind, shape;
        /**
         * Centre, radius, sines and cosines of yaw and both tilts, and floor, the lowest y any
         * island block may take.
         */
        private double gx, gy, gz, r, cosY, sinY, cosX, sinX, cosZ, sinZ, floor;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Island(Vec3 target, long seed, int i, double power, boolean world) {
            this.target = target;
            this.seed = seed;
            this.i = i;
            this.power = power;
            this.world = world;
        }

        void begin() {
            var c = MultiverseLayouts.island(target, seed, i, power, world);
            this.r = MultiverseLayouts.islandRadius(seed, i, power);
            this.kind = MultiverseLayouts.islandKind(seed, i);
            this.shape = MultiverseLayouts.islandShape(seed, i);
            double yaw = MultiverseLayouts.islandYaw(seed, i);
            double tx = MultiverseLayouts.islandTiltX(seed, i);
            double tz = MultiverseLayouts.islandTiltZ(seed, i);
            this.cosY = Math.cos(yaw); this.sinY = Math.sin(yaw);
            this.cosX = Math.cos(tx); this.sinX = Math.sin(tx);
            this.cosZ = Math.cos(tz); this.sinZ = Math.sin(tz);
            this.gx = c.x;
            this.gy = target.y + c.y;
            this.gz = c.z;
            // floor = target.y + 3·power; for example, target.y 64 and power 5 give 79. inside
            // rejects everything below it.
            this.floor = target.y + 3.0 * power;
            // ext = ceil(2.1r) sizes the horizontal box; for example, r=6 gives 13, a box 27
            // blocks wide.
            int ext = (int) Math.ceil(r * 2.1);
            x0 = (int) Math.floor(gx) - ext; x1 = (int) Math.floor(gx) + ext;
            z0 = (int) Math.floor(gz) - ext; z1 = (int) Math.floor(gz) + ext;
            // The vertical range runs from 2.2r below to 0.9r+3 above the centre, clipped at
            // floor.
            y0 = (int) Math.floor(Math.max(floor, gy - r * 2.2));
            y1 = (int) Math.ceil(gy + r * 0.9 + 3);
            x = x0;
            z = z0;
        }

        /** Whether a world point lies inside the island's shape; nothing below `floor`. */
        boolean inside(double wx, double wy, double wz) {
            if (wy < floor) return false;
            // world -> island frame: counter-rotate the two tilts, then yaw
            double dx = wx - gx, dy = wy - gy, dz = wz - gz;
            // Rotates about x by the x tilt, mixing y and z.
            double y1 = dy * cosX + dz * sinX, z1 = -dy * sinX + dz * cosX;
            // Then rotates about z by the z tilt, mixing x with the new y.
            double x2 = dx * cosZ + y1 * sinZ, y2 = -dx * sinZ + y1 * cosZ;
            // Then applies yaw about the vertical. u and w are the island's horizontal axes and v
            // its height, all relative to the centre.
            double u = x2 * cosY + z1 * sinY, w = -x2 * sinY + z1 * cosY, v = y2;
            return switch (shape) {
                case 1 -> { // SPIRE
                    // d is the elliptical distance in radii, stretched 1.6 times along u. At the
                    // axis the top reaches 2 and the underside hangs to -(0.35r+1); for example,
                    // r=10 gives v from -4.5 to 2, thinning to 2 blocks at the rim.
                    double d = Math.sqrt(u * u / (1.6 * 1.6) + w * w) / r;
                    yield d <= 1.0 && v <= 1.0 + (1 - d) && v >= -r * 0.35 * (1 - d * d * d * d) - 1.0;
                }
                case 2 -> { // BINOCULAR: two overlapping rounded lobes
                    // The lobes are centred at u=+0.55r (radius 0.7r) and u=-0.5r (radius 0.6r); a
                    // point counts by whichever lobe it lies deeper in.
                    double d1 = Math.sqrt((u - r * .55) * (u - r * .55) + w * w) / (r * .7);
                    double d2 = Math.sqrt((u + r * .5) * (u + r * .5) + w * w) / (r * .6);
                    double d = Math.min(d1, d2);
                    yield d <= 1.0 && v <= 0.6 + (1 - d) * 1.5 && v >= -(1.0 - d * d) * r * 0.8;
                }
                case 3 -> { // TEARDROP
                    // The underside reaches -1.9r at the centre and tapers quadratically to 0 at
                    // the edge, giving the drop shape.
                    double d = Math.sqrt(u * u + w * w * 1.2) / (r * .8);
                    yield d <= 1.0 && v <= 0.6 + (1 - d) && v >= -(1.0 - d) * (1.0 - d) * r * 1.9;
                }
                default -> { // BLOB with a jagged bottom
                    // An ellipse 1.3r by 0.85r. The position hash lowers the underside by up to
                    // 1.5 blocks, which makes the bottom jagged.
                    double d = Math.sqrt(u * u / (1.3 * 1.3) + w * w / (0.85 * 0.85)) / r;
                    yield d <= 1.0 && v <= 0.6 + (1 - d) * 1.4
                            && v >= -(1.0 - d * d) * r * 0.95 - TerrainJobs.hash((int) wx, 7, (int) wz) * 1.5;
                }
            };
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // begin must run before the chunk wait because the wait needs the bounds. If any chunk
            // is still WAIT, the call returns and begin runs again next time.
            if (!begun) {
                begin();
                int s0x = x0 >> 4, s1x = x1 >> 4, s0z = z0 >> 4, s1z = z1 >> 4;
                for (int a = s0x; a <= s1x; a++) for (int b = s0z; b <= s1z; b++)
                    if (ready(level, a, b) == WAIT) return false;
                begun = true;
            }
            while (x <= x1 && budget[0] > 0 && budget[1] > 0) {
                // Columns in unloaded chunks, such as those outside the border, are skipped whole.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    if (++z > z1) { z = z0; x++; }
                    continue;
                }
                int top = Integer.MIN_VALUE;
                // Scans top-down from y1, capped at maxY-1 so a plant fits above, down to y0 or
                // the world bottom. budget[0] pays one per y tested, and a column is finished once
                // begun because this loop has no budget check.
                for (int y = Math.min(y1, level.getMaxY() + 1 - 2); y >= Math.max(y0, level.getMinY()); y--) {
                    budget[0]--;
                    if (!inside(x + .5, y + .5, z + .5)) continue;
                    // Only air is filled, so existing terrain stays and cuts through the shape.
                    if (!level.getBlockState(pos.set(x, y, z)).isAir()) continue;
                    // top holds the y of the last open surface above, and depth counts from it:
                    // depths 1 and 2 take under, 3 and more take core. Before any open surface is
                    // seen, depth is 0.
                    int depth = (top == Integer.MIN_VALUE) ? 0 : top - y;
                    // A block whose cell above is outside the shape is a surface even partway
                    // down, such as under an overhang, and it restarts the depth count.
                    boolean open = !inside(x + .5, y + 1.5, z + .5); // top block of this span
                    if (open) { top = y; depth = 0; }
                    BlockState st = (depth == 0) ? top(kind, TerrainJobs.hash(x, y, z))
                            : (depth <= 2) ? under(kind) : core(kind);
                    TerrainJobs.put(level, pos, st, FLAGS);
                    budget[1]--;
                    // Plants go only on surface blocks and are tested against the block just
                    // placed.
                    if (open && y + 1 <= level.getMaxY()) {
                        BlockState p = plant(kind, TerrainJobs.hash(z, y, x));
                        if (p != null && plantable(st)
                                && level.getBlockState(pos.set(x, y + 1, z)).isAir()) {
                            TerrainJobs.put(level, pos, p, FLAGS);
                            budget[1]--;
                        }
                    }
                }
                // Advances z first, then x, so the next call resumes at the following column.
                if (++z > z1) { z = z0; x++; }
            }
            return x > x1;
        }
    }

    /** One deferred structure: waits for its build area's chunks, then places
     *  the plan on the live ground, lava last. */
    public static class Build extends TerrainJobs.Job {
        /**
         * Built once the area's chunks are ready, and dropped when the job ends.
         */
        private MultiverseStructures.Plan plan;
        private final int kind, variant;
        private final boolean big;
        private final long seed;
        private final int x, z;
        private final double refY;
        /**
         * Plan entries as parallel arrays of packed plan coordinates and states, sorted by plan y
         * before placing.
         */
        private long[] keys;
        private BlockState[] states;
        /**
         * index -1 means not yet prepared. base is the world y that plan y 0 maps to.
         */
        private int index = -1, base;
        /**
         * Lava positions held back until every other block is placed.
         */
        private final List<int[]> lava = new ArrayList<>();
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Build(int kind, boolean big, long seed, int variant, int x, int z, double refY) {
            this.kind = kind; this.big = big; this.seed = seed; this.variant = variant;
            this.x = x; this.z = z; this.refY = refY;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            if (index < 0) {
                // Checks every chunk of the build square: a single WAIT postpones the job, and a
                // single NEVER drops the structure.
                int rad = big ? REACH_BIG : REACH_SMALL;
                int x0 = (x - rad) >> 4, x1 = (x + rad) >> 4, z0 = (z - rad) >> 4, z1 = (z + rad) >> 4;
                for (int a = x0; a <= x1; a++) for (int b = z0; b <= z1; b++) {
                    int st = ready(level, a, b);
                    if (st == WAIT) return false; // keep waiting
                    if (st == NEVER) return true; // outside border: no structure, the job's done
                }
                plan = MultiverseStructures.build(kind, big, seed, variant);
                // anchor on the live surface at the centre and the plan's corners
                int mid = Ground.near(level, x, z, refY, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
                int low = mid;
                // Bit 0 of k picks min or max x and bit 1 picks min or max z, so k=0..3 visit all
                // four plan corners.
                for (int k = 0; k < 4; k++) {
                    int ex = x + ((k & 1) == 0 ? plan.minX : plan.maxX);
                    int ez = z + ((k & 2) == 0 ? plan.minZ : plan.maxZ);
                    low = Math.min(low, Ground.near(level, ex, ez, refY, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
                }
                // The base follows the lowest corner but sinks at most 2 below the centre ground.
                // For example, centre 70 and lowest corner 66 give max(66,68)=68, so on a steep
                // slope the low side rests on footing.
                base = Math.max(low, mid - 2); // base sits at most 2 below the centre
                // place bottom-up, sorted by plan y
                keys = new long[plan.blocks.size()];
                states = new BlockState[keys.length];
                int n = 0;
                for (var e : plan.blocks.entrySet()) { keys[n] = e.getKey(); states[n++] = e.getValue(); }
                // Arrays.sort on objects is stable, so entries sharing a y keep the map's
                // iteration order.
                Integer[] order = new Integer[n];
                for (int k = 0; k < n; k++) order[k] = k;
                java.util.Arrays.sort(order, (a, b) -> Integer.compare(
                        MultiverseStructures.Plan.ky(keys[a]), MultiverseStructures.Plan.ky(keys[b])));
                long[] k2 = new long[n];
                BlockState[] s2 = new BlockState[n];
                for (int k = 0; k < n; k++) { k2[k] = keys[order[k]]; s2[k] = states[order[k]]; }
                keys = k2;
                states = s2;
                index = 0;
            }
            while (index < keys.length && budget[1] > 0) {
                long k = keys[index];
                BlockState st = states[index++];
                int bx = x + MultiverseStructures.Plan.kx(k), by = base + MultiverseStructures.Plan.ky(k), bz = z + MultiverseStructures.Plan.kz(k);
                // Entries outside the height range or in unloaded chunks are dropped without
                // retry. Entries skipped by continue cost no budget.
                if (by < level.getMinY() + 1 || by >= level.getMaxY()) continue;
                if (!level.hasChunk(bx >> 4, bz >> 4)) continue;
                BlockState now = level.getBlockState(pos.set(bx, by, bz));
                // Protected non-air blocks are left as they are.
                if (!now.isAir() && !TerrainJobs.canBreak(level, pos, now)) continue;
                if (st == null) { // null in the plan: clear to air
                    if (!now.isAir()) TerrainJobs.put(level, pos, AIR, FLAGS);
                } else {
                    // Lava waits in a list so it is placed only after the surrounding blocks.
                    if (st.getFluidState().is(Fluids.LAVA)) { lava.add(new int[]{bx, by, bz}); continue; }
                    TerrainJobs.put(level, pos, st, FLAGS);
                    // foundation: fill up to 8 blocks of footing under the lowest layers
                    if (MultiverseStructures.Plan.ky(k) == plan.minY
                            || MultiverseStructures.Plan.ky(k) == 0) {
                        for (int d = 1; d <= 8; d++) {
                            BlockState under = level.getBlockState(pos.set(bx, by - d, bz));
                            if (under.isSolid() && under.getFluidState().isEmpty()) break; // ground under: done
                            if (!under.isAir() && !TerrainJobs.canBreak(level, pos, under)) break; // protected block
                            TerrainJobs.put(level, pos, plan.footing, FLAGS);
                            budget[1]--;
                        }
                    }
                }
                // Each entry that gets this far costs one, on top of any footing placed under it.
                budget[1]--;
            }
            // Lava and capping run only after all entries are placed, and they finish in this call
            // whatever the budget.
            if (index < keys.length) return false;
            // lava goes in after all other blocks; open neighbours are then capped with footing
            for (int[] p : lava) {
                if (!level.hasChunk(p[0] >> 4, p[2] >> 4)) continue;
                TerrainJobs.put(level, pos.set(p[0], p[1], p[2]), Blocks.LAVA.defaultBlockState(), FLAGS);
                budget[1]--;
            }
            // Four sides and below, but not above, so lava can stay open at the top.
            int[][] around = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, -1, 0}};
            for (int[] p : lava) for (int[] o : around) {
                if (!level.hasChunk((p[0] + o[0]) >> 4, (p[2] + o[2]) >> 4)) continue;
                BlockState n = level.getBlockState(pos.set(p[0] + o[0], p[1] + o[1], p[2] + o[2]));
                // A neighbour is capped only if it is not lava, is either non-solid or holds
                // fluid, and is air or breakable. This seals the lava's outflow with footing.
                if (!n.getFluidState().is(Fluids.LAVA) && (!n.isSolid() || !n.getFluidState().isEmpty())
                        && (n.isAir() || TerrainJobs.canBreak(level, pos, n))) {
                    TerrainJobs.put(level, pos, plan.footing, FLAGS);
                    budget[1]--;
                }
            }
            // Releases the plan and arrays once done.
            plan = null;
            keys = null;
            states = null;
            return true;
        }
    }

    /** Scorched ring [inner,r] around a centre: clears soft blocks off the
     *  surface and blackens the first solid block of each column. Resumable,
     *  walking the ring's chunks nearest first. */
    public static class Scorch extends TerrainJobs.Job {
        private final int cx, cz, chunksPerTick;
        private final double inner, r, refY;
        private final int[] chunks; // precomputed wave order of the [inner,r] ring
        private int ci;
        /**
         * Set by cancel and read only at the start of step.
         */
        private boolean cancelled;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Scorch(Vec3 c, double inner, double r, int spreadTicks) {
            this.cx = (int) Math.floor(c.x);
            this.cz = (int) Math.floor(c.z);
            this.inner = inner;
            this.r = r;
            this.refY = c.y;
            this.chunks = ringChunks(cx, cz, inner, r);
            // Same per-call chunk count as Patchwork, for example 6 for 200 chunks over 40 ticks.
            this.chunksPerTick = Math.max(1, this.chunks.length / 2 / Math.max(1, spreadTicks) + 1);
        }

        /** Stops the job; the next step finishes it without touching the remaining chunks. */
        public void cancel() { cancelled = true; }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            if (cancelled) return true;
            int done = 0;
            // Same chunk walk as Patchwork. WAIT or a false claimSection stops the loop and
            // retries the same chunk next call, and skipped chunks count toward chunksPerTick.
            while (ci < chunks.length && done < chunksPerTick && budget[0] > 0 && budget[1] > 0) {
                int a = chunks[ci], b = chunks[ci + 1];
                int st = ready(level, a, b);
                if (st == WAIT) break; // chunk not ready yet
                if (st == READY) {
                    if (!TerrainJobs.claimSection()) break;
                    for (int x = a << 4; x < (a << 4) + 16; x++)
                        for (int z = b << 4; z < (b << 4) + 16; z++) {
                            // The cast makes the squares double, so they cannot overflow int. Only
                            // columns inside the ring cost 20 from budget[0].
                            double d2 = (double) (x - cx) * (x - cx) + (double) (z - cz) * (z - cz);
                            if (d2 > r * r || d2 < inner * inner) continue;
                            budget[0] -= 20;
                            column(level, x, z, budget);
                        }
                }
                ci += 2; // NEVER: outside the world border, nothing to scorch — skip
                done++;
            }
            return ci >= chunks.length;
        }

        /** From the surface down: leaves, logs, non-solid blocks, ice and snow
         *  are cleared; the first other solid block is scorched (sand kept, dirt
         *  to coarse dirt or magma, anything else sometimes to blackstone or
         *  magma) and the column ends there. Fluids and protected blocks stop it. */
        private void column(ServerLevel level, int x, int z, int[] budget) {
            // Starts on the block under the WORLD_SURFACE height and looks at most 14 blocks down.
            int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
            for (int y = top; y > top - 14 && y >= level.getMinY(); y--) {
                BlockState st = level.getBlockState(pos.set(x, y, z));
                if (st.isAir()) continue;
                // A fluid or protected block ends the column with nothing changed at that depth.
                if (!st.getFluidState().isEmpty() || !TerrainJobs.canBreak(level, pos, st)) return;
                if (st.is(BlockTags.LEAVES) || st.is(BlockTags.LOGS) || !st.isSolid()
                        || st.is(BlockTags.ICE) || st.is(BlockTags.SNOW)) {
                    TerrainJobs.put(level, pos, AIR, FLAGS); // wood burns away; frost melts
                    budget[1]--;
                    continue;
                }
                // For example, dirt with h=0.5 becomes coarse dirt and with h=0.8 stays dirt;
                // stone with h=0.1 becomes blackstone.
                double h = TerrainJobs.hash(x, y, z);
                BlockState out;
                if (st.is(BlockTags.SAND)) out = null;        // sand is kept
                else if (st.is(BlockTags.DIRT)) {
                    out = h < .04 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : h < .7 ? Blocks.COARSE_DIRT.defaultBlockState() : null;
                } else
                    out = h < .03 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : h < .25 ? Blocks.BLACKSTONE.defaultBlockState() : null;
                if (out != null) { TerrainJobs.put(level, pos, out, FLAGS); budget[1]--; }
                // only the first solid block is scorched
                return;
            }
        }
    }

}
