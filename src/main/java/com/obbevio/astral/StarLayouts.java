package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/** Pure layout of the rail-gun, the galaxy, the galaxy beam and the star bolts:
 *  timings and geometry as pure functions. */
public final class StarLayouts {
    private StarLayouts() {}

    // rail gun. shot k at RAIL_SHOTS[k]; then RAIL_FLY ticks of flight.
    public static final int[] RAIL_SHOTS = {120, 152, 180};
    public static final int RAIL_FLY = 6;
    public static final double RAIL_FROM = 520;  // incoming rod length
    public static final double RAIL_SHAFT = 3.2;
    public static final double RAIL_CRATER = 8;
    public static final double RAIL_RING = 46;

    /** Impact point of rod i (0..2): spread around the target so the three craters don't overlap. */
    public static Vec3 railHit(Vec3 target, Vec3 dirH, int i, double power) {
        Vec3 side = Layouts.side(dirH);
        double along = i * 26 * power;          // 0 center, 1 and 2 further ahead
        // At power 1 the three centres sit at (0, 0), (26, 9) and (52, -9) in (ahead, side).
        double across = (i == 1 ? 1 : i == 2 ? -1 : 0) * 9 * power;
        return target.add(dirH.scale(along)).add(side.scale(across));
    }

    /** Unit flight direction of every rod: slightly backward and steeply down. */
    public static Vec3 railIncoming(Vec3 dirH) {
        // Normalized (-0.42, -1): about 0.39 backward and 0.92 down, roughly 23 degrees off
        // vertical.
        return dirH.scale(-0.42).add(0, -1, 0).normalize();
    }

    // galaxy
    public static final double GALAXY_HEIGHT = 150;
    public static final double GALAXY_RADIUS = 105;
    public static final int GALAXY_WIND = 70;
    public static final int GALAXY_COLLAPSE = 130;
    public static final int GALAXY_FALL = 162;
    public static final double GALAXY_BLAST = 34;

    public static Vec3 galaxyCore(Vec3 target, double power) {
        // The height never drops below 0.7 of GALAXY_HEIGHT: power 0.3 still puts the core 105
        // blocks up.
        return target.add(0, GALAXY_HEIGHT * Math.max(0.7, power), 0);
    }

    // galaxy beam
    public static final double GBEAM_HEIGHT = 200;
    public static final double GBEAM_RADIUS = 120;
    public static final int GBEAM_SUCK = 104;
    public static final int GBEAM_FLARE = 180;
    public static final int GBEAM_FIRE = 192;
    public static final int GBEAM_BOOM = 236;
    public static final double GBEAM_SHAFT = 7;
    public static final double GBEAM_CRATER = 28;
    public static final double GBEAM_DEEP = 20;
    public static final double GBEAM_RING = 80;

    public static Vec3 gbeamCore(Vec3 target, double power) {
        // Same floor: the core is always at least 140 blocks up.
        return target.add(0, GBEAM_HEIGHT * Math.max(0.7, power), 0);
    }

    // star bolts: seven dipper stars, offsets in unit coordinates
    // (x along dirH, y along Layouts.side(dirH)).
    public static final double[][] DIPPER = {
            {-0.430, +0.232},
            {-0.500, +0.027},
            {-0.225, -0.134},
            {-0.096, -0.009},
            {+0.118, -0.040},
            {+0.293, -0.051},
            {+0.500, -0.232},
    };
    public static final double STARS_AHEAD = 0.5;
    /**
     * Indices into DIPPER, so each must stay below 7; {3, 0} closes the loop 0-1-2-3 and 3-4-5-6
     * runs off it.
     */
    public static final int[][] DIPPER_LINKS = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {3, 4}, {4, 5}, {5, 6}};

    public static final double STARS_HEIGHT = 180;
    public static final double STARS_SKY = 120;
    public static final double STARS_GROUND = 110;
    public static final double STARS_TILT = 0.6;
    public static final int STARS_APPEAR = 34;
    public static final int STARS_APPEAR_GAP = 9;
    public static final int STARS_LINK = 98;
    public static final int STARS_LINK_GAP = 7;
    public static final int STARS_LINK_DRAW = 10;
    public static final int STARS_SHINE = 152;
    /**
     * Seven entries, as many as DIPPER has stars.
     */
    public static final int[] STARS_SHOTS = {172, 194, 216, 238, 260, 282, 306};
    public static final int STARS_FALL = 5;
    public static final int STARS_BURN = 328;
    public static final int STARS_BURN_GAP = 9;
    public static final int STARS_BURN_DRAW = 14;
    public static final double STARS_SHAFT = 2.6;
    public static final double STARS_CRATER = 6.5;
    public static final double STARS_DEEP = 4.5;
    public static final double STARS_SCORCH = 14;
    public static final double STARS_LINE = 3.0;

    /** Relative weight of star i: the last one is heavier. */
    public static double starWeight(int i) {
        // Only index 6, the last DIPPER entry, gets 1.4.
        return i == DIPPER.length - 1 ? 1.4 : 1.0;
    }

    /** Dipper center ahead of the target. */
    public static Vec3 starCentre(Vec3 target, Vec3 dirH, double power) {
        // 0.5 * 110 puts the centre 55 blocks ahead at power 1.
        return target.add(dirH.scale(STARS_AHEAD * 110 * power));
    }

    private static Vec3 dipper(Vec3 c, Vec3 dirH, int i, double size) {
        Vec3 side = Layouts.side(dirH);
        return c.add(dirH.scale(DIPPER[i][0] * size)).add(side.scale(DIPPER[i][1] * size));
    }

    /** Star i in the sky: raised above the centre and tilted by STARS_TILT along dirH. */
    public static Vec3 starSky(Vec3 target, Vec3 dirH, int i, double power) {
        double size = STARS_SKY * power;
        double along = DIPPER[i][0] * size;
        // Height floored at 0.7 power, as with the galaxy cores.
        Vec3 mid = starCentre(target, dirH, power).add(0, STARS_HEIGHT * Math.max(0.7, power), 0);
        // Tilt about the side axis: at power 1 the star at x = 0.5 (along 60) lands 49.5 ahead and
        // 33.9 below mid; stars with negative x rise instead.
        return mid.add(dirH.scale(along * Math.cos(STARS_TILT))).add(0, -along * Math.sin(STARS_TILT), 0)
                .add(Layouts.side(dirH).scale(DIPPER[i][1] * size));
    }

    /** Star i flat on the ground. */
    public static Vec3 starGround(Vec3 target, Vec3 dirH, int i, double power) {
        // No tilt and no height offset, on a 110 scale instead of the sky's 120.
        return dipper(starCentre(target, dirH, power), dirH, i, STARS_GROUND * power);
    }
}
