// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The client's copy of a level. In this stand-in the client runs beside the server in one
 * process, so the copy reads its blocks, heights and entities straight from the server's level,
 * as if every change were synced at once.
 */
public class ClientLevel extends Level {
    private final Level source;

    public ClientLevel(Level source) {
        super(source.dimension(), source.dimensionType(), true, 0L);
        this.source = source;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return source.getBlockState(pos);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return source.getHeight(type, x, z);
    }

    @Override
    public List<Entity> getAllEntities() {
        return source.getAllEntities();
    }

    /** The entities to draw this frame. */
    public Iterable<Entity> entitiesForRendering() {
        return source.getAllEntities();
    }

    /**
     * The brighter of sky and block light at a spot, 0 to 15. Nothing here gives off light, so it
     * is the sky light: 15 at or above the surface, less by one per block below it, down to 0.
     */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        int surface = getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
        return Math.max(0, 15 - Math.max(0, surface - pos.getY()));
    }
}
