package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/**
 * Serpentstorm timebase and layout math.
 */
public final class SerpentLayouts {
    // --- Timebase (ticks) ---
    public static final int BULGE = 36;      // head starts to surface
    /**
     * head() tests these in ascending order, so they must stay ascending.
     */
    public static final int ERUPT = 60;      // head begins to rise
    public static final int RISEN = 100;     // fully risen
    public static final int ROAR_END = 150;  // hover ends, circling begins
    public static final int CIRCLE_END = 330;// circling ends, squeeze begins
    public static final int SNAP = 366;      // squeeze at its peak
    public static final int CONSTRICT_END = 372; // head leaves the coil track
    public static final int CRASH = 400;     // plunge reaches its end
    public static final int IMPACT = 60;
    public static final int END = 500;

    public static final int SEGMENTS = 30;

    private SerpentLayouts() {}

    // --- Serpent bolt blasts ---
    public static final int BLASTS = 14;
    /**
     * Blasts k=0..13 land on ticks 348 to 374, the last just after CONSTRICT_END.
     */
    public static final int BLAST0 = 348;    // tick of the first blast
    public static final int BLAST_GAP = 2;   // ticks between blasts

    /** Tick of bolt blast {@code k}. */
    public static int blastTime(int k) {
        return BLAST0 + k * BLAST_GAP;
    }

    /** The serpent segment blast {@code k} aims at, sweeping from the tail toward the head. */
    public static int blastSegment(int k) {
        // k=0 aims at segment 29 and k=13 at segment 1. Segment 0 is never aimed at. k=6 gives
        // 29-13=16.
        return 29 - (int) Math.round(k * 28 / 13.0);
    }

    // --- Geometry (scaled by p, positions relative to the target) ---
    public static final double R0 = 46.0;    // widest coil radius
    public static final double R1 = 30.0;    // tightest coil radius
    public static final double SQUEEZE = 0.62; // fraction of coil radius at the constrict peak
    public static final double SEG = 8.0;    // distance between segments along the body
    public static final double NECK = 8.0;   // first segment sits this far behind the head
    public static final double BODY = 6.0;
    public static final double RISE = 110.0; // height of the rise
    public static final double DEPTH = 40.0; // how far below the erupt point the rise starts
    public static final double ARCH = 11.0;  // coil height wobble
    public static final double HUMPS = 3.0;  // body humps per revolution
    public static final double CRATER = 22.0;
    public static final double HEAD0 = 20.0;

    static double smooth(double f) {
        // Clamped smoothstep: 0.25 gives 0.15625 and 0.5 gives 0.5.
        f = Math.max(0, Math.min(1, f));
        return f * f * (3 - 2 * f);
    }

    static double ramp(double t, double a, double b) {
        // Requires b > a. The result is clamped to 0..1.
        return Math.max(0, Math.min(1, (t - a) / (b - a)));
    }

    /**
     * The serpent's flight path of one storm: a rise, a bezier into a tightening spiral
     * track around the target, and a bezier plunge back down through the target.
     */
    public static final class Path {
        /**
         * Arc-length u runs through the rise, the entry bezier up to u2, the track up to ud, the
         * plunge bezier up to ud+ld, and then straight down.
         */
        public final Vec3 target, dh, side, erupt;
        public final double p;
        public final double a0;
        private final double th0, l2, u2, uc, ud, ld;
        private final Vec3 b0, b1, b2, b3, d0, d1, d2, d3;

        public Path(Vec3 target, Vec3 dir, double power) {
            this.target = target;
            this.p = power;
            Vec3 h = new Vec3(dir.x, 0, dir.z);
            // A vertical or zero dir falls back to +Z.
            this.dh = h.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : h.normalize();
            this.side = Layouts.side(dh);
            // Eruption angle on the ring.
            this.a0 = 3.5915926535897933;
            // The riser eases into the coil tangentially.
            this.th0 = a0 + 1.15;
            this.erupt = target.add(out(a0).scale(R0 * p));

            // --- Bezier: erupt (rise appended vertically) -> track entry ---
            b0 = rise(RISE * p);
            b3 = track(0, 0);
            // Track tangent at entry, taken as a central difference over ±0.5p.
            Vec3 tan = track(0.5 * p, 0).subtract(track(-0.5 * p, 0)).normalize();
            b1 = b0.add(0, 34 * p, 0).add(b3.subtract(b0).multiply(1, 0, 1).normalize().scale(16 * p));
            b2 = b3.subtract(tan.scale(42 * p)).add(0, 14 * p, 0);
            l2 = length(b0, b1, b2, b3);

            // --- Off the track, up, then down through the target ---
            double d2len = bodyLength();
            u2 = RISE * p + l2;
            // With the head at uc, the last segment sits 14p past track start, so the whole body
            // is on the coil.
            uc = u2 + d2len + 10 * p;
            ud = uc + 20 * p;
            d0 = track(ud - u2, 1);
            Vec3 dt = track(ud - u2 + 0.5 * p, 1).subtract(track(ud - u2 - 0.5 * p, 1)).normalize();
            d1 = d0.add(dt.scale(22 * p)).add(0, 52 * p, 0);     // swept far out + up
            d2 = target.add(0, 86 * p, 0);                       // hold it up
            d3 = target.add(0, -36 * p, 0);                      // plunge back down
            ld = length(d0, d1, d2, d3);
        }

        /** Horizontal unit direction at angle {@code a} around the target. */
        public Vec3 out(double a) {
            return dh.scale(Math.cos(a)).add(side.scale(Math.sin(a)));
        }

        /** Body length in world units: spine from head back to the tail tip. */
        public double bodyLength() {
            // At p=1 this is 30*8+8 = 248.
            return SEGMENTS * SEG * p + NECK * p;
        }

        private Vec3 rise(double u) {
            double f = Math.max(0, u / (RISE * p));
            // At u=0 the point is DEPTH*p below erupt. At u=RISE*p it is 70p above and 9p toward
            // the target.
            return erupt.add(out(a0).scale(-9 * p * f * f)).add(0, u - DEPTH * p, 0);
        }

        private double radius(double s) {
            double lc = 300 * p;
            // Shrinks linearly over the first 300p of track, then holds. At p=1, s=150 gives
            // radius 38.
            return p * (R0 - (R0 - R1) * Math.max(0, Math.min(1, s / lc)));
        }

        private double theta(double s) {
            double lc = 300 * p;
            double r0 = R0 * p, r1 = R1 * p;
            // Angle is the integral of ds/r. It is linear at r0 before the track and r1 after the
            // shrink, and logarithmic in between. It stays continuous at s=0 and s=lc.
            if (s <= 0) return th0 + s / r0;
            if (s < lc) return th0 + lc / (r0 - r1) * Math.log(r0 / radius(s));
            return th0 + lc / (r0 - r1) * Math.log(r0 / r1) + (s - lc) / r1;
        }

        /** Target-centred position at arc-length {@code s}, with the squeeze factor applied. */
        private Vec3 track(double s, double sq) {
            double th = theta(s);
            // Full squeeze leaves 0.62 of the radius, matching SQUEEZE.
            double r = radius(s) * (1 - 0.38 * sq);
            double hgt = p * (4 - ARCH * Math.sin(HUMPS * (th - th0))) * (1 - 0.6 * sq) + 3 * p * sq;
            return target.add(out(th).scale(r)).add(0, hgt, 0);
        }

        /** Time -> squeeze: eases in from none at CIRCLE_END to full at SNAP, then holds. */
        public static double squeeze(double time) {
            // Halfway through, at tick 348, this gives 0.5^2.6, about 0.165.
            return Math.pow(ramp(time, CIRCLE_END, SNAP), 2.6);
        }

        /** Arc-length of the head along the path at {@code time}. */
        public double head(double time) {
            double rise = RISE * p;
            double u0 = 20 * p;
            // Before BULGE the head sits at 8p. It eases up to 20p by ERUPT.
            if (time < ERUPT) return u0 - 12 * p * (1 - smooth(ramp(time, BULGE, ERUPT)));
            if (time < RISEN) {
                double f = ramp(time, ERUPT, RISEN);
                return u0 + (rise - u0) * (1 - (1 - f) * (1 - f));
            }
            if (time < ROAR_END) return rise;
            if (time < CIRCLE_END) return rise + (uc - rise) * smooth(ramp(time, ROAR_END, CIRCLE_END));
            if (time < CONSTRICT_END) return uc + (ud - uc) * ramp(time, CIRCLE_END, CONSTRICT_END);
            if (time < CRASH) {
                double f = ramp(time, CONSTRICT_END, CRASH);
                // Quadratic, so the plunge speeds up toward CRASH.
                return ud + ld * f * f;
            }
            double f = ramp(time, CRASH, 450);
            // By tick 450 the head has moved bodyLength+20p further, which leaves the tail 24p
            // below d3.
            return ud + ld + (bodyLength() + 20 * p) * (1 - (1 - f) * (1 - f));
        }

        /** Position of segment {@code k} at {@code time} — it trails the head. */
        public Vec3 segment(double time, int k) {
            // Segment 0 trails the head by 12p, and each further segment by 8p more.
            return at(head(time) - (NECK + SEG * (k + 0.5)) * p, time);
        }

        public Vec3 at(double u, double time) {
            // Negative u also takes the rise branch and lies further below the ground point.
            if (u <= RISE * p) return rise(u);
            if (u <= u2) return bez(b0, b1, b2, b3, (u - RISE * p) / l2);
            // Every segment on the track uses the same time-based squeeze.
            if (u <= ud) return track(u - u2, squeeze(time));
            if (u <= ud + ld) return bez(d0, d1, d2, d3, (u - ud) / ld);
            return d3.add(0, -(u - ud - ld), 0);
        }

        public double trackStart() { return u2; }
        public double trackEnd() { return uc; }
        /**
         * Unsqueezed position, for callers working in path arc-length.
         */
        public Vec3 trackAt(double u) { return track(u - u2, 0); }

        private static Vec3 bez(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
            t = Math.max(0, Math.min(1, t));
            double m = 1 - t;
            return a.scale(m * m * m).add(b.scale(3 * m * m * t)).add(c.scale(3 * m * t * t)).add(d.scale(t * t * t));
        }

        private static double length(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
            double len = 0;
            Vec3 last = a;
            // Sum of 32 chords, which slightly underestimates the true curve length.
            for (int i = 1; i <= 32; i++) {
                Vec3 q = bez(a, b, c, d, i / 32.0);
                len += q.distanceTo(last);
                last = q;
            }
            return len;
        }
    }
}
