// Stand-in for the host's net.minecraft.world.entity.ai.navigation.PathNavigation.
package net.minecraft.world.entity.ai.navigation;

/** A mob's walking plan; mobs of the stand-in walk nowhere, so there is nothing to stop. */
public class PathNavigation {
    public void stop() {
    }
}
