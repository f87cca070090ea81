package com.obbevio.astral.strike;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Keeps chunks loaded with tickets while strike jobs still want them. How many chunks are
 * held per dimension and how many new ones are added per tick are both capped.
 */
public final class ChunkKeeper {
    private ChunkKeeper() {
    }

    /** Most chunks held per dimension. */
    static final int MAX_HELD = 96;
    /** Fresh chunks per server tick. */
    static final int MAX_NEW_PER_TICK = 6;
    /** Only a chunk not wanted for longer than this many ticks may be evicted for a newcomer. */
    static final int LOOKAHEAD = 10;
    /** Ticks without being wanted after which a held chunk is dropped. */
    static final int IDLE = 40;
    static final int LIFESPAN = 300;
    /** Ticks between ticket renewals. */
    static final int RENEW = 100;
    /**
     * Adding and removing both go through these two constants, so a removal always matches the
     * type, position and radius its ticket was added with.
     */
    private static final int RADIUS = 0;

    private static final TicketType TICKET = TicketType.PORTAL;

    private static final class Held {
        final int x;
        final int z;
        /** tick the ticket was last re-stamped */
        long renewed;
        /** tick it was last asked for */
        long wanted;
        /** job that wanted it last */
        Object owner;

        Held(int x, int z) {
            this.x = x;
            this.z = z;
        }
    }

    private static final class Dim {
        final Map<Long, Held> held = new HashMap<>();
        /**
         * Per-dimension tick counter, advanced only by tick(); the wanted and renewed stamps are
         * compared against it.
         */
        long now;
        int newThisTick;
    }

    /**
     * Entries are created only by dim(); tick, release and held never create one, so a dimension
     * with no requests is skipped entirely.
     */
    private static final Map<ResourceKey<Level>, Dim> DIMS = new HashMap<>();
    /** Job on whose behalf chunks are currently requested, so they can be released with it */
    static Object owner;

    private static Dim dim(ServerLevel level) {
        return DIMS.computeIfAbsent(level.dimension(), k -> new Dim());
    }

    /** Whether the chunk is already loaded */
    public static boolean loaded(ServerLevel level, int cx, int cz) {
        return level.getChunkSource().getChunkNow(cx, cz) != null;
    }

    /** Marks a held chunk as wanted and tells whether it is loaded; requests it if it is not held yet */
    public static boolean ready(ServerLevel level, int cx, int cz) {
        Dim d = dim(level);
        Held h = d.held.get(ChunkPos.pack(cx, cz));
        // The wanted stamp is refreshed even when the chunk is already loaded, so a chunk in use
        // is not dropped as idle.
        if (h != null) {
            h.wanted = d.now;
            if (owner != null) {
                h.owner = owner;
            }
        }
        if (loaded(level, cx, cz)) {
            return true;
        }
        // A held chunk that is not loaded yet is only waiting on its ticket, so it is not
        // requested a second time.
        if (h == null) {
            want(level, cx, cz);
        }
        return false;
    }

    /**
     * Requests a ticket for the chunk, within the per-tick and total caps. A chunk that is
     * already held is only marked as wanted.
     */
    public static void want(ServerLevel level, int cx, int cz) {
        Dim d = dim(level);
        long key = ChunkPos.pack(cx, cz);
        Held h = d.held.get(key);
        if (h != null) {
            h.wanted = d.now;
            if (owner != null) {
                h.owner = owner;
            }
            return;
        }
        // An already loaded chunk gets no ticket and is not held; once the per-tick cap is
        // reached, further requests this tick are dropped rather than queued.
        if (d.newThisTick >= MAX_NEW_PER_TICK || loaded(level, cx, cz)) {
            return;
        }
        // Eviction is tried only when the dimension is full; if nothing is old enough, the
        // newcomer is refused.
        if (d.held.size() >= MAX_HELD && !evictOne(level, d)) {
            return;
        }
        h = new Held(cx, cz);
        // Stamping renewed with the current tick means the first re-stamp comes RENEW ticks later.
        h.wanted = h.renewed = d.now;
        // The owner may be null; such chunks are never matched by release and leave only through
        // tick or eviction.
        h.owner = owner;
        d.held.put(key, h);
        d.newThisTick++;
        addTicket(level, cx, cz);
    }

    /**
     * Frees the least recently wanted chunk that has gone unwanted for longer than
     * {@link #LOOKAHEAD} ticks. Returns false, holding off newcomers, if there is none.
     */
    private static boolean evictOne(ServerLevel level, Dim d) {
        Long oldest = null;
        // Only chunks wanted strictly before this tick qualify. For example, at now = 50 only
        // chunks last wanted before tick 40 can go; among them the earliest wins, and ties keep
        // the first one met in map order.
        long when = d.now - LOOKAHEAD;
        for (Map.Entry<Long, Held> e : d.held.entrySet()) {
            if (e.getValue().wanted < when) {
                when = e.getValue().wanted;
                oldest = e.getKey();
            }
        }
        if (oldest == null) {
            return false;
        }
        Held h = d.held.remove(oldest);
        removeTicket(level, h.x, h.z);
        return true;
    }

    /** Re-stamps held chunks still ridden by a job; drops ones no job rides or that went cold */
    static void tick(ServerLevel level, boolean anyJobs) {
        Dim d = DIMS.get(level.dimension());
        if (d == null) {
            return;
        }
        // The clock advances before the checks, so a chunk wanted this tick already shows an age
        // of 1 here.
        d.now++;
        d.newThisTick = 0;
        for (Iterator<Held> it = d.held.values().iterator(); it.hasNext(); ) {
            Held h = it.next();
            // With no jobs running, every chunk is dropped. Otherwise a chunk last wanted at tick
            // 10 survives up to now = 50 and is dropped at 51, because 41 > IDLE.
            if (!anyJobs || d.now - h.wanted > IDLE) {
                // Removal goes through the iterator so the map can be changed during the loop.
                it.remove();
                removeTicket(level, h.x, h.z);
            } else if (d.now - h.renewed >= RENEW) {
                h.renewed = d.now;
                addTicket(level, h.x, h.z);
            }
        }
    }

    /**
     * Drops every chunk last wanted by the given job.
     */
    static void release(ServerLevel level, Object job) {
        Dim d = DIMS.get(level.dimension());
        if (d == null || job == null) {
            return;
        }
        for (Iterator<Held> it = d.held.values().iterator(); it.hasNext(); ) {
            Held h = it.next();
            // Jobs are matched by identity, not equals.
            if (h.owner == job) {
                it.remove();
                removeTicket(level, h.x, h.z);
            }
        }
    }

    static boolean held(ServerLevel level, int cx, int cz) {
        Dim d = DIMS.get(level.dimension());
        return d != null && d.held.containsKey(ChunkPos.pack(cx, cz));
    }

    static void clear() {
        // Forgets all bookkeeping and the current owner; no ticket is removed here.
        DIMS.clear();
        owner = null;
    }

    private static void addTicket(ServerLevel level, int cx, int cz) {
        ChunkPos pos = new ChunkPos(cx, cz);
        level.getChunkSource().addTicketWithRadius(TICKET, pos, RADIUS);
    }

    private static void removeTicket(ServerLevel level, int cx, int cz) {
        ChunkPos pos = new ChunkPos(cx, cz);
        level.getChunkSource().removeTicketWithRadius(TICKET, pos, RADIUS);
    }
}
