package com.obbevio.astral.client.fx;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

public class MultiverseFx extends StrikeFx {
    private static final int[] RAINBOW = { 0xFF3A3A, 0xFF9A2A, 0xFFE14A, 0x5AFF7A, 0x3AB4FF, 0xB45CFF };
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;

    private static final float[] BURST = new float[480];
    private static final int[] TRIG_A;
    private static final int[] TRIG_B;

    /** An axis-aligned cube of half-size h, drawn as six quads. */
    static void cube(Draw d, double x, double y, double z, double h, int rgb, float a) {
        // Nearly transparent cubes are skipped entirely.
        if (a < 0.01) return;
        Vec3 c = new Vec3(x, y, z);
        Vec3[] ax = { new Vec3(h, 0, 0), new Vec3(0, h, 0), new Vec3(0, 0, h) };
        for (int f = 0; f < 3; f++) {
            Vec3 n = ax[f];
            Vec3 u = ax[(f + 1) % 3];
            Vec3 w = ax[(f + 2) % 3];
            for (int s = -1; s <= 1; s += 2) {
                Vec3 m = c.add(n.scale(s));
                d.quad(m.add(u).add(w), m.subtract(u).add(w), m.subtract(u).subtract(w), m.add(u).subtract(w), rgb, a, a, a, a);
            }
        }
    }

    private static void cubeAt(Draw d, Vec3 p, double h, int rgb, float a) {
        cube(d, p.x, p.y, p.z, h, rgb, a);
    }

    /** A single-layer expanding ring of blocks. */
    private void blockShock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
        blockWall(d, c, t, dur, maxR, rgb, 1);
    }

    /** A ring of grid-snapped block stacks swept outward from a center, fading and shrinking as it grows. */
    private void blockWall(Draw d, Vec3 c, float t, float dur, double maxR, int rgb, int layers) {
        if (t < 0 || t > dur) return;
        double f = t / dur;
        // This is an ease-out: at f = 0.5 the radius is already 0.75·maxR.
        double r = maxR * (1 - (1 - f) * (1 - f));
        float a = (float) (1 - f) * 0.8f;
        double size = Math.max(1.2, maxR * 0.012);
        // The count gives roughly one block per 2.4 block widths of circumference, with at least
        // 12 and capped by the quality budget. At r = 100 and size 1.2 that is about 218, clipped
        // to Quality.count(160).
        int n = (int) Math.min(Quality.count(160), Math.max(12, Math.PI * 2 * r / (size * 2.4)));
        // Stacks shrink as the wave grows. With 4 layers this gives 4 at f = 0, ceil(2.3) = 3 at f
        // = 0.5, and 1 at f = 1.
        int high = Math.max(1, (int) Math.ceil(layers * (1 - f * 0.85)));
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n;
            // Snapping to a 2·size grid makes the ring look voxelised, and neighbouring angles may
            // land on the same cell.
            double x = Math.round((c.x + Math.cos(ang) * r) / (size * 2)) * size * 2;
            double z = Math.round((c.z + Math.sin(ang) * r) / (size * 2)) * size * 2;
            double y = ground(x, z, c.y) + size;
            for (int k = 0; k < high; k++) {
                // Once the hash falls below 0.25·k, layer k and every layer above it are dropped,
                // so higher layers drop out more often.
                if (k > 0 && MultiverseLayouts.hash(seed, i, k * 31 + 7) < 0.25 * k) break;
                block(d, x, y + k * size * 2, z, size, k == high - 1 && k > 0 ? 0xFFFFFF : rgb, a * (1 - 0.15f * k));
            }
        }
    }

    /** One large shockwave: stacked block walls, a white core glow, a ground ring and a starburst. */
    private void megaShock(Draw d, Vec3 c, float t, float dur, double maxR, int rgbA, int rgbB, int salt) {
        // The window runs 10 ticks past dur because the inner walls start 4 and 8 ticks late. Each
        // wall rejects its own out-of-range time.
        if (t < 0 || t > dur + 10) return;
        blockWall(d, c, t, dur, maxR, rgbA, 4);
        blockWall(d, c, t - 4, dur, maxR * 0.8, rgbB, 2);
        blockShock(d, c, t - 8, dur, maxR * 0.6, 0xFFFFFF);
        float f = Math.min(1, t / dur);
        Vec3 g = onGround(c);
        // For the first 12 ticks the glow grows from 0.5 to 1.5 times 0.2·maxR while fading to
        // nothing.
        if (t < 12) glow(d, g.add(0, maxR * 0.05, 0), maxR * 0.2 * (0.5 + t / 12), 0xFFFFFF, 0.8f * (1 - t / 12));
        double r = maxR * (1 - (1 - f) * (1 - f));
        ringTurned(d, g.add(0, 1.5, 0), Draw.UP, r * 0.9, r, rgbA, 0.55f * (1 - f), 0, 0.785);
        starBurst(d, g.add(0, 4, 0), t, 28, maxR * 0.22, rgbA, rgbB, salt);
    }

    /** Centroid of the galaxy row. */
    private Vec3 galaxyRow() {
        Vec3 m = Vec3.ZERO;
        // Averages the 12 sky positions, and is recomputed on every call.
        for (int g = 0; g < 12; g++) m = m.add(galaxySky(g));
        return m.scale(1.0 / 12);
    }

    /** The six trigger effects, each starting at its own trigger tick. */
    private void triggers(Draw d, float time) {
        final int T = 30;
        for (int c = 0; c < 6; c++) {
            float t = time - MultiverseLayouts.trigger(c);
            // Each trigger stays active for 54 ticks. This covers case 1, whose shockwave starts
            // at t - 4 and lasts up to 50 more ticks.
            if (t < 0 || t > T + 24) continue;
            int a = TRIG_A[c];
            int b = TRIG_B[c];
            switch (c) {
                case 0 -> {
                    Vec3 m = galaxyRow();
                    gather(d, m, t, T, 240 * power, a, b, 11, 64);
                    flashRing(d, m, t - T * 0.5f, 280 * power, a, b, 12);
                }
                case 1 -> {
                    for (int g = 0; g < 6; g++) {
                        Vec3 at = galaxyAt(g, time);
                        gather(d, at, t, T, 60 * power, RAINBOW[g], 0xFFFFFF, 20 + g, 18);
                        flashRing(d, at, t - T, 70 * power, RAINBOW[g], 0xFFFFFF, 26 + g);
                    }
                    // The shockwave under the target starts 4 ticks after this trigger.
                    megaShock(d, target, t - 4, T + 10, 358.4 * power, 0xFFFFFF, RAINBOW[4], 19);
                }
                case 2 -> {
                    Vec3 g = onGround(target).add(dh.scale(60 * power)).add(0, 175 * power, 0);
                    unfold(d, g, t, T, 70 * power, a, b);
                    flashRing(d, g, t - T * 0.7f, 130 * power, a, b, 13);
                }
                case 3 -> {
                    Vec3 m = onGround(target).add(0, 110 * power, 0);
                    gather(d, m, t, T * 0.5f, 120 * power, a, b, 30, 40);
                    flashRing(d, m, t - T * 0.5f, 150 * power, a, b, 14);
                    for (int i = 0; i < 6; i++) stream(d, m, MultiverseLayouts.neutronAt(target, seed, i, power), t - T * 0.5f, T * 0.5f, b, 12);
                }
                case 4 -> {
                    Vec3 m = onGround(target).add(0, 60 * power, 0);
                    flashRing(d, m, t, 100 * power, a, b, 15);
                    for (int i = 0; i < 6; i++) {
                        Vec3 h = holeAt(i);
                        stream(d, m, h, t - 4, T * 0.6f, b, 10);
                        gather(d, h, t - T * 0.4f, T * 0.6f, 40 * power, a, b, 70 + i, 16);
                        flashRing(d, h, t - T, 55 * power, a, b, 76 + i);
                    }
                }
                default -> {
                    Vec3 h = holeAt(6);
                    gather(d, h, t, T, 170 * power, a, RAINBOW[5], 80, 64);
                    flashRing(d, h, t - T, 220 * power, a, b, 81);
                }
            }
        }
    }

    /** Particles pulled in toward a point along a swirl, with a growing glow at the center. */
    private static void gather(Draw d, Vec3 c, float t, float dur, double R, int rgbA, int rgbB, int salt, int count) {
        if (t < 0 || t >= dur + 2) return;
        int n = Quality.count(count);
        int all = BURST.length / 4;
        for (int i = 0; i < n; i++) {
            // The salt offsets the start index, so effects with different salts draw different
            // burst directions. Each entry takes four floats of BURST.
            int j = (i * 7 + salt * 13) % all;
            // Start delays come in ten steps up to 0.35·dur. Travel takes 0.6·dur, so the last
            // particle lands at 0.95·dur, inside the dur + 2 window.
            float delay = (j % 10) / 10f * dur * 0.35f;
            float u = Math.min(1, Math.max(0, (t - delay) / (dur * 0.6f)));
            // Particles are hidden both before they start and once they have arrived.
            if (u <= 0 || u >= 1) continue;
            // The smoothstep eases both the start and the end of the pull.
            double uu = u * u * (3 - 2 * u);
            double dist = R * (1 - uu) * (0.55 + 0.45 * BURST[j * 4 + 3]);
            // Particles swirl up to 1.6 radians around the vertical axis on the way in.
            double sw = uu * 1.6;
            double dx = BURST[j * 4];
            double dz = BURST[j * 4 + 2];
            double cs = Math.cos(sw), sn = Math.sin(sw);
            double x = c.x + (dx * cs - dz * sn) * dist;
            double y = c.y + BURST[j * 4 + 1] * dist;
            double z = c.z + (dx * sn + dz * cs) * dist;
            block(d, x, y, z, Math.min(5, R * 0.022) * (0.6 + 0.6 * uu), i % 5 == 0 ? 0xFFFFFF : (i % 2 == 0 ? rgbA : rgbB), 0.9f * Math.min(1, u * 3));
        }
        glow(d, c, R * 0.14 * Math.min(1, t / dur), rgbA, 0.6f * Math.min(1, t / dur));
    }

    /** A white flash, three staggered camera-facing rings of blocks expanding from a center, and a starburst. */
    private void flashRing(Draw d, Vec3 c, float t, double R, int rgbA, int rgbB, int salt) {
        if (t < 0 || t >= 22) return;
        float f = t / 22f;
        glow(d, c, R * (0.15 + 0.3 * f), 0xFFFFFF, 0.9f * (1 - f));
        Vec3 view = d.cam.subtract(c);
        if (view.lengthSqr() < 1e-4) return; // camera at the center: no plane to face
        view = view.normalize();
        for (int k = 0; k < 3; k++) {
            // The three rings start 2 ticks apart and reach full size 14 ticks after their start.
            float u = Math.min(1, Math.max(0, (t - k * 2) / 14f));
            if (u <= 0) continue;
            double rr = R * (0.12 + 0.95 * smooth(u));
            cubeRing(d, c, view, rr, Quality.count(40), Math.min(4.5, R * 0.02), k % 2 == 0 ? rgbA : rgbB, 1f - f, k * 0.3 + t * 0.02);
            ringTurned(d, c, view, rr * 0.95, rr, k % 2 == 0 ? rgbA : rgbB, 0.6f * (1 - f), k * 0.3 + t * 0.02);
        }
        starBurst(d, c, t, 22, R * 0.8, rgbA, rgbB, salt);
    }

    /** A soft ring of quads, brightest at radius r and fading over w to either side. */
    private static void halo(Draw d, Vec3 c, Vec3 n, double r, double w, int rgb, float a) {
        if (a < 0.01 || r <= 0) return;
        Vec3[] uv = Draw.basis(n);
        int seg = 40;
        double[] cos = Draw.ringCos(seg), sin = Draw.ringSin(seg);
        for (int k = 0; k < seg; k++) {
            Vec3 d0 = uv[0].scale(cos[k]).add(uv[1].scale(sin[k]));
            // At k = seg - 1 this reads index seg, so the ring tables must hold seg + 1 entries.
            Vec3 d1 = uv[0].scale(cos[k + 1]).add(uv[1].scale(sin[k + 1]));
            Vec3 m0 = c.add(d0.scale(r)), m1 = c.add(d1.scale(r));
            // The alpha is zero at r - w and r + w and full at r, which gives a soft band.
            d.quad(c.add(d0.scale(r - w)), m0, m1, c.add(d1.scale(r - w)), rgb, 0, a, a, 0);
            d.quad(m0, c.add(d0.scale(r + w)), c.add(d1.scale(r + w)), m1, rgb, a, 0, 0, a);
        }
    }

    /** Blocks evenly spaced on a circle in the plane of the given normal. */
    private static void cubeCircle(Draw d, Vec3 c, Vec3 normal, double r, int n, double h, int rgb, float a, double turn) {
        if (a < 0.02 || r <= 0) return;
        Vec3[] uv = Draw.basis(normal);
        for (int k = 0; k < n; k++) {
            double ang = turn + k * Math.PI * 2 / n;
            double cs = Math.cos(ang) * r, sn = Math.sin(ang) * r;
            block(d, c.x + uv[0].x * cs + uv[1].x * sn, c.y + uv[0].y * cs + uv[1].y * sn, c.z + uv[0].z * cs + uv[1].z * sn,
                    h, k % 5 == 0 ? 0xFFFFFF : rgb, a);
        }
    }

    /** Blocks along a turned square outline in the plane facing the view. */
    private static void cubeRing(Draw d, Vec3 c, Vec3 view, double r, int n, double h, int rgb, float a, double turn) {
        if (a < 0.02) return;
        Vec3[] uv = Draw.basis(view);
        double ct = Math.cos(turn), st = Math.sin(turn);
        for (int k = 0; k < n; k++) {
            // The integer part of s picks one of the four sides and the fraction gives the
            // position along it. With n = 40 there are 10 blocks per side, and every fourth block,
            // starting at a corner, is white.
            double s = k / (double) n * 4;
            double side = Math.floor(s);
            double f = s - side;
            // px and py walk the unit square from (1,-1) up to (1,1), across to (-1,1), down to
            // (-1,-1) and back. Corners therefore sit at r·√2 from the centre.
            double px = side == 0 ? 1 : side == 1 ? 1 - 2 * f : side == 2 ? -1 : -1 + 2 * f;
            double py = side == 0 ? -1 + 2 * f : side == 1 ? 1 : side == 2 ? 1 - 2 * f : -1;
            double qx = (px * ct - py * st) * r, qy = (px * st + py * ct) * r;
            block(d, c.x + uv[0].x * qx + uv[1].x * qy, c.y + uv[0].y * qx + uv[1].y * qy,
                    c.z + uv[0].z * qx + uv[1].z * qy, h, k % 4 == 0 ? 0xFFFFFF : rgb, a);
        }
    }

    /** Blocks flowing from a to b along a low arc. */
    private void stream(Draw d, Vec3 a, Vec3 b, float t, float dur, int rgb, int count) {
        if (t < 0 || t > dur + 4) return;
        Vec3 ab = b.subtract(a);
        for (int i = 0; i < count; i++) {
            // Each block trails the previous one by 0.3/count of the path. The 1.3 factor lets the
            // last block reach b by about t = dur.
            float f = t / dur * 1.3f - i * 0.3f / count;
            if (f <= 0 || f >= 1) continue;
            Vec3 p = a.add(ab.scale(f));
            // The arc peaks at the midpoint with height 6·power and is zero at both ends.
            block(d, p.x, p.y + Math.sin(f * Math.PI) * 6 * power, p.z, 1.4 * power, i % 3 == 0 ? 0xFFFFFF : rgb, 0.9f);
        }
    }

    /** Two camera-facing square frames of blocks, drawn edge by edge as they unfold. */
    private void unfold(Draw d, Vec3 g, float t, float dur, double S, int rgbA, int rgbB) {
        if (t < 0 || t > dur + 20) return;
        float fade = 1 - ramp(t, dur, dur + 20);
        Vec3 view = d.cam.subtract(g).normalize();
        Vec3[] uv = Draw.basis(view);
        for (int frame = 0; frame < 2; frame++) {
        double size = S * (frame == 0 ? 1 : 0.72);
        double turn = frame == 0 ? 0 : 0.785; // the inner frame is turned against the outer one
        // The outer frame unfolds over 0–0.6·dur and the inner one over 0.25–0.85·dur.
        float u = smooth(ramp(t, frame * dur * 0.25f, dur * (0.6f + frame * 0.25f)));
        if (u <= 0) continue;
        Vec3 x = rotate(uv[0], view, turn).scale(size), y = rotate(uv[1], view, turn).scale(size);
        Vec3[] corner = { g.add(x).add(y), g.subtract(x).add(y), g.subtract(x).subtract(y), g.add(x).subtract(y) };
        int m = Quality.count(16); // unfolds along the edges
        for (int k = 0; k < 4; k++) {
            Vec3 from = corner[k], to = corner[(k + 1) % 4];
            for (int j = 0; j <= m; j++) {
                double f = j / (double) m;
                // All four edges grow together up to the fraction u.
                if (f > u) break;
                Vec3 p = from.add(to.subtract(from).scale(f));
                block(d, p.x, p.y, p.z, size * 0.05, (j + k) % 2 == 0 ? rgbA : rgbB, 0.95f * fade);
            }
            cubeAt(d, from, size * 0.09 * u, 0xFFFFFF, fade);
        }
        } // frames
        glow(d, g, S * 0.9 * smooth(ramp(t, dur * 0.5f, dur)), rgbA, 0.5f * fade);
    }

    /** Voxel blocks bursting upward and outward from a center, with glows. */
    private void blockBurst(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
        if (t < 0 || t > dur) return;
        double f = t / dur;
        // The square root makes the burst expand fast at first and then slow down.
        double r = maxR * Math.sqrt(f);
        float a = (float) (1 - f);
        int res = 4;
        float[] v = voxels(10, res);
        double size = Math.max(0.5, r / res * 0.28);
        glow(d, c, r * 0.7, rgb, a * 0.5f);
        glow(d, c, r * 0.25, 0xFFFFFF, a * 0.6f);
        for (int i = 0; i < v.length / 3; i++) {
            // Only even indices that pass the quality filter are drawn.
            if (!Quality.keep(i) || i % 2 == 1) continue;
            // Taking the absolute value keeps every block above the centre.
            block(d, c.x + v[i * 3] * r, c.y + Math.abs(v[i * 3 + 1]) * r * 0.9, c.z + v[i * 3 + 2] * r,
                    size * (1 - 0.5 * f), i % 6 == 0 ? 0xFFFFFF : rgb, a * 0.4f);
        }
    }

    /** Solid bodies: planets, holes, sun and moon with streaks and floating blocks, debris and rubble. */
    private void solids(Draw d, float time) {
        // planets while their window is open
        for (int i = 0; i < 15; i++) {
            int start = MultiverseLayouts.planet(i);
            // A planet is shown only strictly inside its 48-tick window.
            float f = ramp(time, start - 4, start + 44);
            if (f <= 0 || f >= 1) continue;
            Vec3 p = planetAt(i, time);
            // The planet grows to full size over the first 10 ticks of its window.
            double size = MultiverseLayouts.planetSize(seed, i) * power * smooth(ramp(time, start - 4, start + 6));
            Planets.globe(d, (i * 3 + 1) % 8, p, size, Draw.UP, time * 0.05 + i, light, time, Planets.detail(d, p, size));
        }

        // the holes as turned boxes; during a solo shot only the last one is drawn
        for (int i = 0; i <= 6; i++) {
            double rh = holeR(i, time);
            if (rh <= 0.05) continue;
            if (i < 6 && soloShot(time)) continue;
            Vec3 c = holeAt(i);
            double a = bandTurn(time, 0, i);
            double s = rh * 0.72;
            double ca = Math.cos(a), sa = Math.sin(a);
            d.box(c, new Vec3(ca * s, 0, sa * s), new Vec3(0, s, 0), new Vec3(-sa * s, 0, ca * s), 0, light);
        }
        if (time >= 1430 && time < 1600) {
            // This fades in over ticks 1430–1440 and out over 1580–1600.
            float on = ramp(time, 1430, 1440) * (1 - ramp(time, 1580, 1600));
            double a = MultiverseLayouts.sunAngle(time);
            // The moon is always opposite the sun on the arc.
            Vec3 sun = arc(a), moon = arc(a + Math.PI);
            // Bodies are drawn only while they are above 30 below the target.
            if (sun.y > target.y - 30) Planets.globe(d, 8, sun, 26f * power * on, Draw.UP, time * 0.08, light, time, 24);
            if (moon.y > target.y - 30) Planets.body(d, "moon", moon, 18f * power * on * 0.8, d.cam.subtract(moon), Draw.UP, d.cam.subtract(moon).normalize());
            // streaks drifting across the sky, stretched by the sun's speed
            double speed = MultiverseLayouts.sunAngle(time + 1) - a;
            int n = Quality.count(22);
            Vec3 wind = side.scale(-1);
            for (int i = 0; i < n; i++) {
                double L = 640f * power;
                // Offsets scroll with the sun angle and wrap every L, so a streak leaving one side
                // comes back on the other.
                double x = (MultiverseLayouts.hash(seed, 163, i) * L + a * 260 * power) % L - L / 2;
                Vec3 p = target.add(wind.scale(x)).add(dh.scale((MultiverseLayouts.hash(seed, 164, i) - 0.2) * 320 * power))
                        .add(0, (95 + 25 * MultiverseLayouts.hash(seed, 165, i)) * power, 0);
                double len = (8 + 12 * MultiverseLayouts.hash(seed, 166, i)) * power * (1 + speed * 8);
                d.box(p, wind.scale(len), new Vec3(0, 1.5 * power * on, 0), dh.scale(6f * power),
                        0xF4F8FF, d.cam.subtract(p).normalize().add(0, 0.5, 0).normalize());
            }
            // blocks lifting off the ground in a repeating 24-tick cycle
            int m = Quality.count(90);
            for (int i = 0; i < m; i++) {
                // The golden angle in radians spreads the blocks around the target without lining
                // them up in spokes.
                double ang = i * 2.39996;
                double rr = (10 + MultiverseLayouts.hash(seed, 100, i) * 170) * power;
                double x = target.x + Math.cos(ang) * rr, z = target.z + Math.sin(ang) * rr;
                // The double modulo keeps bt in [0, 24) even before tick 1430, where the plain
                // remainder would be negative.
                float bt = (((time - 1430f - (float) MultiverseLayouts.hash(seed, 104, i) * 2) % 24) + 24) % 24;
                // Each block rises over 10 ticks with an ease-out, drops over 3 and rests for the
                // remaining 11 ticks of the cycle; at bt = 5 the lift is 0.75.
                double lift = bt < 10 ? 1 - Math.pow(1 - bt / 10f, 2) : Math.max(0, 1 - (bt - 10) / 3.0);
                x += Math.sin(time * 1.9 + i) * 1.2 * power * lift;
                z += Math.cos(time * 2.3 + i * 1.3) * 1.2 * power * lift;
                double y = ground(x, z, target.y) + 1 + (14 + 46 * MultiverseLayouts.hash(seed, 101, i)) * power * lift * on;
                double s = (1.6 + 2.4 * MultiverseLayouts.hash(seed, 102, i)) * power;
                Vec3 ax = new Vec3(MultiverseLayouts.hash(seed, 103, i) - 0.5, 1, 0.3).normalize();
                double tu = time * 0.2 + i;
                d.box(new Vec3(x, y, z), rotate(new Vec3(s, 0, 0), ax, tu), rotate(new Vec3(0, s, 0), ax, tu), rotate(new Vec3(0, 0, s), ax, tu),
                        i % 3 == 0 ? 0x7A5A3A : i % 3 == 1 ? 0x5A9A3A : 0x8A8A8A, light);
            }
        }
        debris(d, time);
        // rubble at three moments
        Sky.rubble(d, target, time - type.impactTick, 90, 70, 200f * power, 1.8 * power, new int[] { 0x3A8CFF, 0x6AB8FF, 0xB4E8FF, 0x2A3A6A }, light, seed + 3);
        Sky.rubble(d, target, time - 440, 110, 90, 300f * power, 2.4 * power, earth(), light, seed + 4);
        Sky.rubble(d, target, time - 1366, 100, 70, 260f * power, 2f * power, earth(), light, seed + 5);
    }

}
