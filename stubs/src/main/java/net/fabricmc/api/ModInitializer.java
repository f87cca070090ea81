// Stand-in for the host's net.fabricmc.api.ModInitializer.
package net.fabricmc.api;

/** A mod's "main" entry point, run on both sides at start. */
public interface ModInitializer {
    void onInitialize();
}
