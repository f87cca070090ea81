/*
 * Holds the tick schedule and the placement math for a long staged sequence played around a target
 * point. Tick helpers build on one another: gem(k) sums GEM_LEN from GEM0, gemHit adds GEM_FLARE,
 * and the portal, rewind, moon and chunk timings are offsets from gemHit, so editing GEM_LEN or
 * GEM0 moves all of them. Placement helpers work in a frame of flat(dir) forward and Layouts.side
 * of it sideways, with every distance multiplied by power, so the layout keeps its shape at any
 * scale. seatBlocks turns the seat into a list of block offsets from fixed-seed hashes, so equal
 * power gives an equal mound.
 */
package com.obbevio.astral;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class VoidConquerorLayouts {

    private VoidConquerorLayouts() {
    }

    public static final int SPACE = 0;
    public static final int SKY_RIFT = 12;
    public static final int SHIP_IN = 24;
    public static final int SHIP_DOWN = 90;
    public static final int GATE = 66;
    public static final int GATE_OPEN = 92;
    public static final int EMERGE = 88;
    public static final int STEP0 = 104;
    public static final int STEPS = 6;
    public static final int STEP_GAP = 15;
    /**
     * ARRIVE = 187 is EMERGE + 99, where walk() reaches 1; RAISE = 192, RAISED = 206 and GEM0 =
     * 214 follow from it.
     */
    public static final int ARRIVE = 187;
    public static final int RAISE = ARRIVE + 5;
    public static final int RAISED = RAISE + 14;
    public static final int GEM0 = RAISED + 8;
    public static final int GEMS = 6;
    public static final int GEM_FLARE = 9;

    /**
     * Six durations, one per gem phase; gem(k) reads the first k entries, so k must stay within
     * 0..GEMS.
     */
    public static final int[] GEM_LEN = {64, 60, 96, 48, 60, 50};
    public static final int HOLE_OPEN = 6;
    public static final int HOLE_EAT = 20;
    public static final int PORTALS = 3;
    public static final int PORTAL_EAT = 14;
    public static final int REWIND = 16;
    public static final int REWIND_LEN = 22;
    public static final int MOON_CRACK = 30;
    public static final int MOON_FALL = 44;
    public static final int CHUNKS = 7;
    public static final int BEAM_SWEEP = 20;
    public static final int BEAM2 = BEAM_SWEEP + 4;

    /**
     * SPLIT = 594 sits just after shardsEnd() = 592; BOLT0 = 612 and bolt(6) = 642 come before
     * HURL = 646.
     */
    public static final int SPLIT = MOON_FALL + 550;
    public static final int BOLT0 = SPLIT + 18;
    public static final int BOLTS = 7;
    public static final int BOLT_GAP = 5;
    public static final int HURL = 646;
    public static final int SEAL = HURL + 8;
    public static final int STILL = SEAL + 6;
    public static final int LIGHT0 = STILL + 4;
    public static final int LIGHT_GAP = 6;
    public static final int CLOSE = 700;
    public static final int SNAP = CLOSE + 10;
    public static final int ASH = SNAP + 4;
    public static final int ASH_END = ASH + 36;
    public static final int ASH_WAVE = 48;
    /**
     * STAR = 764 chains through COLLAPSE 798, DROP 812, BLAST 820, DAWN 846, SIT 850, SAT 868,
     * FADE 900 and FADED 928 to END = 940.
     */
    public static final int STAR = SPLIT + 170;
    public static final int COLLAPSE = STAR + 34;
    public static final int DROP = COLLAPSE + 14;
    public static final int BLAST = DROP + 8;
    public static final int DAWN = BLAST + 26;
    public static final int SIT = DAWN + 4;
    public static final int SAT = SIT + 18;
    public static final int FADE = SAT + 32;
    public static final int FADED = FADE + 28;
    /**
     * Same tick as the first footfall.
     */
    public static final int IMPACT = STEP0;
    public static final int END = FADED + 12;

    public static final double TALL = 34;

    public static final double STAND = 34;
    public static final double GATE_BACK = 86;
    public static final double GATE_R = 21;
    public static final double SHIP_BACK = 175;
    public static final double SHIP_UP = 150;
    public static final double SHIP_SIZE = 100;
    public static final double STEP_R = 7;
    public static final double HOLE_R = 10;
    public static final double PORTAL_R = 7;
    public static final double FROST_R = 17;
    public static final double MOON_R = 22;
    public static final double MOON_CRATER = 16;
    public static final double MOON_UP = 210;
    public static final double CHUNK_R = 6;
    public static final double CRYSTAL_R = 30;
    public static final double BEAM_W = 2.5;
    public static final double SOUL_R = 42;
    public static final double SNAP_R = 64;
    public static final double ASH_R = 46;
    public static final double BOLT_R = 6;
    public static final double STAR_UP = 74;
    public static final double FINAL_R = 24;
    public static final double MOON_HOLE = 24;
    public static final double CHUNK_HOLE = 8.5;
    public static final double BOLT_HOLE = 5.4;
    public static final double FINAL_CRATER = 37;
    public static final double FINAL_SHIFT = 3;
    public static final double DEEP = 0.78;
    public static final double FINAL_DEEP = 0.80;
    public static final double SEAT_BACK = 7;
    public static final double SEAT_W = 4.5;
    public static final double SEAT_H = 9;

    public static Vec3 flat(Vec3 dir) {
        return WarLayouts.flat(dir);
    }

    public static int step(int k) {
        // Six steps at 104, 119, ..., 179, all before ARRIVE at 187.
        return STEP0 + k * STEP_GAP;
    }

    public static int gem(int k) {
        int t = GEM0;
        // Running sum: gem(0) = 214, gem(1) = 278, gem(2) = 338, gem(3) = 434, gem(4) = 482,
        // gem(5) = 542 and gem(6) = 592.
        for (int i = 0; i < k; i++) t += GEM_LEN[i];
        return t;
    }

    public static int shardsEnd() {
        return gem(GEMS);
    }

    public static int gemHit(int k) {
        return gem(k) + GEM_FLARE;
    }

    public static int portalOpen(int k) {
        // 223 + 20 + 4 + 6k gives 247, 253 and 259 for the three portals, overlapping since each
        // eats for 14 ticks.
        return gemHit(0) + HOLE_EAT + 4 + k * (PORTAL_EAT - 8);
    }

    public static int rewind() {
        // gemHit(1) = 287, so the rewind starts at 303.
        return gemHit(1) + REWIND;
    }

    public static int moonCrack() {
        // 347 + 30 = 377; moonHit() below is 347 + 44 = 391.
        return gemHit(2) + MOON_CRACK;
    }

    public static int moonHit() {
        return gemHit(2) + MOON_FALL;
    }

    public static int chunkHit(int k) {
        // Seven chunks land two ticks apart from 384 to 396, before moonHit() at 391 finishes the
        // series.
        return moonCrack() + 7 + k * 2;
    }

    public static int bolt(int k) {
        return BOLT0 + k * BOLT_GAP;
    }

    public static int light(int k) {
        return LIGHT0 + k * LIGHT_GAP;
    }

    public static Vec3 stand(Vec3 target, Vec3 dir, double power) {
        // STAND = 34 ahead of the target along dir; the walk ends here.
        return target.add(flat(dir).scale(STAND * power));
    }

    public static Vec3 gate(Vec3 target, Vec3 dir, double power) {
        return target.add(flat(dir).scale(GATE_BACK * power));
    }

    public static Vec3 ship(Vec3 target, Vec3 dir, double power) {
        // 175 along dir and 150 up, both times power.
        return target.add(flat(dir).scale(SHIP_BACK * power)).add(0, SHIP_UP * power, 0);
    }

    // Walk progress from emerging at the gate to arriving at the stand, 0..1.
    public static double walk(float time) {
        // 99 ticks of walking maps EMERGE = 88 to 0 and ARRIVE = 187 to 1.
        double f = (time - EMERGE) / 99.0;
        return f < 0 ? 0 : Math.min(1.0, f);
    }

    public static Vec3 footfall(Vec3 target, Vec3 dir, int k, double power) {
        Vec3 f = flat(dir);
        Vec3 side = Layouts.side(f);
        // Uses the same linear path as walk(): from GATE_BACK 86 down by 52 to STAND 34. For k = 0
        // the step at 104 lands at 86 - 52 * 16 / 99 ≈ 77.6.
        double along = (GATE_BACK - 52.0 * (step(k) - EMERGE) / 99.0) * power;
        return target.add(f.scale(along))
                .add(side.scale((k % 2 == 0 ? 1 : -1) * 4.2 * power));
    }

    private static Vec3 at(Vec3 target, Vec3 dir, double across, double along, double power) {
        Vec3 f = flat(dir);
        // across is sideways along Layouts.side, along is along flat(dir); both are given at power
        // 1 and scaled here.
        return target.add(Layouts.side(f).scale(across * power)).add(f.scale(along * power));
    }

    public static Vec3 holeAt(Vec3 target, Vec3 dir, double power) {
        return at(target, dir, -30, -6, power);
    }

    /**
     * {across, along} pairs read by portalAt, so k must be 0..2, matching PORTALS.
     */
    private static final double[][] PORTAL_AT = {{-50, 8}, {-48, -24}, {-22, -36}};

    public static Vec3 portalAt(Vec3 target, Vec3 dir, int k, double power) {
        return at(target, dir, PORTAL_AT[k][0], PORTAL_AT[k][1], power);
    }

    public static Vec3 frostAt(Vec3 target, Vec3 dir, double power) {
        return at(target, dir, 28, -10, power);
    }

    public static Vec3 beamFrom(Vec3 target, Vec3 dir, int s, double power) {
        // s == 0 picks the first beam; any other s gets the second, which crosses back the other
        // way.
        return s == 0 ? at(target, dir, -36, -18, power) : at(target, dir, 34, -28, power);
    }

    public static Vec3 beamTo(Vec3 target, Vec3 dir, int s, double power) {
        return s == 0 ? at(target, dir, 36, 6, power) : at(target, dir, -34, 10, power);
    }

    public static double beamF(float time, int s) {
        // gemHit(4) = 491, so beam 0 sweeps over ticks 491..511 and beam 1, offset by BEAM2 = 24,
        // over 515..535; outside those windows f is clamped.
        double f = (time - gemHit(4) - s * BEAM2) / (double) BEAM_SWEEP;
        return f < 0 ? 0 : Math.min(1.0, f);
    }

    /**
     * {degrees, radius} in the dir frame; entry 0 is never read because chunkAt sends k = 0 to the
     * seat.
     */
    private static final double[][] CHUNK_AT = {
            {0, 0}, {140, 30}, {200, 36}, {255, 28}, {310, 38}, {10, 32}, {58, 26}
    };

    public static Vec3 chunkAt(Vec3 target, Vec3 dir, int k, double power) {
        if (k == 0) return seat(target, dir, power);
        double a = Math.toRadians(CHUNK_AT[k][0]);
        double r = CHUNK_AT[k][1];
        // cos of the angle goes sideways and sin along dir, so 0 degrees points to +side and 90
        // degrees forward.
        return at(target, dir, Math.cos(a) * r, Math.sin(a) * r, power);
    }

    public static Vec3 seat(Vec3 target, Vec3 dir, double power) {
        // STAND + SEAT_BACK = 41 along dir, behind the standing point from the target's side.
        return target.add(flat(dir).scale((STAND + SEAT_BACK) * power));
    }

    // Block offsets of a rough, tapering mound: {dx, dy, dz, kind}.
    public static List<int[]> seatBlocks(double power) {
        List<int[]> out = new ArrayList<>();
        double w = SEAT_W * power;
        double h = SEAT_H * power;
        // At power 1, w = 4.5 gives a search square of -5..5 and h = 9 gives nine layers.
        int iw = (int) Math.ceil(w);
        int ih = (int) Math.round(h);
        for (int dy = 0; dy < ih; dy++) {

            // v is the layer's mid-height as a fraction of h; v^4 stays small low down and grows
            // fast near the top, so the mound stays wide and then narrows sharply.
            double v = (dy + 0.5) / h;
            double v4 = v * v * v * v;
            for (int dx = -iw; dx <= iw; dx++) {
                for (int dz = -iw; dz <= iw; dz++) {
                    // Points with e <= 1 lie inside an ellipse whose radius shrinks with height;
                    // at the top layer, v ≈ 0.944, 0.9 * v^4 ≈ 0.72 leaves about 0.53 * w ≈ 2.4
                    // blocks at power 1.
                    double e = (dx * dx + dz * dz) / (w * w) + v4 * 0.9;
                    // Seeded noise of 0.12 times (hash - 0.5) roughens the edge; fixed seeds make
                    // the same power give the same shape on every call.
                    double rough = 0.12 * (MultiverseLayouts.hash(77L, dx * 31 + dz, dy) - 0.5);
                    if (e + rough > 1.0) continue;
                    // Hash times 4, truncated, picks the kind of each block.
                    int kind = (int) (MultiverseLayouts.hash(91L, dx * 17 + dy, dz) * 4);
                    out.add(new int[]{dx, dy, dz, kind});
                }
            }
        }
        return out;
    }

    public static Vec3 boltAt(Vec3 target, Vec3 dir, int k, double power) {
        // Angles step 47 degrees from -70, so k = 0..6 gives -70 up to 212; radii cycle 20, 26,
        // 32.
        double a = Math.toRadians(-70 + k * 47);
        double r = 20 + 6 * (k % 3);
        Vec3 stand = stand(target, dir, power);
        Vec3 f = flat(dir);
        Vec3 side = Layouts.side(f);
        // Spread sideways by cos; the abs of sin, scaled by 0.9, plus 4 pulls every bolt from the
        // stand back toward the target. For k = 0: about 6.8 sideways and 20.9 back.
        return stand.add(side.scale(Math.cos(a) * r * power))
                .add(f.scale(-Math.abs(Math.sin(a)) * r * power * 0.9 - 4.0 * power));
    }

    public static Vec3 finalHole(Vec3 target, Vec3 dir, double power) {
        // FINAL_SHIFT * power opposite dir, so the final crater is slightly off the target.
        return target.subtract(flat(dir).scale(FINAL_SHIFT * power));
    }

    public static Vec3 star(Vec3 target, double power) {
        return target.add(0, STAR_UP * power, 0);
    }
}
