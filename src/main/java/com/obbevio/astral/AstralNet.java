/*
 * Registers the mod's two play payloads under one protocol version and wraps sending them in each
 * direction. A serverbound selection updates the sending player's held item. A clientbound effect
 * payload goes to whichever consumer FX_RECEIVER holds when it arrives, so the client must replace
 * the default no-op before effects show.
 */
package com.obbevio.astral;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * All network registration in one place. Serverbound: {@link SelectPayload}.
 * Clientbound: {@link FxPayload}.
 */
public final class AstralNet {
	private static final String PROTOCOL = "1";

	/** Replaced on the client through NeoForgeClient.onFx; a no-op by default. */
	public static Consumer<FxPayload> FX_RECEIVER = payload -> {};

	private AstralNet() {
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar r = event.registrar(PROTOCOL);

		r.playToServer(
				SelectPayload.TYPE,
				SelectPayload.CODEC,
				(payload, ctx) -> {
					// Only a server-side player is acted on; any other context player leaves the
					// selection ignored.
					if (ctx.player() instanceof ServerPlayer player) {
						RemoteItem.selectHeld(player, payload.weapon());
					}
				}
		);

		r.playToClient(
				FxPayload.TYPE,
				FxPayload.CODEC,
				(payload, ctx) -> FX_RECEIVER.accept(payload)
		);
	}

	public static void sendFx(ServerPlayer player, FxPayload payload) {
		PacketDistributor.sendToPlayer(player, payload);
	}

	public static void sendSelect(SelectPayload payload) {
		PacketDistributor.sendToServer(payload);
	}
}
