package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/**
 * Otherworld Salvo timebase and spots: the slit over the target, three waves of eight drivers
 * that each split into four warheads, and the mother-driver's landing. Random bits are hashed
 * from (seed, index).
 */
public final class OtherworldLayouts {
    private OtherworldLayouts() {}

    // the clock
    public static final int WAVES = 3;
    public static final int DRIVERS = 8;
    public static final int CHILDREN = 4;
    public static final int LAUNCH0 = 64;       // the slit is open by 50
    public static final int WAVE_GAP = 40;
    public static final int DRIVER_GAP = 3;
    /** Slit to ground; the split at 0.55 of it falls 28.6 ticks after launch. */
    public static final int FLIGHT = 52;

    // geometry
    public static final double TEAR_AHEAD = 30;
    public static final double TEAR_UP = 170;

    /** The slit: a little ahead of the target along dh and high above it. */
    public static Vec3 tear(Vec3 target, Vec3 dir) {
        return target.add(WarLayouts.flat(dir).scale(TEAR_AHEAD)).add(0, TEAR_UP, 0);
    }

    /** Driver i of wave w leaves the slit: 64..85, 104..125 and 144..165. */
    public static int launch(int w, int i) { return LAUNCH0 + w * WAVE_GAP + i * DRIVER_GAP; }

    /** Its warheads land FLIGHT later; the last at 217, before the mother-driver sets off. */
    public static int land(int w, int i) { return launch(w, i) + FLIGHT; }

    /** The mother-driver, out of the slit at 220, lands on the target at the weapon's impact. */
    public static int motherLand() { return WeaponType.OTHERWORLD_SALVO.impactTick; }

    /** Where driver i of wave w comes through: on a ring in the slit, wider each wave. */
    public static Vec3 exit(Vec3 target, Vec3 dir, int w, int i, double power) {
        Vec3 dh = WarLayouts.flat(dir);
        double a = i * Math.PI * 2 / DRIVERS + w * 0.39;
        double r = (18 + 16 * w) * power;
        return tear(target, dir).add(dh.scale(Math.cos(a) * r)).add(Layouts.side(dh).scale(Math.sin(a) * r))
                .add(0, -4, 0);
    }

    /**
     * Warhead c of driver i in wave w. The waves close in on the target: drivers aim 57..67 out in
     * the first wave, 39..49 in the second and 21..31 in the third, and each driver's four
     * warheads land a quarter turn apart, 4..8 round its aim point.
     */
    public static Vec3 child(Vec3 target, long seed, int w, int i, int c, double power) {
        int n = w * DRIVERS + i;
        double a = MultiverseLayouts.hash(seed, 650, w) * Math.PI * 2 + i * Math.PI * 2 / DRIVERS
                + (MultiverseLayouts.hash(seed, 651, n) - 0.5) * 0.5;
        double d = (62 - 18 * w + 10 * (MultiverseLayouts.hash(seed, 652, n) - 0.5)) * power;
        double b = MultiverseLayouts.hash(seed, 653, n) * Math.PI * 2 + c * Math.PI / 2;
        double r = (4 + 4 * MultiverseLayouts.hash(seed, 654, n * CHILDREN + c)) * power;
        return new Vec3(target.x + Math.cos(a) * d + Math.cos(b) * r, target.y,
                target.z + Math.sin(a) * d + Math.sin(b) * r);
    }
}
