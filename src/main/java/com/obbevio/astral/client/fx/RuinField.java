/*
 * Builds and animates the ground damage left by a series of registered blasts. Callers register
 * blasts with hit() and spared circles with spare(), then call lay() once with a Ground height
 * function. lay() turns each blast into pieces of nine kinds, stored in parallel arrays and all
 * derived from a seeded hash, so the same inputs always give the same layout. It then hides pieces
 * inside spared circles and cuts short those inside a later blast's crater. solid() and glow()
 * redraw every live piece for a given tick, each kind animating from its own start tick; both do
 * nothing until lay() has run.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BlockLook;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.Quality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The ground ruin left by a set of blasts: scorch marks, rim rubble, throws,
 * felled trees, fires and smoke, cracks, sinkholes and embers.
 *
 * Built once by lay(), deterministic in the seed and the registered hits, and
 * drawn in a solid pass and a glowing pass. Flat quads take a ground function
 * so they lie on the surface.
 */
final class RuinField {

    /**
     * Seven colour values for scorch tiles; a tile picks one by hashing its own index, so its
     * colour is the same every frame.
     */
    private static final int[] BURNT = {2499114, 3090990, 3813938, 4602416, 2763312, 3947586, 1841694};
    /**
     * Passed as both arguments to Quality.heavy around each draw pass.
     */
    private static final double THIN = 0.75;

    /**
     * Surface height at a horizontal point; lay() samples it for every piece base and burst point,
     * and neither draw pass samples it again.
     */
    interface Ground {
        double at(double x, double z);
    }

    /**
     * One registered blast: centre x,z, strike tick t, crater radius r, outer reach of its damage,
     * and a weight that scales how many pieces of each kind it spawns and the size of several of
     * them.
     */
    private static final class Hit {
        final double x, z;
        final int t;
        final double r, reach, weight;
        /**
         * Burst-point base height and the front's travel speed (blocks/tick),
         * both resolved once at lay().
         */
        double y, speed;

        Hit(double x, double z, int t, double r, double reach, double weight) {
            this.x = x;
            this.z = z;
            this.t = t;
            this.r = r;
            this.reach = reach;
            this.weight = weight;
        }
    }

    /**
     * Blasts in registration order; a blast's index here picks the block of hash indices used for
     * its pieces in lay().
     */
    private final List<Hit> hits = new ArrayList<>();
    /** Spared sites: x, z, radius; pieces inside are never shown. */
    private final List<double[]> spared = new ArrayList<>();
    private final long seed;
    private final double power;
    private final Vec3 light;
    private final BlockDebris.Palette land;
    private final BlockDebris.Palette burnt;
    private final BlockLook magma;

    /**
     * Set by the first lay(); later lay() calls return at once, and both draw passes draw nothing
     * while it is false.
     */
    private boolean laid;
    /**
     * Number of pieces in use; the arrays can hold more, and only indices below n are valid.
     */
    private int n;
    /**
     * Parallel per-piece arrays: kind (0 scorch, 1 rubble, 2 throw, 3 tree, 4 fire, 5 smoke, 6
     * crack, 7 sinkhole, 8 ember), start point a, second point b (landing point or crack end),
     * size, spin, outward direction, start tick, duration and end tick. type starts empty and the
     * rest null, so the first add() calls grow().
     */
    private int[] type = new int[0];
    private double[] ax, ay, az, bx, by, bz, size, spin, dirx, dirz;
    private float[] t0, dur, tEnd;

    /**
     * Fixes the seed, power scale, light and land palette shared by every piece; the burnt palette
     * and magma look are resolved at the target position.
     */
    RuinField(Vec3 target, long seed, double power, Vec3 light, BlockDebris.Palette land) {
        this.seed = seed;
        this.power = power;
        this.light = light;
        this.land = land;
        this.burnt = BlockDebris.of(target, "minecraft:blackstone", "minecraft:coarse_dirt",
                "minecraft:basalt", "minecraft:blackstone", "minecraft:cobbled_deepslate",
                "minecraft:magma_block", "minecraft:coarse_dirt", "minecraft:gravel");
        this.magma = BlockLook.of("minecraft:magma_block", target.x, target.y, target.z);
    }

    /**
     * Returns this so calls chain. Must come before lay(), which reads every hit's position and
     * resolves its base height and front speed.
     */
    RuinField hit(double x, double z, int t, double r, double reach, double weight) {
        hits.add(new Hit(x, z, t, r, reach, weight));
        return this;
    }

    /**
     * Only lay()'s cull reads these circles, so they must be added before lay() to take effect.
     */
    RuinField spare(double x, double z, double r) {
        spared.add(new double[] { x, z, r });
        return this;
    }

    // deterministic hash of (seed, i, salt) into [0, 1)
    private double h(int i, int salt) {
        // Mixes seed, index and salt with multiplies and xor-shifts, then keeps the low 24 bits
        // and divides by 2^24, so the result is in [0, 1) and never reaches 1. Different salts
        // give unrelated values for the same index.
        long x = seed * 977L + i * 2654435761L + salt * 40503L;
        x ^= x >>> 17;
        x *= 0xed5ad4bbL;
        x ^= x >>> 11;
        x *= 0xac4c1b51L;
        x ^= x >>> 15;
        return (x & 0xffffffL) / (double) (1 << 24);
    }

    /**
     * Appends one piece and returns its index. Spin is hashed from the index with salt 99, giving
     * [0, 6.283). tEnd starts at Float.MAX_VALUE, so the piece never ends unless the cull in lay()
     * lowers it.
     */
    private int add(int kind, double x0, double y0, double z0, double x1, double y1, double z1,
            double sz, float start, float d, double dx, double dz) {
        // n equals capacity before the first add (both zero) and whenever the arrays fill, which
        // is exactly when growth is needed.
        if (n == type.length) {
            grow();
        }
        type[n] = kind;
        ax[n] = x0;
        ay[n] = y0;
        az[n] = z0;
        bx[n] = x1;
        by[n] = y1;
        bz[n] = z1;
        size[n] = sz;
        t0[n] = start;
        dur[n] = d;
        tEnd[n] = Float.MAX_VALUE;
        spin[n] = h(n, 99) * 6.283;
        dirx[n] = dx;
        dirz[n] = dz;
        return n++;
    }

    private void grow() {
        // Capacity goes from 0 to 256, then doubles to 512, 1024 and so on; every array is resized
        // to the same capacity so indices stay aligned.
        int c = Math.max(256, type.length * 2);
        type = Arrays.copyOf(type, c);
        ax = copy(ax, c);
        ay = copy(ay, c);
        az = copy(az, c);
        bx = copy(bx, c);
        by = copy(by, c);
        bz = copy(bz, c);
        size = copy(size, c);
        spin = copy(spin, c);
        dirx = copy(dirx, c);
        dirz = copy(dirz, c);
        // The float arrays need the same null check copy() does for doubles, since they are null
        // before the first growth.
        t0 = t0 == null ? new float[c] : Arrays.copyOf(t0, c);
        dur = dur == null ? new float[c] : Arrays.copyOf(dur, c);
        tEnd = tEnd == null ? new float[c] : Arrays.copyOf(tEnd, c);
    }

    private static double[] copy(double[] a, int c) {
        return a == null ? new double[c] : Arrays.copyOf(a, c);
    }

    // The ring front reaches a piece at: burst moment + distance from that
    // burst / front speed.
    private float front(Hit k, double d) {
        // The front starts at 0.4 r, so pieces inside that radius appear at the strike tick.
        // Example: t 10, r 10, d 20, speed 2 gives 10 + (20 - 4) / 2 = 18.
        return (float) (k.t + Math.max(0, d - k.r * 0.4) / k.speed);
    }

    void lay(Ground g) {
        if (laid) {
            return;
        }
        laid = true;
        // resolve every hit's burst base + front speed once
        for (Hit k : hits) {
            k.y = g.at(k.x, k.z);
            // The front runs from 0.4 r to reach in 18 + 4 weight ticks, floored at 1.5 blocks per
            // tick. Example: reach 40, r 10, weight 1 gives 36 / 22 ≈ 1.64.
            k.speed = Math.max(1.5, (k.reach - k.r * 0.4) / (18.0 + 4.0 * k.weight));
        }
        for (int hi = 0; hi < hits.size(); hi++) {
            Hit k = hits.get(hi);
            double w = k.weight;
            // Each blast hashes from its own block of 1000 indices; the blocks stay separate while
            // every per-kind loop runs under 1000 times.
            int base = hi * 1000;
            double r = k.r, reach = k.reach;
            // scorch marks
            int ns = (int) Math.round(95 * w);
            for (int i = 0; i < ns; i++) {
                double a = h(base + i, 1) * Math.PI * 2;
                // density biased toward the crater rim
                double f = Math.pow(h(base + i, 2), 1.6);
                // d runs from 0.85 r at f 0 to 0.8 reach at f 1; raising the hash to 1.6 pushes f
                // toward 0, so more marks fall near the rim.
                double d = r * 0.85 + f * (reach * 0.8 - r * 0.85);
                double x = k.x + Math.cos(a) * d, z = k.z + Math.sin(a) * d;
                // Size grows with the square root of power and with r, and shrinks outward: 1.5
                // times at the rim, 0.8 times at the outer edge.
                double s = (0.6 + 0.8 * h(base + i, 3)) * (0.8 * Math.sqrt(power) + 0.05 * r) * (1.5 - 0.7 * f);
                // Scorch marks appear when the front reaches them and have zero duration; only
                // their spin is used when they are drawn.
                add(0, x, g.at(x, z), z, 0, 0, 0, s, front(k, d), 0, Math.cos(a), Math.sin(a));
            }
            // rim rubble
            int nr = (int) Math.round(18 * w);
            for (int i = 0; i < nr; i++) {
                double a = h(base + i, 11) * Math.PI * 2;
                // Rubble sits between 0.95 r and 1.3 r from the centre.
                double d = r * (0.95 + 0.35 * h(base + i, 12));
                double x = k.x + Math.cos(a) * d, z = k.z + Math.sin(a) * d;
                double s = (0.45 + 0.55 * h(base + i, 13)) * (0.7 + 0.15 * w) * Math.sqrt(power);
                // piled against the rim wall
                double heap = (1 - Math.abs(d / r - 1.12) * 3) * s * 1.6;
                // Rubble starts at a hashed tick 0 to 6 after the strike rather than at the front,
                // and rises over 8 ticks.
                add(1, x, g.at(x, z) + Math.max(0, heap), z, 0, 0, 0, s, (float) (k.t + h(base + i, 14) * 6),
                        8, Math.cos(a), Math.sin(a));
            }
            // throws onto the land around the lip
            int np = (int) Math.round(34 * w);
            for (int i = 0; i < np; i++) {
                double a = h(base + i, 21) * Math.PI * 2;
                double d = r * 0.8 + h(base + i, 22) * (reach * 0.75 - r * 0.8);
                double x = k.x + Math.cos(a) * d, z = k.z + Math.sin(a) * d;
                // Throw distance scales with power and shrinks farther out: the factor is 1.3 at d
                // 0 and 0.7 at d equal to reach.
                double throwD = (4 + 10 * h(base + i, 23)) * power * (1.3 - 0.6 * d / reach) * (0.7 + 0.15 * w);
                double lx = x + Math.cos(a) * throwD, lz = z + Math.sin(a) * throwD;
                double s = (0.35 + 0.5 * h(base + i, 24)) * Math.sqrt(power) * (0.8 + 0.1 * w);
                // The landing point goes in the b slots, raised 0.55 s above the ground there;
                // flight lasts 14 to 30 ticks.
                add(2, x, g.at(x, z), z, lx, g.at(lx, lz) + s * 0.55, lz, s, front(k, d),
                        (float) (14 + 16 * h(base + i, 25)), Math.cos(a), Math.sin(a));
            }
            // felled trees outside the rim, skipped where an earlier blast
            // already wrecked the ground
            int nt = (int) Math.round(3 * w);
            for (int i = 0; i < nt; i++) {
                double a = h(base + i, 31) * Math.PI * 2;
                // Trees stand between 1.3 r and 0.9 reach.
                double d = r * 1.3 + h(base + i, 32) * (reach * 0.9 - r * 1.3);
                double x = k.x + Math.cos(a) * d, z = k.z + Math.sin(a) * d;
                if (wreckedBefore(hi, x, z)) {
                    continue;
                }
                double tall = (2.2 + 1.6 * h(base + i, 33)) * Math.sqrt(power);
                // Height scales with the square root of power; the fall starts when the front
                // arrives and lasts 10 to 16 ticks.
                add(3, x, g.at(x, z), z, 0, 0, 0, tall, front(k, d), (float) (10 + 6 * h(base + i, 34)),
                        Math.cos(a), Math.sin(a));
            }
            // fires; the heavier blasts also raise smoke columns over a few
            int nf = (int) Math.round(12 * w);
            for (int i = 0; i < nf; i++) {
                double a = h(base + i, 41) * Math.PI * 2;
                // The 1.4 exponent biases fires toward the rim, from 0.9 r out to 0.7 reach.
                double d = r * 0.9 + Math.pow(h(base + i, 42), 1.4) * (reach * 0.7 - r * 0.9);
                double x = k.x + Math.cos(a) * d, z = k.z + Math.sin(a) * d;
                double s = (0.6 + 0.6 * h(base + i, 43)) * Math.sqrt(power);
                // Fires start two ticks after the front passes their spot.
                float st = front(k, d) + 2;
                add(4, x, g.at(x, z), z, 0, 0, 0, s, st, 0, 0, 0);
                // Only blasts of weight 1.5 or more get smoke, on their first (int) weight fires:
                // weight 2.5 puts columns over fires 0 and 1, at their position and start tick.
                if (w >= 1.5 && i < (int) w) {
                    add(5, x, g.at(x, z), z, 0, 0, 0, 0.7 + 0.18 * w, st, 0, 0, 0);
                }
            }
            // cracks — ragged scars radiating out from the rim
            int nc = (int) Math.round(3 + 2 * w);
            for (int c = 0; c < nc; c++) {
                // Cracks are spread evenly round the circle, each angle nudged forward by up to
                // half a step; length is 0.45 to 0.85 of reach.
                double a = (c + 0.5 * h(base + c, 51)) / nc * Math.PI * 2;
                double len = reach * (0.45 + 0.4 * h(base + c, 52));
                int segs = (int) Math.round(4 + w);
                double px = k.x + Math.cos(a) * r * 0.9, pz = k.z + Math.sin(a) * r * 0.9;
                double pd = r * 0.9;
                // Each segment joins the previous point p to a new point q, so the segments form
                // one connected line from 0.9 r out to len.
                for (int s = 1; s <= segs; s++) {
                    double d = r * 0.9 + (len - r * 0.9) * s / segs;
                    // Each vertex angle wobbles by up to 0.175 rad either way; index base + c * 16
                    // + s gives each crack its own run of hash values.
                    double aa = a + (h(base + c * 16 + s, 53) - 0.5) * 0.35;
                    double qx = k.x + Math.cos(aa) * d, qz = k.z + Math.sin(aa) * d;
                    // Width tapers as 1 - 0.6 s / segs, reaching 0.4 of full width at the last
                    // segment.
                    double width = (0.6 + 0.55 * w) * Math.sqrt(power) * (1 - 0.6 * s / segs);
                    // A segment appears when the front reaches its inner end pd.
                    add(6, px, g.at(px, pz), pz, qx, g.at(qx, qz), qz, width, front(k, pd), 0, 0, 0);
                    px = qx;
                    pz = qz;
                    pd = d;
                }
            }
            // sinkholes around the inner rim
            int nk = Math.max(6, (int) Math.round(8 * w));
            for (int i = 0; i < nk; i++) {
                double a = (i + 0.4 * h(base + i, 61)) / nk * Math.PI * 2;
                double d = r * (0.82 + 0.12 * h(base + i, 62));
                double x = k.x + Math.cos(a) * d, z = k.z + Math.sin(a) * d;
                // Half the arc each sinkhole gets on the circle of radius r, times 0.9 to 1.2.
                // Example: r 10, nk 8 gives 2π·10 / 8 ≈ 7.85, halved to 3.93.
                double s = r * Math.PI * 2 / nk * 0.5 * (0.9 + 0.3 * h(base + i, 63));
                // Sinking starts 3 to 9 ticks after the strike and lasts 16 to 28 ticks.
                add(7, x, g.at(x, z), z, 0, 0, 0, s, (float) (k.t + 3 + 6 * h(base + i, 64)),
                        (float) (16 + 12 * h(base + i, 65)), Math.cos(a), Math.sin(a));
            }
            // embers in the crater bowl
            int ne = (int) Math.round(5 * w);
            for (int i = 0; i < ne; i++) {
                double a = h(base + i, 71) * Math.PI * 2;
                // Square root of a uniform value spreads embers evenly over the disc out to 0.85 r
                // instead of crowding the centre.
                double d = Math.sqrt(h(base + i, 72)) * r * 0.85;
                double x = k.x + Math.cos(a) * d, z = k.z + Math.sin(a) * d;
                // bowl-shaped: below the burst point, by this crater's own depth profile
                double depth = r * 0.6 * Math.sqrt(Math.max(0, 1 - d * d / (r * r)));
                // Example: at d 0 the bowl is 0.6 r below the burst base; each ember sits 0.6
                // above the bowl and appears four ticks after the strike.
                add(8, x, k.y - depth + 0.6, z, 0, 0, 0, (0.5 + 0.6 * h(base + i, 73)) * Math.sqrt(power),
                        k.t + 4, 0, 0, 0);
            }
        }

        // cull: pieces on a spared site are never shown; pieces inside a later
        // blast's crater end when that blast strikes
        for (int i = 0; i < n; i++) {
            // Throws are tested at their landing point, every other kind at its start point.
            double x = type[i] == 2 ? bx[i] : ax[i];
            double z = type[i] == 2 ? bz[i] : az[i];
            for (double[] sp : spared) {
                double dx = x - sp[0], dz = z - sp[1];
                // A tree's spared radius is widened by 2.5 times its height, so trees near the
                // edge of a spared circle are hidden too.
                double rr = sp[2] + (type[i] == 3 ? size[i] * 2.5 : 0);
                if (dx * dx + dz * dz < rr * rr) {
                    // An end tick of -1 hides the piece at every tick from -1 on; the later-blast
                    // check below only lowers tEnd, so it never restores it.
                    tEnd[i] = -1;
                }
            }
            for (Hit k : hits) {
                // only blasts striking after this piece appeared can remove it
                if (k.t <= t0[i] + 2) {
                    continue;
                }
                double dx = x - k.x, dz = z - k.z;
                // Inside about 1.05 r (the root of 1.1) of a later blast, the piece ends two ticks
                // after it strikes; the tEnd test keeps the earliest such tick when several
                // overlap.
                if (dx * dx + dz * dz < k.r * k.r * 1.1 && k.t + 2 < tEnd[i]) {
                    tEnd[i] = k.t + 2; // that blast's crater takes it
                }
            }
        }
    }

    /**
     * True when a blast striking strictly before blast hi lies within about 0.89 of its reach (the
     * root of 0.8) of the point; blasts at the same tick do not count.
     */
    private boolean wreckedBefore(int hi, double x, double z) {
        Hit me = hits.get(hi);
        for (Hit k : hits) {
            if (k == me || k.t >= me.t) {
                continue;
            }
            double dx = x - k.x, dz = z - k.z;
            if (dx * dx + dz * dz < k.reach * k.reach * 0.8) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clamps to [0, 1] and narrows to float; turns elapsed ticks into animation progress.
     */
    private static float u(double f) {
        return (float) (f < 0.0 ? 0.0 : Math.min(1.0, f));
    }

    /**
     * Solid pass: scorch tiles, rubble, throws, trees, smoke, cracks,
     * sinkholes and the rolling wave front, thinned by Quality.
     */
    void solid(Draw d, float time) {
        if (!laid) {
            return;
        }
        // heavy and light are paired in try/finally so light runs even if drawing throws.
        Quality.heavy(THIN, THIN);
        try {
            solidPieces(d, time);
        } finally {
            Quality.light();
        }
    }

    /**
     * Fires (4) and embers (8) have no case here; they are drawn only in glow().
     */
    private void solidPieces(Draw d, float time) {
        for (int i = 0; i < n; i++) {
            float t = time - t0[i];
            // A piece is live from t0 up to, but not including, tEnd; Quality.keep is asked by
            // piece index.
            if (t < 0 || time >= tEnd[i] || !Quality.keep(i)) {
                continue;
            }
            double s = size[i];
            switch (type[i]) {
                case 0: {
                    // scorch tile, growing in as the front passes
                    double e = s * (0.4 + 0.6 * u(t / 6.0));
                    // h is below 1, so the index stays within 0 to 6.
                    int c = BURNT[(int) (h(i, 5) * BURNT.length)];
                    // Tiles sit 0.06 above ground, stepped by 0.01 across three index groups so
                    // overlapping tiles do not share one plane.
                    double y = ay[i] + 0.06 + (i % 3) * 0.01;
                    // The corners rotate the (cos, sin) offset in quarter turns, giving a square
                    // of half-side e turned by spin.
                    double cs = Math.cos(spin[i]) * e, sn = Math.sin(spin[i]) * e;
                    d.quad(new Vec3(ax[i] + cs - sn, y, az[i] + sn + cs),
                            new Vec3(ax[i] - cs - sn, y, az[i] - sn + cs),
                            new Vec3(ax[i] - cs + sn, y, az[i] - sn - cs),
                            new Vec3(ax[i] + cs + sn, y, az[i] + sn - cs), c, 1, 1, 1, 1);
                    break;
                }
                case 1: {
                    double f = u(t / dur[i]);
                    // Rubble rises from 2 s below ground with a hump of 3 s: f 0 gives -2 s, f 0.5
                    // gives +2 s, f 1 rests at ground. Every third piece uses the burnt palette.
                    double y = ay[i] - s * 2.0 * (1 - f) + Math.sin(f * Math.PI) * s * 3.0;
                    BlockDebris.tumble(i % 3 == 0 ? burnt.pick(i) : land.under(i), i, ax[i], y, az[i],
                            s, spin[i] + (1 - f) * 4, light);
                    break;
                }
                case 2: {
                    // thrown chunk arcs out to its landing point
                    double f = u(t / dur[i]);
                    double x = ax[i] + (bx[i] - ax[i]) * f, z = az[i] + (bz[i] - az[i]) * f;
                    // The arc peaks mid-flight at 3 + 6 s plus a quarter of the horizontal
                    // distance. Example: s 0.5, distance 20 gives 3 + 3 + 5 = 11.
                    double arc = Math.sin(f * Math.PI) * (3.0 + s * 6.0 + 0.25 * Math.hypot(bx[i] - ax[i], bz[i] - az[i]));
                    double y = ay[i] + (by[i] - ay[i]) * f + arc;
                    // Every fourth throw uses the land's surface block, the rest the block
                    // beneath.
                    BlockDebris.tumble(i % 4 == 0 ? land.surface(i) : land.under(i), i,
                            x, y, z, s, spin[i] + f * 7, light);
                    break;
                }
                case 3:
                    tree(d, i, t);
                    break;
                case 5: { // smoke column
                    smoke(d, i, t);
                    break;
                }
                case 6: { // crack — a dark scar opening along the ground
                    // The far end advances from a to b over 5 ticks.
                    double f = u(t / 5.0);
                    double w = s;
                    double ex = ax[i] + (bx[i] - ax[i]) * f, ez = az[i] + (bz[i] - az[i]) * f;
                    double ey = ay[i] + (by[i] - ay[i]) * f;
                    double dx = ex - ax[i], dz = ez - az[i];
                    double len = Math.sqrt(dx * dx + dz * dz);
                    // Skips cracks shorter than 0.05, which also keeps the normal below from
                    // dividing by nearly zero.
                    if (len < 0.05) {
                        break;
                    }
                    // Horizontal perpendicular scaled to the half-width; the far end narrows to
                    // 0.7 of it.
                    double nx = -dz / len * w, nz = dx / len * w;
                    d.quad(new Vec3(ax[i] + nx, ay[i] + 0.09, az[i] + nz),
                            new Vec3(ex + nx * 0.7, ey + 0.09, ez + nz * 0.7),
                            new Vec3(ex - nx * 0.7, ey + 0.09, ez - nz * 0.7),
                            new Vec3(ax[i] - nx, ay[i] + 0.09, az[i] - nz), 0x0E0C10, 1, 1, 1, 1);
                    break;
                }
                case 7: {
                    // sinkhole: a ground slab tips inward and sinks
                    double f = u(t / dur[i]);
                    // Tilt eases in as f squared, up to 0.9 rad at f 1.
                    double tip = 0.9 * f * f;
                    Vec3 out = new Vec3(dirx[i], 0, dirz[i]);
                    Vec3 sideV = new Vec3(-dirz[i], 0, dirx[i]);
                    // up and o2 are the vertical and outward axes turned by tip about the side
                    // axis, so the three axes stay perpendicular.
                    Vec3 up = new Vec3(dirx[i] * Math.sin(tip), Math.cos(tip), dirz[i] * Math.sin(tip));
                    Vec3 o2 = new Vec3(dirx[i] * Math.cos(tip), -Math.sin(tip), dirz[i] * Math.cos(tip));
                    double th = 0.6 * Math.sqrt(power);
                    // The centre drops by the slab thickness plus 1.4 s f², and slides back toward
                    // the blast by 0.5 s f against the outward direction.
                    Vec3 c = new Vec3(ax[i], ay[i] - th - f * f * s * 1.4, az[i])
                            .subtract(out.scale(f * s * 0.5));
                    BlockDebris.slab(land.surface(i), c, sideV.scale(s), up.scale(th), o2.scale(s * 0.6),
                            Math.max(1, s * 0.6), light);
                    break;
                }
            }
        }
        // the wave front: a ring of dirt rolling outward from each burst
        for (Hit k : hits) {
            float t = time - k.t;
            // The ring starts at 0.4 r and grows by speed each tick; it is skipped before the
            // strike and once past reach.
            double fr = k.r * 0.4 + t * k.speed;
            if (t < 0 || fr > k.reach) {
                continue;
            }
            // life falls from 1 at the start to 0 at reach, shrinking the cubes to half size.
            float life = 1f - (float) ((fr - k.r * 0.4) / (k.reach - k.r * 0.4));
            int m = Quality.count((int) Math.round(22 * k.weight));
            double hs = (1.2 + 0.5 * k.weight) * Math.sqrt(power) * (0.5 + 0.5 * life);
            for (int j = 0; j < m; j++) {
                // Cubes are spread evenly round the ring with a hashed nudge; the salt is the
                // strike tick.
                double a = (j + h(j, k.t)) / m * Math.PI * 2;
                double x = k.x + Math.cos(a) * fr, z = k.z + Math.sin(a) * fr;
                double y = k.y + hs * (0.6 + 0.8 * h(j, k.t + 1));
                // x and z are rounded to whole blocks.
                Mushroom.cube(d, Math.round(x), y, Math.round(z), hs, 0xA89478, 0x8A765E, 0x5E5040, light);
            }
        }
    }

    private void tree(Draw d, int i, float t) {
        double f = t < 0 ? 0 : u(t / dur[i]);
        // Fall eases in as f squared and stops at 0.97 of a right angle, about 87 degrees, short
        // of lying flat.
        double fall = f * f * Math.PI / 2 * 0.97; // tip angle
        double tall = size[i];
        double half = 0.42 * Math.sqrt(power);
        // lying trunk: a rigid log hinged at its base
        Vec3 base = new Vec3(ax[i], ay[i], az[i]);
        // up, sideV and k form the trunk's frame, tilted toward the outward direction about the
        // side axis.
        Vec3 up = new Vec3(dirx[i] * Math.sin(fall), Math.cos(fall), dirz[i] * Math.sin(fall));
        Vec3 sideV = new Vec3(-dirz[i], 0, dirx[i]);
        Vec3 k = new Vec3(dirx[i] * Math.cos(fall), -Math.sin(fall), dirz[i] * Math.cos(fall));
        Vec3 lift = new Vec3(0, half * Math.sin(fall), 0); // keep it above the ground as it tips
        BlockDebris.slab(land.log(i), base.add(lift).add(up.scale(tall)), sideV.scale(half),
                up.scale(tall), k.scale(half), 1, light);
        // The crown shows during the fall and for 30 ticks after, shrinking linearly to zero
        // across those ticks; below 0.1 it is skipped.
        if (t < dur[i] + 30) {
            double crown = (0.9 + 0.2 * tall) * (t <= dur[i] ? 1.0 : 1.0 - (t - dur[i]) / 30.0);
            if (crown > 0.1) {
                BlockDebris.slab(land.leaves(i), base.add(lift).add(up.scale(tall * 2 + crown * 0.6)),
                        sideV.scale(crown), up.scale(crown), k.scale(crown), 1, light);
            }
        }
    }

    private void smoke(Draw d, int i, float t) {
        double s = size[i];
        int puffs = 8;
        for (int p = 0; p < puffs; p++) {
            // Each puff cycles through phase 0 to 1 about every 55.6 ticks (1 / 0.018), offset by
            // 1/8 from the next and by h(i, 7) per column, so the column stays filled.
            double ph = ((t * 0.018 + (double) p / puffs + h(i, 7)) % 1.0);
            // Column height ramps in over 40 ticks and puff size over 10 ticks; puffs under 0.08
            // are skipped.
            double rise = Math.min(1, t / 40.0);
            double y = ay[i] + 1 + ph * (12 + 12 * s) * Math.sqrt(power) * rise;
            double hs = s * (0.4 + 1.2 * ph) * Math.min(1, t / 10.0) * Math.sqrt(power);
            if (hs < 0.08) {
                continue;
            }
            // Drift grows with phase squared and runs 0.6 as far along z as along x, so higher
            // puffs lean one way.
            double drift = ph * ph * 6 * Math.sqrt(power);
            // Puffs below phase 0.3 use the first colour set, higher ones the second.
            int top = ph < 0.3 ? 0x5A5654 : 0x6E6C70;
            int lit = ph < 0.3 ? 0x484442 : 0x5A585C;
            int low = ph < 0.3 ? 0x2A2628 : 0x3C3A3E;
            Mushroom.cube(d, Math.round(ax[i] + drift), Math.round(y), Math.round(az[i] + drift * 0.6),
                    hs, top, lit, low, light);
        }
    }

    /**
     * Glow pass: glow under scorch marks, smouldering trunks, fires, lit
     * cracks and the crater embers, thinned by Quality.
     */
    void glow(Draw d, float time) {
        if (!laid) {
            return;
        }
        // Same try/finally pairing as solid().
        Quality.heavy(THIN, THIN);
        try {
            glowPieces(d, time);
        } finally {
            Quality.light();
        }
    }

    private void glowPieces(Draw d, float time) {
        // Only kinds 0, 3, 4, 6 and 8 glow; every other kind falls through the switch.
        for (int i = 0; i < n; i++) {
            float t = time - t0[i];
            if (t < 0 || time >= tEnd[i] || !Quality.keep(i)) {
                continue;
            }
            double s = size[i];
            switch (type[i]) {
                case 0: { // glow under a scorch mark, fading over time
                    // Only every fifth scorch index gets a glow sheet.
                    if (i % 5 != 0) {
                        break; // thin the sheets (keyed to the piece)
                    }
                    // Alpha starts at 0.55 and fades linearly, floored at 0.25 of that from t 150
                    // on.
                    float a = (float) (0.55 * Math.max(0.25, 1 - t / 200.0));
                    // Unlike the solid tile, the glow square is axis-aligned and half the tile's
                    // size.
                    double e = s * 0.5;
                    double y = ay[i] + 0.1;
                    d.quad(new Vec3(ax[i] - e, y, az[i] - e), new Vec3(ax[i] + e, y, az[i] - e),
                            new Vec3(ax[i] + e, y, az[i] + e), new Vec3(ax[i] - e, y, az[i] + e),
                            0xFF4A08, a, a, a, a);
                    break;
                }
                case 3: { // a fallen trunk smoulders along its length
                    // Smouldering starts only once the fall has finished.
                    if (t < dur[i]) {
                        break;
                    }
                    double tall = s;
                    double fl = 0.7 + 0.3 * Math.sin(time * 0.8 + i);
                    for (int q = 0; q < 3; q++) {
                        // Three cubes at 1/3, 1 and 5/3 of the height along the fall direction.
                        double u = (q + 0.5) / 3.0 * tall * 2;
                        // fl flickers between 0.4 and 1; the size also decays to a floor of 0.4 at
                        // 300 ticks after the fall.
                        double hs = 0.45 * Math.sqrt(power) * fl
                                * Math.max(0.4, 1 - (t - dur[i]) / 500.0);
                        MultiverseFx.cube(d, ax[i] + dirx[i] * u, ay[i] + 0.9 * Math.sqrt(power) + hs,
                                az[i] + dirz[i] * u, hs, 0xFF6A18, 0.5f);
                    }
                    break;
                }
                case 4: { // fires: a flickering stack that slowly dies down
                    // Ramps up over 4 ticks, then fades linearly, floored at 0.35 from t 260.
                    double life = Math.max(0.35, 1 - t / 400.0) * u(t / 4.0);
                    double fl = 0.75 + 0.25 * Math.sin(time * 0.9 + i * 1.7);
                    double hs = s * life * fl;
                    MultiverseFx.cube(d, ax[i], ay[i] + hs, az[i], hs, 0xFF7A20, 0.55f);
                    // Even indices add a smaller cube at 2.6 times the height, its alpha following
                    // the flicker.
                    if (i % 2 == 0) {
                        MultiverseFx.cube(d, ax[i], ay[i] + hs * 2.6, az[i], hs * 0.6, 0xFFD050,
                                0.45f * (float) fl);
                    }
                    break;
                }
                case 6: { // the lit crack, cooling over time
                    double f = u(t / 5.0);
                    double ex = ax[i] + (bx[i] - ax[i]) * f, ez = az[i] + (bz[i] - az[i]) * f;
                    double ey = ay[i] + (by[i] - ay[i]) * f;
                    double dx = ex - ax[i], dz = ez - az[i];
                    double len = Math.sqrt(dx * dx + dz * dz);
                    if (len < 0.05) {
                        break;
                    }
                    // 0.45 of the crack width with no taper at the far end, drawn 0.03 above the
                    // scar from solid().
                    double w = s * 0.45;
                    double nx = -dz / len * w, nz = dx / len * w;
                    // Alpha starts at 1 and settles at 0.35 after 120 ticks.
                    float a = (float) (0.35 + 0.65 * Math.max(0, 1 - t / 120.0));
                    d.quad(new Vec3(ax[i] + nx, ay[i] + 0.12, az[i] + nz),
                            new Vec3(ex + nx, ey + 0.12, ez + nz),
                            new Vec3(ex - nx, ey + 0.12, ez - nz),
                            new Vec3(ax[i] - nx, ay[i] + 0.12, az[i] - nz), 0xFF5A10, a, a, a, a);
                    break;
                }
                case 8: { // live coals in the crater bowl
                    // Alpha floors at 0.3 of full from t 210 and flickers between 0.7 and 1 times.
                    float a = (float) (0.6 * Math.max(0.3, 1 - t / 300.0)
                            * (0.7 + 0.3 * Math.sin(time * 0.5 + i)));
                    MultiverseFx.cube(d, ax[i], ay[i], az[i], s, 0xFF5A14, a);
                    break;
                }
            }
        }
    }

}
