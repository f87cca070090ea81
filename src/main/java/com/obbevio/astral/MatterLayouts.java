package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/**
 * Timeline ticks and geometry for the matter star's sequence: arrival overhead, lowering, drilling the shaft,
 * the drop, tearing the crust open and leaving.
 */
public final class MatterLayouts {
    private MatterLayouts() {}

    public static final int DM_ARRIVE = 70;
    public static final int DM_LOWER0 = 76, DM_LOWER1 = 132;
    public static final int DM_DRILL0 = 138, DM_DRILL1 = 238;
    public static final int DM_DROP = DM_DRILL1 + 12;
    public static final int DM_LAND = DM_DROP + 38;
    public static final int DM_FORM = DM_LAND + 12;
    public static final int DM_RISE = DM_FORM + 72;
    public static final int DM_CAVE = DM_LAND + 52;
    /**
     * Tearing starts on the same tick as DM_FORM.
     */
    public static final int DM_TEAR = DM_LAND + 12;
    public static final int DM_COLLAPSE = 760;
    public static final int DM_LEAVE = 800;

    public static final double DM_K = 5.0;
    public static final double DM_ALT = 190.0;
    public static final double DM_PLAT = 30.0;
    public static final double DM_CORE = 118.0;
    public static final double DM_SHAFT_R = 2.5;
    public static final double DM_FUNNEL = 110.0;
    public static final double DM_PULL = 150.0;
    public static final double DM_HOLE_R = 13.0;
    public static final double DM_HOLE_F = 0.25;

    /** Where the star sits — high above the target. */
    public static Vec3 shipAt(Vec3 target) { return target.add(0.0, DM_ALT, 0.0); }
    public static double depth(double y, double minY, double power) {
        // The 20 floor is applied last, so it wins even when DM_CORE * power is smaller. For
        // example y = 64, minY = -64 and power 1 give min(118, 122) = 118.
        return Math.max(20.0, Math.min(DM_CORE * power, y - minY - 6.0));
    }
    /** The aperture, sunk below the given point by a quarter of the depth. */
    public static Vec3 holeAt(Vec3 grand, double depth) { return grand.add(0.0, -depth * 0.25, 0.0); }
    /** Opening progress of the tear after impact (sqrt: fast at first, then slowing). */
    public static double tear(double t, int impact) {
        // Reaches 0.5 after 75 ticks and 1 after 300; it stays 0 before impact.
        return Math.sqrt(Math.max(0.0, Math.min(1.0, (t - impact) / 300.0)));
    }
    public static double fall(double s) {
        // The 38 ticks match DM_LAND - DM_DROP, so the quadratic fall completes exactly on
        // landing.
        double u = Math.max(0.0, Math.min(1.0, (s - DM_DROP) / 38.0));
        return u * u;
    }
}
