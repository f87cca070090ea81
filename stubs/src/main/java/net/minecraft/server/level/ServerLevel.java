// Stand-in for the host's net.minecraft.server.level.ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * A level run by the server. Each tick it loads the chunks within {@link #VIEW_DISTANCE} of its
 * players and those held by tickets, advances the clocks and ticks its entities, then forgets the
 * removed ones. Sounds and particles sent to the players are counted.
 */
public class ServerLevel extends Level {
    /** Chunks kept loaded around each player, in every direction. */
    public static final int VIEW_DISTANCE = 4;

    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DamageSources damageSources = new DamageSources();
    private final List<ServerPlayer> players = new ArrayList<>();
    /** Sounds played and particles sent (each particle of a burst counted). */
    public int soundsPlayed;
    public int particlesSent;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type, long seed) {
        super(dimension, type, false, seed);
        this.server = server;
        // The dimension's clock starts with the level.
        type.defaultClock().ifPresent(c -> server.clockManager().getInstance(c));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public ServerClockManager clockManager() {
        return server.clockManager();
    }

    public List<ServerPlayer> players() {
        return players;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) {
            return false;
        }
        if (entity instanceof ServerPlayer player) {
            players.add(player);
        }
        return true;
    }

    /** Plays a sound for every player but {@code except}; here it is only counted. */
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        soundsPlayed++;
    }

    /** Sends a burst of particles to the players; counted, and the count handed back. */
    public int sendParticles(ParticleOptions type, double x, double y, double z, int count, double dx, double dy,
            double dz, double speed) {
        particlesSent += count;
        return count;
    }

    /** One game tick of this level. */
    public void tick() {
        for (ServerPlayer p : players) {
            int cx = (int) Math.floor(p.getX()) >> 4;
            int cz = (int) Math.floor(p.getZ()) >> 4;
            for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++) {
                for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++) {
                    getChunk(x, z);
                }
            }
        }
        chunkSource.tick();
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved()) {
                e.tick();
            }
        }
        forgetRemoved();
        players.removeIf(Entity::isRemoved);
    }
}
