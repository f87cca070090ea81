// Stand-in for the host's net.minecraft.world.level.material.Fluids.
package net.minecraft.world.level.material;

/** The fluid kinds. */
public class Fluids {
    public static final Fluid EMPTY = new Fluid("minecraft:empty");
    public static final Fluid WATER = new Fluid("minecraft:water");
    public static final Fluid FLOWING_WATER = new Fluid("minecraft:flowing_water");
    /**
     * Only these four kinds exist here; the game also has flowing lava.
     */
    public static final Fluid LAVA = new Fluid("minecraft:lava");
}
