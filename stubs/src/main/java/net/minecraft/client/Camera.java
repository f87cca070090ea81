// Stand-in for the host's net.minecraft.client.Camera.
package net.minecraft.client;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** The viewpoint of a frame: follows the local player's eyes unless moved off them. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;
    /** Far clip distance in blocks. */
    private float depthFar = 192.0f;

    /** Sets the far plane from the view distance, then puts the camera at the player's eyes. */
    public void update(DeltaTracker delta) {
        this.depthFar = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0f;
        alignWithEntity(delta.getGameTimeDeltaPartialTick(true));
    }

    /** Moves the camera to the player's eyes and turns it the way the player looks. */
    public void alignWithEntity(float partial) {
        this.detached = false;
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        setPosition(player.getEyePosition());
        setRotation(player.getYRot(), player.getXRot());
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    /** Yaw 0 looks toward +Z and 90 toward -X; positive pitch looks down. */
    protected void setRotation(float yaw, float pitch) {
        this.yRot = yaw;
        this.xRot = pitch;
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw), -(float) Math.toRadians(pitch), 0.0f);
    }

    public Vec3 position() {
        return position;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public boolean isDetached() {
        return detached;
    }

    public float depthFar() {
        return depthFar;
    }
}
