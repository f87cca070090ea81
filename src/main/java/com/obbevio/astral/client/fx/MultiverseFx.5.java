package com.obbevio.astral.client.fx;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.ArrayList;

import net.minecraft.world.phys.Vec3;

/**
 * Multiverse strike effect: twelve seeded small galaxies plus a rainbow one, each baked once into
 * star tables, and static square band discs shared by all instances.
 */
public class MultiverseFx extends StrikeFx {

    /** Rainbow colours, one per arm of the big galaxy. */
    private static final int[] RAINBOW = {
            0xFF3A3A, 0xFF9A2A, 0xFFE14A, 0x5AFF7A, 0x3AB4FF, 0xB45CFF};

    /** Galaxy palettes: arm colour, then outer-edge colour. */
    private static final int[] GAL_ARM = {
            0x3A8CFF, 0xFF5AC8, 0x3AE8C8, 0xFFB43A, 0xB45CFF, 0x6AFF5A,
            0xFF4A4A, 0x5AC8FF, 0xFFE14A, 0xFF7AD0, 0x3AFFC0, 0xC08AFF};
    private static final int[] GAL_EDGE = {
            0x8A5AFF, 0x9A5AFF, 0x3A7AFF, 0xFF5A2A, 0xFF6AB4, 0x3AE8A0,
            0xFFB45A, 0x3A5AFF, 0xFF8A2A, 0x8A3AFF, 0x3A8CFF, 0xFF5AC8};

    private final Vec3 dh;
    private final Vec3 side;

    // Baked galaxies: per star cube (radius, angle, height, size, alpha) in the galaxy's own plane;
    // indices 0-11 are the small galaxies, 12 is the rainbow one
    private final float[][] galCube = new float[13][];
    /**
     * Per-galaxy tables, indexed like galCube. galN is the disc normal, and galX and galY are the
     * in-plane axes that place a star's (u, v).
     */
    private final int[][] galCol = new int[13][];
    private final int[] galBulge = new int[13];
    private final double[] galSize = new double[13];
    private final Vec3[] galN = new Vec3[13];
    private final Vec3[] galX = new Vec3[13];
    private final Vec3[] galY = new Vec3[13];

    /**
     * Filled on first use by holeGap and reused after that.
     */
    private Vec3 gap;
    private Vec3 sideGap;

    /** Bakes galaxy g's star cubes and colours and picks its size and orientation. */
    private void buildGalaxy(int g) {
        boolean boss = g >= 12;
        // With a hash in [0, 1], the 2.99 factor gives 2, 3 or 4 arms, and a hash of exactly 1
        // cannot make 5.
        int arms = boss ? RAINBOW.length : 2 + (int) (MultiverseLayouts.hash(seed, 140, g) * 2.99);
        int n = 26 + arms * (boss ? 64 : arms == 2 ? 96 : arms == 3 ? 68 : 52) + (boss ? 90 : 56);
        float[] p = new float[n * 5];
        int[] col = new int[n];
        int s = 0;
        // Same test as boss.
        boolean party = g >= 12;
        int arm = party ? 0x3AB4FF : GAL_ARM[g];
        int edge = party ? 0xFF5AC8 : GAL_EDGE[g];
        double wind = 3.4 + 1.2 * MultiverseLayouts.hash(seed, 142, g);
        for (int i = 0; i < 26; i++, s++) {                              // bright core bulge
            double r = 0.15 * Math.sqrt(MultiverseLayouts.hash(seed, 150 + g, i));
            p[s * 5] = (float) r;
            p[s * 5 + 1] = (float) (MultiverseLayouts.hash(seed, 160 + g, i) * Math.PI * 2);
            // Thickness shrinks toward the bulge edge. Because r stays ≤ 0.15, the factor never
            // drops below 1/16 and never flips sign.
            p[s * 5 + 2] = (float) ((MultiverseLayouts.hash(seed, 170 + g, i) - 0.5) * 0.22 * (1 - r / 0.16));
            p[s * 5 + 3] = (float) (0.026 + 0.020 * MultiverseLayouts.hash(seed, 180 + g, i));
            p[s * 5 + 4] = 1f;
            col[s] = Mushroom.mix(0xFFFFFF, 0xFFD890, MultiverseLayouts.hash(seed, 190 + g, i));
        }
        for (int a = 0; a < arms; a++) {                                 // spiral arms
            int per = boss ? 64 : arms == 2 ? 96 : arms == 3 ? 68 : 52;
            for (int i = 0; i < per; i++, s++) {
                double h1 = MultiverseLayouts.hash(seed, 200 + g * 8 + a, i);
                double h2 = MultiverseLayouts.hash(seed, 260 + g * 8 + a, i);
                // Each star gets its own jittered slot along the arm, with f running from 0 to
                // about 1.
                double f = (i + h1) / per;
                double r = 0.13 + 0.92 * f + (h2 - 0.5) * 0.15 * (0.3 + f);
                double ang = a * Math.PI * 2 / arms + f * wind + (MultiverseLayouts.hash(seed, 320 + g * 8 + a, i) - 0.5) * 0.3;
                // Every ninth arm star, starting at the fifth, is a white spark at 1.5 times size;
                // the rainbow override leaves sparks white.
                boolean spark = i % 9 == 4;
                p[s * 5] = (float) r;
                p[s * 5 + 1] = (float) ang;
                p[s * 5 + 2] = (float) ((h1 - 0.5) * 0.04);
                p[s * 5 + 3] = (float) ((0.034 - 0.012 * f) * (0.8 + 0.4 * h2) * (spark ? 1.5 : 1.0) * (boss ? 1.7 : 1.0));
                p[s * 5 + 4] = (float) (1 - 0.35 * f);
                col[s] = spark ? 0xFFFFFF
                        : f < 0.18 ? Mushroom.mix(0xFFD890, arm, f / 0.18) : Mushroom.mix(arm, edge, (f - 0.18) / 0.82);
                if (party && !spark) {
                    col[s] = f < 0.15 ? Mushroom.mix(0xFFFFFF, RAINBOW[a], f / 0.15) : RAINBOW[a];
                }
            }
        }
        int dust = boss ? 90 : 56;                                       // faint disc scatter
        for (int i = 0; i < dust; i++, s++) {
            double h = MultiverseLayouts.hash(seed, 380 + g, i);
            p[s * 5] = (float) (0.15 + 0.98 * Math.sqrt(h));
            p[s * 5 + 1] = (float) (MultiverseLayouts.hash(seed, 390 + g, i) * Math.PI * 2);
            p[s * 5 + 2] = (float) ((MultiverseLayouts.hash(seed, 400 + g, i) - 0.5) * 0.05);
            p[s * 5 + 3] = (float) (0.020 + 0.020 * MultiverseLayouts.hash(seed, 410 + g, i));
            p[s * 5 + 4] = 0.32f;
            col[s] = party ? RAINBOW[i % RAINBOW.length] : Mushroom.mix(edge, arm, h);
        }
        galCube[g] = p;
        galCol[g] = col;
        // Must equal the bulge loop count, because drawGalaxy treats the first galBulge stars as
        // core.
        galBulge[g] = 26;
        Vec3 axis;
        if (party) {
            // the rainbow galaxy faces a fixed camera point, tipped upward
            galSize[g] = 1.0;
            Vec3 boss1 = target.add(dh.scale(-230f * power)).add(side.scale(70f * power)).add(0, 40f * power, 0);
            // Blends 0.8 of the direction to the camera point with 0.35 up and renormalises,
            // tipping the disc face upward.
            axis = boss1.subtract(target.add(0, 105f * power, 0)).normalize().scale(0.8).add(0, 0.35, 0).normalize();
        } else {
            // small ones: seeded size and axis, seen from a fixed camera point
            galSize[g] = (44 + 10 * MultiverseLayouts.hash(seed, 141, g)) * MultiverseLayouts.galaxySize(seed, g);
            Vec3 cam = target.add(dh.scale(-235f * power)).add(side.scale(20f * power)).add(0, 50f * power, 0);
            Vec3 view = cam.subtract(galaxySky(g)).normalize();
            axis = MultiverseLayouts.galaxyAxis(seed, g);
            double f = axis.dot(view);
            if (Math.abs(f) < 0.45) {           // tilt toward the camera when seen nearly edge-on
                // Pushes the axis toward the view by up to 0.72 (at f = 0), on whichever side it
                // already faced, so near edge-on discs open up. For example, f = 0.3 adds 0.24 of
                // view.
                axis = axis.add(view.scale((f < 0 ? -1 : 1) * (0.45 - Math.abs(f)) * 1.6)).normalize();
            }
        }
        Vec3[] bx = Draw.basis(axis);
        galN[g] = axis;
        galX[g] = bx[0];
        galY[g] = bx[1];
    }

    /** Where galaxy g sits at time t: its own sky point, slid toward its partner before the merge,
     *  then dropped onto its ground spot. */
    private Vec3 galaxyAt(int g, float t) {
        Vec3 own = galaxySky(g);
        Vec3 mid = own.add(galaxySky(partner(g))).scale(0.5);
        int m = mergeAt(g);
        float ap = smooth(ramp(t, m - 28, m));
        // Stops at 92% of the way to the midpoint, so the pair never fully overlaps before the
        // merge.
        Vec3 sky = own.add(mid.subtract(own).scale(ap * 0.92));
        Vec3 dest = onGround(MultiverseLayouts.galaxySpot(target, seed, g, power)).add(0, 4, 0);
        float f = ramp(t, MultiverseLayouts.galaxyFall(g), MultiverseLayouts.galaxyFall(g) + 30);
        // Squaring f makes the drop accelerate: halfway through the 30 ticks it has covered a
        // quarter of the way.
        return sky.add(dest.subtract(sky).scale(f * f));
    }

    /** Draw a galaxy from its baked stars — unfurl, spin and brightness as args, with a tidal pull
     *  along tideDir scaled by tide. */
    private void drawGalaxy(Draw d, int g, Vec3 c, Vec3 x, Vec3 y, Vec3 nv, double R,
            double spin, double unfurl, float armA, float coreA, Vec3 tideDir, double tide) {
        float[] p = galCube[g];
        int[] col = galCol[g];
        int n = col.length, bulge = galBulge[g];
        // Bulge stars sit at r ≤ 0.15, so unfurl 0 shows only the core, and unfurl 1 (reach 1.16)
        // covers the outermost dust at 1.13.
        double reach = 0.16 + unfurl;
        // no tide without a direction
        double tx = tideDir == null ? 0 : tideDir.x * tide * R, ty = tideDir == null ? 0 : tideDir.y * tide * R,
                tz = tideDir == null ? 0 : tideDir.z * tide * R;
        for (int i = 0; i < n; i++) {
            // Bulge stars skip the quality thinning, so the core never loses stars at low quality.
            boolean ctr = i < bulge;
            if (!ctr && !Quality.keep(i)) {
                continue;
            }
            float a = (ctr ? coreA : armA) * p[i * 5 + 4];
            double r = p[i * 5];
            if (a < 0.02 || r > reach) {
                continue;
            }
            // Stars at the centre turn 1.35 times spin and stars at r = 1 only 0.75 times, which
            // winds the arms tighter over time.
            double ang = p[i * 5 + 1] + spin * (1.35 - 0.6 * r);   // differential rotation — arms curl
            double u = Math.cos(ang) * r, v = Math.sin(ang) * r, h = p[i * 5 + 2];
            // The tide offset is tide * R at r = 1 but only a quarter of that at r = 0.5.
            double pull = r * r;   // outer stars pull hardest
            double px = c.x + (x.x * u + y.x * v + nv.x * h) * R + tx * pull;
            double py = c.y + (x.y * u + y.y * v + nv.y * h) * R + ty * pull;
            double pz = c.z + (x.z * u + y.z * v + nv.z * h) * R + tz * pull;
            // Stars within 0.08 of the reach front show white while unfurling, so the growing edge
            // reads as a bright rim. Once unfurl reaches 1, every star keeps its baked colour.
            int rgb = reach - r < 0.08 && unfurl < 1f ? 0xFFFFFF : col[i];
            block(d, px, py, pz, p[i * 5 + 3] * R, rgb, a);
        }
    }

    /** 1 when galaxy g fires a laser, fading to 0 over the next 8 ticks. */
    private static float firing(int g, float t) {
        float f = 0;
        for (int n = 0; n < 24; n++) {
            if (MultiverseLayouts.laserFrom(n) != g) {
                continue;
            }
            float dt = t - MultiverseLayouts.laser(n);
            if (dt >= 0 && dt < 8) {
                // Overlapping shots keep the strongest value; 2 ticks after a shot gives 0.75.
                f = Math.max(f, 1 - dt / 8f);
            }
        }
        return f;
    }

    /** The twelve small galaxies: birth, pairwise merge, fall to the ground and the impact that follows. */
    private void galaxies(Draw d, float t) {
        for (int g = 0; g < 12; g++) {
            int born = MultiverseLayouts.galaxyBorn(g);
            int fall = MultiverseLayouts.galaxyFall(g);
            int land = fall + 30;
            int m = mergeAt(g);
            Vec3 s = onGround(MultiverseLayouts.galaxySpot(target, seed, g, power));
            double R = galSize[g] * power;
            int arm = GAL_ARM[g];

            // the galaxy itself, from birth until it lands
            if (t >= born && t < land) {
                Vec3 cg = galaxyAt(g, t);
                double unfurl = smooth(ramp(t, born, born + 26));
                // Adds 2.2 rad at birth, which drains to zero as the disc unfurls over 26 ticks.
                double spin = t * 0.014 + g * 1.7 + 2.2 * (1 - unfurl);
                float ap = smooth(ramp(t, m - 28, m));                    // approach to the partner before the merge
                float gone = ramp(t, m, m + 9);                           // arms fade right after the merge
                float armA = 0.85f * (1 - gone);
                double scale = 1 + 0.6 * gone;
                Vec3 toward = galaxySky(partner(g)).subtract(galaxySky(g)).normalize();
                // birth flash and block burst
                float tb = t - born;
                if (tb < 12) {
                    glow(d, cg, R * (0.20 + tb * 0.04), 0xFFFFFF, 0.8f * (1 - tb / 12));
                }
                starBurst(d, cg, tb, 18, R * 0.9, arm, GAL_EDGE[g], g);
                // the disc, tidally pulled toward its partner
                if (armA > 0.02 || t < m + 12) {
                    drawGalaxy(d, g, cg, galX[g], galY[g], galN[g], R * scale, spin, unfurl, armA, 0.8f,
                            toward, ap * 0.45);
                }
                // white core, swelling while firing
                float fire = firing(g, t);
                double heart = R * (0.05 + 0.03 * fire + 0.03 * gone);
                block(d, cg.x, cg.y, cg.z, heart, 0xFFFFFF, 1f);
                glow(d, cg, R * (0.22 + 0.16 * fire + 0.08 * gone), Mushroom.mix(0xFFD890, arm, 0.35), 0.4f + 0.4f * fire);
                // the fall: a trail pointing back toward the merge point
                float ff = ramp(t, fall, land);
                if (ff > 0) {
                    // This local dh shadows the field and holds the merge midpoint; the trail
                    // points from the landing spot up toward it.
                    Vec3 dh = galaxySky(g).add(galaxySky(partner(g))).scale(0.5);
                    Sky.trail(d, cg, dh.subtract(s).normalize(), R * 0.16, 170f * power * ff, arm, 0.85f);
                    block(d, cg.x, cg.y, cg.z, R * 0.09, Mushroom.mix(0xFFFFFF, arm, 0.3), 0.8f);
                }
            }
            // the merge flash, drawn once per pair
            if ((g & 1) == 0) {
                float tm = t - m;
                Vec3 mid = galaxySky(g).add(galaxySky(partner(g))).scale(0.5);
                int other = GAL_ARM[partner(g)];
                if (tm >= 0 && tm < 10) {
                    glow(d, mid, R * (0.45 + tm * 0.06), 0xFFFFFF, 0.7f * (1 - tm / 10f));
                }
                if (tm >= 0 && tm < 40) {
                    float a = 1 - tm / 40f;
                    spikes(d, mid, Quality.count(14), R * 2.4 * smooth(ramp(tm, 0, 8)), R * 0.035, arm, 0.9f * a, tm * 0.7 + g, seed + 600 + g);
                    spikes(d, mid, Quality.count(8), R * 1.8 * smooth(ramp(tm, 0, 10)), R * 0.03, other, 0.9f * a, tm * 0.5 + g, seed + 620 + g);
                    Vec3 vw = d.cam.subtract(mid).normalize();
                    double rr = R * (0.3 + 2.2 * smooth(ramp(tm, 0, 26)));
                    cubeRing(d, mid, vw, rr, Quality.count(36), R * 0.05 * a, arm, a, tm * 0.03 + g);
                    cubeCircle(d, mid, vw.add(galN[g].scale(0.6)).normalize(), rr * 0.75, Quality.count(30), R * 0.045 * a, other, a, -tm * 0.03);
                }
                blockBurst(d, mid, tm, 36, R * 1.4, arm);
                blockBurst(d, mid, tm - 3, 40, R * 1.1, other);
            }
            // impact at the landing spot
            float tl = t - land;
            blockBurst(d, s, tl, 60, MultiverseLayouts.galaxyBlast(seed, g) * 3.0 * power, arm);
            blockBurst(d, s, tl - 4, 50, MultiverseLayouts.galaxyBlast(seed, g) * 2.0 * power, GAL_EDGE[g]);
            megaShock(d, s, tl, 60, MultiverseLayouts.galaxyBlast(seed, g) * 7.0 * power, 0xFFFFFF, arm, 50 + g);
            // spikes and a ground ring after the impact
            if (tl >= 0 && tl < 36) {
                float a = 1 - tl / 36f;
                Vec3 at = s.add(0, 4f * power, 0);
                spikes(d, at, Quality.count(12), MultiverseLayouts.galaxyBlast(seed, g) * 5.0 * power * smooth(ramp(tl, 0, 6)), 1.6 * power, arm, 0.9f * a, tl * 0.8 + g, seed + 640 + g);
                spikes(d, at, Quality.count(6), MultiverseLayouts.galaxyBlast(seed, g) * 4.0 * power * smooth(ramp(tl, 0, 8)), 1.2 * power, 0xFFFFFF, 0.9f * a, tl * 0.6 + g, seed + 660 + g);
                cubeRing(d, at, Draw.UP, MultiverseLayouts.galaxyBlast(seed, g) * power * (1 + 5f * smooth(ramp(tl, 0, 30))), Quality.count(40), 1.8 * power * a, GAL_EDGE[g], a, g);
            }
        }
    }

    /** Precomputed near-uniform sphere dirs for star bursts, with a speed factor each. */
    private static final float[] BURST = new float[480];

    static {
        for (int i = 0; i < 120; i++) {
            double a = MultiverseLayouts.hash(5, 500, i) * Math.PI * 2;
            double b = MultiverseLayouts.hash(5, 501, i) * 2 - 1;
            // A uniform height b with a uniform angle spreads directions evenly over the sphere.
            // Each direction also gets a speed factor from 0.45 to 1.
            double q = Math.sqrt(1 - b * b);
            BURST[i * 4] = (float) (Math.cos(a) * q);
            BURST[i * 4 + 1] = (float) b;
            BURST[i * 4 + 2] = (float) (Math.sin(a) * q);
            BURST[i * 4 + 3] = (float) (0.45 + 0.55 * MultiverseLayouts.hash(5, 502, i));
        }
    }

    /** A burst of blocks flying outward from {@code c} over {@code dur} ticks, fading as they fly;
     *  two colours plus white sparks. */
    private static void starBurst(Draw d, Vec3 c, float t, float dur, double R, int rgbA, int rgbB, int salt) {
        if (t < 0 || t >= dur) {
            return;
        }
        double f = t / dur;
        // Cubic ease-out: halfway through, the blocks are already 87.5% of the way out.
        double out = R * (1 - (1 - f) * (1 - f) * (1 - f));      // fast out, then settles
        float a = (float) (1 - f * f);
        int n = BURST.length / 4;
        for (int i = 0; i < n; i++) {
            if (!Quality.keep(i)) {
                continue;
            }
            // Directions stay tied to i while speeds come from a salted index, so different salts
            // give different bursts from the same table.
            int j = (i + salt * 17) % n;                          // speeds shuffled by salt
            double sp = BURST[j * 4 + 3] * out;
            int rgb = i % 5 == 0 ? 0xFFFFFF : (i % 2 == 0 ? rgbA : rgbB);
            block(d, c.x + BURST[i * 4] * sp, c.y + BURST[i * 4 + 1] * sp, c.z + BURST[i * 4 + 2] * sp,
                    Math.min(R * 0.022, 4.5) * (1.3 - f) * (0.7 + BURST[j * 4 + 3] * 0.6), rgb, a);
        }
    }

    // Square bands of cubes: radius, half-height, colour and layer count per band.
    // DISC holds each cube's (x, z, shade); BAND_START the index of each band's first cube.

    private static final double[] BAND_R = {1.00, 1.32, 1.70, 2.12, 2.60, 3.15};
    private static final double[] BAND_H = {0.10, 0.11, 0.12, 0.13, 0.14, 0.15};
    private static final int[] BAND_RGB = {0xFFFFFF, 0xFFFCE4, 0xFFF0A0, 0xFFD050, 0xFFA030, 0xFF7418};

    /** Layers per band. */
    private static final int[] BAND_LAYERS = {2, 2, 2, 1, 1, 1};

    private static final int BANDS = BAND_R.length;
    private static final int SMALL_BANDS = 4;
    private static final int[] BAND_START = new int[BANDS + 1];
    private static final float[] DISC;
    private static final double HORIZON = 0.72;
    private static final int[] ENDER = {0x0A2A22, 0x1E8C6E, 0x3FD6A6, 0x7FFFD4, 0xC8FFF0, 0x8A3ACC};
    private static final int EYE = 9;
    private static final int[] TRIG_A = {0x5AC8FF, 0xFF5AC8, 0xB45CFF, 0x9FE0FF, 0xFF8A1E, 0xFFD23C};
    private static final int[] TRIG_B = {0xFF7AD0, 0xFFE14A, 0x3AE8D0, 0xFFFFFF, 0xB45CFF, 0xFFFFFF};

    static {
        ArrayList<float[]> cubes = new ArrayList<>();
        for (int b = 0; b < BANDS; b++) {
            BAND_START[b] = cubes.size();
            // Cubes per side are the side length over a spaced cube height, with at least 3. The
            // inner band gets round(2 / 0.22) = 9 per side, 36 cubes in all.
            int n = Math.max(3, (int) Math.round(2.0 * BAND_R[b] / (BAND_H[b] * 2.0 * 1.1)));
            // walk the four sides of the unit square
            for (int side4 = 0; side4 < 4; side4++) {
                for (int k = 0; k < n; k++) {
                    // s stops one step short of +1, so each corner is placed once, by the side
                    // that starts there.
                    float s = -1.0f + 2.0f * k / n;
                    float x = side4 == 0 ? 1.0f : side4 == 1 ? -s : side4 == 2 ? -1.0f : s;
                    float z = side4 == 0 ? s : side4 == 1 ? 1.0f : side4 == 2 ? -s : -1.0f;
                    // Shade falls in [0.82, 1] from a fixed seed, so every instance gets the same
                    // disc.
                    cubes.add(new float[]{x, z,
                            (float) (0.82 + 0.18 * MultiverseLayouts.hash(9L, 640 + b, side4 * 100 + k))});
                }
            }
        }
        // Sentinel end index, so band b always spans BAND_START[b] up to BAND_START[b + 1].
        BAND_START[BANDS] = cubes.size();
        DISC = new float[cubes.size() * 3];
        for (int i = 0; i < cubes.size(); i++) {
            System.arraycopy(cubes.get(i), 0, DISC, i * 3, 3);
        }
    }

    private static double bandTurn(float t, int b, int i) {
        // Per tick, band 0 turns 0.0075 rad and band 5 only 0.002.
        return i * 0.7 + t * (0.0075 - 0.0011 * b);    // outer bands turn slower
    }

    private Vec3 holeGap() {
        return holeGap(false);
    }

    /** Cached horizontal direction through the gap between neighbouring hole spots: the one most opposite
     *  dh, or with side the one most across dh. */
    private Vec3 holeGap(boolean side) {
        // Once computed, a cached direction is returned without rechecking the hole spots.
        if (side && sideGap != null) {
            return sideGap;
        }
        if (!side && gap != null) {
            return gap;
        }
        Vec3 best = dh.scale(-1);
        // This start value is below any possible dot, so the first usable bisector always wins. If
        // no pair qualifies, -dh is returned.
        double bestDot = -2;
        for (int i = 0; i < 6; i++) {
            Vec3 a = MultiverseLayouts.holeSpot(target, seed, i, power).subtract(target);
            Vec3 b = MultiverseLayouts.holeSpot(target, seed, (i + 1) % 6, power).subtract(target);
            Vec3 m = new Vec3(a.x, 0, a.z).normalize().add(new Vec3(b.x, 0, b.z).normalize());
            // Two spots on opposite sides give a bisector near zero with no direction, so that
            // pair is skipped.
            if (m.lengthSqr() < 1.0E-4) {
                continue;
            }
            m = m.normalize();
            // Plain mode wants the bisector most against dh; side mode wants the one most nearly
            // perpendicular to it, on either side.
            double dot = side ? -Math.abs(m.dot(dh)) : -m.dot(dh);
            if (dot > bestDot) {
                bestDot = dot;
                best = m;
            }
        }
        if (side) {
            sideGap = best;
        } else {
            gap = best;
        }
        return best;
    }

    /** Wide camera high above the side gap, moving in as drift grows. */
    private Vec3 holeWideCam(float drift) {
        Vec3 g = holeGap(true);
        Vec3 sd = new Vec3(-g.z, 0, g.x);
        // sd is g turned a quarter turn in the horizontal plane. At drift 0 the camera is 400 out,
        // 20 across and 300 up (times power); at drift 1 it is 360, -20 and 280.
        return target.add(g.scale((400 - 40 * drift) * power))
                .add(sd.scale((20 - 40 * drift) * power)).add(0, (300 - 20 * drift) * power, 0);
    }

    private Vec3 holeCloseCam(float drift) {
        Vec3 g = holeGap(true);
        Vec3 sd = new Vec3(-g.z, 0, g.x);
        return onGround(target).add(g.scale((320 - 25 * drift) * power))
                .add(sd.scale((20 - 40 * drift) * power)).add(0, (265 - 15 * drift) * power, 0);
    }

    private boolean soloShot(float t) {
        // True only in cinematic mode, for the 73 ticks from 1296 through 1368.
        return cinematic && t >= 1296 && t < 1369;
    }
}
