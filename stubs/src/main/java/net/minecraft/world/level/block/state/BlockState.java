// Stand-in for the host's net.minecraft.world.level.block.state.BlockState.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

/** One block kind with its property values; Block hands out one shared instance per value set. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block b) {
        return block == b;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(block);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean isSolid() {
        return block.has(Block.SOLID);
    }

    public boolean canBeReplaced() {
        return block.has(Block.REPLACEABLE);
    }

    public boolean ignitedByLava() {
        return block.has(Block.BURNS);
    }

    public boolean hasBlockEntity() {
        return block.has(Block.BLOCK_ENTITY);
    }

    public FluidState getFluidState() {
        return block.getFluid().defaultFluidState();
    }

    /** How hard the block is to break; -1 means it cannot be broken. */
    public float getDestroySpeed(Level level, BlockPos pos) {
        return block.getDestroySpeed();
    }

    /** True when the block's collision fills its whole cell. */
    public boolean isCollisionShapeFullBlock(Level level, BlockPos pos) {
        return block.has(Block.FULL);
    }

    public boolean hasProperty(Property<?> p) {
        return values.containsKey(p);
    }

    /** The state with one property changed. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException(block + " has no property " + p);
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(p, value);
        return block.state(next);
    }

    @Override
    public String toString() {
        return values.isEmpty() ? block.getId() : block.getId() + values;
    }
}
