// Stand-in for the host's net.minecraft.world.level.Level.
package net.minecraft.world.level;

public class Level {
}
