// Stand-in for the host's net.neoforged.neoforge.client.event.ClientTickEvent.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Fired around each client tick. */
public abstract class ClientTickEvent extends Event {
    /** Fired after the client has ticked. */
    public static class Post extends ClientTickEvent {
    }
}
