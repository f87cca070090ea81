// Stand-in for the host's net.minecraft.client.multiplayer.ClientPacketListener.
package net.minecraft.client.multiplayer;

/** The client's end of its connection to a server. */
public class ClientPacketListener {
}
