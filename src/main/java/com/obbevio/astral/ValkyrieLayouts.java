/*
 * Computes where each of COUNT = 8 flying figures is at tick t around a target, and where and when
 * spears and side blasts land. Every function is static and deterministic: a result depends only
 * on the target, the facing dir, a seed, an index and a power factor that scales all distances.
 * at() chains the pieces by time: a wait slot near gate(), a curve into the orbit() circle, a
 * curve up into ring(), then a flight back over the gate, with bezier() and smooth() making each
 * hand-off continuous. The tick constants are the shared schedule that these phases and the spear
 * and blast timings read.
 */
package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

public final class ValkyrieLayouts {

    private ValkyrieLayouts() {}

    public static final int COUNT = 8;
    public static final int LIGHT = 0;
    public static final int DIVE = 40;
    public static final int CIRCLE = 112;
    public static final int VOLLEY0 = 140;
    public static final int VOLLEY_GAP = 36;
    public static final int STAGGER = 2;
    public static final int FLY = 12;
    public static final int VOLLEYS = 3;
    /**
     * One spear per figure per volley, 8 * 3 = 24; spear() and spearTick() split an index s in
     * 0..23 into volley s / COUNT and thrower s % COUNT.
     */
    public static final int SPEARS = COUNT * VOLLEYS;
    /**
     * 140 + 3 * 36 + 2 = 250, two ticks past where a fourth volley would start; the orbit phase in
     * at() runs until here.
     */
    public static final int REGROUP = VOLLEY0 + VOLLEYS * VOLLEY_GAP + 2;
    public static final int RING = 292;
    public static final int FORM = RING + 8;
    public static final int FORMED = FORM + 50;
    public static final int HURL = FORMED + 18;
    public static final int IMPACT = VOLLEY0 + 12;
    public static final int END = 500;
    public static final int FINAL = 382;
    /**
     * ASCEND = 420 and GONE = 476; at() holds figures in the ring until ASCEND (plus a per-figure
     * stagger) and has them home by GONE.
     */
    public static final int ASCEND = FINAL + 38;
    public static final int GONE = ASCEND + 56;

    public static final int SIDE_BLASTS = 8;
    /**
     * Works out to 6 ticks after FINAL before the earliest side blast.
     */
    public static final int SIDE_DELAY = 7 - 1;
    public static final int SIDE_SPREAD = 14;

    public static final double GATE = 104;

    public static final double ORBIT_R = 44;
    public static final double ORBIT_H = 26;

    public static final double HIGH = 74;
    public static final double RING_R = 17;
    public static final double GIANT = 52;
    public static final double AREA = 34;
    public static final double CRATER = 12;
    public static final double SPEAR_CRATER = 2.6;
    public static final double SIDE_R = 22;

    public static final double SPIN = 0.028;

    /**
     * Sits 24 * power back against the flattened dir and GATE * power (104 at power 1) above the
     * target; at() places the wait slots from it and ends the home flight near it.
     */
    public static Vec3 gate(Vec3 target, Vec3 dir, double power) {
        Vec3 behind = WarLayouts.flat(dir).scale(-24.0 * power);
        return target.add(behind).add(0, GATE * power, 0);
    }

    /**
     * One seeded angle shared by every figure, so the whole formation rotates as a unit per seed
     * while keeping its spacing.
     */
    private static double base(long seed) {
        return MultiverseLayouts.hash(seed, 900, 0) * Math.PI * 2.0;
    }

    /**
     * Figures are spaced 2 * PI / 8 apart and the circle turns SPIN radians per tick, measured
     * from CIRCLE so the angle at CIRCLE is just base plus the spacing.
     */
    public static double orbitAngle(long seed, int i, double t) {
        return base(seed) + i * Math.PI * 2.0 / COUNT + SPIN * (t - CIRCLE);
    }

    public static Vec3 orbit(Vec3 target, long seed, int i, double t, double power) {
        double a = orbitAngle(seed, i, t);
        // The sine wobble keeps the radius between 39 and 49 and the height between 22 and 33
        // (times power), odd indices riding 3 higher, so the circle does not look rigid.
        double r = (ORBIT_R + 5 * Math.sin(t * 0.035 + i * 1.3)) * power;
        double h = (ORBIT_H + 4 * Math.sin(t * 0.05 + i * 0.9) + (i % 2) * 3) * power;
        return target.add(Math.cos(a) * r, h, Math.sin(a) * r);
    }

    public static Vec3 ring(Vec3 target, long seed, int i, double t, double power) {
        // The angle equals orbitAngle at REGROUP, then creeps at only 0.006 per tick, so the ring
        // keeps the figures' circular order from the orbit.
        double a = base(seed) + i * Math.PI * 2.0 / COUNT + SPIN * (REGROUP - CIRCLE) + 0.006 * (t - REGROUP);
        return target.add(Math.cos(a) * RING_R * power, (HIGH + 3.0 + 1.2 * Math.sin(t * 0.08 + i)) * power,
                Math.sin(a) * RING_R * power);
    }

    /**
     * Cubic Bernstein form: f = 0 gives p0 and f = 1 gives p3, so each segment starts and ends
     * exactly on its endpoints.
     */
    private static Vec3 bezier(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, double f) {
        double g = 1.0 - f;
        return p0.scale(g * g * g).add(p1.scale(3 * g * g * f)).add(p2.scale(3 * g * f * f)).add(p3.scale(f * f * f));
    }

    /**
     * Clamping first means callers can pass progress outside 0..1; the 3f^2 - 2f^3 curve has zero
     * slope at both ends, so motion eases in and out.
     */
    private static double smooth(double f) {
        f = Math.max(0.0, Math.min(1.0, f));
        return f * f * (3 - 2 * f);
    }

    /**
     * Pairs leave together: i = 0 at tick 40, i = 1 and 2 at 45, 3 and 4 at 50, 5 and 6 at 55, 7
     * at 60.
     */
    public static int emerge(int i) {
        return 40 + ((i + 1) / 2) * 5;
    }

    // Phases: wait at the gate, dive into orbit, circle, regroup into the high ring, then fly home.
    public static Vec3 at(Vec3 target, Vec3 dir, long seed, int i, double t, double power) {
        Vec3 g = gate(target, dir, power);
        Vec3 dh = WarLayouts.flat(dir);
        Vec3 side = Layouts.side(dh);
        // rank 0 is the lead at the gate; each later pair sits 5 further back, 6 further out on
        // opposite sides (even indices +side, odd -side) and 3 higher, giving a V.
        int rank = (i + 1) / 2;
        int sg = (i % 2 == 0) ? 1 : -1;
        Vec3 slot = g.add(dh.scale(-rank * 5 * power))
                .add(side.scale(sg * rank * 6 * power))
                .add(0, rank * 3 * power, 0);
        double e = emerge(i);

        // Waiting figures hover 10 above their slot; the dive below starts from that same point,
        // so there is no jump at tick e.
        if (t < e) {
            return slot.add(0, 10.0 * power, 0);
        }
        if (t < CIRCLE) {

            // Progress runs from e to CIRCLE; for i = 7 that is ticks 60 to 112, so later figures
            // dive faster over a shorter window.
            double f = smooth((t - e) / (CIRCLE - e));
            Vec3 end = orbit(target, seed, i, CIRCLE, power);
            // The direction from the orbit point at CIRCLE to the one at CIRCLE + 1; putting p2
            // behind end along it makes the curve arrive moving with the orbit.
            Vec3 tangent = orbit(target, seed, i, CIRCLE + 1, power).subtract(end).normalize();
            Vec3 p1 = slot.add(dh.scale(20.0 * power)).add(0, -45.0 * power, 0);
            Vec3 p2 = end.subtract(tangent.scale(45.0 * power)).add(0, 8.0 * power, 0);
            return bezier(slot.add(0, 10.0 * power, 0), p1, p2, end, f);
        }
        if (t < REGROUP) {
            return orbit(target, seed, i, t, power);
        }

        if (t < RING) {
            // 42 ticks is exactly RING - REGROUP (292 - 250), so f reaches 1 as the ring phase
            // takes over at ring(RING).
            double f = smooth((t - REGROUP) / 42.0);
            Vec3 start = orbit(target, seed, i, REGROUP, power);
            Vec3 tangent = orbit(target, seed, i, REGROUP + 1, power).subtract(start).normalize();
            Vec3 end = ring(target, seed, i, RING, power);
            Vec3 p1 = start.add(tangent.scale(30.0 * power)).add(0, 12.0 * power, 0);
            Vec3 p2 = end.add(end.subtract(target).multiply(1, 0, 1).normalize().scale(22.0 * power)).add(0, -10.0 * power, 0);
            return bezier(start, p1, p2, end, f);
        }
        if (t < ASCEND + (i % 4) * 4) {
            return ring(target, seed, i, t, power);
        }

        // Ascent starts at 420, 424, 428 or 432 by i % 4, so the ring breaks up in waves; smooth
        // clamps f, leaving each figure parked at home after GONE.
        double a0 = ASCEND + (i % 4) * 4;
        double f = smooth((t - a0) / (GONE - a0));
        Vec3 start = ring(target, seed, i, a0, power);
        Vec3 out = start.subtract(target).multiply(1, 0, 1).normalize();
        Vec3 home = g.add(out.scale(6.0 * power)).add(0, 26.0 * power, 0);
        return bezier(start, start.add(out.scale(14.0 * power)).add(0, 4.0 * power, 0), home.add(0, -30.0 * power, 0), home, f);
    }

    /**
     * Volley k starts every 36 ticks from 140 and figures throw 2 ticks apart, e.g. k = 2, i = 7
     * gives 140 + 72 + 14 = 226.
     */
    public static int throwTick(int k, int i) {
        return VOLLEY0 + k * VOLLEY_GAP + i * STAGGER;
    }

    /**
     * Landing tick is throw tick plus FLY; s = 23 (volley 2, figure 7) lands at 226 + 12 = 238.
     */
    public static int spearTick(int s) {
        return throwTick(s / COUNT, s % COUNT) + FLY;
    }

    public static Vec3 spear(Vec3 target, long seed, int s, double power) {
        int k = s / COUNT;
        int i = s % COUNT;
        // Aims 0.25 rad ahead of where the thrower stands on the orbit at its throw tick, plus a
        // seeded spread of 0.9 times (hash - 0.5).
        double a = orbitAngle(seed, i, throwTick(k, i)) + 0.25 + (MultiverseLayouts.hash(seed, 910, s) - 0.5) * 0.9;

        // Each later volley lands 0.22 * AREA closer in; e.g. volley 0 with a hash of 0 gives 0.9
        // * 34 = 30.6 blocks at power 1.
        double d = (0.90 - 0.22 * k - 0.35 * MultiverseLayouts.hash(seed, 911, s)) * AREA * power;
        // The floor stops spears from landing closer than 5 * power to the target.
        d = Math.max(5.0 * power, d);
        // Keeps the target's y; only the horizontal position is offset.
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }

    public static Vec3 sideBlast(Vec3 target, long seed, int j, double power) {
        // Eight evenly spaced directions, each nudged by up to 0.5 times a seeded hash.
        double a = j * Math.PI * 2.0 / SIDE_BLASTS + MultiverseLayouts.hash(seed, 920, j) * 0.5;
        double d = SIDE_R * power * (0.8 + 0.4 * MultiverseLayouts.hash(seed, 921, j));
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }

    public static int sideTick(long seed, int j) {
        // Blast times start at FINAL + 6 = 388 and the seeded hash times SIDE_SPREAD, truncated to
        // int, spreads them out after that.
        return FINAL + SIDE_DELAY + (int) (MultiverseLayouts.hash(seed, 922, j) * SIDE_SPREAD);
    }

    /**
     * (74 + 4) * power above the target, 1 higher than the ring's base height of HIGH + 3.
     */
    public static Vec3 hold(Vec3 target, double power) {
        return target.add(0, (HIGH + 4.0) * power, 0);
    }
}
