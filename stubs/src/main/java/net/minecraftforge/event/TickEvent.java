// Stand-in for the host's net.minecraftforge.event.TickEvent.
package net.minecraftforge.event;

import net.neoforged.bus.api.Event;

/** Fired around each tick, once at its start and once at its end. */
public abstract class TickEvent extends Event {
    public enum Phase { START, END }

    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    /** Fired on each client tick. */
    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
