// Stand-in for the host's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

/**
 * Client side of the play networking: receives the server's payloads and sends the client's,
 * as bytes through {@link Connection}.
 */
public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** Decodes each arriving payload of this type with its clientbound codec and hands it to the handler. */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                              PlayPayloadHandler<T> handler) {
        Connection.listenOnClient(type.id(), body -> handler.receive(
                Connection.decode(PayloadTypeRegistry.clientboundPlay().codec(type), body),
                new Context(Minecraft.getInstance())));
    }

    /** Encodes with the serverbound codec of the payload's type and hands the bytes to the server. */
    public static void send(CustomPacketPayload payload) {
        sendTyped(payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void sendTyped(CustomPacketPayload payload) {
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        Connection.sendToServer(type.id(), Connection.encode(PayloadTypeRegistry.serverboundPlay().codec(type), (T) payload));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The client a payload arrived at. */
    public record Context(Minecraft client) {
        public Player player() {
            return client.player;
        }
    }
}
