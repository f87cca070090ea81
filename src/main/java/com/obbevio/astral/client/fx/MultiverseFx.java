package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/**
 * The Multiverse Judgment strike: eight universes and a giant core on the far sky, far galaxies,
 * black holes over the world and decor bodies scattered between them.
 */
public class MultiverseFx extends StrikeFx {
    /** Number of sky universes (slot 8 is the core). */
    private static final int K = 8;
    private static final int CORE = 8;
    private static final double[] AZ = {-66.0, -40.0, 8.0, 44.0, 72.0, 128.0, 180.0, -124.0};
    private static final double[] EL = {28.0, 46.0, 18.0, 48.0, 26.0, 46.0, 38.0, 52.0};
    private static final double[] SZ = {0.1, 0.075, 0.12, 0.075, 0.11, 0.085, 0.12, 0.08};
    private static final double CORE_SIZE = 0.3;
    private static final double CORE_EL = 62.0;
    private static final int[] LASER = {0x3A8CFF, 0xFFD23C, 0x9FE8FF, 0xFF5A2A, 0xD060FF, 0x8CFF5A, 0xB4F4FF, 0xFF8A1E};
    private static final int[] KIND_RGB = MultiverseLayouts.KIND_COLOUR;
    private static final int[] RAINBOW = {0xFF3A3A, 0xFF9A2A, 0xFFE14A, 0x5AFF7A, 0x3AB4FF, 0xB45CFF};
    private static final int GAL_CORE = 0xFFD890;

    // ---------- galaxies ----------------------------------------------------------------------

    private static final int GALS = 12;
    private static final int[] GAL_ARM = {0x3A8CFF, 0xFF5AC8, 0x3AE8C8, 0xFFB43A, 0xB45CFF, 0x6AFF5A, 0xFF4A4A, 0x5AC8FF,
            0xFFE14A, 0xFF7AD0, 0x3AFFC0, 0xC08AFF};
    private static final int[] GAL_EDGE = {0x8A5AFF, 0x9A5AFF, 0x3A7AFF, 0xFF5A2A, 0xFF6AB4, 0x3AE8A0, 0xFFB45A, 0x3A5AFF,
            0xFF8A2A, 0x8A3AFF, 0x3A8CFF, 0xFF5AC8};
    /** Index of the extra galaxy after the far-sky ones. */
    private static final int BURST_GAL = 12;
    private static final int[] HOLE_RGB = {0xFFD23C, 0xFF8A1E, 0xFFE070, 0xFFC03A, 0xFF6A2A, 0xFFB040, 0xFFE8A0};
    private static final int CORE_TINT = 0xFFF0B0;

    /** Number of decor bodies scattered over the sky. */
    private static final int DECOR = 30;

    private final Vec3 dh;
    private final Vec3 side;

    /** Key light direction. */
    private final Vec3 light;

    /** Far-sky direction of each universe. */
    private final Vec3[] skyDir = new Vec3[K];
    private final Vec3 coreDir;

    /** Per-slot spin axis and initial angle (0..7 universes, 8 = the core). */
    private final Vec3[] spinAxis = new Vec3[9];
    private final double[] spin0 = new double[9];

    private final float[][] galCube = new float[GALS + 1][];
    private final int[][] galCol = new int[GALS + 1][];
    private final int[] galBulge = new int[GALS + 1];
    private final double[] galSize = new double[GALS + 1];
    private final Vec3[] galN = new Vec3[GALS + 1];
    private final Vec3[] galX = new Vec3[GALS + 1];
    private final Vec3[] galY = new Vec3[GALS + 1];

    /** World position of each far galaxy. */
    private final Vec3[] galSky = new Vec3[GALS];

    /** Direction of each decor piece on the sky sphere. */
    private final Vec3[] decorDir = new Vec3[DECOR];
    private final Vec3[] decorAxis = new Vec3[DECOR];
    private final double[] decorSize = new double[DECOR];
    private final int[] decorLook = new int[DECOR];
    private final int[] decorBorn = new int[DECOR];

    private Vec3 gap;
    private Vec3 sideGap;

    /** Render scale of an ordinary black hole and of the big central one. */
    private static final double HOLE_VIS = 1.1;
    private static final double SUPER_VIS = 1.6;

    public MultiverseFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.MULTIVERSE_JUDGMENT, target, dir, seed, power, caster);
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        for (int k = 0; k < K; k++) {
            skyDir[k] = sky(AZ[k], EL[k]);
        }
        coreDir = sky(0.0, CORE_EL);
        // Random unit spin axis and start angle per slot.
        for (int k = 0; k <= CORE; k++) {
            double a = MultiverseLayouts.hash(seed, 90, k) * Math.PI * 2.0;
            double b = MultiverseLayouts.hash(seed, 91, k) * 2.0 - 1.0;
            // Uniform random unit vector. b is the height in [-1, 1], a is the azimuth, and sqrt(1
            // - b²) is the ring radius at that height. The result is unit length, which rotate()
            // needs.
            spinAxis[k] = new Vec3(Math.cos(a) * Math.sqrt(1.0 - b * b), b, Math.sin(a) * Math.sqrt(1.0 - b * b));
            spin0[k] = 1.2 + MultiverseLayouts.hash(seed, 92, k) * 2.4;
        }
        // Galaxies come in pairs around a shared scattered point.
        double[] pairs = MultiverseLayouts.scatter(seed, 141, 6, 0.0, 1.0);
        for (int g = 0; g < GALS; g++) {
            // Galaxies 2p and 2p+1 share scattered point p. Twelve galaxies need six points, which
            // is the count asked of scatter, read as x, z pairs.
            int p = g >> 1;
            double px = pairs[p * 2] * 250.0;
            double pz = 70.0 + pairs[p * 2 + 1] * 90.0;
            double py = 95.0 + 105.0 * MultiverseLayouts.hash(seed, 25, p);
            double a = MultiverseLayouts.hash(seed, 146, p) * Math.PI * 2.0;
            // The sign flips with parity, so the two members of a pair sit on opposite sides of
            // the shared point along angle a. Their vertical spread is squashed to 0.6.
            double off = (32.0 + 26.0 * MultiverseLayouts.hash(seed, 147, p)) * ((g & 1) == 0 ? 1 : -1);
            px += Math.cos(a) * off;
            py += Math.sin(a) * off * 0.6;
            pz += (MultiverseLayouts.hash(seed, 148, g) - 0.5) * 50.0;
            galSky[g] = onGround(target).add(side.scale(px * power)).add(dh.scale(pz * power)).add(0.0, py * power, 0.0);
        }
        // Builds GALS + 1 galaxies. Index 12 is BURST_GAL, which has no galSky entry, because
        // galSky only holds GALS positions.
        for (int g = 0; g <= GALS; g++) {
            buildGalaxy(g);
        }
        // Main bodies with their keep-out radii, so decor avoids them.
        Vec3[] main = new Vec3[9];
        double[] mainR = new double[9];
        for (int k = 0; k < K; k++) {
            main[k] = skyDir[k];
            // The keep-out radius is in radians, 1.6 times the body's angular size. For example,
            // SZ 0.12 gives 0.192 rad, about 11°.
            mainR[k] = SZ[k] * 1.6;
        }
        main[CORE] = coreDir;
        mainR[CORE] = 0.39;
        // Best-candidate placement: keep the try farthest from the main bodies and earlier decor.
        for (int i = 0; i < DECOR; i++) {
            Vec3 best = null;
            double bestScore = -1.0;
            // Fourteen tries per piece. The seed index i * 16 + tr stays distinct across pieces
            // because tr < 16.
            for (int tr = 0; tr < 14; tr++) {
                Vec3 c = sky(MultiverseLayouts.hash(seed, 700, i * 16 + tr) * 360.0,
                        3.0 + 82.0 * Math.sqrt(MultiverseLayouts.hash(seed, 701, i * 16 + tr)));
                // 9 exceeds any reachable score (at most π), so it acts as "unbounded" until the
                // first min.
                double score = 9.0;
                for (int k = 0; k <= CORE; k++) {
                    // The dot product is clamped to [-1, 1] because rounding can push it just past
                    // 1, and acos would then return NaN and poison the min. The score is the
                    // angular gap to the edge of the keep-out circle, negative inside it.
                    score = Math.min(score, Math.acos(Math.max(-1.0, Math.min(1.0, c.dot(main[k])))) - mainR[k]);
                }
                for (int j = 0; j < i; j++) {
                    // Decor pieces keep at least 0.04 rad apart from one another.
                    score = Math.min(score, Math.acos(Math.max(-1.0, Math.min(1.0, c.dot(decorDir[j])))) - 0.04);
                }
                // bestScore starts at -1 and no score can drop below about -0.39 (acos is never
                // negative and the largest keep-out radius is 0.39), so the first try is always
                // taken and best is never null.
                if (score > bestScore) {
                    bestScore = score;
                    best = c;
                }
            }
            decorDir[i] = best;
            double h = MultiverseLayouts.hash(seed, 702, i);
            // Sizes span 0.012 to 0.042 of the sky radius. Squaring the hash makes small pieces
            // more common.
            decorSize[i] = 0.012 + 0.03 * h * h;
            // The % 8 keeps the look in 0..7 even if the hash were exactly 1.
            decorLook[i] = (int) (MultiverseLayouts.hash(seed, 703, i) * 8.0) % 8;
            double a = MultiverseLayouts.hash(seed, 704, i) * Math.PI * 2.0;
            double b = MultiverseLayouts.hash(seed, 705, i) * 2.0 - 1.0;
            decorAxis[i] = new Vec3(Math.cos(a) * Math.sqrt(1.0 - b * b), b, Math.sin(a) * Math.sqrt(1.0 - b * b));
            decorBorn[i] = 20 + (int) (MultiverseLayouts.hash(seed, 706, i) * 78.0);
        }
    }

    /** Unit direction from azimuth/elevation on the strike's facing basis. */
    private Vec3 sky(double azDeg, double elDeg) {
        double az = Math.toRadians(azDeg);
        double el = Math.toRadians(elDeg);
        return dh.scale(Math.cos(az) * Math.cos(el)).add(side.scale(Math.sin(az) * Math.cos(el)))
                .add(0, Math.sin(el), 0).normalize();
    }

    /** Far-sky radius: just inside the sky shell. */
    private static double skyR() {
        return FxManager.skyRadius() * 0.78;
    }

    /** Holds time at the start of two fixed windows. */
    private static float still(float t) {
        // Returns 300 for t in [300, 350) and 1800 for t in [1800, 1870). Any other t passes
        // through unchanged.
        if (t >= 300.0F && t < 350.0F) {
            return 300.0F;
        }
        if (t >= 1800.0F && t < 1870.0F) {
            return 1800.0F;
        }
        return t;
    }

    /** 0→1 ramp through merge {@code k}. */
    private float mergeF(int k, float t) {
        int m = MultiverseLayouts.mergeStart(k);
        return ramp(t, m, m + 30);
    }

    /**
     * Direction from the camera to where slot {@code k} is drawn at this frame — the sky point, then
     * sliding to the core line as it merges.
     */
    private Vec3 dirOf(int k, float t) {
        if (k < 0) {
            return coreDir;
        }
        float mf = smooth(mergeF(k, t));
        // The blend of two unit vectors is shorter than unit, so it is renormalized. Both
        // directions have a positive up component (elevations 18° to 62°), so the blend never
        // reaches zero length.
        return mf <= 0 ? skyDir[k] : skyDir[k].scale(1 - mf).add(coreDir.scale(mf)).normalize();
    }

    private double radiusOf(int k, float t) {
        double sky = skyR();
        int born = MultiverseLayouts.born(k);
        double grow = smooth(ramp(t, born, born + 40));
        // Nothing is drawn before birth or from tick 1930 on.
        if (grow <= 0 || t >= 1930.0F) {
            return 0;
        }
        if (k >= 0) {
            // A universe shrinks to nothing as it merges.
            float mf = mergeF(k, t);
            if (mf >= 1) {
                return 0;
            }
            // Shrinks to a quarter as the merge completes. For example, mf 0.5 gives 1 - 0.75 *
            // 0.25 = 0.8125.
            return SZ[k] * sky * grow * (1 - 0.75 * mf * mf);
        }
        // The core swells with every merge.
        double mergedSoFar = 0;
        for (int i = 0; i < K; i++) {
            // A universe arrives when its mergeF reaches 1, at mergeStart + 30. Each arrival eases
            // in 1 over ticks -2 to +10, so after all eight the core is 1 + 0.03 * 8 = 1.24 times
            // its base size.
            int arrive = MultiverseLayouts.mergeStart(i) + 30;
            mergedSoFar += smooth(ramp(t, arrive - 2, arrive + 10));
        }
        double r = CORE_SIZE * sky * grow * (1 + 0.03 * mergedSoFar);
        // At 1920 the core reaches about 0.3 * 1.24 * 1.4 ≈ 0.52 of the sky radius.
        r *= 1 + 0.4 * smooth(ramp(t, 1870.0F, 1920.0F)); // one final giant swell...
        r *= 1 - smooth(ramp(t, 1920.0F, 1930.0F)); // ...then the core collapses to one point
        return r;
    }

    /** World-space position of slot {@code k} at {@code t}: its sky direction at the far-sky radius from the camera. */
    private Vec3 posOf(Draw d, int k, float t) {
        // Placed relative to the camera, so the sky bodies keep a fixed distance as the viewer
        // moves.
        return d.cam.add(dirOf(k, t).scale(skyR()));
    }

    /** Spin of slot {@code k} at {@code t}: its idle angle, plus the turn it earns merging in. */
    private double turnOf(int k, float t) {
        int idx = k < 0 ? CORE : k;
        int born = MultiverseLayouts.born(k);
        // The random start angle eases out over the 70 ticks after birth.
        double a = spin0[idx] * (1 - smooth(ramp(t, born, born + 70)));
        if (k >= 0) {
            // Adds up to 4 rad over the 30-tick merge.
            a += mergeF(k, t) * 4.0F; // a turn as it travels up to the core
        } else {
            a += t * 0.002 + 2.5 * smooth(ramp(t, 1870.0F, 1920.0F)); // the core keeps slowly spinning
        }
        return a;
    }

    /** The point at terrain height for a horizontal position. */
    private Vec3 onGround(Vec3 xz) {
        return new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
    }

    /** Ground patch {@code i}, at terrain height. */
    private Vec3 patch(int i) {
        return onGround(MultiverseLayouts.patch(target, seed, i, power, worldMode()));
    }

    /** Whether the judgment is configured world-wide. */
    private static boolean worldMode() {
        return AstralConfig.INSTANCE.judgmentWorldWide;
    }

    private static float frozen(float t) {
        // Every t in [1800, 1930) maps to 1800.
        return t >= 1800.0F && t < 1930.0F ? 1800.0F : t;
    }

    private Vec3 galaxySky(int g) {
        return galSky[g];
    }

    /** A point high above and outward of planet spot {@code i}. */
    private Vec3 gate(int i) {
        Vec3 ground = onGround(MultiverseLayouts.planetSpot(target, seed, i, power));
        Vec3 out = new Vec3(ground.x - target.x, 0, ground.z - target.z);
        // A spot closer than one block to the target falls back to the facing direction, which
        // avoids normalizing a near-zero vector.
        out = out.lengthSqr() < 1 ? dh : out.normalize();
        return ground.add(out.scale(50 * power)).add(0, (150 + 50 * MultiverseLayouts.hash(seed, 41, i)) * power, 0);
    }

    /** Black hole position: six over their spots, the last one high above the target. */
    private Vec3 holeAt(int i) {
        // Every index from 6 up maps to the single central hole, 118 * power above the target's
        // ground.
        if (i >= 6) {
            return onGround(target).add(0, 118 * power, 0);
        }
        return onGround(MultiverseLayouts.holeSpot(target, seed, i, power)).add(0, 34 * power, 0);
    }

    /** A black hole's render radius this frame, growing in on forming and shrinking on collapse. */
    private double holeR(int i, float t) {
        int form = MultiverseLayouts.holeForm(i);
        int collapse = MultiverseLayouts.holeCollapse(i);
        // Eases in over 30 ticks after forming and out over the 6 ticks before collapse. The
        // central hole draws at 1.6 scale, the others at 1.1.
        return MultiverseLayouts.holeSize(i) * (i >= 6 ? SUPER_VIS : HOLE_VIS) * power
                * smooth(ramp(t, form, form + 30))
                * (1 - smooth(ramp(t, collapse - 6, collapse)));
    }

    // ---------- cached voxel volumes ------------------------------------------------------------

    /** One look's volume: voxel positions + parallel RGB, cached per (look, resolution). */
    private static final Map<Integer, float[]> VOX = new HashMap<>();
    private static final Map<Integer, int[]> VCOL = new HashMap<>();

    /** Scale from body radius to drawn cube size. */
    private static final double CUBE = 0.8;

    /** Hashed value for a lattice point. */
    private static double lattice(int x, int y, int z, int salt) {
        return MultiverseLayouts.hash(salt, x * 7919 + y, z * 104729 + y * 31);
    }

    /** Trilinear value noise with smoothstep weights. */
    private static double noise(double x, double y, double z, int salt) {
        // Math.floor comes before the cast because (int) truncates toward zero. Without it, -0.5
        // would land in cell 0 instead of -1.
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        double fx = x - ix, fy = y - iy, fz = z - iz;
        // Smoothstep weights give the noise a continuous slope across cell borders, with no
        // visible creases.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy); // smoothstep between lattice points
        fz = fz * fz * (3 - 2 * fz);
        double v = 0;
        // The three bits of c pick one of the eight cell corners.
        for (int c = 0; c < 8; c++) {
            int dx = c & 1, dy = (c >> 1) & 1, dz = (c >> 2) & 1;
            v += lattice(ix + dx, iy + dy, iz + dz, salt) * (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
        }
        return v;
    }

    /** Three-octave fractal value noise. */
    static double fbm(double x, double y, double z, int salt) {
        // The octave weights sum to 1, so the result is a weighted average that stays in the range
        // of the lattice values.
        return noise(x, y, z, salt) * 0.55 + noise(x * 2.1, y * 2.1, z * 2.1, salt + 1) * 0.30
                + noise(x * 4.3, y * 4.3, z * 4.3, salt + 2) * 0.15;
    }

    /** Colour of the first band whose threshold {@code v} is below, else the last colour. */
    private static int pick(double v, double[] at, int[] rgb) {
        // Thresholds must ascend, and rgb needs one more entry than at for the fallback colour.
        for (int i = 0; i < at.length; i++) {
            if (v < at[i]) {
                return rgb[i];
            }
        }
        return rgb[rgb.length - 1];
    }

    /** The colour of a look's voxel at unit-sphere position (x,y,z). */
    static int colour(int look, double x, double y, double z) {
        double n = fbm(x * 2.4 + 5, y * 2.4 + 9, z * 2.4 + 3, look * 17);
        double h = MultiverseLayouts.hash(look * 13 + 7, (int) Math.round(x * 97), (int) Math.round(y * 97 + z * 9973));
        switch (look) {
            case 0:
                return pick(n, new double[]{0.38, 0.45, 0.50, 0.56, 0.63},
                        new int[]{0x1E3CC8, 0x3A8CFF, 0x8FE0FF, 0xFFE14A, 0xFF8A1E, 0xE0281E});
            case 1:
                return h > 0.8 ? (h > 0.95 ? 0xFFF4D8 : 0xE8F0FF) : (n > 0.58 ? 0x2A2A5A : 0x0C0E24);
            case 2:
                return h > 0.93 ? 0xFFFFFF : pick(n, new double[]{0.42, 0.55}, new int[]{0x3A78E8, 0x6AB8FF, 0xB4E8FF});
            case 3:
                return Math.abs(n - 0.5) < 0.035 ? (h > 0.5 ? 0xFFD27A : 0xFF8A2A) : (n > 0.6 ? 0x8A1A20 : 0x2A0610);
            case 4:
                return h > 0.94 ? 0xFFFFFF
                        : pick(n, new double[]{0.42, 0.52, 0.60}, new int[]{0x2A0C50, 0x7A2AA8, 0xC040C0, 0xFF7AC0});
            case 5:
                return pick(n, new double[]{0.40, 0.50, 0.58}, new int[]{0x14280C, 0x4A8A22, 0xC8C83A, 0xFFB03C});
            case 6:
                return h > 0.95 ? 0xFFFFFF : pick(n, new double[]{0.42, 0.53}, new int[]{0x0A2A48, 0x3AC8E0, 0xE0FFFF});
            case 7:
                return pick(n, new double[]{0.40, 0.48, 0.56, 0.62},
                        new int[]{0x6A1A10, 0xE0501E, 0xFF9A2A, 0xFFE14A, 0x5A9AFF});
            case 9: { // bands by height (z in [-1,1])
                if (z > 0.9) {
                    return Math.abs(x) < 0.16 ? 0x061410 : 0x0E5A48;
                }
                if (z > 0.72) {
                    return h > 0.5 ? 0x7FFFD4 : 0x3FD6A6;
                }
                if (z > 0.45) {
                    return n > 0.55 ? 0x3FD6A6 : 0x1E8C6E;
                }
                return h > 0.9 ? 0x2E9E80 : (n > 0.5 ? 0x0E5A48 : 0x0A3A30);
            }
            case 10:
                return 0xFFFFFF;
            // Look 8, the core, and any other unlisted look land here.
            default: {
                double m = fbm(x * 5.5 + 1, y * 5.5 + 2, z * 5.5 + 7, 911); // fine detail
                if (h > 0.9 || Math.abs(m - 0.5) < 0.03) {
                    return h > 0.97 ? 0xFFFFFF : 0x7EC8FF;
                }
                if (m > 0.62) {
                    return 0xA8DCFF;
                }
                return pick(n, new double[]{0.4, 0.52, 0.62}, new int[]{0xF2E48A, 0xFFF0A8, 0xFFF8CC, 0xFFFFEC});
            }
        }
    }

    /** Cached shell voxels (and their colours in {@link #VCOL}) of a look at resolution {@code res}. */
    private static float[] voxels(int look, int res) {
        // The key is unique only while res < 64. faceRes never goes above 18.
        int key = look * 64 + res;
        float[] v = VOX.get(key);
        if (v != null) {
            return v;
        }
        ArrayList<float[]> list = new ArrayList<>();
        ArrayList<Integer> cols = new ArrayList<>();
        for (int x = -res; x <= res; x++) {
            for (int y = -res; y <= res; y++) {
                for (int z = -res; z <= res; z++) {
                    double r = Math.sqrt(x * x + y * y + z * z);
                    // keep only a thin shell near the sphere's surface
                    if (r <= res + 0.45 && r >= res - 0.9) {
                        list.add(new float[]{(float) ((double) x / res), (float) ((double) y / res),
                                (float) ((double) z / res)});
                        // Positions are scaled by res and can reach slightly past 1, while colour
                        // is sampled at the exact unit direction, so every voxel on a ray gets the
                        // same colour.
                        cols.add(colour(look, x / r, y / r, z / r));
                    }
                }
            }
        }
        v = new float[list.size() * 3];
        int[] c = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            float[] p = list.get(i);
            v[i * 3] = p[0];
            v[i * 3 + 1] = p[1];
            v[i * 3 + 2] = p[2];
            c[i] = cols.get(i);
        }
        // VOX and VCOL are filled together here. A VCOL entry exists only after voxels() has run
        // for that key.
        VOX.put(key, v);
        VCOL.put(key, c);
        return v;
    }

    /** Draws a body as a textured cube at the look's full resolution. */
    private void blockSphere(Draw d, int look, Vec3 c, double r, Vec3 axis, double turn) {
        universeCube(d, look, faceRes(look, false), c, r, axis, turn);
    }

    /** Textured cube of one look, rotated about {@code axis}. */
    private void universeCube(Draw d, int li, int fr, Vec3 c, double r, Vec3 axis, double turn) {
        // Radii under half a block are skipped, so a zero radius from radiusOf or decorR draws
        // nothing.
        if (r < 0.5) {
            return;
        }
        Vec3 U = rotate(UNIT_X, axis, turn), V = rotate(UNIT_Y, axis, turn), W = rotate(UNIT_Z, axis, turn);
        Vec3 swat = d.cam.subtract(c).normalize().add(0, 0.4, 0).normalize();
        // Only look 8, the core, uses the stronger 0.8 value.
        UniverseCubes.draw(d, li, fr, c, r * CUBE, U, V, W, swat, li == 8 ? 0.8f : 0.6f);
    }

    /** Textured-cube outline in one colour. */
    private void universeFrame(Draw d, Vec3 c, double r, Vec3 axis, double turn, int rgb, float a) {
        if (r < 0.5) {
            return;
        }
        Vec3 U = rotate(UNIT_X, axis, turn), V = rotate(UNIT_Y, axis, turn), W = rotate(UNIT_Z, axis, turn);
        UniverseCubes.edges(d, c, r * CUBE, U, V, W, r * 0.025, rgb, a);
    }

    /** Axis-angle rotation (Rodrigues) of {@code v} about unit {@code axis}. */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // Rodrigues' formula. It keeps length only when axis is unit, which holds for spinAxis and
        // decorAxis as built.
        return v.scale(cos).add(axis.cross(v).scale(sin)).add(axis.scale(axis.dot(v) * (1 - cos)));
    }

    private static final Vec3 UNIT_X = new Vec3(1, 0, 0);
    private static final Vec3 UNIT_Y = new Vec3(0, 1, 0);
    private static final Vec3 UNIT_Z = new Vec3(0, 0, 1);

    private static final float PLUME = 80.0F;
    private static final int PLUMES = 4;
    private static final double CLOUD_DETAIL = 0.30;
    private static final int MERGE_LEAD = 28;

    /** Per-look resolution: the core is a full-detail hero, the rest stay cheap; lower on weak quality. */
    private static int faceRes(int li, boolean small) {
        boolean starved = Quality.countFactor() < 0.75;
        if (small) {
            return starved ? 4 : 6;
        }
        // The core gets 18 cells, or 12 when starved. Every other look gets 11, or 7 when starved.
        return li == 8 ? (starved ? 12 : 18) : (starved ? 7 : 11);
    }

    /** Decor piece radius: grows in after its birth, shrinks away before the end. */
    private double decorR(int i, float t) {
        double grow = smooth(ramp(t, decorBorn[i], decorBorn[i] + 30));
        if (grow <= 0 || t >= 1930.0F) {
            return 0;
        }
        double r = decorSize[i] * skyR() * grow;
        // Fades out from 1890 and reaches zero at 1930, matching the cutoff above.
        r *= 1 - smooth(ramp(t, 1890.0F, 1930.0F));
        return r;
    }

    /** Decor spin: smaller pieces turn slower. */
    private double decorTurn(int i, float t) {
        // Speed grows with size. Size 0.012 turns about 0.0062 rad per tick, and 0.042 about
        // 0.0116.
        return decorAxis[i].x * 3.0 + t * (0.004 + 0.006 * decorSize[i] * 30.0);
    }

    /** A two-armed spiral galaxy of glows in the plane normal to {@code n}. */
    private static void galaxy(Draw d, Vec3 c, Vec3 n, double r, double spin, int inner, int outer, float a) {
        if (a < 0.01 || r < 0.1) {
            return;
        }
        Vec3[] uv = Draw.basis(n);
        glow(d, c, r * 0.4, inner, a);
        glow(d, c, r * 0.15, 0xFFFFFF, a);
        // At least 8 glows per arm, however low the quality count goes.
        int steps = Math.max(8, Quality.count(26));
        for (int arm = 0; arm < 2; arm++) {
            for (int s = 0; s < steps; s++) {
                double f = (s + 0.5) / steps;
                // Each arm winds 4.4 rad, about 0.7 of a turn. The second arm is offset by π.
                double ang = spin + arm * Math.PI + f * 4.4;
                double rr = r * f;
                Vec3 p = c.add(uv[0].scale(Math.cos(ang) * rr)).add(uv[1].scale(Math.sin(ang) * rr));
                // Glows shrink from 0.15r near the centre to 0.05r at the rim, and fade to 45%
                // alpha.
                glow(d, p, r * (0.1 * (1.0 - f) + 0.05), Mushroom.mix(inner, outer, f),
                        a * (float) (1.0 - 0.55 * f));
            }
        }
    }
}
