package com.obbevio.astral.strike;

import com.obbevio.astral.Ground;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Builders for the strike "havoc": lists of terrain jobs (crater, blast, cleared band, cracks and
 * rubble) assembled from {@link TerrainJobs}.
 */
public final class HavocJobs {
    private static final int FLAGS = 50;
    private HavocJobs() {}

    /**
     * A ruined battlefield: a central crater ({@link TerrainJobs.Ellipsoid}), scorched ground
     * ({@link TerrainJobs.Blast}), a cleared band ({@link Raze}) when {@code raze} exceeds the crater,
     * cracks ({@link TerrainJobs.BurnLine}) running outward, and scattered rubble ({@link #strew}).
     * {@code seed} shapes the cracks' bearings and the rubble.
     */
    public static List<TerrainJobs.Job> ruin(ServerLevel level, Vec3 center, double crater, double deep,
                                             double scorch, double flat, double raze, int cracks, int lumps, long seed, int spread) {
        List<TerrainJobs.Job> out = new ArrayList<>();
        out.add(new TerrainJobs.Ellipsoid(level, center, crater, deep, true));
        // The blast starts at 95% of the crater radius, so it overlaps the crater rim slightly and
        // leaves no unscorched ring between them.
        out.add(new TerrainJobs.Blast(center, crater * 0.95, scorch, flat, spread));

        // A cleared band is added only when it would reach past the crater; otherwise the band
        // between crater and raze would be empty.
        if (raze > crater) out.add(new Raze(center, crater, raze, spread, seed));

        // cracks: radiating bearings keyed off the seed + index
        for (int i = 0; i < cracks; i++) {
            double[] parts = crack(seed, i, cracks, crater, scorch);
            double a = parts[0];
            double b = parts[1];
            double far = parts[2];
            // The bend point sits halfway between the rim and the crack's end, e.g. crater 10 and
            // far 20 give near 15.
            double near = crater + (far - crater) * 0.5;
            // Cracks start at 92% of the crater radius, just inside the rim, so they join the
            // crater.
            Vec3 p0 = center.add(Math.cos(a) * crater * 0.92, 0, Math.sin(a) * crater * 0.92);
            Vec3 p1 = center.add(Math.cos(a + b * 0.4) * near, 0, Math.sin(a + b * 0.4) * near);
            Vec3 p2 = center.add(Math.cos(a + b) * far, 0, Math.sin(a + b) * far);
            // Trench width is 9% of the crater radius but at least 2, e.g. crater 30 gives 2.7.
            double trench = Math.max(2.0, crater * 0.09);
            // Depth is 12% of the crater radius, clamped to 3..8, e.g. crater 50 gives 6.
            int depth = (int) Math.max(3, Math.min(8, crater * 0.12));
            out.add(new TerrainJobs.BurnLine(p0, p1, trench, depth, spread / 2 + 4));
            // The outer segment is 70% as wide and 2 shallower, but never less than 2 deep.
            out.add(new TerrainJobs.BurnLine(p1, p2, trench * 0.7, Math.max(2, depth - 2), spread / 2 + 4));
        }

        if (lumps > 0) out.add(strew(center, crater, scorch, lumps, seed));

        return out;
    }

    /**
     * Bearing, end-bend and reach for crack {@code i} of {@code n}, the same values {@link #ruin}
     * draws from the seed.
     */
    public static double[] crack(long seed, int i, int n, double crater, double scorch) {
        // Each crack's values depend only on seed and index, so callers of this public method get
        // the same geometry that ruin builds. Changing the order of the nextDouble calls changes
        // every crack for a given seed.
        Random rnd = new Random(seed * 31L + 7L + i * 1013L);
        // Each crack gets its own 2π/n sector, jittered across its first 60%. With n 4 and i 1, a
        // lies between 0.5π and 0.8π. Math.max guards n of 0.
        double a = (i + rnd.nextDouble() * 0.6) * Math.PI * 2 / Math.max(1, n);
        // The reach lands 45% to 85% of the way from crater to scorch, e.g. crater 10 and scorch
        // 30 give 19 to 27.
        double far = crater + (scorch - crater) * (0.45 + 0.4 * rnd.nextDouble());
        // The end-bend lies in [-0.25, 0.25) radians.
        double b = (rnd.nextDouble() - 0.5) * 0.5;
        return new double[]{a, b, far};
    }

    /**
     * A smaller "pit": just the {@link TerrainJobs.Ellipsoid crater}, a compact scorched blast and
     * optional rubble.
     */
    public static List<TerrainJobs.Job> pit(ServerLevel level, Vec3 center, double crater, double deep,
                                            double scorch, int lumps, long seed) {
        List<TerrainJobs.Job> out = new ArrayList<>();
        out.add(new TerrainJobs.Ellipsoid(level, center, crater, deep, true));
        out.add(new TerrainJobs.Blast(center, crater * 0.9, scorch, scorch * 1.15, 6));
        if (lumps > 0) out.add(strew(center, crater, scorch, lumps, seed));
        return out;
    }

    /**
     * Cobblestone is listed twice, so it is picked twice as often.
     */
    private static BlockState[] rubble() {
        return new BlockState[]{Blocks.COBBLESTONE.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
                Blocks.GRAVEL.defaultBlockState(), Blocks.COARSE_DIRT.defaultBlockState(),
                Blocks.BLACKSTONE.defaultBlockState(), Blocks.MOSSY_COBBLESTONE.defaultBlockState(),
                Blocks.COBBLED_DEEPSLATE.defaultBlockState(), Blocks.MAGMA_BLOCK.defaultBlockState()};
    }

    /**
     * A scatter of small rubble heaps beyond the crater, denser near it ({@code u^2} falloff), with
     * an occasional fire beside the larger heaps. Columns are chunk-ordered and visited once.
     */
    public static TerrainJobs.Job strew(Vec3 center, double crater, double reach, int lumps, long seed) {
        BlockState[] RUBBLE = rubble();
        Random rnd = new Random(seed * 97L + 13L);
        List<int[]> cols = new ArrayList<>();
        for (int i = 0; i < lumps; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double u = rnd.nextDouble();
            // The distance runs from just outside the crater (102%) to reach. Squaring u pulls
            // heaps inward: u 0.5 lands a quarter of the way out.
            double d = crater * 1.02 + (reach - crater) * u * u; // denser near the crater
            // col[2] is the heap size minus one (0..3). col[3] is the starting rubble index.
            cols.add(new int[]{(int) Math.floor(center.x + Math.cos(a) * d), (int) Math.floor(center.z + Math.sin(a) * d), rnd.nextInt(4), rnd.nextInt(RUBBLE.length)});
        }
        TerrainJobs.chunkOrder(cols, col -> 0, 1);

        double refY = center.y;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        return new TerrainJobs.Each(cols, (level, col) -> {
            int x = col[0], z = col[1];
            int y = Ground.near(level, x, z, refY, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
            // The margins keep the y+1 placement and the y-1 read inside the world height.
            if (y > level.getMaxY() - 3 || y <= level.getMinY() + 1) return;
            BlockState ground = level.getBlockState(pos.set(x, y - 1, z));
            if (!ground.isSolid()) return;
            int n = col[2];
            // Block k goes at the column (k 0), east (k 1), south (k 2), or west and one up (k 3).
            for (int k = 0; k <= n; k++) {
                int dx = k == 1 ? 1 : k == 3 ? -1 : 0, dz = k == 2 ? 1 : 0, dy = k == 3 ? 1 : 0;
                if (!TerrainJobs.loadedNow(level, x + dx, z + dz)) continue;
                pos.set(x + dx, y + dy, z + dz);
                BlockState was = level.getBlockState(pos);
                if (was.isAir() || was.canBeReplaced()) {
                    // Stepping by 3 through the 8 materials gives each block of a heap a different
                    // material.
                    TerrainJobs.put(level, pos, RUBBLE[(col[3] + k * 3) % RUBBLE.length], FLAGS);
                }
            }
            // Fire is placed only beside heaps of three or more blocks, on the diagonal neighbour.
            if (n >= 2 && TerrainJobs.sidesLoaded(level, x - 1, z - 1)) {
                pos.set(x - 1, y, z - 1);
                if (level.getBlockState(pos).isAir() && level.getBlockState(pos.below()).isSolid()) {
                    TerrainJobs.put(level, pos, BaseFireBlock.getState(level, pos), FLAGS);
                }
            }
        });
    }

    /**
     * Clears the band between {@code inner} and {@code r} around the strike, a few columns per tick.
     * Each column is cut down from the surface to a height that rises toward the outer edge, then
     * leaves, logs and non-solid blocks below are removed until solid ground. The floor is then
     * randomly holed (with churned rubble and occasional magma beneath) or set on fire.
     */
    public static final class Raze extends TerrainJobs.Job {
        // blocks laid under a hole
        private static final BlockState[] CHURN = {Blocks.COARSE_DIRT.defaultBlockState(), Blocks.GRAVEL.defaultBlockState(),
                Blocks.COARSE_DIRT.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
                Blocks.BLACKSTONE.defaultBlockState(), Blocks.COARSE_DIRT.defaultBlockState()};

        private final List<int[]> columns;
        private final double refY, inner, r;
        private final int perTick;
        private final long salt;

        private int index;
        /**
         * The sentinel matches no real chunk, so the first column always takes a claim.
         */
        private long chunk = Long.MIN_VALUE;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        public Raze(Vec3 c, double inner, double r, int spreadTicks, long seed) {
            this.refY = c.y;
            this.inner = inner;
            this.r = r;
            this.salt = seed & 0xFFFFL;
            this.columns = new ArrayList<>();
            int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z), ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++)
                for (int dz = -ir; dz <= ir; dz++) {
                    int d2 = dx * dx + dz * dz;
                    if (d2 > r * r || d2 < inner * inner) continue;
                    columns.add(new int[]{cx + dx, cz + dz, d2});
                }
            TerrainJobs.chunkOrder(columns, col -> Math.sqrt(col[2]), 24.0);
            // Adding 1 makes the band finish within spreadTicks, e.g. 1000 columns over 40 ticks
            // gives 26 per tick.
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            while (index < columns.size() && done < perTick && budget[1] > 0 && TerrainJobs.ready(level, columns, index)) {
                int[] col = columns.get(index);
                long ch = TerrainJobs.chunkOf(col[0], col[1]);
                // A claim is taken once per chunk change. If it is refused, the loop stops before
                // consuming the column, so the column is retried on the next step.
                if (ch != chunk) {
                    if (!TerrainJobs.claimSection()) break;
                    chunk = ch;
                }
                // The index advances before the column is cut, so each column runs at most once.
                index++;
                done++;
                // f is 0 at the inner edge and 1 at the outer edge. The divisor of at least 1
                // keeps thin bands from blowing up f.
                double f = (Math.sqrt(col[2]) - inner) / Math.max(1.0, r - inner);
                column(level, col[0], col[1], f, budget);
            }
            return index >= columns.size();
        }

        private void column(ServerLevel level, int x, int z, double f, int[] budget) {
            int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
            // The cut rises from refY+2 at the inner edge to refY+16 at the outer edge. With refY
            // 64 and f 0.5, the cut is floor(70.95), which is 70.
            int cut = (int) Math.floor(refY + 2 + 14 * Math.pow(Math.max(0, f), 1.5));
            int minY = level.getMinY() + 1, y = top;
            // clear everything breakable above the cut height (at most 48 blocks)
            while (y > cut && y > top - 48 && y > minY) {
                budget[0]--;
                BlockState state = level.getBlockState(pos.set(x, y, z));
                if (!state.isAir() && state.getFluidState().isEmpty() && TerrainJobs.canBreak(level, pos, state)) {
                    TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                    budget[1]--;
                }
                y--;
            }
            // below the cut, strip leaves, logs and non-solid blocks down to solid ground
            for (int k = 0; k < 24 && y > minY; k++, y--) {
                budget[0]--;
                BlockState state = level.getBlockState(pos.set(x, y, z));
                if (state.isAir()) continue;
                // Fluids and unbreakable blocks end the column with no hole or fire.
                if (!state.getFluidState().isEmpty() || !TerrainJobs.canBreak(level, pos, state)) return;
                if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || !state.isSolid()) {
                    TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                    budget[1]--;
                } else break;
            }
            if (y <= minY) return;
            double h = TerrainJobs.hash(x + (int) salt, y, z);
            // The hole chance falls from 0.70 at the inner edge to 0.08 at the outer edge.
            double share = 0.62 * (1 - f) + 0.08;
            if (h < share) {
                TerrainJobs.put(level, pos.set(x, y, z), TerrainJobs.AIR, FLAGS); // the hole
                budget[1]--;
                BlockState under = level.getBlockState(pos.set(x, y - 1, z));
                if (under.isSolid() && TerrainJobs.canBreak(level, pos, under)) {
                    // This hash swaps x and z, so the churn material varies independently of h.
                    TerrainJobs.put(level, pos, CHURN[(int) (TerrainJobs.hash(z, y, x + (int) salt) * CHURN.length) % CHURN.length], FLAGS); // churned floor
                    budget[1]--;
                }
                // Deep holes occur only in the inner half of the band, for a quarter of its holes.
                if (h < share * 0.25 && f < 0.5 && (under.isAir() || (under.getFluidState().isEmpty()
                        && TerrainJobs.canBreak(level, pos.set(x, y - 1, z), under)))) { // a deeper hole with magma at its bottom
                    TerrainJobs.put(level, pos.set(x, y - 1, z), TerrainJobs.AIR, FLAGS);
                    BlockState below = level.getBlockState(pos.set(x, y - 2, z));
                    if (below.isSolid() && TerrainJobs.canBreak(level, pos, below)) {
                        TerrainJobs.put(level, pos, Blocks.MAGMA_BLOCK.defaultBlockState(), FLAGS);
                    }
                    budget[1] -= 2;
                }
            } else if (TerrainJobs.hash(z + 5, y, x) < 0.05 * (1 - f)
                    && y + 1 <= level.getMaxY() && TerrainJobs.sidesLoaded(level, x, z)) {
                pos.set(x, y + 1, z);
                if (level.getBlockState(pos).isAir()) {
                    TerrainJobs.put(level, pos, BaseFireBlock.getState(level, pos), FLAGS); // smoldering
                    budget[1]--;
                }
            }
        }
    }
}
