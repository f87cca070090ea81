// Stand-in for the host's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of the play networking: sends payloads to a player's client and receives the
 * client's payloads, as bytes through {@link Connection}.
 */
public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /** Encodes with the clientbound codec of the payload's type and hands the bytes to the player's client. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        sendTyped(player, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void sendTyped(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        byte[] body = Connection.encode(PayloadTypeRegistry.clientboundPlay().codec(type), (T) payload);
        Connection.sendToClient(player, type.id(), body);
    }

    /** Decodes each arriving payload of this type with its serverbound codec and hands it to the handler. */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                              PlayPayloadHandler<T> handler) {
        Connection.listenOnServer(type.id(), (player, body) -> handler.receive(
                Connection.decode(PayloadTypeRegistry.serverboundPlay().codec(type), body), new Context(player)));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The player a payload came from, and its server. */
    public record Context(ServerPlayer player) {
        public MinecraftServer server() {
            return player.level().getServer();
        }
    }
}
