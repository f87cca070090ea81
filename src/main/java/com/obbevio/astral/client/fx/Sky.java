package com.obbevio.astral.client.fx;

import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/** Shared sky, rift and impact primitives for strike effects. */
final class Sky {
    private Sky() {}

    static final Vec3 DOWN = new Vec3(0, -1, 0);
    /** Default rift colour. */
    static final int RIFT = 0xB45CFF;

    /** Model placement in world space whose up is {@code axis} and whose heading
     *  is turned by {@code spin} about that axis. */
    static BoxModel.Placement world(Vec3 centre, Vec3 axis, double spin, double scale) {
        // The heading is turned by spin within the basis of the normalised axis: spin 0 gives
        // uv[0], and spin PI/2 gives uv[1].
        Vec3[] uv = Draw.basis(axis.normalize());
        return new BoxModel.Placement(centre,
                uv[0].scale(Math.cos(spin)).add(uv[1].scale(Math.sin(spin))), axis, scale);
    }

    static Vec3 lerp(Vec3 a, Vec3 b, double t) { return a.add(b.subtract(a).scale(t)); }

    /** Space backdrop: near-black sky, a star field (every third star in a tilted
     *  band) and a faint ring of large glows. Deterministic per seed. */
    static void space(Draw d, float alpha, long seed) {
        if (alpha < 0.01f) return;
        Toon.sky(d, 0x02030A, Math.min(0.94f, alpha));
        double r = FxManager.skyRadius() * 0.93;
        // A fresh Random on every call keeps the star field fixed from frame to frame. The same
        // seed always gives the same sky.
        Random rnd = new Random(seed * 31L + 7L);
        d.begin(Draw.Mode.ADD, true);
        int n = Quality.count(420);
        for (int i = 0; i < n; i++) {
            // A height u that is uniform in [-1,1], together with a uniform angle, spreads the
            // stars evenly over the sphere.
            double u = rnd.nextDouble() * 2 - 1, a = rnd.nextDouble() * Math.PI * 2;
            // Banded stars make an extra random draw, so changing the band rule moves every star
            // after it. Band height is within ±0.175.
            if (i % 3 == 0) u = (rnd.nextDouble() - 0.5) * 0.35;
            double s = Math.sqrt(1 - u * u);
            Vec3 dir = new Vec3(Math.cos(a) * s, u, Math.sin(a) * s);
            // Adding x * 0.6 to y tilts the band before it is normalised back onto the sphere.
            if (i % 3 == 0) dir = new Vec3(dir.x, dir.y + dir.x * 0.6, dir.z).normalize();
            double big = rnd.nextDouble();
            // About 8% of stars are warm, 12% are blue and the rest are white.
            int rgb = big > 0.92 ? 0xFFE2B0 : big > 0.8 ? 0xB4D0FF : 0xFFFFFF;
            // Star size runs from r * 0.0022 to r * 0.0062. Star alpha runs from 0.45 to 1 times
            // the backdrop alpha.
            d.glow(d.cam.add(dir.scale(r)), r * (0.0022 + big * big * 0.0040), rgb,
                    alpha * (0.45f + 0.55f * (float) big));
        }
        for (int i = 0; i < 26; i++) { // ring of faint glows
            double a = i / 26.0 * Math.PI * 2, y = Math.cos(a) * 0.6;
            Vec3 dir = new Vec3(Math.cos(a), y, Math.sin(a)).normalize();
            d.glow(d.cam.add(dir.scale(r)), r * (0.06 + 0.03 * Math.sin(i * 1.7)),
                    i % 4 == 0 ? 0x6A4AA8 : 0x3A4A7A, 0.12f * alpha);
        }
        d.end();
    }

    private static float smoothstep(float x) {
        x = Math.max(0, Math.min(1, x));
        return x * x * (3 - 2 * x);
    }

    /** Downward rift portal whose radius eases in over {@code open} ticks and
     *  back out from {@code closeFrom} over {@code closeTicks} ticks. */
    static void rift(Draw d, Vec3 c, double r, float time,
                     float open, float closeFrom, float closeTicks, int rgb) {
        // The first factor ramps from 0 to 1 over open ticks, and the second falls from closeFrom
        // to closeFrom + closeTicks. For planetRift at time 155, (155 - 130) / 50 = 0.5 gives f =
        // 0.5.
        float f = smoothstep(time / open) * (1 - smoothstep((time - closeFrom) / closeTicks));
        if (f > 0.01f) d.portal(c, DOWN, r * f, time, rgb);
    }

    /** The shared planetfall portal: opens over 26 ticks, closes from tick 130
     *  over 50 ticks. */
    static void planetRift(Draw d, Vec3 c, double r, float time) {
        rift(d, c, r, time, 26f, 130f, 50f, RIFT);
    }

    /** Light spilling from a rift while something emerges: a white ring just
     *  below the portal and a coloured glow, strongest halfway through. */
    static void riftSpill(Draw d, Vec3 c, double r, float emerge, int rgb) {
        // The heat is 0 at emerge 0 and emerge 1 and peaks at 1 at 0.5. Emerge is clamped first.
        float heat = (float) Math.sin(Math.PI * Math.max(0, Math.min(1, emerge)));
        if (heat < 0.02f) return;
        d.disc(c.add(0, -0.5, 0), DOWN, r * 0.85, r * 1.2, 0xFFFFFF, 0f, 0.55f * heat);
        d.glow(c.add(0, -r * 0.3, 0), r * 1.3, rgb, 0.35f * heat);
    }

    /** Where something sits along its emergence: the rift centre at 0,
     *  {@code at} at 1. */
    static Vec3 emerged(Vec3 rift, Vec3 at, double emerge) {
        return rift.add(at.subtract(rift).scale(emerge));
    }

    /** Body trail: a coloured plume plus a white inner tube, then a compact
     *  glow at the head. {@code back} points from the body toward the plume. */
    static void trail(Draw d, Vec3 head, Vec3 back, double r, double length, int rgb, float alpha) {
        // A zero-length back vector cannot be normalised, so nothing is drawn.
        if (alpha < 0.02f || back.lengthSqr() < 1.0e-8) return;
        Vec3 b = back.normalize();
        d.tube(head, head.add(b.scale(length)), r * 1.10, r * 0.20, 12, rgb, 0.55f * alpha, 0f);
        d.tube(head, head.add(b.scale(length * 0.55)), r * 0.60, r * 0.10, 10, 0xFFFFFF, 0.60f * alpha, 0f);
        d.glow(head, r * 2.6, rgb, 0.7f * alpha);
    }

    /** Lit box debris thrown out of {@code c}: each shard flies out and up,
     *  falls with squared time (gravity), tumbles, and vanishes once it drops a
     *  block below {@code c}. Deterministic per seed. */
    static void rubble(Draw d, Vec3 c, float t, float dur, int count,
                       double reach, double size, int[] colours, Vec3 light, long seed) {
        if (t < 0 || t > dur) return;
        // Reseeding every frame gives each shard the same path each time. Every shard must consume
        // its draws in this order.
        Random rnd = new Random(seed);
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double up = 0.5 + rnd.nextDouble() * 1.2;
            double speed = reach * (0.02 + rnd.nextDouble() * 0.035);
            double sz = size * (0.5 + rnd.nextDouble());
            Vec3 v = new Vec3(Math.cos(a), up, Math.sin(a)).normalize().scale(speed);
            // The drop is 0.0009 * reach * t². With reach 120, that is 0.108 * t² blocks.
            Vec3 p = c.add(v.scale(t)).add(0, -0.0009 * reach * t * t, 0);
            // The shard's draws are already consumed, so skipping it leaves the later shards
            // unchanged.
            if (p.y < c.y - 1.0) continue; // fell back into the crater
            Vec3 n = new Vec3(Math.cos(t * 0.21 + i), Math.sin(t * 0.17 + i * 2),
                    Math.sin(t * 0.25 + i * 0.5)).normalize();
            Vec3[] uv = Draw.basis(n);
            d.box(p, uv[0].scale(sz), uv[1].scale(sz), n.scale(sz),
                    colours[i % colours.length], light);
        }
    }

    /** The same rubble, but each shard is a tumbling block from {@code blocks};
     *  the quality setting decides which shards are drawn. */
    static void rubble(Draw d, Vec3 c, float t, float dur, int count,
                       double reach, double size, BlockDebris.Palette blocks,
                       Vec3 light, long seed) {
        if (t < 0 || t > dur) return;
        Random rnd = new Random(seed);
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double up = 0.5 + rnd.nextDouble() * 1.2;
            double speed = reach * (0.02 + rnd.nextDouble() * 0.035);
            double sz = size * (0.5 + rnd.nextDouble());
            // skipped shards still consume their random draws, so the rest stay put
            if (!Quality.keep(i)) continue;
            // This is the same trajectory as the array version: (vx, up, vz) is normalised and
            // then scaled by speed.
            double vx = Math.cos(a), vz = Math.sin(a), len = Math.sqrt(vx * vx + up * up + vz * vz);
            double k = speed / len;
            double px = c.x + vx * k * t, py = c.y + up * k * t - 0.0009 * reach * t * t, pz = c.z + vz * k * t;
            if (py < c.y - 1.0) continue;
            BlockDebris.tumble(blocks, i, px, py, pz,
                    Math.max(0.25, Math.min(1.5, sz)), t * 0.2, light);
        }
    }

    /** Annular sector (a piece of a ring) built in the plane spanned by
     *  {@code x,y}; the caller decides orientation. */
    static void arc(Draw d, Vec3 c, Vec3 x, Vec3 y,
                    double rIn, double rOut, double a0, double a1, int rgb, float alpha) {
        if (alpha < 0.02f || a1 <= a0) return;
        // There is about one segment per 0.12 rad, and never fewer than 2. A span of 0.5 rad gives
        // ceil(4.17) = 5.
        int segs = Math.max(2, (int) Math.ceil((a1 - a0) / 0.12));
        Vec3 prevIn = null, prevOut = null;
        for (int i = 0; i <= segs; i++) {
            double a = a0 + (a1 - a0) * i / segs;
            Vec3 off = x.scale(Math.cos(a)).add(y.scale(Math.sin(a)));
            Vec3 pi = c.add(off.scale(rIn)), po = c.add(off.scale(rOut));
            // The first point has no previous edge, so quads start from the second point.
            if (prevIn != null) d.quad(prevIn, pi, po, prevOut, rgb, alpha, alpha, alpha, alpha);
            prevIn = pi;
            prevOut = po;
        }
    }

    /** Renders a saucer model with its "rim" bone spinning with time. */
    static void saucer(Draw d, BoxModel model, Vec3 at, Vec3 heading, Vec3 up,
                          double scale, float time, Vec3 light) {
        // Only the "rim" bone gets a rotation, 9 per tick about y. Every other bone gets null.
        double turn = time * 9.0f;
        model.render(d, new BoxModel.Placement(at, heading, up, scale), light,
                bone -> "rim".equals(bone) ? new Vec3(0, turn, 0) : null);
    }

    /** Two-layer glow on a saucer body: a bright one underneath and a wide faint one. */
    static void saucerGlow(Draw d, Vec3 at, double scale, int rgb, float alpha) {
        d.glow(at.add(0, -0.30 * scale, 0), 0.7 * scale, rgb, 0.9f * alpha);
        d.glow(at, 1.6 * scale, rgb, 0.22f * alpha);
    }
}
