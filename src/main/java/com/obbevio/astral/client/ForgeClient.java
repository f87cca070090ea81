/*
 * Connects the mod's client code to Forge. init adds key-mapping and GUI-layer registration
 * listeners to the mod bus, then starts AstralClient. The on* methods attach listeners to the
 * global Forge event bus. Keys and HUDs wait in static lists that are read only when their
 * registration events fire, so they must be added before then. FX packets go to a single static
 * receiver in AstralNet.
 */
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
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

import org.joml.Quaternionf;

public final class ForgeClient {
    private ForgeClient() {}

    private static final List<KeyMapping> KEYS = new ArrayList<>();
    private static final List<Hud> HUDS = new ArrayList<>();

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> KEYS.forEach(e::register));
        modBus.addListener((AddGuiOverlayLayersEvent e) -> {
            for (int i = 0; i < HUDS.size(); i++) {
                Hud hud = HUDS.get(i);
                // Layer ids come from list position, so the first HUD added becomes hud_0 and the
                // order of onHud calls fixes each id.
                e.getLayeredDraw().add(AstralOrdnance.id("hud_" + i), hud::render);
            }
        });
        // Client setup starts only after both registration listeners are attached.
        new AstralClient().onInitializeClient();
    }

    // ---- input ----

    public static KeyMapping key(KeyMapping key) { KEYS.add(key); return key; }

    // ---- net ----

    /** Client-bound FX packets. */
    public static void onFx(BiConsumer<Minecraft, FxPayload> receiver) {
        // This assigns one static field, so a later call replaces the earlier receiver rather than
        // adding another.
        AstralNet.FX_RECEIVER = p -> receiver.accept(Minecraft.getInstance(), p);
    }

    // ---- game events ----

    /** Runs at the end of every client tick. */
    public static void onEndTick(Consumer<Minecraft> tick) {
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            // Client tick events fire in both START and END phases, and this filter runs the
            // callback once per tick.
            if (e.phase == TickEvent.Phase.END) tick.accept(Minecraft.getInstance());
        });
    }

    /** Context for world rendering. */
    public record WorldCtx(DeltaTracker tickCounter, PoseStack matrixStack, Camera camera) {}

    /** AFTER_LEVEL hook; the pose stack carries the inverse camera rotation. */
    public static void onWorldRender(Consumer<WorldCtx> render) {
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent e) -> {
            if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
            var cam = e.getCamera();
            // A fresh stack each frame carries no translation, only the rotation applied below.
            var pose = new PoseStack();
            // Conjugating into a new quaternion leaves the camera's own rotation untouched, and
            // for a unit rotation the conjugate is its inverse.
            pose.mulPose(cam.rotation().conjugate(new Quaternionf()));
            render.accept(new WorldCtx(Minecraft.getInstance().getTimer(), pose, cam));
        });
    }

    /** HUD hooks. */
    public interface Hud { void render(GuiGraphics graphics, DeltaTracker tickCounter); }

    public static void onHud(Hud hud) { HUDS.add(hud); }

    /** Disconnect reset. */
    public static void onDisconnect(Runnable action) {
        // Each call adds its own listener, so every registered action runs on logout.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut e) -> action.run());
    }
}
