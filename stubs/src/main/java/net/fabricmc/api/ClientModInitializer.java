// Stand-in for the host's net.fabricmc.api.ClientModInitializer.
package net.fabricmc.api;

public class ClientModInitializer {
}
