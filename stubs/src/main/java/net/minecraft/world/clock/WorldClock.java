// Stand-in for the host's net.minecraft.world.clock.WorldClock.
package net.minecraft.world.clock;

/** A named clock that dimensions tell their time by. */
public class WorldClock {
    public static final WorldClock OVERWORLD = new WorldClock("overworld");

    private final String name;

    public WorldClock(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
