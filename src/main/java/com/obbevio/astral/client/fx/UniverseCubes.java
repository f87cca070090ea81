package com.obbevio.astral.client.fx;

import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.client.Draw;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** The fallen universes as actual cubes, textured per face and lit per face. */
final class UniverseCubes {
    /**
     * Static helpers only.
     */
    private UniverseCubes() {}

    static final int CORE = 8;

    /** Colour blend, shared with Mushroom. */
    private static int mix(int a, int b, double t) {
        return Mushroom.mix(a, b, t);
    }

    /** Rim colour per universe look. */
    private static final int[] RIM = {
            0x3A8CFF, 0xFFD23C, 0x9FE8FF, 0xFF5A2A, 0xD060FF, 0x8CFF5A, 0xB4F4FF, 0xFF8A1E, 0xFFFFFF};

    /**
     * Baked textures keyed by look and resolution; entries are only ever added.
     */
    private static final Map<Integer, int[]> TEX = new HashMap<>();

    /**
     * A universe's six face textures, {@code res * res} colours per face, baked once per look
     * and resolution and then reused. Each texel samples the sphere colour field along the
     * cube direction through its centre.
     */
    static int[] texture(int look, int res) {
        // The key is unique only while res stays below 256. Example: look 3, res 16 gives 784.
        int key = look * 256 + res;
        int[] t = TEX.get(key);
        if (t != null) return t;
        // Layout: face f, row j, column i at f*res*res + j*res + i.
        t = new int[6 * res * res];
        // Rim colour used to frame each face's border.
        int rim = RIM[Math.floorMod(look, RIM.length)];
        for (int f = 0; f < 6; f++) {
            int ax = f >> 1;
            // Faces come in pairs per axis: even f is the positive side and odd f the negative.
            // Order is +X, -X, +Y, -Y, +Z, -Z.
            double s = (f & 1) == 0 ? 1 : -1;
            for (int j = 0; j < res; j++) for (int i = 0; i < res; i++) {
                // Texel centres in (-1, 1). Example: res 4 gives -0.75, -0.25, 0.25, 0.75.
                double u = -1 + (2.0 * i + 1) / res, v = -1 + (2.0 * j + 1) / res;
                double[] p = new double[3];
                p[ax] = s;
                p[(ax + 1) % 3] = u;
                p[(ax + 2) % 3] = v;
                // Projected onto the unit sphere so the colour field meets without seams at cube
                // edges.
                double len = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
                double x = p[0] / len, y = p[1] / len, z = p[2] / len;
                int base = MultiverseFx.colour(look % 64, x, y, z);
                double h = MultiverseLayouts.hash(look * 31L + 5, f * 4096 + j, i * 7 + res);
                double edge = Math.max(Math.abs(u), Math.abs(v));
                // Border: the outer texel ring; hairline: the ring just inside it, only at res >= 10.
                boolean border = edge > 1 - 2.0 / res;
                boolean hairline = res >= 10 && !border && edge > 1 - 4.0 / res;
                int c;
                if (look % 64 == 8) {
                    c = h > 0.965 ? 0xFFFFFF : base;
                    if (border) c = mix(c, 0xFFFFFF, 0.6);
                    else if (hairline) c = mix(c, 0xA8DCFF, 0.35);
                } else {
                    double n = MultiverseFx.fbm(x * 2.7 + 31, y * 2.7 + 17, z * 2.7 + 5, look * 23 + 400);
                    // Dark below 0.40, a blended band up to 0.44, plain base colour above.
                    c = n < 0.40 ? mix(0x070818, base, 0.28) : n < 0.44 ? mix(mix(0x070818, base, 0.28), base, 0.55) : base;
                    if (n > 0.6 && h > 0.5) c = mix(c, 0xFFFFFF, 0.25); // scattered bright motes
                    if (h > 0.94) c = h > 0.985 ? 0xFFFFFF : mix(c, 0xFFF4E0, 0.75);
                    // From res 8 up the border is replaced by lightened rim; smaller textures only
                    // tint toward it.
                    if (border) c = res >= 8 ? mix(rim, 0xFFFFFF, 0.35) : mix(c, rim, 0.5);
                    else if (hairline) c = mix(c, rim, 0.3);
                }
                t[f * res * res + j * res + i] = c;
            }
        }
        TEX.put(key, t);
        return t;
    }

    /** The cube, one flat-shaded quad per texel, lit per face. */
    static void draw(Draw d, int look, int res, Vec3 c, double h, Vec3 X, Vec3 Y, Vec3 Z, Vec3 lit, float floor) {
        // Cubes with half-size under 0.3 are not drawn.
        if (h < 0.3) return;
        int[] tex = texture(look, res);
        // Skip faces whose outward normal points away from the camera.
        double cx = d.cam.x, cy = d.cam.y, cz = d.cam.z;
        for (int f = 0; f < 6; f++) {
            int ax = f >> 1;
            double s = (f & 1) == 0 ? 1 : -1;
            // u and v follow the same cyclic axis order as texture(), so texel (i, j) lands where
            // it was baked.
            Vec3 fn = ax == 0 ? X : ax == 1 ? Y : Z, ua = ax == 0 ? Y : ax == 1 ? Z : X, va = ax == 0 ? Z : ax == 1 ? X : Y;
            double nx = fn.x * s, ny = fn.y * s, nz = fn.z * s;
            double fx = c.x + nx * h, fy = c.y + ny * h, fz = c.z + nz * h;
            // Back-face cull: drops faces whose outward normal points away from the camera, or
            // sees them edge-on.
            if (nx * (cx - fx) + ny * (cy - fy) + nz * (cz - fz) <= 0) continue;
            // Brightness runs from floor, for faces turned from the light, up to 1, for faces
            // straight toward it.
            float m = (float) (floor + (1 - floor) * Math.max(0, nx * lit.x + ny * lit.y + nz * lit.z));
            // Texel edge length. Example: h = 4, res = 8 gives 1.
            double su = h * 2.0 / res, uax = ua.x * su, uay = ua.y * su, uaz = ua.z * su;
            double vax = va.x * su, vay = va.y * su, vaz = va.z * su;
            // Face corner at u = v = -1, the origin of texel (0, 0).
            double ox = fx - (ua.x + va.x) * h, oy = fy - (ua.y + va.y) * h, oz = fz - (ua.z + va.z) * h;
            int off = f * res * res;
            for (int j = 0; j < res; j++) for (int i = 0; i < res; i++) {
                int cl = tex[off + j * res + i];
                // Only RGB is unpacked; the top byte of the colour is ignored.
                float r = ((cl >> 16) & 255) / 255f * m, g = ((cl >> 8) & 255) / 255f * m, b = (cl & 255) / 255f * m;
                double x = ox + uax * i + vax * j, y = oy + uay * i + vay * j, z = oz + uaz * i + vaz * j;
                // No begin/end here; the four corners go into whatever batch the caller has open.
                d.vertex(x, y, z, r, g, b, 1);
                d.vertex(x + uax, y + uay, z + uaz, r, g, b, 1);
                d.vertex(x + uax + vax, y + uay + vay, z + uaz + vaz, r, g, b, 1);
                d.vertex(x + vax, y + vay, z + vaz, r, g, b, 1);
            }
        }
    }

    /** Outlines the cube with 12 thin tubes along its edges. */
    static void edges(Draw d, Vec3 c, double h, Vec3 X, Vec3 Y, Vec3 Z, double w, int col, float a) {
        if (a < 0.01 || h < 0.3) return;
        // Scaled 1% past the half-size so the tubes sit just outside the faces.
        Vec3 hx = X.scale(h * 1.01), hy = Y.scale(h * 1.01), hz = Z.scale(h * 1.01);
        for (int e = 0; e < 12; e++) {
            // e / 4 picks the edge axis and the two bits of k pick the signs on the other two
            // axes: 3 × 4 = 12 edges.
            int ax = e / 4, k = e % 4;
            Vec3 al = ax == 0 ? hx : ax == 1 ? hy : hz;
            Vec3 p1 = ax == 0 ? hy : ax == 1 ? hz : hx, p2 = ax == 0 ? hz : ax == 1 ? hx : hy;
            Vec3 m = c.add(p1.scale((k & 1) == 0 ? 1 : -1)).add(p2.scale((k & 2) == 0 ? 1 : -1));
            d.tube(m.subtract(al), m.add(al), w, w, 4, col, a, a);
        }
    }
}
