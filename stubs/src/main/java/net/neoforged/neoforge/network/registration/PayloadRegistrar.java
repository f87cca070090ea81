// Stand-in for the host's net.neoforged.neoforge.network.registration.PayloadRegistrar.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/**
 * Registers payload types of one protocol version with their codec and the handler on the
 * receiving side; payloads cross as bytes through {@link Connection}.
 */
public class PayloadRegistrar {
    private static final Map<Identifier, StreamCodec<? super FriendlyByteBuf, ?>> TO_SERVER = new HashMap<>();
    private static final Map<Identifier, StreamCodec<? super FriendlyByteBuf, ?>> TO_CLIENT = new HashMap<>();

    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, Handler<T> handler) {
        TO_SERVER.put(type.id(), codec);
        Connection.listenOnServer(type.id(), (player, body) -> handler.handle(Connection.decode(codec, body), () -> player));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, Handler<T> handler) {
        TO_CLIENT.put(type.id(), codec);
        Connection.listenOnClient(type.id(), body -> handler.handle(Connection.decode(codec, body), Connection::player));
        return this;
    }

    /** The codec a payload type was registered with for a direction; throws when there is none. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> StreamCodec<? super FriendlyByteBuf, T> codec(T payload, boolean toServer) {
        StreamCodec<? super FriendlyByteBuf, ?> codec = (toServer ? TO_SERVER : TO_CLIENT).get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered");
        return (StreamCodec<? super FriendlyByteBuf, T>) codec;
    }

    /** Handles one arrived payload. */
    public interface Handler<T> {
        void handle(T payload, Context context);
    }

    /** Where a payload arrived: the player it concerns. */
    public interface Context {
        Player player();
    }
}
