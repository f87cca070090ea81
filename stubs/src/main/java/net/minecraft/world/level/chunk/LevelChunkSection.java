// Stand-in for the host's net.minecraft.world.level.chunk.LevelChunkSection.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A 16x16x16 cube of block states. A cube holding one state throughout keeps only that state;
 * the array is made on the first write of a different one.
 */
public class LevelChunkSection {
    public static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private BlockState fill;
    private BlockState[] states;
    private int nonAir;

    public LevelChunkSection(BlockState fill) {
        this.fill = fill;
        this.nonAir = fill.isAir() ? 0 : 4096;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    /** The state at local coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? fill : states[index(x, y, z)];
    }

    /** Writes the state at local coordinates 0..15 and returns the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState was = getBlockState(x, y, z);
        if (was == state) {
            return was;
        }
        if (states == null) {
            states = new BlockState[4096];
            java.util.Arrays.fill(states, fill);
        }
        states[index(x, y, z)] = state;
        if (was.isAir() != state.isAir()) {
            nonAir += state.isAir() ? -1 : 1;
        }
        return was;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }
}
