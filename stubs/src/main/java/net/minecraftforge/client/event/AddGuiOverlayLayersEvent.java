// Stand-in for the host's net.minecraftforge.client.event.AddGuiOverlayLayersEvent.
package net.minecraftforge.client.event;

public class AddGuiOverlayLayersEvent {
}
