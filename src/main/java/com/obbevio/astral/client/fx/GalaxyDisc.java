/*
 * Builds and draws a procedural galaxy. Each constructor seeds java.util.Random and fills parallel
 * arrays of polar positions for field stars, bulge stars, nebula blobs and dust lanes. It also
 * fills wisps for the MILKY kind. The kind chooses the array lengths. Each frame, draw turns these
 * fixed layouts into geometry through the given Draw, adding timed fade-ins, a rotation phase,
 * collapse and drain offsets, and maps every point through at into the u-v plane around core.
 * Drawing runs as three begin/end batches: additive glows, alpha-blended dust, then additive stars
 * and nucleus. The static starrySky part caches per-seed dome directions in a small
 * least-recently-used map and draws them around the camera.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.Quality;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.UnaryOperator;

import net.minecraft.world.phys.Vec3;

/**
 * A spiral galaxy drawn as camera-facing star cards, nebula glows and dust
 * lanes. Kinds: GOLDEN (four-armed spiral), MILKY (denser arms with star
 * knots, arm nebulae and wisps), ANDROMEDA (two tight arms plus the M32 and
 * M110 companions). Also draws a seeded starry sky dome.
 */
final class GalaxyDisc {
    /**
     * Golden layout counts; stars, nebulae and dust lanes are assigned to arms by index with i %
     * ARMS.
     */
    static final int ARMS = 4;
    static final int STARS = 2600;
    static final int BULGE = 420;
    static final int NEBULAE = 34;
    static final int DUST = 90;
    // Optional warp applied to every drawn point.
    UnaryOperator<Vec3> warp;

    /** Star i, polar off the core, in disc space. */
    final double[] sa;
    /**
     * Star radius as a fraction of radius, about 0..1 for disc stars; Andromeda's companion stars
     * sit near 0.5 and 1.22.
     */
    final double[] sr;
    /**
     * Star height along n as a fraction of radius; draw shrinks it to zero as collapse reaches 1.
     */
    final double[] sh;
    /**
     * Star size factor, multiplied by power when drawn.
     */
    final double[] ss;
    /**
     * Star colour as 0xRRGGBB; draw replaces it with white once collapse passes 0.6.
     */
    final int[] sc;
    /**
     * Bulge stars in the same polar form; their radius is scaled by 1.4 when drawn.
     */
    private final double[] ba;
    private final double[] br;
    private final double[] bh;
    /**
     * Nebula blobs: angle, radius fraction, glow size as a fraction of radius, colour and alpha.
     */
    private final double[] na;
    private final double[] nr;
    private final double[] ns;
    private final int[] nc;
    private final float[] nal; // per-blob alpha
    /**
     * Dust lanes: angle, radius fraction and size, drawn as dark diamonds in the alpha pass.
     */
    private final double[] da;
    private final double[] dr;
    private final double[] ds;

    /**
     * Disc centre in world space; draw uses its warped copy for the halo, nucleus and collapse
     * effects.
     */
    final Vec3 core;
    /**
     * Disc normal; u and v come from Draw.basis(n), and at maps polar coordinates onto them.
     */
    final Vec3 n;
    final Vec3 u, v;
    /**
     * Disc radius in world units; stored radii, heights and glow sizes are fractions of it.
     */
    final double radius;
    /**
     * Multiplier for star and bulge card sizes and collapse tube widths.
     */
    final float power;
    final boolean milky;
    final boolean andromeda;

    // Golden spiral palettes: warm inner arms, blue-white outer arms, nebula gas.
    static final int[] ARM_IN = {0xFFE6B0, 0xFFD6A0, 0xFFF0D0};
    static final int[] ARM_OUT = {0xA8C8FF, 0xC8D8FF, 0x8FB0FF, 0xFFFFFF};
    static final int[] GAS = {0xFF5AD2, 0xC03CFF, 0x4FD8FF, 0xFF6A8A, 0x6A7AFF};
    /**
     * Per-kind colours picked once in the constructor, so draw needs no kind switch for them.
     */
    private final int haloIn, haloOut, dust, bulge;
    private final int coreOut, coreMid, coreRing;
    private final int[] burst; // collapse palette

    static final int[] BURST = {0xFF5AD2, 0x7FE8FF, 0xFFD27A, 0xA070FF, 0x6AFFB0, 0xFF7A5A, 0xFFFFFF};

    // Milky Way: a dense star field plus star knots along the arms, arm
    // nebulae, gas clouds and trailing wisps.
    static final int MILKY_STARS = 10000;
    static final int MILKY_KNOTS = 170;   // star clusters along the arms
    static final int MILKY_KNOT_STARS = 18;
    static final int MILKY_BULGE = 1500;
    static final int MILKY_CLOUDS = 14;   // gas clouds along the arms
    static final int MILKY_HAZE = 18;     // nebula blobs per arm
    static final int[] MILKY_IN = {0xFFF4DC, 0xFFEAC4, 0xFFFFFF, 0xFFF8EC};
    static final int[] MILKY_OUT = {0xCFE4FF, 0xB4D4FF, 0xE6F0FF, 0xFFFFFF, 0x9CC4FF, 0xDCEBFF};
    static final int[] MILKY_GAS = {0x5A8FE0, 0x6FA8FF, 0x4A78D0, 0x88B8FF};
    static final int[] MILKY_BURST = {0xBFE0FF, 0xFFFFFF, 0x8FC8FF, 0xE8F4FF};
    // Long curved wisps trailing each arm.
    static final int WISPS = 36;
    static final int WISP_SEGS = 7;
    private final int[] wArm;    // arm 0..3
    private final int[] wc;      // wisp colour
    private final double[] wr;   // radial start
    private final double[] wl;   // radial length
    private final double[] wo;   // angular offset from arm centre
    private final double[] ww;   // width fraction
    private final double[] wb;   // bow amplitude
    private final float[] wal;   // peak alpha
    static final int[] WISP = {0x8CA8FF, 0xA8A4FF, 0xF0A0D8, 0xC8A4FF, 0x84B0F8, 0xE8A8E8};

    // Andromeda: two tightly wound arms, a bright bulge, dust arcs and the two
    // companions M32 and M110.
    static final int ANDRO_STARS = 7600;
    static final int ANDRO_BULGE = 1500;
    static final int ANDRO_HAZE = 22;
    static final int ANDRO_DUST = 260;
    static final int ANDRO_M32 = 160;
    static final int ANDRO_M110 = 220;
    static final int[] ANDRO_IN = {0xFFD890, 0xFFC870, 0xFFE4B0, 0xFFF0D0};
    static final int[] ANDRO_OUT = {0xC8DCFF, 0xB0CCFF, 0xE4EEFF, 0xFFFFFF, 0x9CC0FF};

    /**
     * Kind codes for the int constructor; only MILKY and ANDROMEDA are tested, so any other value
     * builds the golden layout.
     */
    static final int GOLDEN = 0, MILKY = 1, ANDROMEDA = 2;

    GalaxyDisc(long seed, Vec3 core, Vec3 n, double radius, float power) {
        this(seed, core, n, radius, power, false);
    }

    GalaxyDisc(long seed, Vec3 core, Vec3 n, double radius, float power, boolean milky) {
        this(seed, core, n, radius, power, milky ? MILKY : GOLDEN);
    }
    /**
     * Sizes every array for the kind, then fills it. Star slots include knot or companion stars
     * after the field: MILKY has 10000 + 170*18 = 13060, and ANDROMEDA has 7600 + 160 + 220 =
     * 7980. Cloud slots add up the same way: MILKY has 170 knot glows + 14 gas clouds + 4*18 arm
     * blobs = 256, and ANDROMEDA has 2*22 blobs + 6 glows = 50.
     */
    GalaxyDisc(long seed, Vec3 core, Vec3 n, double radius, float power, int kind) {
        boolean milky = kind == MILKY;
        this.core = core;
        this.n = n;
        this.radius = radius;
        this.power = power;
        this.milky = milky;
        // Assigned before the size choices below, which read this field.
        this.andromeda = kind == ANDROMEDA;
        Vec3[] b = Draw.basis(n);
        u = b[0];
        v = b[1];
        int stars = milky ? MILKY_STARS + MILKY_KNOTS * MILKY_KNOT_STARS : andromeda ? ANDRO_STARS + 380 : STARS;
        int bulges = milky ? MILKY_BULGE : andromeda ? ANDRO_BULGE : BULGE;
        int clouds = milky ? MILKY_CLOUDS + 242 : andromeda ? ANDRO_HAZE + 28 : NEBULAE;
        sa = new double[stars];
        sr = new double[stars];
        sh = new double[stars];
        ss = new double[stars];
        sc = new int[stars];
        ba = new double[bulges];
        br = new double[bulges];
        bh = new double[bulges];
        na = new double[clouds];
        nr = new double[clouds];
        ns = new double[clouds];
        nc = new int[clouds];
        nal = new float[clouds];
        int dusts = andromeda ? ANDRO_DUST : DUST;
        da = new double[dusts];
        dr = new double[dusts];
        ds = new double[dusts];
        haloIn = milky ? 0xFFF0D8 : andromeda ? 0xFFD088 : 0xFFD8A0;
        haloOut = milky ? 0x5A86D8 : andromeda ? 0x7C9CE0 : 0x8070D0;
        dust = milky ? 0x060A16 : andromeda ? 0x2A1406 : 0x1A0E10;
        bulge = milky ? 0xFFF6E0 : andromeda ? 0xFFE0A0 : 0xFFF0C8;
        coreOut = milky ? 0xFFD8A8 : andromeda ? 0xFFA040 : 0xFFB060;
        coreMid = milky ? 0xFFF0D0 : andromeda ? 0xFFD070 : 0xFFE0A0;
        coreRing = milky ? 0xFFE8C8 : andromeda ? 0xFFC060 : 0xFFC880;
        // The non-golden kinds share the four-colour palette; draw indexes burst[k] directly for
        // three rings, so a palette needs at least three entries.
        burst = !milky && !andromeda ? BURST : MILKY_BURST;

        // Only the Milky Way gets wisps; other kinds get empty arrays, and draw calls wisps only
        // when milky is set.
        int wisps = milky ? WISPS : 0;
        wArm = new int[wisps];
        wc = new int[wisps];
        wr = new double[wisps];
        wl = new double[wisps];
        wo = new double[wisps];
        ww = new double[wisps];
        wb = new double[wisps];
        wal = new float[wisps];

        // Each kind fills its arrays from its own seeded generator, so a given seed always
        // rebuilds the same layout.
        if (milky) {
            milkyWay(seed);
            return;
        }
        if (andromeda) {
            andromeda(seed);
            return;
        }

        Random rnd = new Random(seed * 7L + 11L);
        for (int i = 0; i < STARS; i++) {
            int arm = i % ARMS;
            // Radius fraction in 0.08..1, and the 0.8 power leans toward larger radii. spiral(r)
            // gives the arm angle: 0 at r = 0.08 and about -4.84 rad at r = 0.8.
            double r = 0.08 + 0.92 * Math.pow(rnd.nextDouble(), 0.8);
            // Gaussian angular scatter around the arm that widens outward, with a standard
            // deviation of 0.5*(0.18+0.35r), about 0.26 rad at r = 1.
            double spread = (0.18 + 0.35 * r) * rnd.nextGaussian() * 0.5;
            // 18% stragglers scattered off the arm
            boolean loose = rnd.nextDouble() < 0.18;
            // Loose stars take a uniform extra angle up to pi instead of the Gaussian spread.
            sa[i] = arm * Math.PI * 2 / ARMS + spiral(r) + (loose ? rnd.nextDouble() * Math.PI : spread);
            sr[i] = r;
            // The disc thins outward: the height deviation is 0.03*(1.2-r), about 0.034 at r =
            // 0.08 and 0.006 at r = 1.
            sh[i] = rnd.nextGaussian() * 0.03 * (1.2 - r);
            // A product of two uniforms skews sizes small, giving a mean factor of 0.35 + 0.325.
            // Odd arms use 0.8 of the size, so the arms alternate in weight.
            ss[i] = (0.35 + rnd.nextDouble() * rnd.nextDouble() * 1.3) * (arm % 2 == 1 ? 0.8 : 1);
            // warm near the core, blue-white further out with a few gas-tinted stars
            sc[i] = r < 0.35 ? ARM_IN[rnd.nextInt(ARM_IN.length)]
                    : rnd.nextDouble() < 0.07 ? GAS[0] : ARM_OUT[rnd.nextInt(ARM_OUT.length)];
        }
        for (int i = 0; i < BULGE; i++) {
            ba[i] = rnd.nextDouble() * Math.PI * 2;
            // A half-normal radius crowds bulge stars toward the centre.
            br[i] = Math.abs(rnd.nextGaussian()) * 0.11;
            bh[i] = rnd.nextGaussian() * 0.06;
        }
        for (int i = 0; i < NEBULAE; i++) { // nebula knots riding the arm
            double r = 0.25 + rnd.nextDouble() * 0.7;
            // Knots cycle through the arms by index and sit on the arm curve with 0.12 rad of
            // Gaussian jitter.
            na[i] = i % ARMS * Math.PI * 2 / ARMS + spiral(r) + rnd.nextGaussian() * 0.12;
            nr[i] = r;
            ns[i] = 0.06 + rnd.nextDouble() * 0.1;
            nc[i] = GAS[rnd.nextInt(GAS.length)];
            nal[i] = 0.35f;
        }
        for (int i = 0; i < DUST; i++) { // dark lanes trailing each arm
            double r = 0.15 + rnd.nextDouble() * 0.7;
            // The -0.22 rad offset runs each lane beside its arm instead of on top of it.
            da[i] = i % ARMS * Math.PI * 2 / ARMS + spiral(r) - 0.22;
            dr[i] = r;
            ds[i] = 0.03 + rnd.nextDouble() * 0.05;
        }
    }

    /** Milky Way layout: four arms of stars, star knots with a glow at each
     *  centre, arm nebulae, gas clouds, bulge, dust lanes and wisps. */
    private void milkyWay(long seed) {
        Random rnd = new Random(seed * 7L + 11L);
        for (int i = 0; i < MILKY_STARS; i++) {
            int arm = i % ARMS;
            double r = 0.06 + 0.94 * Math.pow(rnd.nextDouble(), 0.85);
            double spread = (0.14 + 0.30 * r) * rnd.nextGaussian() * 0.5;
            boolean loose = rnd.nextDouble() < 0.14;
            sa[i] = arm * Math.PI * 2 / ARMS + spiral(r)
                    + (loose ? rnd.nextDouble() * Math.PI : spread);
            sr[i] = r;
            sh[i] = rnd.nextGaussian() * 0.025 * (1.2 - r);
            ss[i] = (0.3 + rnd.nextDouble() * rnd.nextDouble() * 1.2) * (arm % 2 == 1 ? 0.85 : 1);
            // Only radius picks the palette; unlike the golden kind, no gas-tinted stars are mixed
            // in.
            sc[i] = r < 0.3 ? MILKY_IN[rnd.nextInt(MILKY_IN.length)] : MILKY_OUT[rnd.nextInt(MILKY_OUT.length)];
        }
        // Knots: small star clusters along each arm, each with a glow at its centre.
        for (int k = 0; k < MILKY_KNOTS; k++) {
            // Knot centre, shared by the knot's 18 stars and its glow: radius 0.12..0.95 on arm k
            // % ARMS.
            double r = 0.12 + 0.83 * Math.pow(rnd.nextDouble(), 0.9);
            double a = k % ARMS * Math.PI * 2 / ARMS + spiral(r) + rnd.nextGaussian() * 0.08;
            double size = 0.012 + rnd.nextDouble() * 0.018;
            for (int j = 0; j < MILKY_KNOT_STARS; j++) {
                // Knot k owns star slots MILKY_STARS + k*18 through +17, placed after the field
                // stars that draw may thin by quality.
                int i = MILKY_STARS + k * MILKY_KNOT_STARS + j;
                // Radius is floored at 0.05. The angular jitter divides the linear size by r (at
                // least 0.1), so knots keep about the same width on inner and outer arms.
                sr[i] = Math.max(0.05, r + rnd.nextGaussian() * size);
                sa[i] = a + rnd.nextGaussian() * size / Math.max(0.1, r);
                sh[i] = rnd.nextGaussian() * size * 0.5;
                ss[i] = 0.45 + rnd.nextDouble() * 0.85;
                sc[i] = j % 3 == 0 ? 0xFFFFFF : MILKY_OUT[rnd.nextInt(MILKY_OUT.length)];
            }
            na[k] = a;
            nr[k] = r;
            // The glow is three times the cluster size and takes nebula slot k, so slots 0..169
            // are knot glows.
            ns[k] = size * 3;
            nc[k] = k % 3 == 0 ? 0xFFFFFF : 0xBFDCFF;
            nal[k] = 0.45f;
        }
        // Overlapping nebula blobs along each arm.
        for (int arm = 0; arm < ARMS; arm++) {
            for (int j = 0; j < 18; j++) {
                // Arm blobs fill slots 184..255, after the 170 knot glows and the 14 gas clouds
                // filled below.
                int k = MILKY_KNOTS + 14 + arm * 18 + j;
                // Blobs are evenly spaced in radius: j = 0 sits at about 0.124 and j = 17 at about
                // 0.926, so neighbours overlap into a continuous arm glow.
                double r = 0.10 + 0.85 * (j + 0.5) / 18;
                na[k] = arm * Math.PI * 2 / ARMS + spiral(r) + rnd.nextGaussian() * 0.04;
                nr[k] = r;
                ns[k] = (0.06 + 0.07 * r) * (arm % 2 == 1 ? 0.85 : 1);
                // warm near the core, blue further out
                nc[k] = r < 0.30 ? 0xFFE8CC : (j % 2 == 0 ? 0x9CC4FF : 0xCFE2FF);
                // Alpha falls with radius, for example 0.14*0.9 = 0.126 at r = 0.5 on even arms;
                // odd arms use 0.10 instead of 0.14.
                nal[k] = (arm % 2 == 1 ? 0.10f : 0.14f) * (float) (1.15 - 0.5 * r);
            }
        }
        // Gas clouds fill slots 170..183. They are filled after the arm blobs, so reordering these
        // loops changes which random values each receives.
        for (int k = MILKY_KNOTS; k < MILKY_KNOTS + 14; k++) { // gas clouds along the arms
            double r = 0.30 + rnd.nextDouble() * 0.6;
            na[k] = k % ARMS * Math.PI * 2 / ARMS + spiral(r) + rnd.nextGaussian() * 0.1;
            nr[k] = r;
            ns[k] = 0.07 + rnd.nextDouble() * 0.08;
            nc[k] = MILKY_GAS[rnd.nextInt(MILKY_GAS.length)];
            nal[k] = 0.16f;
        }
        for (int i = 0; i < MILKY_BULGE; i++) {
            ba[i] = rnd.nextDouble() * Math.PI * 2;
            br[i] = Math.abs(rnd.nextGaussian()) * 0.12;
            bh[i] = rnd.nextGaussian() * 0.06;
        }
        // The same dust layout as the golden kind; 90 matches the DUST length allocated for
        // non-Andromeda kinds.
        for (int i = 0; i < 90; i++) { // dark lanes trailing each arm
            double r = 0.15 + rnd.nextDouble() * 0.7;
            da[i] = i % ARMS * Math.PI * 2 / ARMS + spiral(r) - 0.22;
            dr[i] = r;
            ds[i] = 0.03 + rnd.nextDouble() * 0.05;
        }
        // Wisps use a separate generator, so their layout does not shift with how many values the
        // loops above consume.
        Random wrnd = new Random(seed * 13L + 5L);
        for (int k = 0; k < WISPS; k++) {
            wArm[k] = k % ARMS;
            // Start radius is 0.30..0.85 and length 0.12..0.32, so a wisp can reach about 1.17 of
            // the radius.
            wr[k] = 0.30 + 0.55 * Math.pow(wrnd.nextDouble(), 0.7);
            wl[k] = 0.12 + wrnd.nextDouble() * 0.20;
            // The angular offset stays within ±0.35 rad of the arm, and a Gaussian bow bends the
            // middle of each ribbon.
            wo[k] = (wrnd.nextDouble() - 0.5) * 0.7;
            ww[k] = 0.04 + wrnd.nextDouble() * 0.04;
            wb[k] = wrnd.nextGaussian() * 0.12;
            wc[k] = WISP[wrnd.nextInt(WISP.length)];
            // Odd arms get 0.8 of the peak alpha, matching their smaller stars and dimmer blobs.
            wal[k] = (0.22f + wrnd.nextFloat() * 0.12f) * (wArm[k] % 2 == 1 ? 0.8f : 1f);
        }
    }

    /** Andromeda: two tightly wound arms, a bulge, dust arcs, and the
     *  companions M32 and M110 in the star slots after the disc. */
    private void andromeda(long seed) {
        // A different seed offset from the other kinds, so Andromeda does not reuse their random
        // sequence for the same seed.
        Random rnd = new Random(seed * 7L + 29L);

        // --- the disc: two arms
        for (int i = 0; i < ANDRO_STARS; i++) {
            // Two arms half a turn apart; andro(r) winds them tighter than spiral.
            int arm = i % 2;
            double r = 0.05 + 0.95 * Math.pow(rnd.nextDouble(), 0.75);
            double spread = (0.10 + 0.25 * r) * rnd.nextGaussian() * 0.5;
            boolean loose = rnd.nextDouble() < 0.20;
            sa[i] = arm * Math.PI + andro(r)
                    + (loose ? rnd.nextDouble() * Math.PI * 2 : spread);
            sr[i] = r;
            sh[i] = rnd.nextGaussian() * 0.02 * (1.2 - r);
            ss[i] = 0.3 + rnd.nextDouble() * rnd.nextDouble() * 1.2;
            sc[i] = r < 0.32 ? ANDRO_IN[rnd.nextInt(ANDRO_IN.length)]
                    : ANDRO_OUT[rnd.nextInt(ANDRO_OUT.length)];
        }

        // --- the two companions
        companion(rnd, ANDRO_STARS, ANDRO_M32, 1.6, 0.50, 0.035, 0.035, 0xFFF0D8);   // M32
        companion(rnd, ANDRO_STARS + ANDRO_M32, ANDRO_M110, -0.9, 1.22, 0.11, 0.05, 0xFFE8D0); // M110

        // --- nebula blobs along both arms
        int k = 0;
        // k runs 0..43 across both arms and continues into the glow table below.
        for (int arm = 0; arm < 2; arm++) for (int j = 0; j < 22; j++, k++) {
            double r = 0.12 + 0.85 * (j + 0.5) / 22;
            na[k] = arm * Math.PI + andro(r) + rnd.nextGaussian() * 0.04;
            nr[k] = r; ns[k] = 0.07 + 0.06 * r;
            nc[k] = r < 0.32 ? 0xFFD8A0 : (j % 2 == 0 ? 0x9CC0FF : 0xD0E0FF);
            nal[k] = 0.15f * (float) (1.15 - 0.5 * r);
        }
        // --- glows over the companions and the inner disc
        double[][] glow = {{1.6,0.5,0.060,0.50},{1.6,0.5,0.110,0.25},{-0.9,1.22,0.160,0.14},
                {-0.9,1.22,0.090,0.14},{0.30,0.12,0.200,0.20},{2.4,0.12,0.200,0.20}};
        for (double[] g : glow) { na[k]=g[0]; nr[k]=g[1]; ns[k]=g[2];
            // Glows inside r 0.3 get the warm tint, and the companion glows a pale one.
            nc[k]=g[1]<0.3?0xFFC070:0xFFF0DC; nal[k]=(float)g[3]; k++; }
        for (int i = 0; i < ANDRO_BULGE; i++) { // rounder bulge
            ba[i] = rnd.nextDouble() * Math.PI * 2;
            br[i] = Math.abs(rnd.nextGaussian()) * 0.15;
            bh[i] = rnd.nextGaussian() * 0.06;
        }
        for (int i = 0; i < ANDRO_DUST; i++) { // dust arcs
            double r = 0.2 + rnd.nextDouble() * 0.72;
            // Arcs alternate between the two arms by index and sit 0.18 rad off the arm curve with
            // slight jitter.
            da[i] = i % 2 * Math.PI + andro(r) - 0.18 + rnd.nextGaussian() * 0.05;
            dr[i] = r;
            ds[i] = 0.025 + rnd.nextDouble() * 0.045;
        }
    }

    /** A compact companion: count stars clustered around angle a, radius r. */
    private void companion(Random rnd, int from, int count, double a, double r,
                           double rx, double ry, int rgb) {
        // rx sets the radial and angular spread and ry the height. The radial offset multiplies
        // two Gaussians, giving a dense centre with long tails. The angle divides by r to turn rx
        // into radians.
        for (int j = 0; j < count; j++) {
            int i = from + j;
            double g = Math.abs(rnd.nextGaussian());
            sr[i] = r + rnd.nextGaussian() * rx * 0.6 * g;
            sa[i] = a + rnd.nextGaussian() * rx / r * 0.6;
            sh[i] = rnd.nextGaussian() * ry * 0.5;
            ss[i] = 0.3 + rnd.nextDouble() * 0.6;
            sc[i] = j % 4 == 0 ? 0xFFFFFF : rgb;
        }
    }

    /** Andromeda's arm pitch — tighter than the spiral() shared by the rest. */
    static double andro(double r) {
        // Zero at r = 0.05 and about -9.67 rad at r = 0.5; 4.2 is twice spiral's 2.1, so it winds
        // twice as fast per unit of ln r.
        return -4.2 * Math.log(r / 0.05);
    }

    /** Long low-alpha ribbons along each arm. */
    private void wisps(Draw d, float time, double ph, double scale, float gone, float drain) {
        // The wisp count follows the quality factor; the index step below picks evenly spaced
        // wisps, so 18 of 36 draws every second one.
        int count = (int) Math.round(WISPS * Quality.countFactor());
        Vec3[] c = new Vec3[WISP_SEGS + 1];
        float[] al = new float[WISP_SEGS + 1];
        for (int q = 0; q < count; q++) {
            int k = (int) ((long) q * WISPS / count); // spread over the whole wisp set at lower counts
            // Fades in between 30+40wr and 60+40wr, so inner wisps appear first; the result is
            // then scaled by gone.
            float on = smooth(ramp(time, 30f + (float) wr[k] * 40, 60f + (float) wr[k] * 40)) * gone;
            if (on < 0.02f) continue;
            boolean any = false;
            for (int j = 0; j <= WISP_SEGS; j++) {
                // Each wisp is sampled at WISP_SEGS+1 points along its length. Alpha follows
                // sin(pi f), zero at both ends and full in the middle, and the bow uses the same
                // shape.
                double f = j / (double) WISP_SEGS;
                double r = wr[k] + wl[k] * f;
                double a = wArm[k] * Math.PI * 2 / ARMS + spiral(r) + wo[k]
                        + wb[k] * Math.sin(Math.PI * f) + ph * (1.7 - 1.0 * r);
                float e = on * (float) Math.sin(Math.PI * f);
                if (drain > 0) {
                    r = drained(r, drain); e *= eaten(r); a += swirl(r, drain);
                }
                c[j] = at(a, r * scale, 0);
                al[j] = wal[k] * e;
                if (al[j] > 0.005f) any = true;
            }
            // Skips a wisp whose every point is below 0.005 alpha.
            if (!any) continue;
            // Half-width in world units, breathing by ±15% with a per-wisp phase k.
            double w = ww[k] * radius * (1 + 0.15 * Math.sin(time * 0.04 + k));
            Vec3 prevSide = null;
            for (int j = 0; j < WISP_SEGS; j++) {
                Vec3 seg = c[j + 1].subtract(c[j]);
                // Zero-length segments are skipped so cross and normalize get a usable direction.
                if (seg.lengthSqr() < 1e-8) continue;
                Vec3 side = n.cross(seg).normalize().scale(w);
                // The start edge reuses the previous segment's side vector, so consecutive quads
                // share an edge and bends leave no gaps.
                Vec3 sa0 = prevSide == null ? side : prevSide;
                prevSide = side;
                // Two quads per segment, one on each side of the centreline: the centreline
                // corners get the point alphas and the outer corners get 0.
                d.quad(c[j], c[j + 1], c[j + 1].add(side), c[j].add(sa0), wc[k], al[j], al[j + 1], 0, 0);
                d.quad(c[j], c[j + 1], c[j + 1].subtract(side), c[j].subtract(sa0), wc[k], al[j], al[j + 1], 0, 0);
            }
        }
    }

    /** Log spiral: the angle winds with ln r. */
    static double spiral(double r) {
        // Zero at r = 0.08 and more negative with ln r, about -4.84 rad at r = 0.8.
        return -2.1 * Math.log(r / 0.08);
    }

    /**
     * Places r along the angle's cos/sin in the u-v plane and h along n, then applies the warp; r
     * and h are already in world units here.
     */
    Vec3 at(double angle, double r, double h) {
        return w(core.add(u.scale(Math.cos(angle) * r)).add(v.scale(Math.sin(angle) * r))
                .add(n.scale(h)));
    }

    /** Applies the warp, if any. */
    Vec3 w(Vec3 p) {
        return warp == null ? p : warp.apply(p);
    }

    /**
     * Clamped smoothstep 3f²-2f³: 0.5 maps to 0.5 and 0.25 to about 0.156.
     */
    private static float smooth(float f) {
        f = Math.max(0, Math.min(1, f));
        return f * f * (3 - 2 * f);
    }

    /**
     * Linear 0..1 progress of time from from to to. For example, a star at r = 0.5 fades in
     * between 35 and 49.
     */
    private static float ramp(float time, float from, float to) {
        return Math.max(0, Math.min(1, (time - from) / (to - from)));
    }

    /** col = collapse progress, grow/gone = appear and fade factors, all 0..1. */
    void draw(Draw d, float time, double ph, float col, float grow, float gone) {
        draw(d, time, ph, col, grow, gone, 0f);
    }

    /**
     * @param drain  0..1 dispersal: stars are pulled inward and swirled, fading
     *               out as they reach the core.
     */
    void draw(Draw d, float time, double ph, float col, float grow, float gone, float drain) {
        // Returns before any begin, so no batch is opened once the galaxy has faded out.
        if (gone <= 0) return;
        // World scale for nebulae, wisps, halo, dust and bulge. It is 0.55 of the radius at grow 0
        // and full at grow 1, and collapse multiplies it by (1-col)^1.6, about 0.33 at col 0.5.
        double scale = radius * (0.55 + 0.45 * grow) * Math.pow(1 - col, 1.6);
        float heat = col;
        boolean high = Quality.high();
        d.begin(Draw.Mode.ADD, true);
        // --- nebula blobs behind the stars ---
        for (int i = 0; i < na.length; i++) {
            // Blobs fade in from 20+40r to 45+40r and vanish as collapse reaches 1.
            float on = smooth(ramp(time, 20 + (float) nr[i] * 40, 45 + (float) nr[i] * 40)) * (1 - col);
            double nrr = nr[i];
            double a = na[i] + ph * (1.7 - 1.0 * nr[i]);
            // Drain pulls the blob inward, fades it near the core, and skips it once nearly
            // invisible, before any swirl is added.
            if (drain > 0) {
                nrr = drained(nr[i], drain);
                on *= eaten(nrr);
                if (on < 0.02f) continue;
                a += swirl(nrr, drain);
            }
            Vec3 p = at(a, nrr * scale, 0);
            // Glow radius pulses by ±20% with a per-blob phase i.
            double gr = ns[i] * radius * (1 + 0.2 * Math.sin(time * 0.05 + i));
            // High quality uses a Draw glow; otherwise Ruin.soft is called with 12 or 8 as its
            // last argument depending on the level.
            if (high) d.glow(p, gr, nc[i], nal[i] * on * gone);
            else Ruin.soft(d, p.x, p.y, p.z, gr, nc[i], nal[i] * on * gone,
                    Quality.level() == 1 ? 12 : 8);
        }
        if (milky) wisps(d, time, ph, scale, gone, drain);
        // --- halo around the core ---
        Vec3 core = w(this.core);
        // Four nested glows at 0.25, 0.47, 0.69 and 0.91 of scale, with alpha 0.22 down to 0.10.
        // Only the inner two dim with drain.
        for (int k = 0; k < 4; k++)
            d.glow(core, scale * (0.25 + k * 0.22), k < 2 ? haloIn : haloOut,
                    (0.22f - k * 0.04f) * grow * gone * (k < 2 ? 1 - drain * 0.7f : 1));
        if (milky || andromeda) { // bright bulge glow
            float on = smooth(ramp(time, 8, 34)) * gone * (1 - drain);
            d.glow(core, scale * 0.20, bulge, 0.42f * on);
            d.glow(core, scale * 0.36, haloIn, 0.20f * on);
        }
        d.end();

        // --- dust lanes: dark ribbons along the arms ---
        d.begin(Draw.Mode.ALPHA, true);
        for (int i = 0; i < da.length; i++) {
            float on = smooth(ramp(time, 30 + (float) dr[i] * 40, 60 + (float) dr[i] * 40)) * (1 - col);
            if (on < 0.02f) continue;
            double a = da[i] + ph * (1.7 - 1.0 * dr[i]);
            Vec3 p = at(a, dr[i] * scale, 0);
            // along is the arm tangent and out the radial direction, giving a diamond with
            // half-length 1.8*ds*radius and half-width 0.45*ds*radius. Its tips along the lane get
            // 0.4 of the alpha.
            Vec3 along = u.scale(-Math.sin(a)).add(v.scale(Math.cos(a))).scale(ds[i] * radius * 1.8);
            Vec3 out = u.scale(Math.cos(a)).add(v.scale(Math.sin(a))).scale(ds[i] * radius * 0.45);
            float al = (andromeda ? 0.70f : 0.55f) * on * gone;
            d.quad(p.subtract(along), p.subtract(out), p.add(along), p.add(out),
                    dust, al * 0.4f, al, al * 0.4f, al);
        }
        d.end();

        // --- stars ---
        // The field and bulge star counts follow the quality level; at level 0
        // every other star past the field is skipped as well.
        int loose = milky ? MILKY_STARS : andromeda ? ANDRO_STARS : 0;
        int field = loose > 0 ? (int) Math.round(loose * starFactor()) : sa.length;
        int bulges = loose > 0 ? (int) Math.round(ba.length * starFactor()) : ba.length;
        float bright = loose > 0 ? 0.95f : 0.75f;
        boolean thinKnots = loose > 0 && Quality.level() == 0;
        d.begin(Draw.Mode.ADD, true);
        for (int i = 0; i < sa.length; i++) {
            if (i >= field && i < loose) continue;
            // At level 0, the knot or companion stars past the field are halved by skipping odd
            // indices.
            if (thinKnots && i >= loose && (i & 1) == 1) continue;
            float on = smooth(ramp(time, 12 + (float) sr[i] * 46, 26 + (float) sr[i] * 46));
            if (on < 0.02f) continue;
            // Collapse keeps (1-col)^(0.6+r) of each radius. At col 0.5, a star at r = 1 keeps
            // 0.33 and one at r = 0.1 keeps 0.62. col also adds spin that is larger toward the
            // centre.
            double r = sr[i] * Math.pow(1 - col, 0.6 + sr[i]); // outskirts peel first
            double a = sa[i] + ph * (1.7 - 1.0 * sr[i]) + col * (1 - sr[i]) * 3;
            if (drain > 0) {
                r = drained(r, drain);
                on *= eaten(r); // fades out near the core
                if (on < 0.02f) continue;
                a += swirl(r, drain);
            }
            // Stars scale by radius and grow only, because r already carries the collapse factor
            // that scale applies to the other layers.
            Vec3 p = at(a, r * radius * (0.55 + 0.45 * grow), sh[i] * radius * (1 - col));
            // Heat enlarges stars up to 2.2 times at full collapse.
            double size = ss[i] * power * (1 + heat * 1.2);
            int rgb = heat > 0.6f ? 0xFFFFFF : sc[i];
            float tw = 0.75f + 0.25f * (float) Math.sin(time * 0.3 + i); // twinkle
            star(d, p, size, rgb, (bright + 0.5f * heat) * on * tw * gone);
        }
        for (int i = 0; i < bulges; i++) {
            float on = smooth(ramp(time, 8, 30));
            double a = ba[i] + ph * 2.2;
            // Bulge radii are scaled by 1.4 and by scale, so they shrink with both grow and
            // collapse.
            double rb = br[i] * 1.4;
            if (drain > 0) {
                rb = drained(rb, drain);
                on *= eaten(rb);
                if (on < 0.02f) continue;
                a += swirl(rb, drain);
            }
            Vec3 p = at(a, rb * scale, bh[i] * radius * (1 - drain));
            if (!milky && !andromeda) {
                star(d, p, 0.7 * power, bulge, 0.8f * on * gone);
                continue;
            }
            // brighter bulge with varied sizes, every fourth star white
            star(d, p, (0.5 + 0.12 * (i % 5)) * power, i % 4 == 0 ? 0xFFFFFF : bulge, 0.9f * on * gone);
        }
        // --- the nucleus: core glows and a ring ---
        float form = smooth(ramp(time, 6, 40)) * (1 - drain);
        // The core radius oscillates between 0.04 and 0.14 of the radius and grows by up to 60%
        // with heat. Glows sit at 3.2, 1.6 and 0.7 of it, and the ring spans 1.5 to 4 of it.
        double coreR = radius * (0.09 + 0.05 * Math.sin(time * 0.1)) * (1 + heat * 0.6);
        if (form > 0.01f) {
            d.glow(core, coreR * 3.2, coreOut, 0.45f * form * gone);
            d.glow(core, coreR * 1.6, coreMid, 0.85f * form * gone);
            d.glow(core, coreR * 0.7, 0xFFFFFF, form * gone);
            d.disc(core, n, coreR * 1.5, coreR * 4, coreRing, 0.35f * form * gone, 0);
        }
        // --- collapse: tubes pulled into the core and shrinking rings ---
        if (heat > 0) {
            // Eight tubes at 45° steps, turning with ph, run from a ring of 0.8(1-heat) radius
            // into the core, so they shorten to nothing as heat reaches 1.
            for (int k = 0; k < 8; k++) {
                double a = k * Math.PI / 4 + ph * 1.6;
                Vec3 p = at(a, radius * 0.8 * (1 - heat), 0);
                d.tube(p, core, 0.4 * power, 1.6 * power, 6, burst[k % burst.length],
                        0.6f * heat * gone, 0.9f * heat * gone);
            }
            d.glow(core, radius * 0.3 * heat, 0xFFFFFF, heat * gone);
            for (int k = 0; k < 3; k++) {
                // Three rings at 0.4, 0.7 and 1.0 of (1.1-heat) radius, shrinking as collapse
                // proceeds.
                double rr = radius * (1.1 - heat) * (0.4 + k * 0.3);
                d.disc(core, n, rr, rr * 1.04, burst[k], 0.0f, 0.7f * heat * gone);
            }
        }
        d.end();
    }

    /** Share of the star field drawn for the current quality level. */
    static double starFactor() {
        // Level 2 draws every field star, level 1 55%, and any other level 22%.
        return switch (Quality.level()) { case 1 -> 0.55; case 2 -> 1.0; default -> 0.22; };
    }

    /** Radius pulled inward by drain, more strongly toward the core. */
    static double drained(double r, float drain) {
        // The pull is 0.62*drain*(1.15-r)^1.3. At drain 1, r = 0.5 moves to about 0.146, while r =
        // 0.1 goes negative, which eaten turns into zero alpha.
        return r - drain * 0.62 * Math.pow(Math.max(0, 1.15 - r), 1.3);
    }

    /** Fade factor near the core: 0 at r = 0.035, 1 from r = 0.105. */
    static float eaten(double r) {
        // For example, r = 0.07 gives 0.5.
        return (float) Math.max(0, Math.min(1, (r - 0.035) / 0.07));
    }

    /** Extra angle from drain, larger near the core. */
    static double swirl(double r, float drain) {
        // At drain 1, r = 0.1 gains about 4.1 rad and r = 1 about 0.8 rad. The 0.03 floor caps the
        // gain at 6 rad, including for negative drained radii.
        return drain * 0.9 / (Math.max(0.03, r) + 0.12);
    }

    /** Stars on the seeded sky dome. */
    private static final int SKY_STARS = 600;

    /** Per-seed sky cache (unit direction, size, brightness; 5 values per
     *  star), keeping the 8 most recently used seeds. */
    private static final Map<Long, double[]> SKIES =
            new LinkedHashMap<Long, double[]>(8, 0.75f, true) {
                // With access order set, this override evicts the least recently used seed when a
                // ninth is added.
                @Override protected boolean removeEldestEntry(Map.Entry<Long, double[]> e) {
                    return size() > 8;
                }
            };
    /**
     * Returns the cached array on a hit; otherwise generates and stores it. The array is shared
     * through the cache, so starrySky only reads it.
     */
    private static double[] sky(long seed) {
        double[] out = SKIES.get(seed);
        if (out != null) return out;
        out = new double[SKY_STARS * 5];
        Random rnd = new Random(seed + 3);
        for (int i = 0; i < SKY_STARS; i++) {
            // A uniform cos of the angle from +y spreads stars evenly by area over the sphere,
            // here from straight up to about -0.05.
            double cos = 1 - rnd.nextDouble() * 1.05; // reaches slightly below the horizon
            double ph = rnd.nextDouble() * Math.PI * 2;
            double th = Math.acos(cos);
            double s = Math.sin(th);
            double size = 0.5 + rnd.nextDouble() * rnd.nextDouble() * 1.6;
            float bright = 0.5f + 0.5f * rnd.nextFloat();
            int k = i * 5;
            // A unit direction with y up, followed by size and brightness.
            out[k] = s * Math.cos(ph);
            out[k + 1] = Math.cos(th);
            out[k + 2] = s * Math.sin(ph);
            out[k + 3] = size;
            out[k + 4] = bright;
        }
        SKIES.put(seed, out);
        return out;
    }

    /**
     * Draws the cached stars on a sphere of 0.97r centred on the camera, so the dome moves with
     * it. Sizes scale by r/520.
     */
    static void starrySky(Draw d, long seed, float time, float alpha, double r) {
        if (alpha < 0.01f) return;
        Vec3 c = d.cam;
        double[] sky = sky(seed);
        d.begin(Draw.Mode.ADD, true);
        double rr = r * 0.97;
        for (int i = 0; i < SKY_STARS; i++) {
            int k = i * 5;
            double size = sky[k + 3];
            float tw = 0.55f + 0.45f * (float) Math.sin(time * 0.17 + i * 1.3); // twinkle
            // Indices divisible by 9 get a blue tint, else those divisible by 7 a warm one; 63 is
            // blue because the 9 test comes first.
            int rgb = i % 9 == 0 ? 0xBFD4FF : (i % 7 == 0 ? 0xFFE2B8 : 0xFFFFFF); // spectral tints
            star(d, c.x + sky[k] * rr, c.y + sky[k + 1] * rr, c.z + sky[k + 2] * rr,
                    size * r / 520, rgb, alpha * tw * (float) sky[k + 4]);
        }
        // pale glows on the dome
        for (int i = 0; i < 18; i++) {
            double ph = i * 0.35 + 0.6;
            // Eighteen fixed glows stepping 0.35 rad in azimuth, 0.15..0.85 rad from straight up.
            Vec3 p = dome(c, r * 0.95, 0.5 + 0.35 * Math.sin(i * 0.7), ph);
            d.glow(p, (60 + 25 * Math.sin(i * 1.9)) * r / 520,
                    i % 3 == 0 ? 0x6A4AC0 : 0x3A4A90, 0.12f * alpha);
        }
        d.end();
    }

    /**
     * Returns the point at polar angle th from +y and azimuth ph on a sphere of radius r around c.
     */
    static Vec3 dome(Vec3 c, double r, double th, double ph) {
        double s = Math.sin(th) * r;
        return new Vec3(c.x + s * Math.cos(ph), c.y + Math.cos(th) * r, c.z + s * Math.sin(ph));
    }

    /** A camera-facing star card. */
    static void star(Draw d, Vec3 p, double size, int rgb, float a) {
        star(d, p.x, p.y, p.z, size, rgb, a);
    }

    /**
     * Emits one camera-facing quad. It skips stars that are almost transparent or within 0.01 of
     * the camera, where the view direction is undefined.
     */
    static void star(Draw d, double px, double py, double pz, double size, int rgb, float a) {
        if (a < 0.02f) return;
        double nx = px - d.cam.x, ny = py - d.cam.y, nz = pz - d.cam.z;
        double l2 = nx * nx + ny * ny + nz * nz;
        if (l2 < 1e-4) return;
        double inv = 1 / Math.sqrt(l2);
        nx *= inv; ny *= inv; nz *= inv;
        // u perpendicular to the view, w perpendicular to view and u; near
        // vertical views cross with the x axis instead of up.
        boolean steep = Math.abs(ny) > 0.92;
        // u is normally cross(dir, up), or cross(dir, x axis) when the view is steep; both are
        // then normalised.
        double ux = steep ? 0 : -nz, uy = steep ? nz : 0, uz = steep ? -ny : nx;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul; uy /= ul; uz /= ul;
        // dir and u are unit and perpendicular, so w is already near unit length and dividing by
        // wl only corrects rounding. Both half-extents equal size.
        double wx = ny * uz - nz * uy, wy = nz * ux - nx * uz, wz = nx * uy - ny * ux; // cross(dir, u)
        double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
        double xs = size, ys = size / wl;
        ux *= xs; uy *= xs; uz *= xs;
        wx *= ys; wy *= ys; wz *= ys;
        // Unpacks 0xRRGGBB into 0..1 channels.
        float r = (rgb >> 16 & 255) / 255f, g = (rgb >> 8 & 255) / 255f, b = (rgb & 255) / 255f;
        d.vertex(px - ux - wx, py - uy - wy, pz - uz - wz, r, g, b, a);
        d.vertex(px + ux - wx, py + uy - wy, pz + uz - wz, r, g, b, a);
        d.vertex(px + ux + wx, py + uy + wy, pz + uz + wz, r, g, b, a);
        d.vertex(px - ux + wx, py - uy + wy, pz - uz + wz, r, g, b, a);
    }
}
