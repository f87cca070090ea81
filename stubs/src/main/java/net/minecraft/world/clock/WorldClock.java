// Stand-in for the host's net.minecraft.world.clock.WorldClock.
package net.minecraft.world.clock;

public class WorldClock {
}
