// Stand-in for the host's com.mojang.renderpearl.api.pipeline.BlendFunction.
package com.mojang.renderpearl.api.pipeline;

public class BlendFunction {
}
