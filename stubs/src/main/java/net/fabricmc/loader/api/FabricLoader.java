// Stand-in for the host's net.fabricmc.loader.api.FabricLoader.
package net.fabricmc.loader.api;

public class FabricLoader {
}
