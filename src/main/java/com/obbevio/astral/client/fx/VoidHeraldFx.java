/*
 * Films a timed strike in two places. Before `enter`, the camera pushes toward a portal hung
 * behind and above the target. Until `exit`, `render` hands drawing to `other`, which shows a
 * realm where the wyrm circles an isle, glides to a roost, roars and rushes a back portal. After
 * `exit`, the wyrm dives out of the sky gate along `flightAt` and breathes on seven strike points
 * during [fire0, fire1). `onTick`, `caption`, `camera` and `render` all branch on these same tick
 * thresholds set in the constructor, while `circleAt` and `flightAt` supply the chest positions
 * that `creature` poses and draws.
 */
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
 * The Void Herald: drop through a violet portal into a void realm under a great dome. A
 * winged void-dragon wakes on a floating isle, dives out of the sky and turns its tongue of
 * violet fire on the seven strike points, whose columns of energy strike the ground.
 * The creature is {@code void_wyrm}: head, jaw, eyes, throat anchor, long neck, tail and wings.
 */
public class VoidHeraldFx extends StrikeFx {

    /**
     * Shared accent colour for both portals, the flashes, the breath, the throat glow and the
     * shockwaves.
     */
    private static final int VIOLET = 0xB45CFF;
    private static final int PALE = 0xF0D8FF;
    /** Sky colours for the realm dome. */
    private static final int[] SKY = new int[] { 0x0A0418, 0x05020C, 0x0E0620, 0x24103A, 0x3A1658 };
    private static final int[] EARTH = new int[] { 0x3A2A4A, 0x7D7D7D, 0xDCD9A0, 0x4A4A4A };

    /** Game scale of the wyrm (blocks); multiplied by power at draw time. */
    private static final double BASE_SCALE = 9.5;

    /**
     * Tick at which the view passes into the realm; realm-relative time in `other`, `circleAt` and
     * `realmSound` counts from here.
     */
    private final int enter;
    private final int exit;
    /**
     * Breath window is [fire0, fire1), 60 ticks starting at the weapon's impact tick; `render`,
     * `caption` and `onTick` all test it half-open.
     */
    private final int fire0;
    private final int fire1;
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    /**
     * Sky gate sits 90*power blocks behind the target along dh and 70*power up, the point the dive
     * starts from; with power 1 that is 90 back and 70 high.
     */
    private final Vec3 gate;
    private final Vec3 origin;
    /**
     * Realm anchors are not scaled by power: back is 50 blocks behind origin, the isle 140 ahead
     * and 30 below.
     */
    private final Vec3 back;
    private final Vec3 isle;
    private final BoxModel model = BoxModels.get("void_wyrm");
    private final BoxModel smallIsle = BoxModels.get("void_isle");
    private final BoxModel bigIsle = BoxModels.get("void_isle_big");

    public VoidHeraldFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.VOID_HERALD, target, dir, seed, power, caster);
        this.enter = 60;
        this.exit = 250;                               // gate re-opens for the dive
        this.fire0 = type.impactTick;                  // breath on the seven points
        this.fire1 = fire0 + 60;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        this.gate = target.add(dh.scale(-90 * power)).add(0, 70 * power, 0);
        this.origin = Realm.origin(target);
        this.back = origin.subtract(dh.scale(50));
        this.isle = origin.add(dh.scale(140)).add(0, -30, 0);
    }

    /** Path of the wyrm's chest (world space, blocks) against filmed in-realm time. */
    private Vec3 circleAt(float t) {
        // First 110 realm ticks: a circle of radius 110 about the isle at 0.055 rad per tick
        // starting at pi, so by t=110 the angle has advanced about 6.05 rad, nearly one lap;
        // height bobs 40±10.
        if (t < 110) {
            double a = t * 0.055 + Math.PI;
            return isle.add(dh.scale(Math.cos(a) * 110)).add(side.scale(Math.sin(a) * 110))
                    .add(0, 40 + 10 * Math.sin(t * 0.05), 0);
        }
        // Roost point 90 blocks ahead of origin and 14 up.
        Vec3 c = origin.add(dh.scale(90)).add(0, 14, 0);
        if (t < 150) {                                 // glide down to the roost
            float s = smooth(ramp(t, 110, 128));
            // Glide starts from circleAt(109.9), the last point of the circle branch, so there is
            // no jump; it finishes by t=128 and then holds at the roost until 150.
            return Sky.lerp(circleAt(109.9f), c, s);
        }
        float r = smooth(ramp(t, 150, 186));           // wake - rush the gate
        // From 150 to 186 the wyrm rushes to 150 blocks beyond the back portal and stays there
        // afterwards.
        return Sky.lerp(c, back.subtract(dh.scale(150)), r);
    }

    /** Dive path in world space. */
    private Vec3 flightAt(float sinceExit) {
        // Starts at the gate's -90*power and moves 2.4*power per tick along dh, so it passes over
        // the target at sinceExit 37.5.
        double z = -90 * power + sinceExit * 2.4 * power;
        // Counts ticks since fire1 (fire1 - exit in exit-relative time); the quadratic lift then
        // climbs the wyrm away once the breath ends.
        double near = Math.max(0, sinceExit - (fire1 - exit));
        double lift = 0.05 * near * near;
        // Height falls from 70*power to 36*power over the first 20 ticks of the dive.
        return target.add(dh.scale(z)).add(0, (70 * power) - (34 * power) * smooth(ramp(sinceExit, 0, 20)) + lift, 0);
    }

    /**
     * Draws the wyrm at chest position {@code chest} facing {@code heading}.
     *
     * @param time  filmed tick (env + animation source)
     * @param fire  mouth is open
     * @param roar  0..1 swell of bones raising toward skyward
     */
    private void creature(Draw draw, Vec3 chest, Vec3 heading, float time, boolean fire, float roar) {
        // A near-zero heading falls back to dh so normalize never sees a zero vector.
        Vec3 h = heading.lengthSqr() < 1.0e-6 ? dh : heading.normalize();
        double s = BASE_SCALE * power;
        // Three wing segments share one frequency, each lagging 0.6 rad behind the last so a wave
        // runs out along the wing; left and right differ only in sign.
        double flap = Math.sin(time * 0.22);                // sync flap
        double f0 = Math.sin(time * 0.22 - 0.6);
        double f1 = Math.sin(time * 0.22 - 1.2);
        double f2 = Math.sin(time * 0.07);                  // self-sway motion

        // Per-bone pose: with fire the neck, head and jaw take fixed values, otherwise they scale
        // with roar, so the jaw goes from 4 at rest to 38 at full roar; tail bones lag 0.5 rad
        // each; other bones return null.
        BoxModel.Pose pose = bone -> switch (bone) {
            case "wing_l" -> new Vec3(0, 0, -28 * flap);
            case "wing_r" -> new Vec3(0, 0, 28 * flap);
            case "wing_l2" -> new Vec3(0, 0, -22 * f0);
            case "wing_r2" -> new Vec3(0, 0, 22 * f0);
            case "wing_l3" -> new Vec3(0, 0, -18 * f1);
            case "wing_r3" -> new Vec3(0, 0, 18 * f1);
            case "neck1" -> new Vec3(fire ? -10 : 14 * roar, 6 * f2, 0);
            case "neck2" -> new Vec3(fire ? -8 : 10 * roar, 5 * f2, 0);
            case "neck3" -> new Vec3(fire ? -6 : 8 * roar, 4 * f2, 0);
            case "head" -> new Vec3(fire ? 16 : 10 * roar, 0, 0);
            case "jaw" -> new Vec3(fire ? 28 : 4 + 34 * roar, 0, 0);
            case "tail1" -> new Vec3(4, 10 * Math.sin(time * 0.12 - 0.5), 0);
            case "tail2" -> new Vec3(3, 10 * Math.sin(time * 0.12 - 1.0), 0);
            case "tail3" -> new Vec3(2, 10 * Math.sin(time * 0.12 - 1.5), 0);
            case "tail4" -> new Vec3(1, 10 * Math.sin(time * 0.12 - 2.0), 0);
            case "tail5" -> new Vec3(0, 10 * Math.sin(time * 0.12 - 2.5), 0);
            default -> null;
        };
        // Local side, perpendicular to the heading, shadows the field and falls back to it when
        // the heading is vertical.
        Vec3 side = Draw.UP.cross(h).lengthSqr() < 1.0e-6 ? this.side : Draw.UP.cross(h).normalize();
        BoxModel.Placement pl = new BoxModel.Placement(chest.add(0, -2.5 * s, 0),
                h, Realm.upright(h, side.scale(-1)), s);
        model.render(draw, pl, light, pose);

        float glow = fire ? 1 : roar;
        draw.begin(Draw.Mode.ADD, true);
        String[] eyes = { "eye_l", "eye_r" };
        for (String e : eyes) {
            // 3*s/BASE_SCALE reduces to 3*power, so the eye size is 3*power plus up to 4 more
            // while breathing or roaring.
            draw.glow(model.anchor(e, pl, pose), 3 * s / BASE_SCALE + 4f * glow, PALE, 0.6f + 0.3f * glow);
        }
        if (glow > 0.01f) {                               // throat colour swells with the breath
            draw.glow(model.anchor("throat", pl, pose), 10 * glow * s / BASE_SCALE, VIOLET, 0.7f * glow);
        }
        draw.end();
    }

    /** Mouth position for the wyrm at chest {@code chest} heading {@code h}. */
    private Vec3 mouth(Vec3 chest, Vec3 h) {
        // Fixed offset scaled by power, taken from neither the pose nor an anchor, so it does not
        // follow the jaw or neck.
        return chest.add(h.normalize().scale(43.34375 * power)).add(0, 2.375 * power, 0);
    }

    @Override
    protected void onTick(int age) {
        if (age == enter) FxManager.flash(0.8f, VIOLET, origin);
        if (age == exit) FxManager.flash(0.9f, VIOLET, gate);
        // Shakes every 3 ticks over realm ticks 128–150, after the glide lands and through the
        // roar.
        if (age >= enter + 128 && age < enter + 150 && age % 3 == 0) FxManager.shake(4f, origin);
        // Shakes every 4 ticks across the breath window.
        if (age >= fire0 && age < fire1 && age % 4 == 0) FxManager.shake(6f, target);
        realmSound(age);
    }

    /** Ambience for the portal world, in-realm timeline. */
    private void realmSound(int age) {
        // Realm-relative tick; the entry sound plays at 0 before the early return cuts off
        // everything outside [enter, exit).
        int ia = age - enter;
        if (ia == 0) filmSound(AstralSounds.RIFT_ENTER, 1.1f, 1.0f);
        if (ia < 0 || age >= exit) return;
        // Air loop cue at realm ticks 4, 134, and so on.
        if (ia % 130 == 4) filmSound(AstralSounds.VOID_AIR, 1.0f, 0.9f);
        // Wingbeats every 22 ticks while the wyrm is airborne; the second argument steps with
        // ia%3, e.g. ia 22 gives 0.95.
        if (ia < 150 && ia % 22 == 0) filmSound(AstralSounds.VOID_WING, 0.9f + (ia % 3) * 0.05f, 1.0f);
        // Roar cue at realm tick 124, just before the roar ramp starts at 126.
        if (ia == 110 + 14) filmSound(AstralSounds.VOID_ROAR, 1.0f, 1.0f);
        if (ia == 150 + 4) filmSound(AstralSounds.VOID_DIVE, 1.0f, 1.0f);
        // Gate cue 4 ticks before the dive flash at exit.
        if (age == exit - 4) filmSound(AstralSounds.RIFT_ENTER, 1.2f, 0.7f);
    }

    @Override
    public String caption(float time) {
        if (time < enter) return "caption.astralordnance.rift_opening";
        // Caption phases follow circleAt: circling until 110, waking during glide and roar until
        // 150, inbound until the breath.
        if (time < enter + 110) return "caption.astralordnance.watching";
        if (time < enter + 150) return "caption.astralordnance.it_wakes";
        if (time < fire0) return "caption.astralordnance.inbound";
        if (time < fire1) return "caption.astralordnance.firing";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        // No camera shot for the first 10 ticks.
        if (time < 10) return null;
        Vec3 far = clearOfGround(target.add(dh.scale(-200 * power)).add(side.scale(70)).add(0, 60, 0), 8);
        if (time < enter) {                               // push toward the rift bloom
            // Pushes in over the last 26 ticks before enter, ending 4 blocks short of the gate.
            float t = smooth(ramp(time, enter - 26, enter));
            return CameraShot.look(Sky.lerp(far, gate.subtract(dh.scale(4)), t),
                    gate, filmBlend(time, 10, 14, 15));
        }
        if (time < exit) {                                // tracking the island
            float sinceEnter = time - enter;
            float t = smooth(ramp(sinceEnter, 0, 100));
            // Camera creeps 16 blocks forward over the first 100 realm ticks; while circling, the
            // look point sits 60% of the way from above the isle to the wyrm.
            Vec3 inCam = origin.add(dh.scale(-6 + 16 * t)).add(0, 10, 0);
            Vec3 tgt = sinceEnter < 110 ? Sky.lerp(isle.add(0, 40, 0), circleAt(sinceEnter), 0.6)
                    : circleAt(sinceEnter).add(0, 10, 0);
            // From 160 to 180 the look point swings to the back portal the wyrm rushes into.
            if (sinceEnter > 160) tgt = Sky.lerp(tgt, this.back, smooth(ramp(sinceEnter, 160, 180)));
            return CameraShot.look(inCam, tgt, filmBlend(time, 10, 14, 15));
        }
        float sinceExit = time - exit;
        Vec3 out = clearOfGround(target.add(side.scale(150 * power)).add(dh.scale(-40 * power)).add(0, 46, 0), 8);
        // Side view 150*power out, aimed 40% of the way from the diving wyrm to the target.
        return CameraShot.look(out, Sky.lerp(flightAt(sinceExit), target, 0.4), filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw draw, float time) {
        // Inside the realm, drawing is handed off with realm-relative time so `other` and
        // `circleAt` share enter as zero.
        if (Realm.inside(draw, origin)) {
            other(draw, time - enter);
            return;
        }
        // ---- the portal ----
        float portal = smooth(ramp(time, 4, 40)) * (1 - smooth(ramp(time, exit + 40, exit + 70)));
        draw.portal(gate, dh, 36 * power * portal, time, VIOLET);

        float sinceExit = time - exit;
        boolean fire = time >= fire0 && time < fire1;

        // ---- the diving wyrm (clipped at the gate) ----
        if (sinceExit >= 0 && sinceExit < 200) {
            Vec3 chest = flightAt(sinceExit);
            // Heading is the step to the next tick's position on the dive path.
            Vec3 h = flightAt(sinceExit + 1).subtract(chest);
            // Clipped at the gate plane so the wyrm seems to emerge from the portal.
            draw.clip(gate, dh);
            creature(draw, chest, h, time, fire, 0f);
            draw.unclip();
            if (fire) {
                Vec3 m = mouth(chest, h);
                double ground = ground(m.x, m.z, target.y);
                // Breath ends on the ground below the mouth, pushed 10*power further along dh.
                Vec3 g = new Vec3(m.x, ground, m.z).add(dh.scale(10 * power));
                draw.begin(Draw.Mode.ADD, true);
                draw.tube(m, g, 2.0f * power, 12.0f * power, 18, VIOLET, 0.8f, 0.5f);
                draw.tube(m, g, 0.8 * power, 5.0f * power, 12, PALE, 0.9f, 0.6f);
                draw.glow(g, 18.0f * power, VIOLET, 0.7f);
                draw.end();
            }
        }

        // ---- seven strike points and their strikes ----
        draw.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < 7; i++) {
            // Each point's clock is offset by its own tick from Layouts.voidTick, and each is
            // seeded by index so rubble differs per point.
            Sky.rubble(draw, Layouts.voidPoint(target, dh, i, power),
                    time - Layouts.voidTick(fire0, i), 60, 30, 90f * power, 1.4 * power, earth(), light, seed + i);
        }
        draw.end();
        // The finally block restores light quality even if a plume draw throws.
        Quality.heavy(0.7, 0.6);
        try {
            for (int i = 0; i < 7; i++) {
                Vec3 p = Layouts.voidPoint(target, dh, i, power);
                Toon.plume(draw, new Vec3(p.x, ground(p.x, p.z, target.y), p.z),
                        time - Layouts.voidTick(fire0, i), 120, 11.0f * power, VOID_PURPLE, Toon.DUST_RAMP,
                        0.35, light, seed + 20 + i);
            }
        } finally {
            Quality.light();
        }
        draw.begin(Draw.Mode.ADD, true);
        if (time < fire0) {                               // pulsing line across the strike points
            // Before impact a guide line from point 0 to point 6 pulses, with alpha between 0.25
            // and 0.65.
            float f = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            draw.tube(Layouts.voidPoint(target, dh, 0, power).add(0, 0.8, 0),
                    Layouts.voidPoint(target, dh, 6, power).add(0, 0.8, 0), 3.0, 3.0, 8, VIOLET, 0.25f + 0.4f * f, 0.25f + 0.4f * f);
        }
        for (int i = 0; i < 7; i++) {
            Vec3 p = Layouts.voidPoint(target, dh, i, power);
            float t = time - Layouts.voidTick(fire0, i);
            shockwave(draw, p, t, 40, 60 * power, PALE);
            // Second, violet ring trails the pale one by 5 ticks.
            shockwave(draw, p, t - 5, 46, 50 * power, VIOLET);
        }
        draw.end();
    }

    /** Plume palette: dark to pale purple. */
    private static final int[] VOID_PURPLE = new int[] { 0x1A0A2A, 0x3A1658, 0x6A2AA0, 0xB45CFF, 0xDCA8FF, 0xFFFFFF };

    /** The other world: the dome, the main isle and the wyrm roosting on it. */
    private void other(Draw draw, float time) {
        Realm.dome(draw, origin, SKY);

        // smaller rocks around the main isle; every other one is skipped at the lowest quality
        Random rnd = new Random(seed);
        // Slot 0 is kept for the big isle, so the loop makes 11 small rocks at distance 80–300,
        // width 10–32 and height -60 to 60.
        Vec3[] bottoms = new Vec3[12];
        smallIsle.begin(draw);
        for (int i = 1; i < 12; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double d = 80 + rnd.nextDouble() * 220;
            double w = 10 + rnd.nextDouble() * 22;
            Vec3 c = origin.add(Math.cos(a) * d, -60 + rnd.nextDouble() * 120 + 3 * Math.sin(time * 0.02 + i), Math.sin(a) * d);
            BoxModel.Placement pl = new BoxModel.Placement(c, new Vec3(Math.cos(a * 4 + i), 0, Math.sin(a * 4 + i)), Draw.UP, w / 2);
            // At quality 0 only even-indexed rocks draw, and skipped slots stay null.
            if (Quality.level() != 0 || i % 2 == 0) {
                smallIsle.draw(draw, pl, light, BoxModel.Pose.REST);
                bottoms[i] = smallIsle.anchor("bottom", pl, BoxModel.Pose.REST);
            }
        }
        smallIsle.end(draw);
        BoxModel.Placement pl = new BoxModel.Placement(isle.add(0, 2 * Math.sin(time * 0.02), 0), dh.scale(-1), Draw.UP, 30.0);
        bigIsle.render(draw, pl, light, BoxModel.Pose.REST);
        bottoms[0] = bigIsle.anchor("bottom", pl, BoxModel.Pose.REST);
        Vec3 beacon = bigIsle.anchor("beacon", pl, BoxModel.Pose.REST);
        // Roar rises over 126–134 and falls over 146–152.
        float roar = smooth(ramp(time, 126, 134)) * (1 - smooth(ramp(time, 146, 152)));
        Vec3 chest = circleAt(time);
        Vec3 h = circleAt(time + 1).subtract(chest);
        // While gliding and roosting, the wyrm faces origin, flattened to horizontal.
        if (time >= 110 && time < 150) h = origin.subtract(chest).multiply(1, 0, 1);
        // Clipped at the back portal so the rushing wyrm vanishes through it.
        draw.clip(back, dh);
        creature(draw, chest, h, time, false, roar);
        draw.unclip();

        draw.begin(Draw.Mode.ADD, true);
        Realm.motes(draw, origin, time * 0.2f, Quality.count(220), 700, 1.2, PALE, seed + 1);

        // the beacon on the main rock
        float flicker = 0.85f + 0.15f * (float) Math.sin(time * 0.3);
        draw.glow(beacon, 10, 0xFF7AF0, 0.9f * flicker);
        draw.glow(beacon, 26, VIOLET, 0.3f * flicker);
        for (int i = 0; i < bottoms.length; i++) {
            if (bottoms[i] == null) continue;
            draw.glow(bottoms[i], i == 0 ? 30 : 8, VIOLET, 0.35f);
        }

        // distant bands of light
        for (int band = 0; band < 4; band++) {
            Vec3[] pts = new Vec3[16];
            for (int i = 0; i < pts.length; i++) {
                // a runs from -0.5 to 0.5 over 16 points, so each band spans 520 blocks sideways.
                double a = (double) i / 15 - 0.5;
                pts[i] = origin.add(dh.scale(220 + band * 30)).add(side.scale(a * 520))
                        .add(0, 120 + band * 30 + 20 * Math.sin(a * 7 + time * 0.03 + band), 0);
            }
            Toon.ribbon(draw, pts, 26, band % 2 == 0 ? 0x5CFFB0 : VIOLET, 0.22f);
        }

        // roar shockwave from the mouth
        if (roar > 0.01f) {
            // Ring clock runs at double speed from tick 126, the start of the roar.
            shockwave(draw, mouth(chest, h), (time - 126) * 2, 40, 160, PALE);
        }
        draw.end();

        draw.portal(this.back, dh, 34, time, VIOLET);
    }
}
