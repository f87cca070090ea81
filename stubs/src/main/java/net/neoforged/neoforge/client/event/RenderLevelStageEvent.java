// Stand-in for the host's net.neoforged.neoforge.client.event.RenderLevelStageEvent.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent {
}
