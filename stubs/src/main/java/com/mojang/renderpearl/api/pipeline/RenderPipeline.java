// Stand-in for the host's com.mojang.renderpearl.api.pipeline.RenderPipeline.
package com.mojang.renderpearl.api.pipeline;

public class RenderPipeline {
}
