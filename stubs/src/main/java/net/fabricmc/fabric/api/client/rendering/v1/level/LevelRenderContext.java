// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext.
package net.fabricmc.fabric.api.client.rendering.v1.level;

public class LevelRenderContext {
}
