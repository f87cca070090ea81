// Stand-in for the host's net.minecraft.server.MinecraftServer.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Queue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * A single-player server with one flat overworld. {@link #start} and {@link #stop} fire the
 * lifecycle events; {@link #tickServer} runs the tasks handed to {@link #execute}, advances the
 * clocks and ticks the level, then fires the end-of-level-tick event.
 */
public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final ServerClockManager clockManager = new ServerClockManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final ServerLevel overworld;

    public MinecraftServer(long seed) {
        overworld = new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD, seed);
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public boolean isSingleplayer() {
        return true;
    }

    /** Runs the task on the server thread, at the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** A new player standing at the point in the level, added to the level and the player list. */
    public ServerPlayer join(ServerLevel level, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(this, level);
        player.setPos(x, y, z);
        playerList.add(player);
        level.addFreshEntity(player);
        return player;
    }

    /** Fires the starting event; call once before the first tick. */
    public void start() {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
    }

    /** Fires the stopped event. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** One server tick. */
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        clockManager.tick();
        overworld.tick();
        ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(overworld);
    }
}
