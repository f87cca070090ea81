// Stand-in for the host's net.neoforged.neoforge.network.PacketDistributor.
package net.neoforged.neoforge.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Sends payloads, encoded with the codec they were registered with. */
public final class PacketDistributor {
    private PacketDistributor() {}

    /**
     * Takes a single payload, unlike NeoForge, whose sendToPlayer also accepts further payloads
     * after the first.
     */
    public static <T extends CustomPacketPayload> void sendToPlayer(ServerPlayer player, T payload) {
        Connection.sendToClient(player, payload.type().id(), Connection.encode(PayloadRegistrar.codec(payload, false), payload));
    }

    public static <T extends CustomPacketPayload> void sendToServer(T payload) {
        Connection.sendToServer(payload.type().id(), Connection.encode(PayloadRegistrar.codec(payload, true), payload));
    }
}
