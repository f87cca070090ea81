// Stand-in for the host's net.minecraft.client.renderer.state.LevelRenderState.
package net.minecraft.client.renderer.state;

/** What the level renderer gathered for the frame being drawn. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
