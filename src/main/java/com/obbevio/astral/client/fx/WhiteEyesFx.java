package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.SpaceFilm;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * A huge Steve with glowing white eyes appears beside the target and watches.
 * A cage of light outlines the ground he is about to take, his arm rises
 * toward it, and at impact the cage blinks out in a flash of white.
 */
public class WhiteEyesFx extends StrikeFx {

    /** Tick he appears. */
    private static final int APPEAR = 30;
    /** Tick his arm starts to rise toward the target. */
    private static final int RAISE  = 90;

    private static final Vec3 LIGHT = new Vec3(0.35, 0.8, 0.45).normalize();
    /** Half-width of each eye. */
    private static final double PX = 1.5;

    /**
     * Field initializers run after the super constructor, so `type` and `dirH()` are already set
     * here.
     */
    private final int impact = type.impactTick;
    private final Vec3 fwd   = dirH().scale(-1);
    private final Vec3 side  = Layouts.side(dirH());
    /** Half the width of the box of ground that is taken. */
    private final double half;

    public WhiteEyesFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.WHITE_EYES, target, dir, seed, power, caster);
        // `half` is assigned only after the field initializers run. Anything that reads it must
        // not be moved into a field initializer.
        this.half = 30 * power;
    }

    private Vec3 feet() {
        // He stands half + 14 past the box centre along the strike direction, 14 units clear of
        // the cage edge. At power 1 that is 44 units out.
        Vec3 p = target.add(dirH().scale(half + 14));
        return new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
    }

    @Override
    protected void onTick(int age) {
        // A small light on him while he looks.
        if (age > 4 && age < impact) FxManager.flash(0.3f * ramp(age, 4, 26), 0, target);
        if (age == APPEAR)                   { FxManager.flash(0.9f, 0xFFFFFF, target); FxManager.shake(2.5f, target); }
        if (age == impact)                   { FxManager.flash(1.0f, 0xFFFFFF, target); FxManager.shake(5f, target); }
    }

    @Override
    public String caption(float time) {
        if (time < APPEAR) return "caption.astralordnance.light_fails";
        if (time < RAISE)  return "caption.astralordnance.watching";
        if (time < impact) return "caption.astralordnance.locked";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        // From the far side of the box, looking across it toward him.
        Vec3 cam = clearOfGround(target.add(dirH().scale(-(half + 62)))
                .add(side.scale(30)).add(0, 26, 0), 8);
        Vec3 look = target.add(dirH().scale(half * 0.4)).add(0, 24, 0);
        return CameraShot.look(cam, look, filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        final int SKY = 0xFFFFFF;
        Vec3 feet = feet();
        // He stays 4 ticks past impact, so the blink happens while he is still there.
        boolean here = time >= APPEAR && time < impact + 4;

        if (here) figure(d, time, feet);

        // ── The thing that is not here anymore — as an empty light where it was ─
        Vec3 bLo = target.add(-half, -20 * power, -half);
        Vec3 bHi = target.add( half,  40 * power,  half);

        d.begin(Draw.Mode.ADD, true);

        // Lightning strikes where he is about to stand, just before he appears.
        if (time >= APPEAR - 4 && time < APPEAR + 8) {
            for (int b = 0; b < 3; b++)
                d.bolt(feet.add(0, 300, 0), feet.add(0, 24, 0), 16, 4, 0.6, SKY, 1f,
                        seed + (long) (time / 2) * 13 + b);
            // The glow fades from full at APPEAR to zero 8 ticks later. It already shows at full
            // strength during the 4 ticks before he appears.
            d.glow(feet.add(0, 24, 0), 40, SKY, 1f - ramp(time, APPEAR, APPEAR + 8));
        }

        // A faint cage outlines where the blocks are until they go — you can see
        // exactly what is being taken out of the world.
        float left = ramp(time, RAISE - 20, impact);
        if (left > 0 && time < impact) {
            // Seeded by time / 2 plus seed, so a flicker decision holds for two ticks and is the
            // same on every client sharing the seed.
            Random lr = new Random((long) (time / 2) + seed);
            float lf = 0.25f + 0.75f * left;
            // The chance of a dim frame is 25% when left is 0 and drops to none as left reaches 1.
            if (lr.nextFloat() < 0.25f * (1 - left)) lf *= 0.2f;     // flicker, fading as it firms up
            double t = 0.35 + 0.5 * left;
            for (int ax = 0; ax < 3; ax++) {
                for (int e = 0; e < 4; e++) {
                    // The two low bits of e pick the other two coordinates, (0,0), (1,0), (0,1)
                    // and (1,1). With 3 axes that covers all 12 box edges.
                    double u = ((e & 1) == 0) ? 0 : 1, v = ((e & 2) == 0) ? 0 : 1;
                    Vec3 x0 = corner(bLo, bHi, ax, 0, u, v), x1 = corner(bLo, bHi, ax, 1, u, v);
                    d.tube(x0, x1, t, t, 6, SKY, lf, lf);
                }
            }
            // A radius of half * 1.42 is about half times the square root of 2, just reaching the
            // corners of the square floor.
            d.disc(new Vec3(target.x, bLo.y + 0.2, target.z), Draw.UP, 0, half * 1.42,
                    SKY, 0.05f * left, 0.02f * left);
        }

        // ── The blip: his light closes, and so does the ground ───────────────
        if (time >= impact) {
            float t = time - impact;
            // The cage and glow fade from full to nothing over the 12 ticks after impact.
            float w = 1 - ramp(t, 0, 12);
            if (w > 0) {
                for (int ax = 0; ax < 3; ax++)
                    for (int e = 0; e < 4; e++) {
                        double u = ((e & 1) == 0) ? 0 : 1, v = ((e & 2) == 0) ? 0 : 1;
                        d.tube(corner(bLo, bHi, ax, 0, u, v), corner(bLo, bHi, ax, 1, u, v),
                                2.5, 2.5, 8, SKY, w, w);
                    }
                d.glow(target.add(0, 10, 0), half * 3.0, SKY, w);
            }
            shockwave(d, new Vec3(target.x, target.y, target.z), t, 40, half * 4.0, SKY);
        }
        d.end();
    }

    private static Vec3 corner(Vec3 lo, Vec3 hi, int a, double f, double u, double v) {
        // Axis a runs from 0 to 1 by f, while the next two axes, wrapping around, are fixed at u
        // and v. Each call therefore gives one end of a box edge.
        double[] p = new double[3]; p[a] = f; p[(a + 1) % 3] = u; p[(a + 2) % 3] = v;
        return new Vec3(lo.x + (hi.x - lo.x) * p[0], lo.y + (hi.y - lo.y) * p[1],
                lo.z + (hi.z - lo.z) * p[2]);
    }

    private void figure(Draw d, float time, Vec3 feet) {
        Vec3 up = Draw.UP, fwd = this.fwd;
        Vec3 right = up.cross(fwd).normalize();

        // The lift completes 14 ticks before impact, so the arm holds still while the cage
        // finishes.
        float rise  = smooth(ramp(time, RAISE, impact - 14));
        Vec3 ride = feet.add(0, 1.5 + Math.sin(time * 0.08) * 0.6, 0);

        // Head, shoulder, and the arm's aim, which swings forward as he lifts it.
        Vec3 waist = ride.add(0, 42, 0);
        Vec3 sH = ride.add(right.scale(-9)).add(0, 33, 0);
        // When rise is 0 the aim points straight down. When rise is 1 it is (0, -0.25, 0) plus 1.5
        // × fwd before normalizing, so the arm points mostly forward and a little down.
        Vec3 aimDir = new Vec3(0, -1, 0).add(fwd.scale(1.5 * rise)).add(0, 0.75 * rise, 0).normalize();

        // ── The form — him, many times life size ─────────────────────────────
        d.beginTex(SpaceFilm.STEVE);
        d.skinBox(waist, right.scale(6), up.scale(6), fwd.scale(6), 0, 0, 8, 8, 8, LIGHT);
        d.skinBox(ride.add(0, 27, 0), right.scale(6), up.scale(9), fwd.scale(3),
                16, 16, 8, 12, 4, LIGHT);
        d.skinBox(ride.add(right.scale(-3)).add(0, 9, 0), right.scale(3), up.scale(9), fwd.scale(3),
                0, 16, 4, 12, 4, LIGHT);
        d.skinBox(ride.add(right.scale(3)).add(0, 9, 0), right.scale(3), up.scale(9), fwd.scale(3),
                16, 48, 4, 12, 4, LIGHT);
        d.skinBox(ride.add(right.scale(9)).add(0, 27, 0), right.scale(3), up.scale(9), fwd.scale(3),
                32, 48, 4, 12, 4, LIGHT);
        Vec3 bDown = aimDir.scale(-1);
        // This builds a frame for the arm box that turns with the aim, so the arm stays a box as
        // it swings.
        Vec3 bFwd = right.cross(bDown).normalize();
        d.skinBox(sH.add(aimDir.scale(6)), right.scale(3), bDown.scale(9), bFwd.scale(3),
                40, 16, 4, 12, 4, LIGHT);
        d.endTex();

        // ── Two glowing white eyes ───────────────────────────────────────────
        d.begin(Draw.Mode.ADD, true);
        for (int s = -1; s <= 1; s += 2) {
            // 3.04 * 2 = 6.08, just beyond the 6 given as the head's forward axis. The eye quads
            // sit in front of the face rather than inside it.
            Vec3 eye = waist.add(fwd.scale(3.04 * 2)).add(right.scale(s * 2 * PX))
                    .add(0, -0.5 * PX, 0);
            Vec3 hw = right.scale(PX), hh = up.scale(PX * 0.5);
            // The same quad is drawn three times in ADD mode, and each pass adds brightness.
            for (int p = 0; p < 3; p++)
                d.quad(eye.subtract(hw).subtract(hh), eye.add(hw).subtract(hh),
                        eye.add(hw).add(hh), eye.subtract(hw).add(hh),
                        0xFFFFFF, 1, 1, 1, 1);
            d.glow(eye, 3.4, 0xFFFFFF, 0.8f);
        }

        // A spark in his raised hand, with a thin line down to the target.
        if (rise > 0.2f) {
            Vec3 hand = sH.add(aimDir.scale(15));
            d.glow(hand, 2f + 5f * rise, 0xFFFFFF, rise);
            d.tube(hand, target.add(0, 14, 0), 0.25, 0.25, 5, 0xFFFFFF, 0.5f * rise, 0.1f * rise);
        }
        d.end();
    }
}
