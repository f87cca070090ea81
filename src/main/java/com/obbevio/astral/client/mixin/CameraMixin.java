/*
 * Mixin into the client camera that, once alignWithEntity has placed it, blends it toward a
 * scripted shot from FxManager and adds time-based shake. After update writes the far clip plane,
 * it widens that plane while effects run. The shadowed members give both injections access to the
 * camera's private state.
 */
package com.obbevio.astral.client.mixin;

import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.FxManager;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {

    @Shadow
    private boolean detached;

    @Shadow
    private float depthFar;

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Shadow
    public abstract net.minecraft.world.phys.Vec3 position();

    @Shadow
    public abstract float xRot();

    @Shadow
    public abstract float yRot();

    /**
     * Blends the camera's position and rotation toward the active shot, detaching it from the
     * player while the shot is visible. Screen shake is layered onto the same rotation regardless
     * of shot state.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void astral$film(float partial, CallbackInfo ci) {
        CameraShot shot = FxManager.camera(partial);
        float yaw = this.yRot();
        float pitch = this.xRot();
        boolean touched = false;

        // Blends at or below 0.001 count as no shot, so the camera keeps its own placement and
        // detached flag. With b = 0.5, the position lands halfway between the current camera
        // position and shot.pos().
        if (shot != null && shot.blend() > 0.001f) {
            float b = shot.blend();
            Vec3 player = this.position();
            // rotLerp interpolates across the wrap, so 170 toward -170 passes through 180 rather
            // than 0.
            yaw = Mth.rotLerp(b, yaw, shot.yaw());
            pitch = Mth.lerp(b, pitch, shot.pitch());
            this.setPosition(player.add(shot.pos().subtract(player).scale(b)));
            this.detached = true;
            touched = true;
        }

        float shake = FxManager.shake();
        if (shake > 0.001f) {
            // Uses wall-clock seconds, not the partial tick. The summed sines of unrelated
            // frequencies give an irregular wobble of at most 0.8 × shake degrees per axis.
            double t = System.nanoTime() / 1.0e9;
            yaw += (float) (Math.sin(t * 43.0) * 0.5 + Math.sin(t * 71.0) * 0.3) * shake;
            pitch += (float) (Math.cos(t * 37.0) * 0.5 + Math.sin(t * 83.0) * 0.3) * shake;
            touched = true;
        }

        if (touched) {
            // The clamp keeps pitch within the vertical range even after shake pushes it past.
            this.setRotation(yaw, Mth.clamp(pitch, -90.0f, 90.0f));
        }
    }

    /** Push the far clip out to at least 2048 while any weapon FX run. */
    @Inject(method = "update", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Camera;depthFar:F", opcode = Opcodes.PUTFIELD, shift = At.Shift.AFTER))
    private void astral$farPlane(DeltaTracker delta, CallbackInfo ci) {
        // This runs right after update stores depthFar, so it overrides that value. It only ever
        // raises it.
        if (FxManager.anyActive() && this.depthFar < 2048.0f) {
            this.depthFar = 2048.0f;
        }
    }
}
