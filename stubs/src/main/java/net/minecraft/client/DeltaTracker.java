// Stand-in for the host's net.minecraft.client.DeltaTracker.
package net.minecraft.client;

/** How far the current frame is between the last game tick and the next (0 to 1). */
public class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }
}
