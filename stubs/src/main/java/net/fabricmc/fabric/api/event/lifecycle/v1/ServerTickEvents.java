// Stand-in for the host's net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;

/** Hooks into the server tick; the host fires END_LEVEL_TICK after each level has ticked. */
public final class ServerTickEvents {
    private ServerTickEvents() {}

    public static final Event<EndLevelTick> END_LEVEL_TICK = new Event<>(listeners -> level -> {
        for (EndLevelTick l : listeners) l.onEndTick(level);
    });

    public interface EndLevelTick {
        void onEndTick(ServerLevel level);
    }
}
