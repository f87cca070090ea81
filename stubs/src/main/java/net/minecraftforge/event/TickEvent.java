// Stand-in for the host's net.minecraftforge.event.TickEvent.
package net.minecraftforge.event;

import net.neoforged.bus.api.Event;

/** Fired around each tick. */
public abstract class TickEvent extends Event {
    /** Fired on each client tick. */
    public static class ClientTickEvent extends TickEvent {
    }
}
