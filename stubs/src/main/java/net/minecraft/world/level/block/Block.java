// Stand-in for the host's net.minecraft.world.level.block.Block.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/** A kind of block: its id, its traits and the states it can take. */
public class Block {
    /** Trait flags. SOLID blocks stop movement, FULL ones fill their whole cell. */
    public static final int SOLID = 1, FULL = 2, REPLACEABLE = 4, BURNS = 8, BLOCK_ENTITY = 16;

    private final String id;
    private final float destroySpeed;
    private final int flags;
    private final Fluid fluid;
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    /** A block of the given id ("minecraft:" is added when missing); destroy speed -1 means unbreakable. */
    public Block(String id, float destroySpeed, int flags, Fluid fluid) {
        this.id = id.contains(":") ? id : "minecraft:" + id;
        this.destroySpeed = destroySpeed;
        this.flags = flags;
        this.fluid = fluid;
    }

    public Block(String id, float destroySpeed, int flags) {
        this(id, destroySpeed, flags, Fluids.EMPTY);
    }

    /** Declares a state property with its default value; subclasses call this in their constructor. */
    protected <T extends Comparable<T>> void property(Property<T> p, T value) {
        defaults.put(p, value);
    }

    /** The state with every property at its default. */
    public BlockState defaultBlockState() {
        return state(defaults);
    }

    /** The one shared state for these property values, so states compare with ==. */
    public BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new BlockState(this, v));
    }

    public String getId() {
        return id;
    }

    public boolean has(int flag) {
        return (flags & flag) != 0;
    }

    public float getDestroySpeed() {
        return destroySpeed;
    }

    public Fluid getFluid() {
        return fluid;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
