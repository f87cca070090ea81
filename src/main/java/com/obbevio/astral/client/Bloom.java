package com.obbevio.astral.client;

import com.obbevio.astral.AstralOrdnance;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Tracks whether the bloom post effect should run, keeping it on for a short while after it was
 * last wanted.
 */
public final class Bloom {
    private Bloom() {
    }

    public static final Identifier ID = AstralOrdnance.id("bloom");

    /** Ticks of bloom kept after the trigger ends: 1 second, at 20 TPS. */
    private static final int LINGER = 20;

    /** Ticks left on the fade-out timer; bloom runs while this is non-zero. */
    private static int linger;

    /**
     * One tick of the fade timer: refilled to {@link #LINGER} while {@code wanted}, ticked down to
     * zero otherwise (the linger). Out of a world the timer is dropped outright.
     */
    public static void tick(boolean wanted) {
        if (wanted) {
            // Refilling rather than adding keeps the linger at most one second however long the
            // trigger lasts.
            linger = LINGER;
        } else if (Minecraft.getInstance().level == null) {
            // Leaving a world clears the timer at once so bloom does not carry into the next one.
            linger = 0;
        } else if (linger > 0) {
            linger--;
        }
    }

    /** Whether the bloom pass should currently run: trigger seen recently, or still lingering. */
    public static boolean active() {
        return linger > 0;
    }
}
