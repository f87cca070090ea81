/*
 * Animates a titan strike on fixed tick marks plus the weapon's impact tick: a rift opens, the
 * giant emerges between OPEN and OUT, raises its weapon until RAISED, slams down to land at
 * impact, holds until HOLD_END and withdraws by GONE. The constructor fixes the slam direction and
 * weapon reach from where the grip will be once the giant is fully out. armDir turns elapsed time
 * into one arm direction that render, giant and camera all share. render draws the rift and giant
 * inside a SCALE push around the target, then ground markers and impact effects at world scale;
 * camera rescales the weapon tip the same way to aim at the drawn giant.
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

import net.minecraft.world.phys.Vec3;

/** Titan blade and hammer: the giant steps out of a rift behind the strike zone, raises the weapon and slams it down.
 *  One class, mode-specific geometry. */
public class GiantFx extends StrikeFx {

    /**
     * Tick marks of the timeline, in ascending order; armDir only plays the raised-to-slam swing
     * when impact is past RAISED, and only holds the slam when impact is before HOLD_END.
     */
    private static final int OPEN = 30;
    private static final int OUT = 70;
    private static final int RAISED = 110;
    private static final int HOLD_END = 170;
    private static final int GONE = 205;
    private static final Vec3 LIGHT = new Vec3(0.35, 0.8, 0.45).normalize();

    private static final int RIFT = 0xB45CFF;
    /**
     * ARM is the offset along the arm direction from the grip point to g, where the hands hold the
     * weapon; UPPER and FORE are the bone lengths used by elbow.
     */
    private static final double ARM = 30.0;
    private static final double UPPER = 21.0, FORE = 21.0;
    /** Draw scale applied around the target for the rift and the giant. */
    private static final double SCALE = 1.3;
    /** Scale of the titan model placement. */
    private static final double BODY = 33.6;
    /**
     * Offsets in titan model units, turned into world points through the body Placement.
     */
    private static final double SHOULDER_X = 9.0, SHOULDER_Y = 32.0, CHEST_Y = 30.5;

    private final boolean blade;
    private final int impact;
    private final double r;
    private final Vec3 fwd, side, slam;
    private final double reach;
    private final BoxModel titan = BoxModels.get("titan");
    private final BoxModel weapon;

    public GiantFx(WeaponType type, Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(type, target, dir, seed, power, caster);
        blade = type == WeaponType.TITAN_BLADE;
        weapon = BoxModels.get(blade ? "blade" : "hammer");
        impact = type.impactTick;
        // Ground-marker and blast radius: 20 for the blade or 26 for the hammer per unit of power,
        // so 26 for a hammer at power 1.
        r = (blade ? 20.0 : 26.0) * power;
        // The rift and giant stand out along dirH, so the giant faces back along -dirH toward the
        // target.
        fwd = dirH().scale(-1);
        side = Layouts.side(dirH());
        // The blade aims 3 below the target and the hammer 6.5 above it.
        Vec3 aim = blade ? target.add(0, -3, 0) : target.add(0, 6.5, 0);
        // Measured from the grip at full emergence (e = 1), so the slam reaches its aim only while
        // the giant is fully out; reach is what remains past ARM, at least 18. An aim 60 away
        // gives reach 30, one 40 away gives 18.
        Vec3 toAim = aim.subtract(grip(body(1f)));
        slam = toAim.normalize();
        reach = Math.max(18.0, toAim.length() - ARM);
    }

    private Vec3 body(float e) {
        // The body anchor moves from 110 to 48 along dirH as e goes from 0 to 1, staying 38 above
        // the target.
        return target.add(dirH().scale(110 - 62 * e)).add(0, 38, 0);
    }

    private static Vec3 grip(Vec3 body) {
        return body.add(0, 8, 0);
    }

    private Vec3 portalCentre() {
        // The rift sits 80 along dirH, between the anchor's positions at e = 0 (110) and e = 1
        // (48), so the giant passes through it while emerging.
        return target.add(dirH().scale(80)).add(0, 42, 0);
    }

    private static Vec3 mix(Vec3 a, Vec3 b, float f) {
        // Linear blend, then renormalised; this stays a unit vector unless a and b cancel at that
        // f.
        return a.add(b.subtract(a).scale(f)).normalize();
    }

    private Vec3 armDir(float time) {
        Vec3 rest = fwd.scale(0.6).add(0, 0.5, 0).normalize();
        Vec3 raised = fwd.scale(-0.32).add(0, 0.95, 0).normalize();
        if (time < OUT) return rest;
        if (time < RAISED) return mix(rest, raised, smooth(ramp(time, OUT, RAISED)));
        if (time < impact) {
            float f = ramp(time, RAISED, impact);
            // Squaring f makes the downswing slow out of the raised pose and fastest as it reaches
            // the slam direction at impact.
            return mix(raised, slam, f * f);
        }
        if (time < HOLD_END) return slam;
        return mix(slam, rest, smooth(ramp(time, HOLD_END, GONE)));
    }

    /** Two-bone solve: clamps the reach and bends the elbow toward the given direction. */
    private static Vec3 elbow(Vec3 shoulder, Vec3 hand, Vec3 bend) {
        Vec3 sh = hand.subtract(shoulder);
        // d is clamped to between 1 and 41.5, just short of the straight 42, which keeps h above
        // zero and the division safe. x is how far the elbow projects along shoulder-to-hand, by
        // the law of cosines, and h is its offset off that line; at d = 41.5, x = 20.75 and h is
        // about 3.2.
        double d = Math.max(1.0, Math.min(sh.length(), UPPER + FORE - 0.5));
        Vec3 dir = sh.normalize();
        double x = (UPPER * UPPER + d * d - FORE * FORE) / (2 * d);
        double h = Math.sqrt(Math.max(0.0, UPPER * UPPER - x * x));
        // Keeps only the part of bend across the arm line; if bend is parallel to that line,
        // Draw.basis supplies a perpendicular instead.
        Vec3 perp = bend.subtract(dir.scale(bend.dot(dir)));
        perp = perp.lengthSqr() < 1.0E-6 ? Draw.basis(dir)[0] : perp.normalize();
        return shoulder.add(dir.scale(x)).add(perp.scale(h));
    }

    @Override
    protected void onTick(int age) {
        // Light tremors every 9 ticks while the giant emerges (ages 36, 45, 54 and 63), the heavy
        // shake and flash at impact, then aftershocks every 5 ticks for the next 29 ticks.
        if (age > OPEN && age < OUT && age % 9 == 0) FxManager.shake(1.2F, target);
        if (age == impact) {
            FxManager.flash(1f, blade ? 0xD8F2FF : 0xFFE6C0, target);
            FxManager.shake(7f, target);
        }
        if (age > impact && age < impact + 30 && age % 5 == 0) FxManager.shake(1.6F, target);
    }

    @Override
    public String caption(float time) {
        if (time < OPEN) return "caption.astralordnance.rift_opening";
        if (time < RAISED) return "caption.astralordnance.arriving";
        if (time < impact) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        // A fixed vantage 92 behind and 46 to the side of the target, 36 up, passed through
        // clearOfGround.
        Vec3 pos = clearOfGround(target.add(dirH().scale(-92)).add(side.scale(46)).add(0, 36, 0), 8);
        // settle runs from 6 ticks before impact to 20 after, sliding the base look point from 26
        // along dirH and 46 up down to 16 above the target.
        float settle = smooth(ramp(time, impact - 6, impact + 20));
        Vec3 base = target.add(dirH().scale(26 * (1 - settle))).add(0, 46 - 30f * settle, 0);
        float e = smooth(ramp(time, OPEN, OUT)) * (1 - smooth(ramp(time, HOLD_END, GONE)));
        Vec3 a = armDir(time);
        Vec3 end = grip(body(e)).add(a.scale(ARM + reach * 0.8));
        // end is the weapon tip in unscaled space; scaling its offset from the target by SCALE
        // gives the spot render draws it at under pushScale.
        Vec3 endDrawn = target.add(end.subtract(target).scale(SCALE));
        float raise = smooth(ramp(time, OUT, RAISED)) * (1 - settle);
        // While the arm rises, the look point moves up to halfway toward the drawn tip and the
        // camera backs off up to 30 along its line of sight; settle removes both around impact.
        Vec3 at = base.add(endDrawn.subtract(base).scale(0.5 * raise));
        pos = pos.add(pos.subtract(at).normalize().scale(30 * raise));
        return CameraShot.look(pos, at, filmBlend(time, 10f, 14f, 15f));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        // The rift fades in over the first OPEN ticks and out over the 30 ticks after GONE.
        float open = smooth(ramp(time, 0, OPEN)) * (1 - smooth(ramp(time, GONE, GONE + 30)));
        d.pushScale(target, SCALE);
        d.portal(portalCentre(), fwd, 46f * open, time, RIFT);
        float e = smooth(ramp(time, OPEN, OUT)) * (1 - smooth(ramp(time, HOLD_END, GONE)));
        // The giant is skipped while it is barely out or the rift is still mostly closed.
        if (e > 0.01f && open > 0.2f) giant(d, time, e, c);
        d.popScale();

        d.begin(Draw.Mode.ADD, true);
        if (time < impact) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            if (blade) {
                d.tube(target.add(dirH().scale(-46)).add(0, 0.8, 0),
                        target.add(dirH().scale(46)).add(0, 0.8, 0), 3.0, 3.0, 8, c,
                        0.25f + 0.4f * pulse, 0.25f + 0.4f * pulse);
            } else {
                d.disc(target.add(0, 0.5, 0), Draw.UP, r - 0.8, r, c, 0f, 0.3f + 0.5f * pulse);
            }
        } else {
            float t = time - impact;
            fireball(d, target, t, 40f, r * 2.2, c);
            fireball(d, target, t, 18f, r * 0.8, 0xFFFFFF);
            // Three shockwaves start 0, 8 and 18 ticks after impact, on top of a coloured and a
            // white fireball.
            shockwave(d, target, t, 45f, r * 7.0, c);
            shockwave(d, target, t - 8f, 45f, r * 6.0, 0xFFFFFF);
            shockwave(d, target, t - 18f, 50f, r * 8.0, c);

            // Dust opacity ramps in over 8 ticks and fades between 30 and 90, while the column
            // keeps rising and widening with t.
            float dust = 0.1f * ramp(t, 0, 8) * (1 - ramp(t, 30, 90));
            if (dust > 0f) d.tube(target, target.add(0, 14 + t * 0.5, 0),
                    r * 0.8, r * (1.2 + t * 0.012), 28, c, dust, 0f);

            if (blade) {
                float glow = 1 - ramp(t, 10, 70);
                if (glow > 0f) {
                    Vec3 a = target.add(dirH().scale(-46));
                    Vec3 b = target.add(dirH().scale(46));
                    d.tube(a, b, 6.0, 6.0, 12, c, 0.5f * glow, 0.5f * glow);
                    d.tube(a, b, 2.5, 2.5, 10, 0xFFFFFF, 0.8f * glow, 0.8f * glow);
                }
            }
        }
        d.end();
    }

    private void giant(Draw d, float time, float e, int c) {
        Vec3 b = body(e);
        Vec3 a = armDir(time);
        Vec3 g = grip(b).add(a.scale(ARM));
        Vec3 n = a.cross(side).normalize();
        // Weapon model scale follows reach: reach 30 gives w of about 5.71 for the blade (30 /
        // 5.25) and about 10.43 for the hammer (30 / 2.875).
        double w = reach / ((blade ? 84 : 46) / 16.0);
        Vec3 end = g.add(a.scale(reach));

        // Places the titan 64.05 below the body anchor, facing fwd, at scale BODY; the shoulder,
        // visor and emblem points all come from this placement.
        BoxModel.Placement at = new BoxModel.Placement(b.add(0, -64.05, 0), fwd, Draw.UP, BODY);

        // Solve each arm from its shoulder to a hand on the weapon grip, elbow bent outward.
        Vec3[] armRot = new Vec3[2], foreRot = new Vec3[2];
        // i = 0 is the left arm (s = 1) and i = 1 the right (s = -1); the right hand holds 4
        // beyond g, the left at the same offset as lower, both pushed 2.6 outward from the body.
        for (int i = 0; i < 2; i++) {
            int s = i == 0 ? 1 : -1;
            Vec3 shoulder = at.point(new Vec3(s * SHOULDER_X, SHOULDER_Y, 0));
            Vec3 out = new Vec3(shoulder.x - b.x, 0, shoulder.z - b.z).normalize();
            Vec3 hand = g.add(a.scale(s < 0 ? 4 : blade ? -5.5 : -12)).add(out.scale(2.6));
            Vec3 el = elbow(shoulder, hand, out.scale(2.4).add(0, -0.2, 0));
            Vec3 upWorld = el.subtract(shoulder);
            // The upper arm's rotation comes from its vector in model space; the forearm's is
            // taken relative to that posed upper arm through intoBone.
            armRot[i] = BoxModel.aimDown(at.toModel(upWorld));
            foreRot[i] = BoxModel.aimDown(BoxModel.intoBone(armRot[i], at.toModel(hand.subtract(el))));
        }

        float charge = ramp(time, OUT, impact);
        double sway = Math.sin(time * 0.1);
        // Arm bones use the solved rotations, the head tilts further with charge, the cape sways
        // over time, and legs and shins keep fixed angles; other bones get null.
        BoxModel.Pose pose = bone -> {
            return switch (bone) {
                case "arm_l" -> armRot[0];
                case "fore_l" -> foreRot[0];
                case "arm_r" -> armRot[1];
                case "fore_r" -> foreRot[1];
                case "head" -> new Vec3(-8 - 10 * charge, 0, 0);
                case "cape" -> new Vec3(-12 - 6 * sway, 0, 0);
                case "leg_l", "leg_r" -> new Vec3(-75, 0, 0);
                case "shin_l", "shin_r" -> new Vec3(110, 0, 0);
                default -> null;
            };
        };
        titan.render(d, at, LIGHT, pose);

        // Weapon placed along the arm direction, starting just below the lower hand.
        Vec3 lower = g.add(a.scale(blade ? -5.5 : -12));
        // The weapon starts 0.125 w back from the lower hand along a, using n as its facing and a
        // as its up axis.
        BoxModel.Placement wat = new BoxModel.Placement(lower.subtract(a.scale(0.125 * w)), n, a, w);
        weapon.render(d, wat, LIGHT, BoxModel.Pose.REST);
        // The shadow sits on the ground below the body anchor and grows and darkens with e.
        d.shadow(new Vec3(b.x, ground(b.x, b.z, target.y), b.z), 22f * e, 0.45f * e);

        // Glowing visor and chest emblem follow the posed head and body bones.
        d.begin(Draw.Mode.ADD, true);
        // Visor and emblem points are read through the same pose as the rendered model, so they
        // follow the head and body.
        Vec3 visor = titan.point("head", new Vec3(0, 40.6, -4.6), at, pose);
        d.tube(visor.subtract(side.scale(4.6)), visor.add(side.scale(4.6)), 0.9, 0.9, 8, c, 1f, 1f);
        d.tube(visor.subtract(side.scale(4.0)), visor.add(side.scale(4.0)), 0.4, 0.4, 6, 0xFFFFFF, 1f, 1f);
        d.glow(visor, 6, c, 0.6f);
        Vec3 emblem = titan.point("body", new Vec3(0, 31.5, -5.3), at, pose);
        d.disc(emblem, fwd, 0, 2.6, c, 0.9f, 0.3f);
        d.glow(emblem, 3.2 + 1.5 * charge, c, 0.25f);
        if (blade) {
            Vec3 from = g.add(a.scale(7));
            Vec3 tip = g.add(a.scale(9 + reach));
            d.tube(from, tip, 5.0, 1.2, 20, c, 0.05f + 0.14f * charge, 0.05f + 0.14f * charge);
            d.glow(tip, 6f + 8f * charge, c, 0.6f);
            for (int i = 0; i < 3; i++)
                d.bolt(from, tip, 10, 2.5, 0.18, c, 0.7f * charge, seed + (long) (time / 2) * 41 + i);
        } else {
            d.glow(end, 12f + 8f * charge, c, 0.12f + 0.25f * charge);
            for (int s = -1; s <= 1; s += 2) {
                // The two faces sit (16.6 / 16) w to either side of the head along n, each with a
                // coloured disc and a white rim.
                Vec3 face = end.add(n.scale(s * (16.6 / 16) * w));
                d.disc(face, n.scale(s), 0, (21.0 / 80) * w, c, 0.7f * charge, 0.15f * charge);
                d.disc(face, n.scale(s), (21.0 / 80) * w, (23.0 / 80) * w, 0xFFFFFF, 0.8f * charge, 0.8f * charge);
            }
            for (int i = 0; i < 4; i++) {
                // Four bolts circle the hammer head at radius 9.5, a quarter turn apart, each
                // spanning 26 along n through the head.
                double ang = time * 0.3 + i * Math.PI / 2;
                Vec3 off = a.scale(Math.cos(ang) * 9.5).add(side.scale(Math.sin(ang) * 9.5));
                d.bolt(end.add(off).add(n.scale(13)), end.add(off).subtract(n.scale(13)),
                        7, 1.6, 0.16, c, 0.7f * charge, seed + (long) (time / 2) * 43 + i);
            }
        }
        d.end();
    }
}
