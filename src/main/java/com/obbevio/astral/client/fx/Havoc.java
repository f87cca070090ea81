package com.obbevio.astral.client.fx;

import com.obbevio.astral.Ground;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BlockLook;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.strike.HavocJobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BiPredicate;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Ground destruction around a strike: debris thrown out of each crater, peeled surface,
 *  tilted slabs at the rim, dust, smoke columns, glowing cracks, fires, scorch sheets, and
 *  trees and houses knocked down as each hit's front reaches them. Everything is derived
 *  from seeds and the shared clock; ground heights are sampled once and cached. */
final class Havoc {

    final class Hit {
        final float t;
        final Vec3 c;
        final double crater, scorch, flat;
        final long salt;
        final int index;
        float dur;
        /** How far debris is thrown from the centre. */
        double toss;
        /** Scales the arc height of thrown debris. */
        double height = 1.0;
        /** Per-category piece counts for this hit, scaled by the crater size and capped. */
        int debris, peel, slabs, cracks, fires, smoke, dust;

        Hit(float t, Vec3 c, double crater, double scorch, int cracks, long salt, int index) {
            this.t = t;
            this.c = c;
            this.crater = crater;
            this.scorch = scorch;
            // This is the outer edge of the front; nothing beyond 1.25 times the scorch radius is
            // ever reached.
            this.flat = scorch * 1.25;
            this.cracks = cracks;
            this.salt = salt;
            this.index = index;
            // Reads power from the enclosing Havoc. With crater = 12 * power, k = 1 and the counts
            // below come to 140 debris, 110 peel, 18 slabs, 42 fires, 4 smoke columns and 40 dust
            // puffs. Each cap takes hold somewhere between k = 2.1 and k = 2.5.
            double k = Math.sqrt(crater / (12.0 * power));    // 1.0 = a reference crater
            // For example, a crater of 20 gives 22 + 14 = 36 ticks.
            this.dur = (float)(22 + crater * 0.7);             // time for the front to cross the field
            this.toss = scorch * 1.05;
            this.debris = (int)Math.min(240, 50 + 90 * k);
            this.peel = (int)Math.min(200, 40 + 70 * k);
            this.slabs = (int)Math.min(34, 6 + 12 * k);
            this.fires = (int)Math.min(72, 18 + 24 * k);
            this.smoke = (int)Math.min(7, 2 + 2 * k);
            this.dust = (int)Math.min(64, 24 + 16 * k);
        }

        /** When this hit's front reaches 2D distance d: the hit time inside the crater,
         *  {@link Float#MAX_VALUE} beyond the flattened field, otherwise the front's
         *  decelerating crossing. */
        float arrive(double d) {
            if (d <= crater) return t;
            if (d >= flat) return Float.MAX_VALUE;
            // This is the inverse of the easing in front(). With x = (d - crater) / (flat -
            // crater), f = 1 - sqrt(1 - x). Halfway across the ring, x = 0.5 gives f ≈ 0.293, and
            // front(0.293 * dur) returns that same halfway radius. The early returns keep 1 - x
            // inside (0, 1).
            double f = 1 - Math.sqrt(1 - (d - crater) / (flat - crater));
            return t + (float)f * dur;
        }

        /** The front's radius tt ticks after the hit, eased the same way {@link #arrive} is. */
        double front(float tt) {
            double f = Math.min(1, Math.max(0, tt / dur));
            // Ease-out 1 - (1 - f)²: fast at the rim, slowing to a stop at flat once tt reaches
            // dur. arrive() must stay its exact inverse, or things would be hit before or after
            // the front passes them.
            return crater + (flat - crater) * (1 - (1 - f) * (1 - f));
        }

        /** Per-category ground height caches; NaN marks a sample not taken yet. */
        private double[] debrisY, peelY, slabY, fireY, crackY;

        /**
         * Sized to the category's full count. Asking for more replaces the array, and every sample
         * is taken again.
         */
        private double[] cache(double[] a, int n) {
            if (a == null || a.length < n) {
                a = new double[n];
                Arrays.fill(a, Double.NaN);
            }
            return a;
        }
    }

    private static final Random RND = new Random();

    private static final int[] DUST = Toon.DUST;
    private static final int[] SMOKE = { 0x3E3833, 0x524A43, 0x645A50, 0x48413B, 0x766C62 };
    /** Scorch colors outside the crater rim. */
    private static final int[] SCAR = { 0x1E1A18, 0x2C2826, 0x4A3628, 0x3A3A3E, 0x161210, 0x5A4030, 0x262220 };

    private final Vec3 target;
    private final double power;
    private final long seed;
    private final float end;
    private final List<Hit> hits = new ArrayList<>();
    private ClientLevel level;

    // grove
    private int trees;
    private double[] tx, tz, ty, th, tFall, tdx, tdz;
    private boolean[] tVapor;

    // houses
    private int huts;
    private double[] hx, hz, hy, hFall, hdx, hdz, hStrength;
    // block looks for the houses, resolved on first draw
    private BlockLook cobble, planks, logs, roof;

    /** Asked of each candidate tree or house spot: true rejects the spot and another
        one is tried, up to eight times. */
    BiPredicate<Double, Double> keepOut;

    private double px, py, pz, spin;
    private boolean landed;

    Havoc(Vec3 target, double power, long seed, float end) {
        this.target = target;
        this.power = power;
        this.seed = seed;
        this.end = end;
    }

    Hit hit(float t, Vec3 c, double crater, double scorch, int cracks, long salt) {
        Hit h = new Hit(t, c, crater, scorch, cracks, salt, hits.size());
        hits.add(h);
        return h;
    }

    /* sampling: the loaded level when there is one, the fallback height otherwise */

    private double floor(double x, double z, double fallback) {
        if (level == null) return fallback;
        return Ground.near(level, x, z, fallback, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
    }

    private double cached(double[] a, int i, double x, double z, double fallback) {
        // Each spot asks the level once and keeps the answer. That includes the fallback if no
        // level was loaded when it was first asked.
        if (Double.isNaN(a[i])) a[i] = floor(x, z, fallback);
        return a[i];
    }

    /** True when the point lies within r of the camera; such pieces are skipped so they
        do not fill the view. */
    private static boolean nearCam(Draw d, double x, double y, double z, double r) {
        double dx = d.cam.x - x, dy = d.cam.y - y, dz = d.cam.z - z;
        return dx * dx + dy * dy + dz * dz < r * r;
    }

    /** Clamped smoothstep. */
    private static double smooth(double f) {
        f = f < 0 ? 0 : Math.min(1, f);
        return f * f * (3 - 2 * f);
    }

    /** Places n trees in the ring rIn..rOut and m houses in the ring mIn..mOut around the
     *  target, from the seed, and works out when and in which direction each is knocked over. */
    void grove(int n, double rIn, double rOut, int m, double mIn, double mOut) {
        // A private Random built from the seed, so the same seed always lays out the same grove.
        Random rnd = new Random(seed * 7L + 3L);
        trees = n;
        tx = new double[n]; tz = new double[n]; ty = new double[n];
        th = new double[n]; tFall = new double[n]; tdx = new double[n]; tdz = new double[n];
        tVapor = new boolean[n];
        for (int i = 0; i < n; i++) {
            for (int tries = 0; tries < 8; tries++) {    // avoid spots rejected by keepOut
                double a = rnd.nextDouble() * Math.PI * 2;
                // sqrt spreads the trees evenly over the ring's area.
                double r = rIn + (rOut - rIn) * Math.sqrt(rnd.nextDouble());
                tx[i] = target.x + Math.cos(a) * r;
                tz[i] = target.z + Math.sin(a) * r;
                // If all eight tries are rejected, the last candidate is kept anyway.
                if (keepOut == null || !keepOut.test(tx[i], tz[i])) break;
            }
            ty[i] = Double.NaN;
            th[i] = 4 + rnd.nextInt(4);    // 4..7 blocks tall
            // knock() reads the hits list as it stands now, so hits added after grove() do not
            // topple anything placed here.
            knock(tx[i], tz[i], i, true);
        }
        huts = m;
        hx = new double[m]; hz = new double[m]; hy = new double[m];
        hFall = new double[m]; hdx = new double[m]; hdz = new double[m]; hStrength = new double[m];
        for (int i = 0; i < m; i++) {
            for (int tries = 0; tries < 8; tries++) {
                // Each house gets its own sector of 2π / m and is placed at 0.3 to 0.7 of it. Each
                // retry shifts the angle by a further 0.13 of a sector.
                double a = (i + 0.3 + rnd.nextDouble() * 0.4 + tries * 0.13)
                         * Math.PI * 2 / Math.max(1, m);
                double r = mIn + (mOut - mIn) * rnd.nextDouble();
                // Snapped to whole blocks.
                hx[i] = Math.floor(target.x + Math.cos(a) * r);
                hz[i] = Math.floor(target.z + Math.sin(a) * r);
                if (keepOut == null || !keepOut.test(hx[i], hz[i])) break;
            }
            hy[i] = Double.NaN;
            knock(hx[i], hz[i], i, false);
        }
    }

    private void knock(double x, double z, int i, boolean tree) {
        // With no hits at all, best stays Double.MAX_VALUE and the direction stays +x.
        double best = Double.MAX_VALUE, dx = 1, dz = 0, strength = 0;
        boolean vapor = false;
        for (Hit h : hits) {
            double ox = x - h.c.x, oz = z - h.c.z;
            double d = Math.sqrt(ox * ox + oz * oz);
            float a = h.arrive(d);
            // The comparison is strict, so on equal arrival times the earlier-added hit decides.
            if (a < best) {
                best = a;
                // Directly over a centre there is no outward direction, so +x is used.
                dx = d < 1e-3 ? 1 : ox / d;
                dz = d < 1e-3 ? 0 : oz / d;
                vapor = d < h.crater * 1.1;
                // Runs from 1 at the centre down to 0 at the hit's flat radius; only houses use
                // it.
                strength = 1 - Math.min(1, d / h.flat);
            }
        }
        // out of reach of every front, the fall time stays huge and the thing keeps standing
        if (tree) {
            tFall[i] = best; tdx[i] = dx; tdz[i] = dz; tVapor[i] = vapor;
        } else {
            hFall[i] = best; hdx[i] = dx; hdz[i] = dz; hStrength[i] = strength;
        }
    }

    void render(Draw d, float time, ClientLevel level, boolean film, Vec3 light, BlockDebris.Palette earth) {
        this.level = level;
        boolean any = false;
        // Drawing starts one tick before the first hit.
        for (Hit h : hits) any |= time >= h.t - 1f;
        // Trees and houses are drawn only in film mode.
        boolean stands = film && (trees > 0 || huts > 0);
        if (!any && !stands) return;

        // Outside film mode the particle counts are cut to 55%.
        double detail = film ? 1.0 : 0.55;

        // scorch sheets only without a level
        if (level == null && any) {
            d.begin(Draw.Mode.SOLID, true);
            for (Hit h : hits) if (time >= h.t && !covered(h, time)) scar(d, h, time - h.t);
            d.end();
        }

        d.begin(Draw.Mode.SOLID, true);
        if (stands) {
            grove(d, time, light, earth);
            houses(d, time, light);
        }
        for (Hit h : hits) {
            float tt = time - h.t;
            if (tt < 0) continue;
            debris(d, h, tt, time, light, earth, detail);
            peel(d, h, tt, time, light, earth, detail);
            slabs(d, h, tt, time, light, earth);
            dust(d, h, tt, light, detail);
            smoke(d, h, tt, time, light, detail);
        }
        d.end();

        // the additive pass: glowing cracks, then fire
        if (any) {
            d.begin(Draw.Mode.ADD, true);
            for (Hit h : hits) {
                float tt = time - h.t;
                if (tt < 0) continue;
                cracks(d, h, tt, time);
                fires(d, h, tt, time, detail);
            }
            d.end();
        }
    }

    /** True when another hit, no later and with at least as large a scorch, fully contains
     *  this one's scorch disc and its own front has finished. */
    private boolean covered(Hit h, float time) {
        for (Hit o : hits) {
            if (o == h || o.t > h.t || o.scorch < h.scorch) continue;
            double dx = o.c.x - h.c.x, dz = o.c.z - h.c.z;
            // The containment test allows one block of slack. For example, o.scorch 40, h.scorch
            // 20 and centres 20 apart just fits. The hit is skipped only once o's front is done,
            // so h's sheet stays visible while o is still spreading.
            if (Math.sqrt(dx * dx + dz * dz) + h.scorch <= o.scorch + 1 && time - o.t > o.dur)
                return true;
        }
        return false;
    }

    /** Eases from 0 to 1 over the last 40 ticks before the end. */
    private double sink(float time) {
        // Stays at 0 until 40 ticks before end and reaches 1 at end. It pushes landed pieces,
        // fallen trees and house blocks into the ground.
        return smooth((time - (end - 40)) / 40.0);
    }

    /** Where a thing launched at (sx,sy,sz) sits tt ticks later, landing at (lx,ly,lz) after a
        flight that adds an arc of height h over the straight line. After touchdown it makes
        small fading bounces for 10 ticks, then rests. */
    private void fly(float tt, double sx, double sy, double sz, double lx, double ly, double lz,
                     double h, double spinRate) {
        // This is the time to drop from height h under GRAVITY, doubled for the climb. For
        // example, h = 4 gives about 17 ticks. Arcs below 0.5 are timed as 0.5. flightOf() repeats
        // this formula, and the fade timers rely on the two agreeing.
        double flight = 2 * Math.sqrt(2 * Math.max(0.5, h) / GRAVITY);
        double f = tt / flight;
        if (f < 1) {
            px = sx + (lx - sx) * f;
            pz = sz + (lz - sz) * f;
            // The 4 h f (1 - f) term adds exactly h at mid-flight and nothing at either end.
            py = sy + (ly - sy) * f + 4 * h * f * (1 - f);
            spin = tt * spinRate;
            landed = false;
        } else {
            double after = tt - flight;
            px = lx;
            pz = lz;
            // Bounces reach 5% of h and fade linearly to nothing by 10 ticks after touchdown.
            py = ly + (after < 10 ? h * 0.05 * Math.abs(Math.sin(after * 0.6)) * (1 - after / 10) : 0);
            // Spin continues from its touchdown angle at 15% of the rate and freezes after 10
            // ticks, so the angle never jumps.
            spin = flight * spinRate + Math.min(after, 10) * spinRate * 0.15;
            landed = true;
        }
    }

    private static final double GRAVITY = 0.11;

    /** Flight time of an arc of height h, matching fly(). */
    private static double flightOf(double h) {
        return 2 * Math.sqrt(2 * Math.max(0.5, h) / GRAVITY);
    }

    /* debris: radial fans out of the crater */

    private void debris(Draw d, Hit h, float tt, float time, Vec3 light, BlockDebris.Palette earth,
                        double detail) {
        int n = (int)(Quality.count(h.debris) * detail);
        h.debrisY = h.cache(h.debrisY, h.debris);
        Random rnd = RND;
        // Reseeding the shared Random at the top of the category gives every piece the same draws
        // on every frame, so pieces keep their paths without any stored state. Every draw for
        // piece i comes before the piece can be skipped. Moving a draw below a continue would
        // shift the numbers of every later piece.
        rnd.setSeed(h.salt * 131 + 17);
        double down = sink(time);
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double u = rnd.nextDouble(), up = rnd.nextDouble(), s = rnd.nextDouble();
            double delay = rnd.nextDouble();
            // Every 11th piece (0, 11, 22, ...) is a larger chunk.
            boolean chunk = i % 11 == 0;
            double start = h.crater * 0.6 * Math.sqrt(u);
            // Landing distance runs from just past the crater out to toss. The power skews pieces
            // toward the rim, and chunks more so.
            double reach = h.crater * 1.02 + (h.toss - h.crater) * Math.pow(rnd.nextDouble(), chunk ? 2.2 : 1.5);
            double sx = h.c.x + Math.cos(a) * start, sz = h.c.z + Math.sin(a) * start;
            double lx = h.c.x + Math.cos(a) * reach, lz = h.c.z + Math.sin(a) * reach;
            double peak = (0.25 + 0.75 * up) * reach * (chunk ? 0.45 : 0.7) * h.height + 3;
            double half = chunk ? (0.9 + 0.9 * s) * Math.sqrt(power) * Math.min(1.6, Math.sqrt(h.crater / 14.0))
                                : (0.45 + 0.55 * s) * Math.sqrt(power);
            // Launches are spread over the first 4 ticks.
            float t = tt - (float)(delay * 4.0);
            if (t < 0) continue;
            double ly = cached(h.debrisY, i, lx, lz, h.c.y) + half * 0.8;
            fly(t, sx, h.c.y + 1.0, sz, lx, ly, lz, peak, chunk ? 0.08 : 0.22);
            // two thirds of the small pieces sink away a while after landing; everything
            // sinks once the end approaches
            double gone = landed && !chunk && i % 3 != 0
                ? smooth((t - flightOf(peak) - 50) / 30) : 0;
            if (gone >= 1) continue;
            // Lowering by 2.4 half-sizes, which is 1.2 full sizes, buries the piece completely.
            if (landed) py -= Math.max(down, gone) * half * 2.4;
            if (!nearCam(d, px, py, pz, half * 6 + 2)) BlockDebris.tumble(chunk ? earth.under(i) : earth.pick(i),
                i, px, py, pz, half, spin, light);
        }
    }

    /* peel: surface blocks thrown outward as the front passes */

    private void peel(Draw d, Hit h, float tt, float time, Vec3 light, BlockDebris.Palette earth,
                      double detail) {
        int n = (int)(Quality.count(h.peel) * detail);
        h.peelY = h.cache(h.peelY, h.peel);
        Random rnd = RND;
        rnd.setSeed(h.salt * 137 + 29);
        double down = sink(time);
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double u = rnd.nextDouble(), s = rnd.nextDouble(), hop = rnd.nextDouble();
            // sqrt spreads the pieces evenly over the ring's area
            double rr = h.crater + (h.flat * 0.92 - h.crater) * Math.sqrt(u);
            // Timing starts when the front reaches rr, not at the hit. rr stops at 0.92 of flat,
            // so the arrival time is always finite.
            float t = time - h.arrive(rr);
            if (t < 0) continue;            // nothing moves before the front arrives
            // weaker the farther out
            double strength = 1 - (rr - h.crater) / (h.flat - h.crater);
            double out = 2 + (6 + 14 * hop) * strength * Math.sqrt(power);
            double peak = 1.2 + (2 + 6 * hop) * strength * Math.sqrt(power);
            double half = (0.32 + 0.3 * s) * Math.sqrt(power);
            double sx = h.c.x + Math.cos(a) * rr, sz = h.c.z + Math.sin(a) * rr;
            double lx = h.c.x + Math.cos(a) * (rr + out), lz = h.c.z + Math.sin(a) * (rr + out);
            double gy = cached(h.peelY, i, sx, sz, h.c.y);
            fly(t, sx, gy + 0.4, sz, lx, gy + half * 0.8, lz, peak, 0.3);
            double gone = landed && i % 3 != 0 ? smooth((t - flightOf(peak) - 40) / 30) : 0;
            if (gone >= 1) continue;
            if (landed) py -= Math.max(down, gone) * half * 2.4;
            if (nearCam(d, px, py, pz, half * 6 + 1.5)) continue;
            // Index offsets keep the categories apart: debris uses i, peel i + 7000, canopy i +
            // 9000, trunk i + 9500, and house blocks b + 131 i.
            BlockDebris.tumble(earth.surface(i), i + 7000, px, py, pz, half, spin, light);
        }
    }

    /* slabs: large flat pieces of ground tilting up at the rim or caving into the crater */

    private void slabs(Draw d, Hit h, float tt, float time, Vec3 light, BlockDebris.Palette earth) {
        int n = Quality.count(h.slabs);
        h.slabY = h.cache(h.slabY, h.slabs);
        Random rnd = RND;
        rnd.setSeed(h.salt * 139 + 31);
        // With crater = 14 * power this comes to sqrt(power), and the size factor is capped at
        // 1.8.
        double k = Math.sqrt(power) * Math.min(1.8, Math.sqrt(h.crater / (14.0 * power)));
        for (int i = 0; i < n; i++) {
            // Slabs sit in equal sectors, each jittered by up to 0.7 of a sector.
            double a = (i + rnd.nextDouble() * 0.7) * Math.PI * 2 / n;
            double u = rnd.nextDouble(), s1 = rnd.nextDouble(), s2 = rnd.nextDouble(), s3 = rnd.nextDouble();
            // 1 in 3 slabs slides into the crater instead
            boolean cave = i % 3 == 0;
            double w = (3 + 4 * s1) * k, dep = (3 + 3 * s2) * k, thick = (1.2 + 1.2 * s3) * k;
            // Caving slabs start inside the rim at 0.86 to 0.94 of the crater. Rim slabs sit at
            // 1.05 to 1.85 of it, plus half their depth.
            double rr = cave ? h.crater * (0.86 + 0.08 * u)
                             : h.crater * (1.05 + 0.8 * u) + dep * 0.5;
            float t = time - h.arrive(rr);
            if (t < 0) continue;            // the rim does not move before the front reaches it
            double ux = Math.cos(a), uz = Math.sin(a);
            double gy = cached(h.slabY, i, h.c.x + ux * rr, h.c.z + uz * rr, h.c.y);
            // tilts up over 9 ticks, overshooting slightly before settling
            double f = Math.min(1, t / 9.0);
            // Dividing by sin(0.62π), the value at f = 1, makes st end at exactly 1 where the
            // other branch takes over. Before that it peaks near f = 0.81 at about 1.075, which is
            // the overshoot.
            double st = f < 1 ? Math.sin(f * Math.PI * 0.62) / Math.sin(Math.PI * 2 * 0.31) : 1;
            double tilt = (cave ? 0.5 + 0.5 * s1 : 0.35 + 0.75 * u) * st;
            double sgn = cave ? -1 : 1;
            // Caving slabs sink 2.2 thicknesses over 14 ticks. Rim slabs lift briefly and are back
            // down when f reaches 1.
            double drop = cave ? -thick * 2.2 * smooth(t / 14.0) : thick * 0.15 * Math.sin(f * Math.PI);
            double ct = Math.cos(tilt), st2 = Math.sin(tilt);
            double ex = -ux * ct, ey = sgn * st2, ez = -uz * ct;     // edge direction, pointing back toward the centre
            double nx = sgn * ux * st2, ny = ct, nz = sgn * uz * st2;   // face normal
            // rotates about its outer edge
            double edge = rr + dep * 0.5;
            double ox = h.c.x + ux * edge, oz = h.c.z + uz * edge;
            double cx = ox + ex * dep * 0.5 - nx * thick * 0.25;
            double cy = gy + drop + ey * dep * 0.5 - ny * thick * 0.25;
            double cz = oz + ez * dep * 0.5 - nz * thick * 0.25;
            Vec3 across = new Vec3(-uz * w * 0.5, 0, ux * w * 0.5);
            Vec3 upV = new Vec3(nx * thick * 0.5, ny * thick * 0.5, nz * thick * 0.5);
            Vec3 along = new Vec3(ex * dep * 0.5, ey * dep * 0.5, ez * dep * 0.5);
            double tile = Math.max(1.0, Math.min(w, dep) / 2.2);
            if (nearCam(d, cx, cy, cz, Math.max(w, dep) * 1.3 + 2)) continue;
            BlockDebris.slab(earth.surface(i + 300), new Vec3(cx, cy, cz), across, upV, along, tile, light);
        }
    }

    /* dust: a ring of puffs riding just behind the front */

    private void dust(Draw d, Hit h, float tt, Vec3 light, double detail) {
        float dur = h.dur * 1.7f;                 // dust outlasts the front
        if (tt > dur) return;
        // There are always at least 8 puffs, whatever the quality.
        int n = Math.max(8, (int)(Quality.count(h.dust) * detail));
        Random rnd = RND;
        rnd.setSeed(h.salt * 149 + 37);
        double f = tt / dur;
        // Dust stays at full strength until 45% of its life, then eases out to nothing.
        double fade = 1 - smooth((f - 0.45) / 0.55);
        double size = Math.sqrt(power) * (1.6 + Math.min(4.0, h.crater / (8.0 * power)));
        for (int i = 0; i < n; i++) {
            double a = (i + rnd.nextDouble() * 0.8) * Math.PI * 2 / n;
            double lag = rnd.nextDouble() * 0.16, s = rnd.nextDouble(), up = rnd.nextDouble();
            // Puffs are placed where the front will be 15% further on in time, then pulled in by
            // up to 16%.
            double r = h.front(tt * 1.15f) * (1 - lag);
            double half = size * (0.6 + 0.7 * s) * (0.5 + 0.5 * smooth(f * 5)) * fade;
            if (half < 0.15) continue;
            double x = h.c.x + Math.cos(a) * r, z = h.c.z + Math.sin(a) * r;
            double y = h.c.y + half * 0.7 + up * size * 1.4 * smooth(f * 3);
            if (nearCam(d, x, y, z, half * 5 + 2)) continue;
            Vec3 c = new Vec3(x, y, z);
            Vec3 n1 = new Vec3(Math.cos(a + i), 0, Math.sin(a + i));   // each puff turned differently
            d.box(c, n1.scale(half), Draw.UP.scale(half * 0.8), new Vec3(-n1.z, 0, n1.x).scale(half),
                DUST[i % DUST.length], light);
        }
    }

    /* smoke: columns of puffs rising and leaning the same way, fading out at the end */

    private void smoke(Draw d, Hit h, float tt, float time, Vec3 light, double detail) {
        float life = end - h.t;
        if (tt > life) return;
        int cols = Math.max(2, (int)Math.round(Quality.count(h.smoke) * detail));
        Random rnd = RND;
        rnd.setSeed(h.salt * 151 + 41);
        double rise = smooth(tt / 50.0);
        // Fades out over the last 30 ticks before end.
        double fade = 1 - smooth((tt - (life - 30)) / 30.0);
        double tall = Math.min(90, 26 + h.crater * 1.1) * Math.sqrt(power);
        double w = Math.sqrt(power) * (1.1 + Math.min(2.0, h.crater / (14.0 * power)));
        for (int j = 0; j < cols; j++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double rr = h.crater * 0.7 + (h.scorch * 0.75 - h.crater * 0.7) * rnd.nextDouble();
            double bx = h.c.x + Math.cos(a) * rr;
            double bz = h.c.z + Math.sin(a) * rr;
            double start = rnd.nextDouble() * 20;   // columns start at staggered times
            if (tt < start) continue;
            int puffs = 7;
            for (int k = 0; k < puffs; k++) {
                // Each puff climbs from base to top in 125 ticks (1 / 0.008) and then starts
                // again. k / puffs spaces the seven puffs evenly up the column.
                double u = ((tt - start) * 0.008 + k / (double)puffs) % 1.0;
                double hgt = tall * u * rise;
                // Puffs shrink to nothing over the top 15%, so the wrap back to the base is never
                // seen.
                double half = w * (0.55 + 1.3 * u) * fade * (u > 0.85 ? (1 - u) / 0.15 : 1);
                if (half < 0.2) continue;
                // the lean depends only on height, so all columns drift alike
                Vec3 center = new Vec3(bx + hgt * 0.3, h.c.y + hgt + half, bz + hgt * 0.12);
                if (center.distanceToSqr(d.cam) < half * half * 36 + 16) continue; // too close to the camera
                double turn = k * 0.7 + j;
                Vec3 axis = new Vec3(Math.cos(turn), 0, Math.sin(turn));
                d.box(center, axis.scale(half), Draw.UP.scale(half),
                    new Vec3(-axis.z, 0, axis.x).scale(half), SMOKE[(k + j) % SMOKE.length], light);
            }
        }
    }

    /* cracks: glowing fractures opening outward from the rim */

    private void cracks(Draw d, Hit h, float tt, float time) {
        if (h.cracks <= 0) return;
        double open = smooth(tt / 16.0);
        // The glow dims to 40% over about 140 ticks and fades out completely in the last 30 ticks
        // before end.
        float a = (float)((1 - 0.6 * smooth(tt / 140.0)) * (1 - smooth((time - (end - 30)) / 30.0)));
        if (a < 0.02f || open <= 0) return;
        int segs = 6;
        // Holds segs + 1 height samples per crack, stored at i * (segs + 1) + s.
        h.crackY = h.cache(h.crackY, h.cracks * (segs + 1));
        double w = Math.max(2.0, h.crater * 0.09) * 1.3;
        for (int i = 0; i < h.cracks; i++) {
            double[] k = HavocJobs.crack(h.salt, i, h.cracks, h.crater, h.scorch);
            double ang = k[0], bend = k[1], len = k[2];
            double r0 = h.crater * 0.92;
            double reach = r0 + (len - r0) * open;
            double lx = 0, lz = 0, ly = 0;
            for (int s = 0; s <= segs; s++) {
                double f = s / (double)segs;
                double r = r0 + (len - r0) * f;
                // The crack grows in whole segments, because a point is drawn only once reach has
                // passed it.
                if (r > reach + 1e-6) break;
                // Jitter goes only on inner points, so both ends stay on the bent centre line.
                double an = ang + bend * f * f + (s > 0 && s < segs ? (hash(h.salt, i, s) - 0.5) * 0.12 : 0);
                double x = h.c.x + Math.cos(an) * r, z = h.c.z + Math.sin(an) * r;
                // Without a level, cracks lift 0.4 to clear the scorch sheets, which sit 0.2 plus
                // 0.03 per hit index above the centre.
                double y = cached(h.crackY, i * (segs + 1) + s, x, z, h.c.y) + (level == null ? 0.4 : 0.12);
                if (s > 0) {
                    double taper = 1 - 0.7 * f;
                    double dx = x - lx, dz = z - lz;
                    double l = Math.sqrt(dx * dx + dz * dz);
                    if (l > 1e-4) {
                        double qx = -dz / l, qz = dx / l;
                        // A wide dim strip goes under a narrow bright one, raised 0.02 so the two
                        // do not flicker against each other.
                        strip(d, lx, ly, lz, x, y, z, qx, qz, w * 1.5 * taper, 0xFF3A08, 0.45f * a);
                        strip(d, lx, ly + 0.02, lz, x, y + 0.02, z, qx, qz, w * 0.5 * taper, 0xFFB040, 0.9f * a);
                    }
                }
                lx = x; ly = y; lz = z;
            }
        }
    }

    /** One flat quad from a to b, half wide on each side along (qx, qz). */
    private static void strip(Draw d, double ax, double ay, double az, double bx, double by, double bz,
                              double qx, double qz, double half, int rgb, float alpha) {
        float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        d.vertex(ax + qx * half, ay, az + qz * half, r, g, b, alpha);
        d.vertex(bx + qx * half, by, bz + qz * half, r, g, b, alpha);
        d.vertex(bx - qx * half, by, bz - qz * half, r, g, b, alpha);
        d.vertex(ax - qx * half, ay, az - qz * half, r, g, b, alpha);
    }

    /** Deterministic value in [0, 1) from the three inputs. */
    private static double hash(long s, int i, int j) {
        long x = s * 0x9E3779B97F4A7C15L ^ i * 0xC2B2AE3D27D4EB4FL ^ j * 0x165667B19E3779F9L;
        x ^= x >>> 29; x *= 0xBF58476D1CE4E5B9L; x ^= x >>> 32;
        // The top 53 bits times 2^-53 fill [0, 1).
        return (x >>> 11) * 0x1.0p-53;
    }

    /* fires: flickering cubes lit as the front passes, each dying out at its own time */

    private void fires(Draw d, Hit h, float tt, float time, double detail) {
        int n = (int)(Quality.count(h.fires) * detail);
        h.fireY = h.cache(h.fireY, h.fires);
        Random rnd = RND;
        rnd.setSeed(h.salt * 157 + 43);
        float life = end - h.t;
        double size = Math.sqrt(power) * (1.2 + Math.min(2.2, h.crater / (16.0 * power)));
        for (int i = 0; i < n; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double u = rnd.nextDouble(), e = rnd.nextDouble(), s = rnd.nextDouble();
            double ph = rnd.nextDouble() * 6;
            // u squared crowds the fires toward the rim.
            double rr = h.crater * 0.85 + (h.scorch - h.crater * 0.85) * u * u;
            // A fire lights when the front reaches it and dies somewhere between half and all of
            // the remaining life.
            float born = h.arrive(rr) - h.t;
            float die = (float)(life * (0.5 + 0.5 * e));
            if (tt < born || tt > die) continue;
            // Fades in over 6 ticks and out over the 24 ticks before it dies.
            float al = (float)(smooth((tt - born) / 6.0) * (1 - smooth((tt - die + 24) / 24.0)));
            if (al < 0.02f) continue;
            double flick = 0.75 + 0.25 * Math.sin(time * (0.7 + s * 0.6) + ph);
            double half = size * (0.5 + 0.6 * s) * flick;
            double x = h.c.x + Math.cos(a) * rr, z = h.c.z + Math.sin(a) * rr;
            double y = cached(h.fireY, i, x, z, h.c.y);
            if (nearCam(d, x, y + half, z, half * 7 + 2)) continue;
            MultiverseFx.cube(d, x, y + half, z, half, 0xFF4A10, 0.55f * al);
            if (Quality.high()) MultiverseFx.cube(d, x, y + half * 2.1, z, half * 0.55, 0xFFC040, 0.7f * al);
        }
    }

    /** A flat grid of colored quads over the scorched area, growing with the hit's front:
        dark crater, a brown rim, then scattered scorch cells that thin out toward the edge. */
    private void scar(Draw d, Hit h, float tt) {
        // cell size grows with the scorch radius, at least 3
        double s = Math.max(3, Math.round(h.scorch / 11.0));
        int n = (int)Math.ceil(h.scorch / s);
        double y0 = h.c.y + 0.2 + h.index * 0.03;   // slightly above the ground; later hits a bit higher
        double reach = h.front(tt);
        for (int i = -n; i <= n; i++) {
            for (int j = -n; j <= n; j++) {
                double x = h.c.x + i * s, z = h.c.z + j * s;
                double dd = Math.sqrt((x - h.c.x) * (x - h.c.x) + (z - h.c.z) * (z - h.c.z));
                if (dd > h.scorch || dd > reach) continue;
                // Keyed by cell coordinates, so each cell keeps its color from frame to frame.
                double hs = hash(h.salt, i * 977 + j, 5);
                int rgb;
                if (dd < h.crater * 0.88) {
                    // crater floor, darker toward the centre, with a few glowing cells
                    double depth = 1 - dd / h.crater;
                    rgb = hs < 0.07 + 0.08 * depth
                        ? 0xD0480E
                        : Mushroom.mix(0x3A302A, 0x0C0A09, Math.min(1.0, 0.4 + depth));
                } else if (dd < h.crater * 1.1) {
                    rgb = hs < 0.5 ? 0x6A4A30 : 0x4E3A2A;
                } else {
                    // cells drop out more often toward the edge
                    double f = (dd - h.crater) / (h.scorch - h.crater);
                    // A cell is kept while hs ≤ 0.95 - 0.7 f². That keeps about 95% of cells at
                    // the rim and 25% at the scorch edge.
                    if (hs > 1 - 0.7 * f * f - 0.05) continue;
                    // About 4% of the outer cells glow.
                    rgb = hs < 0.04 ? 0xC0400C : SCAR[(int)(hash(h.salt, j * 991 + i, 9) * SCAR.length) % SCAR.length];
                }
                float r = ((rgb >> 16) & 0xFF) / 255f, g = ((rgb >> 8) & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
                double e = s * 0.5;
                d.vertex(x - e, y0, z - e, r, g, b, 1f);
                d.vertex(x + e, y0, z - e, r, g, b, 1f);
                d.vertex(x + e, y0, z + e, r, g, b, 1f);
                d.vertex(x - e, y0, z + e, r, g, b, 1f);
            }
        }
    }

    /* grove: trees standing until the front arrives, then thrown or felled */

    private void grove(Draw d, float time, Vec3 light, BlockDebris.Palette earth) {
        int n = Quality.count(trees);
        double down = sink(time);
        for (int i = 0; i < n; i++) {
            if (Double.isNaN(ty[i])) ty[i] = floor(tx[i], tz[i], target.y);
            double x = tx[i], y = ty[i], z = tz[i];
            double hgt = th[i] * Math.sqrt(power), cw = 2.5 * Math.sqrt(power), ch = 1.6 * Math.sqrt(power);
            float t = (float)(time - tFall[i]);
            BlockLook log = earth.log(i), leaves = earth.leaves(i);
            double tile = Math.max(1, Math.sqrt(power));
            if (t < 0) {
                double cx = d.cam.x - x, cz = d.cam.z - z;
                // 484 * power is (22 sqrt(power))². A standing tree is hidden when the camera is
                // within that distance and below the tree's top plus 8.
                if (cx * cx + cz * cz < 484 * power && d.cam.y < y + hgt + 8) continue;  // camera close and
                                                                    // below the canopy top
                BlockDebris.slab(log, new Vec3(x, y + hgt * 0.5, z),
                    new Vec3(0.5 * tile, 0, 0), new Vec3(0, hgt * 0.5, 0), new Vec3(0, 0, 0.5 * tile), tile, light);
                BlockDebris.slab(leaves, new Vec3(x, y + hgt + ch * 0.4, z),
                    new Vec3(cw, 0, 0), new Vec3(0, ch, 0), new Vec3(0, 0, cw), cw * 0.7, light);
                continue;
            }
            double dx = tdx[i], dz = tdz[i];
            // Keying the hash by seed and tree index gives each tree the same throw on every
            // frame.
            double out = tVapor[i] ? 24 + 10 * hash(seed, i, 1) : 7 + 9 * hash(seed, i, 1);
            double lx = x + dx * out * Math.sqrt(power), lz = z + dz * out * Math.sqrt(power);
            // the canopy is thrown away from the impact
            fly(t, x, y + hgt + ch * 0.4, z, lx, y + cw * 0.5, lz, (tVapor[i] ? 12 : 4) * Math.sqrt(power), 0.25);
            double py0 = py - (landed ? down * cw * 2.0 : 0);
            BlockDebris.tumble(leaves, i + 9000, px, py0, pz, cw * 0.75, spin, light);
            if (tVapor[i]) {
                // close to a crater the trunk is thrown as well
                fly(t, x, y + hgt * 0.5, z, x + dx * out * 0.8, y + 0.6, z + dz * out * 0.8,
                    9.0 * Math.sqrt(power), 0.3);
                BlockDebris.tumble(log, i + 9500, px, py - (landed ? down * 1.5 : 0), pz, 0.6 * Math.sqrt(power),
                    spin, light);
            } else {
                // farther out the trunk falls over away from the impact
                double f = Math.min(1, t / 9.0);
                // This is about 0.06 rad short of π/2, reached 9 ticks after the front arrives.
                double ang = 1.5107963267948965 * f * f;    // just short of horizontal
                double ca = Math.cos(ang), sa = Math.sin(ang);
                Vec3 axis = new Vec3(dx * sa, ca, dz * sa);
                Vec3 side = new Vec3(-dz, 0, dx), front = new Vec3(dx * ca, -sa, dz * ca);
                Vec3 mid = new Vec3(x, y - down * 1.2, z).add(axis.scale(hgt * 0.5)).add(0, 0.5 * sa, 0);
                BlockDebris.slab(log, mid, side.scale(0.5 * tile), axis.scale(hgt * 0.5), front.scale(0.5 * tile), tile, light);
            }
        }
    }

    /* houses: small block houses that stand until the front arrives, then come apart block by block */

    private static final int[][] HOUSE = house();
    private static int[][] house() {
        java.util.List<int[]> b = new java.util.ArrayList<>();
        // Three layers of the 5 × 5 outer ring give 16 blocks each. Minus two doorway and two
        // window blocks, that makes 44 wall blocks. With 25 + 9 roof blocks, each house has 78
        // blocks. Corners are logs at every height.
        for (int y = 0; y < 3; y++)
            for (int x = -2; x <= 2; x++)
                for (int z = -2; z <= 2; z++) {
                    boolean edge = Math.abs(x) == 2 || Math.abs(z) == 2;
                    if (!edge) continue;
                    if (z == 2 && x == 0 && y < 2) continue;           // doorway
                    boolean gable = y == 1 && (x == 2 || x == -2) && z == 0;
                    if (gable) continue;                               // side windows
                    boolean corner = Math.abs(x) == 2 && Math.abs(z) == 2;
                    b.add(new int[] { x, y, z, corner ? 2 : (y == 0 ? 0 : 1) }); // 0 foundation,1 wall,2 logs,3 roof
                }
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) b.add(new int[] { x, 3, z, 3 });
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) b.add(new int[] { x, 4, z, 3 });
        return b.toArray(new int[0][]);
    }

    private void houses(Draw d, float time, Vec3 light) {
        int m = Quality.count(huts);
        if (m <= 0) return;
        // Looks are resolved once, from the target position, and shared by every house.
        if (cobble == null) {
            cobble = BlockLook.of("minecraft:cobblestone", target.x, target.y, target.z);
            planks = BlockLook.of("minecraft:oak_planks", target.x, target.y, target.z);
            logs = BlockLook.of("minecraft:oak_log", target.x, target.y, target.z);
            roof = BlockLook.of("minecraft:spruce_planks", target.x, target.y, target.z);
        }
        // Block size k is never below 1.
        double k = Math.max(1, Math.sqrt(power)), down = sink(time);
        for (int i = 0; i < m; i++) {
            if (Double.isNaN(hy[i])) hy[i] = floor(hx[i], hz[i], target.y);
            if (nearCam(d, hx[i], hy[i] + 2 * k, hz[i], 12 * k)) continue;   // camera at the house
            float t = (float)(time - hFall[i]);
            for (int b = 0; b < HOUSE.length; b++) {
                int[] q = HOUSE[b];
                BlockLook look = q[3] == 0 ? cobble : q[3] == 1 ? planks : q[3] == 2 ? logs : roof;
                double bx = hx[i] + q[0] * k, by = hy[i] + (q[1] + 0.5) * k, bz = hz[i] + q[2] * k;
                if (t < 0) {
                    BlockDebris.cube(look, bx, by, bz, 0.5 * k, 0, 0, 0, 0.5 * k, 0, 0, 0, 0.5 * k, 0, light);
                    continue;
                }
                // Quality thinning applies only to falling blocks; standing houses are always
                // drawn whole.
                if (!Quality.keep(b)) continue;
                // lower rows break loose first, the roof last; higher blocks fly farther
                double hs = hash(seed + i, b, 3), hs2 = hash(seed + i, b, 4);
                double str = 0.35 + hStrength[i];                 // stronger nearer the crater
                double out = (3 + 10 * hs + q[1] * 2.5) * str * k;
                double sideways = (hs2 - 0.5) * 6 * k;
                double lx = bx + hdx[i] * out - hdz[i] * sideways;
                double lz = bz + hdz[i] * out + hdx[i] * sideways;
                // Row y waits 0.8 y ticks plus up to 2 more, so the top roof row leaves after 3.2
                // to 5.2 ticks.
                float delay = (float)(q[1] * 0.8 + hs * 2.0);     // bottom-up
                if (t < delay) {
                    BlockDebris.cube(look, bx, by, bz, 0.5 * k, 0, 0, 0, 0.5 * k, 0, 0, 0, 0.5 * k, 0, light);
                    continue;
                }
                fly(t - delay, bx, by, bz, lx, hy[i] + 0.5 * k, lz, (1.5 + 4 * hs2 + q[1]) * str * k, 0.25);
                BlockDebris.tumble(look, b + i * 131, px, py - (landed ? down * k : 0), pz, 0.5 * k, spin, light);
            }
        }
    }
}
