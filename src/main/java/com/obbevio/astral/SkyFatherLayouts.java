package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/**
 * Sky Father timebase, spear position and bolt layout.
 */
public final class SkyFatherLayouts {
    public static final int GATHER = 0;
    public static final int GATHERED = 70;
    public static final int SPEAR_FORM = 80;
    public static final int SPEAR_READY = 168;
    public static final int THROW = 176;
    public static final int IMPACT = 192;
    public static final int END = 500;
    public static final int RAIN = 236;         // first rain bolt
    public static final int RAIN_END = 400;     // last rain bolt
    public static final int RAIN_BOLTS = 56;    // bolts in the rain phase
    public static final int FINAL = 420;        // start of the final volley
    public static final int FINAL_BOLTS = 18;
    public static final int FINAL_SPREAD = 8;   // ticks the final volley is spread over
    /**
     * Must equal RAIN_BOLTS + FINAL_BOLTS, i.e. 56 + 18.
     */
    public static final int BOLTS = 74;         // rain and final bolts together
    public static final double CLOUD = 110.0;
    public static final double STORM = 150.0;
    public static final double SPEAR = 74.0;
    public static final double AREA = 80.0;
    public static final double CRATER = 13.0;
    public static final double BOLT_CRATER = 2.4;

    private SkyFatherLayouts() {}

    public static Vec3 spear(Vec3 target, Vec3 dir, double power) {
        // At power 1 this is -55 along WarLayouts.flat(dir) and 96 up.
        return target.add(WarLayouts.flat(dir).scale(-55.0 * power)).add(0, 96 * power, 0);
    }

    public static int boltTick(long seed, int i) {
        if (i < RAIN_BOLTS) {
            double f = i / (double) RAIN_BOLTS;
            // Eased out: i=0 lands on 236, i=28 on 359, and i=55 on 400.
            return RAIN + (int) Math.round(164 * (1 - (1 - f) * (1 - f)));
        }
        // The hash is scaled by FINAL_SPREAD and truncated.
        return FINAL + (int) (MultiverseLayouts.hash(seed, 503, i) * FINAL_SPREAD);
    }

    public static Vec3 bolt(Vec3 target, long seed, int i, double power) {
        double a = MultiverseLayouts.hash(seed, 501, i) * Math.PI * 2;
        // At power 1 the distance runs from 17.6 at hash 0 to 80 at hash 1.
        double d = (0.22 + 0.78 * Math.sqrt(MultiverseLayouts.hash(seed, 502, i))) * AREA * power;
        if (i >= RAIN_BOLTS) // the final volley lands in a narrower ring around the target
            d = (0.25 + 0.6 * MultiverseLayouts.hash(seed, 502, i)) * AREA * power;
        // Bolts keep the target's y. Only x and z are spread.
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }
}
