// Stand-in for the host's net.minecraft.util.Mth.
package net.minecraft.util;

/** Small float helpers. */
public class Mth {
    public static float clamp(float v, float min, float max) {
        return v < min ? min : Math.min(v, max);
    }

    /** Straight blend from a to b, t in [0,1]. */
    public static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    /** Blend between two angles in degrees along the shorter way round. */
    public static float rotLerp(float t, float a, float b) {
        return a + t * wrapDegrees(b - a);
    }

    /** The angle brought into [-180, 180). */
    private static float wrapDegrees(float deg) {
        float d = deg % 360.0f;
        if (d >= 180.0f) d -= 360.0f;
        if (d < -180.0f) d += 360.0f;
        return d;
    }
}
