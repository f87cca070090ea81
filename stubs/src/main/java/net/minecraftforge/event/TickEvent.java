// Stand-in for the host's net.minecraftforge.event.TickEvent.
package net.minecraftforge.event;

public class TickEvent {
}
