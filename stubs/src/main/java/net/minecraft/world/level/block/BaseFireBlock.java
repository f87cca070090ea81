// Stand-in for the host's net.minecraft.world.level.block.BaseFireBlock.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Fire; burns on soul soil and soul sand as soul fire. */
public class BaseFireBlock extends Block {
    public BaseFireBlock(String id, float destroySpeed, int flags) {
        super(id, destroySpeed, flags);
    }

    /** The fire that would burn at pos, picked by the block under it. */
    public static BlockState getState(Level level, BlockPos pos) {
        BlockState under = level.getBlockState(pos.below());
        return under.is(Blocks.SOUL_SOIL) || under.is(Blocks.SOUL_SAND)
                ? Blocks.SOUL_FIRE.defaultBlockState() : Blocks.FIRE.defaultBlockState();
    }
}
