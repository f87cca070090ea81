// Stand-in for the host's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.
package net.fabricmc.fabric.api.client.networking.v1;

public class ClientPlayNetworking {
}
