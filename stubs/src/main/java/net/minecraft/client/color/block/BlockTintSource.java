// Stand-in for the host's net.minecraft.client.color.block.BlockTintSource.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Gives one tint layer of a block its colour (0xRRGGBB, or -1 for none). */
public interface BlockTintSource {
    /** The colour away from any world. */
    int color(BlockState state);

    /** The colour at a place in a world; by default the same as away from it. */
    default int colorInWorld(BlockState state, Level level, BlockPos pos) {
        return color(state);
    }
}
