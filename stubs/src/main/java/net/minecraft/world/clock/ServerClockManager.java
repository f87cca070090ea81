// Stand-in for the host's net.minecraft.world.clock.ServerClockManager.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The running tick count of each clock; every clock advances by one per server tick. */
public class ServerClockManager {
    private final Map<Holder<WorldClock>, ClockInstance> clocks = new HashMap<>();

    public ClockInstance getInstance(Holder<WorldClock> clock) {
        return clocks.computeIfAbsent(clock, k -> new ClockInstance());
    }

    public void setTotalTicks(Holder<WorldClock> clock, long ticks) {
        getInstance(clock).totalTicks = ticks;
    }

    /** Advances every clock by one tick. */
    public void tick() {
        for (ClockInstance c : clocks.values()) {
            c.totalTicks++;
        }
    }

    /** One clock's reading. */
    public static class ClockInstance {
        private long totalTicks;

        public long totalTicks() {
            return totalTicks;
        }
    }
}
