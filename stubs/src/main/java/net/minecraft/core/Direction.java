// Stand-in for the host's net.minecraft.core.Direction.
package net.minecraft.core;

/** The six faces of a block cell. */
public enum Direction {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    /** The three axes a pillar block may lie along. */
    public enum Axis {
        X, Y, Z
    }
}
