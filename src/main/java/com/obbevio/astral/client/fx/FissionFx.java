/*
 * Drives a timed client-side strike effect from a float tick t. The constructor fixes every phase
 * boundary as an offset from the weapon's impact tick, and feet, caption, camera and render all
 * read those same boundaries, so motion, text, framing and drawing stay in step. onTick fires
 * screen shakes on exact integer ages. render rebuilds the pose, the ball position and the blast
 * layers from t alone on each call, keeping no per-frame state. Most sizes and distances scale
 * linearly with power.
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

/** Fission strike: a giant model drops in beside the target, charges a green ball
between its palms, throws it at the target, and rises away after the blast. */
public class FissionFx extends StrikeFx {

    private static final int GREEN = 0x5CFF7A, HOT = 0xEAFFE8, DEEP = 0x1FA84A;
    private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x4A4A4A};

    /**
     * Phase ticks, all after impact: with impact at I, gathering starts at I+30, the throw at
     * I+90, the ground hit at I+100 and the rise away at I+165.
     */
    private final int impact, gather, thrown, hit, leave;
    private final double ks, r;
    /**
     * face is the reverse of the horizontal strike direction and is the model's facing in every
     * placement.
     */
    private final Vec3 dh, side, face, light, stand;
    private final BoxModel model = BoxModels.get("fission");

    public FissionFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.FISSION, target, dir, seed, power, caster);
        impact = type.impactTick;
        gather = impact + 30;
        thrown = impact + 90;      // arm reaching forward
        hit = thrown + 10;         // the ball reaches the ground
        leave = impact + 165;      // he starts rising away
        dh = dirH();
        side = Layouts.side(dh);
        face = dh.scale(-1);
        light = keyLight();
        // ks is the placement scale Champ.scale gives for a size of 40 units per power; r is the
        // blast radius, 30 units at power 1, which sizes the ring, fireballs, shockwaves and
        // mushroom.
        ks = Champ.scale(model, 40 * power);
        r = 30 * power;

        // Only the horizontal position comes from the layout; the height is the target's plus 14
        // units per power.
        Vec3 xz = Layouts.fissionPos(target, dh);
        stand = new Vec3(xz.x, target.y + 14 * power, xz.z);
    }

    /**
     * The placement height at t is built from three terms. A 320-unit drop is weighted by one
     * minus the eased ramp to impact. After leave, a climb grows with the square of the elapsed
     * ticks, so 10 ticks after leave it adds 160 units. A sine bob of 1.2 units runs throughout.
     */
    private Vec3 feet(float t) {
        float fall = 1f - smooth(ramp(t, 0, impact));
        float up = Math.max(0, t - leave);
        return stand.add(0, fall * 320f + up * up * 1.6 + 1.2 * Math.sin(t * 0.12), 0);
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) FxManager.shake(3, stand);                          // he lands
        // The 2f forces float division, so the strength climbs from 1 toward 3; at gather+30 it is
        // 1 + 2*30/60 = 2.
        if (age > gather && age < thrown && age % 5 == 0)
            FxManager.shake(1 + 2f * (age - gather) / (thrown - gather), stand);   // the charge builds
        if (age == hit) { FxManager.flash(1f, HOT, target); FxManager.shake(14, target); }
        if (age > hit && age < hit + 40 && age % 4 == 0) FxManager.shake(4, target);   // aftershocks
    }

    @Override public String caption(float t) {
        // The caption uses the same boundaries as render, so changing a constructor offset moves
        // both.
        if (t < impact) return "caption.astralordnance.inbound";
        if (t < gather) return "caption.astralordnance.locked";
        if (t < thrown) return "caption.astralordnance.charging";
        if (t < hit) return "caption.astralordnance.firing";
        return t < leave ? "caption.astralordnance.impact" : "caption.astralordnance.gone";
    }

    @Override public CameraShot camera(float t) {
        // No shot for the first 10 ticks; after that the camera sits behind and far to the side of
        // the target, 30 units up and kept at least 8 clear of the ground.
        if (t < 10) return null;
        Vec3 pos = clearOfGround(target.add(dh.scale(-18)).add(side.scale(104)).add(0, 30, 0), 8);
        Vec3 feet = feet(t);
        // The look height is capped at 150 units above stand, so the camera stops tracking upward
        // as he climbs away.
        Vec3 him = new Vec3(stand.x, Math.min(feet.y, stand.y + 150) + 40 * power * 0.7, stand.z);
        // Once the ball is thrown the shot turns toward the target.
        float toTarget = smooth(ramp(t, thrown - 4, hit + 6));
        Vec3 look = Sky.lerp(Sky.lerp(him, target.add(0, 20, 0), 0.35), target.add(0, 24, 0), toTarget);
        return CameraShot.look(pos, look, filmBlend(t, 10, 14, 15));
    }

    @Override public void render(Draw d, float t) {
        Vec3 feet = feet(t);
        BoxModel.Placement at = new BoxModel.Placement(feet, face, Draw.UP, ks);
        // up raises the arms from gather-12 to gather+6 and lowers them from thrown+26 to
        // thrown+44. cast moves them from the high angle to the forward angle in the 7 ticks
        // around the throw. Both weights feed the arm, body and head cases below.
        float up = smooth(ramp(t, gather - 12, gather + 6))      // arms come up
                * (1f - smooth(ramp(t, thrown + 26, thrown + 44)));   // and down again after the throw
        float cast = smooth(ramp(t, thrown - 3, thrown + 4));
        boolean leaving = t > leave;

        BoxModel.Pose pose = part -> {
            switch (part) {
                // The arms swing from high up to forward as he throws.
                case "arm_r" -> { Vec3 back = new Vec3(14, 0, -10), high = new Vec3(172, 0, 8), fwd = new Vec3(66, 0, 4);
                    // At up 0 the arm rests at back; at up 1 it sits between high and fwd by cast.
                    return Champ.mix(back, Champ.mix(high, fwd, cast), up); }
                case "arm_l" -> { Vec3 back = new Vec3(14, 0, 10), high = new Vec3(172, 0, -8), fwd = new Vec3(66, 0, -4);
                    return Champ.mix(back, Champ.mix(high, fwd, cast), up); }
                case "fore_l", "fore_r" -> { return new Vec3(40 * (1 - up), 0, 0); }
                case "body" -> { return new Vec3(8 * up * (1 - cast) - 20 * cast * up, 0, 0); }
                // Once leaving, the head gets an extra 36 on the first axis on top of the throw
                // weights.
                case "head" -> { return new Vec3((24 * (1 - cast) - 10 * cast) * up + (leaving ? 36 : 0), 0, 0); }
                case "leg_l" -> { return new Vec3(-6, 0, 0); }
                case "leg_r" -> { return new Vec3(8, 0, 0); }
                case "shin_l" -> { return new Vec3(-14, 0, 0); }
                default -> { return null; }
            }
        };

        // The model stays drawn for 44 ticks after leave, when the climb term alone is 44*44*1.6,
        // about 3098 units.
        boolean here = t < leave + 44;
        if (here) model.render(d, at, light, pose);

        // Crater rubble thrown up by the blast.
        d.begin(Draw.Mode.SOLID, true);
        Sky.rubble(d, target, t - hit, 90, 90, 190f * power, 2.2 * power,
                earth(), light, seed);
        Sky.rubble(d, target, t - hit - 3, 70, 60, 120f * power, 1.4 * power,
                earth(), light, seed + 1);
        d.end();
        // The ground shadow shows only while the placement point is less than 80 units above the
        // target.
        if (here && feet.y - target.y < 80) d.shadow(new Vec3(stand.x, target.y, stand.z), 9 * power, 0.35f);

        // The palm anchors are read through the current pose, so the ball between them follows the
        // arms.
        Vec3 palmR = model.anchor("palm_r", at, pose), palmL = model.anchor("palm_l", at, pose);
        Vec3 held = Sky.lerp(palmR, palmL, 0.5).add(0, 0, 0);
        float grown = ramp(t, gather, thrown);
        // The ball grows from power to 9 times power over the charge, and above lifts it by 1.1
        // times its size.
        double size = (1 + 8 * smooth(grown)) * power;
        Vec3 above = held.add(0, size * 1.1, 0);

        // The thrown ball speeds up on its way to the target.
        float flight = ramp(t, thrown, hit);
        // Squaring flight holds the lerp factor back early in the flight: halfway through it is
        // 0.25.
        Vec3 ball = t < thrown ? above : Sky.lerp(above, target.add(0, 2, 0), flight * flight);

        d.begin(Draw.Mode.ADD, true);
        // Before he lands: a pulsing ring marks the blast radius.
        if (t < impact) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 1, r, GREEN, 0, 0.25f + 0.35f * pulse);
            Sky.trail(d, at.point(new Vec3(0, 0, 0)), Draw.UP, 3 * power, 60 * power, GREEN,
                    smooth(ramp(t, 6, 24)) * (1 - ramp(t, impact - 12, impact)));
        }

        if (here) {
            // Glowing core, eyes and palms.
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.35);
            d.glow(model.anchor("core", at, pose), 3.2 * power, GREEN, 0.7f + 0.2f * pulse);
            d.glow(model.anchor("eyes", at, pose), 1.4 * power, GREEN, 0.8f);
            d.glow(palmR, 2.6 * power, GREEN, 0.7f);
            d.glow(palmL, 2.6 * power, GREEN, 0.7f);
            if (leaving) Sky.trail(d, at.point(new Vec3(0, 0, 0)), Sky.DOWN,
                    3 * power, 70 * power, GREEN, 1);   // trail below him as he rises away
        }

        if (t >= gather && t < hit) {
            d.sphere(ball, size, GREEN, 0.5f);
            d.sphere(ball, size * 0.7, HOT, 0.8f);
            d.glow(ball, size * 3.2, GREEN, 0.8f);
            d.glow(ball, size * 1.6, HOT, 0.9f);
            if (t < thrown) {
                // Charging: bolts from both palms and rings shrinking into the ball.
                d.bolt(palmR, ball, 6, size * 0.3, 0.3 * power, HOT, 0.8f, (long) t);
                d.bolt(palmL, ball, 6, size * 0.3, 0.3 * power, HOT, 0.8f, (long) t + 7);
                for (int k = 0; k < 3; k++) {
                    // s cycles five times over the charge, each ring a third apart. As s goes from
                    // 0 to 1, a ring shrinks from three times the ball size to zero while its
                    // alpha rises to 0.6.
                    float s = ((grown * 5 + k / 3f) % 1);
                    d.disc(ball, face, size * 3 * (1 - s), size * 3 * (1 - s) + 0.3, GREEN, 0.6f * s, 0);
                }
            } else {
                // Thrown: the ball trails behind it.
                Sky.trail(d, ball, above.subtract(target), size, 40 * power, GREEN, 1);
            }
        }

        float tb = t - hit;
        if (tb >= 0) {
            // The ball has reached the ground.
            Vec3 low = target.add(0, 8 * power, 0);
            // Fireballs start 0, 3 and 10 ticks after the hit, and shockwaves 0, 8 and 18, so the
            // layers spread out in time.
            fireball(d, low, tb, 70, r * 3.2, HOT);
            fireball(d, low, tb - 3, 80, r * 2.6, GREEN);
            fireball(d, target, tb - 10, 90, r * 2.2, DEEP);
            // heavy, slow shockwaves
            shockwave(d, target, tb, 60, r * 9.0, 0xFFFFFF);
            shockwave(d, target, tb - 8, 66, r * 7.5, GREEN);
            shockwave(d, target, tb - 18, 72, r * 9.0, DEEP);
            // The mushroom stem rises, then fades.
            float rise = smooth(ramp(tb, 4, 60));
            float fade = 1 - ramp(tb, 60, 130);
            // At power 1 the stem top rises from 30 to 140 units between 4 and 60 ticks after the
            // hit. The stem, cap and ring all share fade and are gone by tick 130.
            double top = 30 * power + 110 * power * rise;
            d.tube(target, target.add(0, top, 0), r * 0.5, r * 0.3, 24, GREEN, 0.5f * fade, 0.4f * fade);
            // The cap grows as the stem rises.
            d.sphere(target.add(0, top, 0), r * (0.8 + 0.7 * rise), GREEN, 0.35f * fade);
            d.sphere(target.add(0, top, 0), r * (0.5 + 0.5 * rise), HOT, 0.3f * fade);
            // A ring around the stem below the cap.
            d.disc(target.add(0, top * 0.62, 0), Draw.UP, r * 0.6, r * (1.0 + 1.6 * rise),
                    GREEN, 0.3f * fade, 0);
        }
        d.end();

    }
}
