// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents.
package net.fabricmc.fabric.api.client.rendering.v1.level;

public class LevelRenderEvents {
}
