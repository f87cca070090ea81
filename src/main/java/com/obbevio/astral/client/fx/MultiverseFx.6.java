package com.obbevio.astral.client.fx;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/**
 * Sky effects of the Multiverse fight, drawn from stacked cubes, rings, tubes and glows.
 * Formations and blast magnitude come from MultiverseLayouts.
 */
public class MultiverseFx extends StrikeFx {

    private static final int[] KIND_RGB = MultiverseLayouts.KIND_COLOUR;
    private static final int[] RAINBOW = {0xFF3A3A, 0xFF9A2A, 0xFFE14A, 0x5AFF7A, 0x3AB4FF, 0xB45CFF};

    private final net.minecraft.world.phys.Vec3 dh;
    private final net.minecraft.world.phys.Vec3 side;

    private static final net.minecraft.world.phys.Vec3 UNIT_X =
            new net.minecraft.world.phys.Vec3(1, 0, 0);
    private static final net.minecraft.world.phys.Vec3 UNIT_Z =
            new net.minecraft.world.phys.Vec3(0, 0, 1);

    private static final double[] BAND_R;
    private static final double[] BAND_H;
    private static final int[] BAND_RGB;
    private static final int[] BAND_LAYERS;
    private static final int BANDS;
    private static final int[] BAND_START;
    private static final float[] DISC;

    /** Turning rings of cubes around a hole; two-layer bands add a lower layer tinted toward the next band. */
    private static void squareBands(Draw d, net.minecraft.world.phys.Vec3 c, double rh, float time,
            float alpha, int bands, double spread, int hole) {
        if (alpha < 0.02) return;
        // Capping at BANDS keeps BAND_START[b + 1] and BAND_RGB in range when a caller asks for
        // more bands than exist.
        for (int b = 0; b < Math.min(bands, BANDS); b++) {
            double R = BAND_R[b] * rh * spread;
            double h = BAND_H[b] * rh;
            double turn = bandTurn(time, b, hole);
            double cs = Math.cos(turn), sn = Math.sin(turn);
            int rgb = BAND_RGB[b];
            // Only when every band is drawn, or for the first two bands, does a band keep its two
            // layers; smaller holes pass 4 bands, so bands 2 and 3 collapse to one layer at the
            // centre height.
            int layers = bands >= BANDS || b <= 1 ? BAND_LAYERS[b] : 1;
            // BAND_START splits DISC into one run per band, so it needs BANDS + 1 entries; each
            // DISC entry is a triple of unit x, unit z and an alpha weight.
            for (int k = BAND_START[b]; k < BAND_START[b + 1]; k++) {
                double x = DISC[k * 3] * R, z = DISC[k * 3 + 1] * R;
                double rx = x * cs - z * sn, rz = x * sn + z * cs;
                float a = alpha * DISC[k * 3 + 2];
                if (layers == 2) {
                    block(d, c.x + rx, c.y + h, c.z + rz, h, rgb, a);
                    // The lower layer is tinted halfway toward the next band; the last band is
                    // clamped, so it mixes with its own colour.
                    block(d, c.x + rx, c.y - h, c.z + rz, h,
                            Mushroom.mix(
                                    rgb, BAND_RGB[Math.min(BANDS - 1, b + 1)], 0.5), a);
                } else block(d, c.x + rx, c.y, c.z + rz, h, rgb, a);
            }
        }
    }

    /**
     * A black hole: its turning cube bands, an accretion ring and glow, matter spiralling in and
     * cube rings falling toward the throat. Holes from index 6 on are drawn larger.
     */
    private void blackHole(Draw d, float time, net.minecraft.world.phys.Vec3 c, double rh, int i) {
        boolean big = i >= 6;
        squareBands(d, c, rh, time, 1.0f, big ? BANDS : 4, 1.0, i);
        // The rings and outer ring cubes turn with the innermost and outermost bands, offset about
        // an eighth turn.
        double t0 = bandTurn(time, 0, i), t5 = bandTurn(time, BANDS - 1, i);
        // pale and bright at the throat, orange and fading further out
        ringTurned(d, c, Draw.UP, rh * 0.72, rh * 2.0, 0xFFF4C8, 0.7f, 0.35f, t0 + 0.785);
        ringTurned(d, c, Draw.UP, rh * 2.0, rh * (big ? 3.6 : 3.0), 0xFF8A2A, 0.35f, 0.0f,
                t5 + 0.785);
        glow(d, c, rh * (big ? 3.2 : 2.6), 0xFFC860, 0.22f);
        // matter spiralling in to the throat
        int mass = Quality.count(big ? 60 : 18);
        double out = big ? 6.5 : 4.5;
        for (int k = 0; k < mass; k++) {
            double ph = (time * (big ? 0.009 : 0.013)
                    + MultiverseLayouts.hash(seed, 730 + i, k)) % 1.0;
            // The radius runs from rh * (1.05 + out) at ph 0 to 1.05 rh at ph 1. For example, a
            // big hole at ph 0 gives 7.55 rh.
            double r = rh * (1.05 + out * Math.pow(1.0 - ph, 1.3));
            double ang = k * 2.39996 + ph * 5 + time * 0.02;
            double cs = Math.cos(ang), sn = Math.sin(ang);
            double y = c.y + rh * 0.8 * (1.0 - ph)
                    * (MultiverseLayouts.hash(seed, 740 + i, k) - 0.5) * 2;
            double x = c.x + cs * r, z = c.z + sn * r;
            int rgb = Mushroom.mix(0xFF7A1E, 0xFFFFF0, ph); // orange at the rim, white at the throat
            // This fades in over the first fifth of the trip and out between ph 0.92 and 1. The
            // jump from 1 back to 0 then happens at zero alpha and cannot be seen.
            float a = (float) Math.min(1.0, ph * 5) * (1 - ramp((float) ph, 0.92f, 1f));
            double size = rh * (0.05 + 0.05 * (1 - ph));
            block(d, x, y, z, size, rgb, a);
            if (k % 2 == 0) { // a short tail behind every other block
                double tail = rh * (0.3 + 0.9 * ph);
                d.tube(new net.minecraft.world.phys.Vec3(x, y, z),
                        new net.minecraft.world.phys.Vec3(x + (cs * 0.6 + sn * 0.8) * tail, y,
                                z + (sn * 0.6 - cs * 0.8) * tail),
                        size * 0.8, 0, 4, rgb, a * 0.8f, 0);
            }
        }
        // cube rings shrinking in toward the throat
        for (int k = 0; k < 3; k++) {
            // Three rings share a 30-tick cycle, 10 ticks apart. The i * 3.3 term keeps different
            // holes out of step.
            float f = (float) ((time + k * 10 + i * 3.3) / 30.0 % 1.0);
            double R = rh * ((big ? 7.5 : 5.5) * (1 - f) + 1.1 * f);
            // sin(PI f) is zero at both ends of the cycle, so a ring restarting at the rim does
            // not pop.
            float a = 0.75f * (float) Math.sin(Math.PI * f);
            cubeRing(d, c, Draw.UP, R, Quality.count(big ? 48 : 24), rh * (0.04 + 0.04 * (1 - f)),
                    k == 1 ? 0xFFFFFF : 0xFFC860, a, t5 + 0.785);
            ringTurned(d, c, Draw.UP, R * 0.94, R, 0xFFB040, 0.4f * a, 0.0f,
                    t5 + 0.785 + Math.PI / 4);
        }
    }

    /**
     * A hole's jet around the time MultiverseLayouts.holeJet gives it: a beam down to the ground,
     * a shaft to the sky, blocks streaming down the beam and rings at the impact.
     */
    private void holeJet(Draw d, float time, net.minecraft.world.phys.Vec3 c, double rh, int i) {
        float tj = time - MultiverseLayouts.holeJet(i);
        // The jet is drawn only from 4 ticks before its time to 44 after, and not for holes too
        // small to see.
        if (tj < -4 || tj > 44 || rh <= 0.05) return;
        // Fades in from -4 to 2 and out from 36 to 44.
        float on = ramp(tj, -4, 2) * (1 - ramp(tj, 36, 44));
        net.minecraft.world.phys.Vec3 a0 = c.add(0, -rh * 0.72, 0);
        net.minecraft.world.phys.Vec3 g = onGround(c);
        // The tip slides from the hole to the ground over the first 5 ticks of the jet.
        net.minecraft.world.phys.Vec3 tip = a0.add(g.subtract(a0).scale(ramp(tj, 0, 5)));
        // the beam, reaching down to the ground
        d.tube(a0, tip, rh * 0.32, rh * 0.5, 4, 0x96D8FF, 0.5f * on, 0.5f * on);
        d.tube(a0, tip, rh * 0.12, rh * 0.2, 4, 0xFFFFFF, on, on);
        // the shaft up to the sky
        net.minecraft.world.phys.Vec3 up0 = c.add(0, rh * 0.72, 0);
        d.tube(up0, up0.add(0, (40 + 30 * on) * power, 0), rh * 0.12, rh * 0.25, 4, 0xC8F0FF,
                0.8f * on, 0);
        // blocks streaming down the beam
        int n = Quality.count(22);
        for (int k = 0; k < n; k++) {
            double f = (time * 0.06 + MultiverseLayouts.hash(seed, 750 + i, k)) % 1.0;
            // Blocks beyond the growing tip are skipped, so none show below the beam while it is
            // still reaching the ground.
            if (f > ramp(tj, 0, 5)) continue;
            double ang = k * 2.39996 + time * 0.2;
            double sp = rh * 0.35 * MultiverseLayouts.hash(seed, 751 + i, k);
            net.minecraft.world.phys.Vec3 q = a0.add(g.subtract(a0).scale(f));
            block(d, q.x + Math.cos(ang) * sp, q.y, q.z + Math.sin(ang) * sp, rh * 0.07,
                    k % 3 == 0 ? 0xFFFFFF : 0x96D8FF, on);
        }
        // the impact: a widening cube circle, a shock and a glow
        if (tj >= 5) {
            // Impact rings repeat every 14 ticks from tick 5, each fading as it widens.
            float th = (tj - 5) % 14;
            cubeCircle(d, g.add(0, 1.5 * power, 0), Draw.UP, rh * (0.8 + th * 0.45),
                    Quality.count(26), rh * 0.08, 0xC8F0FF, on * (1 - th / 14), tj * 0.05);
            blockShock(d, g, th, 14, rh * 5, 0x96D8FF);
            glow(d, g.add(0, 3f * power, 0), rh * 1.4, 0xC8F0FF, 0.6f * on);
        }
    }

    /** A hole's blast at time t, tinted with rgb. */
    private void holeBlast(Draw d, net.minecraft.world.phys.Vec3 c, float t, double r0, double scale,
            int rgb, int salt) {
        // Nothing is drawn outside ticks 0 to 80 of the blast.
        if (t < 0 || t > 80) return;
        starBurst(d, c, t, 34, 70 * power * scale, 0xFFF4C0, rgb, salt);
        blockBurst(d, c, t, 44, 60 * power * scale, rgb);
        if (t < 34) spikes(d, c, Quality.count(14), r0 * 7 * scale * smooth(ramp(t, 0, 6)),
                r0 * 0.07, 0xFFE8A0, 1 - t / 34f, t * 0.8, seed + salt * 7);
        // expanding cube rings in the band colours
        for (int k = 0; k < 3; k++) {
            // Three rings start 5 ticks apart and each lasts 40 ticks.
            float u = (t - k * 5) / 40f;
            if (u <= 0 || u >= 1) continue;
            double R = r0 * (1.2 + 10 * scale * smooth(u));
            // Uses the colours of bands 1, 3 and 5, clamped to the last band.
            int col = BAND_RGB[Math.min(BANDS - 1, k * 2 + 1)];
            cubeRing(d, c.add(0, (k - 1) * r0 * 0.15, 0), Draw.UP, R, Quality.count(44),
                    r0 * 0.15 * (1 - 0.6 * u), col, 1 - u, k * 0.4 + salt);
            ringTurned(d, c, Draw.UP, R * 0.9, R, col, 0.55f * (1 - u), 0, k * 0.4 + salt);
        }
        // The white circle lasts 46 ticks.
        float u = t / 46f;
        if (u < 1) cubeCircle(d, c, Draw.UP, r0 * (1.0 + 12 * scale * smooth(u)), Quality.count(40),
                r0 * 0.12 * (1 - 0.5 * u), 0xFFFFFF, 1 - u, salt);
        if (t < 12) glow(d, c, r0 * scale * (2 + t * 0.4), 0xFFF4C0, 0.8f * (1 - t / 12f));
        blockWall(d, onGround(c), t, 50, 140 * power * scale, rgb, 2);
    }

    /**
     * Twin jets from the hole: idling after hole 6 forms, firing at full from 1300 and
     * shutting off around 1360.
     */
    private void jets(Draw d, float time, net.minecraft.world.phys.Vec3 c, double rh) {
        float tj = time - 1300;
        int form = MultiverseLayouts.holeForm(6);
        // Idle glow rises from 0 to 0.3 between 10 and 30 ticks after hole 6 forms.
        float idle = smooth(ramp(time, form + 10, form + 30)) * 0.3f;
        float full = ramp(tj, 0, 4) * (1 - ramp(time, 1356, 1362));
        // Whichever of idle and full is larger wins, then everything fades out between 1360 and
        // 1366. After 1366 on is 0 and the method returns.
        float on = Math.max(idle, full) * (1 - smooth(ramp(time, 1360, 1366)));
        if (on < 0.02) return;
        net.minecraft.world.phys.Vec3 N = Draw.UP; // jet axis: straight up and down
        double len = (70 + 190 * full) * power;
        net.minecraft.world.phys.Vec3 a0 = c.add(N.scale(rh * 0.72));
        net.minecraft.world.phys.Vec3 b0 = c.subtract(N.scale(rh * 0.72));
        net.minecraft.world.phys.Vec3 a1 = a0.add(N.scale(len));
        // The lower jet is cut short so it ends about 4 blocks below the target's height instead
        // of running its full length into the ground.
        net.minecraft.world.phys.Vec3 b1 = b0.subtract(N.scale(Math.min(len, c.y - target.y + 4)));
        d.tube(a0, a1, rh * 0.09, rh * 0.14, 4, 0xFFFFFF, on, 0);
        d.tube(b0, b1, rh * 0.09, rh * 0.14, 4, 0xFFFFFF, on, on * 0.5f);
        d.tube(a0, a1, rh * 0.22, rh * 0.36, 4, 0x96D8FF, 0.4f * on, 0);
        d.tube(b0, b1, rh * 0.22, rh * 0.36, 4, 0x96D8FF, 0.4f * on, 0.3f * on);
        int n = Quality.count(full > 0.05 ? 80 : 30);
        for (int k = 0; k < n; k++) {
            double f = (time * (0.02 + 0.03 * full)
                    + MultiverseLayouts.hash(seed, 150, k)) % 1.0;
            // Even k ride the upper jet and odd k ride the lower one.
            boolean up = k % 2 == 0;
            net.minecraft.world.phys.Vec3 p = up ? a0 : b0;
            net.minecraft.world.phys.Vec3 q = up ? a1 : b1;
            double ang = k * 2.39996 + time * 0.12, sp = rh * (0.06 + 0.22 * f)
                    * MultiverseLayouts.hash(seed, 151, k);
            double x = p.x + (q.x - p.x) * f + Math.cos(ang) * sp;
            double y = p.y + (q.y - p.y) * f;
            double z = p.z + (q.z - p.z) * f + Math.sin(ang) * sp;
            block(d, x, y, z, rh * (0.075 - 0.035 * f), f < 0.3 ? 0xFFFFFF : 0xB4E8FF,
                    on * (float) (1 - f * 0.8));
        }
        // full above 0.05 means the jets are firing rather than idling.
        if (full > 0.05) { // ground impact rings every 16 ticks while firing at full
            net.minecraft.world.phys.Vec3 g = onGround(c);
            float th = tj % 16;
            cubeCircle(d, g.add(0, 1.5 * power, 0), Draw.UP, rh * (0.6 + th * 0.3),
                    Quality.count(36), rh * 0.06, 0xC8F0FF, full * (1 - th / 16), tj * 0.05);
            blockShock(d, g, th, 16, rh * 4, 0x96D8FF);
        }
    }

    /** One cube of half-size h; only the three faces toward the camera are drawn, shaded per face. */
    private static void block(Draw d, double x, double y, double z, double h, int rgb, float a) {
        // Near-invisible or empty cubes are skipped.
        if (a < 0.02 || h <= 0) return;
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f,
                b = (rgb & 0xFF) / 255f;
        // Each sign picks the face on the camera side along that axis. A camera exactly level with
        // the centre gets the negative face.
        double sx = d.cam.x > x ? h : -h,
                sy = d.cam.y > y ? h : -h,
                sz = d.cam.z > z ? h : -h;
        // The top face is drawn at full brightness and the bottom at 0.6; x faces use 0.8 and z
        // faces 0.9.
        float top = sy > 0 ? 1f : 0.6f;
        d.vertex(x + sx, y - h, z - h, r * 0.8f, g * 0.8f, b * 0.8f, a);
        d.vertex(x + sx, y + h, z - h, r * 0.8f, g * 0.8f, b * 0.8f, a);
        d.vertex(x + sx, y + h, z + h, r * 0.8f, g * 0.8f, b * 0.8f, a);
        d.vertex(x + sx, y - h, z + h, r * 0.8f, g * 0.8f, b * 0.8f, a);
        d.vertex(x - h, y + sy, z - h, r * top, g * top, b * top, a);
        d.vertex(x + h, y + sy, z - h, r * top, g * top, b * top, a);
        d.vertex(x + h, y + sy, z + h, r * top, g * top, b * top, a);
        d.vertex(x - h, y + sy, z + h, r * top, g * top, b * top, a);
        d.vertex(x - h, y - h, z + sz, r * 0.9f, g * 0.9f, b * 0.9f, a);
        d.vertex(x + h, y - h, z + sz, r * 0.9f, g * 0.9f, b * 0.9f, a);
        d.vertex(x + h, y + h, z + sz, r * 0.9f, g * 0.9f, b * 0.9f, a);
        d.vertex(x - h, y + h, z + sz, r * 0.9f, g * 0.9f, b * 0.9f, a);
    }

    /** The point at angle a on the sun's arc over the fight. */
    private net.minecraft.world.phys.Vec3 arc(double a) {
        double R = 140 * power;
        // At a = 0 the point lies R along -side, 10 * power below the target. At a = PI/2 it is
        // 130 * power above the target. Every point is pushed 20 * power along dh.
        return target.add(0, -10 * power, 0).add(side.scale(-Math.cos(a) * R))
                .add(0, Math.sin(a) * R, 0).add(dh.scale(20 * power));
    }

    private void phaseThree(Draw d, float time, float tt, net.minecraft.world.phys.Vec3 core,
            double coreR) {
        if (time >= 1430 && time < 1600) {
            float on = ramp(time, 1430, 1440) * (1 - ramp(time, 1580, 1600));
            double a = MultiverseLayouts.sunAngle(time);
            // Arc covered in one tick. It sets both the trail spacing and the streak length, so
            // faster motion gives longer trails.
            double c = MultiverseLayouts.sunAngle(time + 1) - a; // arc per tick
            int n = Quality.count(16);
            for (int s = 0; s < 2; s++) {
                for (int i = 1; i <= n; i++) { // glows laid along the arc just travelled
                    // s = 1 is the point opposite on the arc. Each trail glow sits 1.4 ticks of
                    // motion behind the previous one.
                    double b = a + s * Math.PI - i * c * 1.4;
                    net.minecraft.world.phys.Vec3 p = arc(b);
                    // Trail glows below the horizon are skipped.
                    if (p.y < target.y - 5) continue;
                    // Size and alpha taper linearly to 1 / (n + 1) at the tail.
                    glow(d, p, (s == 0 ? 20 : 14) * power * (1 - (double) i / (n + 1)),
                            s == 0 ? 0xFFC83A : 0xC8D8FF,
                            0.8f * on * (1 - (float) i / (n + 1)));
                }
                net.minecraft.world.phys.Vec3 p = arc(a + s * Math.PI);
                if (p.y > target.y - 10) glow(d, p, (s == 0 ? 60 : 34) * power,
                        s == 0 ? 0xFFB03C : 0x9FB8FF, 0.5f * on);
            }
            // rings about the core, facing the camera
            net.minecraft.world.phys.Vec3 view = d.cam.subtract(core).normalize();
            for (int r = 0; r < 3; r++) {
                double rr = coreR * (1.3 + r * 0.3);
                ringTurned(d, core, view, rr * 0.97, rr, 0xE8F4FF, 0.5f * on,
                        a * (r % 2 == 0 ? 1 : -1.3) + r);
            }
            // streaks tearing past with the wind
            int streaks = Quality.count(34);
            net.minecraft.world.phys.Vec3 wind = side.scale(-1);
            for (int i = 0; i < streaks; i++) {
                double L = 600 * power;
                // The offset wraps into [-L/2, L/2) and drifts as the sun angle advances, so
                // streaks reappear on the far side.
                double x = (MultiverseLayouts.hash(seed, 160, i) * L + (a * 60 + i) * 6 * power)
                        % L - L / 2;
                net.minecraft.world.phys.Vec3 p = target.add(wind.scale(x)).add(dh.scale(
                        (MultiverseLayouts.hash(seed, 161, i) - 0.3) * 300 * power))
                        .add(0, (60 + 60 * MultiverseLayouts.hash(seed, 162, i)) * power, 0);
                // Streak length follows arc speed, capped at 160 * power.
                double l = Math.min(160, 10 + c * 220) * power;
                d.tube(p, p.add(wind.scale(-l)), 1.6 * power, 0.2 * power, 4, 0xFFFFFF,
                        0.35f * on, 0);
            }
            // A 24-tick cycle starting at 1440; the wall lasts 16 ticks and the shock lags it by
            // 3.
            float bt = (time - 1430 - 10) % 24;
            if (time < 1584 && time >= 1440) {
                blockWall(d, target, bt, 16, 190 * power, 0xD8C8A8, 3);
                blockShock(d, target, bt - 3, 16, 130 * power, 0xFFFFFF);
                if (bt < 5) glow(d, onGround(target).add(0, 10 * power, 0), 60 * power,
                        0xFFE8C8, 0.4f * (1 - bt / 5));
            }
        }

        // this stretch runs on frozen time
        float real = time;
        time = frozen(time);

        // from 1600: rays to the chaos patches, the patches inside the growing chaos radius,
        // and the islands
        if (time >= 1600 && real < 1950) {
            float rays = ramp(time, 1600, 1608) * (1 - ramp(time, 1650, 1670));
            float lit = ramp(time, 1600, 1640) * (1 - ramp(real, 1930, 1950));
            // The chaos radius grows from 0 at 1600 to full at 1780.
            double spread = MultiverseLayouts.chaosRadius(power, worldMode())
                    * smooth(ramp(time, 1600, 1780));
            for (int i = 0; i < 30; i++) {
                net.minecraft.world.phys.Vec3 p = patch(i);
                int rgb = KIND_RGB[MultiverseLayouts.kind(seed, i)];
                if (rays > 0) d.tube(core, p, coreR * 0.03, 1.5 * power, 4, rgb, 0.7f * rays,
                        0.9f * rays);
                // Rays reach every patch, but rings and cubes appear only once the radius has
                // passed the patch.
                if (Math.hypot(p.x - target.x, p.z - target.z) > spread) continue;
                double pr = 22f * power;
                ringTurned(d, p.add(0, 0.6, 0), Draw.UP, 0, pr, rgb, 0.45f * lit, 0, i);
                ringTurned(d, p.add(0, 0.8, 0), Draw.UP, pr * 0.92, pr, rgb, 0.9f * lit,
                        0.9f * lit, i);
                cube(d, p.x, p.y + 6 + 2 * Math.sin(time * 0.1 + i), p.z, 2f * power, rgb,
                        0.9f * lit); // a cube hovering over each patch
            }
            // The boundary ring is drawn only once the radius exceeds one block.
            if (spread > 1) ringTurned(d, target.add(0, 2, 0), Draw.UP,
                    spread * 0.97, spread, 0xFFFFFF, 0.8f * lit, 0.8f * lit, time * 0.004);

            // the islands, each with a glow and a tilted cube ring
            float crater = smooth(ramp(time, 1600, 1630));
            for (int i = 0; i < 14; i++) {
                net.minecraft.world.phys.Vec3 a = MultiverseLayouts.island(target,
                        seed, i, power, worldMode());
                net.minecraft.world.phys.Vec3 p = new net.minecraft.world.phys.Vec3(
                        a.x, target.y + a.y, a.z);
                double ir = MultiverseLayouts.islandRadius(seed, i, power);
                int rgb = KIND_RGB[MultiverseLayouts.islandKind(seed, i)];
                float ia = lit * crater;
                glow(d, p, ir * 2.2, rgb, 0.45f * ia);
                // The island's ring normal is UP tilted about X, then about Z.
                net.minecraft.world.phys.Vec3 n = rotate(rotate(Draw.UP, UNIT_X,
                        MultiverseLayouts.islandTiltX(seed, i)), UNIT_Z,
                        MultiverseLayouts.islandTiltZ(seed, i));
                cubeRing(d, p.add(n.scale(-ir * 0.3)), n, ir * 1.25, Quality.count(20),
                        0.5 * power, rgb, 0.8f * ia, MultiverseLayouts.islandYaw(seed, i));
                for (int k = 0; k < 4; k++) { // blocks rising past each island
                    // Blocks rise over a 50-tick cycle; sin(PI ph) hides the restart.
                    double ph = (time * 0.02 + k * 0.25 + i * 0.13) % 1;
                    double ang = k * 1.7 + i;
                    block(d, p.x + Math.cos(ang) * ir * 0.8, p.y - ir * 0.6 + ph * ir * 2.2,
                            p.z + Math.sin(ang) * ir * 0.8, 0.45 * power,
                            k == 0 ? 0xFFFFFF : rgb, ia * (float) Math.sin(Math.PI * ph));
                }
            }
        }
        time = real;

        timeStop(d, time, core, coreR);
        // the finale: rainbow rings about the core, then a thin column through it from 1916
        if (time >= 1870 && time < 1936) {
            float f = ramp(time, 1870, 1920);
            // The rings are sized from coreR, so they are skipped while there is no core.
            if (coreR > 0) {
                glow(d, core, coreR * (1.6 + f), 0xFFFFFF, 0.3f + 0.5f * f);
                net.minecraft.world.phys.Vec3 view = d.cam.subtract(core).normalize();
                for (int i = 0; i < RAINBOW.length; i++) {
                    double rr = coreR * (1.2 + i * 0.12 + 0.2 * f);
                    ringTurned(d, core, view, rr * 0.97, rr, RAINBOW[i], 0.7f * f,
                            time * 0.02 * (i % 2 == 0 ? 1 : -1) + i * 0.13);
                }
            }
            // The column ramps in over the last 20 ticks of the finale window.
            float c = ramp(time, 1916, 1936);
            if (c > 0) {
                double R = skyR();
                double top = R * 0.12, bot = -R * 0.12;
                d.tube(core.add(0, bot, 0), core.add(0, top, 0), R * 0.002, R * 0.002,
                        4, 0x6AB8FF, 0.9f * c, 0.9f * c);
                glow(d, core, R * 0.01, 0xFFFFFF, c);
            }
        }
    }
}
