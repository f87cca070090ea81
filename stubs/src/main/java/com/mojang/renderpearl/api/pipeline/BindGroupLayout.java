// Stand-in for the host's com.mojang.renderpearl.api.pipeline.BindGroupLayout.
package com.mojang.renderpearl.api.pipeline;

/** A named group of shader inputs a pipeline binds. */
public record BindGroupLayout(String name) {
}
