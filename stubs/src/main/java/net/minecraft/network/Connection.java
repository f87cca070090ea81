// Stand-in for the host's net.minecraft.network.Connection.
package net.minecraft.network;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The in-memory link between the server and the one local client. Payloads cross as bytes: the sender encodes with its codec, the link hands the bytes at once to
 * the receiver registered for the payload's id on the other side, which decodes them. Only the
 * player that joined through {@link #connect} has a client; payloads sent to other players are
 * dropped, and nothing goes to the server before a player joins.
 */
public final class Connection {
    private Connection() {}

    private static final Map<Identifier, Consumer<byte[]>> CLIENT_RECEIVERS = new HashMap<>();
    private static final Map<Identifier, BiConsumer<ServerPlayer, byte[]>> SERVER_RECEIVERS = new HashMap<>();
    private static ServerPlayer player;
    private static int toClient;
    private static int toServer;

    /** The local client joins as this server player. */
    public static void connect(ServerPlayer serverPlayer) {
        player = serverPlayer;
    }

    public static void disconnect() {
        player = null;
    }

    /** The server player of the local client, or null before it joins. */
    public static ServerPlayer player() {
        return player;
    }

    public static void listenOnClient(Identifier type, Consumer<byte[]> receiver) {
        CLIENT_RECEIVERS.put(type, receiver);
    }

    public static void listenOnServer(Identifier type, BiConsumer<ServerPlayer, byte[]> receiver) {
        SERVER_RECEIVERS.put(type, receiver);
    }

    /** Sends to a player's client; false when the player has no client or it has no receiver. */
    public static boolean sendToClient(ServerPlayer to, Identifier type, byte[] body) {
        Consumer<byte[]> receiver = CLIENT_RECEIVERS.get(type);
        if (to == null || to != player || receiver == null) return false;
        toClient++;
        receiver.accept(body);
        return true;
    }

    /** Sends from the local client to the server; false before a player joins or without a receiver. */
    public static boolean sendToServer(Identifier type, byte[] body) {
        BiConsumer<ServerPlayer, byte[]> receiver = SERVER_RECEIVERS.get(type);
        if (player == null || receiver == null) return false;
        toServer++;
        receiver.accept(player, body);
        return true;
    }

    /** How many payloads were delivered to the client. */
    public static int sentToClient() {
        return toClient;
    }

    /** How many payloads were delivered to the server. */
    public static int sentToServer() {
        return toServer;
    }

    public static <T> byte[] encode(StreamCodec<? super FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        return ByteBufUtil.getBytes(buf.unwrap());
    }

    /** Decodes a payload; every byte must be read. */
    public static <T> T decode(StreamCodec<? super FriendlyByteBuf, T> codec, byte[] body) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(body));
        T value = codec.decode(buf);
        if (buf.unwrap().isReadable()) {
            throw new IllegalStateException(buf.unwrap().readableBytes() + " bytes left after decoding " + value);
        }
        return value;
    }
}
