// Stand-in for the host's com.mojang.renderpearl.api.pipeline.BlendFunction.
package com.mojang.renderpearl.api.pipeline;

/** How a drawn colour mixes with the one beneath; only its name is kept. */
public record BlendFunction(String name) {
    /** Source added onto the target (glows). */
    public static final BlendFunction LIGHTNING = new BlendFunction("lightning");
    /** Source over target by its alpha. */
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
}
