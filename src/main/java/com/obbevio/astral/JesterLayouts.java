package com.obbevio.astral;

import net.minecraft.world.phys.Vec3;

/** Timeline and positions for the jester show. */
public final class JesterLayouts {
    private JesterLayouts() {}

    private static double unit(double n) { return n < 0 ? 0 : Math.min(1, n); }
    /**
     * Smoothstep 3n² - 2n³ on the clamped input. It is flat at both ends, and 0.5 maps to 0.5.
     */
    private static double smooth(double n) { n = unit(n); return n * n * (3 - 2 * n); }
    private static Vec3 lerp(Vec3 a, Vec3 b, double n) { return a.add(b.subtract(a).scale(n)); }
    private static Vec3 around(Vec3 c, double a, double r) {
        return c.add(Math.cos(a) * r, 0, Math.sin(a) * r);
    }

    // --- cue timeline ---------------------------------------------------------------------
    public static final int RISE_0 = 10;  // lid starts rising
    public static final int RISE_1 = 34;  // lid fully up
    public static final int CRANK_0 = 30;
    public static final int POP = 66;
    public static final int SETTLE = 96;
    public static final int[] CARD_T = {126, 144, 162}; // three card throws
    public static final int CARD_FLY = 14;
    public static final int CARDS = 7;
    public static final int BALLOON_0 = 184;
    public static final int BALLOON_POP = 216;
    public static final int BALLOON_GAP = 2;
    public static final int BALLOONS = 16;
    public static final int SOLDIER_0 = 248;
    public static final int SOLDIER_BOOM = 300;
    public static final int SOLDIER_GAP = 3;
    public static final int SOLDIERS = 10;
    public static final int GAS_0 = 324;
    public static final int GAS_1 = 410;
    public static final int FIRE_0 = 334;
    public static final int FIRE_GAP = 4;
    public static final int FIREWORKS = 14;
    public static final int FIRE_RISE = 16;
    public static final int DECK_0 = 418;
    public static final int DECK_T = 444;
    public static final int DECK_BURST = 458;
    public static final int STORM_0 = 472;
    public static final int STORM_GAP = 1;
    public static final int STORM = 48;
    public static final int FAIR_0 = 532; // into the fairground
    public static final int FAIR_UP = 572;
    public static final int BUZZ = 604;
    public static final int CAROUSEL_BOOM = 610;
    public static final int HORSES = 8;  // carousel mounts
    public static final int HORSE_FLY = 26;
    public static final int WHEEL_FREE = 632;
    public static final int ROLL_0 = 638;
    public static final int ROLL_1 = 682;
    public static final int WHEEL_BOOM = 688;
    public static final int SHIP_0 = 694; // the ship flies in
    public static final int SHIP_IN = 732;
    public static final int LOWER_0 = 736;
    public static final int BOW_0 = 748;
    public static final int BOW_1 = 768;
    public static final int JUMP = 772;
    public static final int GRAB = 780;
    public static final int SHUT = 786;
    public static final int LOWER_1 = 794;
    public static final int BOOM = 806;
    public static final int RING_0 = 816;
    public static final int RING_GAP = 2;
    public static final int RINGS = 8;
    public static final int HAHA_0 = 836; // the letters
    public static final int HAHA_GAP = 6;
    public static final int HAHA_RISE = 14;
    public static final int HAHA_HOLD = 44;
    public static final int EXIT_0 = 884;
    public static final int IMPACT = CARD_T[0] + CARD_FLY;
    public static final int END = 940;

    // --- geometry --------------------------------------------------------------------------
    public static final double BOX_W = 7.0, BOX_H = 6.4;
    public static final double HEIGHT = 10.0, SHIP_H = 56.0;
    public static final double CARD_R0 = 16.0, CARD_DR = 9.0;
    public static final double BALLOON_R = 30.0, MARCH = 26.0, GAS_R = 28.0, FIRE_RING = 15.0;
    public static final double CARD_CRATER = 2.6, BALLOON_CRATER = 3.2, SOLDIER_CRATER = 3.6;
    public static final double STORM_CRATER = 2.2;
    public static final double HORSE_CRATER = 3.0, CAROUSEL_CRATER = 7.0, WHEEL_CRATER = 8.0;
    public static final double FINAL_R = 26.0, RING_CRATER = 5.0, TOY_HOLE = 1.35;
    public static final double CAROUSEL_HOLE = 11, CAROUSEL_DEEP = 8;
    public static final double CAROUSEL_SCORCH = 26, CAROUSEL_RAZE = 20;
    public static final double WHEEL_HOLE = 12, WHEEL_DEEP = 9;
    public static final double WHEEL_SCORCH = 28, WHEEL_RAZE = 22;
    public static final double FINAL_HOLE = 42, FINAL_DEEP = 36;
    public static final double FINAL_SCORCH = 110, FINAL_RAZE = 86;
    public static final double RING_HOLE = 8;
    public static final double ROLL_W = 6, ROLL_DEEP = 4, DECK_H = 44;
    public static final double STORM_R0 = 12, STORM_R1 = 44;
    public static final double WHEEL_R = 12, WHEEL_AXLE = 15, ROLL_D = 72;
    public static final double CAROUSEL_R = 8, CAROUSEL_H = 11;
    public static final int SPOKES = 8;
    public static final double RING_R = 42;
    public static final double HAHA_PIX = 5, HAHA_H = 128;

    /** 0 to 1 as the lid rises between RISE_0 and RISE_1. */
    public static double rise(float t) {
        return smooth((t - RISE_0) / (double) (RISE_1 - RISE_0));
    }

    public static Vec3 lid(Vec3 target, double power, float t) {
        // Reduces to BOX_H * power * rise(t). The lid sits at target height until RISE_0 and is
        // 6.4 above it at power 1 from RISE_1 on.
        return target.add(0, (BOX_H * power) * (rise(t) - 1) + BOX_H * power, 0);
    }

    /** Landing spot of card i of throw k, fanned around the throw's heading. */
    public static Vec3 cardLand(Vec3 target, Vec3 dh, double power, int k, int i) {
        double a0 = cardAim(dh, k);
        // The middle card, i = 3, flies on the heading. Each step fans 0.21 rad, up to ±0.63.
        double a = a0 + (i - 3.0) * 0.21;
        // Each throw adds 4.5 and odd cards land 3.5 farther: 16 for k = 0, i = 0, and 28.5 for k
        // = 2 with odd i.
        double r = (CARD_R0 + k * (CARD_DR / 2) + (i % 2) * 3.5) * power;
        return around(target, a, r);
    }

    /** Heading of throw k: away from dh, swung one way, the other, or straight. */
    public static double cardAim(Vec3 dh, int k) {
        // atan2(-z, -x) points away from dh. k = 0 turns -1 rad, k = 1 turns +1 rad, and any other
        // k goes straight.
        return Math.atan2(-dh.z, -dh.x) + (k == 0 ? -1 : k == 1 ? 1 : 0);
    }

    /** Position at fraction `f` of the flight from `from` to `land`, arcing upward. */
    public static Vec3 cardAt(Vec3 from, Vec3 land, double power, double f) {
        f = unit(f);
        // The arc peaks 5 * power above the line at f = 0.5 and is 0 at both ends.
        return lerp(from, land, f).add(0, Math.sin(f * Math.PI) * 5 * power, 0);
    }

    /** Tick at which balloon i pops. */
    public static int balloonPop(int i) { return BALLOON_POP + i * BALLOON_GAP; }

    public static Vec3 balloon(Vec3 target, double power, int i, float t) {
        // Starts are staggered 0.8 ticks apart but pops 2 ticks apart, so flights lengthen: 32
        // ticks for i = 0 and 50 for i = 15.
        double start = BALLOON_0 + i * 0.8;
        double f = unit((t - start) / (balloonPop(i) - start));
        // Golden-angle spacing. (i * 7) % 16 gives each balloon a distinct radius, from 17.9 to
        // about 29.2 at power 1.
        double a = i * 2.39996 + 0.4, r = (8 + 22 * (0.45 + 0.55 * ((i * 7) % BALLOONS) / BALLOONS)) * power;
        double float_ = smooth(f * 1.1);
        Vec3 pos = around(target, a + f * 0.25, r * float_ + BOX_W * 0.4 * power);
        // Height peaks near f = 0.47 and is floored at 3 before scaling by power.
        double up = BOX_H + (12 + 4 * Math.sin(i * 1.7)) * Math.sin(Math.min(1, f * 1.25) * Math.PI * 0.85)
                - f * 2.0;
        return pos.add(Math.sin(t * 0.13 + i) * 0.6 * power, Math.max(3, up) * power
                + Math.sin(t * 0.2 + i * 2) * 0.4 * power, Math.cos(t * 0.11 + i) * 0.6 * power);
    }

    /** Tick at which soldier i bursts. */
    public static int soldierBoom(int i) { return SOLDIER_BOOM + i * SOLDIER_GAP; }

    public static Vec3 soldierDir(int i) {
        double a = i * Math.PI * 2 / SOLDIERS + 0.3;
        return new Vec3(Math.cos(a), 0, Math.sin(a));
    }

    public static double soldierOut(double power, int i, float t) {
        double start = SOLDIER_0 + i * 2.0;
        double f = unit((t - start) / (soldierBoom(i) - start));
        // (i * 3) % 4 cycles 0, 3, 2, 1. At f = 1 soldiers stand between 24 and 30.5 out at power
        // 1.
        return (4.5 + 26 * (0.75 + 0.25 * ((i * 3) % 4) / 3.0) * f) * power;
    }

    /** Launch point of firework k on a ring around the target. */
    public static Vec3 fireworkBase(Vec3 target, double power, int k) {
        // With 14 fireworks, k and k + 7 share a 2π/7 slot, offset from each other by 7 * 0.11 =
        // 0.77 rad.
        double a = k * Math.PI * 2 / 7.0 + k * 0.11;
        return around(target, a, FIRE_RING * power);
    }

    public static Vec3 fireworkBurst(Vec3 target, double power, int k) {
        Vec3 b = fireworkBase(target, power, k);
        // The burst sits at 1.6 times the ring radius, 24 at power 1, and at height 26, 32 or 38.
        Vec3 out = new Vec3(b.x - target.x, 0, b.z - target.z).scale(0.6);
        return b.add(out).add(0, (26 + (k % 3) * 6) * power, 0);
    }

    /** Ship position: flies in, holds above the target, drifts aside, then leaves. */
    public static Vec3 ship(Vec3 target, Vec3 dh, double power, float t) {
        Vec3 side = Layouts.side(dh);
        Vec3 hold = target.add(0, SHIP_H * power, 0);
        Vec3 far = target.add(dh.scale(-120 * power)).add(side.scale(70 * power)).add(0,
                72 * power, 0);
        double bob = Math.sin(t * 0.07) * 0.6 * power;
        if (t < SHIP_IN) {
            double f = smooth((t - SHIP_0) / (double) (SHIP_IN - SHIP_0));
            // Easing the smoothed fraction again slows the approach further near hold. Before
            // SHIP_0 the ship sits at far.
            return lerp(far, hold, 1 - (1 - f) * (1 - f)).add(0, bob, 0);
        }
        if (t < LOWER_1) return hold.add(0, bob, 0);
        // drifts aside to watch, rocking after the boom
        Vec3 watch = hold.add(side.scale(-58 * power)).add(dh.scale(16 * power)).add(0, 22 * power, 0);
        // The drift takes 70 ticks, from 794 to 864, and ends before EXIT_0.
        double f = smooth((t - LOWER_1) / 70.0);
        // The rock shrinks by a factor of e every 20 ticks after BOOM.
        double rock = t > BOOM ? Math.sin((t - BOOM) * 0.5) * 2.4 * power * Math.exp(-(t - BOOM) * 0.05) : 0;
        Vec3 p = lerp(hold, watch, f).add(0, bob + rock, 0);
        // when the time runs out it speeds off and climbs away
        if (t >= EXIT_0) {
            // u reaches 1 at tick 932 and is not clamped, so the ship keeps accelerating until
            // END.
            double u = (t - EXIT_0) / (double) (END - EXIT_0 - 8);
            p = p.add(side.scale(-50 * power * u * u)).add(dh.scale(40 * power * u * u))
                    .add(0, 14 * power * u * u, 0);
        }
        return p;
    }

    /** Bomb height: lowered toward a hover, then dropped to the ground. */
    public static double bombDrop(float t) {
        double hi = 29.0, lo = 14.5;
        // Falls from 29 to 14.5 between LOWER_0 and BOW_1, then holds until JUMP.
        if (t < JUMP) return hi + (lo - hi) * smooth((t - LOWER_0) / (double) (BOW_1 - LOWER_0));
        // Between JUMP and GRAB the fraction clamps to 0, so the bomb holds at lo. It reaches 0 at
        // LOWER_1, and the height is not scaled by power.
        return lo * (1 - smooth((t - GRAB) / (double) (LOWER_1 - GRAB)));
    }

    /** Tick at which streamer i lands. */
    public static int stormHit(int i) { return STORM_0 + i * STORM_GAP; }

    /** Point above the target where the deck bursts. */
    public static Vec3 deckBurst(Vec3 target, Vec3 dh, double power) {
        return target.add(dh.scale(-6 * power)).add(0, DECK_H * power, 0);
    }

    public static Vec3 stormLand(Vec3 target, double power, int i) {
        // 2.39996 rad is the golden angle, and the square root spreads landings evenly by area.
        // Since 29 and 48 share no factor, each streamer gets its own radius, from about 15.3 to
        // 43.8 at power 1.
        double a = i * 2.39996 + 0.7, r = (STORM_R0 + (STORM_R1 - STORM_R0) * Math.sqrt((i * 29 % STORM + 0.5) / STORM))
                * power;
        return around(target, a, r);
    }

    public static Vec3 stormAt(Vec3 target, Vec3 dh, double power, int i, float t) {
        Vec3 b = deckBurst(target, dh, power);
        Vec3 l = stormLand(target, power, i);
        double f = unit((t - DECK_BURST) / (double) (stormHit(i) - DECK_BURST));
        double out = 1 - (1 - f) * (1 - f) * (1 - f);
        // Drift outward while swirling as it falls: streamers dance rather than drop straight.
        Vec3 p = lerp(new Vec3(b.x, 0, b.z), new Vec3(l.x, 0, l.z), out);
        // Equals b.y at f = 0 and l.y at f = 1. The sine term adds up to 6 * power of lift in the
        // first third, which fades out by landing.
        double y = b.y + 6 * power * Math.sin(Math.min(1, f * 3) * Math.PI * 0.5) * (1 - f)
                - (b.y - l.y) * (f * f);
        // The sway is zero at both ends, so the start and landing points are exact.
        double sway = Math.sin(t * 0.35 + i * 1.3) * 2.2 * power * Math.sin(f * Math.PI);
        return new Vec3(p.x + sway, y, p.z + Math.cos(t * 0.29 + i) * sway * 0.6);
    }

    // --- into the fairground ----------------------------------------------------------------

    /** 0 to 1 as the fairground rises between FAIR_0 and FAIR_UP. */
    public static double fairRise(float t) {
        return smooth((t - FAIR_0) / (double) (FAIR_UP - FAIR_0));
    }

    /** Ground point beside the target under the wheel's axle. */
    public static Vec3 wheelBase(Vec3 target, Vec3 dh, double power) {
        return target.add(Layouts.side(dh).scale(26 * power)).add(dh.scale(-8 * power));
    }

    /** How far the wheel has rolled. */
    public static double rolled(float t) {
        double f = unit((t - ROLL_0) / (double) (ROLL_1 - ROLL_0));
        // Accelerates to cover ROLL_D at f = 1. f = 0.5 gives about 24.3.
        return ROLL_D * (0.35 * f + 0.65 * f * f);
    }

    /** The axle rises with the fairground, drops onto its rim after WHEEL_FREE, bounces, and
     *  rolls sideways. */
    public static Vec3 wheelAxle(Vec3 target, Vec3 dh, double power, float t) {
        Vec3 base = wheelBase(target, dh, power);
        double y;
        // Both branches give an axle height of 15 at WHEEL_FREE, so the axle does not jump. When
        // fairRise is 0 the axle starts 14 below the base.
        if (t < WHEEL_FREE) y = WHEEL_AXLE + 29 * (fairRise(t) - 1);
        else {
            double f = unit((t - WHEEL_FREE) / (double) (ROLL_0 - WHEEL_FREE));
            // Over the 6 ticks to ROLL_0 the axle sinks from WHEEL_R + 3 to WHEEL_R, resting on
            // its rim. It then bounces, decaying by e^-0.12 per tick.
            y = WHEEL_R + 3 * (1 - f * f) + (f >= 1 ? Math.abs(Math.sin((t - ROLL_0) * 0.25))
                    * 1.6 * Math.exp(-(t - ROLL_0) * 0.12) : 0);
        }
        return base.add(Layouts.side(dh).scale(-rolled(t) * power)).add(0, y * power, 0);
    }

    /** Wheel angle: a steady turn plus the turn from rolling. */
    public static double wheelTurn(float t) {
        // Distance rolled divided by WHEEL_R is the rim angle, so the rim does not slide over the
        // ground.
        return 0.025 * Math.max(0, t - FAIR_0) + rolled(t) / WHEEL_R;
    }

    /** 0 to 1 as the wheel tips over before WHEEL_BOOM. */
    public static double wheelTip(float t) {
        double f = unit((t - ROLL_1) / (double) (WHEEL_BOOM - ROLL_1));
        return f * f;
    }

    // --- carousel ---------------------------------------------------------------------------

    /** Carousel centre on the other side of the target from the wheel. */
    public static Vec3 carousel(Vec3 target, Vec3 dh, double power) {
        return target.add(Layouts.side(dh).scale(-22 * power)).add(dh.scale(10 * power));
    }

    /** Carousel angle, speeding up until CAROUSEL_BOOM. */
    public static double carouselTurn(float t) {
        // s is capped at 78, so the angle freezes at about 5.99 rad after CAROUSEL_BOOM.
        double s = Math.max(0, Math.min(t, CAROUSEL_BOOM) - FAIR_0);
        return 0.03 * s + 0.0006 * s * s;
    }

    /** Tick at which horse i lands, staggered in threes. */
    public static int horseLand(int i) { return CAROUSEL_BOOM + HORSE_FLY + (i % 3) * 3; }

    public static Vec3 horseAt(Vec3 target, Vec3 dh, double power, int i, double f) {
        Vec3 c = carousel(target, dh, power);
        // Each horse leaves from its seat angle at the moment of the boom.
        double a = i * Math.PI * 2 / HORSES + carouselTurn(CAROUSEL_BOOM);
        double out = (6 + (16 + 7 * (i % 3)) * unit(f)) * power;
        // flung outward in a high arc, down to the ground
        double h0 = 3 * power, peak = (12 + 5 * (i % 2)) * power;
        f = unit(f);
        // 4f(1 - f) peaks at f = 0.5. Height runs from h0 through peak and ends at 0.
        return around(c, a, out).add(0, h0 * (1 - f) + peak * 4 * f * (1 - f), 0);
    }

    /** Blast point k on the ring around the target. */
    public static Vec3 ringBlast(Vec3 target, double power, int k) {
        // (k * 5) % 3 picks a factor of 0.9, 1.0 or 1.1, giving 37.8, 42 or 46.2 at power 1.
        return around(target, k * Math.PI * 2 / RINGS + 0.39, RING_R * power * (0.9 + 0.2 * ((k * 5) % 3) / 2.0));
    }

    public static final String[][] LETTERS = {
            {"X...X", "X...X", "XXXXX", "X...X", "X...X"},          // H
            {".XXX.", "X...X", "XXXXX", "X...X", "X...X"},          // A
            new String[0],                                          // gap
            {"X...X", "X...X", "XXXXX", "X...X", "X...X"},          // H
            {".XXX.", "X...X", "XXXXX", "X...X", "X...X"},          // A
    };

    /** Left edge of a letter, in pixels from the word's centre. */
    public static double letterX(int letter) {
        // Letters are 5 pixels wide with a 1-pixel space, and the gap takes 3. The word spans 0 to
        // 26, so subtracting 13 centres it. letter must be 0 to 4.
        int[] x = {0, 6, 12, 15, 21};
        return x[letter] - 13;
    }

    /** Centre of the letters, high above and behind the target. */
    public static Vec3 hahaCenter(Vec3 target, Vec3 dh, double power) {
        return target.add(dh.scale(-60 * power)).add(0, HAHA_H * power, 0);
    }

    public static Vec3 rightOf(Vec3 dh) {
        return new Vec3(-dh.z, 0, dh.x);
    }

    public static Vec3 hahaPixel(Vec3 target, Vec3 dh, double power, int letter, int cx, int ry) {
        Vec3 c = hahaCenter(target, dh, power);
        double s = HAHA_PIX * power;
        // +0.5 centres each pixel. Row 2 sits at centre height and row 0 two rows above, with rows
        // spaced 1.15 pixel widths apart.
        return c.add(rightOf(dh).scale((letterX(letter) + cx + 0.5) * s)).add(0, (2 - ry) * s * 1.15, 0);
    }

    /** Tick at which a letter bursts. */
    public static int letterBurst(int letter) { return HAHA_0 + letter * HAHA_GAP + HAHA_RISE; }
}
