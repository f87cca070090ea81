package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Ember Throne: a rift opens above the target into a lava realm, where a giant rises from its
 * throne and throws a hammer back through the rift. The hammer then falls out of the gate onto
 * the target.
 */
public class EmberFx extends StrikeFx {
    private static final int FIRE = 0xFF6A10, HOT = 0xFFE2A0;
    private static final int[] SKY = {0x140202, 0x2E0603, 0x5A1004, 0x9A2A06, 0xD8500C};
    private static final int[] EARTH = {0x8A5A3C, 0x3A3030, 0xFF6A10, 0x4A4A4A};
    private static final double BODY = 30.0;
    private static final double HAMMER = 18.0;

    private final int enter, exit, hit;
    private final Vec3 dh, side, light, gate, origin, back, throne;
    private final BoxModel titan = BoxModels.get("ember_titan"), hammer = BoxModels.get("ember_hammer"),
            seat = BoxModels.get("ember_throne"), spire = BoxModels.get("ember_spire"),
            crust = BoxModels.get("ember_crust");

    public EmberFx(Vec3 target, Vec3 direction, long seed, float power, boolean caster) {
        super(WeaponType.EMBER_THRONE, target, direction, seed, power, caster);
        enter = 60;
        // Exit lands on tick 270, giving 210 ticks in the realm. The throw release at realm tick
        // 160 is tick 220, and the hammer's 18-tick flight ends at tick 238.
        exit = enter + 160 + 50;
        hit = type.impactTick;
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        gate = target.add(0, 110 * power, 0);
        origin = Realm.origin(target);
        back = origin.subtract(dh.scale(50));      // where the hammer leaves the realm
        throne = origin.add(dh.scale(160)).add(0, -40, 0);
    }

    // elapsed -> eased progress: standing goes 0..1, swinging 0..2 (raise, then throw)
    private float stood(float t) { return smooth(ramp(t, 70, 112)); }
    /**
     * Two stages. Raising runs over 112..148 to reach 1, and the throw adds up to 1 more over
     * 156..166. giantPose splits the sum back into raise = min(1, s) and wind = s - 1.
     */
    private float swing(float t) { return smooth(ramp(t, 112, 148)) + smooth(ramp(t, 156, 166)); }

    // The giant's placement: lowered onto the throne seat while sitting, stepped forward when standing.
    private BoxModel.Placement giantAt(float t) {
        double seat = 26.0, lowered = 45.0;
        // Seated height is throne + (26 - 45) = 19 below the throne point, 6 units toward the
        // viewer. Standing steps 40 units forward along -dh.
        Vec3 sitting = throne.add(0, seat - lowered, 0).add(dh.scale(-6.0));
        Vec3 standing = throne.add(dh.scale(-40.0));
        return new BoxModel.Placement(Sky.lerp(sitting, standing, stood(t)),
                dh.scale(-1), Draw.UP, BODY);
    }

    // The same curves the box is moved along -- read the pose here and both will agree.
    private BoxModel.Pose giantPose(float t) {
        final float up = stood(t), raise = Math.min(1, swing(t)), wind = Math.max(0, swing(t) - 1);
        return bone -> switch (bone) {
            // Legs sit bent 90 degrees while seated, and the shins bend back the opposite way.
            // Both straighten as up reaches 1.
            case "leg_l", "leg_r" -> new Vec3(90 * (1 - up), 0, 0);
            case "shin_l", "shin_r" -> new Vec3(-90 * (1 - up), 0, 0);
            // right arm raises the hammer, then swings forward to throw
            case "arm_r" -> new Vec3(-160 * raise + 200 * wind, 0, -6);
            case "arm_l" -> new Vec3(-20 * raise, 0, 10);
            // head lifts from a bowed position as it wakes
            case "head" -> new Vec3(-24 * (1 - smooth(ramp(t, 30, 60))) + 8 * raise, 0, 0);
            case "body" -> new Vec3(-10 * (1 - up) + 6 * raise - 14 * wind, 0, 0);
            case "fore_r" -> new Vec3(-20 * raise * (1 - wind), 0, 0);
            default -> null;
        };
    }

    // The grip point on the right forearm, where the hammer is held.
    private Vec3 handAt(float t) {
        BoxModel.Placement at = giantAt(t);
        return titan.point("fore_r", new Vec3(-11, 8, 0), at, giantPose(t));
    }

    // Draws the hammer held at the grip, its haft along the given direction, rolled by the tumble angle.
    private void hammerAt(Draw d, Vec3 grip, Vec3 swing, double tumble) {
        Vec3 g = swing.normalize();
        // When the haft runs along side the cross product vanishes, so dh is used as the up axis
        // instead.
        Vec3 up = g.cross(side).lengthSqr() < 1.0e-6 ? dh : g.cross(side).normalize();
        // roll the model's facing around the haft axis
        Vec3 hx = up.scale(Math.cos(tumble)).add(g.cross(up).scale(Math.sin(tumble)));
        hammer.render(d, new BoxModel.Placement(grip.subtract(g.scale(2.25 * power)), hx, g, HAMMER * power),
                light, BoxModel.Pose.REST);
    }

    // from the hammer head back along the haft to the grip
    private Vec3 headToGrip(Vec3 head, Vec3 g) {
        // Scaled with power like the hammer's own HAMMER * power size, so the head stays at the
        // same spot on the model at any power.
        return head.subtract(g.scale(50.625 * power));
    }

    // the hammer's path from the gate, curving down onto the target
    private Vec3 fallAt(float drop) {
        // Assumes hit comes after exit (exit is tick 270). Negative drop is clamped to 0 and u is
        // capped at 1, so the hammer waits at the gate before exit and rests just above the target
        // once the fall time is used up.
        float u = Math.max(0, drop) / (hit - exit);
        Vec3 top = gate.add(dh.scale(-30 * power)).add(0, 20, 0);
        return Realm.curve(gate, top, target.add(0, 5 * power, 0), Math.min(1, u));
    }

    @Override
    protected void onTick(int tick) {
        if (tick == enter) FxManager.flash(0.8f, FIRE, origin);
        if (tick == exit) FxManager.flash(0.9f, FIRE, gate);
        // Realm tick 108, just before the giant finishes standing at 112.
        if (tick == enter + 108) FxManager.shake(6, origin);
        if (tick == hit) FxManager.shake(16, target);
        // On ticks divisible by 4 in the 49 ticks after impact, which gives about a dozen small
        // aftershocks.
        if (tick > hit && tick < hit + 50 && tick % 4 == 0) FxManager.shake(5, target);
        realmSound(tick);
    }

    /**
     * Sound cues while inside the realm, timed from entering it.
     */
    private void realmSound(int tick) {
        int at = tick - enter;
        if (at == 0) filmSound(AstralSounds.RIFT_ENTER, 0.8f, 1.0f);
        // The entry cue above plays before this range check. Everything below only sounds for
        // realm ticks 0..209.
        if (at < 0 || tick >= exit) return;
        // The lava loop starts at realm tick 4 and repeats at 134.
        if (at % 130 == 4)
            filmSound(AstralSounds.EMBER_LAVA, 1f, 0.8f);
        // the giant wakes and rises
        if (at == 30) filmSound(AstralSounds.ABYSS_HEART, 0.8f, 0.7f);
        if (at == 34) filmSound(AstralSounds.ABYSS_WAKE, 1.3f, 0.6f);
        if (at == 34) filmSound(AstralSounds.EMBER_RISE, 1f, 1f);
        // Comes just after stood() reaches 1 at realm tick 112.
        if (at == 114) filmSound(AstralSounds.EMBER_ROAR, 1f, 1f);
        // Lines up with the second swing stage starting at realm tick 156.
        if (at == 156) filmSound(AstralSounds.EMBER_THROW, 1f, 1f);
        if (tick == exit - 4) filmSound(AstralSounds.RIFT_ENTER, 1.2f, 0.7f);
    }

    @Override
    public String caption(float t) {
        if (t < enter) return "caption.astralordnance.rift_opening";
        if (t < enter + 70) return "caption.astralordnance.something_sleeps";
        // These cut-offs are the stood() ramp (70..112) in absolute ticks.
        if (t < enter + 112) return "caption.astralordnance.standing";
        if (t < exit) return "caption.astralordnance.charging";
        if (t < hit) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        Vec3 out = clearOfGround(target.add(dh.scale(-170 * power)).add(side.scale(40))
                .add(0, 80, 0), 8);
        float c = filmBlend(t, 10, 14, 15);
        if (t < enter) {
            // a dolly toward the gate, never one quick push
            float k = smooth(ramp(t, enter - 26, enter));
            return CameraShot.look(Sky.lerp(out, gate.subtract(dh.scale(4)), k),
                    gate, c);
        }
        if (t < exit) {
            // inside the realm: pull back while watching the giant, then turn to the exit rift
            float k = t - enter;
            float pull = smooth(ramp(k, 0, 100));
            Vec3 c2 = origin.add(dh.scale(10 + 40 * pull)).add(side.scale(12)).add(0, -10, 0);
            Vec3 want = throne.add(0, 50 + 40 * stood(k), 0);
            // The turn toward the exit rift covers realm ticks 160..180, matching the hammer's
            // 18-tick flight after release.
            if (k > 160) want = Sky.lerp(want, back, smooth(ramp(k, 160, 180)));
            return CameraShot.look(c2, want, c);
        }
        // back in the world: follow the falling hammer, then look at the impact
        Vec3 fall = clearOfGround(target.add(dh.scale(-150 * power)).add(side.scale(70))
                .add(0, 40, 0), 8);
        float drop = t - exit;
        return CameraShot.look(fall, drop < hit - exit ? fallAt(drop) : target.add(0, 26, 0), c);
    }

    @Override
    public void render(Draw d, float t) {
        float fall = t - hit;
        // Inside the realm only the realm scene is drawn, on a clock that starts at enter.
        if (Realm.inside(d, origin)) {
            other(d, t - enter);
            return;
        }

        // The gate stays open while the hammer comes through it and closes after the impact.
        float open = smooth(ramp(t, 4, 40)) * (1 - smooth(ramp(t, hit - 4, hit + 30)));
        d.portal(gate, dh.scale(-1), 30 * power * open, t, FIRE);

        // The hammer falls out of the gate toward the target.
        if (t >= exit && fall < 0) {
            float u = t - exit;
            Vec3 pos = fallAt(u);
            // Velocity is sampled one tick ahead. Once the curve is capped at the target this
            // becomes zero, which is why the direction below falls back to straight down.
            Vec3 vel = fallAt(u + 1).subtract(pos);
            // clipped so it only shows once it has come through the gate
            d.clip(gate, dh.scale(-1));
            Vec3 g = vel.lengthSqr() < 1.0e-6 ? Draw.UP.scale(-1) : vel.normalize();
            hammerAt(d, headToGrip(pos, g), g, u * 0.35);
            d.unclip();
            d.begin(Draw.Mode.ADD, true);
            Sky.trail(d, pos, vel.scale(-1), 8 * power, 90 * power, FIRE, 1);
            d.end();
        }

        // smoke column
        Toon.plume(d, target, fall, 220, 32 * power, Toon.FIRE_RAMP, Toon.DUST_RAMP, 0.9, light, seed);
        // rubble thrown up by the impact
        d.begin(Draw.Mode.SOLID, true);
        Sky.rubble(d, target, fall, 100, 90, 220 * power, 2.4 * power, earth(), light, seed);
        d.end();

        // the hammer stays planted at the impact point for a while
        if (fall >= 0 && fall < 160) {
            Vec3 hx = new Vec3(0.3, -1, 0.2).normalize();
            hammerAt(d, headToGrip(target.add(0, 5 * power, 0), hx), hx, 0.6);
        }
        // pulsing ring on the target before impact, shockwaves after
        d.begin(Draw.Mode.ADD, true);
        if (t < hit) {
            float wander = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 27 * power, 28 * power, FIRE, 0f, 0.25f + 0.35f * wander);
        }

        if (fall >= 0) {
            shockwave(d, target, fall, 60, 280 * power, 0xFFFFFF);
            shockwave(d, target, fall - 8, 70, 240 * power, FIRE);
        }
        d.end();
        Toon.frames(d, target.add(0, 40 * power, 0), fall, seed,
                (dd, tex, sh) -> Toon.plume(dd, target, fall, 220, 32 * power, tex, sh, 0.9, light, seed));
    }

    /**
     * The realm behind the rift: a lava lake with drifting crust and spires, the throne, and the
     * giant that rises from it and throws the hammer back out through the exit rift.
     */
    private void other(Draw d, float t) {
        Realm.dome(d, origin, SKY);
        // Seeded the same every frame, so crust, spires and embers keep their layout. Crust,
        // spires and embers all share this one stream, so changing a loop's draw count or order
        // (Quality.count included) moves everything drawn after it.
        Random rnd = new Random(seed);

        d.begin(Draw.Mode.SOLID, true);
        d.disc(origin.add(0, -41, 0), Draw.UP, 0, 380, FIRE, 1, 1);
        d.end();
        // crust plates drifting slowly around on the lava lake
        crust.begin(d);
        for (int i = 0; i < Quality.count(40); i++) {
            double a = rnd.nextDouble() * Math.PI * 2, rr = 40 + rnd.nextDouble() * 300, sz = 10 + rnd.nextDouble() * 30;
            double sw = t * 0.0006 * (1 + i % 3);
            // Set 0.2 above the lake disc at -41, so the plates draw over it. The glow disc at
            // -40.8 and the hot spots at -40.5 are stacked the same way.
            Vec3 at = origin.add(Math.cos(a + sw) * rr, -40.8, Math.sin(a + sw) * rr);
            crust.draw(d, new BoxModel.Placement(at, new Vec3(Math.cos((a + sw) * 7), 0, Math.sin((a + sw) * 7)),
                    Draw.UP, sz / 2.0), light, BoxModel.Pose.REST);
        }
        crust.end(d);

        // spires standing around the lake
        spire.begin(d);
        for (int i = 0; i < Quality.count(18); i++) {
            double a = rnd.nextDouble() * Math.PI * 2, rr = 90 + rnd.nextDouble() * 250, h = 40 + rnd.nextDouble() * 140;
            Vec3 root = origin.add(Math.cos(a) * rr, -41, Math.sin(a) * rr);
            // Scale is h / 4, so heights 40..180 give scales 10..45.
            spire.draw(d, new BoxModel.Placement(root, new Vec3(Math.cos(a * 3), 0, Math.sin(a * 3)),
                    Draw.UP, h / 64.0 * 16), light, BoxModel.Pose.REST);
        }
        spire.end(d);

        // the throne and the giant on it
        BoxModel.Placement chair = new BoxModel.Placement(throne, dh.scale(-1), Draw.UP, BODY);
        seat.render(d, chair, light, BoxModel.Pose.REST);
        BoxModel.Placement g = giantAt(t);
        BoxModel.Pose pose = giantPose(t);
        titan.render(d, g, light, pose);

        // the hammer: held along the forearm until release, then thrown out through the exit rift
        float release = 160;
        Vec3 tip = handAt(t);
        Vec3 base = titan.point("fore_r", new Vec3(-11, 22, 0), g, pose);
        if (t < release) {
            Vec3 swing = tip.subtract(base);
            hammerAt(d, tip, swing, 0);
        } else {
            Vec3 start = handAt(release);
            float fly = ramp(t, release, release + 18);
            // flies from the hand to beyond the exit rift, clipped at the rift
            Vec3 backHead = Sky.lerp(start, back.subtract(dh.scale(60)), fly);
            // Hides the part of the hammer that has passed beyond the exit rift.
            d.clip(back, dh);
            hammerAt(d, backHead, new Vec3(0, 1, 0), (t - release) * 0.5);
            d.unclip();
        }

        // embers rising off the lake
        d.begin(Draw.Mode.ADD, true);
        for (int i = 0; i < 160; i++) {
            double a = rnd.nextDouble() * Math.PI * 2, rr = rnd.nextDouble() * 320, v = 0.3 + rnd.nextDouble() * 0.6;
            // The modulo wraps each ember back to the lake every 200 units of rise. The random
            // offset keeps them from rising in step.
            double rise = (t * v + rnd.nextDouble() * 200) % 200;
            Vec3 at = origin.add(Math.cos(a) * rr, -40 + rise, Math.sin(a) * rr);
            d.glow(at, 0.7 + rnd.nextDouble(), (i % 3 == 0) ? HOT : FIRE, 0.8f);
        }
        // glow over the lake and pulsing hot spots in it
        d.disc(origin.add(0, -40.8, 0), Draw.UP, 0, 304, 0xFFB040, 0.3f, 0f);
        // A separate stream, so the hot spots stay put whatever the loops above draw from rnd.
        Random bed = new Random(seed + 9);
        for (int i = 0; i < Quality.count(30); i++) {
            double a = bed.nextDouble() * Math.PI * 2, rr = 30 + bed.nextDouble() * 320;
            double ph = bed.nextDouble() * 6;
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.08 + ph);
            d.glow(origin.add(Math.cos(a) * rr, -40.5, Math.sin(a) * rr), 6 + 10 * pulse, HOT, 0.25f + 0.3f * pulse);
        }

        // flickering flames rising out of the brazier bowls
        for (String bowl : new String[]{"brazier_l", "brazier_r"}) {
            Vec3 from = seat.anchor(bowl, chair, BoxModel.Pose.REST);
            for (int k = 0; k < 3; k++) {
                double lean = Math.sin(t * 0.6 + k * 2.1 + bowl.length()) * 1.5;
                Vec3 flame = from.add(lean, 14 + 6 * k + 3 * Math.sin(t * 0.4 + k), -lean);
                d.tube(from.add(0, 1, 0), flame, 6 - k * 1.5, 0.5, 8, k == 0 ? FIRE : HOT, 0.7f, 0);
            }
            d.glow(from.add(0, 6, 0), 26, FIRE, 0.45f);
        }
        // the throne's sigil and the giant's visor light up as it wakes
        float wake = smooth(ramp(t, 30, 50));
        if (wake > 0.01f) {
            d.glow(seat.anchor("sigil", chair, BoxModel.Pose.REST), 30 * wake, FIRE, 0.4f * wake);
            Vec3 visor = titan.point("head", new Vec3(0, 40.6, -4.75), g, pose);
            d.tube(visor.subtract(side.scale(5)), visor.add(side.scale(5)), 1.4, 1.4, 8,
                    0xFF3A1A, wake, wake);
            d.glow(visor, 14 * wake, 0xFF3A1A, 0.5f * wake);
        }
        if (t < release) {
            float heat = Math.min(1, swing(t));
            // Drawn 51.75 * power beyond the grip along the haft, so it sits on the hammer head
            // and brightens with the swing.
            d.glow(tip.add(tip.subtract(base).normalize().scale(51.75 * power)), 20 * heat, FIRE, 0.7f * heat);
        }
        d.end();
        d.portal(back, dh, 30, t, FIRE);
    }
}
