// Stand-in for the host's net.minecraft.world.level.Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * A flat world kept in 16x16x16 chunk sections: bedrock at the bottom, stone, three layers of dirt
 * and grass on top. Chunks are generated the first time something reads or writes them; the
 * entities live in one list.
 */
public class Level {
    /** Lowest block y. */
    public static final int MIN_Y = -64;
    /** Number of block layers; the top block is MIN_Y + HEIGHT - 1 = 319. */
    public static final int HEIGHT = 384;
    /** Y of the grass layer; the flat ground's surface is one above. */
    public static final int GRASS_Y = 64;

    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    private final RandomSource random;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new java.util.LinkedHashMap<>();

    /** Count of setBlock calls that changed a block. */
    public int blocksChanged;

    public Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide, long seed) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.clientSide = clientSide;
        this.random = RandomSource.create(seed);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /** The server running this level; none on a client. */
    public MinecraftServer getServer() {
        return null;
    }

    public int getMinY() {
        return MIN_Y;
    }

    /** The highest block y (inclusive). */
    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    public int getSectionsCount() {
        return HEIGHT >> 4;
    }

    public int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (MIN_Y >> 4);
    }

    private boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    // ── chunks ────────────────────────────────────────────────────────

    /** The chunk if it was generated already, else null. */
    public LevelChunk getChunkIfLoaded(int cx, int cz) {
        return chunks.get(ChunkPos.pack(cx, cz));
    }

    /** The chunk, generated as flat ground on first access. */
    public LevelChunk getChunk(int cx, int cz) {
        return chunks.computeIfAbsent(ChunkPos.pack(cx, cz), k -> new LevelChunk(this, new ChunkPos(cx, cz)));
    }

    public boolean hasChunk(int cx, int cz) {
        return chunks.containsKey(ChunkPos.pack(cx, cz));
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public int loadedChunkCount() {
        return chunks.size();
    }

    // ── blocks ────────────────────────────────────────────────────────

    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) {
            return LevelChunkSection.AIR;
        }
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    /** Writes a block; true when the block there changed. The flags are accepted and not used. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) {
            return false;
        }
        BlockState was = getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockState(pos, state);
        if (was == state) {
            return false;
        }
        blocksChanged++;
        return true;
    }

    /** One above the highest block of the column that the heightmap type counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15);
    }

    // ── entities ──────────────────────────────────────────────────────

    /** Puts the entity in this level's list; false if it is already there or removed. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getId())) {
            return false;
        }
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Drops removed entities from the list. */
    protected void forgetRemoved() {
        entities.values().removeIf(Entity::isRemoved);
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities.values()) {
            if (e.getUUID().equals(id)) {
                return e;
            }
        }
        return null;
    }

    /** A copy of every entity of this level, so the caller may add or remove while walking it. */
    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    /** Entities other than {@code except} whose box touches {@code box} and that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && !e.isRemoved() && touches(e.getBoundingBox(), box) && filter.test(e)) {
                out.add(e);
            }
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && !e.isRemoved() && touches(e.getBoundingBox(), box)) {
                T t = type.cast(e);
                if (filter.test(t)) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    private static boolean touches(AABB a, AABB b) {
        return a.minX <= b.maxX && a.maxX >= b.minX && a.minY <= b.maxY && a.maxY >= b.minY
                && a.minZ <= b.maxZ && a.maxZ >= b.minZ;
    }
}
