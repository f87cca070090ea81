package com.obbevio.astral;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client to server: select this weapon on the held remote. */
public record SelectPayload(int weapon) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SelectPayload> TYPE =
            new CustomPacketPayload.Type<>(AstralOrdnance.id("select"));
    // The weapon id is sent as one unsigned byte.
    public static final StreamCodec<FriendlyByteBuf, SelectPayload> CODEC = StreamCodec.of(
            (buf, p) -> buf.writeByte(p.weapon & 0xFF),
            buf -> new SelectPayload(buf.readUnsignedByte()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
