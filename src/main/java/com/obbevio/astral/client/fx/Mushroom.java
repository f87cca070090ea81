package com.obbevio.astral.client.fx;

import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.Quality;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Shared blocky cloud machinery: mushroom clouds built from light-shaded
 * cubes snapped to one grid — a rising trunk, a torus-shaped head with a
 * domed top and hot core, a ring around the stem and a skirt of dust
 * arms spreading over the ground.
 */
final class Mushroom
{
    private Mushroom() { }

    /** mix two RGB ints; f outside [0,1] clamps */
    static int mix(int a, int b, double f)
    {
        f = f < 0 ? 0 : Math.min(1, f);
        int r = (int) Math.round(((a >> 16) & 0xff) + (((b >> 16) & 0xff) - ((a >> 16) & 0xff)) * f);
        int g = (int) Math.round(((a >> 8) & 0xff) + (((b >> 8) & 0xff) - ((a >> 8) & 0xff)) * f);
        int bl = (int) Math.round((a & 0xff) + ((b & 0xff) - (a & 0xff)) * f);
        return (r << 16) | (g << 8) | bl;
    }

    /** smooth ease 0..1 (clamped) */
    private static double smooth(double x)
    {
        x = x < 0 ? 0 : Math.min(1, x);
        return x * x * (3 - 2 * x);
    }

    /** a cube at (cx,cy,cz) with half-size h: only the faces turned
     *  toward the camera are emitted; an upward face gets top, side
     *  faces toward the light get lit, the rest low */
    static void cube(Draw d, double cx, double cy, double cz, double h,
                     int top, int lit, int low, Vec3 light)
    {
        Vec3 cam = d.cam;
        double s0 = cam.x - cx;
        double s1 = cam.y - cy;
        double s2 = cam.z - cz;
        // camera inside the cube: draw nothing
        if (Math.abs(s0) < h && Math.abs(s1) < h && Math.abs(s2) < h)
        {
            return;
        }
        // For each axis, pick the face on the camera's side.
        double dx = s0 > 0 ? h : -h;
        double dy = s1 > 0 ? h : -h;
        double dz = s2 > 0 ? h : -h;
        // A side face is lit when its outward normal has the same sign as the light on that axis.
        // A downward face always gets low.
        int ctx = dx * light.x > 0 ? lit : low;
        int ctz = dz * light.z > 0 ? lit : low;
        int cty = dy > 0 ? top : low;

        // A face is emitted only when the camera is beyond its plane. Inside an axis's slab,
        // neither face on that axis is visible.
        if (Math.abs(s0) > h)
        {
            float r = ((ctx >> 16) & 0xff) / 255f;
            float g = ((ctx >> 8) & 0xff) / 255f;
            float b = (ctx & 0xff) / 255f;
            double x = cx + dx;
            d.vertex(x, cy - h, cz - h, r, g, b, 1f); d.vertex(x, cy + h, cz - h, r, g, b, 1f);
            d.vertex(x, cy + h, cz + h, r, g, b, 1f); d.vertex(x, cy - h, cz + h, r, g, b, 1f);
        }

        if (Math.abs(s1) > h)
        {
            float r = ((cty >> 16) & 0xff) / 255f;
            float g = ((cty >> 8) & 0xff) / 255f;
            float b = (cty & 0xff) / 255f;
            double y = cy + dy;
            d.vertex(cx - h, y, cz - h, r, g, b, 1f); d.vertex(cx + h, y, cz - h, r, g, b, 1f);
            d.vertex(cx + h, y, cz + h, r, g, b, 1f); d.vertex(cx - h, y, cz + h, r, g, b, 1f);
        }

        if (Math.abs(s2) > h)
        {
            float r = ((ctz >> 16) & 0xff) / 255f;
            float g = ((ctz >> 8) & 0xff) / 255f;
            float b = (ctz & 0xff) / 255f;
            double z = cz + dz;
            d.vertex(cx - h, cy - h, z, r, g, b, 1f); d.vertex(cx + h, cy - h, z, r, g, b, 1f);
            d.vertex(cx + h, cy + h, z, r, g, b, 1f); d.vertex(cx - h, cy + h, z, r, g, b, 1f);
        }
    }

    /** world cube grid — set from the cloud's size each frame: pieces
     *  snap to one grid for the whole mushroom (adjacent pieces align),
     *  and the grid grows with the cloud so the cube count stays modest */
    private static double grid = 1;

    /**
     * Rounds to the nearest grid multiple. With grid 2, 4.9 becomes 4 and 5 becomes 6.
     */
    private static double snap(double v) { return Math.round(v / grid) * grid; }

    /** one cloud piece: scaled by its nearness to the camera, its size
     *  and position snapped to the grid, coloured from the ramp by heat */
    private static void piece(Draw d, double x, double y, double z,
                              double s, int[] ramp, double heat, Vec3 light)
    {
        double near = Billow.near(d.cam, x, y, z, s * 2);

        // Pieces shrunk below 2% are dropped here rather than drawn at the minimum cube size
        // below.
        if (near < 0.02)
        {
            return;
        }

        s *= near;
        // half-sizes snap to multiples of half a grid cell, at least one
        double pg = grid * 0.5;
        // With grid 2, s 2.4 becomes 2 and s 0.3 becomes 1.
        s = Math.max(pg, Math.round(s / pg) * pg);
        int last = ramp.length - 1;
        // Heat picks a ramp index. The top face takes one step higher and the low faces one step
        // lower, all clamped. With 6 entries, heat 0.5 gives index 3 (2.5 rounded), top 4 and low
        // 2. The ramp must not be empty.
        int ci = (int) Math.round(heat * last);
        ci = ci < 0 ? 0 : Math.min(last, ci);
        cube(d, snap(x), snap(y), snap(z), s,
                ramp[Math.min(last, ci + 1)], ramp[ci], ramp[Math.max(0, ci - 1)], light);
    }

    /** draw the cloud rising to full size then fading — the fire ramp
     *  cools into smoke over time */
    static void draw(Draw d, Vec3 base, float t, float dur, double r,
                     int[] pal, int[] dust, Vec3 light, long seed, double detail)
    {
        if (t < 0 || t > dur || r <= 0)
        {
            return;
        }
        // age is 1 until tick 10 and 0 from tick 180.
        double age = 1 - smooth((t - 10) / 170.0);
        // Reads pal[0..4], so pal needs at least five entries. The fire ramp is pal reversed,
        // topped by pal[0] lifted toward white.
        fireRamp[0] = pal[4];
        fireRamp[1] = pal[3];
        fireRamp[2] = pal[2];
        fireRamp[3] = pal[1];
        fireRamp[4] = pal[0];
        fireRamp[5] = mix(pal[0], 0xffffff, 0.6);
        for (int i = 0; i < 6; i++)
        {
            // The tint toward pal[4] falls from 22% at the darkest step to 7% at the lightest.
            smokeRamp[i] = mix(SMOKE[i], pal[4], 0.22 - i * 0.03);
            // The fire share is age × 1.4 minus 0.13 per step below the top. The top step stays
            // pure fire until age drops below about 0.71, and the bottom step starts at 0.75.
            // Every step is pure smoke once age reaches 0.
            cooling[i] = mix(smokeRamp[i], fireRamp[i], age * 1.4 - (5 - i) * 0.13);
        }
        // a shorter column than the default blocky cloud
        blocky(d, base, t, dur, r, cooling, dust, detail, light, seed, 0.72);
    }

    /** smoke ladder, dark to light, tinted toward the palette's darkest
     *  colour and blended from the fire ramp while the cloud is hot */
    private static final int[] SMOKE = { 0x3A332D, 0x4E463E, 0x6E6356, 0x8C7E6E, 0xC8BAA6, 0xEDE3D2 };
    /**
     * Scratch arrays overwritten on every draw call; cooling is then passed to blocky as its
     * palette.
     */
    private static final int[] cooling = new int[6];
    private static final int[] fireRamp = new int[6];
    private static final int[] smokeRamp = new int[6];

    static void blocky(Draw d, Vec3 base, float t, float dur, double r, int[] pal,
                       int[] dust, double detail, Vec3 light, long seed)
    {
        blocky(d, base, t, dur, r, pal, dust, detail, light, seed, 1);
    }

    static void blocky(Draw d, Vec3 base, float t, float dur, double r, int[] pal,
                       int[] dust, double detail, Vec3 light, long seed, double morph)
    {
        if (t < 0 || t > dur || r <= 0)
        {
            return;
        }

        double k = smooth(t / 40.0);                                 // trunk fill
        double rise = smooth(t / 70.0);                              // head climbs
        double arms = smooth(t / 80.0);                              // skirt spreads out
        // life is 1 until 50 ticks before dur and 0 at dur. sp also grows from 0 over the first 4
        // ticks.
        double life = 1 - smooth((t - (dur - 50)) / 50.0);
        double sp = r * life * smooth(t / 4.0);
        // At morph 1 the head climbs from 1.25r to 3.4r above the base.
        double height = r * (1.25 + 2.15 * rise) * morph;
        double big = sp * (0.62 + 0.38 * k);                        // head size
        // Returns before grid is set or a batch is begun, so a nearly invisible frame leaves grid
        // as it was.
        if (sp < 0.1)
        {
            return;
        }

        // one grid for the whole cloud, scaled with its size
        grid = Math.max(0.25, r * 0.055);
        // The same seed replays the same sequence every frame, so each piece keeps its identity.
        // Each loop draws its random values before the Quality.keep check, so skipped pieces still
        // consume them. Loop counts scale with detail, so changing detail reshuffles the later
        // sections.
        Random h = new Random(seed);

        // rising trunk: pieces climb from the base to the head and wrap
        // around, widest at the foot
        double slow = Quality.pieceScale();
        d.begin(Draw.Mode.SOLID, true);
        int bn = (int) (150 * detail);

        for (int i = 0; i < bn; i++)
        {
            // Each piece climbs the full height in about 91 ticks (1/0.011), then wraps back to
            // the base.
            double u = (h.nextDouble() + t * 0.011) % 1;
            double ang = h.nextDouble() * Math.PI * 2 + u * 1.8;
            double spread = h.nextDouble();
            double size = h.nextDouble();

            if (!Quality.keep(i))
            {
                continue;
            }

            // taper is 1 at u 0 but only about 0.06 at u 0.5, so the widening stays near the foot.
            double taper = Math.pow(1 - u, 4);
            double rr = sp * (0.14 + 0.42 * taper + 0.08 * u * u) * (0.2 + 0.8 * spread);
            double s = sp * (0.12 + 0.05 * size) * (1 + 0.7 * taper) * slow;
            piece(d, base.x + Math.cos(ang) * rr, base.y + s * 0.6 + height * u * 0.96,
                    base.z + Math.sin(ang) * rr, s, pal, 1 - spread * 0.5 - u * 0.15, light);
        }

        // Main mushroom head: a rolling torus of pieces, hotter on the
        // inner side and underneath.
        Vec3 head = base.add(0, height, 0);
        double rx = big * 0.64;
        double ry = big * 0.60;
        // The roll speed drops from 0.03 to 0.0135 per tick as the head finishes rising.
        double drift = t * 0.03 * (1 - 0.55 * rise);
        int lobes = (int) (380 * detail);

        for (int i = 0; i < lobes; i++)
        {
            double th = h.nextDouble() * Math.PI * 2;
            double ph = h.nextDouble() * Math.PI * 2 - drift;
            double vol = h.nextDouble();
            double size = h.nextDouble();

            if (!Quality.keep(i))
            {
                continue;
            }

            // The square root spreads pieces evenly over the tube's cross-section, no closer than
            // 0.3 ry to its centre line.
            double rad = ry * (0.3 + 0.7 * Math.sqrt(vol));
            double cp = Math.cos(ph);
            double sp2 = Math.sin(ph);
            // hx and hz are the same distance from the head axis; th alone sets the direction.
            double hx = rx + rad * cp;
            double hy = rad * 0.85 * sp2;
            double hz = rx + rad * cp;
            double s = big * (0.15 + 0.07 * size) * slow;
            // The inner side (cp = -1) gains 0.36 and the upper half loses up to 0.20. Heat above
            // 1 clamps to the top ramp entry.
            double heat = 0.74 - 0.36 * cp - vol * 0.30 - Math.max(0, sp2) * 0.20 + 0.10 * (1 - rise);
            piece(d, head.x + Math.cos(th) * hx, head.y + hy, head.z + Math.sin(th) * hz,
                    s, pal, heat, light);
        }

        // domed top of the head
        int tg = (int) (90 * detail);

        for (int i = 0; i < tg; i++)
        {
            double th = h.nextDouble() * Math.PI * 2;
            // The square root gives even cover of the disc. The dome stands 0.9 ry above the head
            // at the centre and 0.55 ry at the rim.
            double rr = Math.sqrt(h.nextDouble());
            double size = h.nextDouble();

            if (!Quality.keep(i))
            {
                continue;
            }

            double hx = rx * 0.95 * rr;
            double hy = ry * (0.55 + 0.35 * Math.sqrt(Math.max(0, 1 - rr * rr)));
            double hz = hx;
            double s = big * (0.16 + 0.06 * size) * slow;
            piece(d, head.x + Math.cos(th) * hx, head.y + hy, head.z + Math.sin(th) * hz,
                    s, pal, 0.42 - 0.12 * rr + 0.15 * (1 - rise) + 0.10 * size, light);
        }

        // hot core inside the head, cooling as it rises
        int cr = (int) (34 * detail);

        for (int i = 0; i < cr; i++)
        {
            double th = h.nextDouble() * Math.PI * 2;
            double rr = rx * 0.70 * Math.sqrt(h.nextDouble());
            double up = h.nextDouble();
            double size = h.nextDouble();

            if (!Quality.keep(i))
            {
                continue;
            }

            piece(d, head.x + Math.cos(th) * rr, head.y + ry * (0.05 + 0.50 * up),
                    head.z + Math.sin(th) * rr, big * 0.20 * slow, pal,
                    0.85 + 0.15 * size - 0.25 * rise, light);
        }

        // ring rolling around the stem, a little above its middle
        int stem = (int) (48 * detail);

        for (int i = 0; i < stem; i++)
        {
            double th = h.nextDouble() * Math.PI * 2;
            double ph = h.nextDouble() * Math.PI * 2 - drift * 1.4;
            // rr is the ring's tube radius. rad is the distance from the stem axis, which grows as
            // the trunk fills.
            double rr = sp * 0.15;
            if (!Quality.keep(i))
            {
                continue;
            }
            double rad = sp * (0.34 + 0.20 * k) + rr * Math.cos(ph);
            // The inner side of the ring (cos ph = -1) runs hottest at 1.0, the outer side at
            // 0.40.
            piece(d, base.x + Math.cos(th) * rad,
                    base.y + height * 0.56 + rr * Math.sin(ph),
                    base.z + Math.sin(th) * rad, sp * 0.10 * slow, pal,
                    0.70 - 0.30 * Math.cos(ph), light);
        }

        // Ground skirt: two of three pieces run along fixed radial arms,
        // the rest scatter as dust, brighter on the side toward the light.
        int arcs = 14;
        double whole = sp;
        int endsA = (int) (300 * detail);

        for (int i = 0; i < endsA; i++)
        {
            // Every third piece is loose dust. Arm pieces follow arm i % 14 with about ±0.08 rad
            // of jitter.
            boolean arm = i % 3 != 0;
            double a = arm ? (i % arcs) * Math.PI * 2 / arcs + (h.nextDouble() - 0.5) * 0.16
                    : h.nextDouble() * Math.PI * 2;
            double u = h.nextDouble();
            // Arms reach 0.45r..1.25r at the start and up to 2.95r once fully spread. Dust uses a
            // square root for even cover of its disc.
            double rr = r * (arm ? 0.45 + (0.80 + 1.7 * arms) * u
                    : 0.30 + (0.55 + 1.0 * arms) * Math.sqrt(u));
            double s = whole * (0.07 + 0.05 * h.nextDouble()) * (1 - 0.5 * u) * (0.5 + 0.5 * k);
            double under = 0.35 + 0.50 * h.nextDouble();

            if (!Quality.keep(i))
            {
                continue;
            }

            double sss = s * slow;
            // The horizontal light component along the outward direction, clamped at 0. Pieces
            // facing away get only the base heat minus 0.15.
            double lit = Math.max(0, Math.cos(a) * light.x + Math.sin(a) * light.z);
            double px = base.x + Math.cos(a) * rr;
            double pz = base.z + Math.sin(a) * rr;
            piece(d, px, base.y + sss, pz, sss, dust, under - 0.15 + 0.25 * lit, light);

            // Inner dust (u < 0.4) gets a second, smaller cube stacked on top.
            if (!arm && u < 0.4)
            {
                piece(d, px, base.y + sss * 2.5, pz, sss * 0.7, dust, under + 0.1, light);
            }
        }

        d.end();
    }
}
