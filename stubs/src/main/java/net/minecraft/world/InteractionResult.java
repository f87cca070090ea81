// Stand-in for the host's net.minecraft.world.InteractionResult.
package net.minecraft.world;

/** How a use of an item went. */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    FAIL
}
