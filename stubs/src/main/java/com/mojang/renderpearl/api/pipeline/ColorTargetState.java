// Stand-in for the host's com.mojang.renderpearl.api.pipeline.ColorTargetState.
package com.mojang.renderpearl.api.pipeline;

public record ColorTargetState(BlendFunction blend) {
}
