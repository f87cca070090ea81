/*
 * Stages a titan strike on top of StrikeFx: each titan from WarLayouts.titans(type) becomes a Unit
 * that caches its ground-snapped shot, rocket and final-hit points and works out its facing,
 * stride, crouch, aim and recoil from the tick. onTick fires one-off shakes, flashes and sounds by
 * exact tick equality, caption and camera pick their text and shot from the same timeline, and
 * render draws everything from the time alone. Within one render call, renderUnit must run before
 * renderFire, because it stores each unit's placement and pose in Unit.at and Unit.pose for
 * renderFire to read. Drop-in types add falling pods that open before the titans rise out of them.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WarLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Titans that walk in (or drop in by pod), barrage the area around the target
 * from their stand, deliver a final strike and then turn and walk away. The
 * kinds fight differently: cannon and laser, rotary guns, or rocket pods.
 */
public class WarTitanFx extends StrikeFx {

    private static final int[] EARTH = {9067068, 8224125, 6200628, 4868682};
    private static final int SHELL = 0xFFB050;
    private static final int CORE = 0xFFF0C8;
    private static final int LAMP = 0xFFB03C;
    private static final int EYE = 0xFF5A28;
    private static final int SMOKE = 0x77716C;
    private static final int TRACER = 0xFFD27A;
    private static final int LASER = 0x78C8FF;
    private static final int LASER_HOT = 0xE2F6FF;
    private static final int ROCKET = 0xFF9A3C;
    /**
     * Tick of the final strike, taken from type.impactTick. Many timings are offsets from it: arms
     * switch to the final hit 30 ticks before, the laser charges 18 before, and a horn sounds 20
     * after.
     */
    private final int impact;
    /** Tick at which it turns round and starts walking off. */
    private final int turn;
    /** Tick by which the turn is done. */
    private final int leave;
    /**
     * Horizontal strike direction. At the stand, facing() returns its negation, and camera offsets
     * are built along it.
     */
    private final Vec3 dh;
    /**
     * Ground-plane axis perpendicular to dh. Together with dh it places camera offsets, pod
     * corners and pod fins.
     */
    private final Vec3 side;
    /**
     * Key light passed to every solid box and rubble draw.
     */
    private final Vec3 light;
    /**
     * One Unit per titan, in the order of WarLayouts.titans(type). Camera beats refer to units by
     * this index.
     */
    private final Unit[] units;
    /**
     * Camera beats as {start tick, unit index or -1 for the wide shot}, sorted by start tick.
     */
    private final int[][] beats;
    private static final int HULL = 0x4A4E58;
    private static final int HULL_DARK = 0x2E3138;
    private static final int STRIPE = 0xE07A1E;
    private static final int SCORCH = 0x1E1A18;

    /** One titan and everything the walk says about it. Cached where costly. */
    private final class Unit {
        final WarLayouts.Titan t;
        final WarLayouts.Loadout kind;
        final BoxModel model;
        /**
         * Scale factor from Champ.scale for the figure 68 * power. The same figure reappears as
         * tall in camera() and as the base of podH().
         */
        final double ks;
        /**
         * Mount names. armMark treats "cannon" and "laser" specially and aims anything else at a
         * gun stream.
         */
        final String armR;
        final String armL;
        /**
         * Anchor names for bullet streams. renderFire uses at most the first kind.streams of them.
         */
        final String[] streams;
        /**
         * Anchors that rockets leave from. It is empty for STORM, so no rockets are drawn for that
         * loadout.
         */
        final String[] pods;
        final String[] guns;
        /**
         * Lazy caches of ground-snapped targets, filled on first use so each layout call runs once
         * per point.
         */
        final Vec3[] shots;
        /**
         * Sized with at least one slot per window, so the array is never zero-length even when
         * kind.rockets is 0.
         */
        final Vec3[] rockets;
        /**
         * Ten slots, matching the ten final rockets drawn for SIEGE in renderFire.
         */
        final Vec3[] finals;
        Vec3 finalHit;
        // Written and read in the same frame; the picture order is the contract.
        BoxModel.Placement at;
        /**
         * The pose lambda built in renderUnit, reused by renderFire so the anchors it reads match
         * the drawn body.
         */
        BoxModel.Pose pose;

        Unit(WarLayouts.Titan t) {
            this.t = t;
            kind = t.kind;
            model = BoxModels.get(kind.model);
            ks = Champ.scale(model, 68.0 * power);
            // WAR carries a cannon on the right and a laser on the left, STORM carries rotaries on
            // both arms, and any other loadout carries a cannon on the right and a rotary on the
            // left with two rocket pods.
            switch (kind) {
                case WAR -> {
                    armR = "cannon";
                    armL = "laser";
                    streams = new String[]{"gat_r0", "gat_r1"};
                    pods = new String[]{"pod_l"};
                }
                case STORM -> {
                    armR = "rotary";
                    armL = "rotary";
                    streams = new String[]{"wr", "wl", "gat_r0", "gat_r1", "gat_l0", "gat_l1"};
                    pods = new String[0];
                }
                default -> {
                    armR = "cannon";
                    armL = "rotary";
                    streams = new String[]{"wl"};
                    pods = new String[]{"pod_r", "pod_l"};
                }
            }
            // Probes gun_0 to gun_9. An anchor whose position is exactly Vec3.ZERO counts as
            // missing, so only the anchors the model places elsewhere become small guns.
            List<String> g = new ArrayList<>();
            for (int k = 0; k < 10; k++) {
                if (!model.anchorAt("gun_" + k).equals(Vec3.ZERO)) g.add("gun_" + k);
            }
            guns = g.toArray(new String[0]);
            // Three cannon shots per firing window, stored at index w * 3 + i.
            shots = new Vec3[t.windowCount() * 3];
            rockets = new Vec3[t.windowCount() * Math.max(1, kind.rockets)];
            finals = new Vec3[10];
        }

        /**
         * Returns the target for shot i of window w, computing and caching it on first request.
         * For example, window 1, shot 2 uses slot 5.
         */
        Vec3 shot(int w, int i) {
            int n = w * 3 + i;
            if (shots[n] == null) shots[n] = onGround(WarLayouts.titanShot(target, seed, t, w, i, power));
            return shots[n];
        }

        Vec3 rocket(int w, int i) {
            // The slot is w * kind.rockets + i. For example, with 8 rockets per window, window 1,
            // rocket 3 uses slot 11. The loops that call this do not run when kind.rockets is 0.
            int n = w * kind.rockets + i;
            if (rockets[n] == null) rockets[n] = onGround(WarLayouts.titanRocket(target, seed, t, w, i, power));
            return rockets[n];
        }

        /**
         * i must be 0 to 9, the size of finals.
         */
        Vec3 finalRocket(int i) {
            if (finals[i] == null) finals[i] = onGround(WarLayouts.titanFinalRocket(target, seed, t, i, power));
            return finals[i];
        }

        /**
         * Unlike the shot points, the final hit is derived from dir and type rather than seed,
         * then cached.
         */
        Vec3 finalHit() {
            if (finalHit == null) finalHit = onGround(WarLayouts.titanFinal(target, dir, t, type, power));
            return finalHit;
        }

        /**
         * Not cached, because the position changes every tick during the walk in, the drop and the
         * leaving walk.
         */
        Vec3 feet(float tick) {
            return onGround(WarLayouts.titanAt(target, dir, t, type, power, tick));
        }

        /**
         * The position at tick 116, after the 96-tick walk in and the 112-tick end of the brace
         * ramp, is used as the titan's standing spot.
         */
        Vec3 stand() {
            return feet(116f);
        }

        /** The way it faces: towards the target, then round to walk away. */
        Vec3 facing(float tick) {
            // The angle goes from 0 to π between turn + lag and leave + lag. At 0 the titan faces
            // -dh, at π/2 it faces side, and at π it faces +dh, away from where it stood facing.
            double a = Math.PI * smooth(ramp(tick, turn + t.lag, leave + t.lag));
            return dh.scale(-Math.cos(a)).add(side.scale(Math.sin(a)));
        }

        /** Walk cycle phase, or -1 while standing still. */
        double walkPhase(float tick) {
            // Time is measured from the titan's own lag. The stride runs for the first 96 ticks
            // and again from turn on, one cycle unit per 12 ticks, so the walk in covers phase 0
            // to 8. Because a is already lag-shifted, comparing it with turn matches the turn +
            // lag used in facing().
            float a = tick - t.lag;
            if (a >= 0 && a < 96f) return a / 12f;
            if (a >= turn) return (a - turn) / 12f;
            return -1.0;
        }

        /** How far it is crouched, braced for firing after the walk in. */
        float brace(float tick) {
            // The crouch eases in over ticks 96 to 112 after the lag. It is released between
            // impact + 16 and impact + 40, which is not shifted by lag.
            return smooth(ramp(tick, 96 + t.lag, 112 + t.lag))
                    * (1f - smooth(ramp(tick, impact + 16, impact + 40)));
        }

        float aiming(float tick) {
            // The result is the largest of the final-strike aim and each window's aim. A window's
            // aim rises over the 14 ticks before it starts and drops between 4 and 18 ticks after
            // it ends. windows holds start and end ticks in pairs.
            float a = smooth(ramp(tick, impact - 30, impact - 16))
                    * (1f - smooth(ramp(tick, impact + 14, impact + 30)));
            for (int w = 0; w < t.windowCount(); w++) {
                a = Math.max(a, smooth(ramp(tick, t.windows[2 * w] - 14, t.windows[2 * w]))
                        * (1f - smooth(ramp(tick, t.windows[2 * w + 1] + 4, t.windows[2 * w + 1] + 18))));
            }
            return a;
        }

        boolean firing(float tick) {
            return WarLayouts.titanWindow(t, tick) >= 0;
        }

        /**
         * Points at each shot until its hit tick (fire tick + 6), then at the next shot, and stays
         * on shot 2 after the third lands. Outside any window the index is clamped to 0, so it
         * points at window 0's shots.
         */
        Vec3 cannonMark(float tick) {
            if (tick > impact - 30) return finalHit();
            int w = Math.max(0, WarLayouts.titanWindow(t, tick));
            for (int i = 0; i < 3; i++) {
                if (tick < WarLayouts.titanShotTick(t, w, i) + 6) return shot(w, i);
            }
            return shot(w, 2);
        }

        Vec3 laserMark(float tick) {
            int w = WarLayouts.titanWindow(t, tick);
            // When no window is active, and during the last 30 ticks before impact, the laser
            // holds on the final hit.
            if (w < 0 || tick > impact - 30) return finalHit();
            return onGround(WarLayouts.titanLaser(target, seed, t, w, tick, power));
        }

        /** Where stream s is hitting at this tick. */
        Vec3 gun(int s, float tick) {
            return onGround(WarLayouts.titanGun(target, seed, t, type, s, tick, power));
        }

        /** Where one arm is pointing, by what it mounts. */
        Vec3 armMark(String kind, int stream, float tick) {
            // From impact - 30, every arm except a STORM arm turns to the final hit. STORM arms
            // keep following their streams, which renderFire keeps firing through the finale.
            if (tick > impact - 30 && this.kind != WarLayouts.Loadout.STORM) return finalHit();
            return switch (kind) {
                case "cannon" -> cannonMark(tick);
                case "laser" -> laserMark(tick);
                default -> gun(stream, tick);
            };
        }

        /** The heavy bore pushes back after every round. */
        float recoil(float tick) {
            // Takes the strongest kick among recent shots. The kick is 1 at the fire tick and
            // falls linearly to 0 after 12 ticks, so a shot fired 3 ticks ago gives 0.75.
            if (!kind.cannon) return 0;
            float r = 0;
            for (int w = 0; w < t.windowCount(); w++) {
                for (int i = 0; i < 3; i++) {
                    float since = tick - WarLayouts.titanShotTick(t, w, i);
                    if (since >= 0 && since < 12) r = Math.max(r, 1f - since / 12f);
                }
            }
            return r;
        }
    }

    public WarTitanFx(WeaponType type, Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(type, target, dir, seed, power, caster);
        impact = type.impactTick;
        turn = WarLayouts.titanTurn(type);
        leave = WarLayouts.titanLeave(type);
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        WarLayouts.Titan[] ts = WarLayouts.titans(type);
        units = new Unit[ts.length];
        for (int i = 0; i < ts.length; i++) units[i] = new Unit(ts[i]);
        // Camera beats: start tick and the unit to follow, -1 for the wide shot.
        List<int[]> b = new ArrayList<>();
        // With one titan, the camera follows it from 8 ticks before its first window and cuts wide
        // halfway through that window. For example, a window of 120 to 180 gives the beats {112,
        // 0} and {150, -1}.
        if (units.length == 1) {
            WarLayouts.Titan t = ts[0];
            b.add(new int[]{t.windows[0] - 8, 0});
            b.add(new int[]{(t.windows[0] + t.windows[1]) / 2, -1});
        } else {
            // With several titans, each one gets a beat 8 ticks before its first window, plus one
            // wide beat before titan 0's second window, which requires that titan to have at least
            // two windows. Sorting lets camera() take the last beat whose start has passed.
            for (int i = 0; i < ts.length; i++) b.add(new int[]{ts[i].windows[0] - 8, i});
            b.add(new int[]{ts[0].windows[2] - 8, -1});
            b.sort((x, y) -> Integer.compare(x[0], y[0]));
        }
        beats = b.toArray(new int[0][]);
    }

    /** Snaps a point onto the ground so feet and stamps agree. */
    private Vec3 onGround(Vec3 p) {
        // Keeps x and z and replaces y with ground(), passing target.y as the reference height.
        return new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
    }

    private Vec3 middle() {
        // Average of every titan's standing spot, used as the framing centre for the group shots.
        Vec3 c = Vec3.ZERO;
        for (Unit u : units) c = c.add(u.feet(116f));
        return c.scale(1.0 / units.length);
    }

    @Override
    protected void onTick(int age) {
        // Every event here is keyed to an exact age, so each one fires once even though onTick
        // runs every tick.
        for (Unit u : units) {
            // A positive result means a foot lands this tick, and k is passed on to titanFoot.
            int k = WarLayouts.titanFootfall(u.t, type, age);
            if (k > 0) {
                Vec3 foot = WarLayouts.titanFoot(target, dir, u.t, type, age, k, power);
                // Stamps grow from 2.5 at age 0 to 6.5 at age 96, then hold at 5 from age 106. For
                // example, age 48 gives 4.5, and ages 96 to 105 give 6.5.
                FxManager.shake(age < 106
                        ? 2.5f + 4f * Math.min(1f, age / 96f) : 5f, foot);
                // a heavy stamp
                filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 0.7f);
            }
            for (int w = 0; w < u.t.windowCount(); w++) {
                // A light shake sounds at the fire tick, and the flash and heavy shake come 6
                // ticks later at the shot's point. This matches the 6-tick shell flight drawn in
                // renderFire.
                if (u.kind.cannon) for (int i = 0; i < 3; i++) {
                    int fire = WarLayouts.titanShotTick(u.t, w, i);
                    if (age == fire) FxManager.shake(3f, target);
                    if (age == fire + 6) {
                        FxManager.flash(0.5f, CORE, u.shot(w, i));
                        FxManager.shake(7f, u.shot(w, i));
                    }
                }
                // The salvo sound plays once per window, at rocket 0's launch.
                if (u.kind.rockets > 0 && age == WarLayouts.titanRocketTick(u.t, w, 0)) {
                    filmSound(AstralSounds.ROCKET_SALVO, 1f, 0.8f);
                }
                // Every fourth rocket shakes on arrival, 34 ticks after launch, which is the
                // flight time used in rocket().
                for (int i = 0; i < u.kind.rockets; i += 4) {
                    if (age == WarLayouts.titanRocketTick(u.t, w, i) + 34) {
                        FxManager.shake(3f, u.rocket(w, i));
                    }
                }
            }
            if (u.firing(age) && age % 8 == 0) FxManager.shake(1.2f, target);
        }
        // Pods fall for the 64 ticks before dropLand, with small shakes every 4 ticks during the
        // fall.
        if (WarLayouts.drops(type)) for (Unit u : units) {
            int land = WarLayouts.dropLand(u.t);
            if (age > land - 64 && age < land && age % 4 == 0) FxManager.shake(1.5f, null);
            if (age == land - 64) filmSound(AstralSounds.COMET_PASS, 0.5f, 1f);
            if (age == land) {
                FxManager.flash(0.85f, 0xFFD8A0, u.stand());
                FxManager.shake(14f, u.stand());
                filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.45f, 1f);
                filmSound(AstralSounds.HEAVY_BLAST, 0.55f, 1f);
            }
            // At land + 10 the pod opens, the same tick renderPods and renderUnit switch on. At
            // land + 20 the petals have finished folding, which brings a small shake.
            if (age == land + 10) filmSound(SoundEvents.PISTON_EXTEND, 0.3f, 1f);
            if (age == land + 10 + 10) FxManager.shake(3f, u.stand());
        }
        // Light shakes and the titan horn at fixed beats.
        if (age == 2 || age == 30 || age == 100 || age == impact + 20) {
            FxManager.shake(1.2f, target);
        }
        if (age == 2 || age == 100 || age == impact + 20) {
            filmSound(AstralSounds.TITAN_HORN, age < 40 ? 1f : 1.1f, 0.9f);
        }
        // The cue comes 18 ticks before impact, where the laser charge ramp starts.
        if (age == impact - 18) filmSound(SoundEvents.BEACON_ACTIVATE, 0.6f, 0.8f);
        if (age == impact) {
            FxManager.flash(1.0f, CORE, target);
            FxManager.shake(16f, target);
        }
    }

    @Override
    public String caption(float time) {
        // first is the earliest first-window start across all titans.
        int first = Integer.MAX_VALUE;
        for (Unit u : units) first = Math.min(first, u.t.windows[0]);
        // The checks go in order. Drop types say inbound until 20 ticks after the last pod lands.
        // Then the walk or charge text shows before tick 96, charging until the first window,
        // firing until impact - 14, impact until turn, and gone after that. For example, with
        // impact 300 and turn 360, time 310 gives impact.
        if (WarLayouts.drops(type) && time < lastLand() + 20) return "caption.astralordnance.inbound";
        if (time < 96f) {
            return WarLayouts.drops(type) ? "caption.astralordnance.charging" : "caption.astralordnance.walking";
        }
        if (time < first) return "caption.astralordnance.charging";
        if (time < impact - 14) return "caption.astralordnance.firing";
        return time < turn ? "caption.astralordnance.impact" : "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        // No camera shot for the first 10 ticks.
        if (time < 10) return null;
        float blend = filmBlend(time, 10, 14, 15);
        double tall = 68.0 * power;
        Vec3 mid = middle();
        // With several titans, most shots pull back by half as much again.
        double wide = units.length > 1 ? 1.5 : 1.0;
        // Drop-in: watch the pods come down and the titans rise out of them.
        if (WarLayouts.drops(type) && time < beats[0][0]) {
            // This path assumes at least two units. It starts on unit 1, then switches to the last
            // unit in array order whose pod began falling at least 6 ticks ago.
            Unit u = units[1];
            for (Unit v : units) if (time >= WarLayouts.dropLand(v.t) - 64 + 6) u = v;
            int land = WarLayouts.dropLand(u.t);
            Vec3 stand = u.stand();
            Vec3 pos = clearOfGround(target.add(dh.scale(-40.0f * power))
                    .add(side.scale(-20.0f * power)).add(0, 10, 0), 4);
            if (time < land) {
                // Before landing, the camera looks a quarter of the way from the pod towards the
                // stand.
                return CameraShot.look(pos, Sky.lerp(podAt(u, time), stand, 0.25), blend);
            }
            // After the pod opens, the look point rises from 0.2 to 0.65 of the titan's height
            // over the same 34 ticks the body takes to rise in renderUnit.
            float up = smooth(ramp(time, land + 10, land + 10 + 34));
            return CameraShot.look(pos, stand.add(0, tall * (0.2 + 0.45 * up), 0), blend);
        }
        if (time < beats[0][0]) {
            // Walking in: a side-on view of the middle titan
            Vec3 body = units[units.length / 2].feet(time);
            Vec3 pos = clearOfGround(target.add(dh.scale(10.0)).add(side.scale(-60.0f * power * wide))
                    .add(0, 4, 0), 3);
            return CameraShot.look(pos, body.add(0, tall * 0.62, 0), blend);
        }
        if (time < impact - 14) {
            // Firing beats: follow one titan, or hold a wide shot.
            int[] beat = beats[0];
            // Takes the last beat whose start has passed. time is already at or past beats[0][0]
            // here, so at least the first beat applies.
            for (int[] b : beats) if (time >= b[0]) beat = b;
            if (beat[1] >= 0) {
                Unit u = units[beat[1]];
                Vec3 stand = u.feet(116f);
                // t.side picks which side the camera sits on, and a side of 0 counts as +1.
                double out = u.t.side < 0 ? -1 : 1;
                float glide = smooth(ramp(time, beat[0], beat[0] + 50));
                boolean rockets = u.kind == WarLayouts.Loadout.SIEGE;
                if (units.length > 1) {
                    // In the group shot, a centre titan (side 0) gets the camera on the -1 side.
                    // The camera sits behind the titan along -dh and glides from 140 to 115 units
                    // per power in.
                    double turnOut = u.t.side == 0 ? -1 : out;
                    Vec3 pos = clearOfGround(stand.add(dh.scale((-140.0f + 25.0f * glide) * power))
                            .add(side.scale(turnOut * 75.0 * power)).add(0, tall * 0.45, 0), 6);
                    // SIEGE titans are framed higher, near the top of the body where the pods fire
                    // from.
                    return CameraShot.look(pos, stand.add(0, tall * (rockets ? 0.95 : 0.6), 0), blend);
                }
                // The single-titan shot sits in front along +dh, easing from 70 to 50 per power,
                // and its look point slides from the body towards the target.
                Vec3 pos = clearOfGround(stand.add(dh.scale((70.0f - 20.0f * glide) * power))
                        .add(side.scale(out * 80.0 * power)).add(0, tall * (rockets ? 0.9 : 1.25), 0), 8);
                Vec3 look = Sky.lerp(stand.add(0, tall * 0.6, 0), target, 0.5 + 0.25 * glide);
                // For SIEGE the look point starts 0.6 of the height higher and settles as glide
                // reaches 1.
                if (rockets) look = look.add(0, tall * 0.6 * (1f - glide), 0);
                return CameraShot.look(pos, look, blend);
            }
            // Wide shot drifting in across the line.
            float drift = ramp(time, beat[0], impact - 14);
            Vec3 pos = clearOfGround(target.add(dh.scale((-85.0 - 70.0 * (wide - 1)) * power))
                    .add(side.scale((46.0f - 30.0f * drift) * power)).add(0, 24 + 10 * drift, 0), 8);
            return CameraShot.look(pos, Sky.lerp(target, mid.add(0, tall * 0.5, 0), 0.45), blend);
        }
        // From impact - 14 until 10 ticks before the turn, a low shot tilts up from the blast
        // towards the group.
        if (time < turn - 10) {
            // After the impact: a low shot tilting up to the titans
            Vec3 pos = clearOfGround(target.add(dh.scale(-80.0f * power * wide))
                    .add(side.scale(-56.0f * power)).add(0, 7, 0), 4);
            float up = smooth(ramp(time, impact + 8, turn - 10));
            return CameraShot.look(pos, Sky.lerp(target.add(0, 10, 0),
                    mid.add(0, tall * 0.7, 0), 0.25 + 0.55 * up), blend);
        }
        // Leaving: pulled back high to watch them walk away.
        Vec3 pos = clearOfGround(target.add(dh.scale(-170.0f * power * wide))
                .add(side.scale(60.0f * power)).add(0, 70, 0), 8);
        return CameraShot.look(pos, Sky.lerp(target, mid.add(0, tall * 0.5, 0), 0.6), blend);
    }

    @Override
    public void render(Draw d, float time) {
        // After endTick, renderUnit draws nothing, and renderFire checks the same limit itself.
        boolean here = time < type.endTick;
        // Has to come before renderFire below, which reads the at and pose each unit stores here.
        for (Unit u : units) renderUnit(d, u, time, here);
        if (WarLayouts.drops(type)) renderPods(d, time);
        d.begin(Draw.Mode.SOLID, true);
        for (Unit u : units) {
            if (u.kind.cannon) {
                for (int w = 0; w < u.t.windowCount(); w++) {
                    for (int i = 0; i < 3; i++) {
                        // Each shell's rubble is timed from its hit tick, fire + 6. The seed
                        // varies by shot and window so that no two piles match.
                        Sky.rubble(d, u.shot(w, i), time - WarLayouts.titanShotTick(u.t, w, i) - 6,
                                50, Quality.count(30), 70 * power, 1.1 * power, earth(), light,
                                seed + 3 + i + w * 7);
                    }
                }
            }
            // Rubble thrown up by the final hit.
            Sky.rubble(d, u.finalHit(), time - impact, 70, Quality.count(60),
                    130 * power, 1.8 * power, earth(), light, seed + 9 + u.t.index);
        }
        d.end();
        d.begin(Draw.Mode.ADD, true);
        for (Unit u : units) renderFire(d, u, time);
        // Footfall rings from the last 30 ticks.
        for (Unit u : units) {
            // Rescans the footfalls of the last 30 ticks on every frame, so each ring can be aged
            // as time - a without any stored state. The scan starts at tick 1.
            for (int a = Math.max(1, (int) time - 30); a <= (int) time; a++) {
                int k = WarLayouts.titanFootfall(u.t, type, a);
                if (k > 0) {
                    Vec3 g = onGround(WarLayouts.titanFoot(target, dir, u.t, type, a, k, power));
                    shockwave(d, g, time - a, 22, 28 * power, 0xC8B49A);
                    fireball(d, g.add(0, 1, 0), time - a, 8, 5 * power, 0xD8C8A8);
                }
            }
        }
        // Detonation: a large flash, a stacked fireball and shockwaves.
        float since = time - impact;
        if (since >= 0) {
            // One size, from titanFinalSize, is shared by every unit's detonation.
            double r = WarLayouts.titanFinalSize(type, power);
            for (Unit u : units) {
                Vec3 c = u.finalHit();
                // Three staggered fireballs: white core, orange, deep orange.
                fireball(d, c.add(0, 3, 0), since, 60, r * 3.0, CORE);
                fireball(d, c.add(0, 3, 0), since - 3, 66, r * 2.5, SHELL);
                fireball(d, c.add(0, r * 1.5, 0), since - 10, 74, r * 1.9, 0xFF6A20);
                shockwave(d, c, since, 50, r * 9.0, 0xFFFFFF);
                shockwave(d, c, since - 6, 58, r * 7.0, SHELL);
                // A pillar rising over the first 10 ticks, then fading
                d.tube(c, c.add(0.0, 200 * power * ramp(since, 0, 10), 0.0),
                        r * 0.7, r * 0.3, 14, u.kind.laser ? LASER : SHELL, 0.7f * (1 - ramp(since, 10, 50)), 0);
            }
        }
        d.end();
    }

    private int lastLand() {
        // Returns 0 when there are no units.
        int m = 0;
        for (Unit u : units) m = Math.max(m, WarLayouts.dropLand(u.t));
        return m;
    }

    /** Where a unit's drop pod is at this tick. */
    private Vec3 podAt(Unit u, float time) {
        int land = WarLayouts.dropLand(u.t);
        // f goes from 0 to 1 over the 64 ticks before landing.
        float f = ramp(time, land - 64, land);
        // Fast fall for most of the way, then eased into the last few percent.
        double e = (f < 0.85) ? Math.pow(f / 0.85, 1.6) * 0.96
                : 0.96 + 0.04 * smooth((f - 0.85f) / 0.15f);
        // The pod's centre sits half a pod height above the stand.
        Vec3 stand = u.stand().add(0, podH() * 0.5, 0);
        double above = 520.0 * power;
        double alongway = 180.0f * power;
        // The fall starts 520 * power up and 180 * power along dh, offset sideways by the titan's
        // side.
        Vec3 from = stand.add(0, above, 0).add(dh.scale(alongway))
                .add(side.scale(u.t.side * 1.5 * power));
        return Sky.lerp(from, stand, e);
    }

    private double podH() {
        // 1.05 times the titan figure of 68 * power.
        return 68.0 * power * 1.05;
    }

    /** The pods coming down and opening to let the titans out. */
    private void renderPods(Draw d, float time) {
        double w = 16.0f * power;
        double h = podH() * 0.5;
        d.begin(Draw.Mode.SOLID, true);
        for (Unit u : units) {
            int land = WarLayouts.dropLand(u.t);
            // Nothing is drawn before the pod starts falling.
            if (time < land - 64) continue;
            Vec3 c = podAt(u, time);
            Vec3 fx = dh;
            Vec3 fz = side;
            // The closed, falling pod is drawn until land + 10. After that only its opened base
            // and petals remain.
            if (time < land + 10) {
                // Re-entry: scorched plating, glowing base, stripes.
                float burn = ramp(time, land - 64, land);
                // The hull is mixed towards SCORCH by burn * 0.6, reaching 0.6 at landing.
                int hull = Mushroom.mix(HULL, SCORCH, burn * 0.6);
                d.box(c, fx.scale(w), Draw.UP.scale(h), fz.scale(w), hull, light);
                // stripes around the hull
                d.box(c.add(0.0, h * 0.35, 0.0), fx.scale(w * 1.04), Draw.UP.scale(h * 0.08), fz.scale(w * 1.04), STRIPE, light);
                d.box(c.add(0.0, -h * 0.55, 0.0), fx.scale(w * 1.04), Draw.UP.scale(h * 0.06), fz.scale(w * 1.04), STRIPE, light);
                d.box(c.add(0.0, -h - h * 0.08, 0.0), fx.scale(w * 1.15), Draw.UP.scale(h * 0.08), fz.scale(w * 1.15),
                        Mushroom.mix(HULL_DARK, 0xFF6A1E, burn), light);
                d.box(c.add(0.0, h + h * 0.12, 0.0), fx.scale(w * 0.6), Draw.UP.scale(h * 0.12), fz.scale(w * 0.6), HULL_DARK, light);
                // Four fins, one on each of +fx, -fx, +fz and -fz, each spread across the other
                // axis.
                for (int k = 0; k < 4; k++) {
                    Vec3 out = k == 0 ? fx : k == 1 ? fx.scale(-1) : k == 2 ? fz : fz.scale(-1);
                    Vec3 across = k < 2 ? fz : fx;
                    d.box(c.add(out.scale(w * 1.12)).add(0.0, h * 0.5, 0.0),
                            out.scale(w * 0.12), Draw.UP.scale(h * 0.4), across.scale(w * 0.05), HULL_DARK, light);
                }
            } else {
                // Once open, the pieces are placed from the stand rather than from podAt.
                Vec3 base = u.stand();
                d.box(base.add(0.0, h * 0.04, 0.0), fx.scale(w), Draw.UP.scale(h * 0.04), fz.scale(w), HULL_DARK, light);
                // petals folding down onto the ground
                float fall = smooth(ramp(time, land + 10, land + 10 + 10));
                // The angle goes from 0 to π/2 over ticks land + 10 to land + 20. At 0 each
                // petal's up is vertical. At π/2 it points outward, so the petal lies flat.
                double ang = fall * Math.PI / 2.0;
                for (int k = 0; k < 4; k++) {
                    Vec3 out = k == 0 ? fx : k == 1 ? fx.scale(-1) : k == 2 ? fz : fz.scale(-1);
                    Vec3 across = k < 2 ? fz : fx;
                    Vec3 hinge = base.add(out.scale(w));
                    Vec3 up = Draw.UP.scale(Math.cos(ang)).add(out.scale(Math.sin(ang)));
                    Vec3 mid = hinge.add(up.scale(h));
                    d.box(mid, out.scale(Math.cos(ang)).add(Draw.UP.scale(-Math.sin(ang))).scale(w * 0.06),
                            up.scale(h), across.scale(w), HULL, light);
                    d.box(mid.add(up.scale(h * 0.35)), out.scale(Math.cos(ang)).add(Draw.UP.scale(-Math.sin(ang))).scale(w * 0.07),
                            up.scale(h * 0.08), across.scale(w * 1.01), STRIPE, light);
                }
            }
        }
        // Rubble thrown up by each landing.
        for (Unit u : units) {
            // This is the time since landing, negative while the pod is still falling.
            float t = time - WarLayouts.dropLand(u.t);
            Sky.rubble(d, u.stand(), t, 70, Quality.count(70), 120 * power, 1.6 * power, earth(), light,
                    seed + 30 + u.t.index);
        }
        d.end();
        d.begin(Draw.Mode.ADD, true);
        for (Unit u : units) {
            int land = WarLayouts.dropLand(u.t);
            float f = ramp(time, land - 64, land);
            // Re-entry glow, exhaust and trail while falling.
            if (f > 0 && f < 1) {
                Vec3 c = podAt(u, time);
                // The trail direction comes from the pod's position 2 ticks earlier. It falls back
                // to UP when the pod has barely moved, since normalizing a near-zero vector is not
                // meaningful.
                Vec3 back = podAt(u, time - 2).subtract(c);
                Vec3 dirBack = back.lengthSqr() < 1e-6 ? Draw.UP : back.normalize();
                // Heat reaches full at f = 0.4 (0.4 × 2.5 = 1) and fades between f = 0.8 and 0.95.
                float heat = (float) Math.min(1, f * 2.5) * (1 - ramp(f, 0.8f, 0.95f));
                d.glow(c.add(0, -h, 0), w * 2.6, 0xFFE0A0, 0.8f * heat);
                d.glow(c, w * 4.5, 0xFF7A2A, 0.45f * heat);
                d.tube(c.add(0, -h * 1.1, 0), c.add(dirBack.scale(h * 2.4)), w * 1.5, w * 0.4, 12, SHELL, 0.6f * heat, 0);
                Sky.trail(d, c, dirBack.scale(-1), w * 1.1, 260 * power * Math.min(1, f * 2), 0xFF8A2A, 0.8f * heat);
                // Retro-rockets at the four corners near the end of the fall
                float retro = ramp(f, 0.78f, 0.86f);
                if (retro > 0) {
                    for (int k = 0; k < 4; k++) {
                        // k < 2 picks +dh and even k picks +side, so the four values of k cover
                        // the four corners.
                        Vec3 corner = c.add(dh.scale((k < 2 ? 1 : -1) * w * 0.7))
                                .add(side.scale((k % 2 == 0 ? 1 : -1) * w * 0.7))
                                .add(0, -h, 0);
                        float fl = 0.8f + 0.2f * (float) Math.sin(time * 3 + k);
                        d.tube(corner, corner.add(0, -h * 1.6 * fl, 0), w * 0.28, w * 0.05, 8,
                                0x9FD8FF, 0.9f * retro, 0);
                        d.glow(corner.add(0, -h * 0.2, 0), w * 0.7, 0xE8F4FF, 0.8f * retro);
                    }
                }
            }
            // The blast on landing.
            float t = time - land;
            Vec3 g = u.stand();
            fireball(d, g, t, 40, 40 * power, 0xFFFFFF);
            fireball(d, g, t - 2, 56, 60 * power, ROCKET);
            fireball(d, g.add(0.0, 12.0f * power, 0.0), t - 8, 60, 44 * power, 0xFF5A1E);
            shockwave(d, g, t, 40, 150 * power, 0xFFFFFF);
            shockwave(d, g, t - 5, 50, 120 * power, SHELL);
            shockwave(d, g, t - 12, 60, 180 * power, 0xC8B49A);
            // The glow snaps on over 2 ticks and fades between 20 and 90 ticks after landing.
            float hot = ramp(t, 0, 2) * (1 - ramp(t, 20, 90));
            if (hot > 0) d.glow(g.add(0, h * 0.5, 0), w * 3.0, 0xFF6A1E, 0.5f * hot);
        }
        d.end();
    }

    private void renderUnit(Draw d, Unit u, float time, boolean here) {
        if (!here) return;
        float aim = u.aiming(time);
        float brace = u.brace(time);
        float recoil = u.recoil(time);
        // Barrels also spin fast from impact - 26 to impact + 10, covering the finale.
        boolean fire = u.firing(time) || (time > impact - 26 && time < impact + 10);
        Vec3 feet = u.feet(time);
        Vec3 face = u.facing(time);
        double phase = u.walkPhase(time);
        // The ones that fell: hidden in their pod, rising once it opens.
        if (WarLayouts.drops(type)) {
            // Until its pod opens, a dropped titan is not drawn, and at is cleared so renderFire
            // skips it too.
            int open = WarLayouts.dropLand(u.t) + 10;
            if (time < open) {
                u.at = null;
                return;
            }
            float rise = smooth(ramp(time, open, open + 34));
            // the body starts sunk in the pod and rises out of it
            feet = feet.add(0.0, -68.0 * power * 0.32 * (1f - rise), 0.0);
        }
        // The crouch lowers the whole body.
        double drop = Champ.drop(u.model, 0.0, 0.25 * brace) * u.ks / 16.0;
        // Bob with the stride; none while standing.
        double bob = phase >= 0 ? Math.abs(Math.sin(phase * Math.PI)) * 0.8 * power : 0;
        BoxModel.Placement at = new BoxModel.Placement(feet.add(0.0, bob - drop, 0.0), face, Draw.UP, u.ks);
        // The body lean is -10 × brace + 6 × recoil, with another -4 while walking. For example, a
        // full brace with recoil 0.5 while standing gives -7.
        Vec3 lean = new Vec3(-10.0f * brace + 6.0f * recoil + (phase >= 0 ? -4 : 0), 0, 0);
        BoxModel.Pose leaning = Champ.leaning(lean);
        // Each arm aims 3 blocks above its mark, starting from its shoulder anchor under the lean.
        Vec3 pointR = Champ.aim(at, lean, u.model.anchor("shoulder_r", at, leaning),
                u.armMark(u.armR, 0, time).add(0, 3, 0));
        Vec3 pointL = Champ.aim(at, lean, u.model.anchor("shoulder_l", at, leaning),
                u.armMark(u.armL, u.kind == WarLayouts.Loadout.STORM ? 1 : 0, time).add(0, 3, 0));
        // Barrel spin advances 47 per tick while firing and 3 per tick otherwise.
        double spin = fire ? (double) (time * 47f) : time * 3f;
        // Returns a rotation for each named bone, or null for the model's default. While walking,
        // the stride pose replaces the crouch for the arms and legs.
        BoxModel.Pose pose = bone -> {
            Vec3 w = phase >= 0 ? Champ.walk(bone, phase, 24) : null;
            Vec3 bent = Champ.crouch(bone, 0.25 * brace);
            Vec3 base = w != null ? w : bent;
            return switch (bone) {
                // The idle sway fades out as aim rises.
                case "body" -> lean.add(0, 4 * Math.sin(time * 0.05) * (1 - aim), 0);
                case "head" -> new Vec3(6.0f * brace - 8.0f * recoil, 0, 0);
                // Each arm blends from its rest swing towards its aimed direction by aim. The
                // right arm also kicks with the cannon's recoil.
                case "arm_r" -> Champ.mix(base == null ? new Vec3(10, 0, -6) : base.add(0, 0, -6),
                        pointR.add(10.0f * recoil, 0, 0), aim);
                case "arm_l" ->
                        Champ.mix(base == null ? new Vec3(10, 0, 6) : base.add(0, 0, 6), pointL, aim);
                // Forearms bend while walking and straighten fully at full aim.
                case "fore_l", "fore_r" ->
                        Champ.mix(w != null ? new Vec3(6, 0, 0) : Champ.NONE, Champ.NONE, aim);
                case "spin_l", "spin_r" -> new Vec3(0, spin, 0);
                case "leg_l", "leg_r", "shin_l", "shin_r" -> base;
                default -> null;
            };
        };
        u.model.render(d, at, light, pose);
        d.shadow(feet, 28 * power, 0.45f);
        // Stored for renderFire in this same frame. The placement and pose must match what was
        // just drawn.
        u.at = at;
        u.pose = pose;
    }

    private void renderFire(Draw d, Unit u, float time) {
        if (u.at == null || time >= type.endTick) return;
        BoxModel.Placement at = u.at;
        BoxModel.Pose pose = u.pose;
        BoxModel model = u.model;
        WarLayouts.Titan t = u.t;
        float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.3);
        d.glow(model.anchor("rose", at, pose), 5f * power, LAMP, 0.55f + 0.2f * pulse);
        d.glow(model.anchor("eyes", at, pose), 3f * power, EYE, 0.9f);
        d.glow(model.anchor("spire", at, pose), 2.5 * power, LAMP, 0.5f + 0.4f * pulse);
        // A negative window means no firing window is active.
        int w = WarLayouts.titanWindow(t, time);
        boolean finale = time > impact - 26 && time < impact + 4;
        if (w >= 0 || (finale && u.kind == WarLayouts.Loadout.STORM)) {
            // Capped by both the number of stream anchors and kind.streams.
            for (int s = 0; s < u.streams.length && s < u.kind.streams; s++) {
                Vec3 m = model.anchor(u.streams[s], at, pose);
                Vec3 hit = u.gun(s, time);
                int spray = Quality.count(3);
                // Burst 0 lands on the hit point. The others circle it on a ring of radius 3.5 *
                // power that turns with time.
                for (int k = 0; k < spray; k++) {
                    // Each extra burst circles its hit point on a small ring,
                    // so the bullets spread around it instead of all landing
                    // on one dot.
                    double ja = time * 0.9 + s * 2 + k * 2.1;
                    double jr = k == 0 ? 0 : 3.5 * power;
                    tracers(d, m, hit.add(Math.cos(ja) * jr, 0, Math.sin(ja) * jr),
                            time + k * 0.3f, s, Quality.count(k == 0 ? 14 : 8),
                            (k == 0 ? 1.1 : 0.7) * power, TRACER);
                }
                d.glow(m, (4.5 + 2.5 * flicker(time, s)) * power, TRACER, 0.9f);
                d.glow(m, 1.8 * power, CORE, 1.0f);
                // An afterglow of where the stream hit 0, 2, 4 and 6 ticks ago. Low quality keeps
                // only j = 0 and 2.
                for (int j = 0; j < 4; j += Quality.high() ? 1 : 2) {
                    Vec3 p = u.gun(s, time - j * 2);
                    float a = 1 - j / 4f;
                    d.glow(p.add(0, 1, 0), (6.0 - j * 0.8) * power,
                            j == 0 ? CORE : 0xFF8A3C, 0.75f * a);
                }
                sparks(d, hit, time, s, power);
            }
        }
        // The small guns fire at random spots around the target, two of three at a time.
        if (w >= 0 || finale) {
            for (int g = 0; g < u.guns.length; g++) {
                // Time is cut into 6-tick slots, and each gun skips the slots where (slot + g) % 3
                // == 0. The skips are staggered, so two of every three guns fire in any slot. For
                // example, in slot 4, gun 2 rests.
                if (((int) (time / 6f) + g) % 3 == 0) continue;
                Vec3 m = model.anchor(u.guns[g], at, pose);
                // The seed changes once per gun per 6-tick slot, so each aim point holds for a
                // slot and then jumps.
                Random r = new Random(seed * 31 + t.index * 101 + g * 7 + (long) (time / 6f));
                double a = r.nextDouble() * Math.PI * 2;
                // Taking the square root spreads the points evenly over the disc of radius 46 *
                // power instead of crowding them near the centre.
                double dd = Math.sqrt(r.nextDouble()) * 46 * power;
                Vec3 hit = onGround(target.add(Math.cos(a) * dd, 0, Math.sin(a) * dd));
                // Odd-numbered guns draw lasers and even-numbered ones draw tracers.
                boolean laser = (g % 2) == 1;
                if (laser) {
                    d.tube(m, hit, 0.3 * power, 0.3 * power, 4, LASER, 0.85f, 0.55f);
                    d.glow(hit.add(0, 0.6, 0), 2.2 * power, LASER_HOT, 0.8f);
                } else {
                    tracers(d, m, hit, time, 10 + g, Quality.count(5), 0.45 * power, TRACER);
                }
                d.glow(m, 2.2 * power, laser ? LASER : TRACER, 0.85f);
            }
        }
        if (u.kind.laser) {
            Vec3 lens = model.anchor("wl", at, pose);
            for (int win = 0; win < t.windowCount(); win++) {
                // Each sweep is trimmed to start 4 ticks after and end 4 ticks before its window.
                int from = t.windows[2 * win] + 4;
                int to = t.windows[2 * win + 1] - 4;
                if (time < from) continue;
                // The scar fades out between 10 and 60 ticks after the sweep ends.
                float burn = 1f - ramp(time, to + 10, to + 60);
                if (burn <= 0) continue;
                // The glowing scar along the swept path.
                int n = Quality.count(26);
                for (int i = 0; i <= n; i++) {
                    // Samples the swept path from its start to the current point, or to its end,
                    // as n + 1 points. Points burned in the last 6 ticks glow hot.
                    float tt = from + (Math.min(time, to) - from) * i / n;
                    Vec3 p = onGround(WarLayouts.titanLaser(target, seed, t, win, tt, power));
                    float age = time - tt;
                    d.glow(p.add(0, 0.5, 0), (2.6 + 1.2 * Math.sin(i * 1.7 + time * 0.3)) * power,
                            age < 6 ? LASER_HOT : 0xFF5A14, burn * (age < 6 ? 0.9f : 0.5f));
                }
                if (time < to) {
                    Vec3 hit = onGround(WarLayouts.titanLaser(target, seed, t, win, time, power));
                    double wd = (1.6 + 0.3 * Math.sin(time * 1.3)) * power;
                    d.beam(lens, hit, wd, LASER, 1.0f);
                    d.glow(lens, 6f * power, LASER_HOT, 1.0f);
                    d.glow(hit.add(0, 1, 0), 7f * power, LASER_HOT, 0.9f);
                    sparks(d, hit, time, 40, power * 1.4);
                }
            }
            // Charge-up and the final beam.
            float charge = ramp(time, impact - 18, impact);
            if (charge > 0 && time < impact + 16) {
                Vec3 c = u.finalHit();
                if (time < impact) {
                    d.glow(lens, (3 + 12 * charge) * power, LASER, 0.5f + 0.5f * charge);
                    d.glow(lens, (2 + 6 * charge) * power, LASER_HOT, charge);
                    d.beam(lens, c, 0.4 * power, LASER, 0.6f * charge);
                } else {
                    float fade = 1f - ramp(time, impact + 8, impact + 16);
                    double wd = 5.5 * power * fade;
                    d.beam(lens, c, wd, LASER, 1.0f);
                    d.beam(lens, c, wd * 0.5, LASER_HOT, 1.0f);
                    d.glow(lens, 24f * power * fade, LASER_HOT, fade);
                }
            }
        }
        if (u.kind.cannon) {
            Vec3 muzzle = model.anchor("wr", at, pose);
            float aim = u.aiming(time);
            float recoil = u.recoil(time);
            d.glow(muzzle, 3f * power * aim, SHELL, aim * 0.8f);
            if (recoil > 0) {
                d.glow(muzzle, 18f * power * recoil, CORE, recoil);
                d.glow(muzzle, 28f * power * recoil, SHELL, 0.6f * recoil);
            }
            for (int win = 0; win < t.windowCount(); win++) {
                for (int i = 0; i < 3; i++) {
                    float since = time - WarLayouts.titanShotTick(t, win, i);
                    if (since < 0 || since > 70) continue;
                    Vec3 hit = u.shot(win, i);
                    double size = 3f * power;
                    // A shell flies from the muzzle to its hit point in 6 ticks. Its fireball,
                    // shockwave and column follow from that hit tick and are drawn for up to 64
                    // more ticks.
                    if (since < 6) {
                        Vec3 shell = Sky.lerp(muzzle, hit, since / 6f);
                        Sky.trail(d, shell, muzzle.subtract(hit), size, 36 * power, SHELL, 1.0f);
                    }
                    float boom = since - 6;
                    if (boom >= 0) {
                        double r = WarLayouts.titanShotSize(i, power);
                        fireball(d, hit.add(0, 3, 0), boom, 40, r * 2.4, CORE);
                        fireball(d, hit.add(0, r * 1.2, 0), boom - 6, 50, r * 1.7, SHELL);
                        shockwave(d, hit, boom, 30, r * 6.0, 0xFFFFFF);
                        d.tube(hit, hit.add(0, 60 * ramp(boom, 0, 8), 0),
                                r * 0.5, r * 0.2, 10, SHELL, 0.6f * (1 - ramp(boom, 8, 26)), 0);
                    }
                }
            }
        }
        // Rockets leave the pods and arc in.
        if (u.pods.length > 0) {
            Vec3[] pod = new Vec3[u.pods.length];
            for (int p = 0; p < pod.length; p++) pod[p] = model.anchor(u.pods[p], at, pose);
            for (int win = 0; win < t.windowCount(); win++) {
                for (int i = 0; i < u.kind.rockets; i++) {
                    int up = WarLayouts.titanRocketTick(t, win, i);
                    // Rockets alternate between pods by i % pod count.
                    rocket(d, pod[i % pod.length], u.rocket(win, i), time - up, i);
                }
            }
            if (u.kind == WarLayouts.Loadout.SIEGE) {
                // SIEGE also fires ten final rockets, timed by titanFinalRocketTick.
                for (int i = 0; i < 10; i++) {
                    rocket(d, pod[i % pod.length], u.finalRocket(i),
                            time - WarLayouts.titanFinalRocketTick(type, i), i);
                }
            }
        }
    }

    /** One rocket: a lit trail along its arc, then its own boom. */
    private void rocket(Draw d, Vec3 from, Vec3 to, float t, int i) {
        // t is the time since launch. A rocket is drawn from launch for 64 ticks: 34 in flight and
        // 30 for the boom.
        if (t < 0 || t > 64) return;
        float f = 34f;
        if (t < f) {
            double u = t / f;
            // The point 1.5 ticks back along the arc gives the trail its direction.
            double prev = Math.max(0, (t - 1.5) / f);
            Vec3 p = arc(from, to, u);
            Vec3 q = arc(from, to, prev);
            Sky.trail(d, p, q.subtract(p), 0.9 * power, 22 * power, ROCKET, 1.0f);
            if (t < 4) d.glow(from, 5f * power, CORE, 1 - t / 4f);
        } else {
            float boom = t - f;
            // Quality.keep thins out which rockets get a fireball. The glow and shockwave are
            // always drawn.
            if (Quality.keep(i)) {
                fireball(d, to.add(0, 2, 0), boom, 22, 10 * power,
                        (i % 2 == 0) ? CORE : ROCKET);
            }
            d.glow(to.add(0, 3, 0), 14f * power * (1 - ramp(boom, 0, 10)), ROCKET, 0.7f);
            shockwave(d, to, boom, 18, 22 * power, 0xFFE0B0);
        }
    }

    private Vec3 arc(Vec3 from, Vec3 to, double u) {
        double h = 150.0 * power;
        // The horizontal progress eases with a smoothstep. The height is h × sin(π × min(1,
        // 1.15u)) × (1 - 0.15u), which reaches 0 at u ≈ 0.87, so the rocket finishes on the ground
        // line. For example, u = 0.5 gives about 134.9 * power.
        double flat = u * u * (3 - 2 * u);
        Vec3 p = Sky.lerp(from, to, flat);
        return p.add(0.0, h * Math.sin(Math.PI * Math.min(1, u * 1.15)) * (1 - 0.15 * u), 0.0);
    }

    private static float flicker(float time, int s) {
        // Returns a value between 0 and 1 that differs for each stream s.
        return (float) Math.abs(Math.sin(time * 2.7 + s * 1.3));
    }

    /** Tracer rounds running along the line from gun to hit, looping forever. */
    private void tracers(Draw d, Vec3 from, Vec3 to, float time, int s, int n, double r, int rgb) {
        // A faint tube marks the whole line, and n dashes run along it, each advancing 0.45 of the
        // line per tick and wrapping through % 1.0. Each dash covers 6% of the line, clipped at
        // the hit end, and every third one is white.
        Vec3 way = to.subtract(from);
        d.tube(from, to, r * 0.7, r * 0.5, 4, rgb, 0.3f, 0.2f);
        for (int i = 0; i < n; i++) {
            double u = ((time * 0.45 + s * 0.37 + (double) i / n) % 1.0);
            Vec3 a = from.add(way.scale(u));
            Vec3 b = from.add(way.scale(Math.min(1, u + 0.06)));
            d.tube(a, b, r, r * 0.7, 4, (i % 3 == 0) ? 0xFFFFFF : rgb, 0.95f, 0.55f);
        }
    }

    /** Ricochet sparks off the ground, re-thrown every couple of ticks. */
    private void sparks(Draw d, Vec3 at, float time, int s, double size) {
        // The seed changes every 2 ticks, so each spray of sparks holds for two ticks. The y
        // component stays between 0.6 and 1.6 before normalizing, which keeps the sparks flying
        // upward.
        Random r = new Random((long) (time / 2) * 7919 + s * 31 + seed);
        int n = Quality.count(4);
        for (int i = 0; i < n; i++) {
            Vec3 v = new Vec3(r.nextDouble() - 0.5, 0.6 + r.nextDouble(), r.nextDouble() - 0.5)
                    .normalize().scale((2.0 + 3.0 * r.nextDouble()) * size);
            d.tube(at.add(0, 0.5, 0), at.add(0, 0.5, 0).add(v), 0.12 * size, 0.05 * size, 4,
                    0xFFE8B0, 0.9f, 0);
        }
    }
}
