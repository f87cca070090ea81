// Stand-in for the host's net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The codec of each payload type, one registry per direction. */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry("clientbound");
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry("serverbound");

    private final String direction;
    private final Map<Identifier, StreamCodec<? super FriendlyByteBuf, ?>> codecs = new HashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    /** Payloads the server sends to clients. */
    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    /** Payloads clients send to the server. */
    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    /**
     * Returns nothing in this stub, unlike Fabric's register, which hands back the type paired
     * with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalStateException("Payload type " + type.id() + " is already registered " + direction);
        }
    }

    /** The codec registered for a type; throws when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<? super FriendlyByteBuf, T> codec(CustomPacketPayload.Type<T> type) {
        StreamCodec<? super FriendlyByteBuf, ?> codec = codecs.get(type.id());
        if (codec == null) throw new IllegalArgumentException("Payload type " + type.id() + " is not registered " + direction);
        return (StreamCodec<? super FriendlyByteBuf, T>) codec;
    }
}
