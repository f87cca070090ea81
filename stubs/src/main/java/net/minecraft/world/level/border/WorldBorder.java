// Stand-in for the host's net.minecraft.world.level.border.WorldBorder.
package net.minecraft.world.level.border;

/** A square border around a centre; positions outside it are out of the world. */
public class WorldBorder {
    private final double centerX = 0;
    private final double centerZ = 0;
    private final double size = 5.9999968E7;

    public boolean isWithinBounds(double x, double z) {
        double half = size / 2;
        return x >= centerX - half && x < centerX + half && z >= centerZ - half && z < centerZ + half;
    }
}
