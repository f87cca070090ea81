// Stand-in for the host's net.minecraftforge.client.event.ClientPlayerNetworkEvent.
package net.minecraftforge.client.event;

import net.neoforged.bus.api.Event;

/** Fired when the client's connection changes. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** Fired when the client leaves a world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
