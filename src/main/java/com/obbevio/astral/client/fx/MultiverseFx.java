package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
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
    private static final double CORE_SIZE = 0.3;
    private static final double CORE_EL = 62.0;
    private static final int[] KIND_RGB = MultiverseLayouts.KIND_COLOUR;
    private static final int GAL_CORE = 0xFFD890;

    // ---------- galaxies ----------------------------------------------------------------------

    private static final int GALS = 12;
    private static final int[] GAL_EDGE = {0x8A5AFF, 0x9A5AFF, 0x3A7AFF, 0xFF5A2A, 0xFF6AB4, 0x3AE8A0, 0xFFB45A, 0x3A5AFF,
            0xFF8A2A, 0x8A3AFF, 0x3A8CFF, 0xFF5AC8};
    /** Index of the extra galaxy after the far-sky ones. */
    private static final int BURST_GAL = 12;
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
    private final Vec3[] spinAxis = new Vec3[CORE + 1];
    private final double[] spin0 = new double[CORE + 1];
    private final int[] galBulge = new int[GALS + 1];
    private final double[] galSize = new double[GALS + 1];
    private final Vec3[] galN = new Vec3[GALS + 1];
    private final Vec3[] galX = new Vec3[GALS + 1];
    private final Vec3[] galY = new Vec3[GALS + 1];

    /** World position of each far galaxy. */
    private final Vec3[] galSky = new Vec3[GALS];
    private final Vec3[] decorAxis = new Vec3[DECOR];
    private final double[] decorSize = new double[DECOR];
    private final int[] decorLook = new int[DECOR];
    private final int[] decorBorn = new int[DECOR];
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
        Vec3[] main = new Vec3[CORE + 1];
        double[] mainR = new double[CORE + 1];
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
        UniverseCubes.draw(d, li, fr, c, r * CUBE, U, V, W, swat, li == CORE ? 0.8f : 0.6f);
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
        return li == CORE ? (starved ? 12 : 18) : (starved ? 7 : 11);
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

    /** Distance of the low camera behind the target, scaled by power. */
    static final float CAM_DIST = 70;

    /** Sideways offset of the low camera, scaled by power. */
    static final float CAM_ASIDE = 24;

    /** Height of the low camera above the target. */
    static final double CAM_HEIGHT = 10;

    /** Margin passed to clearOfGround. */
    static final double GROUND_MARGIN = 6;

    /** Start of the camera fade-in; no camera before this. */
    private static final float CAM_FADE_IN_FROM = 10;

    /** Second blend time passed to filmBlend. */
    private static final float CAM_FADE_IN_TO = 14;

    /** Third blend time passed to filmBlend. */
    private static final float CAM_FADE_OUT_FROM = 30;

    /** Sphere sizes, as fractions of the sky radius. */
    private static final double[] SZ = {
            0.100, 0.075, 0.120, 0.075, 0.110, 0.085, 0.120, 0.080};
    /** Direction of each decor piece on the sky sphere. */
    private final Vec3[] decorDir = new Vec3[DECOR];

    /**
     * Discrete events: flashes and screen shakes keyed to the timeline.
     */
    @Override
    protected void onTick(int age) {
        // A shake as each sphere is born; the core's is stronger.
        for (int k = -1; k < K; k++) {
            if (age == MultiverseLayouts.born(k)) {
                FxManager.shake(k < 0 ? 4F : 1.5F, null);
            }
        }
        if (age == 170) {
            FxManager.shake(5F, null);
        }
        // Rising shake while charging.
        if (age >= 230 && age < 300 && age % 2 == 0) {
            FxManager.shake(2F + 8F * ramp(age, 230, 300), null);
        }
        if (age == 350) {
            FxManager.flash(0.7F, 0x9FD8FF, null);
            FxManager.shake(8F, null);
        }

        // The impact, then a rumble until 440.
        if (age == type.impactTick) {
            FxManager.flash(1F, 0xFFFFFF, target);
            FxManager.shake(16F, target);
        }
        // Fires every third tick strictly between the impact and 440. It gives no rumble unless
        // impactTick is below 439.
        if (age > type.impactTick && age < 440 && age % 3 == 0) {
            FxManager.shake(6F, target);
        }

        // A full flash at 440 that fades out over 18 ticks.
        if (age == 440) {
            FxManager.flash(1F, 0xE8F4FF, target);
            FxManager.shake(22F, target);
        }
        if (age > 440 && age < 458) {
            // Over ages 441..457 the alpha falls from 17/18, about 0.94, to 1/18, about 0.06.
            FxManager.flash(1F - (age - 440) / 18F, 0xB4D8FF, target);
        }

        // Each sphere's merge, in its own colour.
        for (int k = 0; k < K; k++) {
            if (age == MultiverseLayouts.mergeStart(k) + 30) {
                FxManager.flash(0.3F, LASER[k], null);
                FxManager.shake(3F, null);
            }
        }

        // Galaxies: birth, pairwise merges and their falls.
        for (int g = 0; g < GALS; g++) {
            if (age == MultiverseLayouts.galaxyBorn(g)) {
                FxManager.flash(0.2F, GAL_ARM[g], null);
            }
            // Only even g tests this, so each pair g, g+1 gets one merge flash.
            if (g % 2 == 0 && age == mergeAt(g)) {
                FxManager.flash(0.5F, 0xFFFFFF, null);
                FxManager.shake(6F, null);
            }
            // Same +30 offset as the galaxy plume in render, so the flash and the plume start on
            // the same tick.
            if (age == MultiverseLayouts.galaxyFall(g) + 30) {
                FxManager.flash(0.45F, GAL_ARM[g], target);
                FxManager.shake(10F, target);
            }
        }

        // A small shake on every laser hit.
        for (int n = 0; n < 48; n++) {
            if (age == MultiverseLayouts.laser(n) + 5) {
                FxManager.shake(3F, target);
            }
        }

        // Planet impacts.
        for (int i = 0; i < 15; i++) {
            // Same +44 offset as the planet plume in render.
            if (age == MultiverseLayouts.planet(i) + 44) {
                FxManager.flash(0.4F, 0xFFB03C, target);
                FxManager.shake(12F, target);
            }
        }

        // Neutron star hits.
        for (int i = 0; i < 6; i++) {
            // Matches the first gamma plume (ray 0) in render. The second ray lands six ticks
            // later without a flash.
            if (age == MultiverseLayouts.neutron(i) + 16) {
                FxManager.flash(0.5F, 0x9AFFB4, target);
            }
        }

        // Black hole collapses.
        for (int i = 0; i < 6; i++) {
            // Uses HOLE_RGB[0..5] only. Hole 6 gets no flash from this loop.
            if (age == MultiverseLayouts.holeCollapse(i)) {
                FxManager.flash(0.4F, HOLE_RGB[i], target);
                FxManager.shake(10F, target);
            }
        }

        // Rumble before the final collapse at 1366.
        if (age >= 1300 && age < 1356 && age % 3 == 0) {
            FxManager.shake(4F, target);
        }
        if (age == 1366) {
            FxManager.flash(1F, 0xFFFFFF, target);
            FxManager.shake(24F, target);
        }

        // A pulsing beat every 24 ticks.
        if (age >= 1430 && age < 1580 && age % 2 == 0) {
            // Only even ages reach here and 1430 is even, so beat takes only even values 0, 2, …,
            // 22 and beat 10 is reachable. At age 1440 beat is 10: the 11 shake and the 22 shake
            // both fire that tick. An odd start tick would make beat 10 unreachable.
            int beat = (age - 1430) % 24;
            FxManager.shake(beat < 10 ? 7F : 11F, null);
            if (beat == 10) {
                FxManager.shake(22F, null);
                FxManager.flash(0.18F, 0xD8C8A8, null);
            }
        }

        for (int c = 0; c < 6; c++) {
            if (age == MultiverseLayouts.trigger(c) + 15) {
                FxManager.flash(0.45F, TRIG_A[c], null);
                FxManager.shake(8F, null);
            }
        }

        if (age == 1600) {
            FxManager.flash(0.5F, 0xC8A0FF, null);
        }

        if (age == 1800) {
            FxManager.flash(0.8F, 0xD0D8E8, null);
        }

        // Steady tint until the bang, with a growing shake at the end.
        if (age > 1800 && age < 1930) {
            FxManager.flash(0.28F, 0x707C94, null);
        }
        if (age >= 1870 && age < 1930 && age % 3 == 0) {
            FxManager.shake(2F + 6F * ramp(age, 1870, 1930), null);
        }

        // The bang: a fading white flash, a decaying shake and late afterglows.
        int t = age - 1930;
        if (t >= 4 && t < 26) {
            // Over t = 4..25 the alpha falls from 1 to 1 − 21/22, about 0.045. It never reaches
            // zero inside the window.
            FxManager.flash(1F - (t - 4) / 22F, 0xFFFFFF, null);
        }
        if (t >= 4 && t < 120 && t % 3 == 0) {
            // Runs on multiples of three only. The first shake is at t = 6, 26 × 0.95 = 24.7, and
            // the last at t = 117, about 0.65.
            FxManager.shake(26F * (1F - t / 120F), null);
        }
        if (t == 100) {
            FxManager.flash(0.7F, 0x7FFFD4, null);
        }
        if (t >= 112 && t < 142) {
            // Over t = 112..141 the alpha falls from 0.45 to 0.015.
            FxManager.flash(0.45F * (1F - (t - 112) / 30F), 0xFFE0A0, null);
        }
    }

    @Override
    public String caption(float time) {
        // First match wins, so thresholds must stay ascending. 2042 is the bang at 1930 plus 112,
        // where the late afterglow and dawn start.
        if (time < 100) return "caption.astralordnance.mj_gather";
        if (time < 300) return "caption.astralordnance.mj_charge";
        if (time < 350) return "caption.astralordnance.mj_silence";
        if (time < 520) return "caption.astralordnance.mj_judgment";
        if (time < 650) return "caption.astralordnance.mj_merge";
        if (time < 1430) return "caption.astralordnance.mj_power";
        if (time < 1505) return "caption.astralordnance.mj_time";
        if (time < 1600) return "caption.astralordnance.mj_gravity";
        if (time < 1800) return "caption.astralordnance.mj_chaos";
        if (time < 1930) return "caption.astralordnance.mj_stop";
        if (time < 2042) return "caption.astralordnance.mj_bang";
        return "caption.astralordnance.mj_dawn";
    }

    /**
     * Scripted camera path through the whole effect; none before the fade-in.
     */
    @Override
    public CameraShot camera(float time) {
        // Branches are tested in rising time order and the first match wins, so each threshold
        // must stay above the one before it.
        if (time < CAM_FADE_IN_FROM) {
            return null;
        }
        float blend = filmBlend(time, CAM_FADE_IN_FROM, CAM_FADE_IN_TO,
                CAM_FADE_OUT_FROM);
        // Also serves as the base for the post-bang low shots, which raise it by 14 and by 20 ×
        // power.
        Vec3 low = clearOfGround(target.add(dh.scale(-CAM_DIST * power))
                .add(side.scale(CAM_ASIDE * power)).add(0, CAM_HEIGHT, 0), GROUND_MARGIN);

        // Looking up at the core, tilted slightly forward.
        Vec3 upLook = coreDir.add(dh.scale(0.35)).normalize();

        // Turn the view from straight ahead up towards the core.
        if (time < 170) {
            Vec3 ahead = dh.add(0, 0.1, 0).normalize();
            // The turn completes by time 55, and the view holds on the core until 170.
            double f = smooth(ramp(time, CAM_FADE_IN_FROM, 55));
            Vec3 look = ahead.scale(1 - f).add(upLook.scale(f)).normalize();
            return CameraShot.look(low, low.add(look.scale(100)), blend);
        }

        // Slowly pan sideways while charging.
        if (time < 300) {
            // a runs from 0 to 0.35, so the side weight moves from −0.12 to +0.02.
            double a = ramp(time, 170, 300) * 0.35;
            Vec3 look = coreDir.add(dh.scale(0.15 + 0.10 * a)).add(side.scale(-0.12 + a * 0.40)).normalize();
            return CameraShot.look(low, low.add(look.scale(100)), blend);
        }

        // Far off to the side, mostly looking at the core.
        if (time < type.impactTick - 2) {
            Vec3 at = clearOfGround(target.add(side.scale(-200 * power)).add(dh.scale(-140 * power))
                    .add(0, 30 * power, 0), GROUND_MARGIN + 2);
            Vec3 toTarget = target.subtract(at).normalize();
            Vec3 look = coreDir.scale(0.74).add(toTarget.scale(0.26)).normalize();
            return CameraShot.look(at, at.add(look.scale(100)), blend);
        }

        if (time < 520) {
            Vec3 pos = clearOfGround(target.add(dh.scale(-230 * power)).add(side.scale(70 * power))
                    .add(0, 40 * power, 0), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(0, 70 * power, 0), blend);
        }

        if (time < 650) {
            Vec3 back = clearOfGround(target.add(dh.scale(-220 * power)).add(side.scale(-40 * power)).add(0, 10, 0), 6);
            return CameraShot.look(back, back.add(upLook.scale(100)), blend);
        }

        // Push in and rise until the first galaxy falls.
        if (time < MultiverseLayouts.galaxyFall(0) - 6) {
            // The push ramps towards galaxyFall(0) but this branch ends six ticks earlier, so push
            // never quite reaches 1.
            double push = smooth(ramp(time, 650, MultiverseLayouts.galaxyFall(0)));
            Vec3 pos = clearOfGround(target.add(dh.scale((-250 + 35 * push) * power)).add(side.scale(20 * power))
                    .add(0, (45 + 10 * push) * power, 0), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(dh.scale(40 * power)).add(0, (118 - 6 * push) * power, 0), blend);
        }
        // High and far back, drifting sideways.
        if (time < 988) {
            // Starts where the push-in branch ends, so the position drifts on from that point.
            double drift = ramp(time, MultiverseLayouts.galaxyFall(0) - 6, 988);
            Vec3 pos = clearOfGround(target.add(dh.scale(-380 * power)).add(side.scale((70 - 50 * drift) * power)).add(0, 190 * power, 0), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(dh.scale(60 * power)).add(0, 70 * power, 0), blend);
        }
        // Slow orbit around the target.
        if (time < 1190) {
            // The angle sweeps from −0.35 to 0.25 radians. The view aims at a point 60 × power
            // past the target, on the far side from the camera.
            double a = -0.35 + 0.60 * ramp(time, 988, 1190);
            Vec3 back = dh.scale(-Math.cos(a)).add(side.scale(Math.sin(a)));
            Vec3 pos = clearOfGround(target.add(back.scale(400 * power)).add(0, 130 * power, 0), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(back.scale(-60 * power)).add(0, 95 * power, 0), blend);
        }
        // Wide shot of the holes.
        if (time < 1296) {
            // The drift ramps to 1300 but the branch ends at 1296, so it peaks at 106/110, about
            // 0.96.
            double drift = ramp(time, 1190, 1300);
            Vec3 pos = clearOfGround(holeWideCam((float) drift), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(0, 50 * power, 0), blend);
        }
        // Close shot of the final collapse.
        if (time < 1369) {
            Vec3 c = target.add(0, 118.0 * power, 0);
            // Holds at 1 from 1366 to 1368. This position does not pass through clearOfGround.
            double drift = ramp(time, 1296, 1366);
            Vec3 pos = holeCloseCam((float) drift);
            return CameraShot.look(pos, c, blend);
        }
        // Through the gap between the holes.
        if (time < 1430) {
            Vec3 pos = clearOfGround(target.add(holeGap().scale(330 * power)).add(0, 80 * power, 0), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(0, 70 * power, 0), blend);
        }
        if (time < 1600) {
            Vec3 pos = clearOfGround(target.add(dh.scale(-230 * power)).add(0, 20 * power, 0), GROUND_MARGIN + 2);
            return CameraShot.look(pos, target.add(0, 75 * power, 0), blend);
        }
        // Slowly rotating top-down view.
        if (time < 1800) {
            // 0.003 radians per tick turns the offset about the vertical axis by 0.6 radians over
            // the 200 ticks.
            double a = (time - 1600) * 0.003;
            Vec3 off = dh.scale(-150 * power).add(0, 240 * power, 0);
            Vec3 turned = new Vec3(off.x * Math.cos(a) - off.z * Math.sin(a), off.y,
                    off.x * Math.sin(a) + off.z * Math.cos(a));
            return CameraShot.look(target.add(turned), target, blend);
        }
        // Between 1800 and 1822 this test fails and the low shot below is used.
        if (time >= 1822 && time < 1870) {
            Vec3 pos = clearOfGround(target.add(dh.scale(-120 * power)).add(side.scale(40 * power))
                    .add(0, 24 * power, 0), GROUND_MARGIN);
            return CameraShot.look(pos, target.add(dh.scale(10 * power)).add(0, 16 * power, 0), blend);
        }
        if (time < 1980) {
            Vec3 pos = low.add(0, 14 * power, 0);
            return CameraShot.look(pos, pos.add(coreDir.add(dh.scale(0.30)).normalize().scale(100)), blend);
        }
        if (time < 2080) {
            Vec3 pos = low.add(0, 20 * power, 0);
            return CameraShot.look(pos, pos.add(coreDir.scale(0.95).add(dh.scale(0.50)).normalize().scale(100)), blend);
        }
        // High final view over the target.
        Vec3 high = clearOfGround(target.add(dh.scale(-260 * power)).add(side.scale(90 * power))
                .add(0, 110 * power, 0), GROUND_MARGIN + 2);
        return CameraShot.look(high, target.add(dh.scale(120 * power)).add(0, 60 * power, 0), blend);
    }

    @Override
    public void render(Draw d, float time) {
        float tt = still(time);

        // -- the sky --
        sky(d, time);

        Vec3 core = posOf(d, -1, tt);
        double coreR = radiusOf(-1, tt);

        // -- opaque solids --
        d.begin(Draw.Mode.SOLID, true);
        for (int k = 0; k < K; k++) {
            blockSphere(d, k, posOf(d, k, tt), radiusOf(k, tt), spinAxis[k], turnOf(k, tt));
        }
        // The core uses the ninth spin axis but turnOf(-1), matching its k = -1 elsewhere.
        blockSphere(d, CORE, core, coreR, spinAxis[CORE], turnOf(-1, tt));
        // Decorative universes on the sky sphere, at low face resolution.
        int decor = Quality.count(DECOR);
        int small = faceRes(0, true);
        for (int i = 0; i < decor; i++) {
            // Placed at skyR from the camera, so these move with the view and sit on the sky
            // sphere.
            universeCube(d, decorLook[i], small, d.cam.add(decorDir[i].scale(skyR())),
                    decorR(i, tt), decorAxis[i], decorTurn(i, tt));
        }

        solids(d, frozen(time));

        eye(d, time);
        d.end();

        // -- holes and gates: alpha --
        d.begin(Draw.Mode.ALPHA, true);
        // Seven holes, 0 to 6. Only holes 0 to 5 are hidden during a solo shot.
        for (int i = 0; i <= 6; i++) {
            double rh = holeR(i, time);
            if (rh <= 0.05) continue;

            if (i < 6 && soloShot(time)) continue;

            Vec3 c = holeAt(i);
            // Discs face the camera.
            Vec3 vn = d.cam.subtract(c).normalize();
            // Solid black centre and a fading dark halo.
            ringTurned(d, c, vn, 0, rh * 1.2, 0x000000, 0.85F, 0.85F, 0);
            // The halo spans 1.2 to 3.8 hole radii, with alpha falling from 0.7 to 0.
            ringTurned(d, c, vn, rh * 1.2, rh * 3.8, 0x000000, 0.7F, 0, 0);
        }

        // One gate per planet, growing as it opens.
        for (int i = 0; i < 15; i++) {
            float open = gateOpen(i, time);
            if (open <= 0) continue;
            Vec3 g = gate(i);
            double r = MultiverseLayouts.planetSize(seed, i) * power * 1.5 * open;
            // Starts turned by 0.785 radians and spins by 0.01 radians per tick.
            ringTurned(d, g, d.cam.subtract(g).normalize(), 0, r, 0x0A0218, 0.9F, 0.9F,
                    0.785 + time * 0.01);
        }
        d.end();

        // -- additive glow --
        d.begin(Draw.Mode.ADD, true);
        spheresGlow(d, time, tt, core, coreR);

        phaseOne(d, time, tt, core, coreR);

        phaseTwo(d, time, core);

        phaseThree(d, time, tt, core, coreR);

        bigBang(d, time, core);
        d.end();

        // -- ground plumes: at most four at once, newest first --
        int clouds = 0;
        // Planet impacts.
        for (int i = 14; i >= 0 && clouds < PLUMES; i--) {
            float tl = time - MultiverseLayouts.planet(i) - 44;
            if (tl < 0 || tl >= PLUME) continue;
            clouds++;
            Toon.plume(d, onGround(
                            MultiverseLayouts.planetSpot(target, seed, i, power)),
                    tl, PLUME, MultiverseLayouts.planetSize(seed, i) * 0.90 * power,
                    Toon.FIRE_RAMP, Toon.DUST_RAMP, CLOUD_DETAIL, light, seed + 60L + i);
        }
        // Gamma ray hits, two rays per neutron star.
        for (int i = 5; i >= 0 && clouds < PLUMES; i--) {
            for (int ray = 1; ray >= 0 && clouds < PLUMES; ray--) {
                // Ray 1 lands six ticks after ray 0. Its loop runs first, so the later ray counts
                // first against the cap.
                float tl = time - MultiverseLayouts.neutron(i) - 16 - ray * 6;
                if (tl < 0 || tl >= PLUME) continue;
                clouds++;
                Toon.plume(d, onGround(
                                MultiverseLayouts.gamma(target, seed, i, ray, power, 0.0)),
                        tl, PLUME, 16 * power, Toon.GREEN_RAMP, Toon.DUST_RAMP, CLOUD_DETAIL, light,
                        seed + 120L + i * 4 + ray);
            }
        }
        // Hole jets.
        for (int i = 6; i >= 0 && clouds < PLUMES; i--) {
            float tl = time - MultiverseLayouts.holeJet(i) - 6;
            if (tl < 0 || tl >= PLUME) continue;
            if (i < 6 && soloShot(time)) continue;
            clouds++;
            // The last jet rises under the target, the others under their holes.
            Vec3 under = i >= 6 ? onGround(target) : onGround(holeAt(i));
            // The last jet is wider, 26 × power against 14 × power for the others.
            Toon.plume(d, under, tl, PLUME, (i >= 6 ? 26 : 14) * power, Toon.ICE_RAMP, Toon.DUST_RAMP, CLOUD_DETAIL,
                    light, seed + 140L + i);
        }
        // Galaxy impacts.
        for (int g = GALS - 1; g >= 0 && clouds < PLUMES; g--) {
            float tl = time - MultiverseLayouts.galaxyFall(g) - 30;
            if (tl < 0 || tl >= PLUME) continue;
            clouds++;
            Toon.plume(d, onGround(
                            MultiverseLayouts.galaxySpot(target, seed, g, power)),
                    tl, PLUME, 24.0 * MultiverseLayouts.galaxySize(seed, g) * power, Toon.BLUE_RAMP, Toon.DUST_RAMP, CLOUD_DETAIL,
                    light, seed + 40L + g);
        }
    }

    // ------------------------------------------------------------------ sky

    /**
     * Darkens the sky, shows a day-cycle sky between 1430 and 1590, and fades in a dawn
     * after the bang.
     */
    private void sky(Draw d, float time) {
        // Fades in over the first 20 ticks and fades out between 2040 and 2095.
        float black = smooth(ramp(time, 0, 20)) * (1 - smooth(ramp(time, 2040, 2095)));

        // Day-cycle colour following the sun angle, reddened near the horizon.
        int rgb = 0;
        // Ramps up over 1430..1438 and down over 1580..1590, so it is zero outside that span.
        float on = ramp(time, 1430, 1438) * (1 - ramp(time, 1580, 1590));
        if (on > 0) {
            double s = Math.sin(MultiverseLayouts.sunAngle(time));
            // At s = 0 this gives 0.3. Full day is reached at s ≥ 0.35 and full night at s ≤
            // −0.15.
            double day = Math.max(0, Math.min(1, s * 2 + 0.3));
            int sky = Mushroom.mix(0x05061A, 0x5AA8FF, day);
            // Within |s| < 0.25 the colour mixes towards orange, reaching a weight of 0.5 at s =
            // 0.
            if (Math.abs(s) < 0.25) {
                sky = Mushroom.mix(sky, 0xFF8A4A, 0.5 * (1 - Math.abs(s) / 0.25));
            }
            rgb = Mushroom.mix(0, sky, on);
        }
        Toon.sky(d, rgb, 0.97F * black);

        // Dawn after the bang.
        float tb = time - 1930 - 112;
        if (tb > -30) {
            float dawn = smooth(ramp(tb, -30, 20)) * (1 - smooth(ramp(time, 2120, 2180)));
            Toon.sky(d, Mushroom.mix(0xFFB070, 0xFFE8C0, ramp(tb, 0, 80)), 0.55F * dawn);
        }
    }


    // ----------------------------------------------------------------- glow

    private void spheresGlow(Draw d, float time, float tt, Vec3 core, double coreR) {
        // Decorative universes: a birth spark, then a tinted glow and frame.
        int decor = Quality.count(DECOR);
        for (int i = 0; i < decor; i++) {
            Vec3 p = d.cam.add(decorDir[i].scale(skyR()));
            // Rises over the four ticks before birth, then fades from six to twenty ticks after
            // it.
            float spark = ramp(time, decorBorn[i] - 4, decorBorn[i])
                    * (1 - ramp(time, decorBorn[i] + 6, decorBorn[i] + 20));
            if (spark > 0) {
                glow(d, p, decorSize[i] * skyR() * 1.5, 0xFFFFFF, spark);
            }
            double r = decorR(i, tt);
            // The birth spark above is drawn even while the universe itself has no radius yet.
            if (r <= 0) {
                continue;
            }
            int tint = LASER[decorLook[i]];
            glow(d, p, r * 1.8, tint, 0.15F);
            universeFrame(d, p, r, decorAxis[i], decorTurn(i, tt), tint, 0.50F);
        }
        // The eight spheres and the core (k = -1).
        for (int k = -1; k < K; k++) {
            int b = MultiverseLayouts.born(k);
            Vec3 p = k < 0 ? core : posOf(d, k, tt);
            double R = skyR();
            // The core's birth flash is sized from 0.30 of the sky radius, and the spheres' from
            // SZ.
            double size = (k < 0 ? 0.30 : SZ[k]) * R;

            // Birth flash.
            float spark = ramp(time, b - 6, b) * (1 - ramp(time, b + 10, b + 30));
            if (spark > 0) {
                glow(d, p, size * 0.5, 0xFFFFFF, spark);
            }

            double r = radiusOf(k, tt);
            if (r <= 0) continue;
            int tint = k < 0 ? CORE_TINT : LASER[k];
            glow(d, p, r * (k < 0 ? 1.55 : 1.70), tint, k < 0 ? 0.40F : 0.18F);
            universeFrame(d, p, r, spinAxis[k < 0 ? CORE : k], turnOf(k, tt),
                    k < 0 ? 0xFFFFFF : tint, k < 0 ? 0.9F : 0.7F);
            // The core also gets an inner glow and two counter-rotating rings.
            if (k < 0) {
                Vec3 view = d.cam.subtract(p).normalize();
                glow(d, p, r * 1.05, 0xFFFFF0, 0.30F);
                ringTurned(d, p, view, r * 1.00, r * 1.16, 0xFFFFFF, 0.8F, 0, tt * 0.004);
                ringTurned(d, p, view, r * 1.20, r * 1.26, 0xB4E0FF, 0.35F, 0, -tt * 0.006 + 0.785);
            }
        }
    }

    /**
     * Precomputed near-uniform sphere dirs for star bursts, with a speed factor each.
     * Read as groups of four: the first three are a direction offset and the fourth is a
     * per-particle weight, giving 480 / 4 = 120 records.
     */
    private static final float[] BURST = new float[480];

    /**
     * A coil of cube nodes winding around the segment from a to b.
     */
    private static void coil(Draw d, Vec3 a, Vec3 b, double rad, double turns, double phase,
                             int n, double size, int rgb, float alpha) {
        if (alpha < 0.01) return;
        Vec3 ax = b.subtract(a);
        double len = ax.length();
        // A near-zero segment is skipped because normalizing it would divide by about zero.
        if (len < 0.001) return;
        Vec3[] uv = Draw.basis(ax.scale(1 / len));
        for (int i = 0; i < n; i++) {
            // The +0.5 centres each node in its slice, so no node sits on a or b; with n = 4, f is
            // 0.125, 0.375, 0.625 and 0.875.
            double f = (i + 0.5) / n;
            double ang = phase + f * turns * Math.PI * 2;
            Vec3 p = a.add(ax.scale(f))
                    .add(uv[0].scale(Math.cos(ang) * rad))
                    .add(uv[1].scale(Math.sin(ang) * rad));
            // Every fourth node, starting with the first, is white.
            cube(d, p.x, p.y, p.z, size, (i % 4 == 0) ? 0xFFFFFF : rgb, alpha);
        }
    }

    private static void spikes(Draw d, Vec3 c, int n, double len, double width, int rgb, float alpha, double time, long salt) {
        if (alpha < 0.01) return;
        for (int i = 0; i < n; i++) {
            double a = MultiverseLayouts.hash(salt, 1, i) * Math.PI * 2;
            double b = MultiverseLayouts.hash(salt, 2, i) * 2 - 1;
            // b is the height and sqrt(1 - b*b) the horizontal radius, so the direction has unit
            // length for b in [-1, 1]. A fixed salt keeps each spike's direction stable from frame
            // to frame.
            Vec3 way = new Vec3(Math.cos(a) * Math.sqrt(1 - b * b), b, Math.sin(a) * Math.sqrt(1 - b * b));
            // The length pulses between 0.45 and 1.0 of len.
            double l = len * (0.45 + 0.55 * Math.abs(Math.sin(time * 0.9 + i * 1.7)));
            d.tube(c, c.add(way.scale(l)), width, 0, 4, (i % 3 == 0) ? 0xFFFFFF : rgb, alpha, 0);
        }
    }

    private void phaseOne(Draw d, float time, float tt, Vec3 core, double coreR) {
        // ---- Phase 1 (100-230): LASERS AVALANCHE AND THE CORE SINGS -----------
        if (tt >= 100 && tt < 180) {
            float f = ramp(tt, 100, 170);
            for (int k = 0; k < K; k++) {
                Vec3 p = posOf(d, k, tt);
                double r = radiusOf(k, tt);
                if (r <= 0) continue;
                int n = Quality.count(14);
                for (int i = 0; i < n; i++) {                  // charge suck
                    // ph wraps from 0 to 1. The offset shrinks from 3.4r to 1.2r as alpha grows,
                    // so the sparks fall inward.
                    double ph = (tt * 0.03 + (double) i / n) % 1;
                    Vec3 off = rotate(new Vec3(1, 0, 0), spinAxis[i % 9], i * 2.1 + k)
                            .scale(r * (1.2 + 2.2 * (1 - ph)));
                    glow(d, p.add(off), r * 0.12, LASER[k], 0.8f * (float) ph * (1 - ramp(tt, 170, 180)));
                }
                // The halo grows from 1.2 to 3.1 over the first 65% of f, then shrinks to 1.1 at f
                // = 1.
                double halo = f < 0.65
                        ? 1.2 + 1.9 * smooth(f / 0.65f)
                        : 3.1 - 2.0 * smooth((f - 0.65f) / 0.35f);
                ring(d, p, d.cam.subtract(p).normalize(), r * halo * 0.9, r * halo, LASER[k],
                        0, 0.6f * (1 - ramp(tt, 170, 178)));
            }
        }
        // This overlaps the 170-180 charge fade so the lasers cross-fade in.
        if (tt >= 170 && tt < 230) {
            float on = ramp(tt, 170, 176) * (1 - ramp(tt, 220, 230));
            lasers(d, tt, core, coreR, on, false);
            glow(d, core, coreR * 1.3, 0xFFFFFF, 0.4f * on);
        }
        // ---- Phase 2 (230-350): THEY SING A NEW UNIVERSE ----------------------
        if (tt >= 230 && tt < 350) {
            float f = ramp(tt, 230, 300);
            glow(d, core, coreR * (1.4 + 1.0 * f), 0xFFF8E0, 0.25f + 0.35f * f);
            Vec3 view = d.cam.subtract(core).normalize();
            Vec3[] uv = Draw.basis(view);
            int n = Quality.count(36);
            for (int i = 0; i < n; i++) {                       // flat galactic disk
                double ph = (tt * 0.012 + (double) i / n) % 1;
                // 2.39996 rad is the golden angle, which spreads the points evenly; ph * 7 winds
                // them into a spiral.
                double ang = i * 2.39996 + ph * 7;
                double rr = coreR * (1.1 + 2.4 * (1 - ph));
                Vec3 p = core.add(uv[0].scale(Math.cos(ang) * rr)).add(uv[1].scale(Math.sin(ang) * rr));
                if (i % 6 == 0) {
                    galaxy(d, p, view.add(uv[0].scale(0.4)).normalize(),
                            coreR * 0.14 * (1 - ph * 0.6), tt * 0.05 + i, 0xFFF4D8, LASER[i % 8], 0.6f);
                } else {
                    cubeAt(d, p, coreR * ((i % 3 == 0) ? 0.035 : 0.020), LASER[i % 8],
                            0.85f * (float) ph);
                }
            }
            int flow = Quality.count(150);
            int all = BURST.length / 4;
            double speed = 0.016 + 0.020 * f;
            for (int i = 0; i < flow; i++) {                   // screaming vortex
                // 37 shares no factor with 120, so i from 0 to 119 picks each record once; higher
                // i wraps back.
                int j = (i * 37 + 11) % all;
                // The hashed offset keeps particles out of step with each other.
                double ph = (tt * speed * (0.7 + 0.6 * BURST[j * 4 + 3])
                        + MultiverseLayouts.hash(seed, 720, i)) % 1;
                double rr = coreR * (0.95 + 4.2 * (1 - ph) * (1 - ph) * (0.6 + 0.4 * BURST[j * 4 + 3]));
                // The swirl alternates direction per particle and unwinds to zero as ph reaches 1.
                double sw = (1 - ph) * 1.4 * (i % 2 == 0 ? 1 : -1);
                double cs = Math.cos(sw), sn = Math.sin(sw);
                double dx0 = BURST[j * 4];
                double dz0 = BURST[j * 4 + 2];
                // Rotate the stored direction about the vertical axis by the swirl angle.
                double dx = dx0 * cs - dz0 * sn;
                double dy = BURST[j * 4 + 1];
                double dz = dx0 * sn + dz0 * cs;
                double x = core.x + dx * rr, y = core.y + dy * rr, z = core.z + dz * rr;
                int rgb = (i % 7 == 0) ? 0xFFFFFF : ((i % 3 == 0) ? 0xFFF0B0 : LASER[i % 8]);
                // Fade in over the first third of each cycle.
                float a = (float) Math.min(1, ph * 3) * 0.90f;
                if (i % 4 == 0) {
                    // The tail points along the particle's own direction, away from the core.
                    double tail = coreR * (0.25 + 0.6 * (1 - ph));
                    d.tube(new Vec3(x, y, z),
                            new Vec3(x + dx * tail, y + dy * tail, z + dz * tail),
                            coreR * 0.018, 0, 4, rgb, a, 0);
                }
                block(d, x, y, z, coreR * (0.012 + 0.022 * (1 - ph)), rgb, a);
            }
            for (int k = 0; k < K; k++) {                      // breathing body
                double r = radiusOf(k, tt);
                if (r > 0) glow(d, posOf(d, k, tt), r * (1.4 + 0.3 * Math.sin(tt * 0.6 + k)),
                        LASER[k], 0.35f + 0.2f * f);
            }
        }
        // ---- Phase 3: THE IMPACT ----------------------------------------------
        beam(d, time, core, coreR);
        float ti = time - type.impactTick;
        if (ti >= 0) {
            blockBurst(d, target, ti, 40, 70 * power, 0xFFFFFF);
            blockBurst(d, target, ti, 60, 100 * power, 0x6AB8FF);
            megaShock(d, target, ti, 50, 220 * power, 0xB4E8FF, 0x3A8CFF, 1);
            // The second shock starts 10 ticks after the first.
            megaShock(d, target, ti - 10, 60, 140 * power, 0xFFFFFF, 0x6AB8FF, 2);
        }
        // ---- Phase 4 (440+): THE GALAXIES SCREAM ------------------------------
        float tf = time - 440;
        if (tf >= 0) {
            Vec3 gc = onGround(target).add(0, 105 * power, 0);  // above the ruins
            double unfurl = smooth(ramp(tf, 0, 22));
            float galA = 1 - ramp(tf, 50, 120);
            // The main wide galaxy hangs over the ruins.
            drawGalaxy(d, BURST_GAL, gc, galX[BURST_GAL], galY[BURST_GAL], galN[BURST_GAL],
                    (110 + 240 * smooth(ramp(tf, 0, 90))) * power,
                    tf * 0.035, unfurl, galA, galA, null, 0.0);
            // blinding rainbow energy light beams shooting across the world
            spikes(d, gc, Quality.count(26), 230 * power * smooth(ramp(tf, 0, 14)) * (1 - 0.5f * ramp(tf, 40, 100)),
                    4.5 * power, RAINBOW[(int) (tf / 4) % RAINBOW.length], 0.9f * (1 - ramp(tf, 30, 100)), tf * 0.6, seed + 500L);
            for (int i = 0; i < RAINBOW.length; i++) {         // rainbow light beams
                // Each colour starts 3 ticks after the previous one.
                spikes(d, gc, 3, 170 * power * smooth(ramp(tf - i * 3, 0, 16)), 3 * power, RAINBOW[i],
                        0.85f * (1 - ramp(tf, 30, 90)), tf * 0.4 + i, seed + 510L + i);
                // + a block burst and star burst at points around the target
                double a = i * Math.PI * 2 / RAINBOW.length + 0.4;
                // Six points on a circle of radius 110 * power around the target, turned by 0.4
                // rad.
                Vec3 at = onGround(target.add(Math.cos(a) * 110 * power, 0, Math.sin(a) * 110 * power));
                blockBurst(d, at, tf - 6 - i * 4, 50, 60 * power, RAINBOW[i]);
                starBurst(d, at.add(0, 10 * power, 0), tf - 6 - i * 4, 40, 90 * power, RAINBOW[i],
                        RAINBOW[(i + 2) % RAINBOW.length], 90 + i);
            }
            starBurst(d, gc, tf, 60, 300 * power, 0xFFE14A, 0xFF5AC8, 88);
            starBurst(d, gc, tf - 5, 70, 240 * power, 0x3AB4FF, 0xFFE14A, 89);
            blockBurst(d, target, tf, 70, 170 * power, 0x6A8CFF);
            blockBurst(d, target, tf - 4, 80, 130 * power, 0xB45CFF);
            // spread shockrings crossing the ruins like heat waves
            for (int i = 0; i < 4; i++) {
                // Four rings start 5 ticks apart. Each lives 30 ticks and grows from 30 to 630
                // times power.
                float te = tf - i * 5;
                if (te < 0 || te > 30) continue;
                double er = 30 * power + 600 * power * te / 30;
                ringTurned(d, target.add(0, 3 + i * 4, 0), Draw.UP, er * 0.96, er,
                        (i % 2 == 0) ? 0xB4E8FF : 0xFFFFFF, 0.8f * (1 - te / 30), 0, i * 0.4);
            }
            megaShock(d, target, tf, 70, 260 * power, 0xFFFFFF, 0x8A5AFF, 3);
            // expanding walls of blocks, one per rainbow colour
            for (int i = 0; i < RAINBOW.length; i++) {
                // The first two colours use 3 instead of 2.
                blockWall(d, target, tf - i * 5, 90, (380 + i * 30) * power, RAINBOW[i], i < 2 ? 3 : 2);
            }
            // blocks thrown out from the target, falling back under gravity
            int n = Quality.count(140);
            // This stops at tf = 90, where the alpha 1 - tf/90 would reach zero.
            for (int i = 0; i < n && tf < 90; i++) {
                double a = i * 2.39996;
                double up = 0.3 + MultiverseLayouts.hash(seed, 60, i) * 0.9;
                double sp = (1.2 + MultiverseLayouts.hash(seed, 61, i) * 2.2) * power;
                double x = target.x + Math.cos(a) * sp * tf;
                // A ballistic arc with gravity 0.02 per tick squared. With up * sp = 1, a block
                // peaks 12.5 high at tf = 25 and lands at tf = 50. Blocks at or below the target
                // height are skipped.
                double y = target.y + up * sp * tf - 0.020 * tf * tf;
                double z = target.z + Math.sin(a) * sp * tf;
                if (y <= target.y) continue;
                block(d, x, y, z, (1.6 + 1.6 * MultiverseLayouts.hash(seed, 62, i)) * power,
                        RAINBOW[i % RAINBOW.length], 0.85f * (1 - tf / 90));
            }
        }
    }

    // ---- The eight coded lasers to the core -------------------------------------------------
    private void lasers(Draw d, float tt, Vec3 core, double coreR, float on, boolean white) {
        if (on < 0.01) return;
        for (int k = 0; k < K; k++) {
            Vec3 p = posOf(d, k, tt);
            double r = radiusOf(k, tt);
            if (r <= 0) continue;
            Vec3 way = core.subtract(p).normalize();
            // The beam stops 0.9 * coreR short of the core centre.
            Vec3 end = core.subtract(way.scale(coreR * 0.9));
            int rgb = LASER[k];
            d.tube(p, end, r * 0.16, r * 0.12, 4, white ? 0xE8F4FF : rgb, 0.75f * on, 0.75f * on);
            d.tube(p, end, r * 0.06, r * 0.05, 4, 0xFFFFFF, on, on);
            // twin coils wound around the beam, half a turn apart
            coil(d, p, end, r * 0.32, 7.0, -tt * 0.5 + k, Quality.count(28), r * 0.04, rgb, 0.9f * on);
            // Offset by PI, half a turn from the first coil.
            coil(d, p, end, r * 0.32, 7.0, -tt * 0.5 + k + Math.PI, Quality.count(28), r * 0.04, rgb,
                    0.9f * on);
            Vec3 along = end.subtract(p);
            for (int i = 0; i < 4; i++) {                      // rings travelling down the beam
                // Four rings, a quarter of the beam apart, loop from p to end.
                double f = (tt * 0.05 + i / 4.0) % 1;
                ringTurned(d, p.add(along.scale(f)), way, r * 0.36, r * 0.44, rgb, 0.8f * on, 0, tt * 0.08 + i);
            }
            // Distinct salts per laser and per end keep the spike patterns different.
            spikes(d, p, 10, r * 1.5, r * 0.08, rgb, 0.85f * on, tt + k, seed + 200L + k);
            spikes(d, end, 8, r * 1.1, r * 0.07, rgb, 0.85f * on, tt * 1.3 + k, seed + 300L + k);
            ringTurned(d, p, way, r * 1.05, r * 1.18, rgb, 0.7f * on, 0, -tt * 0.05);
            Vec3 muzzle = p.add(way.scale(r * 0.8 * 1.1));
            for (int b = 0; b < 3; b++) {                      // muzzle pulses
                // Three pulses a third of a cycle apart with a 14-tick period. k * 3.7 puts each
                // laser out of step.
                float u = (float) (((tt + k * 3.7) / 14.0 + b / 3.0) % 1.0);
                double rr = r * (0.5 + 1.9 * smooth(u));
                Vec3 at = muzzle.add(way.scale(r * 1.2 * u));
                float a = on * (1 - u * u);
                // The middle pulse is a white filled circle; the others are coloured rings.
                if (b == 1) {
                    cubeCircle(d, at, way, rr, Quality.count(26), r * 0.11 * (1 - 0.4 * u), 0xFFFFFF, a,
                            tt * 0.05);
                } else {
                    cubeRing(d, at, way, rr, Quality.count(28), r * 0.12 * (1 - 0.4 * u), rgb, a,
                            tt * 0.03 + b + k);
                }
                ringTurned(d, at, way, rr * 0.88, rr * 1.05, rgb, 0.8f * a, 0, tt * 0.03 + b + k);
            }
            glow(d, p, r * 0.6, rgb, on);
            glow(d, end, r * 0.5, rgb, on);
        }
    }

/** Effects of the multiverse strike. */

    /** Each sphere's own colour. Eight colours, indexed per merge. */
    private static final int[] LASER = {0x3A8CFF, 0xFFD23C, 0x9FE8FF, 0xFF5A2A,
            0xD060FF, 0x8CFF5A, 0xB4F4FF, 0xFF8A1E};
    /** Flash colour of each hole collapse. Blast colours of the holes, by index. */
    private static final int[] HOLE_RGB = {0xFFD23C, 0xFF8A1E, 0xFFE070, 0xFFC03A,
            0xFF6A2A, 0xFFB040, 0xFFE8A0};

    // The beam from the core down to the target, and its impact on the ground.
    private void beam(Draw d, float time, Vec3 core, double coreR) {
        float t = time - 350;
        int end = 450;
        if (t < -6 || time >= end) return;
        // Fades in while t goes from -6 to 4 and fades out over the last 14 ticks before 450.
        float on = ramp(t, -6, 4) * (1 - ramp(time, end - 14, end));
        if (t < 0) {
            // charging: only the lasers are drawn
            lasers(d, time, core, coreR * 1.0F, on, true);
            return;
        }
        // The lasers fade out between 20 ticks after impact and the end.
        lasers(d, time, core, coreR, on * (1 - ramp(time, type.impactTick + 20, end)), true);
        float reach = ramp(time, 350, type.impactTick);
        // The aim point lies 40 below the target, so the beam runs on into the ground.
        Vec3 aim = target.add(0, -40, 0);
        Vec3 dir = aim.subtract(core).normalize();
        // The beam starts at 0.95 of the core radius, so it comes out of the core rather than
        // floating beside it.
        Vec3 start = core.add(dir.scale(coreR * 0.95));
        Vec3 tip = start.add(aim.subtract(start).scale(reach));
        double len = tip.distanceTo(start);
        double w = 20 * power;
        double wm = coreR * 0.35;
        Vec3[] uv = Draw.basis(dir);
        // three nested tubes, outer to core
        d.tube(start, tip, wm * 1.4, w * 1.6, 4, 0x2A6AFF, 0.45F * on, 0.45F * on);
        d.tube(start, tip, wm * 1.0, w * 1.0, 4, 0x7AC0FF, 0.7F * on, 0.7F * on);
        d.tube(start, tip, wm * 0.5, w * 0.5, 4, 0xFFFFFF, on, on);
        // rings running down the beam
        int rings = Quality.count(14);
        for (int i = 0; i < rings; i++) {
            // frac stays in [0, reach), so the rings only cover the part of the beam already
            // drawn; the Math.max guard avoids dividing by zero at time 350, where reach is 0.
            double frac = ((t * 0.03 + (double) i / rings) % 1.0) * reach;
            Vec3 c = start.add(dir.scale(len * frac / Math.max(0.01, reach)));
            // The radius runs from wm * 1.4 at the mouth to w * 1.6 at the tip, the same end
            // widths as the outer tube.
            double rw = w * 1.6 + (wm * 1.4 - w * 1.6) * (1 - frac / Math.max(0.01, reach));
            ringTurned(d, c, dir, rw * 1.3, rw * 1.65, i % 3 == 0 ? 0xFFFFFF : 0x9FD8FF,
                    0.7F * on, 0.1F * on, t * 0.1 + i * 0.5);
        }
        // two strands of cubes spiraling along the beam, blue and white
        int n = Quality.count(70);
        for (int strand = 0; strand < 2; strand++) {
            for (int i = 0; i < n; i++) {
                double frac = (i + 0.5) / n;
                // frac grows with i, so once one cube is past reach all later ones are too, and
                // breaking is enough.
                if (frac > reach) break; // only what has reached is shown
                double f = frac / Math.max(0.01, reach);
                Vec3 c = start.add(dir.scale(len * f));
                // From wm * 1.9 at the mouth to w * 2.3 at the tip, just outside the outer tube;
                // the strand * PI offset puts the two strands opposite each other.
                double rr = w * 2.3 + (wm * 1.9 - w * 2.3) * (1 - f);
                double ang = -(t) * 0.35 + frac * 26 + strand * Math.PI;
                Vec3 p = c.add(uv[0].scale(Math.cos(ang) * rr))
                        .add(uv[1].scale(Math.sin(ang) * rr));
                cube(d, p.x, p.y, p.z, rr * 0.07, strand == 0 ? 0xB4E8FF : 0xFFFFFF, 0.85F * on);
            }
        }
        // at the mouth: turning rings, tongues flaring back along the beam, and a rim ring
        Vec3 view = d.cam.subtract(start).normalize();
        for (int i = 0; i < 4; i++) {
            double r2 = wm * (1.3 + i * 0.45);
            ringTurned(d, start.add(dir.scale(wm * (0.2 + i * 0.5))), dir,
                    r2 * 0.9, r2, i % 2 == 0 ? 0x9FD8FF : 0x3A7CFF,
                    0.8F * on, 0.8F * on, t * 0.04 * (i % 2 == 0 ? 1 : -1) + i * 0.3);
        }
        int tongues = Quality.count(28);
        for (int i = 0; i < tongues; i++) {
            double ang = i * Math.PI * 2 / tongues + t * 0.06;
            Vec3 out = uv[0].scale(Math.cos(ang)).add(uv[1].scale(Math.sin(ang)));
            // flick stays between 0.6 and 1.
            double flick = 0.6 + 0.4 * Math.abs(Math.sin(t * 0.7 + i * 2.3));
            Vec3 base = start.add(out.scale(wm * 1.6));
            d.tube(base, base.add(out.scale(wm * 1.3 * flick))
                    .add(dir.scale(-wm * 0.5 * flick)), wm * 0.22, 0, 4,
                    i % 2 == 0 ? 0x3A8CFF : 0x7FE0FF, 0.9F * on, 0);
            cubeAt(d, base, wm * 0.12, 0xB4F0FF, 0.8F * on);
        }
        ringTurned(d, start, dir, wm * 1.45, wm * 1.75, 0x3AB4FF, 0.9F * on, 0.2F * on, t * 0.05);
        // three fans of rainbow rays around the beam
        Vec3 fanSide = side.subtract(dir.scale(side.dot(dir))).normalize();
        for (int fan = 0; fan < 3; fan++) {
            Vec3 fs = rotate(fanSide, dir, fan * Math.PI * 2 / 3);
            for (int i = 0; i < RAINBOW.length; i++) {
                // Ray angles run from 14 to 46.5 degrees off the beam axis.
                double a = Math.toRadians(14 + i * 6.5);
                Vec3 ray = dir.scale(Math.cos(a)).add(fs.scale(Math.sin(a)));
                Vec3 far = start.add(ray.scale(skyR() * 0.55 * reach + wm * 2));
                d.tube(start, far, wm * 0.12, wm * 0.5, 4, RAINBOW[i],
                        0.85F * on, 0);
            }
        }
        // a galaxy facing the camera, and bodies circling the mouth
        galaxy(d, start, view, coreR * 1.7, -t * 0.05, 0xE8F4FF, 0x6AA8FF, 0.3F * on);
        int bodies = Quality.count(18);
        for (int i = 0; i < bodies; i++) {
            // 2.39996 rad is the golden angle, which keeps the bodies from lining up.
            double ang = i * 2.39996 + t * 0.03 * (1 + i % 3);
            double rr = coreR * (1.3 + 0.9 * MultiverseLayouts.hash(seed, 130, i));
            Vec3 p = start.add(uv[0].scale(Math.cos(ang) * rr)).add(uv[1].scale(Math.sin(ang) * rr));
            cubeAt(d, p, coreR * 0.05, LASER[i % 8], 0.9F * on);
        }
        glow(d, start, wm * 2.2, 0x6AB8FF, 0.35F * on);
        // Everything below happens only on the ground, from the impact tick on.
        if (time < type.impactTick) return;
        float hit = on * ramp(time, type.impactTick, type.impactTick + 6);
        Vec3 g = onGround(target);
        // on impact: a crown of leaning columns of varying height around the ground point
        int crown = Quality.count(22);
        for (int i = 0; i < crown; i++) {
            double ang = i * Math.PI * 2 / crown + 0.3 * MultiverseLayouts.hash(seed, 150, i);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            // Column heights run from 50 to 120 times power, pulsing between 70 and 100 percent.
            double h = (50 + 70 * MultiverseLayouts.hash(seed, 151, i)) * power
                    * (0.7 + 0.3 * Math.abs(Math.sin(time * 0.5 + i)));
            Vec3 base = g.add(out.scale(w * 1.4));
            d.tube(base, base.add(out.scale(h * 0.55)).add(0, h, 0),
                    w * 0.35, 0, 4, i % 2 == 0 ? 0x6AB8FF : 0xFFFFFF,
                    0.85F * hit, 0);
        }
        // lightning, reseeded every three ticks
        for (int i = 0; i < 7; i++) {
            // The cast binds before the division, so (int) time / 3 is integer division and
            // changes once every three ticks, reseeding angle, height and bolt shape together.
            double ang = i * 0.9 + MultiverseLayouts.hash(seed, (int) time / 3, i) * 2;
            Vec3 from = g.add(0, (20 + 120 * MultiverseLayouts.hash(seed, 152 + (int) time / 3, i)) * power, 0);
            Vec3 to = from.add(Math.cos(ang) * 90 * power,
                    -30 * power + 60 * power * MultiverseLayouts.hash(seed, 153, i),
                    Math.sin(ang) * 90 * power);
            d.bolt(from, to, 7, 9 * power, 1.4 * power,
                    i % 2 == 0 ? 0x9FD8FF : 0xD8B4FF, 0.9F * hit, seed + (int) time / 3 * 31 + i);
        }
        // rings climbing up from the ground
        for (int i = 0; i < 5; i++) {
            // Each ring climbs 150 * power in 100 ticks, then starts again; the offset of 30
            // spreads the five rings evenly over that cycle.
            double y = ((time * 1.5 + i * 30) % 150) * power;
            // The sine adds a wobble of up to ±0.75 w, and the radius widens as the ring climbs.
            double rr = w * (2.4 + 2.5 * Math.sin(time * 0.2 + i) * 0.3 + y / (60 * power));
            ringTurned(d, g.add(0, y + 4, 0), Draw.UP, rr * 0.9, rr, i % 2 == 0 ? 0xFFFFFF : 0x6AB8FF,
                    0.7F * hit, 0.7F * hit, time * 0.05 + i);
        }
        // streaks radiating across the ground
        int streaks = Quality.count(30);
        for (int i = 0; i < streaks; i++) {
            double ang = i * 2.39996;
            // Streaks grow to full length over the 14 ticks after impact.
            double l = (120 + 160 * MultiverseLayouts.hash(seed, 154, i))
                    * power * ramp(time, type.impactTick, type.impactTick + 14);
            Vec3 out = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            d.tube(g.add(out.scale(w)).add(0, 1.5, 0), g.add(out.scale(w + l)).add(0, 1.5, 0),
                    2.2 * power, 0.3 * power, 4, i % 3 == 0 ? 0xFFFFFF : 0x7AC0FF,
                    0.8F * hit, 0);
        }
    }

    // How far gate i is open: it opens before its planet arrives and closes after.
    private float gateOpen(int i, float time) {
        int planetStart = MultiverseLayouts.planet(i);
        // Opens over 12 ticks and is full 10 ticks before the planet starts; closes between 14 and
        // 26 ticks after.
        return smooth(ramp(time, planetStart - 22, planetStart - 22 + 12))
                * (1 - smooth(ramp(time, planetStart + 14, planetStart + 26)));
    }

    private Vec3 planetAt(int i, float time) {
        int planetStart = MultiverseLayouts.planet(i);
        float f = ramp(time, planetStart, planetStart + 44);
        Vec3 g = gate(i);
        Vec3 s = onGround(MultiverseLayouts.planetSpot(target, seed, i, power));
        double r = MultiverseLayouts.planetSize(seed, i) * power;
        // f * f eases in, so the planet speeds up as it falls: at f = 0.5 it has covered a quarter
        // of the way. The end point is raised by 0.4 r above the ground.
        return g.add(s.add(0, r * 0.4, 0).subtract(g).scale(f * f));
    }

    // The second phase: merges, lasers, planets, neutron stars, holes and the finale.
    private void phaseTwo(Draw d, float time, Vec3 core) {
        // merging pairs: a flash at the core on arrival, a trail while they fly
        for (int k = 0; k < K; k++) {
            int arrive = MultiverseLayouts.mergeStart(k) + 30;
            float fl = ramp(time, arrive, arrive + 12);
            // The flash shows only during its 12-tick ramp, starting 30 ticks after the merge
            // begins.
            if (fl > 0 && fl < 1) glow(d, core, radiusOf(-1, time) * (1.3 + fl), LASER[k], 0.7F * (1 - fl));
            float f = mergeF(k, time);
            if (f > 0 && f < 1) {
                Sky.trail(d, posOf(d, k, time),
                        dirOf(k, time).subtract(dirOf(k, time + 1)),
                        radiusOf(k, time) * 0.6,
                        radiusOf(k, time) * 4d, LASER[k], 0.7F);
            }
        }
        // Merges above are drawn at any time; everything below only between ticks 630 and 1496.
        if (time < 630 || time > 1496) return;
        triggers(d, time);
        galaxies(d, time);
        // lasers from the galaxies (or the core) to spots on the ground
        for (int g = 0; g < 48; g++) {
            float t = time - MultiverseLayouts.laser(g);
            // Each laser lives for 60 ticks. During a solo shot it is skipped entirely, burst
            // included.
            if (t < 0 || t > 60 || soloShot(time)) continue;
            int from = MultiverseLayouts.laserFrom(g);
            Vec3 src = from >= 0 ? galaxyAt(from, time) : core;
            Vec3 s = onGround(MultiverseLayouts.laserSpot(target, seed, g, power));
            int rgb = RAINBOW[g % RAINBOW.length];
            int rgb2 = RAINBOW[(g + 3) % RAINBOW.length];
            // The beam shows only for t from 0 to 12, but the burst and shock below run on up to t
            // = 60.
            float on = ramp(t, 0, 2) * (1 - ramp(t, 8, 12));
            if (on > 0) {
                // The tip reaches the ground at t = 5, which is when the ground rings start and th
                // reaches 0.
                Vec3 tip = src.add(s.subtract(src).scale(ramp(t, 0, 5)));
                // Beams from galaxies are thinner than beams from the core.
                double wl = (from >= 0 ? 3 : 7) * power;
                d.tube(src, tip, wl * 1.6, 3 * power, 4, rgb, 0.8F * on, 0.8F * on);
                d.tube(src, tip, wl * 0.6, 1.2 * power, 4, 0xFFFFFF, on, on);
                // a rainbow helix coils round every beam
                coil(d, src, tip, wl * 2.2, 9, -t * 0.6 + g, Quality.count(from >= 0 ? 16 : 26),
                        wl * 0.4, rgb2, 0.9F * on);
                if (t >= 5) {
                    ringTurned(d, s.add(0, 1, 0), Draw.UP, 8 * power, 12 * power,
                            rgb, on, 0.0F, t * 0.2 + g);
                    cubeCircle(d, s.add(0, 2, 0), Draw.UP, (10 + 3 * (t - 5)) * power,
                            Quality.count(20), 1.3 * power, rgb2, on, g);
                }
            }
            // the impact: a burst of blocks and a shock behind it
            float th = t - 5;
            blockBurst(d, s, th, 30, 27.0 * power, rgb);
            blockShock(d, s, th, 34, 63.0 * power, rgb2);
        }
        // planet gates, the planets falling through them, and their impacts
        for (int i = 0; i < 15; i++) {
            float open = gateOpen(i, time);
            Vec3 gp = gate(i);
            double size = MultiverseLayouts.planetSize(seed, i) * power;
            if (open > 0) {
                Vec3 vn = d.cam.subtract(gp).normalize();
                for (int k = 0; k < 4; k++) {
                    double rr = size * (1.5 + k * 0.28) * open;
                    ringTurned(d, gp, vn, rr * 0.92, rr,
                            k % 2 == 0 ? 0xB45CFF : 0x3AE8D0, 0.9F * open, 0.9F * open,
                            time * 0.04 * (k % 2 == 0 ? 1 : -1) + k * 0.4);
                }
                // a ring of cubes turning around the gate
                cubeRing(d, gp, vn, size * 1.95 * open, Quality.count(24), size * 0.07,
                        0xD8A0FF, open, -time * 0.03);
                Vec3[] uv = Draw.basis(vn);
                for (int k = 0; k < 10; k++) {
                    double ang = k * 0.628 + time * 0.08;
                    double rr = size * 1.3 * open * (0.3 + 0.7 * ((time * 0.04 + k * 0.1) % 1));
                    Vec3 p = gp.add(uv[0].scale(Math.cos(ang) * rr)).add(uv[1].scale(Math.sin(ang) * rr));
                    cubeAt(d, p, size * 0.06, k % 2 == 0 ? 0xD8A0FF : 0x7FFFE8, open);
                }
            }
            // the planet falls with a trail behind it, then hits the ground
            int planetStart = MultiverseLayouts.planet(i);
            float f = ramp(time, planetStart, planetStart + 44);
            Vec3 s = onGround(MultiverseLayouts.planetSpot(target, seed, i, power));
            if (f > 0 && f < 1) Sky.trail(d, planetAt(i, time), gp.subtract(s).normalize(),
                    size * 0.8, 140 * power * f, 0xFFB03C, f);
            // t counts from landing, the tick where f reaches 1.
            float t = time - planetStart - 44;
            blockBurst(d, s, t, 50, size * 4.5, 0xFF8A2A);
            blockBurst(d, s, t, 34, size * 2.6, 0xFFFFFF);
            megaShock(d, s, t, 56, size * 10, 0xFFE2A0, 0xFF5A2A, 10 + i);
            // Spikes last 30 ticks and fade linearly.
            if (t >= 0 && t < 30) {
                spikes(d, s.add(0, size * 0.5, 0), Quality.count(10),
                        size * 6 * smooth(ramp(t, 0, 6)), size * 0.12, 0xFFC03C,
                        0.9F * (1 - t / 30), t * 0.7 + i, seed + 450L + i);
            }
        }
        // neutron stars: polar jets and two rays sweeping across the ground
        for (int i = 0; i < 6; i++) {
            int neutronStart = MultiverseLayouts.neutron(i);
            int at = neutronStart + 16;
            // Fades in over 8 ticks and out from 65 to 75 ticks after neutronStart.
            float on = smooth(ramp(time, neutronStart, neutronStart + 8))
                    * (1 - smooth(ramp(time, at + 45 + 4,
                    at + 45 + 14)));
            if (on <= 0) continue;
            Vec3 p = MultiverseLayouts.neutronAt(target, seed, i, power);
            // The jet axis tumbles around the x axis over time.
            Vec3 axis = rotate(UNIT_Y, UNIT_X, 0.5 + i + time * 0.06);
            float flick = 0.75F + 0.25F * (float) Math.sin(time * 1.7 + i);
            cubeAt(d, p, 3.5 * power * on, 0xFFFFFF, 1);
            glow(d, p, 18 * power * on, 0x5AFF9A, 0.5F);
            ringTurned(d, p, d.cam.subtract(p).normalize(), 8 * power * on, 9.5 * power * on,
                    0xB4FFD0, 0.8F * on, time * 0.2 + i);
            d.tube(p, p.add(axis.scale(110 * power)), 3 * power, 0.5 * power, 4,
                    0xB4FFD0, 0.8F * flick * on, 0);
            d.tube(p, p.add(axis.scale(-110 * power)), 3 * power, 0.5 * power, 4,
                    0xB4FFD0, 0.8F * flick * on, 0);
            for (int ray = 0; ray < 2; ray++) {
                // The second ray starts 6 ticks after the first; each sweeps for 45 ticks.
                int ra = at + ray * 6;
                float sw = ramp(time, ra, ra + 45);
                // A ray appears 2 ticks before its sweep starts, while fire ramps up.
                if (time < ra - 2) continue;
                float fire = ramp(time, ra - 2, ra) * on;
                Vec3 hit = onGround(MultiverseLayouts.gamma(target, seed, i, ray, power, sw));
                d.tube(p, hit, 4 * power, 7 * power, 4, 0x7AFFA0, 0.8F * fire, 0.8F * fire);
                d.tube(p, hit, 1.6 * power, 3 * power, 4, 0xFFFFFF, fire, fire);
                coil(d, p, hit, 6 * power, 7, -time * 0.5 + i + ray, Quality.count(18), 1.4 * power, 0xC8FF8A, 0.8F * fire);
                spikes(d, hit.add(0, 2, 0), 9, 26 * power, 1.6 * power, 0x9AFFB4,
                        fire, time, seed + 400L + i * 4 + ray);
                // blocks marking the swept path
                int marks = Quality.count(24);
                for (int m = 0; m < marks; m++) {
                    // Marks run from 0 up to just below sw, so they trail the part of the path
                    // already swept.
                    double mf = (double) m / marks * sw;
                    Vec3 q = onGround(MultiverseLayouts.gamma(target, seed, i, ray,
                            power, mf));
                    block(d, q.x, q.y + 1.2 * power, q.z, 2.4 * power,
                            m % 2 == 0 ? 0x5AFF5A : 0xE8FF6A, 0.7F * fire);
                }
            }
        }
        // the six small holes and the big one; during a solo shot only the big one
        boolean solo = soloShot(time);
        // Index 6 is the big hole; it gets no jet, collapse or blast here.
        for (int i = 0; i <= 6; i++) {
            boolean big = i >= 6;
            if (solo && !big) continue;
            double rh = holeR(i, time);
            Vec3 c = holeAt(i);
            // Holes smaller than 0.05 are not drawn.
            if (rh > 0.05) blackHole(d, time, c, rh, i);
            if (big) continue;
            holeJet(d, time, c, rh, i);
            // the small hole's collapse and blast
            float t = time - MultiverseLayouts.holeCollapse(i);
            double r0 = MultiverseLayouts.holeSize(i) * power * 1.1;
            // Over 24 ticks the bands fade out while their scale grows, to about 4.2 at t = 23.
            if (t >= 0 && t < 24) squareBands(d, c, r0, time, 1 - t / 24, 4, 1 + t * 0.14, i);
            holeBlast(d, c, t, r0, 1, HOLE_RGB[i], 20 + i);
        }
        // the big hole's jets
        if (holeR(6, time) > 0.05)
            jets(d, time, holeAt(6), holeR(6, time));
        // the finale: the big hole collapses and the blast spreads over the target
        float tp = time - 1366;
        double rs = MultiverseLayouts.holeSize(6) * power * 1.6;
        if (tp >= 0 && tp < 30) squareBands(d, holeAt(6), rs, time, 1 - tp / 30, BANDS, 1 + tp * 0.18, 6);
        holeBlast(d, holeAt(6), tp, rs, 1.6, 0xFFE070, 31);
        blockBurst(d, target, tp, 80, 220 * power, 0xFFFFFF);
        blockBurst(d, target, tp - 6, 90, 260 * power, 0xFFB040);
        megaShock(d, target, tp, 80, 300 * power, 0xFFFFFF, 0xFFB040, 40);
        // Walls start 6 ticks apart, with radii from 340 to 540 times power; the first two use 3
        // instead of 2.
        for (int i = 0; i < RAINBOW.length; i++) {
            blockWall(d, target, tp - i * 6, 90, (340 + i * 40) * power, RAINBOW[i],
                    i < 2 ? 3 : 2);
        }
    }

    // The other galaxy of g's pair.
    private static int partner(int g) {
        // Pairs are adjacent indices: 0 with 1, 2 with 3, and so on, so partner(partner(g)) is g.
        return g ^ 1;
    }

    // When g's pair merges: the fall time of the pair's even member.
    private static int mergeAt(int g) {
        // Clearing the low bit maps both members to the even one (5 and 4 both give 4), so a pair
        // always merges at a single time.
        return MultiverseLayouts.galaxyFall(g & ~1);
    }

/**
 * Multiverse strike effect: twelve seeded small galaxies plus a rainbow one, each baked once into
 * star tables, and static square band discs shared by all instances.
 */

    /**
     * The rainbow, red to violet. Red, orange, yellow, green, blue, violet.
     * Rainbow colours, one per arm of the big galaxy.
     */
    private static final int[] RAINBOW = {
            0xFF3A3A, 0xFF9A2A, 0xFFE14A, 0x5AFF7A, 0x3AB4FF, 0xB45CFF};

    /** Arm colour of each galaxy. Galaxy palettes: arm colour, then outer-edge colour. */
    private static final int[] GAL_ARM = {
            0x3A8CFF, 0xFF5AC8, 0x3AE8C8, 0xFFB43A, 0xB45CFF, 0x6AFF5A,
            0xFF4A4A, 0x5AC8FF, 0xFFE14A, 0xFF7AD0, 0x3AFFC0, 0xC08AFF};

    // Baked galaxies: per star cube (radius, angle, height, size, alpha) in the galaxy's own plane;
    // indices 0-11 are the small galaxies, 12 is the rainbow one
    private final float[][] galCube = new float[GALS + 1][];
    /**
     * Per-galaxy tables, indexed like galCube. galN is the disc normal, and galX and galY are the
     * in-plane axes that place a star's (u, v).
     */
    private final int[][] galCol = new int[GALS + 1][];

    /**
     * Filled on first use by holeGap and reused after that.
     */
    private Vec3 gap;

    /** Bakes galaxy g's star cubes and colours and picks its size and orientation. */
    private void buildGalaxy(int g) {
        boolean boss = g >= BURST_GAL;
        // With a hash in [0, 1], the 2.99 factor gives 2, 3 or 4 arms, and a hash of exactly 1
        // cannot make 5.
        int arms = boss ? RAINBOW.length : 2 + (int) (MultiverseLayouts.hash(seed, 140, g) * 2.99);
        int n = 26 + arms * (boss ? 64 : arms == 2 ? 96 : arms == 3 ? 68 : 52) + (boss ? 90 : 56);
        float[] p = new float[n * 5];
        int[] col = new int[n];
        int s = 0;
        // Same test as boss.
        boolean party = g >= BURST_GAL;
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
            col[s] = Mushroom.mix(0xFFFFFF, GAL_CORE, MultiverseLayouts.hash(seed, 190 + g, i));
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
                        : f < 0.18 ? Mushroom.mix(GAL_CORE, arm, f / 0.18) : Mushroom.mix(arm, edge, (f - 0.18) / 0.82);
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
        float ap = smooth(ramp(t, m - MERGE_LEAD, m));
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
        for (int g = 0; g < GALS; g++) {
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
                float ap = smooth(ramp(t, m - MERGE_LEAD, m));            // approach to the partner before the merge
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
                glow(d, cg, R * (0.22 + 0.16 * fire + 0.08 * gone), Mushroom.mix(GAL_CORE, arm, 0.35), 0.4f + 0.4f * fire);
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

    // Band count of the big hole's final collapse.
    private static final int BANDS = BAND_R.length;
    private static final int SMALL_BANDS = 4;
    private static final int[] BAND_START = new int[BANDS + 1];
    private static final float[] DISC;
    private static final double HORIZON = 0.72;
    private static final int[] ENDER = {0x0A2A22, 0x1E8C6E, 0x3FD6A6, 0x7FFFD4, 0xC8FFF0, 0x8A3ACC};
    private static final int EYE = 9;
    /**
     * Indexed by trigger 0..5 in onTick, so it must hold at least six colours.
     */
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

/**
 * Sky effects of the Multiverse fight, drawn from stacked cubes, rings, tubes and glows.
 * Formations and blast magnitude come from MultiverseLayouts.
 */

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
        squareBands(d, c, rh, time, 1.0f, big ? BANDS : SMALL_BANDS, 1.0, i);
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

/**
 * Renders the Multiverse strike effect.
 */

    /** Voxel colours, keyed by look and resolution. */
    private static final Map<Integer, int[]> VCOL = new HashMap<>();

    /** Minute-hand angle at {@code time}: a cubic ease-out up to 40 radians over 1786..1816,
     *  after which the hands stand still. */
    private static double handTurn(float time) {
        final float u = ramp(time, 1786f, 1816f);
        // The ease-out gives 0 at u = 0, 35 at u = 0.5 and 40 at u = 1.
        return 40 * (1 - Math.pow(1 - u, 3));
    }

    private void timeStop(Draw d, float time, Vec3 core, double coreR) {
        // This window also bounds the ground ring and the frozen blocks drawn below.
        if (time < 1784 || time > 1934) {
            return;
        }
        // A clock face in front of the core whose hands spin up and then stop.
        final float on = ramp(time, 1784f, 1792f) * (1 - ramp(time, 1870f, 1890f));
        if (on > 0 && coreR > 0) {
            final Vec3 view = d.cam.subtract(core).normalize();
            final Vec3[] uv = Draw.basis(view);
            // The clock sits 1.2 core radii toward the camera, so the core does not cover it.
            final Vec3 c = core.add(view.scale(coreR * 1.2)); // just in front of the core
            final double R = coreR * 1.08;
            ringTurned(d, c, view, R * 0.93, R, 0xe8ecf4, 0.9f * on, 0.9f * on, 0);
            ringTurned(d, c, view, R * 0.84, R * 0.87, 0x9aa4b8, 0.7f * on, 0.7f * on, 0);
            ringTurned(d, c, view, 0, R * 0.84, 0x20283a, 0.35f * on, 0.35f * on, 0); // the face
            for (int i = 0; i < 12; ++i) {  // hour marks placed on a square outline
                final double ang = i * Math.PI / 6;
                final double cs = Math.cos(ang), sn = Math.sin(ang);
                // This scaling puts each mark on a square outline rather than a circle. At 0
                // radians the mark is 0.76 R out along uv[0]. At 30 degrees k is about 0.878,
                // which again puts the larger coordinate at 0.76 R.
                final double k = 0.76 / Math.max(Math.abs(cs), Math.abs(sn));
                final Vec3 p = c.add(uv[0].scale(cs * R * k)).add(uv[1].scale(sn * R * k));
                cubeAt(d, p, R * (i % 3 == 0 ? 0.05 : 0.03), i % 3 == 0 ? 0xffffff : 0xc0c8d8, on);
            }
            // the hands: the minute hand follows handTurn(time), the hour hand a twelfth of it
            final double m = handTurn(time);
            // The 1.1-radian offset keeps the hour hand away from the minute hand at m = 0. At the
            // end m = 40, so h is about 4.43.
            final double h = m / 12.0 + 1.1;
            // tremble only gates the centre glow. It drops to 0 once the hands stop at 1816.
            final float tremble = time > 1816f ? 0 : 1;
            // Angle 0 points along uv[1], and growing angles turn toward uv[0].
            final Vec3 mh = uv[0].scale(Math.sin(m)).add(uv[1].scale(Math.cos(m)));
            final Vec3 hh = uv[0].scale(Math.sin(h)).add(uv[1].scale(Math.cos(h)));
            d.tube(c, c.add(mh.scale(R * 0.72)), R * 0.035, R * 0.020, 4, 0xffffff, on, on);
            d.tube(c, c.add(hh.scale(R * 0.48)), R * 0.050, R * 0.030, 4, 0xc8d0e0, on, on);
            cubeAt(d, c, R * 0.06, 0xffffff, on);
            if (tremble > 0) { // glow only while the hands still turn
                glow(d, c, R * 0.30, 0xffffff, 0.3f * on * ramp(time, 1786f, 1800f));
            }
        }
        // A ring sweeping out over the ground from 1800, lasting 24 ticks.
        final float tw = time - 1800f;
        final float wave = 24;
        if (tw >= 0 && tw < wave) {
            final double reach = worldMode() ? FxManager.skyRadius() : 512.0 * power;
            final double r = reach * smooth(tw / wave);
            final float a = 1 - tw / wave;
            // Drawn 2 above the target, with 0.785 radians (about 45 degrees) turning the square
            // ring into a diamond.
            ringTurned(d, target.add(0, 2, 0), Draw.UP, r * 0.94, r, 0xc8d0dc, 0.9f * a, 0.9f * a,
                    0.785);
            ringTurned(d, target.add(0, 2, 0), Draw.UP, r * 0.80, r * 0.94, 0x7a8496, 0, 0.5f * a,
                    0.785);
            if (coreR > 0) { // a ring bursting outward from the core
                // The burst ring grows from coreR to 7 × coreR.
                final double rs = coreR * (1 + 6f * smooth(tw / wave));
                ringTurned(d, core, d.cam.subtract(core).normalize(), rs * 0.95, rs, 0xd0d8e8,
                        0.8f * a, 0);
            }
        }
        // megaShock also receives tw outside 0..wave, before 1800 and after the ring ends.
        megaShock(d, target, tw, wave, worldMode() ? FxManager.skyRadius() : 512.0 * power * 0.6,
                0xc8d0dc, 0x7a8496, 60);
        // Blocks hanging frozen over the ground while time stands still.
        if (time >= 1800 && time < 1934) {
            final float a = ramp(time, 1800f, 1806f) * (1 - ramp(time, 1930f, 1934f));
            final int n = Quality.count(80);
            for (int i = 0; i < n; ++i) {
                // The golden angle, 2.39996 radians, keeps successive blocks far apart in
                // direction. The square root pushes radii outward so the disc fills more evenly.
                // Each attribute uses its own hash salt (190 to 193); reusing a salt would tie two
                // attributes together.
                final double ang = i * 2.39996 + MultiverseLayouts.hash(seed, 190, i);
                final double rr = (8 + 170 * Math.sqrt(MultiverseLayouts.hash(seed, 191, i))) * power;
                final double x = target.x + Math.cos(ang) * rr;
                final double z = target.z + Math.sin(ang) * rr;
                final double y = ground(x, z, target.y) + (2 + 60 * MultiverseLayouts.hash(seed, 192, i)) * power;
                final int rgb = i % 4 == 0 ? 0xffffff : Mushroom.mix(
                        RAINBOW[i % RAINBOW.length], 0x9aa4b8, 0.6); // prismatic stone
                block(d, x, y, z, (0.35 + 0.5 * MultiverseLayouts.hash(seed, 193, i)) * power,
                        rgb, 0.85f * a);
            }
        }
    }

    private void debris(Draw d, float time) {
        if (time < 1776 || time > 1948) {
            return;
        }
        // the ground's blocks rise into the air
        final float rise = smooth(ramp(time, 1776, 1800));
        // from 1932 on they vanish from the inside out
        final float tb = time - 1930;
        final int n = Quality.count(90);
        // Growth starts two ticks after 1930 and covers 512 × power every 40 ticks. At tb = 18,
        // the last tick before the 1948 cut-off, reachNow is 204.8 × power. Since rr is at most
        // 164 × power, every block has vanished by about tb = 14.8.
        final double reachNow = tb > 0 ? 512.0 * power * Math.max(0, tb - 2) / 40 : -1;
        for (int i = 0; i < n; ++i) {
            final double a = i * 2.39996 + MultiverseLayouts.hash(seed, 170, i);
            final double rr = (14 + 150 * Math.sqrt(MultiverseLayouts.hash(seed, 171, i))) * power;
            if (tb > 0 && rr < reachNow) {
                continue; // already swallowed by the growing reach
            }
            final double x = target.x + Math.cos(a) * rr;
            final double z = target.z + Math.sin(a) * rr;
            final double y = ground(x, z, target.y) + (4 + 50 * MultiverseLayouts.hash(seed, 172, i))
                    * power * rise;
            final double s = (0.8 + 2.2 * MultiverseLayouts.hash(seed, 173, i)) * power;
            final Vec3 ax = new Vec3(MultiverseLayouts.hash(seed, 174, i) - 0.5, 1,
                    MultiverseLayouts.hash(seed, 175, i) - 0.5).normalize();
            // tumble while rising, frozen once time stops at 1800
            final double turn = MultiverseLayouts.hash(seed, 176, i) * 6 + (time < 1800 ? (time - 1800) * 0.15 : 0);
            final Vec3 hx = rotate(new Vec3(s, 0, 0), ax, turn);
            final Vec3 hy = rotate(new Vec3(0, s, 0), ax, turn);
            final Vec3 hz = rotate(new Vec3(0, 0, s), ax, turn);
            // The modulo keeps the index in range should the product reach the array length.
            final int rgb0 = KIND_RGB[(int) (MultiverseLayouts.hash(seed, 177, i) * KIND_RGB.length) % KIND_RGB.length];
            // greyed out once time stops
            final int rgb = Mushroom.mix(rgb0, 0x8a909c, time >= 1800 ? 0.55 : 0.1);
            d.box(new Vec3(x, y, z), hx, hy, hz, rgb, light);
        }
    }

    private void bigBang(Draw d, float time, Vec3 core) {
        final float t = time - 1930;
        if (t < 0) {
            return;
        }
        final double R = skyR();
        final Vec3 view = d.cam.subtract(core).normalize();
        final Vec3[] uv = Draw.basis(view);
        // A point of light with a growing cross of beams.
        if (t < 14) {
            final float f = t / 14;
            glow(d, core, R * 0.14 * f, 0xffffff, 1);
            d.tube(core.add(uv[0].scale(-R * 0.35 * f)), core.add(uv[0].scale(R * 0.35 * f)),
                    R * 0.005, R * 0.005, 4, 0x7fffd4, 0.9f, 0.9f);
            d.tube(core.add(uv[1].scale(-R * 0.25 * f)), core.add(uv[1].scale(R * 0.25 * f)),
                    R * 0.005, R * 0.005, 4, 0xffe14a, 0.9f, 0.9f);
        }
        // Rays fanning out from the core, fading out over the 14 ticks after the bang.
        final float tbr = t - 100;
        // With no lower bound, the rays run from t = 2 until t = 114. They fade in over t 2..8 and
        // fade out over the 14 ticks after the bang.
        if (tbr < 14) {
            final float a = ramp(t, 2, 8) * (1 - ramp(tbr, 0, 14));
            final float swell = 1 + 0.5f * ramp(t, 60, 100); // the rays thicken toward the bang
            final int rays = Quality.count(24);
            for (int i = 0; i < rays; ++i) {
                final double ang = i * Math.PI * 2 / rays + t * 0.004;
                final Vec3 way = uv[0].scale(Math.cos(ang)).add(uv[1].scale(Math.sin(ang)));
                final Vec3 back = core.subtract(view.scale(R * 0.02));
                final double l = R * (0.65 + 0.6 * MultiverseLayouts.hash(seed, 180, i))
                        * smooth(ramp(t, 2, 30)) * swell;
                final double w = R * (0.028 + 0.02 * MultiverseLayouts.hash(seed, 182, i)) * swell;
                d.tube(back, back.add(way.scale(l)), w * 1.4, w * 3.2, 4,
                        RAINBOW[i % RAINBOW.length], a, 0); // coloured outer beam
                d.tube(back, back.add(way.scale(l * 0.8)), w * 0.45, w * 0.9, 4, 0xffffff, a, 0);
            }
        }
        // Rainbow rings expanding from the core, one every 4 ticks.
        for (int i = 0; i < RAINBOW.length * 2; ++i) {
            // There are twelve rings, starting at t = 4, 8, …, 48 and each living 60 ticks. The
            // last one ends at t = 108.
            final float te = t - 4 - i * 4;
            if (te < 0 || te > 60) {
                continue;
            }
            final double rr = R * (0.05 + 0.75 * smooth(te / 60f));
            ringTurned(d, core, view, rr * 0.95, rr, RAINBOW[i % RAINBOW.length],
                    0.9f * (1 - te / 60f), 0.2f * (1 - te / 60f), i * 0.2);
        }
        // The eye: a pulsing glow with turning rings and orbiting cubes.
        final double er = eyeR(time);
        if (er > 0) {
            // The pulse swings between 0.5 and 1.0.
            final float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.35);
            glow(d, core, er * 1.9, 0x1e8c6e, 0.45f * pulse);
            glow(d, core, er * 0.5, 0x7fffd4, 0.35f * pulse);
            for (int i = 0; i < 3; ++i) { // three rings turning in alternating directions
                final double rr = er * (1.25 + i * 0.28 + 0.06 * Math.sin(t * 0.2 + i));
                ringTurned(d, core, view, rr * 0.97, rr, i == 1 ? 0x3fd6a6 : 0x7fffd4,
                        0.7f * pulse, t * 0.02 * (i % 2 == 0 ? 1 : -1) + i);
            }
            for (int i = 0, n = Quality.count(30); i < n; ++i) {
                // Cubes orbit at 0.02, 0.04 or 0.06 radians per tick, depending on i % 3.
                final double ang = i * 2.39996 + t * 0.02 * (1 + i % 3);
                final double rr = er * (1.5 + 0.8 * MultiverseLayouts.hash(seed, 181, i));
                final Vec3 p = core.add(uv[0].scale(Math.cos(ang) * rr)).add(uv[1].scale(Math.sin(ang) * rr));
                cubeAt(d, p, er * 0.035, RAINBOW[i % RAINBOW.length], 0.9f);
            }
        }
        // The bang at t = 100: a flash, then rings, spikes, bursts and tilted cube circles.
        final float tb = t - 100;
        if (tb >= 0 && tb < 8) {
            glow(d, core, R * 0.5, 0x7fffd4, 1 - tb / 8);
        }
        if (tb >= 0 && tb < 140) {
            for (int i = 0; i < 6; ++i) {
                final float te = tb - i * 5;
                if (te < 0 || te > 70) {
                    continue;
                }
                final double rr = R * (0.12 + 0.6 * te / 70.0);
                // Even i reads ENDER[2], ENDER[4] and ENDER[3], and the block waves below read
                // ENDER[1..4], so ENDER needs at least five entries. Odd i reads RAINBOW[1], [3]
                // and [5].
                ringTurned(d, core, view, rr * 0.98, rr, i % 2 == 0 ? ENDER[2 + i % 3] : RAINBOW[i],
                        1 - te / 70f, i * 0.4);
            }
            if (tb < 60) {
                final float a = 1 - tb / 60;
                final Vec3 front = core.add(view.scale(R * 0.05));
                spikes(d, front, Quality.count(22), R * 0.95 * smooth(ramp(tb, 0, 10)), R * 0.018, 0xffffff,
                        0.95f * a, tb * 0.5, seed + 800L);
                for (int i = 0; i < RAINBOW.length; ++i) {
                    spikes(d, front, Quality.count(4), R * 0.8 * smooth(ramp(tb - i, 0, 12)), R * 0.014,
                            RAINBOW[i], 0.9f * a, tb * 0.4 + i, seed + 810L + i);
                }
            }
            // star bursts scattered around the core, the farther ones later
            final int blasts = Quality.count(14);
            for (int i = 0; i < blasts; ++i) {
                final double ang = i * 2.39996 + 0.5;
                final double rr = R * (0.3 + 0.45 * MultiverseLayouts.hash(seed, 820, i));
                final Vec3 at = core.add(uv[0].scale(Math.cos(ang) * rr)).add(uv[1].scale(Math.sin(ang) * rr))
                        .add(view.scale(R * 0.1));
                // Bursts are delayed in step with their distance. rr / R lies in 0.3..0.75, so te
                // starts 13 to 26.5 ticks after the bang.
                final float te = tb - 4 - (float) (rr / R) * 30;
                starBurst(d, at, te, 40, R * 0.22, RAINBOW[i % RAINBOW.length], RAINBOW[(i + 2) % RAINBOW.length],
                        830 + i);
                if (te >= 0 && te < 26) {
                    final float u = te / 26;
                    cubeRing(d, at, view, R * (0.02 + 0.1 * smooth(u)), Quality.count(16), R * 0.008 * (1 - 0.5 * u),
                            RAINBOW[(i + 4) % RAINBOW.length], 1 - u, i);
                    glow(d, at, R * 0.06 * (1 - u), 0xffffff, 0.7f * (1 - u));
                }
            }
            // tilted circles of cubes expanding around the core
            for (int i = 0; i < 8; ++i) {
                final float te = tb - 2 - i * 3;
                if (te < 0 || te > 80) {
                    continue;
                }
                final float u = te / 80;
                final double rr = R * (0.2 + 1.1 * smooth(u));
                final double tip = 0.5 + 0.9 * MultiverseLayouts.hash(seed, 840, i);
                final double spin = i * Math.PI * 2 / 8;
                // The circle's normal is tilted from the view by 0.5..1.4 radians and spun round
                // it in eighths of a turn.
                final Vec3 n = view.scale(Math.cos(tip)).add(uv[0].scale(Math.sin(tip) * Math.cos(spin)))
                        .add(uv[1].scale(Math.sin(tip) * Math.sin(spin))).normalize();
                final int rgb = RAINBOW[i % RAINBOW.length];
                cubeCircle(d, core, n, rr, Quality.count(44), R * 0.016 * (1 - 0.4 * u), rgb, 1 - u,
                        te * 0.01 + i);
                if (i % 2 == 0) {
                    ringTurned(d, core, view, rr * 0.96, rr, rgb, 0.7f * (1 - u), te * 0.01 + i);
                } else {
                    halo(d, core, view, rr * 0.8, rr * 0.02, rgb, 0.8f * (1 - u));
                }
            }
        }
        // Block shock waves rolling out over the ground.
        final double reach = worldMode() ? FxManager.skyRadius() : 512.0 * power;
        for (int i = 0; i < RAINBOW.length; ++i) {
            // Six waves start four ticks apart from t = 8, each reaching 3% farther than the one
            // before.
            blockShock(d, target, t - 8 - i * 4, 60, reach * (1 + i * 0.03), RAINBOW[i]);
        }
        // The wall runs at t - 6, two ticks ahead of the first block wave.
        blockWall(d, target, t - 8 + 2, 50, reach * 1.1, 0xffffff, 4);
        megaShock(d, target, t - 2, 50, 260 * power, 0xffffff, 0x7fffd4, 70);
        megaShock(d, target, tb, 70, 320 * power, 0x7fffd4, 0x8a3acc, 71);
        for (int i = 0; i < 5; ++i) {
            blockShock(d, target, tb - i * 6, 110, reach * (1 + i * 0.04), ENDER[1 + i % 4]);
        }
        // The sun rises after the bang and fades out by 2180.
        final float tdn = t - 112;
        // The sun fades in over t 92..142 and fades out over 2120..2180.
        if (tdn > -20) {
            final float a = smooth(ramp(tdn, -20, 30)) * (1 - smooth(ramp(time, 2120, 2180)));
            // The sun is placed from the camera along dh, raised a little, so it keeps the same
            // direction as the viewer moves.
            final Vec3 sun = d.cam.add(dh.add(0, 0.12, 0).normalize().scale(R * 0.95));
            glow(d, sun, R * 0.5, 0xffb060, 0.5f * a);
            glow(d, sun, R * 0.14, 0xfff0c8, 0.9f * a); // warm disc
            for (int i = 0; i < 3; ++i) { // corona
                ringTurned(d, sun, d.cam.subtract(sun).normalize(), R * (0.1 + i * 0.05),
                        R * (0.115 + i * 0.05), 0xffe0a0, 0.5f * a, 0.785 + tdn * 0.01 * (i + 1));
            }
        }
    }

    /** The eye's radius at {@code time}; zero outside its growing phase. */
    private double eyeR(float time) {
        final float t = time - 1930;
        // Zero outside 8 ≤ t < 100, which tells callers that the eye is not drawn there.
        if (t < 8 || t >= 100) {
            return 0;
        }
        final double swell = 1 + 0.08 * ramp(t, 60, 100); // slight swell before the bang
        return skyR() * 0.3 * smooth(ramp(t, 8, 50)) * swell;
    }

    /** The eye as voxels: the front hemisphere of a voxel model facing the camera, which after
     *  the bang scatters outward with each cube spinning until it disappears. */
    private void eye(Draw d, float time) {
        final float t = time - 1930;
        if (t < 8 || t > 210) {
            return;
        }
        final Vec3 core = d.cam.add(coreDir.scale(skyR()));
        final Vec3 zAxis = d.cam.subtract(core).normalize();
        final Vec3[] uv = Draw.basis(zAxis);
        // After the bang the radius holds at 0.3 × 1.08 of skyR, eyeR's value as t reaches 100, so
        // the eye keeps its size at the bang.
        final double er = t < 100 ? eyeR(time) : skyR() * 0.3 * 1.08;
        // Only res values 8 and 11 occur, and the VCOL key must match the chosen res.
        final int res = Quality.countFactor() < 0.75 ? 8 : 11;
        final float[] v = voxels(9, res);
        // v must hold three floats for every entry of col, because the loop reads v at 3 × i for
        // each colour.
        final int[] col = VCOL.get(576 + res);
        // For res = 11 and er = 100, h is about 4.73.
        final double h = er / res * 0.52;
        final Vec3 hx = uv[0].scale(h);
        final Vec3 hy = uv[1].scale(h);
        final Vec3 hz = zAxis.scale(h);
        final float tb = t - 100; // time since the bang
        for (int i = 0; i < col.length; ++i) {
            final double px = v[i * 3], py = v[i * 3 + 1], pz = v[i * 3 + 2];
            // Cubes well behind the centre face away from the camera and are not drawn.
            if (pz < -0.25) {
                continue; // skip the back of the model
            }
            Vec3 o = uv[0].scale(px).add(uv[1].scale(py)).add(zAxis.scale(pz));
            Vec3 at = core.add(o.scale(er));
            if (tb > 0) { // each cube flies outward at its own speed
                final double sp = 0.012 + 0.02 * MultiverseLayouts.hash(seed, 120, i);
                // The distance factor is 1 + sp × (0.12 × tb² + 8 × tb). For example, sp = 0.012
                // and tb = 50 give 9.4 × er.
                at = core.add(o.scale(er * (1 + sp * tb * tb * 0.12 + sp * tb * 8)));
                // Each cube disappears between tb 70 and 110. Past tb 110 the early return has
                // already ended the drawing.
                if (tb > 70 + 40 * MultiverseLayouts.hash(seed, 121, i)) {
                    continue; // gone
                }
                final double a = tb * 0.15 + i;
                final Vec3 tx = rotate(hx, zAxis, a);
                final Vec3 ty = rotate(hy, zAxis, a);
                d.box(at, tx, ty, hz,
                        i % 7 == 0 ? RAINBOW[i % RAINBOW.length] : col[i], zAxis.add(0, 0.4, 0).normalize());
            } else {
                d.box(at, hx, hy, hz, col[i], zAxis.add(0, 0.4, 0).normalize());
            }
        }
    }

    /** A camera-facing square sprite, opaque at the centre and fading out to its corners. */
    static void glow(Draw d, Vec3 c, double r, int rgb, float a) {
        // Nearly transparent or zero-sized sprites are skipped.
        if (a < 0.01 || r <= 0) {
            return;
        }
        final Vec3 n = d.cam.subtract(c);
        // With the camera at the centre there is no direction to face, so nothing is drawn.
        if (n.lengthSqr() < 1e-6) {
            return;
        }
        final Vec3[] uv = Draw.basis(n.normalize());
        final Vec3 x = uv[0].scale(r), y = uv[1].scale(r);
        final Vec3 p0 = c.add(x).add(y), p1 = c.subtract(x).add(y);
        final Vec3 p2 = c.subtract(x).subtract(y), p3 = c.add(x).subtract(y);
        // alpha falls off from the centre to the corners
        d.quad(c, p0, p1, c, rgb, a, 0, 0, a);
        d.quad(c, p1, p2, c, rgb, a, 0, 0, a);
        d.quad(c, p2, p3, c, rgb, a, 0, 0, a);
        d.quad(c, p3, p0, c, rgb, a, 0, 0, a);
    }

    /** A square ring of four flat quads around {@code c} in the plane normal to {@code n}. */
    private static void ring(Draw d, Vec3 c, Vec3 n, double rIn, double rOut, int rgb, float aIn, float aOut) {
        ringTurned(d, c, n, rIn, rOut, rgb, aIn, aOut, 0);
    }

    /** {@link #ring} with one alpha, turned by {@code turn} in its own plane. */
    static void ringTurned(Draw d, Vec3 c, Vec3 n, double rIn, double rOut, int rgb, float a, double turn) {
        ringTurned(d, c, n, rIn, rOut, rgb, a, a, turn);
    }

    private static void ringTurned(Draw d, Vec3 c, Vec3 n, double rIn, double rOut, int rgb, float aIn, float aOut, double turn) {
        // rIn may be 0, which fills the whole square, as the clock face does.
        if ((aIn < 0.01 && aOut < 0.01) || rOut <= 0) {
            return;
        }
        final Vec3[] uv = Draw.basis(n);
        final Vec3 x = rotate(uv[0], n, turn);
        final Vec3 y = rotate(uv[1], n, turn);
        final Vec3[] in = new Vec3[4], out = new Vec3[4];
        for (int k = 0; k < 4; ++k) {
            // The corners run (+,+), (-,+), (-,-), (+,-), so neighbouring k values share an edge.
            final double sx = (k == 0 || k == 3) ? 1 : -1, sy = (k < 2) ? 1 : -1;
            in[k] = c.add(x.scale(sx * rIn)).add(y.scale(sy * rIn));
            out[k] = c.add(x.scale(sx * rOut)).add(y.scale(sy * rOut));
        }
        for (int k = 0; k < 4; ++k) {
            final int j = (k + 1) % 4;
            // Inner vertices take aIn and outer vertices take aOut, giving a radial alpha
            // gradient.
            d.quad(in[k], out[k], out[j], in[j], rgb, aIn, aOut, aOut, aIn);
        }
    }

    /** An axis-aligned cube of half-size h, drawn as six quads. */
    static void cube(Draw d, double x, double y, double z, double h, int rgb, float a) {
        // Nearly transparent cubes are skipped entirely.
        if (a < 0.01) return;
        Vec3 c = new Vec3(x, y, z);
        Vec3[] ax = { new Vec3(h, 0, 0), new Vec3(0, h, 0), new Vec3(0, 0, h) };
        for (int f = 0; f < 3; f++) {
            Vec3 n = ax[f];
            Vec3 u = ax[(f + 1) % 3];
            Vec3 w = ax[(f + 2) % 3];
            for (int s = -1; s <= 1; s += 2) {
                Vec3 m = c.add(n.scale(s));
                d.quad(m.add(u).add(w), m.subtract(u).add(w), m.subtract(u).subtract(w), m.add(u).subtract(w), rgb, a, a, a, a);
            }
        }
    }

    private static void cubeAt(Draw d, Vec3 p, double h, int rgb, float a) {
        cube(d, p.x, p.y, p.z, h, rgb, a);
    }

    /** A single-layer expanding ring of blocks. */
    private void blockShock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
        blockWall(d, c, t, dur, maxR, rgb, 1);
    }

    /** A ring of grid-snapped block stacks swept outward from a center, fading and shrinking as it grows. */
    private void blockWall(Draw d, Vec3 c, float t, float dur, double maxR, int rgb, int layers) {
        if (t < 0 || t > dur) return;
        double f = t / dur;
        // This is an ease-out: at f = 0.5 the radius is already 0.75·maxR.
        double r = maxR * (1 - (1 - f) * (1 - f));
        float a = (float) (1 - f) * 0.8f;
        double size = Math.max(1.2, maxR * 0.012);
        // The count gives roughly one block per 2.4 block widths of circumference, with at least
        // 12 and capped by the quality budget. At r = 100 and size 1.2 that is about 218, clipped
        // to Quality.count(160).
        int n = (int) Math.min(Quality.count(160), Math.max(12, Math.PI * 2 * r / (size * 2.4)));
        // Stacks shrink as the wave grows. With 4 layers this gives 4 at f = 0, ceil(2.3) = 3 at f
        // = 0.5, and 1 at f = 1.
        int high = Math.max(1, (int) Math.ceil(layers * (1 - f * 0.85)));
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2 / n;
            // Snapping to a 2·size grid makes the ring look voxelised, and neighbouring angles may
            // land on the same cell.
            double x = Math.round((c.x + Math.cos(ang) * r) / (size * 2)) * size * 2;
            double z = Math.round((c.z + Math.sin(ang) * r) / (size * 2)) * size * 2;
            double y = ground(x, z, c.y) + size;
            for (int k = 0; k < high; k++) {
                // Once the hash falls below 0.25·k, layer k and every layer above it are dropped,
                // so higher layers drop out more often.
                if (k > 0 && MultiverseLayouts.hash(seed, i, k * 31 + 7) < 0.25 * k) break;
                block(d, x, y + k * size * 2, z, size, k == high - 1 && k > 0 ? 0xFFFFFF : rgb, a * (1 - 0.15f * k));
            }
        }
    }

    /** One large shockwave: stacked block walls, a white core glow, a ground ring and a starburst. */
    private void megaShock(Draw d, Vec3 c, float t, float dur, double maxR, int rgbA, int rgbB, int salt) {
        // The window runs 10 ticks past dur because the inner walls start 4 and 8 ticks late. Each
        // wall rejects its own out-of-range time.
        if (t < 0 || t > dur + 10) return;
        blockWall(d, c, t, dur, maxR, rgbA, 4);
        blockWall(d, c, t - 4, dur, maxR * 0.8, rgbB, 2);
        blockShock(d, c, t - 8, dur, maxR * 0.6, 0xFFFFFF);
        float f = Math.min(1, t / dur);
        Vec3 g = onGround(c);
        // For the first 12 ticks the glow grows from 0.5 to 1.5 times 0.2·maxR while fading to
        // nothing.
        if (t < 12) glow(d, g.add(0, maxR * 0.05, 0), maxR * 0.2 * (0.5 + t / 12), 0xFFFFFF, 0.8f * (1 - t / 12));
        double r = maxR * (1 - (1 - f) * (1 - f));
        ringTurned(d, g.add(0, 1.5, 0), Draw.UP, r * 0.9, r, rgbA, 0.55f * (1 - f), 0, 0.785);
        starBurst(d, g.add(0, 4, 0), t, 28, maxR * 0.22, rgbA, rgbB, salt);
    }

    /** Centroid of the galaxy row. */
    private Vec3 galaxyRow() {
        Vec3 m = Vec3.ZERO;
        // Averages the 12 sky positions, and is recomputed on every call.
        for (int g = 0; g < GALS; g++) m = m.add(galaxySky(g));
        return m.scale(1.0 / GALS);
    }

    /** The six trigger effects, each starting at its own trigger tick. */
    private void triggers(Draw d, float time) {
        final int T = 30;
        for (int c = 0; c < 6; c++) {
            float t = time - MultiverseLayouts.trigger(c);
            // Each trigger stays active for 54 ticks. This covers case 1, whose shockwave starts
            // at t - 4 and lasts up to 50 more ticks.
            if (t < 0 || t > T + 24) continue;
            int a = TRIG_A[c];
            int b = TRIG_B[c];
            switch (c) {
                case 0 -> {
                    Vec3 m = galaxyRow();
                    gather(d, m, t, T, 240 * power, a, b, 11, 64);
                    flashRing(d, m, t - T * 0.5f, 280 * power, a, b, 12);
                }
                case 1 -> {
                    for (int g = 0; g < 6; g++) {
                        Vec3 at = galaxyAt(g, time);
                        gather(d, at, t, T, 60 * power, RAINBOW[g], 0xFFFFFF, 20 + g, 18);
                        flashRing(d, at, t - T, 70 * power, RAINBOW[g], 0xFFFFFF, 26 + g);
                    }
                    // The shockwave under the target starts 4 ticks after this trigger.
                    megaShock(d, target, t - 4, T + 10, 358.4 * power, 0xFFFFFF, RAINBOW[4], 19);
                }
                case 2 -> {
                    Vec3 g = onGround(target).add(dh.scale(60 * power)).add(0, 175 * power, 0);
                    unfold(d, g, t, T, 70 * power, a, b);
                    flashRing(d, g, t - T * 0.7f, 130 * power, a, b, 13);
                }
                case 3 -> {
                    Vec3 m = onGround(target).add(0, 110 * power, 0);
                    gather(d, m, t, T * 0.5f, 120 * power, a, b, 30, 40);
                    flashRing(d, m, t - T * 0.5f, 150 * power, a, b, 14);
                    for (int i = 0; i < 6; i++) stream(d, m, MultiverseLayouts.neutronAt(target, seed, i, power), t - T * 0.5f, T * 0.5f, b, 12);
                }
                case 4 -> {
                    Vec3 m = onGround(target).add(0, 60 * power, 0);
                    flashRing(d, m, t, 100 * power, a, b, 15);
                    for (int i = 0; i < 6; i++) {
                        Vec3 h = holeAt(i);
                        stream(d, m, h, t - 4, T * 0.6f, b, 10);
                        gather(d, h, t - T * 0.4f, T * 0.6f, 40 * power, a, b, 70 + i, 16);
                        flashRing(d, h, t - T, 55 * power, a, b, 76 + i);
                    }
                }
                default -> {
                    Vec3 h = holeAt(6);
                    gather(d, h, t, T, 170 * power, a, RAINBOW[5], 80, 64);
                    flashRing(d, h, t - T, 220 * power, a, b, 81);
                }
            }
        }
    }

    /** Particles pulled in toward a point along a swirl, with a growing glow at the center. */
    private static void gather(Draw d, Vec3 c, float t, float dur, double R, int rgbA, int rgbB, int salt, int count) {
        if (t < 0 || t >= dur + 2) return;
        int n = Quality.count(count);
        int all = BURST.length / 4;
        for (int i = 0; i < n; i++) {
            // The salt offsets the start index, so effects with different salts draw different
            // burst directions. Each entry takes four floats of BURST.
            int j = (i * 7 + salt * 13) % all;
            // Start delays come in ten steps up to 0.35·dur. Travel takes 0.6·dur, so the last
            // particle lands at 0.95·dur, inside the dur + 2 window.
            float delay = (j % 10) / 10f * dur * 0.35f;
            float u = Math.min(1, Math.max(0, (t - delay) / (dur * 0.6f)));
            // Particles are hidden both before they start and once they have arrived.
            if (u <= 0 || u >= 1) continue;
            // The smoothstep eases both the start and the end of the pull.
            double uu = u * u * (3 - 2 * u);
            double dist = R * (1 - uu) * (0.55 + 0.45 * BURST[j * 4 + 3]);
            // Particles swirl up to 1.6 radians around the vertical axis on the way in.
            double sw = uu * 1.6;
            double dx = BURST[j * 4];
            double dz = BURST[j * 4 + 2];
            double cs = Math.cos(sw), sn = Math.sin(sw);
            double x = c.x + (dx * cs - dz * sn) * dist;
            double y = c.y + BURST[j * 4 + 1] * dist;
            double z = c.z + (dx * sn + dz * cs) * dist;
            block(d, x, y, z, Math.min(5, R * 0.022) * (0.6 + 0.6 * uu), i % 5 == 0 ? 0xFFFFFF : (i % 2 == 0 ? rgbA : rgbB), 0.9f * Math.min(1, u * 3));
        }
        glow(d, c, R * 0.14 * Math.min(1, t / dur), rgbA, 0.6f * Math.min(1, t / dur));
    }

    /** A white flash, three staggered camera-facing rings of blocks expanding from a center, and a starburst. */
    private void flashRing(Draw d, Vec3 c, float t, double R, int rgbA, int rgbB, int salt) {
        if (t < 0 || t >= 22) return;
        float f = t / 22f;
        glow(d, c, R * (0.15 + 0.3 * f), 0xFFFFFF, 0.9f * (1 - f));
        Vec3 view = d.cam.subtract(c);
        if (view.lengthSqr() < 1e-4) return; // camera at the center: no plane to face
        view = view.normalize();
        for (int k = 0; k < 3; k++) {
            // The three rings start 2 ticks apart and reach full size 14 ticks after their start.
            float u = Math.min(1, Math.max(0, (t - k * 2) / 14f));
            if (u <= 0) continue;
            double rr = R * (0.12 + 0.95 * smooth(u));
            cubeRing(d, c, view, rr, Quality.count(40), Math.min(4.5, R * 0.02), k % 2 == 0 ? rgbA : rgbB, 1f - f, k * 0.3 + t * 0.02);
            ringTurned(d, c, view, rr * 0.95, rr, k % 2 == 0 ? rgbA : rgbB, 0.6f * (1 - f), k * 0.3 + t * 0.02);
        }
        starBurst(d, c, t, 22, R * 0.8, rgbA, rgbB, salt);
    }

    /** A soft ring of quads, brightest at radius r and fading over w to either side. */
    private static void halo(Draw d, Vec3 c, Vec3 n, double r, double w, int rgb, float a) {
        if (a < 0.01 || r <= 0) return;
        Vec3[] uv = Draw.basis(n);
        int seg = 40;
        double[] cos = Draw.ringCos(seg), sin = Draw.ringSin(seg);
        for (int k = 0; k < seg; k++) {
            Vec3 d0 = uv[0].scale(cos[k]).add(uv[1].scale(sin[k]));
            // At k = seg - 1 this reads index seg, so the ring tables must hold seg + 1 entries.
            Vec3 d1 = uv[0].scale(cos[k + 1]).add(uv[1].scale(sin[k + 1]));
            Vec3 m0 = c.add(d0.scale(r)), m1 = c.add(d1.scale(r));
            // The alpha is zero at r - w and r + w and full at r, which gives a soft band.
            d.quad(c.add(d0.scale(r - w)), m0, m1, c.add(d1.scale(r - w)), rgb, 0, a, a, 0);
            d.quad(m0, c.add(d0.scale(r + w)), c.add(d1.scale(r + w)), m1, rgb, a, 0, 0, a);
        }
    }

    /** Blocks evenly spaced on a circle in the plane of the given normal. */
    private static void cubeCircle(Draw d, Vec3 c, Vec3 normal, double r, int n, double h, int rgb, float a, double turn) {
        if (a < 0.02 || r <= 0) return;
        Vec3[] uv = Draw.basis(normal);
        for (int k = 0; k < n; k++) {
            double ang = turn + k * Math.PI * 2 / n;
            double cs = Math.cos(ang) * r, sn = Math.sin(ang) * r;
            block(d, c.x + uv[0].x * cs + uv[1].x * sn, c.y + uv[0].y * cs + uv[1].y * sn, c.z + uv[0].z * cs + uv[1].z * sn,
                    h, k % 5 == 0 ? 0xFFFFFF : rgb, a);
        }
    }

    /** Blocks along a turned square outline in the plane facing the view. */
    private static void cubeRing(Draw d, Vec3 c, Vec3 view, double r, int n, double h, int rgb, float a, double turn) {
        if (a < 0.02) return;
        Vec3[] uv = Draw.basis(view);
        double ct = Math.cos(turn), st = Math.sin(turn);
        for (int k = 0; k < n; k++) {
            // The integer part of s picks one of the four sides and the fraction gives the
            // position along it. With n = 40 there are 10 blocks per side, and every fourth block,
            // starting at a corner, is white.
            double s = k / (double) n * 4;
            double side = Math.floor(s);
            double f = s - side;
            // px and py walk the unit square from (1,-1) up to (1,1), across to (-1,1), down to
            // (-1,-1) and back. Corners therefore sit at r·√2 from the centre.
            double px = side == 0 ? 1 : side == 1 ? 1 - 2 * f : side == 2 ? -1 : -1 + 2 * f;
            double py = side == 0 ? -1 + 2 * f : side == 1 ? 1 : side == 2 ? 1 - 2 * f : -1;
            double qx = (px * ct - py * st) * r, qy = (px * st + py * ct) * r;
            block(d, c.x + uv[0].x * qx + uv[1].x * qy, c.y + uv[0].y * qx + uv[1].y * qy,
                    c.z + uv[0].z * qx + uv[1].z * qy, h, k % 4 == 0 ? 0xFFFFFF : rgb, a);
        }
    }

    /** Blocks flowing from a to b along a low arc. */
    private void stream(Draw d, Vec3 a, Vec3 b, float t, float dur, int rgb, int count) {
        if (t < 0 || t > dur + 4) return;
        Vec3 ab = b.subtract(a);
        for (int i = 0; i < count; i++) {
            // Each block trails the previous one by 0.3/count of the path. The 1.3 factor lets the
            // last block reach b by about t = dur.
            float f = t / dur * 1.3f - i * 0.3f / count;
            if (f <= 0 || f >= 1) continue;
            Vec3 p = a.add(ab.scale(f));
            // The arc peaks at the midpoint with height 6·power and is zero at both ends.
            block(d, p.x, p.y + Math.sin(f * Math.PI) * 6 * power, p.z, 1.4 * power, i % 3 == 0 ? 0xFFFFFF : rgb, 0.9f);
        }
    }

    /** Two camera-facing square frames of blocks, drawn edge by edge as they unfold. */
    private void unfold(Draw d, Vec3 g, float t, float dur, double S, int rgbA, int rgbB) {
        if (t < 0 || t > dur + 20) return;
        float fade = 1 - ramp(t, dur, dur + 20);
        Vec3 view = d.cam.subtract(g).normalize();
        Vec3[] uv = Draw.basis(view);
        for (int frame = 0; frame < 2; frame++) {
        double size = S * (frame == 0 ? 1 : 0.72);
        double turn = frame == 0 ? 0 : 0.785; // the inner frame is turned against the outer one
        // The outer frame unfolds over 0–0.6·dur and the inner one over 0.25–0.85·dur.
        float u = smooth(ramp(t, frame * dur * 0.25f, dur * (0.6f + frame * 0.25f)));
        if (u <= 0) continue;
        Vec3 x = rotate(uv[0], view, turn).scale(size), y = rotate(uv[1], view, turn).scale(size);
        Vec3[] corner = { g.add(x).add(y), g.subtract(x).add(y), g.subtract(x).subtract(y), g.add(x).subtract(y) };
        int m = Quality.count(16); // unfolds along the edges
        for (int k = 0; k < 4; k++) {
            Vec3 from = corner[k], to = corner[(k + 1) % 4];
            for (int j = 0; j <= m; j++) {
                double f = j / (double) m;
                // All four edges grow together up to the fraction u.
                if (f > u) break;
                Vec3 p = from.add(to.subtract(from).scale(f));
                block(d, p.x, p.y, p.z, size * 0.05, (j + k) % 2 == 0 ? rgbA : rgbB, 0.95f * fade);
            }
            cubeAt(d, from, size * 0.09 * u, 0xFFFFFF, fade);
        }
        } // frames
        glow(d, g, S * 0.9 * smooth(ramp(t, dur * 0.5f, dur)), rgbA, 0.5f * fade);
    }

    /** Voxel blocks bursting upward and outward from a center, with glows. */
    private void blockBurst(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
        if (t < 0 || t > dur) return;
        double f = t / dur;
        // The square root makes the burst expand fast at first and then slow down.
        double r = maxR * Math.sqrt(f);
        float a = (float) (1 - f);
        int res = 4;
        float[] v = voxels(10, res);
        double size = Math.max(0.5, r / res * 0.28);
        glow(d, c, r * 0.7, rgb, a * 0.5f);
        glow(d, c, r * 0.25, 0xFFFFFF, a * 0.6f);
        for (int i = 0; i < v.length / 3; i++) {
            // Only even indices that pass the quality filter are drawn.
            if (!Quality.keep(i) || i % 2 == 1) continue;
            // Taking the absolute value keeps every block above the centre.
            block(d, c.x + v[i * 3] * r, c.y + Math.abs(v[i * 3 + 1]) * r * 0.9, c.z + v[i * 3 + 2] * r,
                    size * (1 - 0.5 * f), i % 6 == 0 ? 0xFFFFFF : rgb, a * 0.4f);
        }
    }

    /** Solid bodies: planets, holes, sun and moon with streaks and floating blocks, debris and rubble. */
    private void solids(Draw d, float time) {
        // planets while their window is open
        for (int i = 0; i < 15; i++) {
            int start = MultiverseLayouts.planet(i);
            // A planet is shown only strictly inside its 48-tick window.
            float f = ramp(time, start - 4, start + 44);
            if (f <= 0 || f >= 1) continue;
            Vec3 p = planetAt(i, time);
            // The planet grows to full size over the first 10 ticks of its window.
            double size = MultiverseLayouts.planetSize(seed, i) * power * smooth(ramp(time, start - 4, start + 6));
            Planets.globe(d, (i * 3 + 1) % 8, p, size, Draw.UP, time * 0.05 + i, light, time, Planets.detail(d, p, size));
        }

        // the holes as turned boxes; during a solo shot only the last one is drawn
        for (int i = 0; i <= 6; i++) {
            double rh = holeR(i, time);
            if (rh <= 0.05) continue;
            if (i < 6 && soloShot(time)) continue;
            Vec3 c = holeAt(i);
            double a = bandTurn(time, 0, i);
            double s = rh * 0.72;
            double ca = Math.cos(a), sa = Math.sin(a);
            d.box(c, new Vec3(ca * s, 0, sa * s), new Vec3(0, s, 0), new Vec3(-sa * s, 0, ca * s), 0, light);
        }
        if (time >= 1430 && time < 1600) {
            // This fades in over ticks 1430–1440 and out over 1580–1600.
            float on = ramp(time, 1430, 1440) * (1 - ramp(time, 1580, 1600));
            double a = MultiverseLayouts.sunAngle(time);
            // The moon is always opposite the sun on the arc.
            Vec3 sun = arc(a), moon = arc(a + Math.PI);
            // Bodies are drawn only while they are above 30 below the target.
            if (sun.y > target.y - 30) Planets.globe(d, 8, sun, 26f * power * on, Draw.UP, time * 0.08, light, time, 24);
            if (moon.y > target.y - 30) Planets.body(d, "moon", moon, 18f * power * on * 0.8, d.cam.subtract(moon), Draw.UP, d.cam.subtract(moon).normalize());
            // streaks drifting across the sky, stretched by the sun's speed
            double speed = MultiverseLayouts.sunAngle(time + 1) - a;
            int n = Quality.count(22);
            Vec3 wind = side.scale(-1);
            for (int i = 0; i < n; i++) {
                double L = 640f * power;
                // Offsets scroll with the sun angle and wrap every L, so a streak leaving one side
                // comes back on the other.
                double x = (MultiverseLayouts.hash(seed, 163, i) * L + a * 260 * power) % L - L / 2;
                Vec3 p = target.add(wind.scale(x)).add(dh.scale((MultiverseLayouts.hash(seed, 164, i) - 0.2) * 320 * power))
                        .add(0, (95 + 25 * MultiverseLayouts.hash(seed, 165, i)) * power, 0);
                double len = (8 + 12 * MultiverseLayouts.hash(seed, 166, i)) * power * (1 + speed * 8);
                d.box(p, wind.scale(len), new Vec3(0, 1.5 * power * on, 0), dh.scale(6f * power),
                        0xF4F8FF, d.cam.subtract(p).normalize().add(0, 0.5, 0).normalize());
            }
            // blocks lifting off the ground in a repeating 24-tick cycle
            int m = Quality.count(90);
            for (int i = 0; i < m; i++) {
                // The golden angle in radians spreads the blocks around the target without lining
                // them up in spokes.
                double ang = i * 2.39996;
                double rr = (10 + MultiverseLayouts.hash(seed, 100, i) * 170) * power;
                double x = target.x + Math.cos(ang) * rr, z = target.z + Math.sin(ang) * rr;
                // The double modulo keeps bt in [0, 24) even before tick 1430, where the plain
                // remainder would be negative.
                float bt = (((time - 1430f - (float) MultiverseLayouts.hash(seed, 104, i) * 2) % 24) + 24) % 24;
                // Each block rises over 10 ticks with an ease-out, drops over 3 and rests for the
                // remaining 11 ticks of the cycle; at bt = 5 the lift is 0.75.
                double lift = bt < 10 ? 1 - Math.pow(1 - bt / 10f, 2) : Math.max(0, 1 - (bt - 10) / 3.0);
                x += Math.sin(time * 1.9 + i) * 1.2 * power * lift;
                z += Math.cos(time * 2.3 + i * 1.3) * 1.2 * power * lift;
                double y = ground(x, z, target.y) + 1 + (14 + 46 * MultiverseLayouts.hash(seed, 101, i)) * power * lift * on;
                double s = (1.6 + 2.4 * MultiverseLayouts.hash(seed, 102, i)) * power;
                Vec3 ax = new Vec3(MultiverseLayouts.hash(seed, 103, i) - 0.5, 1, 0.3).normalize();
                double tu = time * 0.2 + i;
                d.box(new Vec3(x, y, z), rotate(new Vec3(s, 0, 0), ax, tu), rotate(new Vec3(0, s, 0), ax, tu), rotate(new Vec3(0, 0, s), ax, tu),
                        i % 3 == 0 ? 0x7A5A3A : i % 3 == 1 ? 0x5A9A3A : 0x8A8A8A, light);
            }
        }
        debris(d, time);
        // rubble at three moments
        Sky.rubble(d, target, time - type.impactTick, 90, 70, 200f * power, 1.8 * power, new int[] { 0x3A8CFF, 0x6AB8FF, 0xB4E8FF, 0x2A3A6A }, light, seed + 3);
        Sky.rubble(d, target, time - 440, 110, 90, 300f * power, 2.4 * power, earth(), light, seed + 4);
        Sky.rubble(d, target, time - 1366, 100, 70, 260f * power, 2f * power, earth(), light, seed + 5);
    }
}
