// Stand-in for the host's net.minecraft.client.renderer.PostChain.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** A loaded full-screen post effect, known by its id. */
public class PostChain {
    private final ResourceLocation id;

    public PostChain(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }
}
