package com.obbevio.astral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obbevio.astral.AstralNet;
import com.obbevio.astral.AstralOrdnance;
import com.obbevio.astral.FxPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

/**
 * Client subsystem registration for NeoForge: key binds, tick and world-render hooks, HUD layers
 * and disconnect callbacks.
 */
public final class NeoForgeClient {
	private NeoForgeClient() {
	}

	private static final List<KeyMapping> KEYS = new ArrayList<>();
	private static final List<Hud> HUDS = new ArrayList<>();

	public static void init(IEventBus modBus) {
		// The list is read only when the event fires, so keys must be added through key() before
		// then.
		modBus.addListener(RegisterKeyMappingsEvent.class, e -> KEYS.forEach(e::register));
		modBus.addListener(RegisterGuiLayersEvent.class, e -> {
			// Ids come from list position (hud_0, hud_1, ...), and each layer goes above all
			// earlier ones, so later onHud calls draw on top.
			for (int i = 0; i < HUDS.size(); i++) {
				Hud hud = HUDS.get(i);
				e.registerAboveAll(AstralOrdnance.id("hud_" + i), hud::render);
			}
		});

		// Runs after the listeners are added but before their events fire, so its key() and onHud
		// calls are still picked up.
		new AstralClient().onInitializeClient();
	}

	/** Register a key bind (kept in a list; registered when the key mapping event fires). */
	public static KeyMapping key(KeyMapping key) {
		KEYS.add(key);
		return key;
	}

	/** Clientbound FX payloads -> a handler with the Minecraft instance already resolved. */
	public static void onFx(BiConsumer<Minecraft, FxPayload> receiver) {
		// Replaces any earlier receiver, so only the last onFx call is kept.
		AstralNet.FX_RECEIVER = payload -> receiver.accept(Minecraft.getInstance(), payload);
	}

	/** Client end-of-tick. */
	public static void onEndTick(Consumer<Minecraft> tick) {
		NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick.accept(Minecraft.getInstance()));
	}

	public interface Hud {
		void render(GuiGraphics g, DeltaTracker tickCounter);
	}

	/** Everything a world pass needs: the frame's tick counter, pose stack, and camera. */
	public record WorldCtx(DeltaTracker tickCounter, PoseStack matrixStack, Camera camera) {
	}

	/** Runs once per frame after the level is drawn, with a pose stack holding only the inverse
	 * camera rotation (no translation). */
	public static void onWorldRender(Consumer<WorldCtx> render) {
		NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, e -> {
			// The event fires for several stages, so this filter limits the callback to once per
			// frame.
			if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
				return;
			}
			Camera cam = e.getCamera();
			PoseStack ps = new PoseStack();
			// Writes the conjugate into a new quaternion, leaving the camera's rotation untouched;
			// for a unit quaternion the conjugate is the inverse rotation.
			ps.mulPose(cam.rotation().conjugate(new Quaternionf()));
			render.accept(new WorldCtx(e.getPartialTick(), ps, cam));
		});
	}

	public static void onHud(Hud hud) {
		HUDS.add(hud);
	}

	/** Runs when the client logs out: tear down world-scoped client state. */
	public static void onDisconnect(Runnable action) {
		NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> action.run());
	}
}
