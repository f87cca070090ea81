package com.obbevio.astral.client.fx;

import com.obbevio.astral.client.Draw;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Helpers for the spherical sky worlds that strikes open high above their target.
 */
final class Realm {
    private Realm() {}

    /** every dome is a sphere of this radius around its centre */
    static final double RADIUS = 380;
    /** where a strike's sky dimension forms: this far up, directly over the target */
    static final double HEIGHT = 2600;

    /** the centre of a sky world over a given epicentre */
    static Vec3 origin(Vec3 target) { return target.add(0, HEIGHT, 0); }

    /** true once the camera is well inside the dome */
    static boolean inside(Draw d, Vec3 centre) {
        // The 19 margin means the camera counts as inside only within 361 of the centre.
        return d.cam.distanceTo(centre) < RADIUS - 19;
    }

    /**
     * Mixes each channel linearly. t = 0 gives a and t = 1 gives b. Only the low 24 bits are read.
     */
    private static int mix(int a, int b, double t) {
        int ar = (a >> 16) & 255, ag = (a >> 8) & 255, ab = a & 255;
        int br = (b >> 16) & 255, bg = (b >> 8) & 255, bb = b & 255;
        return (ar + (int) Math.round((br - ar) * t)) << 16
                | (ag + (int) Math.round((bg - ag) * t)) << 8
                | (ab + (int) Math.round((bb - ab) * t));
    }

    /** a smooth-shaded sphere: {@code bands} runs from the top down to the bottom */
    static void dome(Draw d, Vec3 c, int[] bands) {
        // 24 rings by 36 segments makes 864 quads per dome.
        int lat = 24, lon = 36;
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < lat; i++) {
            double a0 = Math.PI * i / lat, a1 = Math.PI * (i + 1) / lat;
            // each ring blends between the two nearest colour stops
            double f = (i + 0.5) / lat * (bands.length - 1);
            int k = Math.min(bands.length - 2, (int) f);
            int rgb = mix(bands[k], bands[k + 1], f - k);
            for (int j = 0; j < lon; j++) {
                double b0 = Math.PI * 2 * j / lon, b1 = Math.PI * 2 * (j + 1) / lon;
                d.quad(at(c, a0, b0), at(c, a0, b1), at(c, a1, b1), at(c, a1, b0), rgb, 1, 1, 1, 1);
            }
        }
        d.end();
    }

    /**
     * a is measured down from +Y, so ring 0 is the top cap. b runs around the vertical axis.
     */
    private static Vec3 at(Vec3 c, double a, double b) {
        return new Vec3(c.x + RADIUS * Math.sin(a) * Math.cos(b), c.y + RADIUS * Math.cos(a),
                c.z + RADIUS * Math.sin(a) * Math.sin(b));
    }

    /** drifting, twinkling motes */
    static void motes(Draw d, Vec3 c, float t, int count, double span, double size, int rgb, long seed) {
        // A fixed seed gives each mote the same base every frame. Changing the order of the
        // nextDouble calls reshuffles every mote.
        Random r = new Random(seed);
        for (int i = 0; i < count; i++) {
            double mx = (r.nextDouble() - 0.5) * span;
            double my = (r.nextDouble() - 0.5) * span * 0.5;
            double mz = (r.nextDouble() - 0.5) * span;
            double ph = r.nextDouble() * 6;
            // The rise wraps every 40. With the -20 offset, motes cycle from 20 below to 20 above
            // their base.
            double ay = t * (0.05 + r.nextDouble() * 0.15) % 40;
            Vec3 p = c.add(mx + Math.sin(t * 0.02 + ph) * 3, my + ay - 20, mz + Math.cos(t * 0.017 + ph) * 3);
            float tw = 0.5f + 0.5f * (float) Math.sin(t * 0.15 + ph * 3);
            d.glow(p, size * (0.6 + r.nextDouble()), rgb, 0.4f + 0.5f * tw);
        }
    }

    /** a quadratic Bezier point */
    static Vec3 curve(Vec3 a, Vec3 b, Vec3 c, double t) {
        // t = 0 gives a and t = 1 gives c. b pulls the curve but is not passed through.
        double u = 1 - t;
        return a.scale(u * u).add(b.scale(2 * u * t)).add(c.scale(t * t));
    }

    /** the local "up" for a given travel direction and side vector */
    static Vec3 upright(Vec3 dir, Vec3 side) {
        Vec3 n = side.cross(dir);
        // side parallel to dir makes the cross product vanish, so fall back to world up.
        if (n.lengthSqr() < 1.0E-6) return Draw.UP;
        return n.normalize();
    }
}
