// Stand-in for the host's net.fabricmc.api.ModInitializer.
package net.fabricmc.api;

public class ModInitializer {
}
