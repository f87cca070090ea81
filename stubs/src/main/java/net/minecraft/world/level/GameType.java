// Stand-in for the host's net.minecraft.world.level.GameType.
package net.minecraft.world.level;

/** The game modes a player plays in. */
public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
