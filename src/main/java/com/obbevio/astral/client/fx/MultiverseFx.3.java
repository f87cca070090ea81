package com.obbevio.astral.client.fx;

import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

public class MultiverseFx extends StrikeFx {

    private static final int[] LASER = {
            0x3A8CFF, 0xFFD23C, 0x9FE8FF, 0xFF5A2A, 0xD060FF, 0x8CFF5A, 0xB4F4FF, 0xFF8A1E
    };

    private static final int[] RAINBOW = {
            0xFF3A3A, 0xFF9A2A, 0xFFE14A, 0x5AFF7A, 0x3AB4FF, 0xB45CFF
    };

    private final Vec3[] spinAxis = new Vec3[9];
    private final Vec3[] galN = new Vec3[13];
    private final Vec3[] galX = new Vec3[13];
    private final Vec3[] galY = new Vec3[13];

    /**
     * Read as groups of four: the first three are a direction offset and the fourth is a
     * per-particle weight, giving 480 / 4 = 120 records.
     */
    private static final float[] BURST = new float[480];

    /**
     * A coil of cube nodes winding around the segment from a to b.
     */
    private static void coil(Draw d, Vec3 a, Vec3 b, double rad, double turns, double phase,
                             int n, double size, int rgb, float alpha) {
        if (alpha < 0.01) return;
        Vec3 ax = b.subtract(a);
        double len = ax.length();
        // A near-zero segment is skipped because normalizing it would divide by about zero.
        if (len < 0.001) return;
        Vec3[] uv = Draw.basis(ax.scale(1 / len));
        for (int i = 0; i < n; i++) {
            // The +0.5 centres each node in its slice, so no node sits on a or b; with n = 4, f is
            // 0.125, 0.375, 0.625 and 0.875.
            double f = (i + 0.5) / n;
            double ang = phase + f * turns * Math.PI * 2;
            Vec3 p = a.add(ax.scale(f))
                    .add(uv[0].scale(Math.cos(ang) * rad))
                    .add(uv[1].scale(Math.sin(ang) * rad));
            // Every fourth node, starting with the first, is white.
            cube(d, p.x, p.y, p.z, size, (i % 4 == 0) ? 0xFFFFFF : rgb, alpha);
        }
    }

    private static void spikes(Draw d, Vec3 c, int n, double len, double width, int rgb, float alpha, double time, long salt) {
        if (alpha < 0.01) return;
        for (int i = 0; i < n; i++) {
            double a = MultiverseLayouts.hash(salt, 1, i) * Math.PI * 2;
            double b = MultiverseLayouts.hash(salt, 2, i) * 2 - 1;
            // b is the height and sqrt(1 - b*b) the horizontal radius, so the direction has unit
            // length for b in [-1, 1]. A fixed salt keeps each spike's direction stable from frame
            // to frame.
            Vec3 way = new Vec3(Math.cos(a) * Math.sqrt(1 - b * b), b, Math.sin(a) * Math.sqrt(1 - b * b));
            // The length pulses between 0.45 and 1.0 of len.
            double l = len * (0.45 + 0.55 * Math.abs(Math.sin(time * 0.9 + i * 1.7)));
            d.tube(c, c.add(way.scale(l)), width, 0, 4, (i % 3 == 0) ? 0xFFFFFF : rgb, alpha, 0);
        }
    }

    private void phaseOne(Draw d, float time, float tt, Vec3 core, double coreR) {
        // ---- Phase 1 (100-230): LASERS AVALANCHE AND THE CORE SINGS -----------
        if (tt >= 100 && tt < 180) {
            float f = ramp(tt, 100, 170);
            for (int k = 0; k < 8; k++) {
                Vec3 p = posOf(d, k, tt);
                double r = radiusOf(k, tt);
                if (r <= 0) continue;
                int n = Quality.count(14);
                for (int i = 0; i < n; i++) {                  // charge suck
                    // ph wraps from 0 to 1. The offset shrinks from 3.4r to 1.2r as alpha grows,
                    // so the sparks fall inward.
                    double ph = (tt * 0.03 + (double) i / n) % 1;
                    Vec3 off = rotate(new Vec3(1, 0, 0), spinAxis[i % 9], i * 2.1 + k)
                            .scale(r * (1.2 + 2.2 * (1 - ph)));
                    glow(d, p.add(off), r * 0.12, LASER[k], 0.8f * (float) ph * (1 - ramp(tt, 170, 180)));
                }
                // The halo grows from 1.2 to 3.1 over the first 65% of f, then shrinks to 1.1 at f
                // = 1.
                double halo = f < 0.65
                        ? 1.2 + 1.9 * smooth(f / 0.65f)
                        : 3.1 - 2.0 * smooth((f - 0.65f) / 0.35f);
                ring(d, p, d.cam.subtract(p).normalize(), r * halo * 0.9, r * halo, LASER[k],
                        0, 0.6f * (1 - ramp(tt, 170, 178)));
            }
        }
        // This overlaps the 170-180 charge fade so the lasers cross-fade in.
        if (tt >= 170 && tt < 230) {
            float on = ramp(tt, 170, 176) * (1 - ramp(tt, 220, 230));
            lasers(d, tt, core, coreR, on, false);
            glow(d, core, coreR * 1.3, 0xFFFFFF, 0.4f * on);
        }
        // ---- Phase 2 (230-350): THEY SING A NEW UNIVERSE ----------------------
        if (tt >= 230 && tt < 350) {
            float f = ramp(tt, 230, 300);
            glow(d, core, coreR * (1.4 + 1.0 * f), 0xFFF8E0, 0.25f + 0.35f * f);
            Vec3 view = d.cam.subtract(core).normalize();
            Vec3[] uv = Draw.basis(view);
            int n = Quality.count(36);
            for (int i = 0; i < n; i++) {                       // flat galactic disk
                double ph = (tt * 0.012 + (double) i / n) % 1;
                // 2.39996 rad is the golden angle, which spreads the points evenly; ph * 7 winds
                // them into a spiral.
                double ang = i * 2.39996 + ph * 7;
                double rr = coreR * (1.1 + 2.4 * (1 - ph));
                Vec3 p = core.add(uv[0].scale(Math.cos(ang) * rr)).add(uv[1].scale(Math.sin(ang) * rr));
                if (i % 6 == 0) {
                    galaxy(d, p, view.add(uv[0].scale(0.4)).normalize(),
                            coreR * 0.14 * (1 - ph * 0.6), tt * 0.05 + i, 0xFFF4D8, LASER[i % 8], 0.6f);
                } else {
                    cubeAt(d, p, coreR * ((i % 3 == 0) ? 0.035 : 0.020), LASER[i % 8],
                            0.85f * (float) ph);
                }
            }
            int flow = Quality.count(150);
            int all = BURST.length / 4;
            double speed = 0.016 + 0.020 * f;
            for (int i = 0; i < flow; i++) {                   // screaming vortex
                // 37 shares no factor with 120, so i from 0 to 119 picks each record once; higher
                // i wraps back.
                int j = (i * 37 + 11) % all;
                // The hashed offset keeps particles out of step with each other.
                double ph = (tt * speed * (0.7 + 0.6 * BURST[j * 4 + 3])
                        + MultiverseLayouts.hash(seed, 720, i)) % 1;
                double rr = coreR * (0.95 + 4.2 * (1 - ph) * (1 - ph) * (0.6 + 0.4 * BURST[j * 4 + 3]));
                // The swirl alternates direction per particle and unwinds to zero as ph reaches 1.
                double sw = (1 - ph) * 1.4 * (i % 2 == 0 ? 1 : -1);
                double cs = Math.cos(sw), sn = Math.sin(sw);
                double dx0 = BURST[j * 4];
                double dz0 = BURST[j * 4 + 2];
                // Rotate the stored direction about the vertical axis by the swirl angle.
                double dx = dx0 * cs - dz0 * sn;
                double dy = BURST[j * 4 + 1];
                double dz = dx0 * sn + dz0 * cs;
                double x = core.x + dx * rr, y = core.y + dy * rr, z = core.z + dz * rr;
                int rgb = (i % 7 == 0) ? 0xFFFFFF : ((i % 3 == 0) ? 0xFFF0B0 : LASER[i % 8]);
                // Fade in over the first third of each cycle.
                float a = (float) Math.min(1, ph * 3) * 0.90f;
                if (i % 4 == 0) {
                    // The tail points along the particle's own direction, away from the core.
                    double tail = coreR * (0.25 + 0.6 * (1 - ph));
                    d.tube(new Vec3(x, y, z),
                            new Vec3(x + dx * tail, y + dy * tail, z + dz * tail),
                            coreR * 0.018, 0, 4, rgb, a, 0);
                }
                block(d, x, y, z, coreR * (0.012 + 0.022 * (1 - ph)), rgb, a);
            }
            for (int k = 0; k < 8; k++) {                      // breathing body
                double r = radiusOf(k, tt);
                if (r > 0) glow(d, posOf(d, k, tt), r * (1.4 + 0.3 * Math.sin(tt * 0.6 + k)),
                        LASER[k], 0.35f + 0.2f * f);
            }
        }
        // ---- Phase 3: THE IMPACT ----------------------------------------------
        beam(d, time, core, coreR);
        float ti = time - type.impactTick;
        if (ti >= 0) {
            blockBurst(d, target, ti, 40, 70 * power, 0xFFFFFF);
            blockBurst(d, target, ti, 60, 100 * power, 0x6AB8FF);
            megaShock(d, target, ti, 50, 220 * power, 0xB4E8FF, 0x3A8CFF, 1);
            // The second shock starts 10 ticks after the first.
            megaShock(d, target, ti - 10, 60, 140 * power, 0xFFFFFF, 0x6AB8FF, 2);
        }
        // ---- Phase 4 (440+): THE GALAXIES SCREAM ------------------------------
        float tf = time - 440;
        if (tf >= 0) {
            Vec3 gc = onGround(target).add(0, 105 * power, 0);  // above the ruins
            double unfurl = smooth(ramp(tf, 0, 22));
            float galA = 1 - ramp(tf, 50, 120);
            // The main wide galaxy hangs over the ruins.
            drawGalaxy(d, 12, gc, galX[12], galY[12], galN[12],
                    (110 + 240 * smooth(ramp(tf, 0, 90))) * power,
                    tf * 0.035, unfurl, galA, galA, null, 0.0);
            // blinding rainbow energy light beams shooting across the world
            spikes(d, gc, Quality.count(26), 230 * power * smooth(ramp(tf, 0, 14)) * (1 - 0.5f * ramp(tf, 40, 100)),
                    4.5 * power, RAINBOW[(int) (tf / 4) % RAINBOW.length], 0.9f * (1 - ramp(tf, 30, 100)), tf * 0.6, seed + 500L);
            for (int i = 0; i < RAINBOW.length; i++) {         // rainbow light beams
                // Each colour starts 3 ticks after the previous one.
                spikes(d, gc, 3, 170 * power * smooth(ramp(tf - i * 3, 0, 16)), 3 * power, RAINBOW[i],
                        0.85f * (1 - ramp(tf, 30, 90)), tf * 0.4 + i, seed + 510L + i);
                // + a block burst and star burst at points around the target
                double a = i * Math.PI * 2 / RAINBOW.length + 0.4;
                // Six points on a circle of radius 110 * power around the target, turned by 0.4
                // rad.
                Vec3 at = onGround(target.add(Math.cos(a) * 110 * power, 0, Math.sin(a) * 110 * power));
                blockBurst(d, at, tf - 6 - i * 4, 50, 60 * power, RAINBOW[i]);
                starBurst(d, at.add(0, 10 * power, 0), tf - 6 - i * 4, 40, 90 * power, RAINBOW[i],
                        RAINBOW[(i + 2) % RAINBOW.length], 90 + i);
            }
            starBurst(d, gc, tf, 60, 300 * power, 0xFFE14A, 0xFF5AC8, 88);
            starBurst(d, gc, tf - 5, 70, 240 * power, 0x3AB4FF, 0xFFE14A, 89);
            blockBurst(d, target, tf, 70, 170 * power, 0x6A8CFF);
            blockBurst(d, target, tf - 4, 80, 130 * power, 0xB45CFF);
            // spread shockrings crossing the ruins like heat waves
            for (int i = 0; i < 4; i++) {
                // Four rings start 5 ticks apart. Each lives 30 ticks and grows from 30 to 630
                // times power.
                float te = tf - i * 5;
                if (te < 0 || te > 30) continue;
                double er = 30 * power + 600 * power * te / 30;
                ringTurned(d, target.add(0, 3 + i * 4, 0), Draw.UP, er * 0.96, er,
                        (i % 2 == 0) ? 0xB4E8FF : 0xFFFFFF, 0.8f * (1 - te / 30), 0, i * 0.4);
            }
            megaShock(d, target, tf, 70, 260 * power, 0xFFFFFF, 0x8A5AFF, 3);
            // expanding walls of blocks, one per rainbow colour
            for (int i = 0; i < RAINBOW.length; i++) {
                // The first two colours use 3 instead of 2.
                blockWall(d, target, tf - i * 5, 90, (380 + i * 30) * power, RAINBOW[i], i < 2 ? 3 : 2);
            }
            // blocks thrown out from the target, falling back under gravity
            int n = Quality.count(140);
            // This stops at tf = 90, where the alpha 1 - tf/90 would reach zero.
            for (int i = 0; i < n && tf < 90; i++) {
                double a = i * 2.39996;
                double up = 0.3 + MultiverseLayouts.hash(seed, 60, i) * 0.9;
                double sp = (1.2 + MultiverseLayouts.hash(seed, 61, i) * 2.2) * power;
                double x = target.x + Math.cos(a) * sp * tf;
                // A ballistic arc with gravity 0.02 per tick squared. With up * sp = 1, a block
                // peaks 12.5 high at tf = 25 and lands at tf = 50. Blocks at or below the target
                // height are skipped.
                double y = target.y + up * sp * tf - 0.020 * tf * tf;
                double z = target.z + Math.sin(a) * sp * tf;
                if (y <= target.y) continue;
                block(d, x, y, z, (1.6 + 1.6 * MultiverseLayouts.hash(seed, 62, i)) * power,
                        RAINBOW[i % RAINBOW.length], 0.85f * (1 - tf / 90));
            }
        }
    }

    // ---- The eight coded lasers to the core -------------------------------------------------
    private void lasers(Draw d, float tt, Vec3 core, double coreR, float on, boolean white) {
        if (on < 0.01) return;
        for (int k = 0; k < 8; k++) {
            Vec3 p = posOf(d, k, tt);
            double r = radiusOf(k, tt);
            if (r <= 0) continue;
            Vec3 way = core.subtract(p).normalize();
            // The beam stops 0.9 * coreR short of the core centre.
            Vec3 end = core.subtract(way.scale(coreR * 0.9));
            int rgb = LASER[k];
            d.tube(p, end, r * 0.16, r * 0.12, 4, white ? 0xE8F4FF : rgb, 0.75f * on, 0.75f * on);
            d.tube(p, end, r * 0.06, r * 0.05, 4, 0xFFFFFF, on, on);
            // twin coils wound around the beam, half a turn apart
            coil(d, p, end, r * 0.32, 7.0, -tt * 0.5 + k, Quality.count(28), r * 0.04, rgb, 0.9f * on);
            // Offset by PI, half a turn from the first coil.
            coil(d, p, end, r * 0.32, 7.0, -tt * 0.5 + k + Math.PI, Quality.count(28), r * 0.04, rgb,
                    0.9f * on);
            Vec3 along = end.subtract(p);
            for (int i = 0; i < 4; i++) {                      // rings travelling down the beam
                // Four rings, a quarter of the beam apart, loop from p to end.
                double f = (tt * 0.05 + i / 4.0) % 1;
                ringTurned(d, p.add(along.scale(f)), way, r * 0.36, r * 0.44, rgb, 0.8f * on, 0, tt * 0.08 + i);
            }
            // Distinct salts per laser and per end keep the spike patterns different.
            spikes(d, p, 10, r * 1.5, r * 0.08, rgb, 0.85f * on, tt + k, seed + 200L + k);
            spikes(d, end, 8, r * 1.1, r * 0.07, rgb, 0.85f * on, tt * 1.3 + k, seed + 300L + k);
            ringTurned(d, p, way, r * 1.05, r * 1.18, rgb, 0.7f * on, 0, -tt * 0.05);
            Vec3 muzzle = p.add(way.scale(r * 0.8 * 1.1));
            for (int b = 0; b < 3; b++) {                      // muzzle pulses
                // Three pulses a third of a cycle apart with a 14-tick period. k * 3.7 puts each
                // laser out of step.
                float u = (float) (((tt + k * 3.7) / 14.0 + b / 3.0) % 1.0);
                double rr = r * (0.5 + 1.9 * smooth(u));
                Vec3 at = muzzle.add(way.scale(r * 1.2 * u));
                float a = on * (1 - u * u);
                // The middle pulse is a white filled circle; the others are coloured rings.
                if (b == 1) {
                    cubeCircle(d, at, way, rr, Quality.count(26), r * 0.11 * (1 - 0.4 * u), 0xFFFFFF, a,
                            tt * 0.05);
                } else {
                    cubeRing(d, at, way, rr, Quality.count(28), r * 0.12 * (1 - 0.4 * u), rgb, a,
                            tt * 0.03 + b + k);
                }
                ringTurned(d, at, way, rr * 0.88, rr * 1.05, rgb, 0.8f * a, 0, tt * 0.03 + b + k);
            }
            glow(d, p, r * 0.6, rgb, on);
            glow(d, end, r * 0.5, rgb, on);
        }
    }
}
