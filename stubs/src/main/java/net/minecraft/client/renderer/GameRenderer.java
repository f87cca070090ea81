// Stand-in for the host's net.minecraft.client.renderer.GameRenderer.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.resources.ResourceLocation;

/** Holds the main camera and the post effect that is loaded, if any. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private PostChain postEffect;

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** Reached through an accessor mixin in mods. */
    private void loadEffect(ResourceLocation id) {
        postEffect = new PostChain(id);
    }

    public PostChain currentEffect() {
        return postEffect;
    }
}
