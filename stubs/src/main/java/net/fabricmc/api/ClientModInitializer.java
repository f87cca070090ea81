// Stand-in for the host's net.fabricmc.api.ClientModInitializer.
package net.fabricmc.api;

/** A mod's "client" entry point, run on the client after the main ones. */
public interface ClientModInitializer {
    void onInitializeClient();
}
