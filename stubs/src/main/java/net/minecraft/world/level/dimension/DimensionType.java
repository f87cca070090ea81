// Stand-in for the host's net.minecraft.world.level.dimension.DimensionType.
package net.minecraft.world.level.dimension;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

/** What a dimension is like: whether it has a rock ceiling and which clock tells its time. */
public class DimensionType {
    /** Open sky, timed by the overworld clock. */
    public static final DimensionType OVERWORLD = new DimensionType(false, Optional.of(Holder.direct(WorldClock.OVERWORLD)));

    private final boolean ceiling;
    private final Optional<Holder<WorldClock>> defaultClock;

    public DimensionType(boolean ceiling, Optional<Holder<WorldClock>> defaultClock) {
        this.ceiling = ceiling;
        this.defaultClock = defaultClock;
    }

    public boolean hasCeiling() {
        return ceiling;
    }

    public Optional<Holder<WorldClock>> defaultClock() {
        return defaultClock;
    }
}
