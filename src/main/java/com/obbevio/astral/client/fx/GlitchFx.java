/*
 * Renders the blue-screen strike and drives its shakes, flashes, captions and camera from the
 * strike age. The constructor fixes the radius, facing axes and light, and both onTick and render
 * use the same window from impact to end, where end is 130 ticks after impact. Each render call
 * builds a fresh Random from the seed and a 3-tick frame number, so identical seeds give identical
 * corruption. The cubes, bars and pillars stop at end, when the shockwaves and the panel take
 * over.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Blue-screen strike: missing-texture cubes, corruption bars and light pillars
 * flicker over the target area, then a blue screen panel (perspective quads,
 * not a HUD) with a sad face and text lines appears, holds and collapses.
 */
public class GlitchFx extends StrikeFx {
    private static final int MAGENTA = 0xF800F8, BLACK = 0x0A0A0A, BLUE = 0x0A58CA, CYAN = 0x3CF0FF;
    private static final Vec3 X = new Vec3(1.0, 0.0, 0.0);
    private static final Vec3 Z = new Vec3(0.0, 0.0, 1.0);
    /**
     * These initialisers run after the super constructor has set type, so impact can be read here;
     * the corrupting window is impact inclusive to end exclusive.
     */
    private final int impact = type.impactTick, end = impact + 130;
    private final double r; private final Vec3 dh, side, light;

    public GlitchFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.BLUE_SCREEN, target, dir, seed, power, caster);
        // Sets the spread radius for cubes, bars, pillars and the target ring, for example 34
        // blocks at power 1.
        r = 34 * power;
        // The side vector is the panel's horizontal axis in mark and the bars' long axis, so
        // changing it rotates both.
        dh = dirH(); side = Layouts.side(dh); light = keyLight();
    }

    @Override
    protected void onTick(int t) {
        // The modulus tests the absolute tick rather than the tick since impact, so the first
        // shake can fall a few ticks after impact.
        if (t >= impact && t < end && t % 7 == 0) FxManager.shake(2.5f, target);
        if (t >= impact && t < end && t % 23 == 0) FxManager.flash(0.18f, MAGENTA, target);
        // This single stronger hit lines up with render's shockwaves, which start when age reaches
        // end.
        if (t == end) { FxManager.flash(0.9f, 0x6AA8FF, target); FxManager.shake(8f, target); }
    }

    @Override
    public String caption(float age) {
        if (age < impact) return "caption.astralordnance.locked";
        return age < end ? "caption.astralordnance.corrupting" : "caption.astralordnance.crashed";
    }

    @Override
    public CameraShot camera(float age) {
        if (age < 10) return null;                 // no camera shot for the first 10 ticks
        Vec3 eye = clearOfGround(target.add(dh.scale(-84)).add(side.scale(16)).add(0, 28, 0), 8.0);
        // crash goes from 0 to 1 between end-6 and end+10, lifting the look-at point from 12 to
        // 12+20·power blocks toward the panel.
        float crash = smooth(ramp(age, end - 6, end + 10));
        Vec3 at = target.add(0, 12 + 20 * crash * power, 0);
        return CameraShot.look(eye, at, filmBlend(age, 10, 14, 15));
    }

    /** One missing-texture cube: eight sub-cubes checkered magenta/black. */
    private void missing(Draw d, Vec3 c, double h) {
        double q = h / 2;
        for (int b = 0; b < 8; b++) {
            // Each bit of b picks a sign per axis: b=5 (binary 101) gives +1, -1, +1, and its bit
            // count of 2 is even, so it is magenta. Neighbouring sub-cubes differ by one bit,
            // which produces the checker.
            int sx = (b & 1) * 2 - 1, sy = ((b >> 1) & 1) * 2 - 1, sz = ((b >> 2) & 1) * 2 - 1;
            d.box(c.add(sx * q, sy * q, sz * q), X.scale(q), Draw.UP.scale(q), Z.scale(q),
                    Integer.bitCount(b) % 2 == 0 ? MAGENTA : BLACK, light);
        }
    }

    /** A flat quad in the panel plane spanning side offsets c0..c1 and
     *  heights y0..y1 around mid. */
    private void mark(Draw d, Vec3 mid, double c0, double y0, double c1, double y1,
                      int rgb, float a) {
        // Corners go top-left, top-right, bottom-right, bottom-left, with one alpha for all four.
        Vec3 a0 = mid.add(side.scale(c0)).add(0, y1, 0), a1 = mid.add(side.scale(c1)).add(0, y1, 0);
        Vec3 b1 = mid.add(side.scale(c1)).add(0, y0, 0), b0 = mid.add(side.scale(c0)).add(0, y0, 0);
        d.quad(a0, a1, b1, b0, rgb, a, a, a, a);
    }

    @Override
    public void render(Draw d, float age) {
        // flick rises to only 0.25 before impact, is 1 during the window and drops to 0 at end,
        // which removes the cubes, bars and pillars at the crash.
        float flick = age < impact ? 0.25f * ramp(age, 6, impact) : (age < end ? 1f : 0f);
        long frame = (long) Math.floor(age / 3);           // corruption re-rolls every 3 ticks
        // Every random draw below comes from f in a fixed order, so adding or reordering draws
        // reshuffles the whole layout.
        Random f = new Random(seed * 31 + frame);

        // missing-texture cubes dancing over the land
        int n = (int) (30 * flick);
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < n; i++) {
            // The square root spreads points evenly over the disc's area instead of bunching them
            // at the centre.
            double ang = f.nextDouble() * Math.PI * 2, dist = Math.sqrt(f.nextDouble()) * r;
            double gx = Math.floor(target.x + Math.cos(ang) * dist),
                   gz = Math.floor(target.z + Math.sin(ang) * dist);
            double h = (1 + f.nextInt(4)) * power;
            // The height is floored to the block grid, like gx and gz, and the centre is then
            // raised by h so the cube sits above it.
            double y = Math.floor(ground(gx, gz, target.y) + f.nextInt(26) * f.nextDouble());
            missing(d, new Vec3(gx, y + h, gz), h);
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // pre: the target ring pulses
        if (age < impact) {
            float p = 0.5f + 0.5f * (float) Math.sin(age * 0.5);
            // The ring's alpha swings between 0.25 and 0.6.
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 1, r, type.color, 0f, 0.25f + 0.35f * p);
        }
        // corruption bars over the landscape
        if (flick > 0) {
            for (int b = 0; b < 7; b++) {
                double y = target.y + f.nextDouble() * 30 * power;
                // Each bar's half-length is between 0.4r and 1.2r.
                double off = (f.nextDouble() - 0.5) * r, half = r * (0.4 + f.nextDouble() * 0.8);
                double thick = 0.2 + f.nextDouble() * 0.9;
                Vec3 m = new Vec3(target.x, y, target.z).add(dh.scale(off))
                        .add(side.scale((f.nextDouble() - 0.5) * r));
                int rgb = b % 3 == 0 ? MAGENTA : (b % 3 == 1 ? CYAN : 0xFFFFFF);
                d.quad(m.add(side.scale(-half)).add(0, thick, 0), m.add(side.scale(half)).add(0, thick, 0),
                        m.add(side.scale(half)).add(0, -thick, 0), m.add(side.scale(-half)).add(0, -thick, 0),
                        rgb, 0.5f * flick, 0.5f * flick, 0.5f * flick, 0.5f * flick);
            }
            // vertical light pillars
            for (int b = 0; b < 5; b++) {
                double ang = f.nextDouble() * Math.PI * 2, dist = f.nextDouble() * r;
                Vec3 c = new Vec3(target.x + Math.cos(ang) * dist, target.y - 2, target.z + Math.sin(ang) * dist);
                d.tube(c, c.add(0, 30 + f.nextDouble() * 60, 0), 0.8, 0.8, 4,
                        b % 2 == 0 ? 0x2A5CFF : CYAN, 0.6f * flick, 0f);
            }
        }
        // the crash: two shockwaves
        float dead = age - end;
        if (dead >= 0) {
            shockwave(d, target, dead, 36, r * 3.0, 0x6AA8FF);
            // The second wave starts 6 ticks later because its age stays negative until then.
            shockwave(d, target, dead - 6, 40, r * 2.4, 0xFFFFFF);
        }
        d.end();

        // ── the BLUE SCREEN panel: perspective quads → real depth ──
        // flickers in before the crash → holds → collapses
        float booth = age < end - 8 ? 0f : (age < end ? ((int) age % 3 == 0 ? 0.8f : 0f)
                : 1f - ramp(age, end + 56, end + 62));
        if (booth > 0f) {
            // shut-down sequence: vertical collapse to a thin line
            double z = 1.0 - ramp(age, end + 56, end + 62) * 0.96;
            double pw = 46 * power, phh = 27 * power * z, s = power;
            Vec3 mid = target.add(0, 36 * power, 0);
            d.begin(Draw.Mode.ALPHA, true);
            mark(d, mid, -pw, -phh, pw, phh, BLUE, 0.9f * booth);             // the screen
            d.end();
            d.begin(Draw.Mode.ADD, true);
            Vec3 pm = mid.subtract(dh.scale(0.4));                            // the face, 0.4 m in front
            // The face and text fade with both the blink and the collapse.
            float tt = booth * (float) z;
            int W = 0xFFFFFF;
            mark(d, pm, -36 * s, 15 * s, -33 * s, 18 * s, W, tt);  // :(  upper dot
            mark(d, pm, -36 * s, 6 * s, -33 * s, 9 * s, W, tt);   // :(  lower dot
            mark(d, pm, -29 * s, 8 * s, -26.5 * s, 16 * s, W, tt); // :(  bracket stem
            mark(d, pm, -26.5 * s, 16 * s, -24 * s, 19 * s, W, tt);
            mark(d, pm, -26.5 * s, 5 * s, -24 * s, 8 * s, W, tt);
            // Each value is a line's length in units of s, measured from the left edge at -36; a 0
            // leaves a gap.
            double[] qr = {58, 66, 40, 0, 24, 49};
            for (int k = 0; k < qr.length; k++) {                              // text lines; 0 = blank line
                if (qr[k] == 0) continue;
                // Lines step down 4.2·s each. For example, k=1 gives a top at -5.2·s and a right
                // end at (-36+66)·s = 30·s.
                double y = (-1 - k * 4.2) * s;
                mark(d, pm, -36 * s, y - 1.3 * s, (-36 + qr[k]) * s, y, W, 0.85f * tt);
            }
            d.end();
        }
    }
}
