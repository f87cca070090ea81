// Stand-in for the host's net.minecraftforge.client.event.RenderLevelStageEvent.
package net.minecraftforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

/** Fired at each stage of drawing the level. */
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, Camera camera) {
        this.stage = stage;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public Camera getCamera() {
        return camera;
    }

    public enum Stage {
        AFTER_LEVEL
    }
}
