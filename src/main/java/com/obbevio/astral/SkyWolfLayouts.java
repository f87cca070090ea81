package com.obbevio.astral;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariants;
import net.minecraft.world.phys.Vec3;

/**
 * Pure layout of the Celestial Wolf's Skyfall: timeline, trajectories and shapes, no
 * randomness and no state. Timeline (ticks):
 *
 * <pre>
 * 044-092 the sky-maw dives along an arc into the sun, then keeps going
 * 124-150 strain
 * 158-178 howl
 * 182-206 the wolf springs from its den toward the leap point
 * 206-222 leap onto the target
 * 242-262 the wolf bounds away
 * 262     rift opens
 * 278-294 the giant falls out of the rift and lands
 * 316-338 the giant rises and ignites
 * 338-384 bite sweep: +SWEEP_A accelerating to the nova at 360, then braking to -SWEEP_A
 * 420-452 the giant sinks
 * 462     reborn
 * </pre>
 */
public final class SkyWolfLayouts {
    private SkyWolfLayouts() {}

    // gathering + charge
    public static final int FROST = 10;
    public static final int SKY_LEAP = 44;
    public static final int BITE_SUN = 92;
    public static final int SKY_GONE = 124;
    public static final int STRAIN = 124;
    public static final int BREAK = 150;
    public static final int HOWL = 158;
    public static final int HOWL_END = 178;
    public static final int CHARGE = 182;
    public static final int LEAP = 206;
    public static final int LAND = 222;
    // rift traversal
    public static final int LEAVE = 242;
    /**
     * WOLF_GONE and RIFT share tick 262: the rift opens on the tick the bound away ends.
     */
    public static final int WOLF_GONE = 262;
    public static final int STRIDE = 8;
    public static final int RIFT = 262;
    public static final int FALL = 278;
    public static final int GIANT_LAND = 294;
    // bite sweep
    public static final int RISEN = 316;
    public static final int RAISE = 318;
    public static final int IGNITE = 324;
    public static final int SWEEP_0 = 338;
    public static final int NOVA = 360;
    public static final int SWEEP_1 = 384;
    public static final int RAIN_END = 432;
    // return
    public static final int SINK = 420;
    public static final int SUNK = 452;
    public static final int REBORN = 462;
    public static final int IMPACT = 10;
    public static final int END = 520;

    // sizes (blocks)
    public static final double W_PX = 0.8;
    public static final double SKY_PX = 2.2;
    public static final double G_PX = 1.25;
    public static final double FROST_R = 46;
    public static final double PAW_CRATER = 2.6;
    public static final double LAND_CRATER = 13;
    public static final double GIANT_CRATER = 14;
    public static final double NOVA_CRATER = 26;
    public static final double GROW_R = 64;
    public static final double REACH = 85;
    public static final double SWEEP_A = 0.95;

    /**
     * Smoothstep after clamping to 0..1: 0 -> 0, 0.5 -> 0.5, 1 -> 1, with zero slope at both ends.
     */
    static double smooth(double f) {
        f = Math.max(0, Math.min(1, f));
        return f * f * (3 - 2 * f);
    }

    /**
     * Fraction of the way from a to b, clamped to 0..1; a must differ from b.
     */
    static double ramp(double t, double a, double b) {
        return Math.max(0, Math.min(1, (t - a) / (b - a)));
    }

    /** radians: +SWEEP_A down to -SWEEP_A, accelerating until NOVA, braking after. */
    public static double sweepAngle(double t) {
        double f;
        if (t <= NOVA) {
            double x = ramp(t, SWEEP_0, NOVA);
            f = 0.5 * x * x;
        } else {
            double y = ramp(t, NOVA, SWEEP_1);
            f = 0.5 + 0.5 * (1 - (1 - y) * (1 - y));
        }
        // f is 0 at SWEEP_0, 0.5 at NOVA and 1 at SWEEP_1, so the angle runs 0.95, 0, -0.95; the
        // 1.9 is twice SWEEP_A and has to follow it.
        return SWEEP_A - 1.9 * f;
    }

    /** tick of strike k, every STRIDE ticks from 186; -1 once it would reach LEAP. */
    public static int strikeTick(int k) {
        // k = 0, 1, 2 give 186, 194, 202; k = 3 gives 210, past LEAP, so -1.
        int t = 186 + STRIDE * k;
        return t < LEAP ? t : -1;
    }

    /** one Path per cast, all geometry derived from the locked target and the horizontal
     *  cast direction, scaled by power. */
    public static final class Path {
        public final Vec3 target, dh, side, sun, skyFrom, skyArc, bound, w, leapFrom, away, rift, giant, gw, gside;
        public final double p;

        public Path(Vec3 target, Vec3 dir, double power) {
            this.target = target;
            this.p = power;
            Vec3 h = new Vec3(dir.x, 0, dir.z);
            // A near-vertical or zero direction falls back to +z instead of normalizing a tiny
            // vector.
            this.dh = h.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : h.normalize();
            this.side = Layouts.side(dh);
            this.sun = rel(160, 72, -40);
            this.skyFrom = rel(230, -30, 170);
            this.skyArc = rel(225, 115, 50);
            this.bound = rel(-52, 0, -48);    // the wolf's den
            // bound was built with u = 0, so it sits at target height and w is horizontal.
            this.w = flat(target).subtract(bound).normalize(); // den toward the target
            this.leapFrom = target.subtract(w.scale(30 * p));
            this.away = flat(target).add(Layouts.side(w).scale(-150 * p)).add(w.scale(40 * p));
            this.giant = rel(85, 0, 0);
            // The giant stands 85 ahead and faces back toward the target.
            this.gw = dh.scale(-1);
            this.gside = Layouts.side(gw);
            this.rift = rel(140, 120, 0);
        }

        /** f blocks ahead, u blocks up, s blocks to the side (power bakes in). */
        public Vec3 rel(double f, double u, double s) {
            return target.add(dh.scale(f * p)).add(side.scale(s * p)).add(0, u * p, 0);
        }

        public Vec3 flat(Vec3 v) {
            return new Vec3(v.x, target.y, v.z);
        }

        /** the sky-maw's position at frame t. */
        public Vec3 skyMouth(double t) {
            if (t <= BITE_SUN) {
                // eased quadratic Bezier from skyFrom over skyArc into the sun
                double f = ramp(t, SKY_LEAP, BITE_SUN);
                // Ease-out: 0 -> 0, 0.5 -> 0.79, 1 -> 1, fast off the start and slowing into the
                // sun.
                f = 1 - (1 - f) * (1 - f) * (1 - 0.35 * f);
                Vec3 a = skyFrom.add(skyArc.subtract(skyFrom).scale(f));
                Vec3 b = skyArc.add(sun.subtract(skyArc).scale(f));
                return a.add(b.subtract(a).scale(f));
            }
            // past the sun it keeps flying along its final heading, climbing slightly
            return sun.add(skyHeading(BITE_SUN).scale((t - BITE_SUN) * 3.4 * p))
                    .add(0, (t - BITE_SUN) * 0.6 * p, 0);
        }

        /** unit dir of skyMouth at frame t. */
        public Vec3 skyHeading(double t) {
            // skyMouth past the sun calls back here, and this only samples skyMouth at or before
            // BITE_SUN, so the recursion ends.
            if (t > BITE_SUN) return skyHeading(BITE_SUN);
            // Two-tick difference, clamped so the first sample is at least SKY_LEAP and the second
            // at least two ticks later.
            Vec3 a = skyMouth(Math.max(SKY_LEAP, t - 2));
            Vec3 b = skyMouth(Math.min(BITE_SUN, Math.max(SKY_LEAP + 2, t)));
            // Coincident samples fall back to the curve's end tangent.
            if (b.subtract(a).lengthSqr() < 1e-6) return sun.subtract(skyArc).normalize();
            return b.subtract(a).normalize();
        }

        /** the wolf's position: at the den until CHARGE, then to the leap point, an arcing
         *  leap onto the target, and an arcing bound away after LEAVE. */
        public Vec3 wolf(double t) {
            if (t < CHARGE) return bound;
            if (t < LEAP) {
                double f = ramp(t, CHARGE, LEAP);
                // Still 0 at f = 0 and 1 at f = 1; the 0.4 * f term keeps the wolf moving from the
                // first tick.
                f = f * f * (1.4 - 0.4 * f) * 0.6 + f * 0.4;
                return bound.add(leapFrom.subtract(bound).scale(f));
            }
            if (t < LAND) {
                double f = ramp(t, LEAP, LAND);
                // The hop peaks 16 * power above the straight line at f = 0.5.
                return leapFrom.add(target.subtract(leapFrom).scale(f))
                        .add(0, 64 * p * f * (1 - f), 0);
            }
            if (t < LEAVE) return target;
            double f = ramp(t, LEAVE, WOLF_GONE);
            // f * f starts the bound slowly; this hop peaks 12 * power up.
            return target.add(away.subtract(target).scale(f * f))
                    .add(0, 48 * p * f * (1 - f), 0);
        }

        /** unit dir the wolf faces at frame t: along w, then turning toward where it bounds away. */
        public Vec3 wolfFacing(double t) {
            // The turn is smoothed from LEAVE - 8 to LEAVE + 2; before that the blend is still
            // pure w.
            if (t < LEAVE - 12) return w;
            Vec3 out = flat(away).subtract(flat(target)).normalize();
            return lerpFlat(w, out, smooth(ramp(t, LEAVE - 8, LEAVE + 2)));
        }

        /** peg i around the den: 0 ahead, 1..4 at the four corners. */
        public Vec3 peg(int i) {
            Vec3 s = Layouts.side(w);
            if (i == 0) return flat(bound).add(w.scale(34 * p));
            // i must be 0..4; any other value throws ArrayIndexOutOfBoundsException.
            double[][] at = {{14, -17}, {14, +17}, {-26, -18}, {-26, +18}};
            return flat(bound).add(w.scale(at[i - 1][0] * p)).add(s.scale(at[i - 1][1] * p));
        }

        /** the bite line's tip for sweep angle a. */
        public Vec3 sweepTip(double a) {
            // At a = 0 (tick NOVA) the tip lands on flat(target), because REACH equals the giant's
            // 85-block offset toward it.
            Vec3 d = gw.scale(Math.cos(a)).add(gside.scale(Math.sin(a)));
            return flat(giant).add(d.scale(REACH * p));
        }

        /** the giant's position: falling from below the rift until GIANT_LAND, sinking after SINK. */
        public Vec3 giantAt(double t) {
            if (t < GIANT_LAND) {
                double f = ramp(t, FALL, GIANT_LAND);
                // Before FALL the ramp is 0, so the giant waits 40 * power below the rift; f * f
                // accelerates the drop.
                Vec3 top = rift.subtract(0, 40 * p, 0);
                return top.add(giant.subtract(top).scale(f * f));
            }
            // Stays at giant until SINK, then sinks 100 * power by SUNK.
            return giant.subtract(0, 100 * p * smooth(ramp(t, SINK, SUNK)), 0);
        }

        private static Vec3 lerpFlat(Vec3 a, Vec3 b, double f) {
            Vec3 v = a.scale(1 - f).add(b.scale(f));
            // Opposite inputs can cancel near f = 0.5; b is returned instead of normalizing a zero
            // vector.
            if (v.lengthSqr() < 1e-6) return b;
            return new Vec3(v.x, 0, v.z).normalize();
        }
    }

    // voices: adult growl sounds of the BIG and ANGRY wolf sound sets.
    public static final class Voice {
        private Voice() {}

        public static final SoundEvent GROWL =
                SoundEvents.WOLF_SOUNDS
                        .get(WolfSoundVariants.SoundSet.BIG)
                        .adultSounds().growlSound().value();
        public static final SoundEvent HOWL =
                SoundEvents.WOLF_SOUNDS
                        .get(WolfSoundVariants.SoundSet.ANGRY)
                        .adultSounds().growlSound().value();
    }
}
