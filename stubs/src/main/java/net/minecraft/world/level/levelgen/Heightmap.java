// Stand-in for the host's net.minecraft.world.level.levelgen.Heightmap.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Column heights read from the blocks: one above the highest block a type counts. */
public class Heightmap {
    public enum Types {
        /** Any block that is not air. */
        WORLD_SURFACE,
        /** Solid blocks and fluids. */
        MOTION_BLOCKING,
        /** Solid blocks and fluids, leaves left out. */
        MOTION_BLOCKING_NO_LEAVES;

        public boolean counts(BlockState state) {
            return switch (this) {
                case WORLD_SURFACE -> !state.isAir();
                case MOTION_BLOCKING -> state.isSolid() || !state.getFluidState().isEmpty();
                case MOTION_BLOCKING_NO_LEAVES -> (state.isSolid() || !state.getFluidState().isEmpty())
                        && !(state.getBlock() instanceof LeavesBlock);
            };
        }
    }
}
