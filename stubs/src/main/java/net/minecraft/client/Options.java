// Stand-in for the host's net.minecraft.client.Options.
package net.minecraft.client;

/** The player's settings that mods read. */
public class Options {
    /** View distance in chunks. */
    public int renderDistance = 12;

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}
