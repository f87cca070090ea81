package com.obbevio.astral.client.fx;

import com.obbevio.astral.client.Draw;

import net.minecraft.world.phys.Vec3;

/** The Skyrail rail-gun platform. Everything is authored in a local frame (+z barrel) and placed
 *  by {@link #at(double,double,double)}. */
final class SkyrailModel {
    static final double RAIL_BACK = -6;
    static final double RAIL_FRONT = 30;
    static final double RAIL_GAP = 1.6;
    static final int COILS = 9;

    private static final int HULL = 0x8A93A6;
    private static final int PLATE = 0x6A7386;
    private static final int DARK = 0x2E3440;
    private static final int DEEP = 0x1C2029;
    private static final int RAIL = 0x4A5160;
    private static final int COPPER = 0xB8733A;
    private static final int COPPER_DK = 0x7A4A26;
    private static final int HAZARD = 0xD9A22B;
    private static final int CELL = 0x2447A8;
    private static final int CELL_DK = 0x1E3C92;
    private static final int WHITE = 0xD8DCE6;

    final Vec3 o, x, y, z;

    SkyrailModel(Vec3 origin, Vec3 fwd, Vec3 right) {
        this.o = origin;
        this.z = fwd.normalize();
        this.x = right.normalize();
        // Only y is derived. x and z are normalized but not made perpendicular, so at() places the
        // model rigidly only when fwd and right are perpendicular.
        this.y = x.cross(z).normalize(); // complete a right-handed frame
    }

    /**
     * Maps local to world: lx along right, ly along up, lz along the barrel. The axes are unit
     * vectors, so at(0, 0, 30) lies 30 units down the barrel from o.
     */
    Vec3 at(double lx, double ly, double lz) {
        return o.add(x.scale(lx)).add(y.scale(ly)).add(z.scale(lz));
    }

    /** z centre of coil {@code i}. */
    static double coilZ(int i) {
        // Spreads the coils evenly from z = -3 to 28. With 9 coils the step is 31 / 8 = 3.875, so
        // the last coil sits 2 short of RAIL_FRONT. COILS must stay above 1, or the step divides
        // by zero.
        return -3 + i * 31.0 / (COILS - 1);
    }

    /**
     * hx, hy and hz are half-extents along the local axes, not full sizes.
     */
    private void box(Draw d, double cx, double cy, double cz, double hx, double hy, double hz,
                     int rgb, Vec3 light) {
        d.box(at(cx, cy, cz), x.scale(hx), y.scale(hy), z.scale(hz), rgb, light);
    }

    void solid(Draw d, Vec3 light, float wing) {
        // -- twin rails ----------------------------------------------------------------------
        for (int s = -1; s <= 1; s += 2) {
            double rx = s * RAIL_GAP;
            // Centre 12 with half-length 18 makes each rail run exactly from RAIL_BACK (-6) to
            // RAIL_FRONT (30).
            box(d, rx, 0, (RAIL_BACK + RAIL_FRONT) / 2, 0.45, 0.7, (RAIL_FRONT - RAIL_BACK) / 2, RAIL, light);
            // groove
            box(d, rx - s * 0.5, 0, (RAIL_BACK + RAIL_FRONT) / 2, 0.08, 0.35, (RAIL_FRONT - RAIL_BACK) / 2 - .2, DEEP, light);
            // top guard
            box(d, rx + s * 0.2, 0.75, (RAIL_BACK + RAIL_FRONT) / 2, 0.3, 0.06, (RAIL_FRONT - RAIL_BACK) / 2 - .4, HULL, light);
            // nose caps
            box(d, rx + s * 0.25, 0, RAIL_FRONT + 0.6, 0.7, 1.0, 0.6, PLATE, light);
            // small block ahead of each nose cap
            box(d, rx + s * 0.6, 0, RAIL_FRONT + 1.3, 0.35, 0.6, 0.3, DARK, light);
        }
        // deck beneath the rails, with hazard stripes along its underside
        box(d, 0, -1.3, 10, 1.1, 0.35, 15, DARK, light);
        for (int i = 0; i < 12; i++) {
            // The stripes run from z -5 to 23.6 in steps of 2.6, starting at the deck's back edge
            // (10 - 15).
            double zz = -5 + i * 2.6;
            box(d, 0, -1.75, zz, 0.6, 0.12, 0.25, HAZARD, light);
        }

        // -- the coil chain: a hollow square ring per coil, centre kept clear -------------
        for (int i = 0; i < COILS; i++) {
            double cz = coilZ(i);
            // k falls from 1 at the first coil to 0.8 at the ninth, so the ring half-width w goes
            // from 3 to 2.4. glow() repeats this formula, and the two must stay in step.
            double k = 1 - i * 0.025;          // slim off gently toward the muzzle
            double w = 3 * k, h = 1.7 * k, t = 0.38;
            // top/bottom rungs
            box(d, 0, h, cz, w, t, 0.42, COPPER, light);
            box(d, 0, -h, cz, w, t, 0.42, COPPER, light);
            // side legs (left & right)
            box(d, w, 0, cz, t, h, 0.42, COPPER, light);
            box(d, -w, 0, cz, t, h, 0.42, COPPER, light);
            // darker outer bands on the side legs
            box(d, w + 0.05, 0, cz, t * 0.9, h * 0.75, 0.5, COPPER_DK, light);
            box(d, -w - 0.05, 0, cz, t * 0.9, h * 0.75, 0.5, COPPER_DK, light);
            // This draws clamps on coils 0, 2, 4, 6 and 8.
            if (i % 2 == 0) {
                // clamp on top of every other coil
                d.cyl(at(0, h + 0.3, cz), at(0, h + 1.3, cz), 0.45, 0.45, PLATE, light);
                box(d, 0, h + 1.4, cz, 0.5, 0.1, 0.5, DARK, light);
            }
        }

        // -- power block behind the rails ------------------------------------------------
        box(d, 0, 0, -7.5, 3.4, 2.4, 1.6, HULL, light);
        box(d, 0, 0, -7.5, 3.6, 0.3, 1.7, DARK, light);
        box(d, 0, 2.6, -7.5, 2.4, 0.3, 1.2, PLATE, light);
        for (int s = -1; s <= 1; s += 2) {
            for (int j = 0; j < 3; j++)
                d.cyl(at(s * 2.6, -2.4, -6.3 - j * 1.1), at(s * 2.6, 2.4, -6.3 - j * 1.1), 0.42, 0.42, PLATE, light);
        }

        // -- banded tank further back -------------------------------------------------------
        double rz = RAIL_BACK - 7;
        // rz is -13 here. glow() computes the same value for its lamps, rings and exhaust, so both
        // must change together.
        d.cyl(at(0, 0, rz - 2.5), at(0, 0, rz + 2.5), 2.3, 2.3, HULL, light);
        for (int j = 0; j < 5; j++) {
            double zz = rz - 2 + j;
            d.cyl(at(0, 0, zz - 0.15), at(0, 0, zz + 0.15), 2.5, 2.5, DARK, light);
        }
        // tapered nozzle at the back of the tank
        d.cyl(at(0, 0, rz - 2.5), at(0, 0, rz - 3.5), 1.8, 1.1, PLATE, light);
        // block behind the nozzle
        box(d, 0, 0, rz - 6.0, 1.2, 1.2, 2.5, PLATE, light);
        // housing with a mast, a dish and an antenna on top
        box(d, 0, 2.1, rz - 6.5, 1.8, 0.9, 1.8, HULL, light);
        box(d, 0, 3.1, rz - 6.5, 1.4, 0.15, 1.4, DARK, light);
        d.cyl(at(0, 3.2, rz - 7.0), at(0, 6.5, rz - 7.0), 0.1, 0.07, WHITE, light);
        d.cyl(at(0, 5.6, rz - 7.0), at(0, 5.9, rz - 7.4), 1.2, 0.25, WHITE, light);
        d.cyl(at(1.2, 3.2, rz - 5.5), at(1.2, 4.8, rz - 5.5), 0.06, 0.06, WHITE, light);
        // rear exhaust cones
        for (int s = -1; s <= 1; s += 2)
            d.cyl(at(s * 0.9, 0, rz - 8.5), at(s * 0.9, 0, rz - 10.0), 0.5, 0.9, DARK, light);
        // thin fins above and below the tank
        for (int j = 0; j < 4; j++) {
            // The fins sit at rz - 1.5 to rz + 1.5, the same z spots as the glowing rings in
            // glow().
            double zz = rz - 1.5 + j;
            box(d, 0, 4.2, zz, 0.9, 1.8, 0.07, WHITE, light);
            box(d, 0, -4.2, zz, 0.9, 1.8, 0.07, WHITE, light);
        }

        // -- panel wings: three modules a side, unfolding with wing -----------------------
        for (int s = -1; s <= 1; s += 2) {
            // The spar spans |x| 2.4 to 9.2, and the ribs below sit at 3.2 to 8.45, inside it.
            box(d, s * 5.8, 0, rz, 3.4, 0.25, 0.25, PLATE, light); // mount spar
            for (int j = 0; j < 6; j++) // ribs along the spar
                box(d, s * (3.2 + j * 1.05), 0, rz, 0.05, 0.4, 0.4, DARK, light);
            // folded modules are tilted; they flatten and spread outward as wing opens
            double tilt = (1f - wing) * 1.3;
            // tilt is 1.3 rad when wing is 0 and 0 when wing is 1. wing is not clamped here, so
            // values outside 0..1 overshoot in both directions.
            for (int p = 0; p < 3; p++) {
                // With wing 1 the module centres sit at |x| 10, 16.4 and 22.8. With wing 0 they
                // sit at 35% of that: 3.5, 5.74 and 7.98.
                double cx = s * (10 + p * 6.4) * (0.35 + 0.65 * wing);
                Vec3 c = at(cx, 0, rz);
                // px carries the module's half-width (3.0 open, 1.2 folded). Every offset along it
                // below is a fraction of that width, so the cells shrink with the module.
                Vec3 px = x.scale(3.0 * (0.4 + 0.6 * wing));
                // py and pz are y and z turned about x by tilt. They stay unit length and
                // perpendicular to each other.
                Vec3 py = y.scale(Math.cos(tilt)).add(z.scale(Math.sin(tilt)));
                Vec3 pz = z.scale(Math.cos(tilt)).subtract(y.scale(Math.sin(tilt)));
                // module frame and its checkered cells
                d.box(c, px.scale(1.04), py.scale(0.06), pz.scale(4.6), HULL, light);
                for (int cx2 = 0; cx2 < 4; cx2++)
                    for (int cz2 = 0; cz2 < 6; cz2++) {
                        // Four cells go across at -0.75..0.75 of px and six go along at
                        // -3.83..3.82 of pz, inside the frame's 1.04 and 4.6 half-extents.
                        Vec3 cell = c.add(px.scale(-0.75 + cx2 * 0.5)).add(pz.scale(-3.83 + cz2 * 1.53));
                        d.box(cell, px.scale(0.22), py.scale(0.1), pz.scale(0.68),
                              ((cx2 + cz2) % 2 == 0) ? CELL : CELL_DK, light);
                    }
            }
        }
    }

    void glow(Draw d, float time, float lit, float hum, float thrust, int rgb, long seed) {
        // This must equal rz in solid() so the lamps, rings and exhaust line up with the tank.
        double rz = RAIL_BACK - 7;
        // -- lamps on the housing and blinking lights -----------------------------------------
        for (int j = 0; j < 4; j++)
            d.glow(at(-1.2 + j * 0.8, 2.2, rz - 4.65), 0.3, 0xFFE2A8, 0.8f);
        float flick = (time % 20f) < 3 ? 1f : 0.15f; // on for 3 of every 20 ticks
        d.glow(at(0, 6.6, rz - 7), 0.6, 0xFF4040, flick);
        // These tips are fixed at x = -30 and +30 and do not follow wing. A fully open outer
        // module only reaches about |x| 25.9.
        d.glow(at(-40 + 10, 0, rz), 0.7, 0xFF4040, flick); // left wingtip
        d.glow(at(40 - 10, 0, rz), 0.7, 0x40FF60, flick);  // right wingtip
        // glowing rings around the tank, brightening with hum
        float slab = 0.25f + 0.6f * hum;
        for (int j = 0; j < 4; j++) {
            Vec3 p = at(0, 0, rz - 1.5 + j);
            d.disc(p, z, 2.3, 2.5, rgb, slab, slab);
        }
        // exhaust glow behind the tank
        d.glow(at(0, 0, rz - 10.5), 1.4 + thrust * 2, 0x9FD8FF, 0.25f + 0.5f * thrust);

        // -- the coils light up one after another as lit rises ------------------------------
        for (int i = 0; i < COILS; i++) {
            // lit counts coils. Coil i ramps in while lit goes from i to i + 1, so lit 3.5 gives
            // coils 0 to 2 full, coil 3 at half, and skips the rest.
            float on = clamp01(lit - i); // how far this coil is lit
            if (on <= 0) continue;
            // These are the same k, w and h as in solid(), so the glows sit on the drawn ring.
            double cz = coilZ(i), k = 1 - i * 0.025, w = 3 * k, h = 1.7 * k;
            // This ranges from 0.6 to 1.0 and is phase-shifted per coil, so neighbouring coils
            // don't pulse together.
            float flick2 = 0.8f + 0.2f * (float) Math.sin(time * 3.1 + i * 1.7);
            // flickering ring and glow inside the coil
            Vec3 core = at(0, 0, cz);
            d.disc(core, z, Math.max(w, h) * 0.6, Math.max(w, h) * 1.25, rgb, 0.85f * on * flick2, 0);
            d.glow(core, 4.2 * k, rgb, 0.8f * on);
            // glow at the coil sides
            d.glow(at(w + 0.4, 0, cz), 1.6, rgb, 0.7f * on * flick2);
            d.glow(at(-w - 0.4, 0, cz), 1.6, rgb, 0.7f * on * flick2);
            // glow above the coil
            d.glow(at(0, h + 0.8, cz), 0.6, 0xFFFFFF, 0.7f * on);
            // an arc across the bore, and now and then arcs out to the coil corners
            long s0 = seed + i * 131L + (long) time * 7919L;
            // The (long) cast makes the seed change once per whole tick, so bolt shapes hold
            // steady within a tick. The 131 per coil keeps each coil's bolts distinct.
            d.bolt(at(-1.1, 0, cz), at(1.1, 0, cz + 0.3), 5, 0.35, 0.06, 0xCFF6FF, on, s0);
            // Corner arcs appear on every third tick here and every fourth tick below, staggered
            // by coil index.
            if (((int) time + i) % 3 == 0)
                d.bolt(at(1.6, 0.7, cz), at(w, h, cz), 4, 0.3, 0.05, rgb, on, s0 + 1);
            if (((int) time + i) % 4 == 1)
                d.bolt(at(-1.6, -0.7, cz), at(-w, -h, cz), 4, 0.3, 0.05, rgb, on, s0 + 2);
        }

        // -- beam along the bore, growing as the coils light -------------------------------
        if (lit > 0) {
            // The beam tip runs from the first coil (-3) to RAIL_FRONT as lit goes from 0 to
            // COILS. For example, lit 4.5 gives -3 + 33 * 0.5 = 13.5.
            double reach = coilZ(0) + (RAIL_FRONT - coilZ(0)) * clamp01(lit / COILS);
            // Alpha follows hum, so at hum 0 nothing shows even when lit is above 0.
            d.tube(at(0, 0, RAIL_BACK), at(0, 0, reach), 0.35, 0.35, 6, rgb, 0.5f * hum, 0.8f * hum);
            d.tube(at(0, 0, RAIL_BACK), at(0, 0, reach), 0.15, 0.15, 6, 0xFFFFFF, 0.6f * hum, 0.9f * hum);
        }

        // -- muzzle glow once the charge is nearly full ---------------------------------------
        if (hum > 0.9f) {
            // This is the same point that muzzle() returns.
            Vec3 muzzle = at(0, 0, RAIL_FRONT + 1.5);
            // (hum - 0.9) * 10 maps 0.9..1 to 0..1. The outer glow grows from radius 2 to 5, and
            // the white core grows from 1 to 2.
            d.glow(muzzle, 2f + 3f * (hum - 0.9f) * 10, rgb, 0.9f);
            d.glow(muzzle, 1f + (hum - 0.9f) * 10, 0xFFFFFF, 1f);
        }
        // vent plumes on the power block and under the front of the deck
        if (thrust > 0.05f) for (int s = -1; s <= 1; s += 2) {
            d.tube(at(s * 3.6, 2.4, -7.5), at(s * 3.6, 4.2, -7.5), 0.3, 0.05, 5, 0xCFE8FF, 0.8f * thrust, 0);
            d.tube(at(s * 0.8, -1.6, RAIL_FRONT - 1), at(s * 0.8, -3.2, RAIL_FRONT - 1), 0.3, 0.05, 5, 0xCFE8FF, 0.8f * thrust, 0);
        }
    }

    /** Muzzle point of the barrel in world space. */
    Vec3 muzzle() { return at(0, 0, RAIL_FRONT + 1.5); }

    private static float clamp01(float f) { return f < 0 ? 0 : Math.min(1, f); }
}
