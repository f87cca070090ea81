/*
 * Plays a meteor-punch strike as a timeline over tick t. A champion model dives from far above and
 * behind the target during the APPROACH ticks before impact, kneels in the crater, and rises from
 * tick 150. flight and stand give the one fist path that the camera, the model, the sonic cones
 * and the take-off effects all follow. onTick fires the flashes and shakes at fixed ages, while
 * camera, caption and render are pure functions of t.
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

/**
 * Meteor punch. A diving champion lands fist-first in rubble, kneels in the crater, then rises
 * and flies off.
 */
public class PunchFx extends StrikeFx {
    private static final int[] EARTH = { 0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x3A3A3A };

    /**
     * The model and sonic cone appear only from impact - APPROACH, so the dive takes exactly these
     * 44 ticks.
     */
    private static final int APPROACH = 44;        // ticks of the dive before impact

    private final int impact;
    /**
     * At power 1 the fist hovers 11 blocks above the target point while the model stands.
     */
    private final double k;                         // fist height above the ground
    private final double ks;
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    private final Vec3 from;
    private final BoxModel model = BoxModels.get("conqueror");

    public PunchFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.METEOR_PUNCH, target, dir, seed, power, caster);
        // The impact tick comes from the weapon type, so every phase boundary below moves with it
        // except the fixed take-off at 150.
        this.impact = type.impactTick;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        this.k = 11.0 * power;
        this.ks = Champ.scale(model, 22f * power);
        // the dive starts far behind, to the side of and above the target
        this.from = target.add(dh.scale(330)).add(side.scale(-60)).add(0, 190, 0);
    }

    /** fist position: the dive onto the target, then the rise after tick 150 */
    private Vec3 flight(float t) {
        // Before impact the fist goes from the start point to k above the target, blended over the
        // last APPROACH ticks.
        if (t < impact) {
            Vec3 park = target.add(0, k, 0);
            return Sky.lerp(from, park, ramp(t, impact - APPROACH, impact));
        }
        // After tick 150 the height grows with the square of elapsed ticks, so the rise speeds up:
        // at t = 155 it is 5 × 5 × 1.6 = 40 above the kneeling height.
        float after = Math.max(0, t - 150);
        return stand().add(0, k + after * after * 1.6, 0);
    }

    private Vec3 stand() {
        // The model sits on the ground at the target's x and z rather than at target.y, so it
        // lands on whatever terrain ground reports.
        return new Vec3(target.x, ground(target.x, target.z, target.y - 14.0F * power), target.z);
    }

    @Override
    protected void onTick(int age) {
        // The full white flash and the heavy shake happen on exactly one tick.
        if (age == impact) {
            FxManager.flash(1f, 0xFFFFFF, target);
            FxManager.shake(13, target);
        }
        // Aftershocks on every fourth tick after impact, at +4, +8 … +28, seven in all.
        if (age > impact && age < impact + 30 && age % 4 == 0) {
            FxManager.shake(3, target);
        }
        // A smaller flash and shake mark the take-off.
        if (age == 150) {
            FxManager.flash(0.3f, 0xFFFFFF, target);
            FxManager.shake(6, target);
        }
    }

    @Override
    public String caption(float t) {
        if (t < impact) return "caption.astralordnance.inbound";
        // The four captions only all appear while impact + 30 stays below 150.
        if (t < impact + 30) return "caption.astralordnance.impact";
        if (t < 150) return "caption.astralordnance.standing";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        // With no shot before tick 10, the camera stays with the player for the opening ticks.
        if (t < 10) return null;

        float impactCut = smooth(ramp(t, impact + 24, impact + 50));
        float returnToDiver = smooth(ramp(t, 150, 164));
        // close rises from 0 to 1 between impact+24 and impact+50, then falls back to 0 from 150
        // to 164.
        float close = impactCut * (1f - returnToDiver);

        // behind and beside the target, moving in closer after the impact
        Vec3 behind = target.add(dh.scale(-78 + 44 * close))
                .add(side.scale(30 - 14 * close))
                .add(0, 24 - 4 * close, 0);
        // At close 0 the camera sits 78 back, 30 aside and 24 up; at close 1 it sits 34 back, 16
        // aside and 20 up. It is then lifted to stay at least 6 above ground.
        Vec3 cam = clearOfGround(behind, 6);

        Vec3 look;
        // During the dive the look point sits 70% of the way from 20 above the target to the fist.
        if (t < impact) look = Sky.lerp(target.add(0, 20, 0), flight(t), 0.7);
        else if (t < 150) {
            Vec3 base = stand();
            // Aim 8 above the ground when wide, rising to 0.6·k on the close shot.
            look = base.add(0, 0.6 * k * close + 8 * (1f - close), 0);
        } else look = Sky.lerp(stand(), flight(Math.min(t, 162)), 0.8);
        return CameraShot.look(cam, look, filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;
        boolean inbound = t < impact;
        boolean standing = t >= 150;
        // The dive direction is constant, so the diver and the cone always point along the
        // straight line from start to target.
        Vec3 dive = target.subtract(from).normalize();

        // the champion: diving, then kneeling in the crater, then rising
        if (t >= impact - APPROACH && inbound) {
            Vec3 fist = flight(t);
            // Placed so the fist leads the dive, using the crown anchor height.
            BoxModel.Placement diver = Champ.flying(fist, dive, ks, model.anchorAt("crown").y);
            model.render(d, diver, light, bone -> switch (bone) {
                case "arm_r" -> new Vec3(178, 0, 0);
                case "arm_l" -> new Vec3(-12, 0, 6);
                case "head" -> new Vec3(60, 0, 0);
                case "cape" -> new Vec3(-6 + 4 * Math.sin(t * 1.9), 0, 0);
                default -> null;
            });
        } else if (!inbound && t < 190) {
            // Once standing, base follows the rising flight path minus k, so the body stays under
            // the fist.
            Vec3 base = standing ? flight(t).add(0, -k, 0) : stand();
            // impactKneel starts at 1 on landing and eases to 0 by impact+52. mercyKneel tips the
            // head from 116 to 130. bow runs from 138 to 150 and is forced to 0 once standing.
            float impactKneel = 1f - smooth(ramp(t, impact + 30, impact + 52));
            float mercyKneel = smooth(ramp(t, 116, 130));
            float bow = smooth(ramp(t, 138, 150)) * (standing ? 0 : 1);
            // Lowers the whole model by the kneel drop, in model units scaled by ks/16.
            double sink = Champ.drop(model, impactKneel, bow) * ks / 16.0;
            // Faces back along the dive direction, toward where the dive came from.
            BoxModel.Placement yielded = new BoxModel.Placement(base.add(0, -sink, 0), dh.scale(-1), Draw.UP, ks);
            model.render(d, yielded, light, bone -> {
                Vec3 down = Champ.kneel(bone, impactKneel);
                Vec3 under = Champ.crouch(bone, bow);
                // Legs and other bones handled by the kneel pose also get the crouch offset added.
                if (down != null) return down.add(under);
                return switch (bone) {
                    case "body" -> new Vec3(-40f * impactKneel - 14f * bow, 0, 0);
                    case "head" -> new Vec3(10f * impactKneel + 44f * mercyKneel, 0, 0);
                    case "arm_r" -> standing ? new Vec3(178, 0, 0) : new Vec3(44f * impactKneel, 0, -6);
                    case "arm_l" -> new Vec3(-30f * impactKneel - 20f * bow, 0, 6);
                    case "cape" -> new Vec3(-(18f * impactKneel + 6 * Math.sin(t * 0.2)) - (standing ? 30 : 0), 0, 0);
                    default -> null;
                };
            });
            // The ground shadow is only drawn while the champion is on the ground.
            if (!standing) d.shadow(base, 0.5 * k, 0.4F);
        }

        // rubble
        d.begin(Draw.Mode.SOLID, true);
        Sky.rubble(d, target, t - impact, 80, 80, 170 * power, 2f * power, earth(), light, seed);
        // A second, smaller debris layer starts 3 ticks later with seed+1, so its pieces differ
        // from the first.
        Sky.rubble(d, target, t - impact - 3, 60, 50, 90 * power, 1.2 * power, earth(), light, seed + 1);
        d.end();
        d.begin(Draw.Mode.ADD, true);

        if (inbound) {
            // pulsing target ring, and the sonic cone ahead of the diver
            float p = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 27 * power, 28 * power, c, 0, 0.3f + 0.4f * p);
            if (t >= impact - APPROACH) {
                // The cone sits 1.2·k ahead of the fist and fades in over the first 10 dive ticks.
                Champ.sonic(d, flight(t).add(dive.scale(1.2 * k)), dive, 1.1 * k,
                        ramp(t, impact - APPROACH, impact - APPROACH + 10));
            }
        }

        // impact — fireballs + shockwaves + crater ring
        float tt = t - impact;
        if (tt >= 0) {
            Vec3 fb = target.add(0, 6 * power, 0);
            fireball(d, fb, tt, 46, 90 * power, 0xFFB03C);
            fireball(d, fb, tt, 30, 52 * power, 0xFFFFFF);
            shockwave(d, target, tt, 50, 260 * power, 0xFFFFFF);
            // Three rings start 0, 8 and 18 ticks after impact, with different reach and colour.
            shockwave(d, target, tt - 8, 56, 200 * power, c);
            shockwave(d, target, tt - 18, 62, 280 * power, 0xFFB03C);
            // a growing, fading ring around the crater
            float grow = ramp(tt, 0, 50);
            // At power 1 the ring grows from radius 30 to 110 and from height 26 to 46 over 50
            // ticks, while its alpha falls from 0.4 to 0.
            double cr = 30 * power + 80 * power * grow;
            d.tube(target, target.add(0, 26 + 20 * grow, 0), cr, cr * 1.1, 40, 0x8E8478, 0.4f * (1 - grow), 0);
        }

        // take-off: upward sonic cone, a ground shockwave and a widening ring
        float st = t - 150;
        // Take-off effects last 40 ticks. At st = 20 the cone strength is 0.5 and the disc spans
        // radius 40 to 52.
        if (st >= 0 && st < 40) {
            Vec3 fist = flight(t);
            Champ.sonic(d, fist.add(0, k, 0), Draw.UP, 1.1 * k, 1f - st / 40f);
            shockwave(d, stand(), st, 30, 80 * power, 0xFFFFFF);
            d.disc(stand().add(0, 30, 0), Draw.UP, 10 + st * 1.5, 12 + st * 1.7, 0xFFFFFF, 0,
                    0.6f * (1f - st / 40f));
        }
        d.end();
    }
}
