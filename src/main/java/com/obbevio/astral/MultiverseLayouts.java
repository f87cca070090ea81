package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/**
 * Timeline ticks and geometry for the multiverse judgment, shared by the server strike and the
 * client effect: the universes' births and merges, the galaxies, lasers, planets, neutron stars
 * and black holes of the cosmic power phase, the sun sweep, and the patchwork of biome patches,
 * islands and structures laid over the ground.
 */
public final class MultiverseLayouts {
    private MultiverseLayouts() {}

    // ---- the universes: the core (k = -1) first, then the eight around it ----
    public static final int CORE_BORN = 24;
    public static final int BORN_0 = 36;
    public static final int BORN_GAP = 8;
    /** The eight universes merge into the core one after another; each merge takes 30 ticks. */
    public static final int MERGE_0 = 520;
    public static final int MERGE_GAP = 12;

    // ---- the charges that open each part of the cosmic power phase ----
    /** Galaxies, galaxy lasers, planets, neutron stars, small holes, the big hole. */
    private static final int[] TRIGGER = {650, 730, 990, 1112, 1168, 1232};

    // ---- galaxies ----
    public static final int GALAXIES = 12;
    public static final int GALAXY_BORN_0 = 668;
    public static final int GALAXY_BORN_GAP = 5;
    /** Pair p falls at GALAXY_FALL_0 + p * GALAXY_FALL_GAP; the odd member follows FALL_LAG ticks later. */
    public static final int GALAXY_FALL_0 = 864;
    public static final int GALAXY_FALL_GAP = 16;
    public static final int FALL_LAG = 4;

    // ---- lasers: the first 24 come from the galaxies, the rest from the core ----
    public static final int LASERS = 48;
    public static final int GALAXY_LASERS = 24;
    public static final int LASER_0 = 760;
    public static final int LASER_GAP = 4;
    public static final int CORE_LASER_0 = 870;
    public static final int CORE_LASER_GAP = 5;

    // ---- planets and neutron stars ----
    public static final int PLANETS = 15;
    public static final int PLANET_0 = 1026;
    public static final int PLANET_GAP = 6;
    public static final int NEUTRONS = 6;
    public static final int NEUTRON_0 = 1136;
    public static final int NEUTRON_GAP = 6;

    // ---- black holes: 0 to 5 are small, 6 is the big one over the target ----
    public static final int HOLE_FORM_0 = 1186;
    public static final int HOLE_FORM_GAP = 4;
    /** A small hole's jet starts this long after it forms, and it collapses this long after the jet. */
    public static final int HOLE_JET_AFTER = 42;
    public static final int HOLE_COLLAPSE_AFTER = 40;
    public static final int BIG_FORM = 1250;
    public static final int BIG_JET = 1300;
    public static final int BIG_COLLAPSE = 1366;
    public static final double HOLE_SIZE = 7.0, BIG_SIZE = 16.0;
    public static final double HOLE_REACH = 56.0, BIG_REACH = 150.0;
    public static final double HOLE_PULL = 0.06, BIG_PULL = 0.09;

    // ---- the sun sweep ----
    public static final int SUN_0 = 1430;
    public static final int SUN_1 = 1580;
    /** Whole days the sun turns through during the sweep. */
    public static final int SUN_TURNS = 6;
    /** Mobs that come due over each night of the sweep. */
    public static final int SPAWNS_PER_NIGHT = 5;

    // ---- the patchwork ----
    public static final int KINDS = 13;
    public static final int PATCHES = 30;
    public static final double CRATER = 48.0;
    public static final double CHAOS = 150.0;
    /** Terrain reach multiplier when the judgment is world-wide. */
    public static final double WORLD_SCALE = 1.5;

    /**
     * One colour per biome kind, indexed like the patch and island kinds: nether, end, snow,
     * basalt, grass, desert, mushroom, warped, sculk, badlands, amethyst, soul valley, wasteland.
     */
    public static final int[] KIND_COLOUR = {
            0xC8322A, 0xE8E4A8, 0xE8F4FF, 0x4A4650, 0x5AB43A, 0xE8D49A, 0x9A6A9A,
            0x2AB4A0, 0x0A5A6A, 0xD0703A, 0xA06AE0, 0x6A4A3A, 0x7A6A4A};

    private static double unit(double f) { return f < 0.0 ? 0.0 : Math.min(1.0, f); }
    private static double smooth(double f) { f = unit(f); return f * f * (3.0 - 2.0 * f); }

    /** A value in [0, 1) for a seed, a salt and an index; the same hash as {@link MagnetarLayouts#hash}. */
    public static double hash(long seed, int salt, int k) {
        return MagnetarLayouts.hash(seed, salt, k);
    }

    /** A point at angle a and distance r from the target, at the target's height. */
    private static Vec3 around(Vec3 target, double a, double r) {
        return new Vec3(target.x + Math.cos(a) * r, target.y, target.z + Math.sin(a) * r);
    }

    /**
     * n points spread evenly over the annulus between radii inner and outer around the origin,
     * returned as x, z pairs. A seeded sunflower: each point takes an equal share of the area, so
     * none crowd the centre, and a seeded turn and jitter keep it from looking regular.
     */
    public static double[] scatter(long seed, int salt, int n, double inner, double outer) {
        double[] out = new double[n * 2];
        double turn = hash(seed, salt, -1) * Math.PI * 2.0;
        for (int k = 0; k < n; k++) {
            double f = (k + 0.25 + 0.5 * hash(seed, salt, k)) / n;
            double r = Math.sqrt(inner * inner + (outer * outer - inner * inner) * f);
            double a = turn + k * 2.39996 + (hash(seed, salt + 1, k) - 0.5) * 0.8;
            out[k * 2] = Math.cos(a) * r;
            out[k * 2 + 1] = Math.sin(a) * r;
        }
        return out;
    }

    // ---- the universes ----

    /** Birth tick of universe k, or of the core for k = -1. */
    public static int born(int k) {
        return k < 0 ? CORE_BORN : BORN_0 + k * BORN_GAP;
    }

    /** Tick universe k starts travelling into the core; it arrives 30 ticks later. */
    public static int mergeStart(int k) {
        // The last of the eight arrives at 634, before the cosmic power phase opens at 640.
        return MERGE_0 + k * MERGE_GAP;
    }

    /** Tick of charge c, each opening a part of the cosmic power phase; it peaks 15 ticks later. */
    public static int trigger(int c) {
        return TRIGGER[c];
    }

    // ---- galaxies ----

    public static int galaxyBorn(int g) {
        return GALAXY_BORN_0 + g * GALAXY_BORN_GAP;
    }

    /**
     * Tick galaxy g starts to fall; it lands 30 ticks later. The pair (2p, 2p + 1) merges when its
     * even member starts falling, so the odd one always follows its partner.
     */
    public static int galaxyFall(int g) {
        // The last galaxy lands at 864 + 5 * 16 + 4 + 30 = 978.
        return GALAXY_FALL_0 + (g >> 1) * GALAXY_FALL_GAP + (g & 1) * FALL_LAG;
    }

    /** Where galaxy g lands, at the target's height. */
    public static Vec3 galaxySpot(Vec3 target, long seed, int g, double power) {
        // Striding by 5 of 12 sectors puts consecutive galaxies far apart around the target.
        double a = (g * 5 + 0.6 * hash(seed, 1001, g)) * Math.PI * 2.0 / GALAXIES;
        double r = (60.0 + 90.0 * hash(seed, 1002, g)) * power;
        return around(target, a, r);
    }

    /** Crater radius of galaxy g's landing, before power. */
    public static double galaxyBlast(long seed, int g) {
        return 10.0 + 6.0 * hash(seed, 1003, g);
    }

    /** Size factor of galaxy g, around 1. */
    public static double galaxySize(long seed, int g) {
        return 0.8 + 0.5 * hash(seed, 1004, g);
    }

    /** Unit normal of galaxy g's disc, uniform over the sphere. */
    public static Vec3 galaxyAxis(long seed, int g) {
        double a = hash(seed, 1005, g) * Math.PI * 2.0;
        double b = hash(seed, 1006, g) * 2.0 - 1.0;
        double q = Math.sqrt(1.0 - b * b);
        return new Vec3(Math.cos(a) * q, b, Math.sin(a) * q);
    }

    // ---- lasers ----

    /** Tick laser n fires; it hits the ground five ticks later. */
    public static int laser(int n) {
        // The galaxy lasers run 760 to 852, before the first galaxy falls at 864; the core's run
        // 870 to 985.
        if (n < GALAXY_LASERS) return LASER_0 + n * LASER_GAP;
        return CORE_LASER_0 + (n - GALAXY_LASERS) * CORE_LASER_GAP;
    }

    /** The galaxy laser n comes from, or -1 when it comes from the core. */
    public static int laserFrom(int n) {
        // Each galaxy fires twice, twelve shots apart.
        return n < GALAXY_LASERS ? n % GALAXIES : -1;
    }

    /** Where laser n hits, at the target's height. Core lasers land closer in. */
    public static Vec3 laserSpot(Vec3 target, long seed, int n, double power) {
        double a = n * 2.39996 + hash(seed, 1011, n) * 0.9;
        double h = Math.sqrt(hash(seed, 1012, n));
        double r = (laserFrom(n) < 0 ? 30.0 + 120.0 * h : 20.0 + 180.0 * h) * power;
        return around(target, a, r);
    }

    // ---- planets ----

    /** Tick planet i starts falling through its gate; it lands 44 ticks later. */
    public static int planet(int i) {
        return PLANET_0 + i * PLANET_GAP;
    }

    public static Vec3 planetSpot(Vec3 target, long seed, int i, double power) {
        double a = i * 2.39996 + hash(seed, 1021, i) * 0.7;
        double r = (40.0 + 130.0 * Math.sqrt(hash(seed, 1022, i))) * power;
        return around(target, a, r);
    }

    /** Radius of planet i, before power. */
    public static double planetSize(long seed, int i) {
        return 6.0 + 8.0 * hash(seed, 1023, i);
    }

    // ---- neutron stars and their gamma rays ----

    /** Tick neutron star i appears; its first ray lands 16 ticks later and the second 6 after that. */
    public static int neutron(int i) {
        return NEUTRON_0 + i * NEUTRON_GAP;
    }

    /** The ground point under neutron star i. */
    private static Vec3 neutronFoot(Vec3 target, long seed, int i, double power) {
        double a = (i + 0.4 * hash(seed, 1031, i)) * Math.PI * 2.0 / NEUTRONS;
        double r = (70.0 + 40.0 * hash(seed, 1032, i)) * power;
        return around(target, a, r);
    }

    /** Neutron star i, hanging in the sky over its foot. */
    public static Vec3 neutronAt(Vec3 target, long seed, int i, double power) {
        return neutronFoot(target, seed, i, power).add(0.0, (90.0 + 30.0 * hash(seed, 1033, i)) * power, 0.0);
    }

    /**
     * Where ray 0 or 1 of neutron star i meets the ground at fraction f of its sweep, at the
     * target's height. The two rays sweep the same way on either side of the foot, like the two
     * beams of a pulsar.
     */
    public static Vec3 gamma(Vec3 target, long seed, int i, int ray, double power, double f) {
        Vec3 foot = neutronFoot(target, seed, i, power);
        double a = hash(seed, 1034, i) * Math.PI * 2.0;
        double ax = Math.cos(a), az = Math.sin(a);
        // Each ray sits 20 * power to its side of the foot and sweeps 90 * power along the line.
        double off = (ray == 0 ? 1.0 : -1.0) * 20.0 * power;
        double along = (unit(f) - 0.5) * 90.0 * power;
        return new Vec3(foot.x + ax * along - az * off, target.y, foot.z + az * along + ax * off);
    }

    // ---- black holes ----

    public static int holeForm(int i) {
        return i >= 6 ? BIG_FORM : HOLE_FORM_0 + i * HOLE_FORM_GAP;
    }

    /** Tick hole i's jet starts; the big hole fires from 1300. */
    public static int holeJet(int i) {
        return i >= 6 ? BIG_JET : holeForm(i) + HOLE_JET_AFTER;
    }

    /** Tick hole i collapses; the small ones are gone by 1288, the big one ends in the blast at 1366. */
    public static int holeCollapse(int i) {
        return i >= 6 ? BIG_COLLAPSE : holeJet(i) + HOLE_COLLAPSE_AFTER;
    }

    /** Where small hole i stands, at the target's height; the six go once round the target in order. */
    public static Vec3 holeSpot(Vec3 target, long seed, int i, double power) {
        double a = (i + 0.35 * (hash(seed, 1041, i) - 0.5)) * Math.PI * 2.0 / 6.0;
        double r = (90.0 + 30.0 * hash(seed, 1042, i)) * power;
        return around(target, a, r);
    }

    /** Horizon radius of hole i, before power. */
    public static double holeSize(int i) {
        return i >= 6 ? BIG_SIZE : HOLE_SIZE + i % 3;
    }

    /** How far hole i pulls, before power. */
    public static double holeReach(int i) {
        return i >= 6 ? BIG_REACH : HOLE_REACH;
    }

    /** Strength of hole i's pull. */
    public static double holePull(int i) {
        return i >= 6 ? BIG_PULL : HOLE_PULL;
    }

    // ---- the sun sweep ----

    /**
     * The sun's angle on its arc at time t: 0 on the horizon, pi / 2 overhead. It turns SUN_TURNS
     * whole days between SUN_0 and SUN_1, easing in and out, and holds outside that span.
     */
    public static double sunAngle(double t) {
        return SUN_TURNS * Math.PI * 2.0 * smooth((t - SUN_0) / (double) (SUN_1 - SUN_0));
    }

    /** Mobs due by tick t of the sweep: SPAWNS_PER_NIGHT over each night the sun has passed through. */
    public static int spawnsDue(double t) {
        double turned = sunAngle(t) - sunAngle(SUN_0);
        double days = Math.floor(turned / (Math.PI * 2.0));
        // Night is the half turn with the sun below the horizon, from pi to 2 pi.
        double night = Math.max(0.0, turned - days * Math.PI * 2.0 - Math.PI) / Math.PI;
        return (int) Math.floor((days + night) * SPAWNS_PER_NIGHT);
    }

    // ---- the patchwork ----

    /** Terrain size factor: larger when the judgment is world-wide. */
    public static double terrainScale(boolean world) {
        return world ? WORLD_SCALE : 1.0;
    }

    /** Radius of the main crater. */
    public static double craterRadius(double power, boolean world) {
        return CRATER * power * terrainScale(world);
    }

    /** Radius of the patchwork. */
    public static double chaosRadius(double power, boolean world) {
        return CHAOS * power * terrainScale(world);
    }

    /** Centre of patch i, at the target's height; the thirty share out the patchwork's area. */
    public static Vec3 patch(Vec3 target, long seed, int i, double power, boolean world) {
        double a = i * 2.39996 + hash(seed, 1051, i) * 0.8;
        double f = (i + 0.3 + 0.4 * hash(seed, 1052, i)) / PATCHES;
        return around(target, a, Math.sqrt(f) * chaosRadius(power, world) * 0.95);
    }

    /**
     * Biome kind of patch i. Stepping by 7 of 13 gives every kind two or three patches and never
     * the same kind to neighbouring indices.
     */
    public static int kind(long seed, int i) {
        int off = (int) (hash(seed, 1053, 0) * KINDS);
        return Math.floorMod(i * 7 + off, KINDS);
    }

    /** Floating island i: x and z in the world, y its height above the target. */
    public static Vec3 island(Vec3 target, long seed, int i, double power, boolean world) {
        double a = i * 2.39996 + hash(seed, 1061, i) * 0.9;
        double r = (0.25 + 0.6 * Math.sqrt(hash(seed, 1062, i))) * chaosRadius(power, world);
        double y = (30.0 + 40.0 * hash(seed, 1063, i)) * power;
        return new Vec3(target.x + Math.cos(a) * r, y, target.z + Math.sin(a) * r);
    }

    public static double islandRadius(long seed, int i, double power) {
        return (5.0 + 5.0 * hash(seed, 1064, i)) * power;
    }

    public static int islandKind(long seed, int i) {
        return (int) (hash(seed, 1065, i) * KINDS) % KINDS;
    }

    /** Island shape: 0 blob, 1 spire, 2 binocular, 3 teardrop. */
    public static int islandShape(long seed, int i) {
        return (int) (hash(seed, 1066, i) * 4) % 4;
    }

    public static double islandYaw(long seed, int i) {
        return hash(seed, 1067, i) * Math.PI * 2.0;
    }

    /** Tilts stay within 0.25 rad, so islands lean without tipping over. */
    public static double islandTiltX(long seed, int i) {
        return (hash(seed, 1068, i) - 0.5) * 0.5;
    }

    public static double islandTiltZ(long seed, int i) {
        return (hash(seed, 1069, i) - 0.5) * 0.5;
    }

    /** Structures on the patchwork: more world-wide, more again on a rich (singleplayer) world. */
    public static int structureCount(double power, boolean world, boolean rich) {
        int base = world ? (rich ? 14 : 10) : 6;
        return Math.max(1, (int) Math.round(base * Math.min(2.0, Math.sqrt(Math.max(0.0, power)))));
    }

    /**
     * Where structure n of count stands, at the target's height: evenly round the target between
     * the crater rim and the outer part of the patchwork.
     */
    public static Vec3 structureSpot(Vec3 target, long seed, int n, int count, double power, boolean world) {
        double a = (n + 0.6 * hash(seed, 1071, n)) * Math.PI * 2.0 / Math.max(1, count);
        double in = craterRadius(power, world) + 12.0 * power, out = chaosRadius(power, world) * 0.85;
        return around(target, a, in + (out - in) * hash(seed, 1072, n));
    }

    /** Which of the three variants of its kind structure n is built as. */
    public static int structureVariant(long seed, int n) {
        return (int) (hash(seed, 1073, n) * 3) % 3;
    }
}
