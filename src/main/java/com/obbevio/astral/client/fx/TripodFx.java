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
 * A tripod walks out of a rift to striking range, locks on, and burns a
 * line through the ground, then turns and walks back out.
 */
public class TripodFx extends StrikeFx {

    private static final int STEP = 11;

    private final int impact = type.impactTick;
    /**
     * The ray lasts 80 ticks after impact, and every firing, caption and camera window is keyed to
     * this end tick.
     */
    private final int rayEnd = impact + Layouts.TRIPOD_RAY_TICKS;
    private final double k;
    private final Vec3 dh = dirH();
    private final Vec3 side = Layouts.side(dh);
    private final Vec3 face = side.scale(-1);
    private final Vec3 light;
    private final BoxModel model = BoxModels.get("tripod");

    public TripodFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.TRIPOD, target, dir, seed, power, caster);
        this.light = face.scale(0.6).add(dh.scale(-0.3)).add(0, 0.7, 0).normalize();
        // This is the model scale, and k is also the unit for every height above the feet.
        this.k = Layouts.TRIPOD_SCALE * power;
    }

    private Vec3 feet(float time) {
        Vec3 p = Layouts.tripodAt(target, dh, time);
        return new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
    }

    private Vec3 burn(float time) {
        Vec3 b = Layouts.tripodRay(target, dh, impact, time, power);
        return new Vec3(b.x, ground(b.x, b.z, target.y), b.z);
    }

    private boolean walking(float time) {
        // There are two walk phases: arriving from tick 20 to 84 and leaving from 196 to 296. Both
        // the stride phase and the footstep shakes count from the start of the current phase.
        return time >= Layouts.TRIPOD_WALK_START && time < Layouts.TRIPOD_WALK_END
                || time >= Layouts.TRIPOD_TURN && time < Layouts.TRIPOD_GONE;
    }

    private Vec3 facing(float time) {
        // Face ahead, then swing the body around to walk back.
        float ahead = ramp(time, Layouts.TRIPOD_TURN, Layouts.TRIPOD_LEAVE);
        // This sweeps through half a turn from the face direction to the strike direction between
        // ticks 196 and 216.
        return face.scale(Math.cos(Math.PI * smooth(ahead))).add(dh.scale(Math.sin(Math.PI * smooth(ahead))));
    }

    @Override
    protected void onTick(int age) {
        // A footstep shake fires on every eleventh tick of each walk phase, counted from that
        // phase's start.
        if (walking(age) && (age - (age < Layouts.TRIPOD_TURN ? Layouts.TRIPOD_WALK_START
                : Layouts.TRIPOD_TURN)) % STEP == 0) {
            FxManager.shake(3.0f, feet(age));
        }
        // A single thud at tick 86, just after it stops walking.
        if (age == 86) {
            FxManager.shake(2.0f, target);
        }
        if (age == impact) {
            FxManager.flash(0.4f, 0xFF8A3C, target);
        }
        if (age > impact && age < rayEnd && age % 3 == 0) {
            FxManager.shake(2.0f, target);
        }
    }

    @Override
    public String caption(float time) {
        if (time < Layouts.TRIPOD_WALK_START) return "caption.astralordnance.rift_opening";
        if (time < Layouts.TRIPOD_WALK_END) return "caption.astralordnance.walking";
        if (time < impact) return "caption.astralordnance.locked";
        if (time < rayEnd) return "caption.astralordnance.firing";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        Vec3 position = target.add(side.scale(-52)).add(dh.scale(-30)).add(0, 22, 0);
        position = clearOfGround(position, 8.0);
        Vec3 f = feet(time);
        // While firing, pull the look point toward the target and lower it.
        float fire = smooth(ramp(time, impact - 10, impact + 20))
                * (1 - smooth(ramp(time, rayEnd, rayEnd + 30)));
        // As the tripod leaves, keep the look point closer to it.
        float leave = smooth(ramp(time, Layouts.TRIPOD_LEAVE, Layouts.TRIPOD_GONE));
        // The look point blends between the hood and the target: 35% toward the target at rest,
        // 65% while firing, and this share drops to 40% of that as it leaves.
        Vec3 look = Sky.lerp(f.add(0, 3.4 * k, 0), target, (0.35 + 0.30 * fire) * (1.0 - 0.60 * leave));
        look = look.add(0, -10.0f * fire, 0);
        return CameraShot.look(position, look, filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        Vec3 f = feet(time);

        // The portal it walks out of, reopened for the walk back.
        Vec3 gx = target.add(side.scale(Layouts.TRIPOD_GATE));
        Vec3 gate = new Vec3(gx.x, ground(gx.x, gx.z, target.y) + 2.3 * k, gx.z);
        float open = smooth(ramp(time, 0, 16)) * (1 - smooth(ramp(time, 40, 60)))
                + smooth(ramp(time, Layouts.TRIPOD_TURN, 210))
                * (1 - smooth(ramp(time, 294, type.endTick - 2)));
        d.portal(gate, face, 2.7 * k * open, time, 0xB45CFF);

        // Nothing more to draw before it arrives or after it has left.
        float life = smooth(ramp(time, 8, 26));
        // Drawing stops once it has walked back out at 296, although the portal above keeps
        // closing until the end tick.
        if (life < 0.02f || time >= Layouts.TRIPOD_GONE) return;
        boolean firing = time >= impact && time <= rayEnd;
        Vec3 aim = burn(time);
        Vec3 home = facing(time);
        BoxModel.Placement at = new BoxModel.Placement(f, home, Draw.UP, k);

        // Ground point where the ray starts.
        Vec3 dir = Layouts.tripodRay(target, dh, impact, impact, power);
        Vec3 start = new Vec3(dir.x, ground(dir.x, dir.z, target.y), dir.z);
        // What it looks at, in model space: the target until it fires, then the burn point.
        Vec3 muzzle = at.toModel((time >= impact ? aim : target).subtract(f.add(0, 3.6 * k, 0)));
        // Turn onto the aim point while locking and firing, then ease back.
        float servo = smooth(ramp(time, Layouts.TRIPOD_WALK_END, impact - 6))
                * (1 - smooth(ramp(time, rayEnd + 6, rayEnd + 30)));
        // Yaw and pitch are scaled by servo, so the aim eases in from tick 84 and back out after
        // the ray ends rather than snapping.
        double yaw = Math.toDegrees(Math.atan2(muzzle.x, -muzzle.z)) * servo;
        double pitch = Math.toDegrees(Math.atan2(-muzzle.y, Math.hypot(muzzle.x, muzzle.z))) * servo;
        // Stride phase: one step every STEP ticks, legs a third of a stride apart.
        double phase = (time - (time < Layouts.TRIPOD_TURN ? Layouts.TRIPOD_WALK_START
                : Layouts.TRIPOD_TURN)) / (float) STEP;
        boolean walk = walking(time);
        // Brief nod of the body once it stops walking.
        double settle = time > Layouts.TRIPOD_WALK_END && time < 114
                ? Math.sin((time - Layouts.TRIPOD_WALK_END) / 30.0f * Math.PI) * 10.0
                : 0.0;
        BoxModel.Pose pose = id -> switch (id) {
            case "body" -> new Vec3(-pitch * 0.5 + settle, -yaw, 0);
            case "arm" -> new Vec3(-pitch * 0.5 + (firing ? Math.sin(time * 1.3) * 6.0 * 0.3 : 0.0), 0, 0);
            default -> {
                if (walk && id.startsWith("thigh_")) {
                    // The digit after "thigh_" or "shin_" selects the leg. Each leg lags the
                    // previous one by a third of a stride, and only the positive half of the sine
                    // lifts a leg.
                    int leg = id.charAt(6) - '0';
                    double wave = Math.sin(2 * Math.PI * (phase - leg / 3.0));
                    // Leg 0 swings forward and the other two swing back at 0.6 strength, and each
                    // shin bends opposite to its thigh.
                    yield new Vec3(Math.max(0, wave) * 16.0 * (leg == 0 ? 1.0 : -0.6), 0, 0);
                }
                if (walk && id.startsWith("shin_")) {
                    int leg = id.charAt(5) - '0';
                    double wave = Math.sin(2 * Math.PI * (phase - leg / 3.0));
                    yield new Vec3(-Math.max(0, wave) * 16.0 * (leg == 0 ? 1.0 : -0.6), 0, 0);
                }
                yield null;
            }
        };
        // Bob the body with each stride.
        double bob = walk ? Math.abs(Math.sin(Math.PI * phase)) * 0.12 * k : 0.0;
        // The placement is rebuilt here because the bob is only known after the pose; the render
        // and the point lookups below all use this bobbed placement.
        at = new BoxModel.Placement(f.add(0, bob, 0), home, Draw.UP, k);
        // Scale it in as it arrives, clipped to the portal.
        d.pushScale(f.add(0, 2.0 * k, 0), life);
        d.clip(gate, face);
        model.render(d, at, light, pose);
        d.unclip();
        d.popScale();
        d.shadow(f, 1.6 * k * life, 0.4f * life);

        // Emitter lens on the arm, eye on the hood.
        Vec3 barrel = model.point("arm", new Vec3(0, 43.5, -11.6), at, pose);
        Vec3 eye = model.point("hood", new Vec3(0, 61.0, -12.0), at, pose);

        d.begin(Draw.Mode.ADD, true);
        d.glow(eye, 0.5 * k * life, 0xFF6030, 0.9f * life);

        if (time < impact) {
            // Pulsing guide line along the ray's path, and the lens warming up.
            float ready = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            d.tube(start.add(0, 0.8, 0), burn(rayEnd).add(0, 0.8, 0), 0.5, 0.5, 6,
                    c, 0.25f + 0.45f * ready, 0.25f + 0.45f * ready);
            float heat = smooth(ramp(time, 90, impact));
            d.glow(barrel, 0.6 * k * heat, 0xFFB060, heat);
        }
        if (firing) {
            float flicker = 0.85f + 0.15f * (float) Math.sin(time * 2.9);
            // The ray, with glare at the emitter.
            d.beam(barrel, aim, 1.7 * power, 0xFF7A3C, flicker);
            d.glow(barrel, 0.9 * k, 0xFFE2B0, 1.0f);
            // Light cast on the ground it's burning.
            d.glow(aim.add(0, 2.0, 0), 16f * power, 0xFFD890, 0.9f);
            // Embers rising off the burn point.
            embers(d, aim, (time * 3) % 20, 20, 26.0f * power, 0xFFC860);
            // Flames along the part of the line the ray has already swept.
            for (int i = 0; i < 26; i++) {
                double f2 = (double) i / 26.0;
                // Flames spread along the line in step with the ray's progress, which runs from 0
                // to 1 over the 80 firing ticks, so at 40 ticks in the first 13 of 26 are lit.
                if (f2 > (time - impact) / Layouts.TRIPOD_RAY_TICKS) break;
                Vec3 p = Sky.lerp(start, burn(rayEnd), f2);
                double h = (3.0 + 4 * Math.abs(Math.sin(time * 0.4 + i * 1.7))) * power;
                d.tube(p, p.add(Math.sin(time * 0.3 + i) * 0.6, h, 0), 1.6 * power, 0.0, 6,
                        (i % 2 == 0) ? 0xFF7A2A : 0xFFE2A0, 0.7f, 0.0f);
            }
            d.tube(start.add(0, 0.6, 0), aim.add(0, 0.6, 0), 2.6 * power, 3.4 * power, 6,
                    0xFF8A2A, 0.15f, 0.6f);
        }
        float after = time - rayEnd;
        // After the ray ends, the scorch line fades linearly over 70 ticks.
        if (after >= 0 && after < 70) {
            // The burnt line fades out after the ray stops.
            float fade = 1.0f - after / 70.0f;
            d.tube(start.add(0, 0.6, 0), burn(rayEnd).add(0, 0.6, 0), 2.6 * power, 2.6 * power,
                    6, 0xFF8A2A, 0.4f * fade, 0.4f * fade);
        }
        d.end();
    }
}
