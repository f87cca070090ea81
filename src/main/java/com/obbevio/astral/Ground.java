package com.obbevio.astral;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Surface lookup that also works in ceiled dimensions: the heightmap where the dimension
 * has no ceiling, otherwise the first solid floor near a reference altitude, found by
 * walking one column.
 */
public final class Ground {
    private Ground() {}

    /**
     * The floor at this column: the heightmap's answer without a ceiling, otherwise the
     * first open block near {@code refY} (walked up if inside rock, down if in air).
     * Falls back to {@code refY} when nothing is found within the walk.
     */
    public static int near(Level level, double x, double z, double refY, Heightmap.Types type) {
        // Floor, not a cast, so negative coordinates map to the right block column, e.g. -0.5 to
        // -1.
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        if (!level.dimensionType().hasCeiling()) {
            // Without a ceiling the heightmap answer is used directly and refY is ignored.
            return level.getHeight(type, ix, iz);
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Clamped one block inside the build limits so the y - 1 and y + 1 probes stay in range.
        int y = Math.max(level.getMinY() + 1, Math.min(level.getMaxY() - 1, (int) Math.floor(refY)));
        if (level.getBlockState(p.set(ix, y, iz)).isSolid()) {
            // The reference point is inside rock: climb to the first open block above.
            for (int i = 0; i < 48 && y < level.getMaxY() - 1; i++) {
                y++;
                if (!level.getBlockState(p.set(ix, y, iz)).isSolid()) return y;
            }
            // The climb gives up after 48 blocks or at the top, returning the unclamped refY.
            return (int) Math.floor(refY);
        }
        // Free air at the reference point: the floor is the first solid face below.
        for (int i = 0; i < 80 && y > level.getMinY() + 1; i++, y--) {
            if (level.getBlockState(p.set(ix, y - 1, iz)).isSolid()) return y;
        }
        // Same fallback as the climb: the unclamped reference altitude.
        return (int) Math.floor(refY);
    }
}
