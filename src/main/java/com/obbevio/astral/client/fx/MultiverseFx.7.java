package com.obbevio.astral.client.fx;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * Renders the Multiverse strike effect.
 */
public class MultiverseFx extends StrikeFx {

    private static final int[] KIND_RGB = MultiverseLayouts.KIND_COLOUR;
    /** Red, orange, yellow, green, blue, violet. */
    private static final int[] RAINBOW =
            {0xff3a3a, 0xff9a2a, 0xffe14a, 0x5aff7a, 0x3ab4ff, 0xb45cff};
    private final Vec3 dh;
    private final Vec3 light;
    private final Vec3 coreDir;
    /** Voxel colours, keyed by look and resolution. */
    private static final Map<Integer, int[]> VCOL = new HashMap<>();
    private static final int[] ENDER;

    /** Minute-hand angle at {@code time}: a cubic ease-out up to 40 radians over 1786..1816,
     *  after which the hands stand still. */
    private static double handTurn(float time) {
        final float u = ramp(time, 1786f, 1816f);
        // The ease-out gives 0 at u = 0, 35 at u = 0.5 and 40 at u = 1.
        return 40 * (1 - Math.pow(1 - u, 3));
    }

    private void timeStop(Draw d, float time, Vec3 core, double coreR) {
        // This window also bounds the ground ring and the frozen blocks drawn below.
        if (time < 1784 || time > 1934) {
            return;
        }
        // A clock face in front of the core whose hands spin up and then stop.
        final float on = ramp(time, 1784f, 1792f) * (1 - ramp(time, 1870f, 1890f));
        if (on > 0 && coreR > 0) {
            final Vec3 view = d.cam.subtract(core).normalize();
            final Vec3[] uv = Draw.basis(view);
            // The clock sits 1.2 core radii toward the camera, so the core does not cover it.
            final Vec3 c = core.add(view.scale(coreR * 1.2)); // just in front of the core
            final double R = coreR * 1.08;
            ringTurned(d, c, view, R * 0.93, R, 0xe8ecf4, 0.9f * on, 0.9f * on, 0);
            ringTurned(d, c, view, R * 0.84, R * 0.87, 0x9aa4b8, 0.7f * on, 0.7f * on, 0);
            ringTurned(d, c, view, 0, R * 0.84, 0x20283a, 0.35f * on, 0.35f * on, 0); // the face
            for (int i = 0; i < 12; ++i) {  // hour marks placed on a square outline
                final double ang = i * Math.PI / 6;
                final double cs = Math.cos(ang), sn = Math.sin(ang);
                // This scaling puts each mark on a square outline rather than a circle. At 0
                // radians the mark is 0.76 R out along uv[0]. At 30 degrees k is about 0.878,
                // which again puts the larger coordinate at 0.76 R.
                final double k = 0.76 / Math.max(Math.abs(cs), Math.abs(sn));
                final Vec3 p = c.add(uv[0].scale(cs * R * k)).add(uv[1].scale(sn * R * k));
                cubeAt(d, p, R * (i % 3 == 0 ? 0.05 : 0.03), i % 3 == 0 ? 0xffffff : 0xc0c8d8, on);
            }
            // the hands: the minute hand follows handTurn(time), the hour hand a twelfth of it
            final double m = handTurn(time);
            // The 1.1-radian offset keeps the hour hand away from the minute hand at m = 0. At the
            // end m = 40, so h is about 4.43.
            final double h = m / 12.0 + 1.1;
            // tremble only gates the centre glow. It drops to 0 once the hands stop at 1816.
            final float tremble = time > 1816f ? 0 : 1;
            // Angle 0 points along uv[1], and growing angles turn toward uv[0].
            final Vec3 mh = uv[0].scale(Math.sin(m)).add(uv[1].scale(Math.cos(m)));
            final Vec3 hh = uv[0].scale(Math.sin(h)).add(uv[1].scale(Math.cos(h)));
            d.tube(c, c.add(mh.scale(R * 0.72)), R * 0.035, R * 0.020, 4, 0xffffff, on, on);
            d.tube(c, c.add(hh.scale(R * 0.48)), R * 0.050, R * 0.030, 4, 0xc8d0e0, on, on);
            cubeAt(d, c, R * 0.06, 0xffffff, on);
            if (tremble > 0) { // glow only while the hands still turn
                glow(d, c, R * 0.30, 0xffffff, 0.3f * on * ramp(time, 1786f, 1800f));
            }
        }
        // A ring sweeping out over the ground from 1800, lasting 24 ticks.
        final float tw = time - 1800f;
        final float wave = 24;
        if (tw >= 0 && tw < wave) {
            final double reach = worldMode() ? FxManager.skyRadius() : 512.0 * power;
            final double r = reach * smooth(tw / wave);
            final float a = 1 - tw / wave;
            // Drawn 2 above the target, with 0.785 radians (about 45 degrees) turning the square
            // ring into a diamond.
            ringTurned(d, target.add(0, 2, 0), Draw.UP, r * 0.94, r, 0xc8d0dc, 0.9f * a, 0.9f * a,
                    0.785);
            ringTurned(d, target.add(0, 2, 0), Draw.UP, r * 0.80, r * 0.94, 0x7a8496, 0, 0.5f * a,
                    0.785);
            if (coreR > 0) { // a ring bursting outward from the core
                // The burst ring grows from coreR to 7 × coreR.
                final double rs = coreR * (1 + 6f * smooth(tw / wave));
                ringTurned(d, core, d.cam.subtract(core).normalize(), rs * 0.95, rs, 0xd0d8e8,
                        0.8f * a, 0);
            }
        }
        // megaShock also receives tw outside 0..wave, before 1800 and after the ring ends.
        megaShock(d, target, tw, wave, worldMode() ? FxManager.skyRadius() : 512.0 * power * 0.6,
                0xc8d0dc, 0x7a8496, 60);
        // Blocks hanging frozen over the ground while time stands still.
        if (time >= 1800 && time < 1934) {
            final float a = ramp(time, 1800f, 1806f) * (1 - ramp(time, 1930f, 1934f));
            final int n = Quality.count(80);
            for (int i = 0; i < n; ++i) {
                // The golden angle, 2.39996 radians, keeps successive blocks far apart in
                // direction. The square root pushes radii outward so the disc fills more evenly.
                // Each attribute uses its own hash salt (190 to 193); reusing a salt would tie two
                // attributes together.
                final double ang = i * 2.39996 + MultiverseLayouts.hash(seed, 190, i);
                final double rr = (8 + 170 * Math.sqrt(MultiverseLayouts.hash(seed, 191, i))) * power;
                final double x = target.x + Math.cos(ang) * rr;
                final double z = target.z + Math.sin(ang) * rr;
                final double y = ground(x, z, target.y) + (2 + 60 * MultiverseLayouts.hash(seed, 192, i)) * power;
                final int rgb = i % 4 == 0 ? 0xffffff : Mushroom.mix(
                        RAINBOW[i % RAINBOW.length], 0x9aa4b8, 0.6); // prismatic stone
                block(d, x, y, z, (0.35 + 0.5 * MultiverseLayouts.hash(seed, 193, i)) * power,
                        rgb, 0.85f * a);
            }
        }
    }

    private void debris(Draw d, float time) {
        if (time < 1776 || time > 1948) {
            return;
        }
        // the ground's blocks rise into the air
        final float rise = smooth(ramp(time, 1776, 1800));
        // from 1932 on they vanish from the inside out
        final float tb = time - 1930;
        final int n = Quality.count(90);
        // Growth starts two ticks after 1930 and covers 512 × power every 40 ticks. At tb = 18,
        // the last tick before the 1948 cut-off, reachNow is 204.8 × power. Since rr is at most
        // 164 × power, every block has vanished by about tb = 14.8.
        final double reachNow = tb > 0 ? 512.0 * power * Math.max(0, tb - 2) / 40 : -1;
        for (int i = 0; i < n; ++i) {
            final double a = i * 2.39996 + MultiverseLayouts.hash(seed, 170, i);
            final double rr = (14 + 150 * Math.sqrt(MultiverseLayouts.hash(seed, 171, i))) * power;
            if (tb > 0 && rr < reachNow) {
                continue; // already swallowed by the growing reach
            }
            final double x = target.x + Math.cos(a) * rr;
            final double z = target.z + Math.sin(a) * rr;
            final double y = ground(x, z, target.y) + (4 + 50 * MultiverseLayouts.hash(seed, 172, i))
                    * power * rise;
            final double s = (0.8 + 2.2 * MultiverseLayouts.hash(seed, 173, i)) * power;
            final Vec3 ax = new Vec3(MultiverseLayouts.hash(seed, 174, i) - 0.5, 1,
                    MultiverseLayouts.hash(seed, 175, i) - 0.5).normalize();
            // tumble while rising, frozen once time stops at 1800
            final double turn = MultiverseLayouts.hash(seed, 176, i) * 6 + (time < 1800 ? (time - 1800) * 0.15 : 0);
            final Vec3 hx = rotate(new Vec3(s, 0, 0), ax, turn);
            final Vec3 hy = rotate(new Vec3(0, s, 0), ax, turn);
            final Vec3 hz = rotate(new Vec3(0, 0, s), ax, turn);
            // The modulo keeps the index in range should the product reach the array length.
            final int rgb0 = KIND_RGB[(int) (MultiverseLayouts.hash(seed, 177, i) * KIND_RGB.length) % KIND_RGB.length];
            // greyed out once time stops
            final int rgb = Mushroom.mix(rgb0, 0x8a909c, time >= 1800 ? 0.55 : 0.1);
            d.box(new Vec3(x, y, z), hx, hy, hz, rgb, light);
        }
    }

    private void bigBang(Draw d, float time, Vec3 core) {
        final float t = time - 1930;
        if (t < 0) {
            return;
        }
        final double R = skyR();
        final Vec3 view = d.cam.subtract(core).normalize();
        final Vec3[] uv = Draw.basis(view);
        // A point of light with a growing cross of beams.
        if (t < 14) {
            final float f = t / 14;
            glow(d, core, R * 0.14 * f, 0xffffff, 1);
            d.tube(core.add(uv[0].scale(-R * 0.35 * f)), core.add(uv[0].scale(R * 0.35 * f)),
                    R * 0.005, R * 0.005, 4, 0x7fffd4, 0.9f, 0.9f);
            d.tube(core.add(uv[1].scale(-R * 0.25 * f)), core.add(uv[1].scale(R * 0.25 * f)),
                    R * 0.005, R * 0.005, 4, 0xffe14a, 0.9f, 0.9f);
        }
        // Rays fanning out from the core, fading out over the 14 ticks after the bang.
        final float tbr = t - 100;
        // With no lower bound, the rays run from t = 2 until t = 114. They fade in over t 2..8 and
        // fade out over the 14 ticks after the bang.
        if (tbr < 14) {
            final float a = ramp(t, 2, 8) * (1 - ramp(tbr, 0, 14));
            final float swell = 1 + 0.5f * ramp(t, 60, 100); // the rays thicken toward the bang
            final int rays = Quality.count(24);
            for (int i = 0; i < rays; ++i) {
                final double ang = i * Math.PI * 2 / rays + t * 0.004;
                final Vec3 way = uv[0].scale(Math.cos(ang)).add(uv[1].scale(Math.sin(ang)));
                final Vec3 back = core.subtract(view.scale(R * 0.02));
                final double l = R * (0.65 + 0.6 * MultiverseLayouts.hash(seed, 180, i))
                        * smooth(ramp(t, 2, 30)) * swell;
                final double w = R * (0.028 + 0.02 * MultiverseLayouts.hash(seed, 182, i)) * swell;
                d.tube(back, back.add(way.scale(l)), w * 1.4, w * 3.2, 4,
                        RAINBOW[i % RAINBOW.length], a, 0); // coloured outer beam
                d.tube(back, back.add(way.scale(l * 0.8)), w * 0.45, w * 0.9, 4, 0xffffff, a, 0);
            }
        }
        // Rainbow rings expanding from the core, one every 4 ticks.
        for (int i = 0; i < RAINBOW.length * 2; ++i) {
            // There are twelve rings, starting at t = 4, 8, …, 48 and each living 60 ticks. The
            // last one ends at t = 108.
            final float te = t - 4 - i * 4;
            if (te < 0 || te > 60) {
                continue;
            }
            final double rr = R * (0.05 + 0.75 * smooth(te / 60f));
            ringTurned(d, core, view, rr * 0.95, rr, RAINBOW[i % RAINBOW.length],
                    0.9f * (1 - te / 60f), 0.2f * (1 - te / 60f), i * 0.2);
        }
        // The eye: a pulsing glow with turning rings and orbiting cubes.
        final double er = eyeR(time);
        if (er > 0) {
            // The pulse swings between 0.5 and 1.0.
            final float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.35);
            glow(d, core, er * 1.9, 0x1e8c6e, 0.45f * pulse);
            glow(d, core, er * 0.5, 0x7fffd4, 0.35f * pulse);
            for (int i = 0; i < 3; ++i) { // three rings turning in alternating directions
                final double rr = er * (1.25 + i * 0.28 + 0.06 * Math.sin(t * 0.2 + i));
                ringTurned(d, core, view, rr * 0.97, rr, i == 1 ? 0x3fd6a6 : 0x7fffd4,
                        0.7f * pulse, t * 0.02 * (i % 2 == 0 ? 1 : -1) + i);
            }
            for (int i = 0, n = Quality.count(30); i < n; ++i) {
                // Cubes orbit at 0.02, 0.04 or 0.06 radians per tick, depending on i % 3.
                final double ang = i * 2.39996 + t * 0.02 * (1 + i % 3);
                final double rr = er * (1.5 + 0.8 * MultiverseLayouts.hash(seed, 181, i));
                final Vec3 p = core.add(uv[0].scale(Math.cos(ang) * rr)).add(uv[1].scale(Math.sin(ang) * rr));
                cubeAt(d, p, er * 0.035, RAINBOW[i % RAINBOW.length], 0.9f);
            }
        }
        // The bang at t = 100: a flash, then rings, spikes, bursts and tilted cube circles.
        final float tb = t - 100;
        if (tb >= 0 && tb < 8) {
            glow(d, core, R * 0.5, 0x7fffd4, 1 - tb / 8);
        }
        if (tb >= 0 && tb < 140) {
            for (int i = 0; i < 6; ++i) {
                final float te = tb - i * 5;
                if (te < 0 || te > 70) {
                    continue;
                }
                final double rr = R * (0.12 + 0.6 * te / 70.0);
                // Even i reads ENDER[2], ENDER[4] and ENDER[3], and the block waves below read
                // ENDER[1..4], so ENDER needs at least five entries. Odd i reads RAINBOW[1], [3]
                // and [5].
                ringTurned(d, core, view, rr * 0.98, rr, i % 2 == 0 ? ENDER[2 + i % 3] : RAINBOW[i],
                        1 - te / 70f, i * 0.4);
            }
            if (tb < 60) {
                final float a = 1 - tb / 60;
                final Vec3 front = core.add(view.scale(R * 0.05));
                spikes(d, front, Quality.count(22), R * 0.95 * smooth(ramp(tb, 0, 10)), R * 0.018, 0xffffff,
                        0.95f * a, tb * 0.5, seed + 800L);
                for (int i = 0; i < RAINBOW.length; ++i) {
                    spikes(d, front, Quality.count(4), R * 0.8 * smooth(ramp(tb - i, 0, 12)), R * 0.014,
                            RAINBOW[i], 0.9f * a, tb * 0.4 + i, seed + 810L + i);
                }
            }
            // star bursts scattered around the core, the farther ones later
            final int blasts = Quality.count(14);
            for (int i = 0; i < blasts; ++i) {
                final double ang = i * 2.39996 + 0.5;
                final double rr = R * (0.3 + 0.45 * MultiverseLayouts.hash(seed, 820, i));
                final Vec3 at = core.add(uv[0].scale(Math.cos(ang) * rr)).add(uv[1].scale(Math.sin(ang) * rr))
                        .add(view.scale(R * 0.1));
                // Bursts are delayed in step with their distance. rr / R lies in 0.3..0.75, so te
                // starts 13 to 26.5 ticks after the bang.
                final float te = tb - 4 - (float) (rr / R) * 30;
                starBurst(d, at, te, 40, R * 0.22, RAINBOW[i % RAINBOW.length], RAINBOW[(i + 2) % RAINBOW.length],
                        830 + i);
                if (te >= 0 && te < 26) {
                    final float u = te / 26;
                    cubeRing(d, at, view, R * (0.02 + 0.1 * smooth(u)), Quality.count(16), R * 0.008 * (1 - 0.5 * u),
                            RAINBOW[(i + 4) % RAINBOW.length], 1 - u, i);
                    glow(d, at, R * 0.06 * (1 - u), 0xffffff, 0.7f * (1 - u));
                }
            }
            // tilted circles of cubes expanding around the core
            for (int i = 0; i < 8; ++i) {
                final float te = tb - 2 - i * 3;
                if (te < 0 || te > 80) {
                    continue;
                }
                final float u = te / 80;
                final double rr = R * (0.2 + 1.1 * smooth(u));
                final double tip = 0.5 + 0.9 * MultiverseLayouts.hash(seed, 840, i);
                final double spin = i * Math.PI * 2 / 8;
                // The circle's normal is tilted from the view by 0.5..1.4 radians and spun round
                // it in eighths of a turn.
                final Vec3 n = view.scale(Math.cos(tip)).add(uv[0].scale(Math.sin(tip) * Math.cos(spin)))
                        .add(uv[1].scale(Math.sin(tip) * Math.sin(spin))).normalize();
                final int rgb = RAINBOW[i % RAINBOW.length];
                cubeCircle(d, core, n, rr, Quality.count(44), R * 0.016 * (1 - 0.4 * u), rgb, 1 - u,
                        te * 0.01 + i);
                if (i % 2 == 0) {
                    ringTurned(d, core, view, rr * 0.96, rr, rgb, 0.7f * (1 - u), te * 0.01 + i);
                } else {
                    halo(d, core, view, rr * 0.8, rr * 0.02, rgb, 0.8f * (1 - u));
                }
            }
        }
        // Block shock waves rolling out over the ground.
        final double reach = worldMode() ? FxManager.skyRadius() : 512.0 * power;
        for (int i = 0; i < RAINBOW.length; ++i) {
            // Six waves start four ticks apart from t = 8, each reaching 3% farther than the one
            // before.
            blockShock(d, target, t - 8 - i * 4, 60, reach * (1 + i * 0.03), RAINBOW[i]);
        }
        // The wall runs at t - 6, two ticks ahead of the first block wave.
        blockWall(d, target, t - 8 + 2, 50, reach * 1.1, 0xffffff, 4);
        megaShock(d, target, t - 2, 50, 260 * power, 0xffffff, 0x7fffd4, 70);
        megaShock(d, target, tb, 70, 320 * power, 0x7fffd4, 0x8a3acc, 71);
        for (int i = 0; i < 5; ++i) {
            blockShock(d, target, tb - i * 6, 110, reach * (1 + i * 0.04), ENDER[1 + i % 4]);
        }
        // The sun rises after the bang and fades out by 2180.
        final float tdn = t - 112;
        // The sun fades in over t 92..142 and fades out over 2120..2180.
        if (tdn > -20) {
            final float a = smooth(ramp(tdn, -20, 30)) * (1 - smooth(ramp(time, 2120, 2180)));
            // The sun is placed from the camera along dh, raised a little, so it keeps the same
            // direction as the viewer moves.
            final Vec3 sun = d.cam.add(dh.add(0, 0.12, 0).normalize().scale(R * 0.95));
            glow(d, sun, R * 0.5, 0xffb060, 0.5f * a);
            glow(d, sun, R * 0.14, 0xfff0c8, 0.9f * a); // warm disc
            for (int i = 0; i < 3; ++i) { // corona
                ringTurned(d, sun, d.cam.subtract(sun).normalize(), R * (0.1 + i * 0.05),
                        R * (0.115 + i * 0.05), 0xffe0a0, 0.5f * a, 0.785 + tdn * 0.01 * (i + 1));
            }
        }
    }

    /** The eye's radius at {@code time}; zero outside its growing phase. */
    private double eyeR(float time) {
        final float t = time - 1930;
        // Zero outside 8 ≤ t < 100, which tells callers that the eye is not drawn there.
        if (t < 8 || t >= 100) {
            return 0;
        }
        final double swell = 1 + 0.08 * ramp(t, 60, 100); // slight swell before the bang
        return skyR() * 0.3 * smooth(ramp(t, 8, 50)) * swell;
    }

    /** The eye as voxels: the front hemisphere of a voxel model facing the camera, which after
     *  the bang scatters outward with each cube spinning until it disappears. */
    private void eye(Draw d, float time) {
        final float t = time - 1930;
        if (t < 8 || t > 210) {
            return;
        }
        final Vec3 core = d.cam.add(coreDir.scale(skyR()));
        final Vec3 zAxis = d.cam.subtract(core).normalize();
        final Vec3[] uv = Draw.basis(zAxis);
        // After the bang the radius holds at 0.3 × 1.08 of skyR, eyeR's value as t reaches 100, so
        // the eye keeps its size at the bang.
        final double er = t < 100 ? eyeR(time) : skyR() * 0.3 * 1.08;
        // Only res values 8 and 11 occur, and the VCOL key must match the chosen res.
        final int res = Quality.countFactor() < 0.75 ? 8 : 11;
        final float[] v = voxels(9, res);
        // v must hold three floats for every entry of col, because the loop reads v at 3 × i for
        // each colour.
        final int[] col = VCOL.get(576 + res);
        // For res = 11 and er = 100, h is about 4.73.
        final double h = er / res * 0.52;
        final Vec3 hx = uv[0].scale(h);
        final Vec3 hy = uv[1].scale(h);
        final Vec3 hz = zAxis.scale(h);
        final float tb = t - 100; // time since the bang
        for (int i = 0; i < col.length; ++i) {
            final double px = v[i * 3], py = v[i * 3 + 1], pz = v[i * 3 + 2];
            // Cubes well behind the centre face away from the camera and are not drawn.
            if (pz < -0.25) {
                continue; // skip the back of the model
            }
            Vec3 o = uv[0].scale(px).add(uv[1].scale(py)).add(zAxis.scale(pz));
            Vec3 at = core.add(o.scale(er));
            if (tb > 0) { // each cube flies outward at its own speed
                final double sp = 0.012 + 0.02 * MultiverseLayouts.hash(seed, 120, i);
                // The distance factor is 1 + sp × (0.12 × tb² + 8 × tb). For example, sp = 0.012
                // and tb = 50 give 9.4 × er.
                at = core.add(o.scale(er * (1 + sp * tb * tb * 0.12 + sp * tb * 8)));
                // Each cube disappears between tb 70 and 110. Past tb 110 the early return has
                // already ended the drawing.
                if (tb > 70 + 40 * MultiverseLayouts.hash(seed, 121, i)) {
                    continue; // gone
                }
                final double a = tb * 0.15 + i;
                final Vec3 tx = rotate(hx, zAxis, a);
                final Vec3 ty = rotate(hy, zAxis, a);
                d.box(at, tx, ty, hz,
                        i % 7 == 0 ? RAINBOW[i % RAINBOW.length] : col[i], zAxis.add(0, 0.4, 0).normalize());
            } else {
                d.box(at, hx, hy, hz, col[i], zAxis.add(0, 0.4, 0).normalize());
            }
        }
    }

    /** A camera-facing square sprite, opaque at the centre and fading out to its corners. */
    static void glow(Draw d, Vec3 c, double r, int rgb, float a) {
        // Nearly transparent or zero-sized sprites are skipped.
        if (a < 0.01 || r <= 0) {
            return;
        }
        final Vec3 n = d.cam.subtract(c);
        // With the camera at the centre there is no direction to face, so nothing is drawn.
        if (n.lengthSqr() < 1e-6) {
            return;
        }
        final Vec3[] uv = Draw.basis(n.normalize());
        final Vec3 x = uv[0].scale(r), y = uv[1].scale(r);
        final Vec3 p0 = c.add(x).add(y), p1 = c.subtract(x).add(y);
        final Vec3 p2 = c.subtract(x).subtract(y), p3 = c.add(x).subtract(y);
        // alpha falls off from the centre to the corners
        d.quad(c, p0, p1, c, rgb, a, 0, 0, a);
        d.quad(c, p1, p2, c, rgb, a, 0, 0, a);
        d.quad(c, p2, p3, c, rgb, a, 0, 0, a);
        d.quad(c, p3, p0, c, rgb, a, 0, 0, a);
    }

    /** A square ring of four flat quads around {@code c} in the plane normal to {@code n}. */
    private static void ring(Draw d, Vec3 c, Vec3 n, double rIn, double rOut, int rgb, float aIn, float aOut) {
        ringTurned(d, c, n, rIn, rOut, rgb, aIn, aOut, 0);
    }

    /** {@link #ring} with one alpha, turned by {@code turn} in its own plane. */
    static void ringTurned(Draw d, Vec3 c, Vec3 n, double rIn, double rOut, int rgb, float a, double turn) {
        ringTurned(d, c, n, rIn, rOut, rgb, a, a, turn);
    }

    private static void ringTurned(Draw d, Vec3 c, Vec3 n, double rIn, double rOut, int rgb, float aIn, float aOut, double turn) {
        // rIn may be 0, which fills the whole square, as the clock face does.
        if ((aIn < 0.01 && aOut < 0.01) || rOut <= 0) {
            return;
        }
        final Vec3[] uv = Draw.basis(n);
        final Vec3 x = rotate(uv[0], n, turn);
        final Vec3 y = rotate(uv[1], n, turn);
        final Vec3[] in = new Vec3[4], out = new Vec3[4];
        for (int k = 0; k < 4; ++k) {
            // The corners run (+,+), (-,+), (-,-), (+,-), so neighbouring k values share an edge.
            final double sx = (k == 0 || k == 3) ? 1 : -1, sy = (k < 2) ? 1 : -1;
            in[k] = c.add(x.scale(sx * rIn)).add(y.scale(sy * rIn));
            out[k] = c.add(x.scale(sx * rOut)).add(y.scale(sy * rOut));
        }
        for (int k = 0; k < 4; ++k) {
            final int j = (k + 1) % 4;
            // Inner vertices take aIn and outer vertices take aOut, giving a radial alpha
            // gradient.
            d.quad(in[k], out[k], out[j], in[j], rgb, aIn, aOut, aOut, aIn);
        }
    }

}
