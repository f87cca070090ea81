// Stand-in for the host's net.minecraft.network.protocol.Packet.
package net.minecraft.network.protocol;

/** A packet of the game's own protocol. */
public interface Packet {
}
