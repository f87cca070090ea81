// Stand-in for the host's net.minecraft.world.level.chunk.LevelChunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/** A 16 wide column of sections, generated flat: bedrock, stone, three dirt layers, grass. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.getSectionsCount()];
        int minY = level.getMinY();
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
        for (int i = 0; i < sections.length; i++) {
            int y0 = minY + (i << 4);
            // Cubes wholly inside the stone or wholly above the grass hold one state; the cubes
            // with the bedrock floor or the dirt and grass are filled layer by layer.
            if (y0 > minY && y0 + 15 < Level.GRASS_Y - 3) {
                sections[i] = new LevelChunkSection(stone);
                continue;
            }
            sections[i] = new LevelChunkSection(LevelChunkSection.AIR);
            for (int y = y0; y < y0 + 16 && y <= Level.GRASS_Y; y++) {
                BlockState layer = y == minY ? bedrock : y < Level.GRASS_Y - 3 ? stone : y < Level.GRASS_Y ? dirt : grass;
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        sections[i].setBlockState(x, y - y0, z, layer);
                    }
                }
            }
        }
    }

    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunkSection getSection(int index) {
        return sections[index];
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    private LevelChunkSection sectionAt(int y) {
        return sections[(y - level.getMinY()) >> 4];
    }

    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (y < level.getMinY() || y > level.getMaxY()) {
            return LevelChunkSection.AIR;
        }
        return sectionAt(y).getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    /** Writes a block and returns the one it replaced. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        int y = pos.getY();
        return sectionAt(y).setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
    }

    /** One above the highest block in local column x, z that the type counts; the bottom if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int i = sections.length - 1; i >= 0; i--) {
            LevelChunkSection s = sections[i];
            if (s.hasOnlyAir()) {
                continue;
            }
            for (int ly = 15; ly >= 0; ly--) {
                if (type.counts(s.getBlockState(x, ly, z))) {
                    return level.getMinY() + (i << 4) + ly + 1;
                }
            }
        }
        return level.getMinY();
    }
}
