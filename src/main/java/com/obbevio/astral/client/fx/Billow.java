/*
 * Collects puffs for one frame into shared static parallel arrays, then draws them all in one
 * translucent batch. Callers reset with begin, queue puffs with add, and finish with flush, which
 * fades puffs near the camera, drops faded ones, sorts the rest farthest first and draws each one
 * through puff. puff builds a disc facing the camera and draws a solid core, an inner ring and a
 * rim whose outer edge has zero alpha.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.Quality;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

/**
 * Batches translucent billowing puffs and draws them back to front.
 *
 * Each puff is drawn as a lobed disc facing the camera: a dense core, a
 * translucent inner ring and an outer rim that fades to zero alpha. Puffs
 * close to the camera fade out between {@link #NEAR_FAR} and
 * {@link #NEAR_GONE} blocks.
 */
final class Billow {
    private Billow() {}

    /**
     * A puff's near surface is its centre distance minus half its radius. At 25 blocks or more it
     * is fully visible, and at 8 or less it is invisible.
     */
    static final double NEAR_FAR = 25.0;
    static final double NEAR_GONE = 8.0;

    /**
     * Each array is indexed by puff, and all of them must keep the same length so that one index
     * addresses one puff.
     */
    private static double[] px = new double[256], py = new double[256], pz = new double[256], pr = new double[256];
    private static int[] pc = new int[256];
    private static float[] pa = new float[256], pl = new float[256];
    /**
     * Packed sort keys filled by flush; each key holds a distance and a puff index.
     */
    private static long[] order = new long[256];
    private static int count;

    static void begin() {
        count = 0;
    }

    static int count() {
        return count;
    }

    /**
     * Smoothstep of the surface distance across the fade band. Example: centre distance 20 and r 2
     * give sgd 19, t = (19 - 8) / 17 ≈ 0.647, and a result of 0.647² × (3 - 1.294) ≈ 0.714.
     */
    static double near(Vec3 cam, double x, double y, double z, double r) {
        double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
        double sgd = Math.sqrt(dx * dx + dy * dy + dz * dz) - r * 0.5;
        double t = (sgd - NEAR_GONE) / (NEAR_FAR - NEAR_GONE);
        t = t < 0 ? 0 : Math.min(1, t);
        return t * t * (3 - 2 * t);
    }

    static void add(double x, double y, double z, double r, int rgb, double alpha, double lump) {
        // Tiny or almost transparent puffs are dropped here, so they never use a slot.
        if (r < 0.05 || alpha < 0.01) return;
        // When full, every array doubles together, which keeps the indices aligned.
        if (count == px.length) {
            int n = count * 2;
            px = Arrays.copyOf(px, n);
            py = Arrays.copyOf(py, n);
            pz = Arrays.copyOf(pz, n);
            pr = Arrays.copyOf(pr, n);
            pc = Arrays.copyOf(pc, n);
            pa = Arrays.copyOf(pa, n);
            pl = Arrays.copyOf(pl, n);
            order = Arrays.copyOf(order, n);
        }
        px[count] = x;
        py[count] = y;
        pz[count] = z;
        pr[count] = r;
        pc[count] = rgb;
        pa[count] = (float) Math.min(1, alpha);
        pl[count] = (float) lump;
        count++;
    }

    static void add(double x, double y, double z, double r, int rgb, double alpha) {
        add(x, y, z, r, rgb, alpha, 0.5);
    }

    /**
     * Brightness factor around 1: plus 0.3 times the dot product of the edge direction with the
     * light, minus up to 0.2 for edges pointing down.
     */
    private static float lightAt(double ex, double ey, double ez, Vec3 light) {
        return (float) (1.0 + 0.30 * (ex * light.x + ey * light.y + ez * light.z) - 0.20 * Math.max(0, -ey));
    }

    static void flush(Draw d, Vec3 light) {
        if (count == 0) return;
        Vec3 cam = d.cam;
        int kept = 0;
        for (int i = 0; i < count; i++) {
            double f = near(cam, px[i], py[i], pz[i], pr[i]);
            // The fade multiplies the stored alpha in place, and puffs that end below 0.01 get no
            // sort key.
            pa[i] *= (float) f;
            if (pa[i] < 0.01f) continue;
            double dx = px[i] - cam.x, dy = py[i] - cam.y, dz = pz[i] - cam.z;
            // Sort key: inverted distance in the high bits, puff index in the low 20 bits.
            long dist = Math.min((long) (Math.sqrt(dx * dx + dy * dy + dz * dz) * 64), (1L << 40) - 1);
            // Distance is inverted, so an ascending sort draws the farthest puffs first. The index
            // must stay below 2^20 for the mask in the draw loop to recover it.
            order[kept++] = (((1L << 40) - 1 - dist) << 20) | i;
        }
        // The batch is used up here, even when nothing is left to draw.
        count = 0;
        if (kept == 0) return;
        Arrays.sort(order, 0, kept);
        int full = Quality.high() ? 16 : Quality.level() == 1 ? 12 : 9;
        d.begin(Draw.Mode.ALPHA, true);
        for (int o = 0; o < kept; o++) {
            int i = (int) (order[o] & ((1 << 20) - 1));
            puff(d, i, Quality.segs(full, 7, cam, px[i], py[i], pz[i], pr[i]), light);
        }
        d.end();
    }

    private static void puff(Draw d, int i, int segs, Vec3 light) {
        Vec3 cam = d.cam;
        double cx = px[i], cy = py[i], cz = pz[i], r = pr[i];
        double fwx = cam.x - cx, fwy = cam.y - cy, fwz = cam.z - cz;
        double fl = Math.sqrt(fwx * fwx + fwy * fwy + fwz * fwz);
        // With the camera at the centre there is no facing direction, so the puff is skipped.
        if (fl < 0.001) return;
        fwx /= fl;
        fwy /= fl;
        fwz /= fl;

        // The helper axis switches to x when the forward vector is nearly vertical. This keeps the
        // cross product below from going to zero length.
        double rx = Math.abs(fwy) > 0.92 ? 1 : 0;
        double ry = Math.abs(fwy) > 0.92 ? 0 : 1;
        double ux = -fwz * ry, uy = fwz * rx, uz = fwx * ry - fwy * rx;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul;
        uy /= ul;
        uz /= ul;
        // u = forward × helper and v = forward × u are unit vectors perpendicular to the forward
        // vector, and together they span the disc.
        double vx = fwy * uz - fwz * uy, vy = fwz * ux - fwx * uz, vz = fwx * uy - fwy * ux;

        int c = pc[i];
        float cr = ((c >> 16) & 0xFF) / 255f, cg = ((c >> 8) & 0xFF) / 255f, cb = (c & 0xFF) / 255f;
        float a = pa[i];
        double lump = pl[i];

        // A phase offset for each puff, taken from its index and position, so that neighbouring
        // puffs don't show aligned lobes.
        double ph = (i * 2.399963 + cx * 0.071 + cz * 0.053) % (Math.PI * 2);

        // The loop reads entries 0 to segs, which closes the ring.
        double[] cs = Draw.ringCos(segs), sn = Draw.ringSin(segs);
        double pox = 0, poy = 0, poz = 0, pix = 0, piy = 0, piz = 0;
        float pl0 = 1;
        // The first pass only records edge points. Each later pass emits two four-vertex groups: a
        // core wedge, whose repeated centre collapses it, and a rim from the inner edge to the
        // fully transparent outer edge.
        for (int s = 0; s <= segs; s++) {
            double t = Math.PI * 2 * s / segs + ph;
            // The sine amplitudes sum to 0.27, so a lump of 0.5 lets the outer radius vary by up
            // to ±13.5%.
            double lb = 1.0 + lump * (0.13 * Math.sin(3 * t) + 0.09 * Math.sin(5 * t + 1.3) + 0.05 * Math.sin(7 * t + 2.1));
            double dxh = ux * cs[s] + vx * sn[s], dyh = uy * cs[s] + vy * sn[s], dzh = uz * cs[s] + vz * sn[s];
            // The inner edge sits at 0.58 r and follows the lobes at 60% strength.
            double rOut = r * lb, rIn = r * 0.58 * (1.0 + (lb - 1) * 0.6);
            double ox = cx + dxh * rOut, oy = cy + dyh * rOut, oz = cz + dzh * rOut;
            double ix = cx + dxh * rIn, iy = cy + dyh * rIn, iz = cz + dzh * rIn;
            float l = lightAt(dxh, dyh, dzh, light);
            if (s > 0) {
                // The previous edge keeps the light factor from its own direction, and every
                // channel is capped at 1.
                float lrI = Math.min(1, cr * pl0), lgI = Math.min(1, cg * pl0), lbI = Math.min(1, cb * pl0);
                float lrM = Math.min(1, cr * l), lgM = Math.min(1, cg * l), lbM = Math.min(1, cb * l);

                d.vertex(cx, cy, cz, cr, cg, cb, a);
                d.vertex(cx, cy, cz, cr, cg, cb, a);
                d.vertex(ix, iy, iz, lrM, lgM, lbM, a * 0.94f);
                d.vertex(pix, piy, piz, lrI, lgI, lbI, a * 0.94f);
                d.vertex(pix, piy, piz, lrI, lgI, lbI, a * 0.94f);
                d.vertex(ix, iy, iz, lrM, lgM, lbM, a * 0.94f);
                d.vertex(ox, oy, oz, lrM, lgM, lbM, 0f);
                d.vertex(pox, poy, poz, lrI, lgI, lbI, 0f);
            }
            pox = ox;
            poy = oy;
            poz = oz;
            pix = ix;
            piy = iy;
            piz = iz;
            pl0 = l;
        }
    }
}
