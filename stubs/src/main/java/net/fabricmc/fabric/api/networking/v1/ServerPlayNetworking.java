// Stand-in for the host's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.
package net.fabricmc.fabric.api.networking.v1;

public class ServerPlayNetworking {
}
