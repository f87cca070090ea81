// Stand-in for the host's com.mojang.renderpearl.api.pipeline.PrimitiveTopology.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    /** Every four vertices make one quad. */
    QUADS
}
