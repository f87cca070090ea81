// Stand-in for the host's net.minecraft.server.level.ServerChunkCache.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * The loaded chunks of a server level and the tickets held on them. A chunk with a ticket is
 * loaded by the level's next tick, together with its neighbours within the ticket's radius.
 */
public class ServerChunkCache {
    private final ServerLevel level;
    /** Per ticketed chunk: the number of tickets and the widest radius. */
    private final Map<ChunkPos, int[]> tickets = new HashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it is loaded, else null; never loads one. */
    public LevelChunk getChunkNow(int cx, int cz) {
        return level.getChunkIfLoaded(cx, cz);
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        int[] t = tickets.computeIfAbsent(pos, k -> new int[2]);
        t[0]++;
        t[1] = Math.max(t[1], radius);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        int[] t = tickets.get(pos);
        if (t != null && --t[0] <= 0) {
            tickets.remove(pos);
        }
    }

    /** Number of chunks holding at least one ticket. */
    public int ticketedChunks() {
        return tickets.size();
    }

    /** Loads every ticketed chunk and its neighbours within the ticket radius. */
    void tick() {
        for (Map.Entry<ChunkPos, int[]> e : tickets.entrySet()) {
            int r = e.getValue()[1];
            for (int x = e.getKey().x - r; x <= e.getKey().x + r; x++) {
                for (int z = e.getKey().z - r; z <= e.getKey().z + r; z++) {
                    level.getChunk(x, z);
                }
            }
        }
    }
}
