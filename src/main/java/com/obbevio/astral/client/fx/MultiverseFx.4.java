package com.obbevio.astral.client.fx;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/** Effects of the multiverse strike. */
public class MultiverseFx extends StrikeFx {
    /** Eight colours, indexed per merge. */
    private static final int[] LASER = {0x3A8CFF, 0xFFD23C, 0x9FE8FF, 0xFF5A2A,
            0xD060FF, 0x8CFF5A, 0xB4F4FF, 0xFF8A1E};
    /** The rainbow, red to violet. */
    private static final int[] RAINBOW = {0xFF3A3A, 0xFF9A2A, 0xFFE14A, 0x5AFF7A,
            0x3AB4FF, 0xB45CFF};
    private final Vec3 side;

    // Band count of the big hole's final collapse.
    private static final int BANDS;
    /** Blast colours of the holes, by index. */
    private static final int[] HOLE_RGB = {0xFFD23C, 0xFF8A1E, 0xFFE070, 0xFFC03A,
            0xFF6A2A, 0xFFB040, 0xFFE8A0};

    // The beam from the core down to the target, and its impact on the ground.
    private void beam(Draw d, float time, Vec3 core, double coreR) {
        float t = time - 350;
        int end = 450;
        if (t < -6 || time >= end) return;
        // Fades in while t goes from -6 to 4 and fades out over the last 14 ticks before 450.
        float on = ramp(t, -6, 4) * (1 - ramp(time, end - 14, end));
        if (t < 0) {
            // charging: only the lasers are drawn
            lasers(d, time, core, coreR * 1.0F, on, true);
            return;
        }
        // The lasers fade out between 20 ticks after impact and the end.
        lasers(d, time, core, coreR, on * (1 - ramp(time, type.impactTick + 20, end)), true);
        float reach = ramp(time, 350, type.impactTick);
        // The aim point lies 40 below the target, so the beam runs on into the ground.
        Vec3 aim = target.add(0, -40, 0);
        Vec3 dir = aim.subtract(core).normalize();
        // The beam starts at 0.95 of the core radius, so it comes out of the core rather than
        // floating beside it.
        Vec3 start = core.add(dir.scale(coreR * 0.95));
        Vec3 tip = start.add(aim.subtract(start).scale(reach));
        double len = tip.distanceTo(start);
        double w = 20 * power;
        double wm = coreR * 0.35;
        Vec3[] uv = Draw.basis(dir);
        // three nested tubes, outer to core
        d.tube(start, tip, wm * 1.4, w * 1.6, 4, 0x2A6AFF, 0.45F * on, 0.45F * on);
        d.tube(start, tip, wm * 1.0, w * 1.0, 4, 0x7AC0FF, 0.7F * on, 0.7F * on);
        d.tube(start, tip, wm * 0.5, w * 0.5, 4, 0xFFFFFF, on, on);
        // rings running down the beam
        int rings = Quality.count(14);
        for (int i = 0; i < rings; i++) {
            // frac stays in [0, reach), so the rings only cover the part of the beam already
            // drawn; the Math.max guard avoids dividing by zero at time 350, where reach is 0.
            double frac = ((t * 0.03 + (double) i / rings) % 1.0) * reach;
            Vec3 c = start.add(dir.scale(len * frac / Math.max(0.01, reach)));
            // The radius runs from wm * 1.4 at the mouth to w * 1.6 at the tip, the same end
            // widths as the outer tube.
            double rw = w * 1.6 + (wm * 1.4 - w * 1.6) * (1 - frac / Math.max(0.01, reach));
            ringTurned(d, c, dir, rw * 1.3, rw * 1.65, i % 3 == 0 ? 0xFFFFFF : 0x9FD8FF,
                    0.7F * on, 0.1F * on, t * 0.1 + i * 0.5);
        }
        // two strands of cubes spiraling along the beam, blue and white
        int n = Quality.count(70);
        for (int strand = 0; strand < 2; strand++) {
            for (int i = 0; i < n; i++) {
                double frac = (i + 0.5) / n;
                // frac grows with i, so once one cube is past reach all later ones are too, and
                // breaking is enough.
                if (frac > reach) break; // only what has reached is shown
                double f = frac / Math.max(0.01, reach);
                Vec3 c = start.add(dir.scale(len * f));
                // From wm * 1.9 at the mouth to w * 2.3 at the tip, just outside the outer tube;
                // the strand * PI offset puts the two strands opposite each other.
                double rr = w * 2.3 + (wm * 1.9 - w * 2.3) * (1 - f);
                double ang = -(t) * 0.35 + frac * 26 + strand * Math.PI;
                Vec3 p = c.add(uv[0].scale(Math.cos(ang) * rr))
                        .add(uv[1].scale(Math.sin(ang) * rr));
                cube(d, p.x, p.y, p.z, rr * 0.07, strand == 0 ? 0xB4E8FF : 0xFFFFFF, 0.85F * on);
            }
        }
        // at the mouth: turning rings, tongues flaring back along the beam, and a rim ring
        Vec3 view = d.cam.subtract(start).normalize();
        for (int i = 0; i < 4; i++) {
            double r2 = wm * (1.3 + i * 0.45);
            ringTurned(d, start.add(dir.scale(wm * (0.2 + i * 0.5))), dir,
                    r2 * 0.9, r2, i % 2 == 0 ? 0x9FD8FF : 0x3A7CFF,
                    0.8F * on, 0.8F * on, t * 0.04 * (i % 2 == 0 ? 1 : -1) + i * 0.3);
        }
        int tongues = Quality.count(28);
        for (int i = 0; i < tongues; i++) {
            double ang = i * Math.PI * 2 / tongues + t * 0.06;
            Vec3 out = uv[0].scale(Math.cos(ang)).add(uv[1].scale(Math.sin(ang)));
            // flick stays between 0.6 and 1.
            double flick = 0.6 + 0.4 * Math.abs(Math.sin(t * 0.7 + i * 2.3));
            Vec3 base = start.add(out.scale(wm * 1.6));
            d.tube(base, base.add(out.scale(wm * 1.3 * flick))
                    .add(dir.scale(-wm * 0.5 * flick)), wm * 0.22, 0, 4,
                    i % 2 == 0 ? 0x3A8CFF : 0x7FE0FF, 0.9F * on, 0);
            cubeAt(d, base, wm * 0.12, 0xB4F0FF, 0.8F * on);
        }
        ringTurned(d, start, dir, wm * 1.45, wm * 1.75, 0x3AB4FF, 0.9F * on, 0.2F * on, t * 0.05);
        // three fans of rainbow rays around the beam
        Vec3 fanSide = side.subtract(dir.scale(side.dot(dir))).normalize();
        for (int fan = 0; fan < 3; fan++) {
            Vec3 fs = rotate(fanSide, dir, fan * Math.PI * 2 / 3);
            for (int i = 0; i < RAINBOW.length; i++) {
                // Ray angles run from 14 to 46.5 degrees off the beam axis.
                double a = Math.toRadians(14 + i * 6.5);
                Vec3 ray = dir.scale(Math.cos(a)).add(fs.scale(Math.sin(a)));
                Vec3 far = start.add(ray.scale(skyR() * 0.55 * reach + wm * 2));
                d.tube(start, far, wm * 0.12, wm * 0.5, 4, RAINBOW[i],
                        0.85F * on, 0);
            }
        }
        // a galaxy facing the camera, and bodies circling the mouth
        galaxy(d, start, view, coreR * 1.7, -t * 0.05, 0xE8F4FF, 0x6AA8FF, 0.3F * on);
        int bodies = Quality.count(18);
        for (int i = 0; i < bodies; i++) {
            // 2.39996 rad is the golden angle, which keeps the bodies from lining up.
            double ang = i * 2.39996 + t * 0.03 * (1 + i % 3);
            double rr = coreR * (1.3 + 0.9 * MultiverseLayouts.hash(seed, 130, i));
            Vec3 p = start.add(uv[0].scale(Math.cos(ang) * rr)).add(uv[1].scale(Math.sin(ang) * rr));
            cubeAt(d, p, coreR * 0.05, LASER[i % 8], 0.9F * on);
        }
        glow(d, start, wm * 2.2, 0x6AB8FF, 0.35F * on);
        // Everything below happens only on the ground, from the impact tick on.
        if (time < type.impactTick) return;
        float hit = on * ramp(time, type.impactTick, type.impactTick + 6);
        Vec3 g = onGround(target);
        // on impact: a crown of leaning columns of varying height around the ground point
        int crown = Quality.count(22);
        for (int i = 0; i < crown; i++) {
            double ang = i * Math.PI * 2 / crown + 0.3 * MultiverseLayouts.hash(seed, 150, i);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // Column heights run from 50 to 120 times power, pulsing between 70 and 100 percent.
            double h = (50 + 70 * MultiverseLayouts.hash(seed, 151, i)) * power
                    * (0.7 + 0.3 * Math.abs(Math.sin(time * 0.5 + i)));
            Vec3 base = g.add(out.scale(w * 1.4));
            d.tube(base, base.add(out.scale(h * 0.55)).add(0, h, 0),
                    w * 0.35, 0, 4, i % 2 == 0 ? 0x6AB8FF : 0xFFFFFF,
                    0.85F * hit, 0);
        }
        // lightning, reseeded every three ticks
        for (int i = 0; i < 7; i++) {
            // The cast binds before the division, so (int) time / 3 is integer division and
            // changes once every three ticks, reseeding angle, height and bolt shape together.
            double ang = i * 0.9 + MultiverseLayouts.hash(seed, (int) time / 3, i) * 2;
            Vec3 from = g.add(0, (20 + 120 * MultiverseLayouts.hash(seed, 152 + (int) time / 3, i)) * power, 0);
            Vec3 to = from.add(Math.cos(ang) * 90 * power,
                    -30 * power + 60 * power * MultiverseLayouts.hash(seed, 153, i),
                    Math.sin(ang) * 90 * power);
            d.bolt(from, to, 7, 9 * power, 1.4 * power,
                    i % 2 == 0 ? 0x9FD8FF : 0xD8B4FF, 0.9F * hit, seed + (int) time / 3 * 31 + i);
        }
        // rings climbing up from the ground
        for (int i = 0; i < 5; i++) {
            // Each ring climbs 150 * power in 100 ticks, then starts again; the offset of 30
            // spreads the five rings evenly over that cycle.
            double y = ((time * 1.5 + i * 30) % 150) * power;
            // The sine adds a wobble of up to ±0.75 w, and the radius widens as the ring climbs.
            double rr = w * (2.4 + 2.5 * Math.sin(time * 0.2 + i) * 0.3 + y / (60 * power));
            ringTurned(d, g.add(0, y + 4, 0), Draw.UP, rr * 0.9, rr, i % 2 == 0 ? 0xFFFFFF : 0x6AB8FF,
                    0.7F * hit, 0.7F * hit, time * 0.05 + i);
        }
        // streaks radiating across the ground
        int streaks = Quality.count(30);
        for (int i = 0; i < streaks; i++) {
            double ang = i * 2.39996;
            // Streaks grow to full length over the 14 ticks after impact.
            double l = (120 + 160 * MultiverseLayouts.hash(seed, 154, i))
                    * power * ramp(time, type.impactTick, type.impactTick + 14);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            d.tube(g.add(out.scale(w)).add(0, 1.5, 0), g.add(out.scale(w + l)).add(0, 1.5, 0),
                    2.2 * power, 0.3 * power, 4, i % 3 == 0 ? 0xFFFFFF : 0x7AC0FF,
                    0.8F * hit, 0);
        }
    }

    // How far gate i is open: it opens before its planet arrives and closes after.
    private float gateOpen(int i, float time) {
        int planetStart = MultiverseLayouts.planet(i);
        // Opens over 12 ticks and is full 10 ticks before the planet starts; closes between 14 and
        // 26 ticks after.
        return smooth(ramp(time, planetStart - 22, planetStart - 22 + 12))
                * (1 - smooth(ramp(time, planetStart + 14, planetStart + 26)));
    }

    private Vec3 planetAt(int i, float time) {
        int planetStart = MultiverseLayouts.planet(i);
        float f = ramp(time, planetStart, planetStart + 44);
        Vec3 g = gate(i);
        Vec3 s = onGround(MultiverseLayouts.planetSpot(target, seed, i, power));
        double r = MultiverseLayouts.planetSize(seed, i) * power;
        // f * f eases in, so the planet speeds up as it falls: at f = 0.5 it has covered a quarter
        // of the way. The end point is raised by 0.4 r above the ground.
        return g.add(s.add(0, r * 0.4, 0).subtract(g).scale(f * f));
    }

    // The second phase: merges, lasers, planets, neutron stars, holes and the finale.
    private void phaseTwo(Draw d, float time, Vec3 core) {
        // merging pairs: a flash at the core on arrival, a trail while they fly
        for (int k = 0; k < 8; k++) {
            int arrive = MultiverseLayouts.mergeStart(k) + 30;
            float fl = ramp(time, arrive, arrive + 12);
            // The flash shows only during its 12-tick ramp, starting 30 ticks after the merge
            // begins.
            if (fl > 0 && fl < 1) glow(d, core, radiusOf(-1, time) * (1.3 + fl), LASER[k], 0.7F * (1 - fl));
            float f = mergeF(k, time);
            if (f > 0 && f < 1) {
                Sky.trail(d, posOf(d, k, time),
                        dirOf(k, time).subtract(dirOf(k, time + 1)),
                        radiusOf(k, time) * 0.6,
                        radiusOf(k, time) * 4d, LASER[k], 0.7F);
            }
        }
        // Merges above are drawn at any time; everything below only between ticks 630 and 1496.
        if (time < 630 || time > 1496) return;
        triggers(d, time);
        galaxies(d, time);
        // lasers from the galaxies (or the core) to spots on the ground
        for (int g = 0; g < 48; g++) {
            float t = time - MultiverseLayouts.laser(g);
            // Each laser lives for 60 ticks. During a solo shot it is skipped entirely, burst
            // included.
            if (t < 0 || t > 60 || soloShot(time)) continue;
            int from = MultiverseLayouts.laserFrom(g);
            Vec3 src = from >= 0 ? galaxyAt(from, time) : core;
            Vec3 s = onGround(MultiverseLayouts.laserSpot(target, seed, g, power));
            int rgb = RAINBOW[g % RAINBOW.length];
            int rgb2 = RAINBOW[(g + 3) % RAINBOW.length];
            // The beam shows only for t from 0 to 12, but the burst and shock below run on up to t
            // = 60.
            float on = ramp(t, 0, 2) * (1 - ramp(t, 8, 12));
            if (on > 0) {
                // The tip reaches the ground at t = 5, which is when the ground rings start and th
                // reaches 0.
                Vec3 tip = src.add(s.subtract(src).scale(ramp(t, 0, 5)));
                // Beams from galaxies are thinner than beams from the core.
                double wl = (from >= 0 ? 3 : 7) * power;
                d.tube(src, tip, wl * 1.6, 3 * power, 4, rgb, 0.8F * on, 0.8F * on);
                d.tube(src, tip, wl * 0.6, 1.2 * power, 4, 0xFFFFFF, on, on);
                // a rainbow helix coils round every beam
                coil(d, src, tip, wl * 2.2, 9, -t * 0.6 + g, Quality.count(from >= 0 ? 16 : 26),
                        wl * 0.4, rgb2, 0.9F * on);
                if (t >= 5) {
                    ringTurned(d, s.add(0, 1, 0), Draw.UP, 8 * power, 12 * power,
                            rgb, on, 0.0F, t * 0.2 + g);
                    cubeCircle(d, s.add(0, 2, 0), Draw.UP, (10 + 3 * (t - 5)) * power,
                            Quality.count(20), 1.3 * power, rgb2, on, g);
                }
            }
            // the impact: a burst of blocks and a shock behind it
            float th = t - 5;
            blockBurst(d, s, th, 30, 27.0 * power, rgb);
            blockShock(d, s, th, 34, 63.0 * power, rgb2);
        }
        // planet gates, the planets falling through them, and their impacts
        for (int i = 0; i < 15; i++) {
            float open = gateOpen(i, time);
            Vec3 gp = gate(i);
            double size = MultiverseLayouts.planetSize(seed, i) * power;
            if (open > 0) {
                Vec3 vn = d.cam.subtract(gp).normalize();
                for (int k = 0; k < 4; k++) {
                    double rr = size * (1.5 + k * 0.28) * open;
                    ringTurned(d, gp, vn, rr * 0.92, rr,
                            k % 2 == 0 ? 0xB45CFF : 0x3AE8D0, 0.9F * open, 0.9F * open,
                            time * 0.04 * (k % 2 == 0 ? 1 : -1) + k * 0.4);
                }
                // a ring of cubes turning around the gate
                cubeRing(d, gp, vn, size * 1.95 * open, Quality.count(24), size * 0.07,
                        0xD8A0FF, open, -time * 0.03);
                Vec3[] uv = Draw.basis(vn);
                for (int k = 0; k < 10; k++) {
                    double ang = k * 0.628 + time * 0.08;
                    double rr = size * 1.3 * open * (0.3 + 0.7 * ((time * 0.04 + k * 0.1) % 1));
                    Vec3 p = gp.add(uv[0].scale(Math.cos(ang) * rr)).add(uv[1].scale(Math.sin(ang) * rr));
                    cubeAt(d, p, size * 0.06, k % 2 == 0 ? 0xD8A0FF : 0x7FFFE8, open);
                }
            }
            // the planet falls with a trail behind it, then hits the ground
            int planetStart = MultiverseLayouts.planet(i);
            float f = ramp(time, planetStart, planetStart + 44);
            Vec3 s = onGround(MultiverseLayouts.planetSpot(target, seed, i, power));
            if (f > 0 && f < 1) Sky.trail(d, planetAt(i, time), gp.subtract(s).normalize(),
                    size * 0.8, 140 * power * f, 0xFFB03C, f);
            // t counts from landing, the tick where f reaches 1.
            float t = time - planetStart - 44;
            blockBurst(d, s, t, 50, size * 4.5, 0xFF8A2A);
            blockBurst(d, s, t, 34, size * 2.6, 0xFFFFFF);
            megaShock(d, s, t, 56, size * 10, 0xFFE2A0, 0xFF5A2A, 10 + i);
            // Spikes last 30 ticks and fade linearly.
            if (t >= 0 && t < 30) {
                spikes(d, s.add(0, size * 0.5, 0), Quality.count(10),
                        size * 6 * smooth(ramp(t, 0, 6)), size * 0.12, 0xFFC03C,
                        0.9F * (1 - t / 30), t * 0.7 + i, seed + 450L + i);
            }
        }
        // neutron stars: polar jets and two rays sweeping across the ground
        for (int i = 0; i < 6; i++) {
            int neutronStart = MultiverseLayouts.neutron(i);
            int at = neutronStart + 16;
            // Fades in over 8 ticks and out from 65 to 75 ticks after neutronStart.
            float on = smooth(ramp(time, neutronStart, neutronStart + 8))
                    * (1 - smooth(ramp(time, at + 45 + 4,
                    at + 45 + 14)));
            if (on <= 0) continue;
            Vec3 p = MultiverseLayouts.neutronAt(target, seed, i, power);
            // The jet axis tumbles around the x axis over time.
            Vec3 axis = rotate(UNIT_Y, UNIT_X, 0.5 + i + time * 0.06);
            float flick = 0.75F + 0.25F * (float) Math.sin(time * 1.7 + i);
            cubeAt(d, p, 3.5 * power * on, 0xFFFFFF, 1);
            glow(d, p, 18 * power * on, 0x5AFF9A, 0.5F);
            ringTurned(d, p, d.cam.subtract(p).normalize(), 8 * power * on, 9.5 * power * on,
                    0xB4FFD0, 0.8F * on, time * 0.2 + i);
            d.tube(p, p.add(axis.scale(110 * power)), 3 * power, 0.5 * power, 4,
                    0xB4FFD0, 0.8F * flick * on, 0);
            d.tube(p, p.add(axis.scale(-110 * power)), 3 * power, 0.5 * power, 4,
                    0xB4FFD0, 0.8F * flick * on, 0);
            for (int ray = 0; ray < 2; ray++) {
                // The second ray starts 6 ticks after the first; each sweeps for 45 ticks.
                int ra = at + ray * 6;
                float sw = ramp(time, ra, ra + 45);
                // A ray appears 2 ticks before its sweep starts, while fire ramps up.
                if (time < ra - 2) continue;
                float fire = ramp(time, ra - 2, ra) * on;
                Vec3 hit = onGround(MultiverseLayouts.gamma(target, seed, i, ray, power, sw));
                d.tube(p, hit, 4 * power, 7 * power, 4, 0x7AFFA0, 0.8F * fire, 0.8F * fire);
                d.tube(p, hit, 1.6 * power, 3 * power, 4, 0xFFFFFF, fire, fire);
                coil(d, p, hit, 6 * power, 7, -time * 0.5 + i + ray, Quality.count(18), 1.4 * power, 0xC8FF8A, 0.8F * fire);
                spikes(d, hit.add(0, 2, 0), 9, 26 * power, 1.6 * power, 0x9AFFB4,
                        fire, time, seed + 400L + i * 4 + ray);
                // blocks marking the swept path
                int marks = Quality.count(24);
                for (int m = 0; m < marks; m++) {
                    // Marks run from 0 up to just below sw, so they trail the part of the path
                    // already swept.
                    double mf = (double) m / marks * sw;
                    Vec3 q = onGround(MultiverseLayouts.gamma(target, seed, i, ray,
                            power, mf));
                    block(d, q.x, q.y + 1.2 * power, q.z, 2.4 * power,
                            m % 2 == 0 ? 0x5AFF5A : 0xE8FF6A, 0.7F * fire);
                }
            }
        }
        // the six small holes and the big one; during a solo shot only the big one
        boolean solo = soloShot(time);
        // Index 6 is the big hole; it gets no jet, collapse or blast here.
        for (int i = 0; i <= 6; i++) {
            boolean big = i >= 6;
            if (solo && !big) continue;
            double rh = holeR(i, time);
            Vec3 c = holeAt(i);
            // Holes smaller than 0.05 are not drawn.
            if (rh > 0.05) blackHole(d, time, c, rh, i);
            if (big) continue;
            holeJet(d, time, c, rh, i);
            // the small hole's collapse and blast
            float t = time - MultiverseLayouts.holeCollapse(i);
            double r0 = MultiverseLayouts.holeSize(i) * power * 1.1;
            // Over 24 ticks the bands fade out while their scale grows, to about 4.2 at t = 23.
            if (t >= 0 && t < 24) squareBands(d, c, r0, time, 1 - t / 24, 4, 1 + t * 0.14, i);
            holeBlast(d, c, t, r0, 1, HOLE_RGB[i], 20 + i);
        }
        // the big hole's jets
        if (holeR(6, time) > 0.05)
            jets(d, time, holeAt(6), holeR(6, time));
        // the finale: the big hole collapses and the blast spreads over the target
        float tp = time - 1366;
        double rs = MultiverseLayouts.holeSize(6) * power * 1.6;
        if (tp >= 0 && tp < 30) squareBands(d, holeAt(6), rs, time, 1 - tp / 30, BANDS, 1 + tp * 0.18, 6);
        holeBlast(d, holeAt(6), tp, rs, 1.6, 0xFFE070, 31);
        blockBurst(d, target, tp, 80, 220 * power, 0xFFFFFF);
        blockBurst(d, target, tp - 6, 90, 260 * power, 0xFFB040);
        megaShock(d, target, tp, 80, 300 * power, 0xFFFFFF, 0xFFB040, 40);
        // Walls start 6 ticks apart, with radii from 340 to 540 times power; the first two use 3
        // instead of 2.
        for (int i = 0; i < RAINBOW.length; i++) {
            blockWall(d, target, tp - i * 6, 90, (340 + i * 40) * power, RAINBOW[i],
                    i < 2 ? 3 : 2);
        }
    }

    private static final Vec3 UNIT_X = new Vec3(1, 0, 0);
    private static final Vec3 UNIT_Y = new Vec3(0, 1, 0);

    // The other galaxy of g's pair.
    private static int partner(int g) {
        // Pairs are adjacent indices: 0 with 1, 2 with 3, and so on, so partner(partner(g)) is g.
        return g ^ 1;
    }

    // When g's pair merges: the fall time of the pair's even member.
    private static int mergeAt(int g) {
        // Clearing the low bit maps both members to the even one (5 and 4 both give 4), so a pair
        // always merges at a single time.
        return MultiverseLayouts.galaxyFall(g & ~1);
    }
}
