/*
 * Draws the ground-level wreckage shared by the planet blasts: a dust wall pushing outward, fires
 * spreading across a ring of ground, smoke columns, a flat shock ring and a soft camera-facing
 * blob. Each effect is a pure function of its time t against a duration, so it can be redrawn from
 * scratch every frame. The randomized effects reseed one shared generator from the caller's seed
 * at the start of each call. Piece counts and sizes pass through Quality, and on lower tiers fires
 * and smoke use soft() blobs instead of glows and spheres.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.Quality;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/** Fire, smoke, shock and dust work common to the planet blasts. */
final class Ruin {

    private Ruin() {}

    /**
     * Every method here shares this one generator and reseeds it from the caller's seed at the
     * start of each call, so a given seed yields the same angles and sizes on every frame and the
     * pieces hold still instead of flickering.
     */
    private static final Random RND = new Random();

    /** Clamped smoothstep over 0..1. */
    private static float smooth(float f) {
        f = f < 0 ? 0 : Math.min(1, f);
        // Example: f = 0.5 gives 0.25 * (3 - 1) = 0.5. Inputs below 0 or above 1 are held at 0 and
        // 1.
        return f * f * (3 - 2 * f);
    }

    /**
     * Fires and smoke keep this share of the requested life: all of it at level 2, three quarters
     * at level 1 and 0.6 at any other level, so lower tiers end those effects sooner.
     */
    private static float lifeShare() {
        return switch (Quality.level()) {
            case 2 -> 1.0F;
            case 1 -> 0.75F;
            default -> 0.6F;
        };
    }

    /** Dust billows topple and rise out of the shell. */
    static void dustWall(Draw d, Vec3 c, float t, float dur, double reach, double height,
                         int[] pal, Vec3 light, long seed) {
        dustWall(d, c, t, dur, reach, height, pal, light, seed, 1.0);
    }

    static void dustWall(Draw d, Vec3 c, float t, float dur, double reach, double height,
                         int[] pal, Vec3 light, long seed, double detail) {
        if (t < 0 || t > dur) return;
        float f = t / dur;
        // Cubic ease-out, so the wall races out and then slows. At f = 0.5 it has covered 1 -
        // 0.125 = 0.875 of reach.
        double r = reach * (1 - (1 - f) * (1 - f) * (1 - f));
        // The wall stays at full strength until 55% of the duration and fades to nothing at the
        // end. Below 0.02 nothing is drawn.
        float fade = 1 - smooth((f - 0.55F) / 0.45F);
        if (fade < 0.02F) return;
        Random rnd = RND;
        rnd.setSeed(seed);
        // Never fewer than eight billows. pal must hold at least five colours, because indexes 0
        // to 4 are read.
        int n = Math.max(8, Quality.count((int) (84 * detail)));
        double k = Quality.pieceScale();
        // rise is complete a third of the way through, and swell grows from 0.6 to 1 in the first
        // fifth, so billows puff up early and then climb.
        double rise = smooth(f * 3);
        double swell = 0.6 + 0.4 * smooth(f * 5);
        Billow.begin();
        for (int i = 0; i < n; i++) {
            // Each billow keeps its own slice of the circle, jittered by at most 0.8 of a slice,
            // so neighbours never swap order.
            double a = (i + rnd.nextDouble() * 0.8) * Math.PI * 2 / n;
            double lag = rnd.nextDouble() * 0.18;
            double up = rnd.nextDouble();
            double sz = rnd.nextDouble();
            double rr = r * (1 - lag);
            double size = height * (0.30 + 0.24 * sz) * fade * swell * k;
            // All four random draws come before this skip, so a skipped billow still consumes its
            // numbers and later billows keep the same values from frame to frame.
            if (size < 0.05) continue;
            double px = c.x + Math.cos(a) * rr;
            double py = c.y + size * 0.55 + up * height * 0.6 * rise;
            double pz = c.z + Math.sin(a) * rr;
            // This measures how far the billow's outward direction faces the light horizontally,
            // clamped at 0, and it moves the lit cap's colour toward pal[0].
            double lit = Math.max(0, Math.cos(a) * light.x + Math.sin(a) * light.z);
            float al = 0.78F * fade;
            Billow.add(px, py, pz, size, Mushroom.mix(pal[4], pal[3], 0.4), al, 0.8);
            Billow.add(px + light.x * size * 0.25, py + size * 0.22 + light.y * size * 0.1,
                    pz + light.z * size * 0.25, size * 0.78,
                    Mushroom.mix(pal[2], pal[0], 0.25 + 0.5 * lit), al * 0.9F, 0.9);
            // Only even billows get a third, smaller puff set back toward the centre.
            if (i % 2 == 0) {
                Billow.add(px - Math.cos(a) * size * 0.3, py + size * 0.7, pz - Math.sin(a) * size * 0.3,
                        size * 0.55, Mushroom.mix(pal[1], pal[0], 0.6), al * 0.7F, 1.0);
            }
        }
        Billow.flush(d, light);
    }

    /** Fires bloom across the burning ground, spreading outward from the inner radius. */
    static void fires(Draw d, Vec3 c, float t, float life, double inner, double outer,
                      double size, long seed) {
        fires(d, c, t, life, inner, outer, size, seed, 1.0);
    }

    static void fires(Draw d, Vec3 c, float t, float life, double inner, double outer,
                      double size, long seed, double detail) {
        // Life is shortened by the quality tier before the time check, so it also cuts off the
        // fade timing below.
        life *= lifeShare();
        if (t < 0 || t > life) return;
        Random rnd = RND;
        rnd.setSeed(seed);
        boolean high = Quality.high();
        int n = Math.max(6, Quality.count((int) (70 * detail)));
        float spread = smooth(t / 30);
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root biases radii toward outer, spreading the fires more evenly by area.
            double f = Math.sqrt(rnd.nextDouble());
            double rr = inner + (outer - inner) * f;
            float end = (float) (life * (0.45 + 0.55 * rnd.nextDouble()));
            // Fires farther out are born later, up to 30 ticks at the outer edge, so the blaze
            // grows outward.
            float born = (float) (rr / outer * 30);
            double fr = rnd.nextDouble(), sr = rnd.nextDouble();
            // Every draw for this fire comes before the skip, which keeps the sequence aligned.
            // The front reaches 4 units past the smoothed spread: with inner 10, outer 50 and t =
            // 15, spread is 0.5 and the front is 10 + 20 + 4 = 34.
            if (t < born || t > end || rr > inner + (outer - inner) * spread + 4) continue;
            // Each fire fades over the 30 ticks before its own end, which falls between 45% and
            // 100% of life.
            float a0 = 1 - smooth((t - (end - 30)) / 30);
            // The flicker swings between 0.7 and 1.0 at a per-fire rate, with its phase shifted by
            // index.
            double flick = 0.7 + 0.3 * Math.sin(t * (0.6 + fr) + i);
            double s = size * (0.5 + sr) * flick;
            double px = c.x + Math.cos(a) * rr;
            double py = c.y + s * 0.4;
            double pz = c.z + Math.sin(a) * rr;
            if (high) {
                Vec3 p = new Vec3(px, py, pz);
                d.glow(p, s * 2.2, 0xFF5A14, 0.35F * a0);
                d.glow(p.add(0, s * 0.5, 0), s, 0xFFC860, 0.55F * a0);
            } else {
                // lower tiers draw soft camera-facing blobs instead of glows
                soft(d, px, py, pz, s * 2.2, 0xFF5A14, 0.35F * a0, 8);
                soft(d, px, py + s * 0.5, pz, s, 0xFFC860, 0.55F * a0, 6);
            }
        }
    }

    /** Smoke columns climb where the fires burn. */
    static void smoke(Draw d, Vec3 c, float t, float life, double reach, double width,
                      double tall, long seed) {
        life *= lifeShare();
        if (t < 0 || t > life) return;
        Random rnd = RND;
        rnd.setSeed(seed);
        boolean high = Quality.high();
        // There are at least three columns on any tier.
        int columns = Math.max(3, Quality.count(5));
        float fade = 1 - smooth((t - (life - 60)) / 60);
        double k = Quality.pieceScale();
        for (int j = 0; j < columns; j++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double rr = reach * Math.sqrt(rnd.nextDouble());
            double bx = c.x + Math.cos(a) * rr;
            double bz = c.z + Math.sin(a) * rr;
            double w = width * (0.6 + 0.6 * rnd.nextDouble());
            int puffs = 5;
            for (int i = 0; i < puffs; i++) {
                // u is the puff's place up the column. It advances 0.004 per tick and wraps every
                // 250 ticks, and the i / puffs offset spaces the five puffs so the others still
                // fill the column when one drops back to the base.
                double u = (t * 0.004 + (double) i / puffs + rnd.nextDouble() * 0.05) % 1.0;
                // Columns reach full height over the first 60 ticks.
                double h = tall * u * smooth(t / 60);
                double r = w * (0.5 + 1.1 * u);
                int rgb = (i % 2 == 0) ? 0x2E2824 : 0x4A3E36;
                // Puffs widen from 0.5 to 1.6 of the column width and thin as they rise, keeping
                // 20% alpha at the top.
                float al = 0.32F * (1 - (float) u * 0.8F) * fade;
                if (high) {
                    d.sphere(new Vec3(bx + h * 0.25, c.y + h, bz + h * 0.1), r * k, rgb, al);
                } else {
                    // The blob fallback is drawn larger and brighter, with alpha capped at 1.
                    soft(d, bx + h * 0.25, c.y + h, bz + h * 0.1, r * k * 1.15, rgb, Math.min(1F, al * 1.7F), 10);
                }
            }
        }
    }

    /** A flat shock ring racing away along the ground, hot at the rim. */
    static void shock(Draw d, Vec3 c, float t, float dur, double reach, int rgb) {
        if (t < 0 || t > dur) return;
        float f = t / dur;
        // Quadratic ease-out: at f = 0.5 the ring is at 0.75 of reach while its alpha has halved.
        double r = reach * (1 - (1 - f) * (1 - f));
        float a = 1 - f;
        Vec3 p = c.add(0, 1.2, 0);
        // The inner band and the thin white rim below take their two alpha values in opposite
        // order.
        d.disc(p, Draw.UP, r * 0.9, r, rgb, 0, a * 0.7F);
        d.disc(p, Draw.UP, r, r * 1.03, 0xFFFFFF, a * 0.8F, 0);
        if (Quality.high()) d.sphere(c, r * 0.98, rgb, 0.05F * a);
    }

    /** A camera-facing fade-edged glow blob: reads as soft radial light in a
     *  colour instead of a coloured ball. */
    static void soft(Draw d, double x, double y, double z, double r, int rgb, float alpha, int segs) {
        if (alpha < 0.01F || r <= 0) return;
        // plane facing the camera, orthonormalised against it
        double nx = d.cam.x - x, ny = d.cam.y - y, nz = d.cam.z - z;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // With the camera on the blob's centre there is no facing direction, so nothing is drawn.
        if (len < 1e-3) return;
        nx /= len;
        ny /= len;
        nz /= len;
        // The reference axis is Y unless the facing is within about 23 degrees of vertical, where
        // X is used instead so the cross product below cannot shrink toward zero.
        double rx = Math.abs(ny) > 0.92 ? 1 : 0, ry = Math.abs(ny) > 0.92 ? 0 : 1;
        // u = n × ref, once normalised, and w = n × u form a basis of the plane facing the camera.
        double ux = ny * 0 - nz * ry, uy = nz * rx - nx * 0, uz = nx * ry - ny * rx;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul;
        uy /= ul;
        uz /= ul;
        double wx = ny * uz - nz * uy, wy = nz * ux - nx * uz, wz = nx * uy - ny * ux;
        // Unpacks 0xRRGGBB into channels in 0..1.
        float cr = ((rgb >> 16) & 255) / 255F, cg = ((rgb >> 8) & 255) / 255F, cb = (rgb & 255) / 255F;
        // The loop reads index i + 1, so both tables must have at least segs + 1 entries.
        double[] cs = Draw.ringCos(segs), sn = Draw.ringSin(segs);
        for (int i = 0; i < segs; i++) {
            double ax = (ux * cs[i] + wx * sn[i]) * r, ay = (uy * cs[i] + wy * sn[i]) * r,
                    az = (uz * cs[i] + wz * sn[i]) * r;
            double bx = (ux * cs[i + 1] + wx * sn[i + 1]) * r, by = (uy * cs[i + 1] + wy * sn[i + 1]) * r,
                    bz = (uz * cs[i + 1] + wz * sn[i + 1]) * r;
            // Each segment is four vertices: the centre at full alpha, two rim points at zero
            // alpha, then the centre again. The quad collapses into a triangle that fades toward
            // the edge.
            d.vertex(x, y, z, cr, cg, cb, alpha);
            d.vertex(x + ax, y + ay, z + az, cr, cg, cb, 0);
            d.vertex(x + bx, y + by, z + bz, cr, cg, cb, 0);
            d.vertex(x, y, z, cr, cg, cb, alpha);
        }
    }
}
