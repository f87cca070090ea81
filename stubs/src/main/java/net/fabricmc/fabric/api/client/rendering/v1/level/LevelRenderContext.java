// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.LevelRenderState;

/** What a level render hook gets: where to submit, the pose, and the frame's gathered state. */
public record LevelRenderContext(SubmitNodeCollector submitNodeCollector, PoseStack poseStack, LevelRenderState levelState) {
}
