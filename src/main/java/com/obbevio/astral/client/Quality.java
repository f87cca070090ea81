package com.obbevio.astral.client;

import com.obbevio.astral.AstralConfig;

import java.util.Locale;

import net.minecraft.world.phys.Vec3;

/**
 * The render quality preset: "high" | "medium" | "low" (plus a few aliases).
 * <p>
 * Read from {@link AstralConfig#quality} on every call and re-parsed whenever the config
 * string changes, so switching the preset takes effect immediately.
 */
public final class Quality {

    public static final int LOW = 0, MEDIUM = 1, HIGH = 2;

    private Quality() {}

    private static String seen;
    private static int level = MEDIUM;

    public static int level() {
        String q = AstralConfig.INSTANCE.quality;
        // This compares references, not contents: any newly assigned string is parsed again, an
        // unchanged one is not. A null config matches the initial null and keeps MEDIUM.
        if (q != seen) {
            seen = q;
            level = q == null ? MEDIUM : switch (q.trim().toLowerCase(Locale.ROOT)) {
                case "high", "ultra", "full" -> HIGH;
                case "low", "potato" -> LOW;
                default -> MEDIUM;
            };
        }
        return level;
    }

    /** "high" keeps authored counts, nothing scaled. */
    public static boolean high() {
        return level() == HIGH;
    }

    /** Scale for tessellation of tubes and rings. */
    public static double segFactor() {
        return switch (level()) {
            case MEDIUM -> 0.75;
            case HIGH -> 1;
            default -> 0.55;
        };
    }

    /** Scale for counts of randomly placed pieces; below "high" also cut by {@link #heavy}. */
    public static double countFactor() {
        return switch (level()) {
            case MEDIUM -> 0.6 * extra;
            case HIGH -> 1;
            default -> 0.35 * extra;
        };
    }

    // Extra cut on piece counts below "high", set by heavy() and reset by light().
    private static double extra = 1;

    public static int segs(int n, int min) {
        // Example on "medium": n 32 with min 8 gives 24; on "low" it gives 18. An n already at or
        // below min is returned as is.
        if (level() == HIGH || n <= min) return n;
        return Math.max(min, (int) Math.round(n * segFactor()));
    }

    /**
     * Segment count for a piece of radius {@code r} at (x, y, z), scaled by the preset and by
     * the camera's distance from it; never below {@code min}.
     */
    public static int segs(int n, int min, Vec3 cam, double x, double y, double z, double r) {
        if (level() == HIGH || n <= min) return n;
        return Math.max(min, (int) Math.round(n * segFactor() * lod(cam, x, y, z, r)));
    }

    public static int segs(int n, int min, Vec3 cam, Vec3 c, double r) {
        return segs(n, min, cam, c.x, c.y, c.z, r);
    }

    /**
     * How much of a piece's detail to keep, from the camera's distance to the piece's surface:
     * full up close, falling off with distance, never below 0.3.
     */
    static double lod(Vec3 cam, double x, double y, double z, double r) {
        double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
        // The distance is to the surface, so it is negative when the camera is inside the piece.
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz) - r;
        if (dist <= r * 0.25) return 1;
        double k = r / dist;
        // Example with r 10: at dist 100, k is 0.1 and the result 0.8; at dist 50 it is capped at
        // 1. Full detail lasts until dist is about 7.1 r.
        return Math.max(0.3, Math.min(1, 0.3 + 5 * k));
    }

    /** A pool size scaled by the count budget; at least 1 for a non-empty pool. */
    public static int count(int n) {
        // Example n 10: "medium" keeps 6 and "low" keeps 4 (3.5 rounded). n 1 on "low" rounds to 0
        // but stays 1.
        return n <= 0 || level() == HIGH ? n : Math.max(1, (int) Math.round(n * countFactor()));
    }

    /** True for item {@code i} of a pool the budget scales -- thins it evenly, not from the end. */
    public static boolean keep(int i) {
        if (level() == HIGH) return true;
        double f = countFactor();
        // Example f 0.6: items 1, 3 and 4 of 0..4 pass, keeping 3 of 5 spread through the pool.
        return (int) ((i + 1) * f) != (int) (i * f);
    }

    /** Size multiplier that makes up for pieces cut by a count factor. */
    public static double sizeFor(double countFactor) {
        // Example: a factor of 0.35 gives 1.26, and 0.6 gives about 1.12. The clamp in heavy keeps
        // the factor above 0, so this never divides by zero.
        return countFactor >= 1 ? 1 : Math.pow(1 / countFactor, 0.22);
    }

    /** Scale pieces up as the count budget thins them. */
    public static double pieceScale() {
        return sizeFor(countFactor());
    }

    /**
     * Applies an extra count cut for the current preset: {@code medium} on "medium", {@code low}
     * otherwise, clamped to 0.05..1. Has no effect on "high".
     */
    public static void heavy(double medium, double low) {
        // On "high" the value is stored but countFactor ignores it.
        extra = Math.max(0.05, Math.min(1, level() == MEDIUM ? medium : low));
    }

    /** Removes the extra cut set by {@link #heavy}. */
    public static void light() {
        extra = 1;
    }
}
