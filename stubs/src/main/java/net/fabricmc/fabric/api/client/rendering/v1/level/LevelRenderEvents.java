// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

/** Hooks into level rendering; the host fires COLLECT_SUBMITS once per frame while a level is shown. */
public final class LevelRenderEvents {
    private LevelRenderEvents() {}

    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(listeners -> context -> {
        for (CollectSubmits l : listeners) l.collectSubmits(context);
    });

    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
