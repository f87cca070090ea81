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

/**
 * Slingshot volley: a launcher drops in beside the target and fires three birds at it in turn,
 * each bursting on impact.
 */
public class SlingFx extends StrikeFx {

    /** Launcher fall, landing and departure ticks. */
    private static final int FALL_START = 30;
    private static final int LAND = 48;
    private static final int LEAVE = 262;
    private static final int GONE = 286;

    private static final int BAND = 0x2E2420;
    private static final int POUCH = 0x4A3426;

    private static final int[] BODY = {0x5E8AB0, 0x7CB342, 0x6A3F8C};
    private static final int[] BELLY = {0xD8E6F0, 0xE8F2B0, 0xE6D8F0};

    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 sling;
    private final Vec3 light;
    private final BoxModel frame = BoxModels.get("sling");
    private final BoxModel[] birds = {
        BoxModels.get("bird_blue"), BoxModels.get("bird_green"), BoxModels.get("bird_purple")
    };
    private final double s;
    private final double S;

    public SlingFx(Vec3 target, Vec3 facing, long seed, float power, boolean caster) {
        super(WeaponType.SLINGSHOT, target, facing, seed, power, caster);
        this.dh = dirH();
        this.side = Layouts.side(dh);
        Vec3 base = Layouts.slingPos(target, dh);
        this.sling = new Vec3(base.x, ground(base.x, base.z, target.y), base.z);
        this.s = power;
        this.S = 1.45 * power;
        // One light source for every surface, so nothing reads as glowing.
        this.light = side.scale(-0.55).add(0, 0.75, 0).add(dh.scale(-0.25)).normalize();
    }

    /** Which bird is up: each takes the pouch thirty ticks before its launch. */
    private int shot(float age) {
        // Scans from the last bird down so the most recent bird whose pouch time has come wins; -1
        // means no bird is up yet.
        for (int i = 2; i >= 0; i--) {
            if (age >= Layouts.slingLaunchTick(i) - 30) return i;
        }
        return -1;
    }

    private Vec3 fork() {
        return sling.add(0, 14 * S, 0);
    }

    private Vec3 rest() {
        return fork().add(0, 7 * S, 0);
    }

    /** The pouch: at rest, drawn back, then released forward with a damped recoil. */
    private Vec3 pouch(float age) {
        int shot = shot(age);
        if (shot < 0) return rest();
        int launch = Layouts.slingLaunchTick(shot);
        // The fully drawn point is 10*S behind rest and 2.5*S lower.
        Vec3 draw = rest().add(dh.scale(-10 * S)).add(0, -2.5 * S, 0);
        if (age < launch) {
            // The draw-back eases in over the 24 ticks before launch.
            return rest().add(draw.subtract(rest()).scale(smooth(ramp(age, launch - 24, launch))));
        }
        float back = age - launch;
        // Release: in three ticks the pouch snaps from the drawn point to 3*S ahead of rest.
        if (back < 3) return draw.add(rest().add(dh.scale(3 * S)).subtract(draw).scale(back / 3));
        // A damped cosine around rest; the amplitude falls to about a third by 7 ticks after the
        // snap.
        return rest().add(dh.scale(3 * S * Math.cos((back - 3) * 0.9) * Math.exp(-(back - 3) * 0.16)));
    }

    @Override
    protected void onTick(int age) {
        if (age == LAND) FxManager.shake(3, sling);
        // Thirty ticks after each launch the bird is on target.
        for (int i = 0; i < 3; i++) {
            // Must agree with the 30-tick flight used in render and camera, or the flash will not
            // line up with the bird's arrival.
            int hit = Layouts.slingLaunchTick(i) + 30;
            if (age == hit) {
                // Each later bird flashes and shakes harder: 0.25, 0.40, 0.55.
                FxManager.flash(0.25F + 0.15F * i, 0xFFF0E0, target);
                FxManager.shake(2 + 1.5F * i, target);
            }
        }
    }

    @Override
    public String caption(float age) {
        if (age < LAND) return "caption.astralordnance.arriving";
        // Stays on firing until the third bird strikes.
        if (age < Layouts.slingLaunchTick(2) + 30) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float age) {
        if (age < 10) return null;
        // Fixed eye behind and to one side of the target, kept clear of the ground.
        Vec3 eye = clearOfGround(target.add(side.scale(-40)).add(dh.scale(-92)).add(0, 30, 0), 8);
        Vec3 look;

        int shot = shot(age);
        if (age < 58) {
            // Follow the frame down until just after it lands.
            look = fork().add(0, 10 * S + 40 * (1 - smooth(ramp(age, FALL_START, LAND))), 0);
        } else if (shot >= 0 && age > Layouts.slingLaunchTick(shot)
                && age < Layouts.slingLaunchTick(shot) + 30 + 6) {
            // Track the bird in flight.
            int launch = Layouts.slingLaunchTick(shot);
            // The camera keeps tracking for six ticks after impact, so flight is clamped at 1 and
            // holds on the target.
            float flight = Math.min(1F, (age - launch) / 30F);
            // The path is taken from the pouch position at the launch tick, matching the bird
            // drawn in render.
            look = Layouts.birdPos(pouch(launch), target, flight).add(0, 4, 0);
        } else {
            // Between throws, look at the span between the launcher and the target.
            look = sling.add(target.subtract(sling).scale(0.5)).add(0, 18, 0);
        }

        return CameraShot.look(eye, look, filmBlend(age, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float age) {
        int c = type.color;
        float form = smooth(ramp(age, FALL_START, LAND));
        // Comes down with a quadratic ease out from 120 units up, then after LEAVE rises to 140
        // units with a quadratic ease in.
        double rise = age < LEAVE
            ? 120 * (1 - form) * (1 - form)
            : 140 * Math.pow(ramp(age, LEAVE, GONE), 2);
        // On landing the frame squashes by up to 14% and recovers over five ticks.
        float squash = age >= LAND && age < LAND + 5 ? 1 - 0.14F * (1 - (age - LAND) / 5) : 1;

        if (age >= FALL_START && age < GONE) {
            Vec3 frameAt = sling.add(0, rise, 0);
            slingshot(d, frameAt, squash, age);
            // The shadow widens as the frame forms and darkens as it comes closer to the ground.
            d.shadow(sling, 8 * S * form, 0.45F * (float) Math.max(0, 1 - rise / 120.0));
        }

        // The current bird: in the pouch, in flight, or bursting on the target.
        Vec3 up = Draw.UP;
        int shot = shot(age);
        if (shot >= 0 && age < LEAVE) {
            int launch = Layouts.slingLaunchTick(shot);
            double r = Layouts.BIRD_SIZE[shot] * s;
            // The pouch and flight phases take the 30 ticks before impact; after that the burst is
            // drawn in place of the bird.
            if (age < launch + 30) {
                double spin = 0;
                Vec3 bird;
                if (age < launch) {
                    // Raised by most of its radius so it sits on the pouch instead of inside it.
                    bird = pouch(age).add(0, r * 0.8, 0);
                } else {
                    float flight = (age - launch) / 30F;
                    bird = Layouts.birdPos(pouch(launch), target, flight);
                    // Flips through one and a half turns during the flight.
                    spin = flight * Math.PI * 3;
                }
                // fwd and upv turn together in the plane of dh and up, so they stay perpendicular.
                Vec3 fwd = dh.scale(Math.cos(spin)).subtract(up.scale(Math.sin(spin)));
                Vec3 upv = dh.scale(Math.sin(spin)).add(up.scale(Math.cos(spin)));
                // Grow the bird in over eight ticks so it doesn't pop into the pouch.
                float grow = smooth(ramp(age, launch - 30, launch - 22));
                // A bird that is almost zero in size is skipped completely, shadow included.
                if (grow > 0.05F) {
                    d.pushScale(bird, grow);
                    bird(d, bird, r, fwd, upv, shot, age, age >= launch);
                    d.popScale();
                    // a bird leaves no shadow once its burst has started
                    d.shadow(new Vec3(bird.x, ground(bird.x, bird.z, target.y), bird.z), r * 1.6,
                        0.4F * grow);
                }
            } else {
                burst(d, age - launch - 30, shot, r);
            }
        }

        d.begin(Draw.Mode.ADD, true);
        // a pulsing marker while birds are still to come
        if (age < Layouts.slingLaunchTick(2) + 30) {
            float pulse = 0.5F + 0.5F * (float) Math.sin(age * 0.5);
            int ring = c;
            d.disc(target.add(0, 0.5, 0), Draw.UP, 10 * s, 11 * s, ring, 0F, 0.3F + 0.4F * pulse);
        }
        if (age >= LAND && age < LAND + 24) {
            shockwave(d, sling, age - LAND, 24, 18 * S, 0xD8C8A8);
        }
        d.end();
    }

    private void slingshot(Draw d, Vec3 base, float squash, float age) {
        Vec3 up = Draw.UP;
        d.pushScale(base, squash);
        // The frame is drawn at S, so all fork offsets here are in multiples of S.
        frame.render(d, new BoxModel.Placement(base, dh, up, 16 * S), light, BoxModel.Pose.REST);

        Vec3 top = base.add(0, 14 * S, 0);
        // The fork tips must line up with the sling model's arms; the 14 height matches fork().
        Vec3 tipL = top.add(side.scale(-7.5 * S)).add(0, 10 * S, 0);
        Vec3 tipR = top.add(side.scale(7.5 * S)).add(0, 10 * S, 0);
        Vec3 head = pouch(age);

        // One elastic band from each fork tip to the pouch.
        d.begin(Draw.Mode.SOLID, true);
        for (Vec3 tip : new Vec3[] {tipL, tipR}) {
            // Starts the band a little below each tip so it grows out of the arm.
            Vec3 from = tip.subtract(up.scale(0.4 * S));
            Vec3 run = head.subtract(from);
            Vec3[] tb = Draw.basis(run.normalize());
            d.box(from.add(run.scale(0.5)), run.scale(0.5), tb[0].scale(0.32 * S),
                tb[1].scale(0.32 * S), BAND, light);
        }
        // The pouch: a leather patch stretched between the bands.
        Vec3 bandDir = tipR.subtract(tipL).normalize();
        d.box(head, bandDir.scale(1.8 * S), up.scale(1.3 * S), dh.scale(0.45 * S), POUCH, light);
        d.end();
        d.popScale();
    }

    private void bird(Draw d, Vec3 pos, double r, Vec3 fwd, Vec3 up, int kind, float age,
                      boolean flying) {
        // Changes the scale from bird radius to model units.
        double s = 1.7 * r;
        // Shift the model origin down its up axis so the body sits on the given position.
        BoxModel.Placement at = new BoxModel.Placement(
            pos.subtract(up.scale(13 * s / 16.0)), fwd, up, s);
        // Wings flap hard in flight and barely move at rest.
        double flap = flying ? 42 + 34 * Math.sin(age * 1.4) : 4 * Math.sin(age * 0.3);
        BoxModel.Pose pose = bone -> switch (bone) {
            case "wing_l" -> new Vec3(0, 0, flap);
            case "wing_r" -> new Vec3(0, 0, -flap);
            // Jaw and crest only move in flight.
            case "jaw" -> flying ? new Vec3(-24, 0, 0) : null;
            case "crest" -> flying ? new Vec3(-14, 0, 0) : null;
            default -> null;
        };
        birds[kind].render(d, at, light, pose);
    }

    private void burst(Draw d, float t, int kind, double r) {
        // The burst lasts 36 ticks.
        if (t > 36) return;
        // A separate seed for each bird gives each burst its own fixed scatter across frames.
        Random rng = new Random(seed + kind * 977);
        // Fades to zero at t = 36.
        float fade = 1 - t / 36;

        d.begin(Draw.Mode.SOLID, true);
        // feathers scattering outward in a hemisphere
        for (int i = 0; i < 30 + 10 * kind; i++) {
            double ang = rng.nextDouble() * Math.PI * 2;
            double up = 0.4 + rng.nextDouble();
            double speed = r * (0.5 + rng.nextDouble() * 0.7);
            Vec3 v = new Vec3(Math.cos(ang), up, Math.sin(ang)).normalize().scale(speed);
            Vec3 p = target.add(0, r, 0).add(v.scale(t))
                .add(0, -0.08 * t * t + 0.03 * t * t * Math.min(1F, t / 10F), 0);
            // Feathers below the target height are not drawn.
            if (p.y < target.y) continue;
            Vec3 n = new Vec3(Math.cos(t * 0.3 + i), Math.sin(t * 0.2 + i * 0.7),
                Math.sin(t * 0.3 + i)).normalize();
            Vec3[] bb = Draw.basis(n);
            d.box(p, bb[0].scale(r * 0.22), bb[1].scale(r * 0.09), n.scale(r * 0.02),
                i % 3 == 0 ? BODY[kind] : (i % 3 == 1 ? BELLY[kind] : 0xFFFFFF), light);
        }
        // a ring of smoke spreading from the impact
        for (int i = 0; i < 10; i++) {
            // Ten puffs spaced every 36 degrees.
            double ang = i * Math.PI / 5;
            double out = r * (0.6 + t * 0.12);
            d.puff(target.add(Math.cos(ang) * out, r * 0.4 + t * 0.05, Math.sin(ang) * out),
                r * (0.5 + t * 0.03) * fade, 0xF4F4F4, light, 0.7F);
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);
        fireball(d, target.add(0, r, 0), t, 14, r * 2.2, type.color);
        shockwave(d, target, t, 20, r * 7.0, 0xFFFFFF);
        d.end();
    }
}
