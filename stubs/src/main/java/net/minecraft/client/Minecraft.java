// Stand-in for the host's net.minecraft.client.Minecraft.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;

/**
 * The client: the local player and level, the open screen, settings, window and font. The host's
 * loop is here as plain calls: {@link #tick} runs one client tick and {@link #render} draws one
 * frame, returning what the world pass was given and the painted GUI.
 */
public class Minecraft {
    private static Minecraft instance;

    public ClientLevel level;
    public Player player;
    public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();

    private final Window window = new Window();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final ResourceManager resourceManager = new ResourceManager();
    private final ClientPacketListener connection = new ClientPacketListener();
    private MinecraftServer singleplayerServer;

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    /** The same tracker under its older name. */
    public DeltaTracker getTimer() {
        return deltaTracker;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Enters a world: the client's level and its player, and the server when it runs in this process. */
    public void joinWorld(ClientLevel level, Player player, MinecraftServer singleplayerServer) {
        this.level = level;
        this.player = player;
        this.singleplayerServer = singleplayerServer;
    }

    /**
     * Opens a new single-player world as the host does: its server starts, the local player joins
     * it at (x, y, z), and the client connects and enters the level. Returns the server.
     */
    public MinecraftServer openSingleplayer(long seed, double x, double y, double z) {
        MinecraftServer server = new MinecraftServer(seed);
        server.start();
        ServerPlayer joined = server.join(server.overworld(), x, y, z);
        Connection.connect(joined);
        joinWorld(new ClientLevel(server.overworld()), joined, server);
        return server;
    }

    /** Leaves the world: tells the disconnect listeners, closes the connection, then drops level, player and screen. */
    public void disconnect() {
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        Connection.disconnect();
        level = null;
        player = null;
        singleplayerServer = null;
        setScreen(null);
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    /** The game pauses only in single player, and only behind a screen that pauses. */
    public boolean isPaused() {
        return singleplayerServer != null && screen != null && screen.isPauseScreen();
    }

    /** Opens a screen sized to the window, or closes the open one with null. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    /** Runs a task on the client thread; the stand-in has only one thread, so it runs at once. */
    public void execute(Runnable task) {
        task.run();
    }

    /** One client tick: the end-of-tick listeners run. */
    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /**
     * Draws one frame {@code partial} of the way to the next tick. With a level, the camera is put
     * at the player's eyes, the level render listeners submit into a fresh collector and the HUD
     * layers paint; then the open screen paints over them with the pointer at (mouseX, mouseY).
     */
    public Frame render(float partial, int mouseX, int mouseY) {
        deltaTracker.setPartialTick(partial);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        GuiGraphicsExtractor gui = new GuiGraphicsExtractor(window.getGuiScaledWidth(), window.getGuiScaledHeight(),
                window.getGuiScale());
        if (level != null) {
            Camera camera = gameRenderer.getMainCamera();
            camera.update(deltaTracker);
            LevelRenderState state = new LevelRenderState();
            state.cameraRenderState.pos = camera.position();
            // The world is drawn camera-relative, so the pose only turns it against the camera.
            PoseStack pose = new PoseStack();
            pose.mulPose(new Quaternionf(camera.rotation()).conjugate());
            LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext(collector, pose, state));
            HudElementRegistry.render(gui, deltaTracker);
        }
        if (screen != null) screen.extractRenderState(gui, mouseX, mouseY, partial);
        return new Frame(collector, gui);
    }

    /** What one frame drew: the world pass's collector and the painted GUI. */
    public record Frame(SubmitNodeCollector world, GuiGraphicsExtractor gui) {
    }
}
