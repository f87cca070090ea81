// Stand-in for the host's net.minecraftforge.eventbus.api.IEventBus.
package net.minecraftforge.eventbus.api;

public class IEventBus {
}
