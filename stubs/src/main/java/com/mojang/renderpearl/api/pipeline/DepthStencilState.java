// Stand-in for the host's com.mojang.renderpearl.api.pipeline.DepthStencilState.
package com.mojang.renderpearl.api.pipeline;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
