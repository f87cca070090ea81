/*
 * Holds a fixed tick timeline and the geometry for a scripted boss sequence. Int constants are
 * tick offsets within one run, from DARK at 0 to END at 924. Double constants are block distances
 * that are multiplied by a scale s. Small static methods turn an index into the tick or world
 * position of a drone, shot, bolt, legion member or barrage point. Positions start from a target
 * point and an out direction flattened onto the horizontal plane, with jitter taken from
 * MultiverseLayouts.hash, which is keyed by a seed, a salt per use and the item index. The class
 * keeps no state, and the throne part scales a fixed prefab of boxes into integer block bounds.
 */
package com.obbevio.astral;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Tick plans and positions for the Iron Tyrant boss fight. */
public final class IronTyrantLayouts {
    private IronTyrantLayouts() {}

    /** the direction flattened onto the horizontal plane */
    public static Vec3 flat(Vec3 dir) { return WarLayouts.flat(dir); }

    // === arrival: portal, citadel, descent ===
    public static final int DARK = 0;
    public static final int PORTAL = 8;
    public static final int CITADEL_IN = 22;
    public static final int CITADEL_DOWN = 70;
    public static final int DESCEND = 64;
    public static final int ARRIVE = 142;
    public static final int RAISE = 160;
    public static final int RAISED = 172;
    public static final double TALL = 22;
    public static final double HOVER = 12;
    public static final double BACK = 40;
    public static final double CITADEL_BACK = 58;
    public static final double CITADEL_UP = 132;
    public static final double CITADEL_SIZE = 34;

    /**
     * Sits 40·s out along the flattened direction and HOVER·s above the target, so with s = 1 that
     * is 40 blocks out and 12 up.
     */
    public static Vec3 hover(Vec3 target, Vec3 out, double s) {
        return target.add(flat(out).scale(40 * s)).add(0, HOVER * s, 0);
    }
    /**
     * Almost straight above the target: only 4·s out and 96·s up, the same height as ORBIT_UP.
     */
    public static Vec3 orbit(Vec3 target, Vec3 out, double s) {
        return target.add(flat(out).scale(4 * s)).add(0, 96 * s, 0);
    }
    /** the citadel hangs far out and high above the target */
    public static Vec3 citadel(Vec3 target, Vec3 out, double s) {
        // Uses the same 58 and 132 as CITADEL_BACK and CITADEL_UP.
        return target.add(flat(out).scale(58 * s)).add(0, 132 * s, 0);
    }

    // === drones: a ring around the target, dropped one after another ===
    public static final int DRONES = 24;
    public static final double DRONE_TALL = 5;
    public static final int DROP0 = 174;
    public static final int DROP_GAP = 2;
    public static final int FALL = 38;
    public static final double RING = 36;
    /**
     * Drones drop every DROP_GAP ticks from DROP0: drone 23 drops at 174 + 46 = 220 and lands FALL
     * later at 258, just before VOLLEY at 262.
     */
    public static int drop(int i) { return DROP0 + i * DROP_GAP; }
    public static int land(int i) { return drop(i) + FALL; }
    public static Vec3 drone(Vec3 target, Vec3 out, long seed, int i, double s) {
        Vec3 o = flat(out);
        double a0 = Math.atan2(o.z, o.x);
        // Each of the 24 drones gets its own 15-degree slot, measured from the out direction and
        // offset by half a slot, so none lies exactly on that direction; the hash adds a small
        // angular jitter of ±0.04 rad if it returns values in [0,1).
        double a = a0 + (i + 0.5) * Math.PI * 2 / DRONES + (MultiverseLayouts.hash(seed, 900, i) - 0.5) * 0.08;
        // Under the same assumption, the radius varies between 0.92 and 1.08 of RING·s.
        double r = RING * s * (0.92 + 0.16 * MultiverseLayouts.hash(seed, 901, i));
        // Drones are placed at the target's own height.
        return new Vec3(target.x + Math.cos(a) * r, target.y, target.z + Math.sin(a) * r);
    }

    // === volley: drones alternate beams and missiles ===
    public static final double AREA = 26;
    public static final double SHOT_CRATER = 2.2;
    public static final double SHOT_HOLE = 3.0;
    public static final int VOLLEY = 262;
    public static final int SHOTS = 6;           // per drone
    public static final int SHOT_GAP = 13;
    public static final int BEAM_HIT = 2;        // beam — near-instant impact
    public static final int MISSILE_FLIGHT = 14;
    public static final int IMPACT = 264;
    /**
     * Shot k of drone i fires k·SHOT_GAP after VOLLEY, plus a per-drone stagger (i·5) mod 13 that
     * stays below one gap; for i = 3, k = 1 that is 262 + 13 + 2 = 277, and the last shot, k = 5,
     * fires no later than 262 + 65 + 12 = 339.
     */
    public static int fire(int i, int k) { return VOLLEY + k * SHOT_GAP + (i * 5) % SHOT_GAP; }
    /** even shots are beams, odd shots are missiles */
    public static int hit(int i, int k) { return fire(i, k) + (k % 2 == 0 ? BEAM_HIT : MISSILE_FLIGHT); }
    public static Vec3 shot(Vec3 target, long seed, int i, int k, int m, double s) {
        // Packs drone, shot and m into one hash index, which stays unique while k is below SHOTS
        // and m is 0 or 1; for example, i = 2, k = 3, m = 1 gives 31.
        int n = (i * SHOTS + k) * 2 + m;
        double a = MultiverseLayouts.hash(seed, 910, n) * Math.PI * 2;
        // If the hash is uniform, taking its square root spreads points evenly over the disc of
        // radius AREA·s instead of crowding them toward the centre.
        double d = Math.sqrt(MultiverseLayouts.hash(seed, 911, n)) * AREA * s;
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }

    // === seal: bolts strike inside it, then a chunk is lifted and hurled down ===
    public static final int SEAL = 300;
    public static final double SEAL_R = 34;
    public static final int SEAL_GROW = 26;
    public static final int BOLTS = 318;
    public static final int BOLT_GAP = 3;
    public static final int BOLT_END = 372;
    public static final int LIFT = 330;
    public static final int LIFTED = 356;
    public static final int HURL = 362;
    public static final int CHUNK_HIT = 374;
    public static int bolts() { return 18; }
    /**
     * Bolt b strikes every BOLT_GAP ticks; the last of the 18, b = 17, falls at 318 + 51 = 369,
     * before BOLT_END at 372.
     */
    public static int bolt(int b) { return BOLTS + b * BOLT_GAP; }
    public static Vec3 boltAt(Vec3 target, long seed, int b, double s) {
        double a = MultiverseLayouts.hash(seed, 920, b) * Math.PI * 2;
        // Keeps bolts off the centre, with the distance running from 0.15 to 1.0 of SEAL_R·s.
        double d = (0.15 + 0.85 * Math.sqrt(MultiverseLayouts.hash(seed, 921, b))) * SEAL_R * s;
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }
    public static final double CHUNK_R = 6.5;
    public static final double CHUNK_CRATER = 13;
    public static final double CHUNK_SIDE = 46;  // the chunk starts off to the side
    public static final double CHUNK_UP = 46;
    public static final double CHUNK_HOLE = 19;
    public static final double CHUNK_DEEP = 15;
    public static final double CHUNK_SCORCH = 46;
    public static final double CHUNK_RAZE = 36;
    public static Vec3 chunkFrom(Vec3 target, Vec3 out, double s) {
        // The chunk starts CHUNK_SIDE·s along Layouts.side of the flattened direction, at the
        // target's height.
        return target.add(Layouts.side(flat(out)).scale(CHUNK_SIDE * s));
    }

    // === chains ===
    public static final double CHAIN_CRATER = 3.6;
    public static final double CHAIN_HOLE = 5.0;
    public static final int CHAIN = 790;
    public static final int CHAIN_GAP = 1;
    /**
     * Chain links follow one tick apart, starting at 790.
     */
    public static int chain(int i) { return CHAIN + i * CHAIN_GAP; }

    // === legion: rows launched in turn ===
    public static final int ROWS = 6;
    public static final int COLS = 8;
    public static final int LEGION = 48;
    public static final double LEGION_CRATER = 10;
    public static final double LEGION_HOLE = 14;
    public static final double LEGION_DEEP = 11;
    public static final double LEGION_SCORCH = 34;
    public static final int LEGION_OUT = 380;
    public static final int ROW_GAP = 3;
    public static final int FLIGHT = 40;
    public static final int LEGION_FIRE = 478;
    /**
     * Rows launch every ROW_GAP ticks, so row 5 leaves at 395 and lands FLIGHT later, at 435.
     */
    public static int legionOut(int r) { return LEGION_OUT + r * ROW_GAP; }
    public static int legionLand(int r) { return legionOut(r) + FLIGHT; }

    // === legion march: the formation advances from LEGION_FROM to LEGION_TO ===
    public static final double LEGION_FROM = 80;
    public static final double LEGION_TO = 62;
    public static final double SPACING = 6;
    public static final int MARCH = 438;
    public static final int HALT = 510;
    public static final int LEGION_AIM = 466;
    public static final int LEGION_HIT = 481;
    /**
     * Maps a tick to march progress clamped to [0,1]; it is 0 until MARCH and 1 from 510 = HALT
     * onward, because 72 = HALT − MARCH, and t = 474 gives 0.5.
     */
    public static double march(double t) { return Math.max(0, Math.min(1, (t - MARCH) / 72.0)); }
    public static Vec3 legion(Vec3 target, Vec3 out, int j, double marchT, double s) {
        Vec3 o = flat(out);
        Vec3 sd = Layouts.side(o);
        // j runs over LEGION = 48 members arranged as 6 rows of 8, so j = 13 is row 1, column 5.
        int r = j / 8;
        int c = j % 8;
        double out0 = LEGION_FROM + (LEGION_TO - LEGION_FROM) * marchT;
        // The midpoint lies behind the target, against the out direction, and moves from 80·s to
        // 62·s away as marchT goes from 0 to 1.
        Vec3 mid = target.add(o.scale(-out0 * s));
        // rows and columns centred on the formation midpoint
        double rank = (2.5 - r) * SPACING * s;
        // At s = 1, columns span −21 to +21 across and rows span +15 to −15 along o, so row 0 is
        // nearest the target; j = 0 sits at −21 across and +15 along from the midpoint.
        return mid.add(sd.scale((c - 3.5) * SPACING * s)).add(o.scale(rank));
    }
    public static Vec3 legionShot(Vec3 target, long seed, int j, double s) {
        double a = MultiverseLayouts.hash(seed, 930, j) * Math.PI * 2;
        // Legion shots land within 12·s of the target, spread by the same square-root rule as
        // shot().
        double d = Math.sqrt(MultiverseLayouts.hash(seed, 931, j)) * 12 * s;
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }

    // === barrage: waves of shots sweeping the field ===
    public static final double BARRAGE_CRATER = 2.6;
    public static final double BARRAGE_HOLE = 3.6;
    public static final int BARRAGE = 494;
    public static final int BARRAGE_ROWS = 9;
    public static final int BARRAGE_GAP = 6;
    public static final int BARRAGE_PTS = 7;
    public static final int BARRAGE_FLIGHT = 9;
    /**
     * Waves fire BARRAGE_GAP ticks apart, so the ninth wave, k = 8, fires at 494 + 48 = 542.
     */
    public static int barrage(int k) { return BARRAGE + k * BARRAGE_GAP; }
    /** each wave is a jittered line across the field, waves advancing front to back */
    public static Vec3 barrageAt(Vec3 target, Vec3 out, long seed, int k, int q, double s) {
        Vec3 o = flat(out);
        Vec3 sd = Layouts.side(o);
        int n = k * BARRAGE_PTS + q;
        // Waves step 10·s along o, from −44 for k = 0 to +36 for k = 8, with about ±2 of jitter.
        double along = -44 + k * 10 + (MultiverseLayouts.hash(seed, 940, n) - 0.5) * 4;
        // The seven points of a wave sit 7 apart across it and are centred on q = 3, so q = 0..6
        // gives −21..+21, with about ±1.5 of jitter.
        double across = (q - 3.0) * 7 + (MultiverseLayouts.hash(seed, 941, n) - 0.5) * 3;
        return target.add(o.scale(along * s)).add(sd.scale(across * s));
    }
    /**
     * Assigns point n = k·7 + q to a legion member 0–47 by stepping 7 per point; since 7 and 48
     * share no factor, any 48 consecutive points get distinct members (n = 10 gives 70 mod 48 =
     * 22), but the 63 points wrap, so n and n + 48 share a member.
     */
    public static int barrageShooter(int k, int q) { return (k * BARRAGE_PTS + q) * 7 % 48; }

    // === legion chains ===
    public static final int LEGION_CHAIN = 794;
    public static final int LEGION_CHAIN_GAP = 4;
    /**
     * Row r's chain starts at 794 + 4r, so row 5's starts at 814.
     */
    public static int legionChain(int r) { return LEGION_CHAIN + r * LEGION_CHAIN_GAP; }

    // === sigil and rain of bolts ===
    public static final int SIGIL = 548;
    public static final double SKY_UP = 80;
    public static final double SKY_R = 46;
    public static final int SIGIL_GROW = 28;
    public static final int RAIN0 = 580;
    public static final int RAIN1 = 652;
    public static final int RAIN_GAP = 2;
    public static final double RAIN_CRATER = 2.0;
    public static final double RAIN_HOLE = 2.8;
    public static final int RAIN_FALL = 5;
    public static int rains() { return 36; }
    /**
     * Drop b falls at 580 + 2b; the last of the 36 falls at 650, two ticks before RAIN1.
     */
    public static int rain(int b) { return RAIN0 + b * RAIN_GAP; }
    public static Vec3 rainAt(Vec3 target, long seed, int b, double s) {
        double a = MultiverseLayouts.hash(seed, 950, b) * Math.PI * 2;
        // Rain lands between 0.12 and 0.95 of SKY_R·s from the target.
        double d = (0.12 + 0.83 * Math.sqrt(MultiverseLayouts.hash(seed, 951, b))) * SKY_R * s;
        return new Vec3(target.x + Math.cos(a) * d, target.y, target.z + Math.sin(a) * d);
    }

    // === great bolts: four strikes placed diagonally around the target ===
    public static final int GREAT = 656;
    public static final int GREAT_GAP = 6;
    public static final int GREATS = 4;
    public static final int ASCEND = 680;
    public static final int ORBIT = 712;
    /**
     * CHARGE falls two ticks before ORBIT, at 710.
     */
    public static final int CHARGE = ORBIT - 2;
    public static final double ORBIT_UP = 96;
    public static final int BEAM = 756;
    public static final double GREAT_CRATER = 6;
    public static final double GREAT_HOLE = 9;
    public static final double GREAT_DEEP = 8;
    public static final double GREAT_SCORCH = 20;
    /**
     * The four strikes fall at 656, 662, 668 and 674.
     */
    public static int great(int g) { return GREAT + g * GREAT_GAP; }
    public static Vec3 greatAt(Vec3 target, Vec3 out, int g, double s) {
        Vec3 o = flat(out);
        // Starts 45 degrees from the out direction and turns a quarter circle per strike, so the
        // four strikes form an X at radius 24·s around the target.
        double a = Math.atan2(o.z, o.x) + Math.PI / 4 + g * Math.PI / 2;
        return new Vec3(target.x + Math.cos(a) * 24 * s, target.y, target.z + Math.sin(a) * 24 * s);
    }

    // === finale ===
    public static final int FINALE = 780;
    public static final double FINAL_CRATER = 36;
    public static final double FINAL_HOLE = 54;
    public static final double FINAL_DEEP = 46;
    public static final double FINAL_SCORCH = 120;
    public static final double FINAL_RAZE = 100;

    // === throne ===
    public static final int THRONE_UP = 800;
    public static final int THRONE_SET = 824;
    /**
     * The throne ticks chain off THRONE_UP: ALIGHT at 806, SIT at 840, RISE at 880 and LEAVE at
     * 900, all before END at 924.
     */
    public static final int ALIGHT = THRONE_UP + 6;
    public static final int SIT = ALIGHT + 34;
    public static final int RISE = SIT + 40;
    public static final int LEAVE = RISE + 20;
    public static final int END = 924;
    public static final double THRONE_OUT = 92;
    public static final double THRONE_MAX = 2.5;              // largest throne scale

    /** throne box detail kinds */
    public static final int BASE = 0;
    /**
     * These values match the last field of each THRONE row, which throneBoxes carries through
     * unchanged.
     */
    public static final int IRON = 1;
    public static final int EMERALD = 2;
    public static final int GOLD = 3;
    public static final int OBSIDIAN = 4;

    /**
     * Clamps s to [0.5, THRONE_MAX], so s = 3 gives 2.5 and s = 0.2 gives 0.5.
     */
    public static double throneScale(double s) { return Math.max(0.5, Math.min(THRONE_MAX, s)); }
    /** the axis-aligned unit direction closest to the flattened direction */
    public static int[] throneBack(Vec3 out) {
        Vec3 o = flat(out);
        // Ties go to the x axis and a zero component counts as positive, so x = z = 0 yields
        // {1,0}, while (0.6, −0.8) yields {0,−1}.
        return Math.abs(o.x) >= Math.abs(o.z)
                ? new int[] {o.x >= 0 ? 1 : -1, 0} : new int[] {0, o.z >= 0 ? 1 : -1};
    }
    /** block x/z of the throne, THRONE_OUT scaled out from the target along throneBack */
    public static int[] throneAt(Vec3 target, Vec3 out, double s) {
        int[] b = throneBack(out);
        double dist = THRONE_OUT * s;
        // Floors to block coordinates after adding the offset; a target x of 10.3 with back {1,0}
        // and s = 1 gives floor(102.3) = 102.
        return new int[] {(int) Math.floor(target.x + b[0] * dist), (int) Math.floor(target.z + b[1] * dist)};
    }

    /** prefab box bounds before scaling: {x1,x2,y1,y2,z1,z2,detail} */
    private static final int[][] THRONE = {
        {-9,  9, 0,  1, -7,  8, 0},   // dais
        {-7,  7, 0,  0,-10, -8, 0},   // dais lip
        {-5,  5, 2,  6, -3,  2, 4},   // plinth
        {-4,  4, 7,  7, -3,  2, 2},   // seat landing
        {-7, -6, 2, 10, -3,  2, 1},   // armrest pillar
        { 6,  7, 2, 10, -3,  2, 1},   // armrest pillar
        {-7, -6,11, 11, -4,  2, 3},   // shoulder bar
        { 6,  7,11, 11, -4,  2, 3},   // shoulder bar
        {-5,  5, 2, 22,  3,  4, 1},   // spine
        {-3,  3, 9, 19,  2,  2, 2},   // spine inset
        {-7, -6, 2, 25,  3,  4, 4},   // out-post
        { 6,  7, 2, 25,  3,  4, 4},   // out-post
        {-7, -6,26, 28,  3,  4, 3},   // out-post cap
        { 6,  7,26, 28,  3,  4, 3},   // out-post cap
        {-5,  5,23, 24,  3,  4, 4},   // yoke
        {-2,  2,25, 27,  3,  4, 2},   // yoke bridge
        { 0,  0,28, 30,  3,  4, 3},   // crown
    };

    /** the prefab boxes at this scale */
    public static List<int[]> throneBoxes(double s) {
        // Clamped the same way seatTop and seatBack clamp, so the seat offsets stay in line with
        // the boxes.
        s = throneScale(s);
        List<int[]> out = new ArrayList<>();
        // Builds a new array for each box, leaving the THRONE rows untouched.
        for (int[] b : THRONE) out.add(box(b, s));
        return out;
    }
    private static int[] box(int[] b, double s) {
        // A y1 of 0 is pinned to 0 so that scaled boxes stay on the ground; without this, lo(0,
        // 2.5) would give round(−0.75) = −1.
        return new int[] {lo(b[0], s), hi(b[1], s), b[2] == 0 ? 0 : lo(b[2], s), hi(b[3], s),
                lo(b[4], s), hi(b[5], s), b[6]};
    }
    /** the scaled seat top */
    public static double seatTop(double s) { return 8.0 * throneScale(s); }
    /** the scaled seat back offset */
    public static double seatBack(double s) { return 0.5 * throneScale(s); }
    /**
     * Maps the low edge of block a to a scaled block index, with Math.round rounding halves
     * upward; at s = 2, lo(−9) = round(−18.5) = −18.
     */
    private static int lo(int a, double s) { return (int) Math.round((a - 0.5) * s + 0.5); }
    /**
     * Gives the upper block index, never below lo: at s = 2, hi(9) = 19, so the 19 blocks −9..9
     * become the 38 blocks −18..19; at s = 0.5, hi(3) = round(1.25) = 1 is raised to lo(3) = 2.
     */
    private static int hi(int a, double s) { return Math.max(lo(a, s), (int) Math.round((a + 0.5) * s - 0.5)); }
}
