/*
 * Animates a box-model creature that bursts up at the target, follows a path from Layouts and
 * plunges down at a second ground point, dive. render turns t into an arc parameter s, poses the
 * body from points measured back along the arc, and adds debris eruptions and shockwaves at both
 * ground points. Tick impactTick and tick 150 are the phase boundaries shared by onTick, caption,
 * camera and render.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/** Leviathan strike: a whale model breaks out at the target, arcs over and dives back down. */
public class LeviathanFx extends StrikeFx {

    private static final double K = 8.0;
    private final BoxModel model = BoxModels.get("leviathan");
    private final int impact = type.impactTick;
    private final Vec3 dh = dirH(), side = Layouts.side(dh);
    /**
     * Landing point: the horizontal position from Layouts.levDive, with its height snapped to the
     * ground there, using the target height as reference.
     */
    private final Vec3 dive;
    private final Vec3 light = side.scale(-0.5).add(dh.scale(0.35)).add(0, 0.75, 0).normalize();

    public LeviathanFx(Vec3 target, Vec3 dir, long seed, float power, boolean local) {
        super(WeaponType.LEVIATHAN, target, dir, seed, power, local);
        Vec3 dv = Layouts.levDive(target, dh);
        dive = new Vec3(dv.x, ground(dv.x, dv.z, target.y), dv.z);
    }

    /** Point on the leviathan's path at arc parameter s. */
    private Vec3 arc(double s) {
        return Layouts.levArc(target, dh, s);
    }

    @Override
    protected void onTick(int age) {
        // A light shake on each age divisible by 3 within the 23 ticks before impact.
        if (age > impact - 24 && age < impact && age % 3 == 0)
            FxManager.shake(1.5f, target);
        if (age == impact) {
            FxManager.flash(0.4f, 0xC8B8A0, target);
            FxManager.shake(6.0f, target);
        }
        if (age == 150) {
            FxManager.flash(0.4f, 0xC8B8A0, dive);
            FxManager.shake(7.0f, dive);
        }
    }

    @Override
    public String caption(float t) {
        if (t < impact) return "caption.astralordnance.arriving";
        if (t < 150.0f) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        Vec3 eye = clearOfGround(target
                        .add(side.scale(-140.0))
                        .add(dh.scale(48.0))
                        .add(0, 42.0, 0),
                8.0);
        // s is clamped to [0, 1]. Between impact and tick 150 the camera looks 8 below the
        // creature's current arc point.
        double s = Math.max(0, Math.min(1, Layouts.levParam(t)));
        Vec3 at;
        if (t < impact) {
            at = target.add(0, 10, 0);
        } else if (t > 150.0f) {
            at = dive.add(0, 8, 0);
        } else {
            Vec3 crest = arc(s);
            at = crest.add(0, -8, 0);
        }
        return CameraShot.look(eye, at, filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int col = type.color;
        double s = Layouts.levParam(t);
        // Body length from mouth to tail tip: 204 segments of 0.5*power equals 102*power. The body
        // is therefore drawn until its tail tip passes arc parameter 1.
        double seg = 1632.0 * power / 16;

        if (s > 0 && back(s, seg) < 1) body(d, s, t);

        eruption(d, target, t - impact, 36);
        eruption(d, dive, t - 150.0f, 24);

        d.begin(Draw.Mode.ADD, true);
        if (t < impact) {
            float pulse = 0.5f
                    + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP,
                    13.0f * power, 14.0f * power,
                    col, 0.0f, 0.3f + 0.4f * pulse);
            // Eight cracks, 45 degrees apart and offset by 0.4 rad, extend to 16*power over the
            // last 30 ticks before impact. Each uses seed + i, so its jagged shape stays the same
            // from frame to frame.
            float crack = ramp(t, impact - 30, impact);
            if (crack > 0) {
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4.0 + 0.4;
                    Vec3 from = target.add(0, 0.7, 0);
                    Vec3 to = target.add(
                            Math.cos(a) * 16.0 * power * crack, 0.7,
                            Math.sin(a) * 16.0 * power * crack);
                    d.bolt(from, to, 6, 1.8, 0.3, 0xC8B8A0, crack, seed + i);
                }
                d.glow(target.add(0, 1, 0),
                        6.0f + 10.0f * crack, 0xC8B8A0,
                        0.5f * crack);
            }
        }
        if (t >= impact)
            shockwave(d, target, t - impact, 36.0f,
                    60.0f * power, 0xC8B8A0);
        if (t >= 150.0f)
            shockwave(d, dive, t - 150.0f, 40.0f,
                    70.0f * power, 0xC8B8A0);
        d.end();
    }

    // --- body placement along the arc ---

    /** Steps back along the arc from s until the given distance is covered; returns the arc parameter there. */
    private double back(double s, double units) {
        // Steps backward in fixed parameter steps of 0.004 and subtracts each chord length from
        // units. A step that would overshoot is interpolated: with 3 units left and a 4-unit chord
        // it returns s - 0.003. Units of zero or less return s unchanged, and s is not bounded
        // below.
        double ds = 0.004;
        Vec3 prev = arc(s);
        while (units > 0) {
            Vec3 cur = arc(s - ds);
            double g = prev.distanceTo(cur);
            if (g >= units) return s - ds * units / g;
            units -= g;
            s -= ds;
            prev = cur;
        }
        return s;
    }

    /** Pitch in degrees of the arc chord from lo to hi. */
    private double pitch(double lo, double hi) {
        Vec3 dd = arc(hi).subtract(arc(lo));
        // atan2 of the rise over the horizontal run gives the angle above horizontal, which is
        // positive when hi is higher.
        return Math.toDegrees(Math.atan2(dd.y, Math.sqrt(dd.x * dd.x + dd.z * dd.z)));
    }

    /**
     * Every joint angle is clamped to ±28 degrees, however sharply the arc curves.
     */
    private static double bend(double deg) {
        return Math.max(-28.0, Math.min(28.0, deg));
    }

    private void body(Draw d, double s, float t) {
        // Body distances are in units of 0.5*power. Each landmark is measured back along the arc
        // from the mouth at s, so the body bends to follow the path.
        double seg = 8.0 * power / 16;
        double sHead = back(s, 58.0 * seg);
        double sChest = back(s, 94.0 * seg);
        double sT1 = back(s, 128.0 * seg);
        double sT2 = back(s, 146.0 * seg);
        double sT3 = back(s, 164.0 * seg);
        double sFluke = back(s, 180.0 * seg);
        double sTip = back(s, 204.0 * seg);

        // Chest origin sits on the arc, facing from tail toward head.
        Vec3 fwd = arc(sHead).subtract(arc(sT1)).normalize();
        BoxModel.Placement p = new BoxModel.Placement(arc(sChest), fwd, Draw.UP, K * power);

        // Pitch of each spine segment along the arc.
        double pChest = pitch(sT1, sHead);
        double pHead = pitch(sHead, s);
        double pT1 = pitch(sT2, sT1);
        double pT2 = pitch(sT3, sT2);
        double pT3 = pitch(sFluke, sT3);
        double pFluke = pitch(sTip, sFluke);

        // The jaw opens as s goes from 0.02 to 0.25 and closes from 0.55 to 0.9, so it is fully
        // open between about 0.25 and 0.55.
        double open = smooth(ramp((float) s, 0.02f, 0.25f))
                * (1 - smooth(ramp((float) s, 0.55f, 0.9f)));
        double flap = Math.sin(t * 0.22);

        // Each spine bone pitches by its own chord pitch minus that of the segment toward the
        // head. The two fins swing in opposite directions about Z.
        BoxModel.Pose pose = bone -> switch (bone) {
            case "head" -> new Vec3(bend(pHead - pChest), 0, 0);
            case "jaw" -> new Vec3(-26.0 * open, 0, 0);
            case "tail1" -> new Vec3(bend(pT1 - pChest), 0, 0);
            case "tail2" -> new Vec3(bend(pT2 - pT1), 0, 0);
            case "tail3" -> new Vec3(bend(pT3 - pT2), 0, 0);
            case "fluke" -> new Vec3(bend(pFluke - pT3) + 9 * Math.sin(t * 0.3), 0, 0);
            case "fin_l" -> new Vec3(0, 0, -16.0 - 14.0 * flap);
            case "fin_r" -> new Vec3(0, 0, 16.0 + 14.0 * flap);
            default -> null;
        };
        model.render(d, p, light, pose);

        // Eye glows follow the posed head bone, one per side.
        d.begin(Draw.Mode.ADD, true);
        // sd takes the values -1 then 1, mirroring the eye offset to X = ±19.
        for (int sd = -1; sd <= 1; sd += 2)
            d.glow(model.point("head",
                            new Vec3(sd * 19, 8.4, -70.0), p, pose),
                    2.2 * power, 0xFFE27A, 0.9f);
        d.end();

        // Shadows on the ground below body sections that are above it.
        for (double off : new double[]{30.0, 94.0, 150.0}) {
            Vec3 q = arc(back(s, off * seg));
            double g = ground(q.x, q.z, target.y);
            // A point at or below the terrain gets no shadow. The chest sample, at distance 94,
            // gets the larger 11*power radius.
            if (q.y > g)
                d.shadow(new Vec3(q.x, g, q.z),
                        (off == 94.0 ? 11 : 8) * power, 0.35f);
        }
    }

    private void eruption(Draw d, Vec3 at, float t, int lumps) {
        if (t < 0 || t > 70.0f) return;
        // Seeding with the seed plus the eruption's X keeps the target and dive eruptions distinct
        // and replays the same lumps every frame. Each lump therefore follows one path: velocity
        // times t, minus a drop of 0.07*t².
        java.util.Random rnd = new java.util.Random(seed + (long) at.x);
        Vec3 up = Draw.UP;
        float fade = 1f - ramp(t, 30.0f, 70.0f);
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < lumps; i++) {
            double ang = rnd.nextDouble() * Math.PI * 2;
            double lift = 0.5 + rnd.nextDouble() * 0.9;
            double sp = (1.2 + rnd.nextDouble() * 1.6) * power;
            Vec3 v = new Vec3(Math.cos(ang), lift, Math.sin(ang)).normalize().scale(sp);
            Vec3 pos = at.add(v.scale(t)).add(0, -0.07 * t * t, 0);
            double sz = (0.9 + rnd.nextDouble() * 1.5) * power;
            Vec3 n = new Vec3(Math.cos(t * 0.2 + i), Math.sin(t * 0.15 + i), Math.sin(t * 0.25 + i * 0.5)).normalize();
            Vec3[] a = Draw.basis(n);
            // The skip comes after every random draw, so a lump that has fallen below ground does
            // not shift the values for later lumps.
            if (pos.y < at.y - 1) continue;
            int shade = i % 3 == 0 ? 0x5A4632
                    : i % 3 == 1 ? 0x4A6A3A
                    : 0x7A7A72;
            d.box(pos, a[0].scale(sz), a[1].scale(sz), n.scale(sz), shade, light);
        }
        Random rim = new Random(seed * 31 + (long) at.x);
        // heave grows the rim over the first 8 ticks, and fade shrinks it from tick 30 to 70.
        float heave = smooth(ramp(t, 0, 8.0f)) * fade;
        for (int i = 0; i < 46; i++) {
            double ang = rim.nextDouble() * Math.PI * 2;
            double rr = (9.0 + rim.nextDouble() * 10.0) * power;
            double sz = (1.2 + rim.nextDouble() * 2.3)
                    * power * heave;
            double rotY = rim.nextDouble() * Math.PI;
            double pitch = (rim.nextDouble() - 0.5) * 0.7;
            Vec3 bx = new Vec3(Math.cos(rotY), pitch, Math.sin(rotY)).normalize();
            // bx, bz and by form an orthonormal frame tilted by pitch. Each box is lifted by half
            // its size onto a ring 9 to 19 times power from the centre.
            Vec3 bz = bx.cross(up).normalize();
            Vec3 by = bz.cross(bx);
            d.box(at.add(Math.cos(ang) * rr, sz * 0.5, Math.sin(ang) * rr),
                    bx.scale(sz), by.scale(sz), bz.scale(sz),
                    (i % 4 == 0) ? 0x4A6A3A
                            : (i % 4 == 1) ? 0x7A7A72
                            : (i % 4 == 2) ? 0x5A4632 : 0x6B5440,
                    light);
        }
        d.box(at.add(0, 0.2, 0),
                side.scale(8.5 * power * heave), up.scale(0.2),
                dh.scale(8.5 * power * heave), 0x2A2018, light);
        d.end();
    }
}
