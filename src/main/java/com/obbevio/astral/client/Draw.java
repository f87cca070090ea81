/*
 * Turns shape calls (tubes, spheres, lit grids, boxes, Placer-driven meshes, textured quads and
 * effects) into flat vertex records for the SubmitNodeCollector. Coloured vertices go through v,
 * textured ones through tv and block-atlas ones through blockVertex. Each of these applies the
 * pushScale pivot scaling and the cam offset, then writes into the buffer opened by the matching
 * begin call, so a shape must be drawn inside the right open batch. Lit shapes call shade, which
 * leaves its colour in shadeR/G/B for the very next vertex write. Rock, ball, puff and ovoid share
 * grow-only scratch arrays that litGrid emits, while shadow, portal and globe open or submit their
 * own batches.
 */
package com.obbevio.astral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.Random;
import java.util.function.DoubleFunction;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Immediate-style geometry builder. Vertices are collected camera-relative into float buffers between
 * begin/end (or beginTex/endTex, beginBlocks/endBlocks) and submitted as one custom geometry command each.
 */
public final class Draw {

    /**
     * Blend choice for coloured batches; begin stores it and end passes it to
     * AstralRenderTypes.color, while textured and block batches never read it.
     */
    public enum Mode { ADD, ALPHA, SOLID }

    /** Where to put one piece: maps mesh-local points and normals into the world. */
    public interface Placer {
        /**
         * Maps a mesh-local position to world space; the placers below apply their scale here and
         * not in normal.
         */
        Vec3 point(Vec3 local);
        /**
         * Also receives the local point so a path-following placer can pick the frame at that
         * point; triangles normalizes whatever this returns.
         */
        Vec3 normal(Vec3 local, Vec3 n);
    }

    /**
     * World up, used as basis's reference axis and as the facing of shadow's discs.
     */
    public static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * Camera position in world space; subtracted from every stored vertex, used by shade for the
     * view direction and passed to Quality.segs for detail choices.
     */
    public final Vec3 cam;
    private final SubmitNodeCollector collector;
    private final PoseStack pose;
    /**
     * Submission order handed to collector.order; every submitted batch takes the current value
     * and increments it, so later batches get higher numbers.
     */
    private int order = 4000;

    /**
     * Null until begin and again after end; v writes into it, so a coloured shape drawn outside
     * begin/end throws a NullPointerException.
     */
    private FloatArrayList buf; // [x y z r g b a]*
    private Mode mode;
    private boolean depthTest;
    /**
     * Read only while scale differs from 1.0; popScale leaves it set.
     */
    private Vec3 pivot;

    public Draw(SubmitNodeCollector collector, PoseStack pose, Vec3 cam) {
        this.collector = collector;
        this.pose = pose;
        this.cam = cam;
    }

    /**
     * Starts a fresh coloured buffer, dropping any vertices left by a begin that was never ended;
     * 4096 floats is only the initial capacity, about 585 seven-float vertices.
     */
    public void begin(Mode mode, boolean depthTest) {
        this.mode = mode;
        this.depthTest = depthTest;
        this.buf = new FloatArrayList(4096);
    }

    public void end() {
        // Copies the vertices out and nulls buf before submitting, so the lambda captures a fixed
        // array and later vertex writes cannot touch it.
        float[] data = buf.toFloatArray();
        buf = null;
        // An empty batch submits nothing and consumes no order number, but BlockDebris.flush below
        // still runs.
        if (data.length > 0) {
            // Each seven-float record becomes one vertex with position and RGBA colour; the shape
            // methods here emit these in groups of four, one group per quad.
            collector.order(order++).submitCustomGeometry(pose, AstralRenderTypes.color(mode, depthTest), (p, vc) -> {
                for (int i = 0; i < data.length; i += 7) {
                    vc.addVertex(p, data[i], data[i + 1], data[i + 2]).setColor(data[i + 3], data[i + 4], data[i + 5], data[i + 6]);
                }
            });
        }

        // Runs on every end, including empty ones, and receives this Draw.
        BlockDebris.flush(this);
    }

    /**
     * Uniform scale about pivot applied by v, tv and blockVertex; exactly 1.0 means off, and the
     * equality test lets those helpers skip the arithmetic.
     */
    private double scale = 1.0;

    /** Shrink/grow everything drawn after this toward/away from a pivot. */
    public void pushScale(Vec3 pivot, double scale) { this.pivot = pivot; this.scale = scale; }
    /**
     * Restores only the scale, so pushes do not nest: a second pushScale overwrites the first and
     * a single popScale ends both.
     */
    public void popScale() { this.scale = 1.0; }

    private void v(Vec3 p, float r, float g, float b, float a) {
        v(p.x, p.y, p.z, r, g, b, a);
    }

    /**
     * Every coloured vertex passes through here. Example: pivot (0,0,0) and scale 0.5 turn (4,2,0)
     * into (2,1,0); with cam at (1,0,0) the stored position is (1,1,0). The camera is subtracted
     * in double before the float cast, which keeps precision far from the world origin.
     */
    private void v(double x, double y, double z, float r, float g, float b, float a) {
        if (scale != 1.0) {
            x = pivot.x + (x - pivot.x) * scale;
            y = pivot.y + (y - pivot.y) * scale;
            z = pivot.z + (z - pivot.z) * scale;
        }

        buf.add((float) (x - cam.x));
        buf.add((float) (y - cam.y));
        buf.add((float) (z - cam.z));
        buf.add(r); buf.add(g); buf.add(b); buf.add(a);
    }

    /** Emit one vertex in absolute world coordinates. */
    public void vertex(double x, double y, double z, float r, float g, float b, float a) {
        v(x, y, z, r, g, b, a);
    }

    /**
     * Unpack 0xRRGGBB into 0..1 channels and ignore bits above 23; for 0xFF8000 red is 1.0, green
     * 128/255 ≈ 0.502 and blue 0.
     */
    private static float red(int rgb) { return ((rgb >> 16) & 0xFF) / 255f; }
    private static float green(int rgb) { return ((rgb >> 8) & 0xFF) / 255f; }
    private static float blue(int rgb) { return (rgb & 0xFF) / 255f; }

    // ---- primitives -----------------------------------------------------

    public void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, float alphaA, float alphaB, float alphaC, float alphaD) {
        // The four corners share one colour but each keeps its own alpha, so alpha can vary across
        // the quad.
        float r = red(rgb), g = green(rgb), bl = blue(rgb);
        v(a, r, g, bl, alphaA);
        v(b, r, g, bl, alphaB);
        v(c, r, g, bl, alphaC);
        v(d, r, g, bl, alphaD);
    }

    /**
     * Flat shading: every corner gets rgb times light, fully opaque.
     */
    private void quadLit(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb, float light) {
        float r = red(rgb) * light, g = green(rgb) * light, bl = blue(rgb) * light;
        v(a, r, g, bl, 1f);
        v(b, r, g, bl, 1f);
        v(c, r, g, bl, 1f);
        v(d, r, g, bl, 1f);
    }

    /**
     * Returns two unit vectors perpendicular to n and to each other. When n lies within about 23
     * degrees of vertical (|n.y| > 0.92) it crosses with X instead of UP, keeping the cross
     * product away from zero. Example: n = (1,0,0) gives u = n × UP = (0,0,1) and w = n × u =
     * (0,-1,0).
     */
    public static Vec3[] basis(Vec3 n) {
        Vec3 ref = Math.abs(n.y) > 0.92 ? new Vec3(1, 0, 0) : UP;
        Vec3 u = n.cross(ref).normalize();
        Vec3 w = n.cross(u).normalize();
        return new Vec3[] {u, w};
    }

    /**
     * Per-segment trig tables, computed once per resolution and shared read-only. Requests beyond the
     * cache ceiling compute a one-off table instead.
     */
    private static final int TRIG_CACHE_MAX = 1024;
    /**
     * Slot n holds the n+1 entry table for n segments; slots fill lazily on first request and are
     * then reused for every later call with that count.
     */
    private static final double[][] RING_COS = new double[TRIG_CACHE_MAX + 1][];
    private static final double[][] RING_SIN = new double[TRIG_CACHE_MAX + 1][];
    private static final double[][] ARC_COS = new double[TRIG_CACHE_MAX + 1][];
    private static final double[][] ARC_SIN = new double[TRIG_CACHE_MAX + 1][];

    /**
     * Returns n+1 cosine samples over a full turn; the last sample repeats the first, so loops can
     * read index i+1 without wrapping. n = 0 gives one NaN entry, because the angle is 0/0.
     */
    public static double[] ringCos(int n) {
        if (n > TRIG_CACHE_MAX) return ringTable(n, true);
        double[] t = RING_COS[n];
        if (t == null) RING_COS[n] = t = ringTable(n, true);
        return t;
    }

    public static double[] ringSin(int n) {
        if (n > TRIG_CACHE_MAX) return ringTable(n, false);
        double[] t = RING_SIN[n];
        if (t == null) RING_SIN[n] = t = ringTable(n, false);
        return t;
    }

    /**
     * Entry j is at angle 2πj/n; for n = 4 the cosine table is 1, 0, -1, 0, 1 up to rounding.
     */
    private static double[] ringTable(int n, boolean cos) {
        double[] t = new double[n + 1];
        for (int j = 0; j <= n; j++) {
            double ph = Math.PI * 2 * j / n;
            t[j] = cos ? Math.cos(ph) : Math.sin(ph);
        }
        return t;
    }

    /**
     * Half-turn tables for latitude: entry i sits at angle πi/n from the +Y pole, so its cosine is
     * the height and its sine the ring radius.
     */
    public static double[] arcCos(int n) {
        if (n > TRIG_CACHE_MAX) return arcTable(n, true);
        double[] t = ARC_COS[n];
        if (t == null) ARC_COS[n] = t = arcTable(n, true);
        return t;
    }

    public static double[] arcSin(int n) {
        if (n > TRIG_CACHE_MAX) return arcTable(n, false);
        double[] t = ARC_SIN[n];
        if (t == null) ARC_SIN[n] = t = arcTable(n, false);
        return t;
    }

    /**
     * For n = 2 the sine table is 0, 1, 0 and the cosine table is 1, 0, -1 (rounded), running pole
     * to equator to pole.
     */
    private static double[] arcTable(int n, boolean cos) {
        double[] t = new double[n + 1];
        for (int i = 0; i <= n; i++) {
            double th = Math.PI * i / n;
            t[i] = cos ? Math.cos(th) : Math.sin(th);
        }
        return t;
    }

    /** Flat-coloured open tube from a (radius ra, alphaA) to b (radius rb, alphaB). */
    public void tube(Vec3 a, Vec3 b, double ra, double rb, int sides, int rgb, float alphaA, float alphaB) {
        // An axis with squared length below 1e-8 draws nothing, because basis needs a direction.
        Vec3 axis = b.subtract(a);
        if (axis.lengthSqr() < 1e-8) return;
        Vec3[] uv = basis(axis.normalize());
        // The side count is settled before the tables are fetched, so the table length matches the
        // count the loop walks.
        sides = Quality.segs(sides, 4);
        double[] cs = ringCos(sides);
        double[] sn = ringSin(sides);
        Vec3 u = uv[0], w = uv[1];

        float r = red(rgb), g = green(rgb), bl = blue(rgb);
        // Previous ring points. The first pass only seeds them, and each later pass emits the quad
        // between the previous and current angle, so sides+1 samples produce sides quads.
        double pax = 0, pay = 0, paz = 0, pbx = 0, pby = 0, pbz = 0;
        for (int i = 0; i <= sides; i++) {
            double ox = u.x * cs[i] + w.x * sn[i];
            double oy = u.y * cs[i] + w.y * sn[i];
            double oz = u.z * cs[i] + w.z * sn[i];
            // The same offset direction is scaled by each end's radius; rb = 0 collapses end b to
            // a point and gives a cone, as portal uses.
            double ax = a.x + ox * ra, ay = a.y + oy * ra, az = a.z + oz * ra;
            double bx = b.x + ox * rb, by = b.y + oy * rb, bz = b.z + oz * rb;
            if (i > 0) {
                v(pax, pay, paz, r, g, bl, alphaA);
                v(ax, ay, az, r, g, bl, alphaA);
                v(bx, by, bz, r, g, bl, alphaB);
                v(pbx, pby, pbz, r, g, bl, alphaB);
            }
            pax = ax; pay = ay; paz = az;
            pbx = bx; pby = by; pbz = bz;
        }
    }

    /** A beam: nested tubes, a soft coloured halo around a white core. */
    public void beam(Vec3 a, Vec3 b, double r, int rgb, float alpha) {
        // Six coaxial tubes run from widest and faintest to a narrow, nearly opaque white core;
        // with alpha 1 the coloured layers get 0.07, 0.16, 0.26 and 0.4, then the white ones 0.55
        // and 0.95. The layers overlap, so the result depends on the open batch's blend mode.
        tube(a, b, r * 1.35, r * 1.35, 32, rgb, alpha * 0.07f, alpha * 0.07f);
        tube(a, b, r, r, 32, rgb, alpha * 0.16f, alpha * 0.16f);
        tube(a, b, r * 0.8, r * 0.8, 32, rgb, alpha * 0.26f, alpha * 0.26f);
        tube(a, b, r * 0.6, r * 0.6, 28, rgb, alpha * 0.4f, alpha * 0.4f);
        tube(a, b, r * 0.42, r * 0.42, 24, 0xFFFFFF, alpha * 0.55f, alpha * 0.55f);
        tube(a, b, r * 0.26, r * 0.26, 24, 0xFFFFFF, alpha * 0.95f, alpha * 0.95f);
    }

    /**
     * Unit point at latitude step i of lat (+Y at i = 0, -Y at i = lat) and longitude step j of
     * lon; only globe calls it, once per corner, instead of using the cached tables.
     */
    private static Vec3 onSphere(int i, int lat, int j, int lon) {
        double th = Math.PI * i / lat;
        double ph = Math.PI * 2 * j / lon;
        double s = Math.sin(th);
        return new Vec3(s * Math.cos(ph), Math.cos(th), s * Math.sin(ph));
    }

    /** Flat-coloured sphere. */
    public void sphere(Vec3 c, double r, int rgb, float alpha) {
        // Both resolutions come from Quality.segs with camera, centre and radius, and the tables
        // are fetched at exactly those sizes.
        int lat = Quality.segs(20, 6, cam, c, r);
        int lon = Quality.segs(32, 8, cam, c, r);
        double[] st = arcSin(lat), ct = arcCos(lat);
        double[] cp = ringCos(lon);
        double[] sp = ringSin(lon);
        float cr = red(rgb), cg = green(rgb), cb = blue(rgb);
        // Each cell emits corners (i,j), (i,j+1), (i+1,j+1), (i+1,j); the extra last entry in
        // every table supplies i+1 and j+1 without wrapping.
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                sv(c, r, st[i], ct[i], cp[j], sp[j], cr, cg, cb, alpha);
                sv(c, r, st[i], ct[i], cp[j + 1], sp[j + 1], cr, cg, cb, alpha);
                sv(c, r, st[i + 1], ct[i + 1], cp[j + 1], sp[j + 1], cr, cg, cb, alpha);
                sv(c, r, st[i + 1], ct[i + 1], cp[j], sp[j], cr, cg, cb, alpha);
            }
        }
    }

    /** One sphere vertex from table entries. */
    private void sv(Vec3 c, double r, double s, double ct, double cp, double sp, float cr, float cg, float cb, float alpha) {
        // s is the latitude sine (ring radius), ct the latitude cosine (height), and cp and sp the
        // longitude cosine and sine.
        v(c.x + s * cp * r, c.y + ct * r, c.z + s * sp * r, cr, cg, cb, alpha);
    }

    /** Lit vertex: key light from direction l, ambient the share of the unlit fill, tint scaling the result. */
    private void lit(Vec3 p, Vec3 n, int rgb, Vec3 l, float ambient, float tint) {
        lit(p.x, p.y, p.z, n.x, n.y, n.z, rgb, l, ambient, tint);
    }

    /**
     * shade must run right before v reads shadeR/G/B, because the next shade call overwrites them.
     */
    private void lit(double px, double py, double pz, double nx, double ny, double nz, int rgb, Vec3 l, float ambient, float tint) {
        shade(px, py, pz, nx, ny, nz, rgb, l, ambient, tint);
        v(px, py, pz, shadeR, shadeG, shadeB, 1f);
    }

    /** shade()'s answer, read by whoever paints the vertex. */
    private float shadeR, shadeG, shadeB;

    /** Wrapped diffuse with an upward fill, a faint specular highlight and a rim term. */
    private void shade(double px, double py, double pz, double nx, double ny, double nz, int rgb, Vec3 l, float ambient, float tint) {
        // d is the cosine between the normal and the light direction l, with both treated as unit
        // vectors. wrap = max(0, 0.75d + 0.25), so a surface edge-on to the light (d = 0) still
        // gets 0.25, and light reaches zero only at d = -1/3.
        double d = nx * l.x + ny * l.y + nz * l.z;
        double wrap = Math.max(0.0, d * 0.75 + 0.25);
        // Fill runs from 0.1 for a downward normal to 1.0 for an upward one.
        double fill = 0.55 + 0.45 * ny;

        double vx = cam.x - px, vy = cam.y - py, vz = cam.z - pz;
        double dist = Math.sqrt(vx * vx + vy * vy + vz * vz);
        double spec = 0, rim = 0;
        // With the camera within 1e-4 of the point the view vector is undefined, so spec and rim
        // stay 0.
        if (dist > 1e-4) {
            double inv = 1.0 / dist;
            vx *= inv; vy *= inv; vz *= inv;
            // Half vector between the light and the view direction; dividing by its length hl
            // makes sd the cosine between it and the normal.
            double hx = l.x + vx, hy = l.y + vy, hz = l.z + vz;
            double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
            double sd = hl > 1e-4 ? (nx * hx + ny * hy + nz * hz) / hl : 0;
            if (sd > 0) {
                // Repeated squaring makes s16·s8·s4·s2 equal sd to the 30th power, a tight
                // highlight; sd = 0.98 gives about 0.545, which is then scaled by 0.3 and by
                // max(0, d + 0.2).
                double s2 = sd * sd, s4 = s2 * s2, s8 = s4 * s4, s16 = s8 * s8;
                spec = s16 * s8 * s4 * s2 * 0.3 * Math.max(0, d + 0.2);
            }
            // rr is 1 minus the clamped normal-to-view cosine, so surfaces seen edge-on approach
            // 1; cubing it and scaling by 0.16 caps rim at 0.16, and rr = 0.5 gives 0.02.
            double rr = 1.0 - Math.max(0, Math.min(1, nx * vx + ny * vy + nz * vz));
            rim = rr * rr * rr * 0.16;
        }

        // k blends fill and wrap by ambient, then scales the result by tint; ambient 0.3, fill 1
        // and wrap 0.25 give k = 0.3 + 0.175 = 0.475 before tint.
        double k = (ambient * fill + (1f - ambient) * wrap) * tint;
        // Specular adds equally to every channel, while rim is weighted 0.7, 0.85 and 1.0 across
        // R, G and B; each channel is capped at 1.
        shadeR = (float) Math.min(1.0, red(rgb) * k + spec + rim * 0.7);
        shadeG = (float) Math.min(1.0, green(rgb) * k + spec + rim * 0.85);
        shadeB = (float) Math.min(1.0, blue(rgb) * k + spec + rim * 1.0);
    }

    // ---- grid family: one shared lit grid behind rock/ball/puff/ovoid -----------

    private double[] rockP = new double[0]; // x y z per grid point
    private double[] rockN = new double[0]; // unit normal per grid point
    private float[] rockT = new float[0];   // tint per grid point
    /**
     * Per-point shaded colour; litGrid's first pass writes it and rv reads it.
     */
    private float[] rockC = new float[0];   // r g b

    /**
     * Builds a (lat+1)×(lon+1) grid on a sphere whose radius is pushed in and out by lump times a
     * sum of three sines, turns it by spin about Y, then hands it to litGrid. The same seed, lump
     * and spin give the same shape each frame.
     */
    public void rock(Vec3 c, double r, int rgb, Vec3 l, float ambient, double lump, long seed, double spin) {
        // Detail is chosen from the largest radius the surface can reach: the sine sum spans at
        // most ±1 (0.5 + 0.3 + 0.2), so points stay within r(1 + |lump|).
        double reach = r * (1.0 + Math.abs(lump));
        int lat = Quality.segs(30, 8, cam, c, reach);
        int lon = Quality.segs(44, 10, cam, c, reach);
        // Grid stride: point j of latitude ring i sits at index i·row + j, and the seam column j =
        // lon repeats the position of j = 0.
        int row = lon + 1;
        // Ensure capacity before taking the local references below, because grid may replace the
        // arrays.
        grid(lat, lon);
        double[] pts = rockP, nrm = rockN;
        float[] tint = rockT;

        double[] st = arcSin(lat), ct = arcCos(lat);
        double[] cp = ringCos(lon);
        double[] sp = ringSin(lon);
        double cs = Math.cos(spin), sn = Math.sin(spin);
        // Seed folded into a phase: 1234 gives 234 × 0.01 = 2.34, and a negative seed gives a
        // negative remainder that still serves as a phase.
        double s1 = (seed % 1000L) * 0.01;

        for (int i = 0; i <= lat; i++) {
            for (int j = 0; j <= lon; j++) {
                // The bump and tint patterns are sampled on this unspun direction, so spin turns
                // the pattern together with the surface.
                double nx = st[i] * cp[j], ny = ct[i], nz = st[i] * sp[j];
                double bump = lump == 0 ? 0
                    : 0.5 * Math.sin((nx * 3.1 + ny * 1.7 + nz * 2.3) * 2.0 + s1)
                        + 0.3 * Math.sin((-nx * 2.2 + ny * 4.1 + nz * 1.3) * 3.0 + s1 * 1.7)
                        + 0.2 * Math.sin((nx * 5.3 - ny * 3.7 + nz * 4.9) * 3.0 + s1 * 2.3);
                // spin the sample direction about Y
                double rx = nx * cs - nz * sn, ry = ny, rz = nx * sn + nz * cs;
                // The stored normal stays the unperturbed sphere direction even where lump moves
                // the point, so shading stays smooth over the bumps.
                double rr = r * (1.0 + lump * bump);
                int k = i * row + j;
                pts[k * 3] = c.x + rx * rr;
                pts[k * 3 + 1] = c.y + ry * rr;
                pts[k * 3 + 2] = c.z + rz * rr;
                nrm[k * 3] = rx; nrm[k * 3 + 1] = ry; nrm[k * 3 + 2] = rz;
                // Lumpy rocks get a per-point tint between 0.68 and 1.0; smooth ones use 1.
                tint[k] = lump == 0 ? 1f
                    : 0.84f + 0.16f * (float) Math.sin((nx * 7.3 + ny * 9.1 - nz * 6.7) * 2.0 + s1);
            }
        }
        litGrid(lat, lon, rgb, l, ambient);
    }

    /** Grow-only scratch for the shared grid, reused every frame. */
    private void grid(int lat, int lon) {
        // All four arrays are reallocated together only when the tint array is too short, so they
        // keep a 3:3:1:3 length ratio; larger arrays stay in place and their unused tail is
        // ignored.
        int n = (lat + 1) * (lon + 1);
        if (rockT.length < n) {
            rockP = new double[n * 3];
            rockN = new double[n * 3];
            rockT = new float[n];
            rockC = new float[n * 3];
        }
    }

    /** Shades every grid point once, then emits the grid's quads. */
    private void litGrid(int lat, int lon, int rgb, Vec3 l, float ambient) {
        // Expects the caller to have filled rockP, rockN and rockT for the first (lat+1)(lon+1)
        // points with stride lon+1.
        int row = lon + 1;
        int n = (lat + 1) * row;
        double[] pts = rockP, nrm = rockN;
        float[] col = rockC, tint = rockT;
        // Each shared point is shaded once and its colour reused by up to four quads, instead of
        // shading every quad corner separately.
        for (int k = 0; k < n; k++) {
            shade(pts[k * 3], pts[k * 3 + 1], pts[k * 3 + 2], nrm[k * 3], nrm[k * 3 + 1], nrm[k * 3 + 2], rgb, l, ambient, tint[k]);
            col[k * 3] = shadeR;
            col[k * 3 + 1] = shadeG;
            col[k * 3 + 2] = shadeB;
        }
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                // Quad corners a = (i,j), b = (i,j+1), e = (i+1,j+1), f = (i+1,j), in the same
                // order as sphere; with lon = 10 the row is 11, so cell (0,0) uses points 0, 1, 12
                // and 11.
                int a = i * row + j, b = a + 1, e = a + row + 1, f = a + row;
                rv(a); rv(b); rv(e); rv(f);
            }
        }
    }

    /** One grid vertex straight from the scratch arrays. */
    private void rv(int k) {
        // Alpha is fixed at 1, so grid shapes carry opaque vertex colours.
        v(rockP[k * 3], rockP[k * 3 + 1], rockP[k * 3 + 2], rockC[k * 3], rockC[k * 3 + 1], rockC[k * 3 + 2], 1f);
    }

    /** A small smooth lit ball on the shared grid; nothing is drawn for r up to 0.01. */
    public void puff(Vec3 c, double r, int rgb, Vec3 l, float ambient) {
        // A radius of 0.01 or less draws nothing. The grid is filled through put and shaded by
        // litGrid, like rock without bumps or tint.
        if (r <= 0.01) return;
        int lat = Quality.segs(9, 4, cam, c, r);
        int lon = Quality.segs(14, 6, cam, c, r);
        double[] st = arcSin(lat), ct = arcCos(lat);
        double[] cp = ringCos(lon);
        double[] sp = ringSin(lon);
        grid(lat, lon);
        // k counts 0 to (lat+1)(lon+1)-1 in row-major order, which equals i·(lon+1) + j as litGrid
        // expects.
        int k = 0;
        for (int i = 0; i <= lat; i++) {
            for (int j = 0; j <= lon; j++, k++) {
                double nx = st[i] * cp[j], ny = ct[i], nz = st[i] * sp[j];
                put(k, c.x + nx * r, c.y + ny * r, c.z + nz * r, nx, ny, nz);
            }
        }
        litGrid(lat, lon, rgb, l, ambient);
    }

    /** Fill one grid point with caller-supplied geometry and unit tint. */
    private void put(int k, double px, double py, double pz, double nx, double ny, double nz) {
        rockP[k * 3] = px;
        rockP[k * 3 + 1] = py;
        rockP[k * 3 + 2] = pz;
        rockN[k * 3] = nx;
        rockN[k * 3 + 1] = ny;
        rockN[k * 3 + 2] = nz;
        rockT[k] = 1f;
    }

    /** A lit ellipsoid with semi-axes ax, ay, az about c. */
    public void ovoid(Vec3 c, Vec3 ax, Vec3 ay, Vec3 az, int rgb, Vec3 l, float ambient) {
        // Any axis shorter than 1e-6 draws nothing, since the normals divide by every axis length.
        double lx = ax.length(), ly = ay.length(), lz = az.length();
        if (lx < 1e-6 || ly < 1e-6 || lz < 1e-6) return; // degenerate axes
        double reach = Math.max(lx, Math.max(ly, lz));
        int lat = Quality.segs(16, 6, cam, c, reach), lon = Quality.segs(24, 8, cam, c, reach);
        double[] st = arcSin(lat), ct = arcCos(lat);
        double[] cp = ringCos(lon);
        double[] sp = ringSin(lon);
        // Unit directions of the three axes, called u, w and q below, used to build the normals.
        double ix = 1.0 / lx, iy = 1.0 / ly, iz = 1.0 / lz;
        double ux = ax.x * ix, uy = ax.y * ix, uz = ax.z * ix;
        double wx = ay.x * iy, wy = ay.y * iy, wz = ay.z * iy;
        double qx = az.x * iz, qy = az.y * iz, qz = az.z * iz;
        grid(lat, lon);
        int k = 0;
        for (int i = 0; i <= lat; i++) {
            for (int j = 0; j <= lon; j++, k++) {
                double nx = st[i] * cp[j], ny = ct[i], nz = st[i] * sp[j];
                // The point maps the unit-sphere sample through the axis vectors: p = c + ax·nx +
                // ay·ny + az·nz.
                double px = c.x + ax.x * nx + ay.x * ny + az.x * nz;
                double py = c.y + ax.y * nx + ay.y * ny + az.y * nz;
                double pz = c.z + ax.z * nx + ay.z * ny + az.z * nz;
                // The normal sums each unit axis times the sample component divided by that axis
                // length. For axes (2,0,0), (0,1,0), (0,0,1) and sample (0.6,0.8,0) the point is
                // (1.2,0.8,0) and the normal (0.3,0.8,0), normalized to about (0.35,0.94,0).
                double fx = nx / lx, fy = ny / ly, fz = nz / lz;
                double mx = ux * fx + wx * fy + qx * fz;
                double my = uy * fx + wy * fy + qy * fz;
                double mz = uz * fx + wz * fy + qz * fz;
                double ml = Math.sqrt(mx * mx + my * my + mz * mz);
                // A near-zero normal is stored as zero instead of being divided by a tiny length.
                if (ml < 1e-4) {
                    mx = 0;
                    my = 0;
                    mz = 0;
                } else {
                    mx /= ml;
                    my /= ml;
                    mz /= ml;
                }
                put(k, px, py, pz, mx, my, mz);
            }
        }
        litGrid(lat, lon, rgb, l, ambient);
    }

    /** Lit open shell from a (radius ra, colour rgbA) to b (radius rb, colour rgbB). */
    public void shell(Vec3 a, Vec3 b, double ra, double rb, int rgbA, int rgbB, Vec3 l, float ambient) {
        // Unlike tube, colour changes along the axis and each vertex is lit with its radial
        // normal; that normal stays radial even when ra and rb differ.
        Vec3 axis = b.subtract(a);
        if (axis.lengthSqr() < 1e-8) return;
        Vec3[] uv = basis(axis.normalize());
        int sides = Quality.segs(32, 10);
        double[] cs = ringCos(sides);
        double[] sn = ringSin(sides);
        Vec3 u = uv[0], w = uv[1];
        // Reads cs[i+1] and sn[i+1] at i = sides - 1, relying on the tables' closing entry.
        for (int i = 0; i < sides; i++) {
            double n0x = u.x * cs[i] + w.x * sn[i], n0y = u.y * cs[i] + w.y * sn[i], n0z = u.z * cs[i] + w.z * sn[i];
            double n1x = u.x * cs[i + 1] + w.x * sn[i + 1], n1y = u.y * cs[i + 1] + w.y * sn[i + 1], n1z = u.z * cs[i + 1] + w.z * sn[i + 1];
            // quad a/a/b/b with analytic normals per edge
            lit(a.x + n0x * ra, a.y + n0y * ra, a.z + n0z * ra, n0x, n0y, n0z, rgbA, l, ambient, 1f);
            lit(a.x + n1x * ra, a.y + n1y * ra, a.z + n1z * ra, n1x, n1y, n1z, rgbA, l, ambient, 1f);
            lit(b.x + n1x * rb, b.y + n1y * rb, b.z + n1z * rb, n1x, n1y, n1z, rgbB, l, ambient, 1f);
            lit(b.x + n0x * rb, b.y + n0y * rb, b.z + n0z * rb, n0x, n0y, n0z, rgbB, l, ambient, 1f);
        }
    }

    /** Soft dark blotch just above a ground point, drawn as its own alpha batch. */
    public void shadow(Vec3 groundPoint, double r, float alpha) {
        // A radius under 0.1 or an alpha under 0.01 draws nothing and opens no batch.
        if (r < 0.1 || alpha < 0.01f) return;
        // Opens and ends its own ALPHA batch, so it must be called outside begin/end: begin would
        // replace the caller's open buffer, and end would leave buf null for the caller's next
        // vertices.
        begin(Mode.ALPHA, true);
        // Lifted 0.12 above the ground point; two discs fading to zero stack so the middle is
        // darker, and with alpha 0.5 the centre gets 0.5 from the outer disc plus 0.3 from the
        // inner one.
        disc(groundPoint.add(0, 0.12, 0), UP, 0, r, 0x000000, alpha, 0f);
        disc(groundPoint.add(0, 0.12, 0), UP, 0, r * 0.6, 0x000000, alpha * 0.6f, 0f);
        end();
    }

    /** Small studs on a ring around an axis. */
    public void rivets(Vec3 c, Vec3 axis, double ring, int count, double size, int rgb, Vec3 lightDir) {
        // Places count studs evenly on a circle of radius ring around c, each drawn by puff with
        // radius size and ambient 0.35; a count of zero or less draws none.
        Vec3[] uv = basis(axis.normalize());
        for (int i = 0; i < count; i++) {
            double a = Math.PI * 2 * i / count;
            puff(c.add(uv[0].scale(Math.cos(a) * ring)).add(uv[1].scale(Math.sin(a) * ring)), size, rgb, lightDir, 0.35f);
        }
    }

    /** Lit torus about an axis through c. */
    public void torus(Vec3 c, Vec3 axis, double ring, double tube, int rgb, Vec3 l, float ambient) {
        // Both resolutions are chosen from the outer reach, ring + tube.
        int segs = Quality.segs(40, 12, cam, c, ring + tube);
        int sides = Quality.segs(14, 6, cam, c, ring + tube);
        Vec3 a = axis.normalize();
        Vec3[] uv = basis(a);
        double[] cs = ringCos(segs);
        double[] sn = ringSin(segs);
        double[] cf = ringCos(sides);
        double[] sf = ringSin(sides);
        Vec3 u = uv[0], w = uv[1];
        for (int i = 0; i < segs; i++) {
            for (int j = 0; j < sides; j++) {
                for (int k = 0; k < 4; k++) {
                    // k walks the corners (i,j), (i+1,j), (i+1,j+1), (i,j+1): ii steps up at k = 1
                    // and 2, jj at k = 2 and 3.
                    int ii = (k == 0 || k == 3) ? i : i + 1;
                    int jj = k < 2 ? j : j + 1;
                    // o is the radial direction around the main ring. The tube normal tilts o
                    // toward the axis by the tube angle, and the point is c + ring·o +
                    // tube·normal.
                    double ox = u.x * cs[ii] + w.x * sn[ii], oy = u.y * cs[ii] + w.y * sn[ii], oz = u.z * cs[ii] + w.z * sn[ii];
                    double nx = ox * cf[jj] + a.x * sf[jj], ny = oy * cf[jj] + a.y * sf[jj], nz = oz * cf[jj] + a.z * sf[jj];
                    lit(c.x + ox * ring + nx * tube, c.y + oy * ring + ny * tube, c.z + oz * ring + nz * tube,
                        nx, ny, nz, rgb, l, ambient, 1f);
                }
            }
        }
    }

    /** A smooth lit ball: a rock without lumps or spin. */
    public void ball(Vec3 c, double r, int rgb, Vec3 l, float ambient) {
        // lump 0 skips the bump and tint sums, and spin 0 leaves directions unrotated (cos 1, sin
        // 0).
        rock(c, r, rgb, l, ambient, 0, 0L, 0);
    }

    /** Lit closed cylinder (side plus both caps) from a (radius ra) to b (radius rb). */
    public void cyl(Vec3 a, Vec3 b, double ra, double rb, int rgb, Vec3 l) {
        Vec3 axis = b.subtract(a);
        if (axis.lengthSqr() < 1e-8) return;
        Vec3 ax = axis.normalize();
        Vec3 back = ax.scale(-1);
        Vec3[] uv = basis(ax);
        int sides = Quality.segs(32, 10);
        double[] cs = ringCos(sides);
        double[] sn = ringSin(sides);
        Vec3 u = uv[0], w = uv[1];
        // Starting at 1 keeps index i-1 valid. Each step emits three quads: one side quad and one
        // cap triangle at each end.
        for (int i = 1; i <= sides; i++) {
            double ox = u.x * cs[i] + w.x * sn[i], oy = u.y * cs[i] + w.y * sn[i], oz = u.z * cs[i] + w.z * sn[i];
            double qx = u.x * cs[i - 1] + w.x * sn[i - 1], qy = u.y * cs[i - 1] + w.y * sn[i - 1], qz = u.z * cs[i - 1] + w.z * sn[i - 1];
            double pax = a.x + ox * ra, pay = a.y + oy * ra, paz = a.z + oz * ra;
            double pbx = b.x + ox * rb, pby = b.y + oy * rb, pbz = b.z + oz * rb;
            double qax = a.x + qx * ra, qay = a.y + qy * ra, qaz = a.z + qz * ra;
            double qbx = b.x + qx * rb, qby = b.y + qy * rb, qbz = b.z + qz * rb;
            // side
            lit(qax, qay, qaz, qx, qy, qz, rgb, l, 0.3f, 1f);
            lit(pax, pay, paz, ox, oy, oz, rgb, l, 0.3f, 1f);
            lit(pbx, pby, pbz, ox, oy, oz, rgb, l, 0.3f, 1f);
            lit(qbx, qby, qbz, qx, qy, qz, rgb, l, 0.3f, 1f);
            // cap at a, a triangle as a quad with a repeated centre
            lit(a.x, a.y, a.z, back.x, back.y, back.z, rgb, l, 0.3f, 1f);
            lit(a.x, a.y, a.z, back.x, back.y, back.z, rgb, l, 0.3f, 1f);
            // The cap at a takes the reversed axis as its normal and the cap at b takes the axis
            // itself; ambient is fixed at 0.3 on every vertex.
            lit(pax, pay, paz, back.x, back.y, back.z, rgb, l, 0.3f, 1f);
            lit(qax, qay, qaz, back.x, back.y, back.z, rgb, l, 0.3f, 1f);
            // cap at b
            lit(b.x, b.y, b.z, ax.x, ax.y, ax.z, rgb, l, 0.3f, 1f);
            lit(b.x, b.y, b.z, ax.x, ax.y, ax.z, rgb, l, 0.3f, 1f);
            lit(pbx, pby, pbz, ax.x, ax.y, ax.z, rgb, l, 0.3f, 1f);
            lit(qbx, qby, qbz, ax.x, ax.y, ax.z, rgb, l, 0.3f, 1f);
        }
    }

    /** Flat ring facing n between rIn (alpha aIn) and rOut (alpha aOut). */
    public void disc(Vec3 c, Vec3 n, double rIn, double rOut, int rgb, float aIn, float aOut) {
        // Annulus between rIn and rOut with alpha graded from the inner to the outer edge; rIn = 0
        // makes a filled disc whose inner corners meet at the centre.
        int segs = Quality.segs(72, 16, cam, c, rOut);
        // basis normalizes its outputs, so n does not need unit length here.
        Vec3[] uv = basis(n);
        double[] cs = ringCos(segs);
        double[] sn = ringSin(segs);
        Vec3 u = uv[0], w = uv[1];
        float r = red(rgb), g = green(rgb), bl = blue(rgb);
        double pix = 0, piy = 0, piz = 0, pox = 0, poy = 0, poz = 0;
        for (int i = 0; i <= segs; i++) {
            double ox = u.x * cs[i] + w.x * sn[i];
            double oy = u.y * cs[i] + w.y * sn[i];
            double oz = u.z * cs[i] + w.z * sn[i];
            double ix = c.x + ox * rIn, iy = c.y + oy * rIn, iz = c.z + oz * rIn;
            double qx = c.x + ox * rOut, qy = c.y + oy * rOut, qz = c.z + oz * rOut;
            if (i > 0) {
                v(pix, piy, piz, r, g, bl, aIn);
                v(ix, iy, iz, r, g, bl, aIn);
                v(qx, qy, qz, r, g, bl, aOut);
                v(pox, poy, poz, r, g, bl, aOut);
            }
            pix = ix; piy = iy; piz = iz;
            pox = qx; poy = qy; poz = qz;
        }
    }

    /** Coloured grid of rows x cols points (xyz) and colours (rgba); fully transparent quads are skipped. */
    public void grid(double[] pts, float[] rgba, int rows, int cols) {
        // Overloads the private grid(int, int) but draws from caller-owned arrays: pts holds three
        // doubles and rgba four floats per point, row-major with stride cols. Fewer than two rows
        // or columns draws nothing.
        for (int i = 0; i + 1 < rows; i++) {
            for (int j = 0; j + 1 < cols; j++) {
                int a = i * cols + j, b = a + 1, e = a + cols + 1, f = a + cols;
                // A cell is skipped only when all four corner alphas are below 0.004 (just above
                // 1/255); one visible corner keeps the whole quad.
                if (rgba[a * 4 + 3] < 0.004f && rgba[b * 4 + 3] < 0.004f && rgba[e * 4 + 3] < 0.004f
                        && rgba[f * 4 + 3] < 0.004f) {
                    continue;
                }
                gv(pts, rgba, a); gv(pts, rgba, b); gv(pts, rgba, e); gv(pts, rgba, f);
            }
        }
    }

    private void gv(double[] pts, float[] rgba, int k) {
        v(pts[k * 3], pts[k * 3 + 1], pts[k * 3 + 2], rgba[k * 4], rgba[k * 4 + 1], rgba[k * 4 + 2], rgba[k * 4 + 3]);
    }

    /** Camera-facing disc fading out from the centre. */
    public void glow(Vec3 c, double r, int rgb, float alpha) {
        // Faces the camera by using the vector to cam as the normal; a camera within 1e-3 of the
        // centre draws nothing. Alpha falls from alpha at the centre to 0 at r.
        Vec3 n = cam.subtract(c);
        if (n.lengthSqr() < 1e-6) return;
        disc(c, n.normalize(), 0, r, rgb, alpha, 0f);
    }

    /** Lit box about c with half-extent vectors hx, hy, hz. */
    public void box(Vec3 c, Vec3 hx, Vec3 hy, Vec3 hz, int rgb, Vec3 l) {
        // Each face centre sits one half-extent from c, is spanned by the other two half-extents
        // and takes that half-extent as its normal, so the corners land at c ± hx ± hy ± hz.
        face(c.add(hx), hy, hz, hx, rgb, l);
        face(c.subtract(hx), hy, hz, hx.scale(-1), rgb, l);
        face(c.add(hy), hx, hz, hy, rgb, l);
        face(c.subtract(hy), hx, hz, hy.scale(-1), rgb, l);
        face(c.add(hz), hx, hy, hz, rgb, l);
        face(c.subtract(hz), hx, hy, hz.scale(-1), rgb, l);
    }

    /**
     * Corners go -a-b, +a-b, +a+b, -a+b. The normal is normalized here, so callers can pass raw
     * half-extents; ambient is fixed at 0.3.
     */
    private void face(Vec3 c, Vec3 a, Vec3 b, Vec3 normal, int rgb, Vec3 l) {
        Vec3 n = normal.normalize();
        lit(c.subtract(a).subtract(b), n, rgb, l, 0.3f, 1f);
        lit(c.add(a).subtract(b), n, rgb, l, 0.3f, 1f);
        lit(c.add(a).add(b), n, rgb, l, 0.3f, 1f);
        lit(c.subtract(a).add(b), n, rgb, l, 0.3f, 1f);
    }

    /**
     * All four corners share the normalized normal, so shading varies across the quad only through
     * the position-dependent specular and rim terms.
     */
    public void litQuad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 normal, int rgb, Vec3 l) {
        Vec3 n = normal.normalize();
        lit(a, n, rgb, l, 0.3f, 1f);
        lit(b, n, rgb, l, 0.3f, 1f);
        lit(c, n, rgb, l, 0.3f, 1f);
        lit(d, n, rgb, l, 0.3f, 1f);
    }

    /** Unit vector to the right of fwd, falling back to a basis vector when fwd is parallel to up. */
    private static Vec3 side(Vec3 fwd, Vec3 up) {
        // Cross product of fwd and up, e.g. (0,0,1) × (0,1,0) = (-1,0,0); a near-zero result falls
        // back to basis(fwd)[0].
        Vec3 r = fwd.cross(up);
        return r.lengthSqr() < 1e-8 ? basis(fwd)[0] : r.normalize();
    }

    /** Places local x/y/z along right/up/forward at origin, scaled uniformly. */
    public static Placer rigid(Vec3 origin, Vec3 fwd, Vec3 up, double scale) {
        // Builds the frame once: f forward, r = side(f, up), u = r × f, so up only sets the roll
        // and need not be perpendicular to fwd.
        Vec3 f = fwd.normalize();
        Vec3 r = side(f, up);
        Vec3 u = r.cross(f);
        return new Placer() {
            @Override
            public Vec3 point(Vec3 local) {
                // Local (1,0,0) lands at origin + r·scale. Scale applies to points only.
                return origin.add(r.scale(local.x * scale)).add(u.scale(local.y * scale)).add(f.scale(local.z * scale));
            }

            @Override
            public Vec3 normal(Vec3 local, Vec3 n) {
                // Normals turn with the frame but are not scaled.
                return r.scale(n.x).add(u.scale(n.y)).add(f.scale(n.z));
            }
        };
    }

    /**
     * Bends a piece along a path: local z in [-0.5, 0.5] maps to path parameters zStart..zEnd, local x/y
     * sit across the path's frame.
     */
    public static Placer bend(DoubleFunction<Vec3> path, Vec3 upHint, double scale, double zStart, double zEnd) {
        // Central-difference step for the tangent: a thousandth of the parameter span, but at
        // least 1e-6; zStart 0 and zEnd 10 give eps 0.01.
        double eps = Math.max(1e-6, Math.abs(zEnd - zStart) * 0.001);
        return new Placer() {
            // Caches the frame for the last local z, so consecutive vertices with the same z
            // evaluate path only once; this placer keeps state between calls.
            private double lastZ = Double.NaN;
            private Vec3 o, f, r, u;

            private void frame(double z) {
                if (z == lastZ) return;
                lastZ = z;
                // Local z -0.5 maps to zStart and 0.5 to zEnd; z = 0 on a 0..10 span gives t = 5.
                double t = zStart + (z + 0.5) * (zEnd - zStart);
                o = path.apply(t);
                // The tangent comes from sampling path on both sides of t, so each new z calls
                // path three times; a zero difference falls back to +Z.
                Vec3 d = path.apply(t + eps).subtract(path.apply(t - eps));
                f = d.lengthSqr() < 1e-12 ? new Vec3(0, 0, 1) : d.normalize();
                r = side(f, upHint);
                u = r.cross(f);
            }

            @Override
            public Vec3 point(Vec3 local) {
                frame(local.z);
                // Local z is spent choosing the spot on the path, so only x and y offset across
                // the frame; unlike rigid, z adds no forward offset.
                return o.add(r.scale(local.x * scale)).add(u.scale(local.y * scale));
            }

            @Override
            public Vec3 normal(Vec3 local, Vec3 n) {
                frame(local.z);
                // The normal's z component maps onto the tangent f at that point.
                return r.scale(n.x).add(u.scale(n.y)).add(f.scale(n.z));
            }
        };
    }

    /** Rotates local space by angle about an axis through a local pivot before handing it to inner. */
    public static Placer spin(Placer inner, Vec3 pivotLocal, Vec3 axisLocal, double angle) {
        // The axis is normalized and the cosine and sine computed once, then reused by every call.
        Vec3 k = axisLocal.normalize();
        double c = Math.cos(angle), s = Math.sin(angle);
        return new Placer() {
            // Rodrigues' rotation
            private Vec3 rot(Vec3 v) {
                // v·cosθ + (k × v)·sinθ + k(k·v)(1 − cosθ); with k = +Y, θ = 90° and v = (1,0,0)
                // the result is (0,0,-1).
                return v.scale(c).add(k.cross(v).scale(s)).add(k.scale(k.dot(v) * (1.0 - c)));
            }

            private Vec3 turn(Vec3 local) {
                // Rotation is about pivotLocal: shift to the pivot, rotate, shift back.
                return pivotLocal.add(rot(local.subtract(pivotLocal)));
            }

            @Override
            public Vec3 point(Vec3 local) {
                return inner.point(turn(local));
            }

            @Override
            public Vec3 normal(Vec3 local, Vec3 n) {
                // The rotated local point is passed on, so an inner bend picks its frame at the
                // rotated z; the normal is rotated without the pivot shift.
                return inner.normal(turn(local), rot(n));
            }
        };
    }

    /**
     * Draws every index of the mesh.
     */
    public void mesh(Mesh m, Placer placer, int rgb, Vec3 l, float ambient) {
        triangles(m, 0, m.idx.length, placer, rgb, l, ambient);
    }

    public void mesh(Mesh m, String part, Placer placer, int rgb, Vec3 l, float ambient) {
        // When m.part returns null for the name, nothing is drawn.
        Mesh.Part p = m.part(part);
        if (p != null) triangles(m, p.first, p.count, placer, rgb, l, ambient);
    }

    public void mesh(Mesh m, String[] parts, Placer placer, int rgb, Vec3 l, float ambient) {
        // Parts are drawn in array order, each through the single-part overload.
        for (String part : parts) mesh(m, part, placer, rgb, l, ambient);
    }

    /** Emits each triangle as a quad with a repeated last vertex; each vertex is placed once. */
    private void triangles(Mesh m, int first, int count, Placer placer, int rgb, Vec3 l, float ambient) {
        // Per-call caches sized to the mesh's whole vertex count and indexed by vertex number, so
        // a vertex shared by several triangles is placed and normalized once.
        Vec3[] pts = new Vec3[m.pos.length / 3];
        Vec3[] nrm = new Vec3[pts.length];
        // Stops before a trailing partial triangle: i + 2 must stay below first + count.
        for (int i = first; i + 2 < first + count; i += 3) {
            for (int k = 0; k < 3; k++) {
                int vi = m.idx[i + k];
                if (pts[vi] == null) {
                    Vec3 local = new Vec3(m.pos[vi * 3], m.pos[vi * 3 + 1], m.pos[vi * 3 + 2]);
                    Vec3 n = new Vec3(m.nrm[vi * 3], m.nrm[vi * 3 + 1], m.nrm[vi * 3 + 2]);
                    pts[vi] = placer.point(local);
                    // Normalized after placement, so placers need not keep normal length.
                    nrm[vi] = placer.normal(local, n).normalize();
                }
            }
            int a = m.idx[i], b = m.idx[i + 1], c = m.idx[i + 2];
            lit(pts[a], nrm[a], rgb, l, ambient, 1f);
            lit(pts[b], nrm[b], rgb, l, ambient, 1f);
            lit(pts[c], nrm[c], rgb, l, ambient, 1f);
            // Repeating c closes the quad as a triangle, and c is shaded twice.
            lit(pts[c], nrm[c], rgb, l, ambient, 1f);
        }
    }

    // ---- textured geometry -----------------------------------------------

    /** Textured box; the texture repeats once per tile length, clamped to a single repeat. */
    public void texBox(Vec3 c, Vec3 hx, Vec3 hy, Vec3 hz, double tile, Vec3 l) {
        // Each face passes an across vector, a top vector and its outward normal; texFace maps
        // across to u and top to v.
        texFace(c.add(hz), hx, hy, hz, tile, l);
        texFace(c.subtract(hz), hx.scale(-1), hy, hz.scale(-1), tile, l);
        texFace(c.add(hx), hz.scale(-1), hy, hx, tile, l);
        texFace(c.subtract(hx), hz, hy, hx.scale(-1), tile, l);
        texFace(c.add(hy), hx, hz.scale(-1), hy, tile, l);
        texFace(c.subtract(hy), hx, hz, hy.scale(-1), tile, l);
    }

    private void texFace(Vec3 c, Vec3 across, Vec3 top, Vec3 normal, double tile, Vec3 l) {
        Vec3 n = normal.normalize();
        // One light value per face: 0.62 base, up to 0.16 more for upward faces, plus 0.4 times
        // the lit cosine, capped at 1. A top face facing l directly reaches 1.18 and is capped to
        // 1; a vertical face edge-on to the light gets 0.70.
        float light = (float) Math.min(1.0, 0.62 + 0.16 * (0.5 + 0.5 * n.y) + 0.4 * Math.max(0, n.dot(l)));
        // The texture span is the face's full width (twice the half-extent) over tile, capped at
        // one repeat; a half-extent of 0.25 with tile 1 gives u1 = 0.5, so half the texture shows.
        float u1 = (float) Math.min(1.0, across.length() * 2 / tile);
        float v1 = (float) Math.min(1.0, top.length() * 2 / tile);
        tv(c.subtract(across).add(top), 0f, 0f, light);
        tv(c.add(across).add(top), u1, 0f, light);
        tv(c.add(across).subtract(top), u1, v1, light);
        tv(c.subtract(across).subtract(top), 0f, v1, light);
    }

    /**
     * Up to two clip planes, each stored as a point and a unit keep direction; clips counts the
     * active ones.
     */
    private final Vec3[] clipAt = new Vec3[2];
    private final Vec3[] clipKeep = new Vec3[2];
    private int clips;
    private FloatArrayList tex;   // [x y z u v light]*
    /**
     * Texture chosen by beginTex and read by endTex.
     */
    private Identifier texId;
    private FloatArrayList blocks; // [x y z u v r g b]*

    /** Clips following texQuads to the half-space on the keep side of point; extra planes are ignored. */
    public void clip(Vec3 point, Vec3 keep) {
        if (clips >= clipAt.length) return;
        clipAt[clips] = point;
        // Normalized so the signed distances in texQuad come out in world units.
        clipKeep[clips] = keep.normalize();
        clips++;
    }

    /**
     * Clears every plane at once; planes otherwise stay active across texQuad calls and batches.
     */
    public void unclip() {
        clips = 0;
    }

    public void texQuad(Vec3 tl, Vec3 tr, Vec3 br, Vec3 bl, float u0, float v0, float u1, float v1, Vec3 normal, Vec3 l) {
        Vec3 n = normal.normalize();
        // Same form of light as texFace with slightly different weights: 0.58 base, 0.17 for
        // upward faces and 0.42 for the lit cosine.
        float light = (float) Math.min(1.0, 0.58 + 0.17 * (0.5 + 0.5 * n.y) + 0.42 * Math.max(0, n.dot(l)));
        // With no planes the quad goes out unchanged: corners tl, tr, br, bl, with u0 to u1 across
        // and v0 to v1 down.
        if (clips == 0) {
            tv(tl, u0, v0, light);
            tv(tr, u1, v0, light);
            tv(br, u1, v1, light);
            tv(bl, u0, v1, light);
            return;
        }
        // polygon of [x y z u v], clipped against each plane in turn
        double[][] poly = {{tl.x, tl.y, tl.z, u0, v0}, {tr.x, tr.y, tr.z, u1, v0}, {br.x, br.y, br.z, u1, v1},
            {bl.x, bl.y, bl.z, u0, v1}};
        int count = 4;
        // For each plane, walk the polygon's edges, keep points on the keep side (distance ≥ 0)
        // and insert the crossing point wherever an edge changes side; the loop stops early once
        // nothing is left.
        for (int c = 0; c < clips && count > 0; c++) {
            Vec3 at = clipAt[c], keep = clipKeep[c];
            // Clipping a convex polygon by one plane adds at most one vertex, so count + 1 slots
            // are enough.
            double[][] out = new double[count + 1][];
            int m = 0;
            for (int i = 0; i < count; i++) {
                double[] a = poly[i];
                double[] b = poly[(i + 1) % count];
                double da = (a[0] - at.x) * keep.x + (a[1] - at.y) * keep.y + (a[2] - at.z) * keep.z;
                double db = (b[0] - at.x) * keep.x + (b[1] - at.y) * keep.y + (b[2] - at.z) * keep.z;
                if (da >= 0) out[m++] = a;
                if ((da >= 0) != (db >= 0)) {
                    // Crossing parameter along a→b: da = 0.3 and db = -0.1 give t = 0.75, and
                    // position and uv are interpolated by the same t.
                    double t = da / (da - db);
                    double[] mid = new double[5];
                    for (int k = 0; k < 5; k++) mid[k] = a[k] + (b[k] - a[k]) * t;
                    out[m++] = mid;
                }
            }
            poly = out;
            count = m;
        }
        // Fewer than three points left means the quad lies outside a plane or only touches it, so
        // nothing is emitted.
        if (count < 3) return;
        // fan from the first point, two triangles per quad
        for (int i = 1; i + 1 < count; i += 2) {
            // Each step covers triangles (0,i,i+1) and (0,i+1,i+2); when i+2 runs past the end,
            // the last point repeats. A pentagon gives steps i = 1 and 3: quads (0,1,2,3) and
            // (0,3,4,4).
            double[] a = poly[0], b = poly[i], c = poly[i + 1], e = poly[Math.min(i + 2, count - 1)];
            tv(new Vec3(a[0], a[1], a[2]), (float) a[3], (float) a[4], light);
            tv(new Vec3(b[0], b[1], b[2]), (float) b[3], (float) b[4], light);
            tv(new Vec3(c[0], c[1], c[2]), (float) c[3], (float) c[4], light);
            tv(new Vec3(e[0], e[1], e[2]), (float) e[3], (float) e[4], light);
        }
    }

    /** A box textured from a 64x64 skin layout at (u, v) with width w, height h and depth d in pixels. */
    public void skinBox(Vec3 c, Vec3 left, Vec3 up, Vec3 front, int u, int v, int w, int h, int d, Vec3 l) {
        // left, up and front are half-extents, and each face is cut from the unwrap layout: the
        // front at (u+d, v+d), the top at (u+d, v) and the bottom at (u+d+w, v). With u = v = 0
        // and w = h = d = 8, the front spans pixels 8..16 across and 8..16 down.
        Vec3 right = left.scale(-1), back = front.scale(-1), down = up.scale(-1);
        skinFace(c.add(front), left, up, front, u + d, v + d, w, h, l);
        skinFace(c.add(back), right, up, back, u + d + w + d, v + d, w, h, l);
        skinFace(c.add(right), front, up, right, u, v + d, d, h, l);
        skinFace(c.add(left), back, up, left, u + d + w, v + d, d, h, l);
        skinFace(c.add(up), left, back, up, u + d, v, w, d, l);
        skinFace(c.add(down), left, front, down, u + d + w, v, w, d, l);
    }

    private void skinFace(Vec3 c, Vec3 across, Vec3 top, Vec3 normal, int u, int v, int w, int h, Vec3 l) {
        // Light is 0.5 plus half the lit cosine, so faces turned away from l get 0.5. Pixels are
        // divided by 64, so u = 8 with w = 8 spans 0.125..0.25.
        float light = 0.5f + 0.5f * (float) Math.max(0, normal.normalize().dot(l));
        float u0 = u / 64f, u1 = (u + w) / 64f;
        float v0 = v / 64f, v1 = (v + h) / 64f;
        tv(c.subtract(across).add(top), u0, v0, light);
        tv(c.add(across).add(top), u1, v0, light);
        tv(c.add(across).subtract(top), u1, v1, light);
        tv(c.subtract(across).subtract(top), u0, v1, light);
    }

    public void beginTex(Identifier texture) {
        // Replaces any unsubmitted textured buffer; texBox, texQuad and skinBox write here through
        // tv and need it open.
        texId = texture;
        tex = new FloatArrayList(1024);
    }

    public void endTex() {
        // Same snapshot, clear and skip-if-empty sequence as end, but without the
        // BlockDebris.flush call.
        float[] data = tex.toFloatArray();
        tex = null;
        if (data.length == 0) return;
        // Six floats per vertex; the single light value becomes a grey colour multiplier with
        // alpha 1.
        collector.order(order++).submitCustomGeometry(pose, AstralRenderTypes.textured(texId), (p, vc) -> {
            for (int i = 0; i < data.length; i += 6) {
                vc.addVertex(p, data[i], data[i + 1], data[i + 2]).setUv(data[i + 3], data[i + 4])
                    .setColor(data[i + 5], data[i + 5], data[i + 5], 1f);
            }
        });
    }

    /**
     * Same pivot scaling and camera offset as v, applied to a Vec3; tex must be open.
     */
    private void tv(Vec3 p, float u, float v, float light) {
        if (scale != 1.0) {
            p = pivot.add(p.subtract(pivot).scale(scale));
        }
        tex.add((float) (p.x - cam.x));
        tex.add((float) (p.y - cam.y));
        tex.add((float) (p.z - cam.z));
        tex.add(u); tex.add(v); tex.add(light);
    }

    public void beginBlocks() {
        blocks = new FloatArrayList(4096);
    }

    /** One vertex on the block atlas, in absolute world coordinates. */
    public void blockVertex(double x, double y, double z, float u, float v, float r, float g, float b) {
        // The caller supplies atlas uv and a per-vertex colour; only scaling and the camera offset
        // are applied here.
        if (scale != 1.0) {
            x = pivot.x + (x - pivot.x) * scale;
            y = pivot.y + (y - pivot.y) * scale;
            z = pivot.z + (z - pivot.z) * scale;
        }
        blocks.add((float) (x - cam.x));
        blocks.add((float) (y - cam.y));
        blocks.add((float) (z - cam.z));
        blocks.add(u); blocks.add(v);
        blocks.add(r); blocks.add(g); blocks.add(b);
    }

    /**
     * Eight floats per vertex, drawn with the block atlas texture and vertex alpha fixed at 1.
     */
    public void endBlocks() {
        float[] data = blocks.toFloatArray();
        blocks = null;
        if (data.length == 0) return;
        collector.order(order++).submitCustomGeometry(pose, AstralRenderTypes.textured(TextureAtlas.LOCATION_BLOCKS), (p, vc) -> {
            for (int i = 0; i < data.length; i += 8) {
                vc.addVertex(p, data[i], data[i + 1], data[i + 2]).setUv(data[i + 3], data[i + 4])
                    .setColor(data[i + 5], data[i + 6], data[i + 7], 1f);
            }
        });
    }

    // ---- effects ----------------------------------------------------------

    /** A jagged lightning bolt from a to b, deterministic for a given seed. */
    public void bolt(Vec3 a, Vec3 b, int segs, double jitter, double width, int rgb, float alpha, long seed) {
        // An axis shorter than 1e-3 (squared length 1e-6) draws nothing.
        Vec3 axis = b.subtract(a);
        if (axis.lengthSqr() < 1e-6) return;
        Vec3[] uv = basis(axis.normalize());
        // A fixed seed makes the jitter sequence, and so the bolt's shape, repeat for the same
        // inputs.
        Random rnd = new Random(seed);
        Vec3 prev = a;
        for (int i = 1; i <= segs; i++) {
            Vec3 p = a.add(axis.scale((double) i / segs));
            // Inner points move up to ±jitter along each basis direction, while the last point
            // stays exactly at b.
            if (i < segs) {
                p = p.add(uv[0].scale((rnd.nextDouble() * 2 - 1) * jitter))
                    .add(uv[1].scale((rnd.nextDouble() * 2 - 1) * jitter));
            }
            // Each segment is a four-sided coloured tube with a white core at 0.4 of the width;
            // segs of zero or less draws nothing.
            tube(prev, p, width, width, 4, rgb, alpha, alpha);
            tube(prev, p, width * 0.4, width * 0.4, 4, 0xFFFFFF, alpha, alpha);
            prev = p;
        }
    }

    /** A swirling portal facing n: a dark funnel behind additive rings, spiral arms and crackling bolts. */
    public void portal(Vec3 c, Vec3 n, double r, float time, int rgb) {
        // A radius below 0.05 draws nothing. The method opens and ends its own SOLID and ADD
        // batches, so it too must be called outside begin/end.
        if (r < 0.05) return;
        begin(Mode.SOLID, true);
        // Dark cone from the rim at radius r to a point 0.55r behind c along -n, drawn solid with
        // the depth test.
        tube(c, c.subtract(n.scale(r * 0.55)), r, 0, 32, 0x06020C, 1f, 1f);
        end();
        begin(Mode.ADD, true);
        // Three inner rings stepping back along n: k = 1 gives radius 0.78r at depth 0.17r with
        // alpha 0.42, and k = 3 gives 0.34r at 0.51r with alpha 0.16.
        for (int k = 1; k <= 3; k++) {
            double rr = r * (1.0 - 0.22 * k);
            float a = 0.55f - 0.13f * k;
            disc(c.subtract(n.scale(r * 0.17 * k)), n, rr * 0.9, rr, rgb, a, a);
        }
        // The front discs build the rim glow: a fade-in toward r, a bright white band around r,
        // then colour fading out to 2.2r.
        disc(c, n, r * 0.35, r, rgb, 0f, 0.6f);
        disc(c, n, r * 0.93, r, 0xFFFFFF, 0f, 0.95f);
        disc(c, n, r, r * 1.08, 0xFFFFFF, 0.95f, 0.6f);
        disc(c, n, r * 1.08, r * 1.4, rgb, 0.6f, 0.22f);
        disc(c, n, r * 1.4, r * 2.2, rgb, 0.22f, 0f);
        Vec3[] uv = basis(n);
        // Quality.high() doubles the points on each spiral arm.
        int bends = Quality.high() ? 24 : 12;
        for (int arm = 0; arm < 9; arm++) {
            Vec3 prev = null;
            for (int s = 0; s <= bends; s++) {
                double f = (double) s / bends;
                // Each of the nine arms starts at arm × 40°, turns with time at 0.16 rad per unit,
                // and sweeps a further 2.6 rad as f goes from 0 to 1 while its radius grows from
                // 0.12r to 0.98r.
                double ang = arm * Math.PI * 2 / 9 + time * 0.16 + f * 2.6;
                Vec3 p = c.add(uv[0].scale(Math.cos(ang) * r * (0.12 + 0.86 * f)))
                    .add(uv[1].scale(Math.sin(ang) * r * (0.12 + 0.86 * f)));
                if (prev != null) {
                    // Arm alpha rises from 0.25 at the centre to 0.85 at the tip.
                    tube(prev, p, r * 0.03, r * 0.03, 5, rgb, (float) (0.25 + 0.6 * f), (float) (0.25 + 0.6 * f));
                }
                prev = p;
            }
        }
        // bolts re-roll every three time units
        long frame = (long) (time / 3f);
        // Five bolts per portal. Time 0 up to 3 gives frame 0 and 3 up to 6 gives frame 1, so bolt
        // positions hold still within a frame.
        for (int i = 0; i < 5; i++) {
            // The seed mixes frame, bolt index and the bits of c.x, so portals at different x
            // differ while one portal repeats within a frame.
            Random rnd = new Random(frame * 977L + i * 131 + Double.doubleToLongBits(c.x));
            double a1 = rnd.nextDouble() * Math.PI * 2;
            // Each bolt spans 0.5 to 1.4 rad of arc, from just outside the rim (1.05r) out to
            // 1.3r.
            double a2 = a1 + 0.5 + rnd.nextDouble() * 0.9;
            Vec3 p1 = c.add(uv[0].scale(Math.cos(a1) * r * 1.05)).add(uv[1].scale(Math.sin(a1) * r * 1.05));
            Vec3 p2 = c.add(uv[0].scale(Math.cos(a2) * r * 1.3)).add(uv[1].scale(Math.sin(a2) * r * 1.3));
            bolt(p1, p2, 5, r * 0.1, r * 0.022, rgb, 0.9f, rnd.nextLong());
        }
        end();
    }

    public void planet(Vec3 c, double r, Identifier texture, double spin, Vec3 l) {
        // A globe with ambient 0.04 and full alpha.
        globe(c, r, texture, spin, l, 0.04f, 1f);
    }

    /** Textured sphere spun about its axis and tipped so the texture's poles lie along Z. */
    public void globe(Vec3 c, double r, Identifier texture, double spin, Vec3 l, float ambient, float alpha) {
        // A fixed 40×80 grid is submitted directly instead of through tex, so it needs no beginTex
        // and ignores pushScale.
        int lat = 40;
        int lon = 80;
        // Capacity for all 3200 quads at four vertices of seven floats, 89600 floats in total.
        FloatArrayList pb = new FloatArrayList(lat * lon * 4 * 7);
        double cs = Math.cos(spin), sn = Math.sin(spin);
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                int[][] corners = {{i, j}, {i, j + 1}, {i + 1, j + 1}, {i + 1, j}};
                for (int[] k : corners) {
                    Vec3 n = onSphere(k[0], lat, k[1], lon);
                    // Spin about Y as in rock, then (x,y,z) → (x,z,-y) tips the texture's poles
                    // onto Z: the north pole (0,1,0) ends at (0,0,-1).
                    Vec3 spun = new Vec3(n.x * cs - n.z * sn, n.y, n.x * sn + n.z * cs);
                    Vec3 rot = new Vec3(spun.x, spun.z, -spun.y);
                    // Ambient plus the remainder times a clamped, steepened cosine (rot·l × 1.4 +
                    // 0.12), so the lit side saturates once the cosine reaches about 0.63 and
                    // light reaches down to a cosine of about -0.086, slightly past the
                    // terminator.
                    float light = ambient + (1f - ambient) * (float) Math.max(0, Math.min(1, rot.dot(l) * 1.4 + 0.12));
                    pb.add((float) (c.x + rot.x * r - cam.x));
                    pb.add((float) (c.y + rot.y * r - cam.y));
                    pb.add((float) (c.z + rot.z * r - cam.z));
                    // Texture coordinates come from the grid indices: u runs around the longitude,
                    // and v runs from 0 at i = 0 to 1 at i = lat.
                    pb.add(k[1] / (float) lon);
                    pb.add(k[0] / (float) lat);
                    pb.add(light);
                    pb.add(alpha);
                }
            }
        }
        float[] data = pb.toFloatArray();
        // Each globe is its own submission with its own order number; its colour is light in all
        // three channels, with alpha from the argument.
        collector.order(order++).submitCustomGeometry(pose, AstralRenderTypes.textured(texture), (p, vc) -> {
            for (int i = 0; i < data.length; i += 7) {
                vc.addVertex(p, data[i], data[i + 1], data[i + 2]).setUv(data[i + 3], data[i + 4])
                    .setColor(data[i + 5], data[i + 5], data[i + 5], data[i + 6]);
            }
        });
    }
}
