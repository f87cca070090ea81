package com.obbevio.astral.strike;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obbevio.astral.TestHost;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Rules the strikes' terrain jobs and structure plans keep, checked on the stand-in's flat world. */
class StrikeRulesTest {

    /** A level with the chunks around the spawn loaded, as after the first server tick. */
    private static ServerLevel level() {
        MinecraftServer server = TestHost.world();
        server.tickServer();
        return server.overworld();
    }

    /** Runs a job's steps, each with the given block budget, until it reports done. */
    private static void run(TerrainJobs.Job job, ServerLevel level, int blocksPerStep) {
        for (int steps = 0; !job.step(level, new int[] { 400_000, blocksPerStep }); steps++) {
            assertTrue(steps < 10_000, "the job never finished");
        }
    }

    /** Blocks a radius-6 disc job at the spawn changes when each step may place at most blocksPerStep. */
    private static int changed(Supplier<TerrainJobs.Job> job, int blocksPerStep) {
        ServerLevel level = level();
        int before = level.blocksChanged;
        run(job.get(), level, blocksPerStep);
        return level.blocksChanged - before;
    }

    @Test
    void discJobsCutShortByTheBudgetGoOnNextStep() {
        Vec3 spawn = new Vec3(0.5, 65.0, 0.5);
        for (Supplier<TerrainJobs.Job> job : List.<Supplier<TerrainJobs.Job>>of(
                () -> new ValkyrieStrikes.Gilding(spawn, 6.0, 0.3, 0), () -> new SkyFatherStrikes.Fulgurite(spawn, 6.0, 0.3, 0))) {
            int whole = changed(job, 100_000);
            assertTrue(whole > 20, "the job changed " + whole + " blocks");
            assertEquals(whole, changed(job, 3));
        }
    }

    @Test
    void razeDigsNoDeepHoleThroughBedrock() {
        ServerLevel level = level();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // bedrock right under the grass across the band
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                level.setBlock(pos.set(x, 63, z), Blocks.BEDROCK.defaultBlockState(), 2);
            }
        }
        run(new HavocJobs.Raze(new Vec3(0.5, 65.0, 0.5), 2.0, 10.0, 1, 1L), level, 100_000);
        for (int x = -12; x <= 12; x++) {
            for (int z = -12; z <= 12; z++) {
                assertEquals(Blocks.BEDROCK.defaultBlockState(), level.getBlockState(pos.set(x, 63, z)),
                        "bedrock at " + x + ", " + z);
            }
        }
    }

    /** Solid blocks in a box around the spawn, from 40 to 90 high. */
    private static int solid(ServerLevel level) {
        int n = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                for (int y = 40; y <= 90; y++) {
                    if (!level.getBlockState(pos.set(x, y, z)).isAir()) n++;
                }
            }
        }
        return n;
    }

    @Test
    void uprootLiftedLessThanItsDepthMovesTheWholeBowl() {
        ServerLevel level = level();
        int before = solid(level);
        // lifted 3, less than the bowl's 6 deep, so most copies land where originals still stand
        run(new TerrainJobs.Uproot(level, new Vec3(0.5, 64.5, 0.5), 3.0, 6.0, 3.0), level, 100_000);
        assertEquals(before, solid(level), "lifted blocks vanished");
        assertEquals(Blocks.GRASS_BLOCK.defaultBlockState(), level.getBlockState(new BlockPos(0, 67, 0)));
        assertTrue(level.getBlockState(new BlockPos(0, 58, 0)).isAir(), "the bowl's bottom was not emptied");
    }

    @Test
    void geodeClustersStandOnTheOpenFloor() {
        int clusters = 0;
        for (boolean big : new boolean[] { false, true }) {
            for (int variant = 0; variant < 2; variant++) {
                for (long seed = 1; seed <= 5; seed++) {
                    MultiverseStructures.Plan plan = MultiverseStructures.build(10, big, seed, variant);
                    String which = (big ? "big" : "small") + " geode " + variant + ", seed " + seed;
                    for (var e : plan.blocks.entrySet()) {
                        if (e.getValue() != Blocks.AMETHYST_CLUSTER.defaultBlockState()) continue;
                        clusters++;
                        int x = MultiverseStructures.Plan.kx(e.getKey()), y = MultiverseStructures.Plan.ky(e.getKey()),
                                z = MultiverseStructures.Plan.kz(e.getKey());
                        assertNotNull(plan.blocks.get(MultiverseStructures.Plan.key(x, y - 1, z)),
                                which + ": the cluster at " + x + ", " + y + ", " + z + " rests on nothing");
                        // Some neighbour is a spot the plan clears, so the cluster is not walled in.
                        boolean open = false;
                        for (int[] n : new int[][] { { 0, 1, 0 }, { 1, 0, 0 }, { -1, 0, 0 }, { 0, 0, 1 }, { 0, 0, -1 } }) {
                            long k = MultiverseStructures.Plan.key(x + n[0], y + n[1], z + n[2]);
                            open |= plan.blocks.containsKey(k) && plan.blocks.get(k) == null;
                        }
                        assertTrue(open, which + ": the cluster at " + x + ", " + y + ", " + z + " is buried in the shell");
                    }
                }
            }
        }
        assertTrue(clusters > 0, "no geode has a cluster");
    }
}
