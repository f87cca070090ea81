package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/** Pure layout of the Fragment of the Sun: a shard breaks from a distant sun and falls onto
 *  the target, followed by kindled fires and molten chunks. Random bits are hashed from
 *  (seed, index). */
public final class SunShardLayouts {
    private SunShardLayouts() {}

    // the clock
    public static final int CRACK = 40;
    public static final int TEAR = 70;    // the shard starts moving
    public static final int FREE = 104;
    public static final int IMPACT = 280; // the shard reaches the target
    public static final int END = 520;
    public static final int HEAT = 160;
    public static final int BURN = 196;   // first kindle
    public static final int KINDLES = 56;
    public static final int CHUNKS = 10;
    public static final int CHUNK_OUT = IMPACT + 2;
    public static final int CHUNK_FIRST = CHUNK_OUT + 34;
    public static final int CHUNK_GAP = 8;
    public static final int LAKE = 324;

    // geometry
    public static final double SUN_AHEAD = 560;
    public static final double SUN_LEFT = 600;
    public static final double SUN_UP = 460;
    public static final double SUN_HALF = 120;

    public static final double SHARD = 30;
    public static final double SHARD_EXTRA = 34;
    public static final double CRATER = 36;
    public static final double CRATER_DEPTH = 16;
    public static final double LAKE_R = 26;
    public static final double LAKE_DOWN = 11;
    public static final double HEAT_R = 90;
    public static final double MELT_R = 64;

    /** The sun's centre: ahead of the target, off to the side and high up. */
    public static Vec3 sun(Vec3 target, Vec3 dir) {
        Vec3 dh = WarLayouts.flat(dir);
        // Fixed distances, not scaled by power: 560 ahead, 600 toward -side, 460 up.
        return target.add(dh.scale(SUN_AHEAD)).add(Layouts.side(dh).scale(-SUN_LEFT)).add(0, SUN_UP, 0);
    }

    /** Unit direction from the sun to the target. */
    public static Vec3 aim(Vec3 target, Vec3 dir) {
        return target.subtract(sun(target, dir)).normalize();
    }

    /** Point on the sun's surface facing the target. */
    public static Vec3 corner(Vec3 target, Vec3 dir) {
        // 120 * sqrt(3) is about 207.8, the centre-to-corner distance of a cube with half-edge
        // SUN_HALF.
        return sun(target, dir).add(aim(target, dir).scale(SUN_HALF * Math.sqrt(3)));
    }

    /** Shard size at clock tick time: shrinks as it falls. power bakes in. */
    public static double size(double time, double power) {
        // At power 1: 64 blocks until TEAR, shrinking to 30 at IMPACT; SHARD_EXTRA does not scale
        // with power.
        return SHARD * power + SHARD_EXTRA * Math.pow(1 - progress(time), 1.3);
    }

    /** Shard start, set back from the surface point by its initial size. */
    public static Vec3 start(Vec3 target, Vec3 dir, double power) {
        // size(0) is the full size, since progress is 0 before TEAR.
        return corner(target, dir).subtract(aim(target, dir).scale(0.95 * size(0, power)));
    }

    /** Fall progress 0..1 between TEAR and IMPACT, accelerating. */
    public static double progress(double time) {
        double f = Math.max(0, Math.min(1, (time - TEAR) / (IMPACT - TEAR)));
        // 210 ticks of fall; halfway through, at tick 175, progress is only about 0.37.
        return Math.pow(f, 1.45);
    }

    public static Vec3 shard(Vec3 target, Vec3 dir, double power, double time) {
        Vec3 from = start(target, dir, power);
        double g = progress(time);
        // Height follows a slower curve than the horizontal: at g = 0.5 it has dropped 34% against
        // 50% travelled, so the path steepens near impact; both reach 1 together.
        double fall = 0.5 * g + 0.5 * Math.pow(g, 2.4);
        return new Vec3(from.x + (target.x - from.x) * g,
                from.y + (target.y - from.y) * fall,
                from.z + (target.z - from.z) * g);
    }

    // kindles, spread over 80 ticks from BURN: three in five lie along the line back toward
    // the sun, the rest scatter around the impact inside HEAT_R.
    public static int kindleTick(int k) {
        // Integer division: k = 0..55 land on ticks 196..274; this 56 equals KINDLES.
        return BURN + 80 * k / 56;
    }

    public static Vec3 kindle(Vec3 target, Vec3 dir, long seed, int k, double power) {
        double h1 = MultiverseLayouts.hash(seed, 811, k);
        double h2 = MultiverseLayouts.hash(seed, 812, k);
        if (k % 5 < 3) {
            Vec3 back = WarLayouts.flat(sun(target, dir).subtract(target));
            double along = (8 + 150 * h1) * power;
            // The sideways spread widens with distance: up to 7 + 0.1 * along either way.
            double off = (h2 - 0.5) * (14 + along * 0.2);
            return new Vec3(target.x + back.x * along - back.z * off, target.y,
                    target.z + back.z * along + back.x * off);
        }
        // sqrt(h2) spreads points evenly over the disc's area; the 0.15 keeps them at least 13.5 *
        // power from the centre.
        double a = h1 * Math.PI * 2, d = (0.15 + 0.85 * Math.sqrt(h2)) * HEAT_R * power;
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }

    // molten chunks thrown out around the impact
    public static int chunkTick(int i) {
        return CHUNK_FIRST + i * CHUNK_GAP;
    }

    public static Vec3 chunk(Vec3 target, long seed, int i, double power) {
        // 2.39996 rad is the golden angle, so successive chunks fan around without lining up; the
        // hash adds up to 0.9 rad more.
        double a = i * 2.39996 + MultiverseLayouts.hash(seed, 801, i) * 0.9;
        double d = (54 + 60 * MultiverseLayouts.hash(seed, 802, i)) * power;
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }

    public static double chunkCrater(long seed, int i) {
        return 4.5 + 2.5 * MultiverseLayouts.hash(seed, 803, i);
    }

    public static Vec3 chunkAt(Vec3 target, Vec3 land, int i, double power, double f) {
        // The arc peak rises 9 * power per chunk index; at f = 0 the chunk starts 12 * power above
        // the target.
        double h = (64 + 9 * i) * power;
        return new Vec3(target.x + (land.x - target.x) * f,
                target.y + 12 * power * (1 - f) + (land.y - target.y) * f + Math.sin(f * Math.PI) * h,
                target.z + (land.z - target.z) * f);
    }
}
