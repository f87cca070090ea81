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

/** The Jaeger: a giant mech drops from the sky beside the target, stands up, fires four plasma
 *  shots at the impact points, then crouches and launches away. */
public class JaegerFx extends StrikeFx {
    private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x4A4A4A};
    private static final int PLASMA = 0x78DCFF, CORE = 0xEAFBFF, REACTOR = 0xFFA63C;

    private final int impact, leave, first, lastFire;
    private final double ks;
    private final Vec3 dh, side, face, light, stand;
    /** Where the shots land, resolved lazily onto the ground. */
    private final Vec3[] hits = new Vec3[4];
    private final BoxModel model = BoxModels.get("jaeger");

    public JaegerFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.JAEGER, target, dir, seed, power, caster);
        impact = type.impactTick;
        // The rig lifts off 190 ticks after landing.
        leave = impact + 190;
        first = Layouts.jaegerShotTick(impact, 0);
        lastFire = Layouts.jaegerShotTick(impact, 3);
        dh = dirH();
        side = Layouts.side(dh);
        face = dh.scale(-1);
        light = keyLight();
        ks = Champ.scale(model, 90.0 * power);
        stand = Layouts.jaegerPos(target, dh);
    }

    private Vec3 hit(int slot) {
        // The four shot points are cached and snapped onto the ground on first use.
        if (hits[slot] == null) {
            Vec3 p = Layouts.jaegerShot(target, seed, slot, power);
            hits[slot] = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
        }
        return hits[slot];
    }

    /** Kneel amount: full on landing, then the rig straightens up. */
    private float knee(float time) {
        // The knee stays at 1 through the drop and the first 24 ticks after landing, then
        // straightens over 30 ticks.
        return 1 - smooth(ramp(time, impact + 24, impact + 24 + 30));
    }

    /** Crouch just before launching away, released right after lift-off. */
    private float crouch(float time) {
        // The crouch builds over the 16 ticks before lift-off and drops to zero within 4 ticks
        // after it.
        return smooth(ramp(time, leave - 16, leave)) * (1 - ramp(time, leave, leave + 4));
    }

    /** The arm swings up to aim before the volley and lowers after the last shot. */
    private float aiming(float time) {
        // The arm rises from impact + 64 to impact + 86. It lowers between 16 and 36 ticks after
        // the last shot.
        return smooth(ramp(time, impact + 64, impact + 64 + 22))
                * (1 - smooth(ramp(time, lastFire + 16, lastFire + 36)));
    }

    /** The aim point, sweeping from one shot's target to the next. */
    private Vec3 mark(float time) {
        // The aim moves in 16-tick steps from the first shot, with the index clamped to 0..3.
        // Before the first shot it holds on shot 0, and after the last it stays on shot 3.
        float s = (time - first) / 16f;
        int i = Math.max(0, Math.min(3, (int) Math.floor(s)));
        if (i >= 3) return hit(i);
        // The sweep to the next target starts 45% of the way into a step and lasts half a step. At
        // s = 2.7 it is halfway, before easing, between shots 2 and 3.
        return Sky.lerp(hit(i), hit(i + 1), smooth(clamp01((s - i - 0.45f) / 0.5f)));
    }

    /** Strongest recoil of any shot fired in the last 8 ticks. */
    private float recoil(float time) {
        float r = 0;
        for (int i = 0; i < 4; i++) {
            float since = time - Layouts.jaegerShotTick(impact, i);
            // Recoil falls linearly from 1 to 0 over 8 ticks. Overlapping shots keep the stronger
            // value.
            if (since >= 0 && since < 8) r = Math.max(r, 1 - since / 8f);
        }
        return r;
    }

    /** Feet position: dropping from high up until impact, accelerating upward after leaving. */
    private Vec3 feet(float time) {
        // The ground under the stand point is only looked up once the rig has landed. During the
        // drop the target height is used.
        double g = time < impact ? target.y : ground(stand.x, stand.z, target.y);
        float fall = 1 - ramp(time, 0, impact);
        float up = Math.max(0, time - leave);
        // The feet start 620 blocks up and reach the ground at impact. After leaving they climb by
        // up² × 2.2, so 220 blocks after 10 ticks.
        return new Vec3(stand.x, g + fall * 620 + up * up * 2.2, stand.z);
    }

    @Override protected void onTick(int age) {
        if (age == impact) {
            FxManager.flash(0.6f, 0xFFFFFF, stand);
            FxManager.shake(11, stand);
        }
        // A second jolt as the rig finishes standing up.
        if (age == impact + 24 + 28) FxManager.shake(3, stand);

        for (int slot = 0; slot < 4; slot++) {
            int fire = Layouts.jaegerShotTick(impact, slot);
            boolean last = slot == 3;
            if (age == fire) FxManager.shake(2, stand);
            // A bolt takes 6 ticks to reach its target, matching the bolt and blast timing in
            // render.
            if (age == fire + 6) {
                FxManager.flash(last ? 0.9f : 0.45f, PLASMA, hit(slot));
                FxManager.shake(last ? 10 : 6, hit(slot));
            }
        }
        if (age == leave) {
            FxManager.flash(0.4f, 0xDCE8FF, stand);
            FxManager.shake(8, stand);
        }
    }

    @Override public String caption(float time) {
        if (time < impact) return "caption.astralordnance.inbound";
        if (time < impact + 24) return "caption.astralordnance.impact";
        if (time < impact + 64) return "caption.astralordnance.standing";
        if (time < first) return "caption.astralordnance.charging";
        if (time < lastFire + 16) return "caption.astralordnance.firing";
        return time < leave ? "caption.astralordnance.standing" : "caption.astralordnance.gone";
    }

    @Override public CameraShot camera(float time) {
        if (time < 10) return null;
        // A fixed shot off the flank that follows the rig's height.
        Vec3 at = clearOfGround(target.add(dh.scale(34)).add(side.scale(128)).add(0, 24, 0), 8);
        Vec3 feet = feet(time);
        // The look height is capped, at 260 during the drop and 200 after lift-off, so the camera
        // never chases the rig out of the sky.
        double h = time < impact ? Math.min(260, feet.y - target.y) + 26
            : 26 + 26 * smooth(ramp(time, impact + 24, impact + 24 + 40))
                + Math.min(200, Math.max(0, feet.y - target.y));
        Vec3 mech = new Vec3(stand.x, target.y + h, stand.z);
        // While aiming, the look point shifts partly toward the target.
        return CameraShot.look(at, Sky.lerp(mech, target.add(0, 16, 0), 0.45 * aiming(time)),
            filmBlend(time, 10, 14, 15));
    }

    @Override public void render(Draw d, float time) {
        float knee = knee(time), crouch = crouch(time), aim = aiming(time);
        float recoil = recoil(time);
        boolean leaving = time > leave;
        Vec3 feet = feet(time);

        // The kneel and crouch drop is taken off the placement so the feet stay on the ground.
        double drop = Champ.drop(model, knee, crouch) * ks / 16.0;
        BoxModel.Placement at = new BoxModel.Placement(
            feet.add(0, -drop, 0), face, Draw.UP, ks);

        // The torso leans forward while kneeling or crouching and kicks back with recoil.
        Vec3 lean = new Vec3(-(40 * knee + 18 * crouch) + 3 * recoil, 0, 0);
        Vec3 point = Champ.aim(at, lean, model.anchor("shoulder_r", at, Champ.leaning(lean)),
                mark(time).add(0, 2, 0));

        BoxModel.Pose pose = bone -> {
            // Kneel returns null for bones it does not bend. Those bones blend from NONE instead.
            Vec3 legs = Champ.mix(Champ.NONE, Champ.kneel(bone, 1) == null
                    ? Champ.NONE : Champ.kneel(bone, 1), knee);
            Vec3 bent = Champ.crouch(bone, crouch);
            return switch (bone) {
                case "head" -> new Vec3(26 * knee - 8 * crouch + (leaving ? 36 : 0), 0, 0);
                case "body" -> lean;
                case "arm_l" -> new Vec3(-34 * knee - 26 * crouch, 0, 5 + 12 * knee);
                case "arm_r" -> Champ.mix(new Vec3(50 * knee - 20 * crouch, 0, -5),
                        point.add(9 * recoil, 0, 0), aim);
                case "fore_l" -> new Vec3(34 * knee + 20 * crouch, 0, 0);
                case "leg_l", "leg_r", "shin_l", "shin_r" -> legs.add(
                    bent == null ? Champ.NONE : bent);
                default -> null;
            };
        };

        // The model keeps drawing for 40 ticks after lift-off while it climbs away.
        boolean here = time < leave + 40;
        if (here) model.render(d, at, light, pose);

        // The shadow shows from landing until lift-off.
        if (time >= impact && !leaving) {
            d.shadow(new Vec3(stand.x, feet.y, stand.z), 30 * power, 0.45f);
        }

        d.begin(Draw.Mode.SOLID, true);
        // Rubble thrown up by the landing.
        Sky.rubble(d, stand, time - impact, 70, 60, 130 * power, 1.8 * power, earth(), light, seed);
        // Rubble at each shot's impact, more for the last one.
        for (int slot = 0; slot < 4; slot++) {
            boolean last = slot == 3;
            Sky.rubble(d, hit(slot), time - Layouts.jaegerShotTick(impact, slot) - 6,
                60, last ? 60 : 30, (last ? 110 : 70) * power, 1.2 * power, earth(), light, seed + 3 + slot);
        }
        // Rubble kicked up by the lift-off.
        Sky.rubble(d, stand, time - leave, 50, 40, 90 * power, 1.4 * power, earth(), light, seed + 2);
        d.end();

        Vec3 muzzle = model.anchor("muzzle", at, pose);
        d.begin(Draw.Mode.ADD, true);
        if (here) {
            float flame = 0.5f + 0.5f * (float) Math.sin(time * 0.4);
            d.glow(model.anchor("reactor", at, pose), 5 * power, REACTOR, 0.7f + 0.2f * flame);
            d.glow(model.anchor("visor", at, pose), 2.6 * power, 0xFFC84A, 0.8f);
            // The muzzle charge builds up before the first shot and again between shots.
            float build = (Math.min(time, lastFire) - first) / 16f;
            build = time < first ? ramp(time, impact + 64, first) : build - (float) Math.floor(build);
            d.glow(muzzle, (2 + 5 * build) * power * aim, PLASMA, aim);
            d.glow(muzzle, (1 + 2 * build) * power * aim, CORE, aim);
            if (recoil > 0) d.glow(muzzle, 14 * power * recoil, CORE, recoil);

            // The thrusters burn during the drop and on lift-off.
            float burn = time < impact ? smooth(ramp(time, 6, 24)) : leaving ? 1f : crouch;
            if (burn > 0.02f) for (String th : new String[]{"thruster_r", "thruster_l"}) {
                Vec3 tail = model.anchor(th, at, pose);
                Sky.trail(d, tail, time < impact ? Draw.UP : Sky.DOWN, 3 * power,
                        (time < impact ? 60 : 90) * power,
                        time < impact ? 0xFFB45A : PLASMA, burn);
            }
        }

        // A ring over each target until the rig lands.
        if (time < impact) {
            float flicker = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            for (int slot = 0; slot < 4; slot++) {
                // The last shot's ring is wider, 17 instead of 10, the same radius as its blast
                // below.
                double r = (slot == 3 ? 17 : 10) * power;
                d.disc(hit(slot).add(0, 0.5, 0), Draw.UP, r - 0.8, r, type.color, 0, 0.2f + 0.35f * flicker);
            }
        }

        // Landing blast and dust wall.
        float t = time - impact;
        if (t >= 0) {
            fireball(d, stand.add(0, 6, 0), t, 40, 50 * power, 0xFFB03C);
            shockwave(d, stand, t, 50, 160 * power, 0xFFFFFF);
            shockwave(d, stand, t - 8, 56, 130 * power, 0xFFB03C);
            float wall = ramp(t, 0, 60);
            // The dust wall widens from 20 * power to 80 * power over 60 ticks while fading out.
            double r = 20 * power + 60 * power * wall;
            d.tube(stand, stand.add(0, 20 + 20 * wall, 0), r, r * 1.1, 32, 0x8E8478, 0.4f * (1 - wall), 0);
        }

        for (int slot = 0; slot < 4; slot++) {
            boolean last = slot == 3;
            float since = time - Layouts.jaegerShotTick(impact, slot);
            if (since < 0) continue;
            double size = (last ? 4.2 : 2.6) * power;
            // The bolt travels from the muzzle to the target in 6 ticks. The blast starts when it
            // arrives, on the same tick as the flash in onTick.
            if (since < 6) {
                Vec3 bolt = Sky.lerp(muzzle, hit(slot), since / 6f);
                Sky.trail(d, bolt, muzzle.subtract(hit(slot)), size, 26 * power, PLASMA, 1);
                d.glow(bolt, size * 2.2, CORE, 1);
            }
            float boom = since - 6;
            if (boom >= 0) {
                double r = (last ? 17 : 10) * power;
                fireball(d, hit(slot).add(0, 3, 0), boom, last ? 40 : 26, r * 2.4, CORE);
                fireball(d, hit(slot).add(0, 3, 0), boom - 3, last ? 46 : 30, r * 2, PLASMA);
                shockwave(d, hit(slot), boom, 30, r * 7, 0xFFFFFF);
                shockwave(d, hit(slot), boom - 5, 36, r * 6, PLASMA);
                // A plasma column rises where it hit and fades.
                d.tube(hit(slot), hit(slot).add(0, (last ? 110 : 50) * ramp(boom, 0, 6), 0), r * 0.5, r * 0.2,
                    12, PLASMA, 0.7f * (1 - ramp(boom, 6, last ? 34 : 22)), 0);
            }
        }

        // Lift-off shockwave.
        float gone = time - leave;
        if (gone >= 0) shockwave(d, stand, gone, 40, 140 * power, 0xDCE8FF);
        d.end();
    }
}
