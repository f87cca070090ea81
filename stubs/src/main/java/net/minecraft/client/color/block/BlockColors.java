// Stand-in for the host's net.minecraft.client.color.block.BlockColors.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The tint sources registered per block, one per tint layer. */
public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public void register(Block block, List<BlockTintSource> layers) {
        sources.put(block, List.copyOf(layers));
    }

    /** The source of tint layer {@code index}, or null when the block has none there. */
    public BlockTintSource getTintSource(BlockState state, int index) {
        List<BlockTintSource> layers = sources.get(state.getBlock());
        return layers == null || index < 0 || index >= layers.size() ? null : layers.get(index);
    }
}
