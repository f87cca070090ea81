/*
 * Carries one weapon effect from server to client as a record with a hand-written codec. The
 * encoder writes weapon, target, direction, seed, power and caster flag in that order, and the
 * decoder must read them back in the same order.
 */
package com.obbevio.astral;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Server to client: play a weapon's effects at a target, along a direction, with a seed and power.
 */
public record FxPayload(WeaponType weapon, Vec3 target, Vec3 dir, long seed,
                        float power, boolean caster) implements CustomPacketPayload {

    public static final Type<FxPayload> TYPE = new Type<>(AstralOrdnance.id("fx"));

    public static final StreamCodec<FriendlyByteBuf, FxPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                // The weapon goes out as one byte, read back unsigned, so ordinals 0..255 survive.
                // Both sides rely on the same WeaponType declaration order.
                buf.writeByte(p.weapon.ordinal());
                buf.writeDouble(p.target.x).writeDouble(p.target.y).writeDouble(p.target.z);
                // Direction is sent as floats, at lower precision than the target's doubles.
                buf.writeFloat((float) p.dir.x).writeFloat((float) p.dir.y).writeFloat((float) p.dir.z);
                buf.writeLong(p.seed);
                buf.writeFloat(p.power);
                buf.writeBoolean(p.caster);
            },
            buf -> new FxPayload(
                    WeaponType.byOrdinal(buf.readUnsignedByte()),
                    new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                    new Vec3(buf.readFloat(), buf.readFloat(), buf.readFloat()),
                    buf.readLong(), buf.readFloat(), buf.readBoolean()));

    /**
     * Returning TYPE ties this payload to its registered codec.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
