package com.obbevio.astral.client.fx;

/**
 * 3D noise for the cloud body: trilinear value noise smoothed with the
 * quintic fade, a fractal sum over a number of octaves, and the "billow"
 * variant — deterministic per seed and octave.
 */
final class Noise
{
    private Noise() { }

    /** deterministic 0..1 value at an integer lattice corner */
    private static double corner(int x, int y, int z, int seed)
    {
        // The hash depends on int overflow, which wraps in Java. The same corner and seed always
        // give the same value.
        int h = x * 374761393 + y * 668265263 + z * 1274126177 + seed * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        h = h ^ (h >>> 16);
        // The low 16 bits are scaled to 0..1, with both ends included.
        return (h & 0xffff) / 65535.0;
    }

    private static double fade(double t)
    {
        // This is 6t^5 - 15t^4 + 10t^3. Its first and second derivatives are 0 at 0 and 1, so cell
        // borders show no creases.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /** trilinear value noise, 0..1 */
    static double value(double x, double y, double z, int seed)
    {
        // floor rather than a cast, so negative coordinates land in the right cell: -0.5 must use
        // -1, not 0.
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        int iz = (int) Math.floor(z);
        double u = fade(x - ix);
        double v = fade(y - iy);
        double w = fade(z - iz);
        double a = corner(ix, iy, iz, seed);
        double b = corner(ix + 1, iy, iz, seed);
        double c = corner(ix, iy + 1, iz, seed);
        double dd = corner(ix + 1, iy + 1, iz, seed);
        double e = corner(ix, iy, iz + 1, seed);
        double f = corner(ix + 1, iy, iz + 1, seed);
        double g = corner(ix, iy + 1, iz + 1, seed);
        double h = corner(ix + 1, iy + 1, iz + 1, seed);
        // Interpolate along x, then y, then z.
        double ab = a + (b - a) * u;
        double cd = c + (dd - c) * u;
        double ef = e + (f - e) * u;
        double gh = g + (h - g) * u;
        double lo = ab + (cd - ab) * v;
        double hi = ef + (gh - ef) * v;
        return lo + (hi - lo) * w;
    }

    /** fractal noise over the given number of octaves, ~0..1 */
    static double fbm(double x, double y, double z, int seed, int oct)
    {
        double sum = 0;
        double amp = 0.5;
        double norm = 0;

        for (int o = 0; o < oct; o++)
        {
            sum += value(x, y, z, seed + o * 31) * amp;
            norm += amp;
            // The frequency roughly doubles per octave. The factor is not exactly 2 and the
            // coordinates are shifted, so successive octave lattices do not line up.
            x = x * 2.03 + 17.1;
            y = y * 2.03 + 3.7;
            z = z * 2.03 + 11.3;
            amp *= 0.5;
        }
        // Dividing by the summed amplitudes keeps the result in 0..1. oct must be at least 1,
        // since 0 gives 0/0 = NaN.
        return sum / norm;
    }

    /** puffy billowing fbm: remapped and smoothed to 0..1 */
    static double billow(double x, double y, double z, int seed, int oct)
    {
        double n = fbm(x, y, z, seed, oct);
        // Maps 0.28..0.74 onto 0..1 and clamps. For example, 0.51 becomes 0.5, which the
        // smoothstep leaves at 0.5.
        n = Math.max(0, Math.min(1, (n - 0.28) / 0.46));
        return n * n * (3 - 2 * n);
    }
}
