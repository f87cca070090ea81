/*
 * Stages a strike in which a box-model figure steps out of a portal near the target, raises a
 * raygun, fires three zaps at ground spots and leaves again. The constructor fixes the scale k,
 * the ground-level stance point feet and the facing. spot lazily caches each ground-snapped zap
 * point. onTick, caption, camera and render all time themselves against the zap ticks from
 * Layouts.visitorZapTick, with index 2 as the heavier last shot. render poses the model through a
 * per-bone lambda, hangs the gun on the posed arm, then draws beams, rubble and blasts in separate
 * draw passes.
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

public class VisitorFx extends StrikeFx {

    /**
     * Palette handed to Sky.rubble for the debris thrown up at the zap spots.
     */
    private static final int[] GLASS = {0x7CD650, 0x4C9A3C, 0xB8F090, 0x6ACB6A};
    private final int impact = type.impactTick;
    /**
     * Tick of the third and final zap; caption, camera and arm timings are measured from it.
     */
    private final int lastZap = Layouts.visitorZapTick(impact, 2);
    /**
     * Model scale, 18 at power 1; portal height, glow sizes and gun size are multiples of it.
     */
    private final double k;
    private final Vec3 dh = dirH();
    private final Vec3 side = Layouts.side(dh);
    private final Vec3 feet;   // where it stands
    private final Vec3 face;   // horizontal direction towards the target
    private final Vec3 light;
    private final Vec3[] spots = new Vec3[3];
    private final BoxModel model = BoxModels.get("grey");
    private final BoxModel gun = BoxModels.get("raygun");

    public VisitorFx(Vec3 t, Vec3 d, long seed, float power, boolean caster) {
        super(WeaponType.VISITOR, t, d, seed, power, caster);
        this.k = 18 * power;
        Vec3 xz = Layouts.visitorPos(t, dh);
        // Height comes from ground at the stand point, so the figure is placed on the terrain
        // rather than at target height.
        this.feet = new Vec3(xz.x, ground(xz.x, xz.z, t.y), xz.z);
        Vec3 to = t.subtract(feet);
        // The vertical part is dropped so the figure turns only about the vertical axis.
        this.face = new Vec3(to.x, 0, to.z).normalize();
        this.light = keyLight();
    }

    /**
     * Computed on first request and then reused, so onTick and every render frame use the same
     * ground point for zap i.
     */
    private Vec3 spot(int i) {
        if (spots[i] == null) {
            Vec3 z = Layouts.visitorZap(target, dh, i, power);
            spots[i] = new Vec3(z.x, ground(z.x, z.z, target.y), z.z);
        }
        return spots[i];
    }

    /** Index (0..2) of the zap the arm is currently aimed at. */
    private int shot(float time) {
        // Advances the index every 22 ticks, first at impact + 11, clamped to 0..2: impact - 11
        // gives 0, impact + 11 gives 1, impact + 40 gives 2.
        return Math.max(0, Math.min(2, (int) Math.floor((time - impact + 11) / 22)));
    }

    @Override
    protected void onTick(int age) {
        // Portal flashes at arrival (tick 8) and departure (tick 196), matching the portal and
        // fade-in/out windows in render.
        if (age == 8) FxManager.flash(0.3f, 0x9BFF6A, feet);
        for (int i = 0; i < 3; i++) {
            if (age == Layouts.visitorZapTick(impact, i)) {
                boolean last = i == 2;
                // The last zap flashes and shakes twice as hard as the first two.
                FxManager.flash(last ? 0.8f : 0.4f, 0xC8FFB0, spot(i));
                FxManager.shake(last ? 8 : 4, spot(i));
            }
        }
        if (age == 196) FxManager.flash(0.3f, 0x9BFF6A, feet);
    }

    @Override
    public String caption(float time) {
        if (time < 60) return "caption.astralordnance.watching";
        if (time < impact) return "caption.astralordnance.locked";
        if (time < lastZap) return "caption.astralordnance.firing";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        // Fixed camera 66 behind the target along the heading and 24 up, kept clear of the ground.
        Vec3 pos = clearOfGround(target.add(dh.scale(-66)).add(side.scale(-2)).add(0, 24, 0), 8);
        // low rises over impact-12..impact+10 and falls over lastZap+20..+44, sliding the aim from
        // 40% to 65% of the way from a point 2.2k above the feet toward the target while firing.
        float low = smooth(ramp(time, impact - 12, impact + 10))
                * (1 - smooth(ramp(time, lastZap + 20, lastZap + 44)));
        Vec3 at = Sky.lerp(feet.add(0, 2.2 * k, 0), target.add(0, 10, 0), 0.4 + 0.25 * low);
        return CameraShot.look(pos, at, filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        // --- the portal, open on arrival and on departure -----------------------
        float gate = smooth(ramp(time, 0, 10)) * (1 - smooth(ramp(time, 26, 44)))
                + smooth(ramp(time, 188, 200)) * (1 - smooth(ramp(time, type.endTick - 14, type.endTick)));
        // gate opens the portal over ticks 0..10, closes it over 26..44, reopens it over 188..200
        // and shuts it over the last 14 ticks before endTick; the portal sits 7 behind the feet
        // with radius 1.9k times gate.
        d.portal(feet.add(face.scale(-7)).add(0, 1.6 * k, 0), face, 1.9 * k * gate, time, 0x7CFF6A);

        // here scales the figure in over ticks 8..20 and out over 196..208; below 0.02 the figure,
        // gun, eyes and beams are all skipped.
        float here = smooth(ramp(time, 8, 20)) * (1 - smooth(ramp(time, 196, 208)));
        if (here > 0.02f) {
            BoxModel.Placement at = new BoxModel.Placement(feet, face, Draw.UP, k);
            int shot = shot(time);
            // The arm raise goes from 0 to 1 over ticks 60..80 and back down over lastZap+8..+22.
            float raise = smooth(ramp(time, 60, 80)) * (1 - smooth(ramp(time, lastZap + 8, lastZap + 22)));
            // recoil kick after each shot
            float since = time - Layouts.visitorZapTick(impact, shot);
            // Half-sine recoil over the 12 ticks after the current shot's zap, peaking at 16 when
            // since = 6; zero before the zap.
            double kick = since >= 0 && since < 12 ? Math.sin(since / 12f * Math.PI) * 16 : 0;
            // aim the right arm from the shoulder at the current zap spot
            Vec3 shoulder = at.point(new Vec3(-5, 35, 0));
            // The shoulder-to-spot vector is taken back into model space so aimDown gives bone
            // angles; scaling them by raise later leaves the arm at rest when lowered.
            Vec3 aim = BoxModel.aimDown(at.toModel(spot(shot).add(0, 2, 0).subtract(shoulder)));
            // head tilts while idle, arm raises to fire, left arm waves after the last zap
            float curious = smooth(ramp(time, 26, 44)) * (1 - raise);
            float wave = smooth(ramp(time, lastZap + 14, lastZap + 24))
                    * (1 - smooth(ramp(time, 190, 196)));
            double sway = Math.sin(time * 0.07) * 2;
            // Rotations for the named bones; any other bone gets null.
            BoxModel.Pose pose = bone -> switch (bone) {
                case "head" -> new Vec3(-16 * (1 - wave), 6 * Math.sin(time * 0.05),
                        16 * curious * Math.sin(time * 0.09) + 10 * wave);
                case "body" -> new Vec3(-4 * raise, 0, sway * 0.5);
                case "arm_r" -> new Vec3(aim.x * raise - kick, 0, aim.z * raise + sway);
                case "arm_l" -> new Vec3(0, 0, -sway + wave * (142 + 22 * Math.sin(time * 0.6)));
                default -> null;
            };
            // scale the figure and its gun in and out around its middle
            d.pushScale(feet.add(0, 1.5 * k, 0), here);
            model.render(d, at, light, pose);
            // lay the raygun along the right forearm
            Vec3 hand = model.point("arm_r", new Vec3(-5, 15.5, 0), at, pose);
            Vec3 elbow = model.point("arm_r", new Vec3(-5, 30, 0), at, pose);
            Vec3 along = hand.subtract(elbow).normalize();
            BoxModel.Placement held = new BoxModel.Placement(hand.add(along.scale(0.1 * k)), along, Draw.UP, k * 0.62);
            gun.render(d, held, light, BoxModel.Pose.REST);
            d.popScale();
            d.shadow(feet, 0.5 * k * here, 0.4f * here);

            Vec3 muzzle = gun.point("root", new Vec3(0, 3, -17), held, BoxModel.Pose.REST);
            d.begin(Draw.Mode.ADD, true);
            for (int s = -1; s <= 1; s += 2) {
                d.glow(model.point("head", new Vec3(s * 3.4, 44, -6), at, pose), 0.07 * k, 0xC8E6FF, 0.5f * here);
            }
            d.glow(muzzle, 0.14 * k, c, raise * here);
            for (int i = 0; i < 3; i++) {
                int hit = Layouts.visitorZapTick(impact, i);
                float t = time - hit;
                boolean last = i == 2;
                // charge glow at the muzzle, then the beam with travelling rings
                if (t >= -10 && t < 0) {
                    // Over the 10 ticks before a hit the charge glow grows from 0 to 0.5k and to
                    // full strength; at t = -5 it is 0.25k at half strength.
                    d.glow(muzzle, 0.5 * k * (1 + t / 10), 0xEAFFD0, 1 + t / 10);
                }
                if (t >= -3 && t < 8) {
                    // Full strength from 3 ticks before the hit, then a linear fade to 0 over the
                    // 8 ticks after it.
                    float a = t < 0 ? 1f : 1f - t / 8f;
                    Vec3 end = spot(i).add(0, 1, 0);
                    Vec3 ray = end.subtract(muzzle).normalize();
                    d.beam(muzzle, end, (last ? 2.2 : 1.4) * power, c, a);
                    for (int r = 0; r < 6; r++) {
                        // Six rings spaced 1/6 apart travel from muzzle to spot, each crossing
                        // once over the 11-tick window; t + 3 is never negative here, so % keeps f
                        // in 0..1.
                        double f = ((t + 3) / 11.0 + r / 6.0) % 1;
                        Vec3 p = Sky.lerp(muzzle, end, f);
                        // Rings grow from 0.5 to 1.5 times their base size as they near the spot.
                        double size = (last ? 7 : 4.5) * power * (0.5 + f);
                        d.disc(p, ray, size * 0.8, size, 0xEAFFD0, 0, 0.8f * a);
                    }
                    d.glow(muzzle, 0.6 * k, 0xFFFFFF, a);
                }
            }
            d.end();
        }

        // --- rubble thrown up at each zap spot -------------
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < 3; i++) {
            boolean last = i == 2;
            // seed + i gives each spot its own seed, and the last spot passes larger values than
            // the other two.
            Sky.rubble(d, spot(i), time - Layouts.visitorZapTick(impact, i), 44,
                    last ? 40 : 18, (last ? 60 : 36) * power, 0.8 * power, GLASS, light, seed + i);
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // Before impact, pulsing rings mark the three spots, radius 8 * power, or 14 * power for
        // the last.
        if (time < impact) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            for (int i = 0; i < 3; i++) { // where the three will be
                double r = (i == 2 ? 14 : 8) * power;
                d.disc(spot(i).add(0, 0.5, 0), Draw.UP, r - 0.8, r, c, 0, 0.25f + 0.35f * pulse);
            }
        }
        for (int i = 0; i < 3; i++) {
            float t = time - Layouts.visitorZapTick(impact, i);
            // Blast effects for a spot begin only at that zap's own tick.
            if (t < 0) continue;
            boolean last = i == 2;
            double r = (last ? 14 : 8) * power;
            fireball(d, spot(i), t, last ? 34 : 22, r * 2.6, c);
            fireball(d, spot(i), t, last ? 22 : 14, r * 1.5, 0xFFFFFF);
            shockwave(d, spot(i), t, last ? 40 : 28, r * 6.0, 0xEAFFD0);
            if (last) shockwave(d, spot(i), t - 8, 44, r * 5.0, c); // a second, delayed ring for the last zap
            // 0.5 * (1 - ramp(t, 20, 90)) fades the scorch disc out between 20 and 90 ticks after
            // the zap.
            d.disc(spot(i).add(0, 0.5, 0), Draw.UP, 0, r * 1.5, c, 0.5f * (1 - ramp(t, 20, 90)), 0);
        }
        d.end();
    }
}
