package com.obbevio.astral.client.fx;

import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.Draw;

import net.minecraft.world.phys.Vec3;

/** Shared rendering toolkit for the planets and the sun: noise fields, procedural surface
 * colouring and the box-model globes. */
final class Planets {
    private Planets() {
    }

    static final int MERCURY = 0, VENUS = 1, EARTH = 2, MARS = 3, JUPITER = 4,
            SATURN = 5, URANUS = 6, NEPTUNE = 7, SUN = 8;

    // ---- noise ----
    // Seeded 3D value noise shared by everything below; sampled on the sphere itself, so the
    // surfaces have no seams.

    private static double hash(int x, int y, int z, int seed) {
        // The long constants make every product 64-bit, so any int lattice coordinate and seed
        // hash without int overflow.
        long h = (x * 73428767L) ^ (y * 912931L) ^ (z * 438289L) ^ (seed * 0x9e3779b1L);
        h = (h ^ (h >>> 13)) * 1274126177L;
        h ^= h >>> 16;
        // The low 24 bits divided by 2^24 give a value in [0, 1). The largest is
        // 16777215/16777216, so 1.0 itself never comes out.
        return (h & 0xFFFFFF) / (double) 0x1000000;
    }

    private static double fade(double t) {
        // Smoothstep 3t² − 2t³ has zero slope at 0 and 1, so neighbouring cells join without
        // visible creases.
        return t * t * (3 - 2 * t);
    }

    /** Trilinear value noise. */
    static double noise(double x, double y, double z, int seed) {
        // Math.floor rather than an int cast, so negative coordinates fall into the cell below
        // instead of mirroring around zero.
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        double fx = fade(x - ix), fy = fade(y - iy), fz = fade(z - iz);
        double nx00 = lerp(hash(ix, iy, iz, seed), hash(ix + 1, iy, iz, seed), fx);
        double nx10 = lerp(hash(ix, iy + 1, iz, seed), hash(ix + 1, iy + 1, iz, seed), fx);
        double nx01 = lerp(hash(ix, iy, iz + 1, seed), hash(ix + 1, iy, iz + 1, seed), fx);
        double nx11 = lerp(hash(ix, iy + 1, iz + 1, seed), hash(ix + 1, iy + 1, iz + 1, seed), fx);
        return lerp(lerp(nx00, nx10, fy), lerp(nx01, nx11, fy), fz);
    }

    /** 4-octave fractal sum, normalised to 0..1. */
    static double fbm(double x, double y, double z, int seed) {
        // norm ends at 0.5 + 0.25 + 0.125 + 0.0625 = 0.9375. Dividing by it keeps the sum in the
        // same [0, 1) range as one octave.
        double sum = 0, amp = 0.5, freq = 1, norm = 0;
        for (int o = 0; o < 4; o++) {
            sum += amp * noise(x * freq, y * freq, z * freq, seed + o);
            norm += amp;
            amp *= 0.5;
            // A non-integer ratio keeps the octave lattices from lining up on each other. Each
            // octave also gets its own seed.
            freq *= 2.03;
        }
        return sum / norm;
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    static int mix(int a, int b, double t) {
        // Clamped so callers can pass unbounded ramps such as (land − 0.68) * 4. The result is
        // 0xRRGGBB with no alpha. mix(0x000000, 0xFFFFFF, 0.5) truncates to 0x7F7F7F.
        t = Math.max(0, Math.min(1, t));
        int r = (int) lerp(a >> 16 & 255, b >> 16 & 255, t);
        int g = (int) lerp(a >> 8 & 255, b >> 8 & 255, t);
        int bl = (int) lerp(a & 255, b & 255, t);
        return r << 16 | g << 8 | bl;
    }

    private static int scale(int c, double k) {
        // Each channel is capped at 255 so brightening cannot carry into the neighbouring channel.
        int r = (int) Math.min(255, (c >> 16 & 255) * k);
        int g = (int) Math.min(255, (c >> 8 & 255) * k);
        int b = (int) Math.min(255, (c & 255) * k);
        return r << 16 | g << 8 | b;
    }

    /** Craters for the rocky worlds (Mercury, Mars). Returns a signed measure: negative inside a
     * bowl, positive on the rim ring, zero elsewhere. One candidate crater per lattice cell in
     * reach, gated by its own hash so only some cells get one. */
    static double craters(double x, double y, double z, double freq, int seed) {
        x *= freq;
        y *= freq;
        z *= freq;
        int cx = (int) Math.floor(x), cy = (int) Math.floor(y), cz = (int) Math.floor(z);
        double out = 0;
        // A crater centre lies inside its own cell and its radius is at most 0.42, so only the 27
        // surrounding cells can reach the sample point.
        for (int i = -1; i <= 1; i++)
            for (int j = -1; j <= 1; j++)
                for (int k = -1; k <= 1; k++) {
                    int hx = cx + i, hy = cy + j, hz = cz + k;
                    // Cells whose gate hash is above 0.55 get no crater, about 45% of them.
                    if (hash(hx, hy, hz, seed + 9) > 0.55) continue;
                    double px = hx + hash(hx, hy, hz, seed);
                    double py = hy + hash(hx, hy, hz, seed + 1);
                    double pz = hz + hash(hx, hy, hz, seed + 2);
                    // Squaring the hash favours small craters. The radius spans 0.12 to 0.42.
                    double rad = 0.12 + 0.30 * Math.pow(hash(hx, hy, hz, seed + 3), 2.0);
                    double d = Math.sqrt((x - px) * (x - px) + (y - py) * (y - py) + (z - pz) * (z - pz)) / rad;
                    // A bowl runs from −1 at the centre to −0.6 at d = 0.8. A rim peaks at 1 for d
                    // = 0.95 and falls to 0.25 at d = 0.8 and to 0 at 1.15. A rim is only taken
                    // while no bowl has been found, so any bowl outranks rims. The result stays
                    // within [−1, 1].
                    if (d < 0.8) out = Math.min(out, -0.6 - 0.4 * (1 - d / 0.8));
                    else if (d < 1.15 && out >= 0) out = Math.max(out, 1 - Math.abs(d - 0.95) / 0.2);
                }
        return out;
    }

    // ---- per-world skin ----
    // Surface colour as a pure function of the unit direction on the sphere and time.

    static int skin(int planet, double x, double y, double z, double t) {
        switch (planet) {
            case MERCURY -> { // grey regolith with craters
                double n = fbm(x * 3, y * 3, z * 3, 11);
                int c = mix(0x5E5852, 0xA49C94, n);
                // The sum spans −1.6..1.6, so the shading factor spans about 0.53 to 1.56.
                double cr = craters(x, y, z, 3.2, 12) + 0.6 * craters(x, y, z, 7.0, 13); // big basins, scattered fines
                if (cr < 0) c = scale(c, 0.72 + 0.12 * cr); // bowls in shadow
                else c = scale(c, 1.0 + 0.35 * cr);         // rim ring catches the sun
                return c;
            }
            case VENUS -> { // cream cloud bands
                double sw = Math.sin(y * 7 + 2.5 * fbm(x * 2, y * 2, z * 2 + t * 0.002, 21));
                double n = fbm(x * 2.5 + sw * 0.4, y * 5, z * 2.5, 22);
                int c = mix(0xC89A50, 0xF2DDA6, 0.3 + 0.7 * n);
                return mix(c, 0xFFF4D8, Math.max(0, sw) * 0.2);
            }
            case EARTH -> {
                double land = fbm(x * 1.7 + 3, y * 1.7, z * 1.7, 31); // continents
                int c;
                if (land > 0.54) {
                    double tone = fbm(x * 4, y * 4, z * 4, 32);
                    c = Math.abs(y) < 0.4 && tone > 0.5 ? mix(0xB8955A, 0xD2B478, tone)
                            : mix(0x2E6A2A, 0x5A8A3A, tone);
                    if (land > 0.68) c = mix(c, 0x7A6A50, (land - 0.68) * 4); // mountains
                } else {
                    // The ramp starts at land 0.38 and reaches 0.96 at the 0.54 coastline, so
                    // water lightens toward land.
                    c = mix(0x0E2E78, 0x2A6AB8, Math.max(0, (land - 0.38) * 6)); // shallows near the coast
                }
                // Ice replaces land or sea outright, but clouds are still blended over it
                // afterwards.
                if (Math.abs(y) > 0.84 + 0.05 * noise(x * 6, y * 6, z * 6, 33)) c = 0xF2F6FA; // pack ice
                double sw = fbm(x * 2.2 + Math.sin(y * 9) * 0.3 + t * 0.003, y * 4, z * 2.2, 34);
                if (sw > 0.55) c = mix(c, 0xFFFFFF, (sw - 0.55) * 4.5); // cloud sheets drifting
                return c;
            }
            case MARS -> { // rust plains, dark dust seas, a rift, a volcano, polar caps
                double n = fbm(x * 2.2, y * 2.2, z * 2.2, 41);
                int c = mix(0xA4441E, 0xD8834A, n);
                double dark = fbm(x * 1.4 + 7, y * 1.6, z * 1.4, 42); // dust seas
                if (dark > 0.56) c = mix(c, 0x5E2A18, (dark - 0.56) * 4);
                // atan2 gives (−π, π], so the rift covers only longitudes −0.4 to 1.3 rad.
                double phi = Math.atan2(z, x); // thin dark rift along a band of longitudes
                if (phi > -0.4 && phi < 1.3 && Math.abs(y + 0.08 + 0.04 * Math.sin(phi * 5))
                        < 0.018 + 0.012 * noise(x * 20, y * 20, z * 20, 43)) c = 0x4A2014;
                // The volcano sits at longitude −1.3 and height 0.30. Its centre is about 0.97
                // from the origin, close to the surface.
                double ox = x - Math.cos(-1.3) * 0.92, oy = y - 0.30, oz = z - Math.sin(-1.3) * 0.92;
                double vd = Math.sqrt(ox * ox + oy * oy + oz * oz); // volcano
                if (vd < 0.20) c = vd < 0.03 ? 0x6A3020 : mix(0xE8A070, c, vd / 0.20);
                // Craters are shaded before the caps are painted, so the polar ice is never
                // darkened by them.
                double cr = craters(x, y, z, 4.0, 44);
                if (cr < 0) c = scale(c, 0.80 + 0.10 * cr);
                else c = scale(c, 1.0 + 0.25 * cr);
                double edge = 0.05 * (noise(x * 9, y * 9, z * 9, 45) - 0.5);
                if (y > 0.80 + edge) c = mix(0xF6F0EA, 0xE4D6CC, noise(x * 14, y * 14, z * 14, 46) * 0.6);
                else if (y > 0.74 + edge) c = mix(c, 0xF0E6DC, (y - 0.74 - edge) / 0.06);
                if (y < -0.88 + edge) c = 0xF0E8E2;
                return c;
            }
            case JUPITER -> {
                return banded(x, y, z, t, JUPITER_BANDS, 7.4, 0.05, 0.02);
            }
            case SATURN -> {
                return banded(x, y, z, t, SATURN_BANDS, 6.0, 0.02, 0.008);
            }
            case URANUS -> { // near-uniform cyan with faint belts
                double b = Math.sin(y * 9 + 0.6 * fbm(x * 2, y * 2, z * 2, 61));
                int c = mix(0x9CD6DE, 0xC4EEF0, 0.5 + 0.25 * b);
                return Math.abs(y) > 0.8 ? mix(c, 0xD8F6F4, 0.5) : c; // polar haze
            }
            case NEPTUNE -> { // deep blue belts, a dark spot with a bright cloud, bright streaks
                double phi = Math.atan2(z, x) + t * 0.003;
                double xx = Math.cos(phi) * Math.sqrt(1 - y * y), zz = Math.sin(phi) * Math.sqrt(1 - y * y);
                double b = Math.sin(y * 10 + 1.2 * fbm(xx * 3, y * 3, zz * 3, 71));
                int c = mix(0x1E3CB4, 0x3E78E8, 0.5 + 0.4 * b);
                // atan2 of the rotated xx, zz recovers the drifted longitude, so the spot centred
                // at 0.8 rotates with t.
                double dx = (Math.atan2(zz, xx) - 0.8) * 0.9, dy = y + 0.30;
                double e = (dx * dx) / 0.04 + (dy * dy) / 0.012; // dark spot
                if (e < 1) c = mix(0x0E1A60, c, e * e);
                double w = (dx - 0.05) * (dx - 0.05) / 0.06 + (dy + 0.13) * (dy + 0.13) / 0.0008; // bright cloud
                if (w < 1) c = mix(0xF0F6FF, c, w);
                double s = noise(xx * 4, y * 60, zz * 4, 72);
                if (s > 0.80) c = mix(c, 0xE6EEFF, (s - 0.80) * 3); // bright streaks
                return c;
            }
            default -> { // Sun surface: granulation
                double n = fbm(x * 6 + t * 0.01, y * 6, z * 6 - t * 0.01, 81);
                return mix(0xFF8A1E, 0xFFF0A0, n);
            }
        }
    }

    /** Colour pairs per band, six bands; the pair is blended by fine noise. */
    private static final int[][] JUPITER_BANDS = {
            {0xEFE4CC, 0xF4ECDA}, {0xB8784A, 0xA0603A}, {0xEADCC0, 0xF2E6CE},
            {0xC08858, 0x9C5E3A}, {0xE8D8BA, 0xDCC8A4}, {0xA87A58, 0x8C6448}
    };
    private static final int[][] SATURN_BANDS = {
            {0xEDDDB2, 0xF2E4BE}, {0xD8BE84, 0xCFB074}, {0xE6D4A2, 0xEEDCAE},
            {0xC9A86C, 0xD4B47C}, {0xE2CC94, 0xDCC28A}, {0xBFA474, 0xB49868}
    };

    /** Gas-giant bands with latitude-dependent drift and ragged edges. Jupiter additionally gets
     * the Great Red Spot and three white ovals; Saturn stays plain. */
    private static int banded(double x, double y, double z, double t, int[][] bands, double beltFreq,
                              double tilt, double roil) {
        // Jupiter is recognised by array identity. Any other band table, even an equal copy, gets
        // the plain Saturn treatment.
        boolean jupiter = bands == JUPITER_BANDS;
        // Drift speed follows sin of latitude, so neighbouring belts slide at different rates.
        double phi = Math.atan2(z, x) + t * 0.0035 * Math.sin(y * beltFreq * 2.1);
        double s = Math.sqrt(Math.max(0, 1 - y * y));
        double xx = Math.cos(phi) * s, zz = Math.sin(phi) * s;
        double lat = y + tilt * (fbm(xx * 4, y * 9, zz * 4, 51) - 0.5) + roil * Math.sin(phi * 9 + y * 30);
        // +3 puts the equator in the middle of the table. For Jupiter, lat 0 gives band 3, and lat
        // 0.5 gives 6.7 % 6 = 0.7, which is band 0.
        double band = (lat * beltFreq + 3) % 6;
        // Java % keeps the sign of the dividend, so negative values are shifted back into 0..6.
        if (band < 0) band += 6;
        int i = (int) band;
        double f = band - i;
        int[] b0 = bands[i], b1 = bands[(i + 1) % 6];
        // Blend into the next band over the last fifth of each band.
        double edge = fade(Math.max(0, (f - 0.8) / 0.2));
        // The latitude is stretched 70× so the fine noise forms streaks running along the bands.
        double fine = noise(xx * 6, lat * 70, zz * 6, 52);
        int c = mix(mix(b0[0], b0[1], fine), mix(b1[0], b1[1], fine), edge);
        if (Math.abs(y) > 0.78) // polar tint
            c = mix(c, jupiter ? 0x8E7E6E : 0xB09A76,
                    (Math.abs(y) - 0.78) * 4 + 0.2 * fbm(xx * 8, y * 8, zz * 8, 53));
        if (!jupiter) return c;

        // Great Red Spot: an oval drifting in longitude, with swirling noise inside and a pale rim.
        double gx = (Math.atan2(Math.sin(Math.atan2(z, x) + t * 0.0012),
                Math.cos(Math.atan2(z, x) + t * 0.0012)) - 0.9) * s;
        // gx above wraps the drifted longitude back into (−π, π] via atan2(sin, cos) so the spot
        // keeps circling. It is scaled by s so its width is measured along the surface.
        double gy = y + 0.34;
        double e = (gx * gx) / 0.05 + (gy * gy) / 0.011;
        if (e < 1.6) {
            // 0.224 ≈ √0.05 and 0.105 ≈ √0.011, so a is the angle in the oval's normalised frame.
            // The swirl turns faster toward the centre.
            double a = Math.atan2(gy / 0.105, gx / 0.224) + t * 0.05 * (1.2 - e) + 3 * Math.sqrt(e);
            double swirl = noise(Math.cos(a) * 2 + 5, Math.sin(a) * 2, e * 3, 54);
            int spot = mix(0xB4381E, 0xD8683A, swirl * (0.4 + 0.6 * e)); // brick → rust, structured
            // e < 1 is the core. 1 ≤ e < 1.6 is the pale rim, whose blend (e − 1) / 0.6 runs 0 to
            // 1 outward.
            if (e < 1) c = mix(spot, c, Math.pow(e, 3)); // core
            else c = mix(0xF4E2C4, c, (e - 1) / 0.6);    // pale rim
        }
        for (int k = 0; k < 3; k++) { // three white ovals further south
            double od = Math.atan2(z, x) - 2.2 - k * 0.7;
            double ox = Math.atan2(Math.sin(od), Math.cos(od)) * s, oy = y + 0.52;
            double oe = (ox * ox) / 0.008 + (oy * oy) / 0.003;
            if (oe < 1) c = mix(0xF8F0E4, c, oe * oe);
        }
        return c;
    }

    // ---- lighting, detail, orientation ----

    /** Light direction for a body at {@code p}: toward the camera, pushed to the side and slightly up. */
    static Vec3 sun(Draw d, Vec3 p, Vec3 stern) {
        return d.cam.subtract(p).normalize().add(stern.scale(0.7)).add(0, 0.35, 0).normalize();
    }

    /** Detail level from the body's apparent size, clamped to 24..110. */
    static int detail(Draw d, Vec3 center, double radius) {
        // The distance is floored at 1.05 radii so a camera at or inside the body cannot push the
        // ratio up without bound.
        double distance = Math.max(radius * 1.05, d.cam.distanceTo(center));
        // For example, radius 1 at distance 10 gives 26. Anything above about 0.42 radius/distance
        // clamps to 110.
        return (int) Math.max(24, Math.min(110, radius / distance * 260));
    }

    /** World up projected perpendicular to the view direction toward {@code center}. */
    static Vec3 screenUp(Draw d, Vec3 center) {
        Vec3 v = center.subtract(d.cam).normalize();
        Vec3 up = Draw.UP.subtract(v.scale(v.y));
        // When the view is nearly vertical the projection shrinks toward zero (length under 0.01),
        // so world up is used instead of normalising it.
        return up.lengthSqr() < 1e-4 ? Draw.UP : up.normalize();
    }

    // ---- the voxel globes ----
    // Every body is a BoxModel dropped into a placement frame; Saturn's rings are a model too.

    private static final String[] MODEL = {
            "planet_mercury", "planet_venus", "planet_earth", "planet_mars", "planet_jupiter",
            "planet_saturn", "planet_uranus", "planet_neptune", "sun"
    };

    /** Model scale relative to the body radius. */
    static final double CUBE = 0.8;

    static BoxModel model(int planet) {
        // Indices must match the MERCURY..SUN constants, since they index MODEL directly.
        return BoxModels.get(MODEL[planet]);
    }

    /** One planet or the sun at the given center and radius, its pole wobbling slightly and
     * spun by {@code spin}. Bodies with a radius under 0.05 are skipped. */
    static void globe(Draw d, int planet, Vec3 center, double radius, Vec3 pole, double spin,
                      Vec3 stern, double t, int segs) {
        if (radius < 0.05) return;
        // The model renders outside the caller's batch. A SOLID batch is reopened afterwards
        // whatever was open before.
        d.end();
        Vec3 axis = pole.normalize();
        // bb spans the plane across the axis. The wobble tilts up to 0.22 along each, phased by
        // planet index so bodies do not nod in step.
        Vec3[] bb = Draw.basis(axis);
        // Small wobble of the pole around its axis.
        Vec3 ax = axis.add(bb[0].scale(0.22 * Math.sin(spin * 0.7 + planet)))
                .add(bb[1].scale(0.22 * Math.cos(spin * 0.5 + planet))).normalize();
        // The sun is lit from the camera so it always shows its bright face.
        Vec3 light = planet == SUN ? d.cam.subtract(center).normalize() : stern;
        model(planet).render(d, Sky.world(center, ax, spin, radius * CUBE), light, BoxModel.Pose.REST);
        d.begin(Draw.Mode.SOLID, true);
    }

    /** Any named body model seated in the frame given by {@code fwd} and {@code up}. */
    static void body(Draw d, String model, Vec3 center, double scale, Vec3 fwd, Vec3 up, Vec3 stern) {
        if (scale < 0.03) return;
        d.end();
        BoxModels.get(model).render(d, new BoxModel.Placement(center, fwd.normalize(), up.normalize(),
                scale), stern, BoxModel.Pose.REST);
        d.begin(Draw.Mode.SOLID, true);
    }

    /** Saturn's ring model, lit from whichever side of the ring plane the light is on; the
     * alpha pass is reopened afterwards. */
    static void saturnRings(Draw d, Vec3 center, Vec3 pole, double radiusKm, Vec3 stern, float view) {
        if (view < 0.02f) return;
        d.end();
        // lit runs from 0.6 with the light in the ring plane to 1.0 with the light along the pole.
        double lit = 0.6 + 0.4 * Math.abs(pole.normalize().dot(stern));
        // The pole is flipped to the lit face. With edge-on light, side is 0.6 of that pole plus
        // 0.4 of stern.
        Vec3 side = pole.normalize().scale(pole.normalize().dot(stern) >= 0 ? 1 : -1)
                .scale(lit).add(stern.scale(1 - lit)).normalize();
        BoxModels.get("planet_saturn_ring").render(d, Sky.world(center, pole, 0.3,
                radiusKm), side, BoxModel.Pose.REST);
        // ALPHA is reopened, unlike globe and body, which reopen SOLID.
        d.begin(Draw.Mode.ALPHA, true);
    }

    /** Two thin, faint ring discs, as Uranus and Neptune carry them. */
    static void faintRings(Draw d, Vec3 center, Vec3 pole, double r, int color, float view) {
        // The inner band spans 1.62–1.66 radii and the outer 1.90–1.98, each faded by view.
        d.disc(center, pole, r * 1.62, r * 1.66, color, 0.35f * view, 0.35f * view);
        d.disc(center, pole, r * 1.90, r * 1.98, color, 0.45f * view, 0.45f * view);
    }
}
