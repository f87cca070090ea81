// Stand-in for the host's net.minecraft.client.renderer.state.CameraRenderState.
package net.minecraft.client.renderer.state;

import net.minecraft.world.phys.Vec3;

/** Where the camera is in the frame being drawn. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
