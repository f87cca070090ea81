// Stand-in for the host's net.minecraft.world.entity.player.Abilities.
package net.minecraft.world.entity.player;

/** What a player may do: build instantly (creative), fly, and whether it flies now. */
public class Abilities {
    public boolean instabuild;
    public boolean mayfly;
    public boolean flying;
}
