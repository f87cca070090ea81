/*
 * Plays the World Breaker strike as a timed effect: a planet made of eight octant parts and a core
 * hangs 140 blocks above the target, shudders apart until tick 90, then each octant arcs down onto
 * its own ground spot by its hit tick from Layouts.breakHitTick, and the core follows onto the
 * target at coreHit. The position helpers spot, corner, piece and core are pure functions of time
 * (spot only caches), so render, camera and the trail direction can sample them at any time,
 * including half a tick ahead. onTick fires flashes and shakes on the same tick boundaries that
 * render uses to swap a falling piece for its fireball, rubble and shockwave.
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

/** World Breaker: a planet appears high above the target and cracks into eight octants, each falling onto
 *  its own strike point; the core then descends alone onto the target. */
public class BreakFx extends StrikeFx {
    private static final int[] CRUST = {0x8C765C, 0x76624E, 0x605042, 0xAA3214};

    /**
     * coreHit lies 50 ticks after the first impact tick, so the core lands after the octants have
     * started striking.
     */
    private final int impact, coreHit;
    private final double k;
    /**
     * sky is the planet's centre, fixed 140 blocks above the target; the octants spread from it
     * and the core descends from it.
     */
    private final Vec3 dh, side, light, sky;
    private final Vec3[] spots = new Vec3[8];

    private final BoxModel model = BoxModels.get("planet_broken");

    public BreakFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.WORLD_BREAKER, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        this.coreHit = impact + 50;
        this.dh = dirH(); this.side = Layouts.side(dh);
        this.light = keyLight();
        this.k = 26 * power;
        this.sky = target.add(0, 140, 0);
    }

    /** Ground point where octant i lands, computed lazily. */
    private Vec3 spot(int i) {
        if (spots[i] == null) {
            // Each landing point is resolved once and cached per index, with its height snapped to
            // the ground at that column, using the target's height as the fallback.
            Vec3 s = Layouts.breakHit(target, dh, i, power);
            spots[i] = new Vec3(s.x, ground(s.x, s.z, target.y), s.z);
        }
        return spots[i];
    }

    /** Offset toward octant i's corner: bit 0 picks the side, bit 1 up or down, bit 2 forward or back. */
    private Vec3 corner(int i) {
        // Worked example: i = 5 has bits 0 and 2 set, so the offset is +side, down, +forward; i =
        // 2 gives -side, up, -forward.
        return side.scale((i & 1) != 0 ? 1 : -1).add(0, (i & 2) != 0 ? 1 : -1, 0).add(dh.scale((i & 4) != 0 ? 1 : -1));
    }

    /** Octant centre: drifts apart in the sky until tick 90, then arcs down to its spot by its own hit tick. */
    private Vec3 piece(int i, float time) {
        Vec3 offset = corner(i);
        double spread = 0.50 + 0.03 * smooth(ramp(time, 20, 40))
                              + 0.14 * smooth(ramp(time, 40, 90));          // the gap opening, eased
        // The gap grows from 0.50 of k by up to 0.03 over ticks 20 to 40 and up to 0.14 more over
        // ticks 40 to 90, weighted by the eased ramps.
        Vec3 separated = sky.add(offset.scale(spread * k));
        int strike = Layouts.breakHitTick(impact, i);
        if (time <= 90) return separated;            // still in the sky, breaking
        // Horizontal travel is linear in t, but height follows t squared plus a hump of roll times
        // 4t(1-t)²; at t = 0.5 the height has covered a quarter of the drop and gains half the
        // roll.
        float t = ramp(time, 90, strike);
        Vec3 hit = spot(i).add(0, k * 0.3, 0);
        double roll = ((i & 2) != 0 ? 46 : 14) * power;   // upper octants arc higher
        return new Vec3(separated.x + (hit.x - separated.x) * t,
                        separated.y + (hit.y - separated.y) * t * t
                                + roll * 4 * t * (1 - t) * (1 - t),
                        separated.z + (hit.z - separated.z) * t);
    }

    /** The core: stays in the sky, then comes down onto the target with accelerating speed. */
    private Vec3 core(float time) {
        float descend = ramp(time, 106, coreHit);
        // Squaring the progress makes the core start slowly and speed up as it falls, landing 6 ×
        // power above the target.
        return Sky.lerp(sky, target.add(0, 6 * power, 0), descend * descend);
    }

    @Override
    protected void onTick(int age) {
        // Between ticks 40 and 90 this gives eight light shakes, at ages 42 through 84 in steps of
        // 6, while the planet cracks.
        if (age > 40 && age < 90 && age % 6 == 0) FxManager.shake(1.5f, target);
        if (age == 90) { FxManager.flash(0.8f, 0xFFD27A, target); FxManager.shake(7, target); }
        for (int i = 0; i < 8; i++) {
            if (age == Layouts.breakHitTick(impact, i)) {
                FxManager.flash(0.3f, 0xFFB03C, spot(i));
                FxManager.shake(5, spot(i));
            }
        }
        if (age == coreHit) { FxManager.flash(1.0f, 0xFFFFFF, target); FxManager.shake(10, target); }
    }

    @Override
    public String caption(float time) {
        if (time < 40) return "caption.astralordnance.arriving";
        if (time < 90) return "caption.astralordnance.breaking";
        if (time < coreHit) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        // The camera station is fixed behind and to the side of the target and lifted clear of the
        // terrain, so only the aim moves.
        Vec3 station = clearOfGround(target.add(dh.scale(-150)).add(side.scale(84)).add(0, 40, 0), 8);
        float drop = smooth(ramp(time, 94, impact + 16));
        // Looking up at the planet, then tilting down toward the target as the pieces fall.
        Vec3 aim = target.add(0, 140 * (1 - 0.82 * drop), 0);
        return CameraShot.look(station, aim, filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;

        // ---- the portal above the planet opens, then closes
        float dark = smooth(ramp(time, 0, 16)) * (1 - smooth(ramp(time, 34, 56)));
        // The portal's radius is scaled by dark, which rises over ticks 0 to 16 and falls again
        // over ticks 34 to 56.
        d.portal(sky.add(0, 50 * power, 0), Sky.DOWN, 50 * power * dark, time, 0xB45CFF);

        // ---- the octants: grow in, shudder while cracking, then tumble down until each hits
        float scale = smooth(ramp(time, 6, 34));
        float unease = smooth(ramp(time, 20, 90));
        // The shudder runs only between ticks 40 and 90, and its size grows with unease.
        double jitter = time > 40 && time < 90 ? Math.sin(time * 2.6) * 0.012 * unease : 0;
        for (int i = 0; i < 8; i++) {
            // An octant stops being drawn on its hit tick; from then on its fireball and rubble
            // stand in its place.
            if (time >= Layouts.breakHitTick(impact, i)) continue;
            float flight = Math.max(0, time - 90);
            Vec3 turn = Draw.UP, twist = dh.scale(-1);
            if (flight > 0) {
                // Each octant spins at one of three rates chosen by i % 3, and even and odd
                // octants tip in opposite directions.
                double a = flight * (0.05 + 0.02 * (i % 3));
                double b = flight * 0.04 * (i % 2 == 0 ? 1 : -1);
                turn = new Vec3(Math.sin(b), Math.cos(b), 0).normalize();
                twist = dh.scale(-Math.cos(a)).add(side.scale(Math.sin(a)));
            }
            BoxModel.Placement full = new BoxModel.Placement(Vec3.ZERO, twist, turn, k);
            // Shift the placement so the octant's model-space centre lands on its current position.
            Vec3 descentCentre =
                    new Vec3((i & 1) != 0 ? 8 : -8, (i & 2) != 0 ? 8 : -8, (i & 4) != 0 ? 8 : -8);
            // The corner offsets used here follow the same bit layout as the descentCentre above,
            // so each piece shakes along its own diagonal.
            Vec3 wobble = corner(i).scale(jitter * k * Math.sin(i * 1.7 + time));
            Vec3 descentAt = piece(i, time).add(wobble);
            Vec3 labOffset = descentAt.subtract(full.point(descentCentre));
            // The grow-in scale is taken about the sky point only before tick 90; after that the
            // pieces fall at full size.
            d.pushScale(sky, time < 90 ? scale : 1);
            model.renderPart(d, "oct_" + i, new BoxModel.Placement(labOffset, twist, turn, k),
                             light, BoxModel.Pose.REST);
            d.popScale();
        }

        Vec3 coreNow = core(time);
        if (time < coreHit) {
            double swell = 1 + 0.25 * unease + 0.06 * Math.sin(time * 0.9);
            d.pushScale(coreNow, scale * swell);
            model.renderPart(d, "core", Sky.world(coreNow, Draw.UP, time * 0.05, k), Draw.UP,
                             BoxModel.Pose.REST);
            d.popScale();
        }
        for (int i = 0; i < 8; i++) {
            float lands = ramp(time, 90, Layouts.breakHitTick(impact, i));
            // The landing shadow appears once an octant is past 30% of its descent and grows in
            // size and darkness until it hits.
            if (lands > 0.3f && lands < 1) d.shadow(spot(i), 12 * power * lands, 0.4f * lands);
        }

        d.begin(Draw.Mode.SOLID, true);
        Sky.rubble(d, sky, time - 90, 70, 50, 150 * power, 1.6 * power, CRUST, light, seed);
        for (int i = 0; i < 8; i++) {
            Sky.rubble(d, spot(i), time - Layouts.breakHitTick(impact, i), 50, 14,
                       40 * power, 1.1 * power, CRUST, light, seed + i);
        }
        // Rubble is drawn at three stages: the burst in the sky, each octant spot at its hit tick,
        // and the target once the core lands.
        Sky.rubble(d, target, time - coreHit, 70, 40, 70 * power, 1.3 * power, CRUST, light, seed + 20);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // The core's glow, brightening as the planet cracks.
        if (time < coreHit) {
            // The glow brightens from a quarter to full strength as unease ramps up, and it also
            // grows with the planet's scale.
            float bright = scale * (0.25f + 0.75f * unease);
            d.glow(coreNow, k * (1.2 + 1.6 * unease), 0xFF8A2A, 0.75f * bright);
            d.glow(coreNow, k * 0.8, 0xFFE2A0, 0.9f * bright);
            if (time > 106) {                        // the quickening fall leaves a growing trail
                Sky.trail(d, coreNow, Draw.UP, k * 0.5, 90 * power * ramp(time, 106, coreHit),
                          0xFF8A2A, 1f);
            }
        }
        float now = time - 90;
        // The burst at tick 90 pairs a fireball with a widening flat ring in the sky that fades
        // out over 30 ticks.
        if (now >= 0) {                              // the planet bursts apart
            fireball(d, sky, now, 30, 80 * power, 0xFFB03C);
            d.disc(sky, Draw.UP, 60 * power * ramp(now, 0, 30),
                   70 * power * ramp(now, 0, 30) + 2, 0xFFE2A0, 0f,
                   0.7f * (1 - ramp(now, 0, 30)));
        }
        for (int i = 0; i < 8; i++) {
            int strike = Layouts.breakHitTick(impact, i);
            if (time > 96 && time < strike) {
                Vec3 p = piece(i, time);
                // The trail direction is the current position minus the position half a tick
                // later, so it points back along the path the piece has come from.
                Sky.trail(d, p, p.subtract(piece(i, time + 0.5f)), k * 0.42, 50 * power,
                          0xFF8A2A, ramp(time, 96, 110));
            }
            float t = time - strike;
            fireball(d, spot(i), t, 30, 30 * power, 0xFFB03C);
            fireball(d, spot(i), t, 18, 16 * power, 0xFFFFFF);
            shockwave(d, spot(i), t, 34, 70 * power, 0xFFE2B0);
        }
        float t = time - coreHit;
        // The layered blasts are staggered by 6, 9 and 18 ticks so that the rings spread out one
        // after another.
        if (t >= 0) {
            Vec3 g = target.add(0, 8 * power, 0);
            fireball(d, g, t, 56, 90 * power, c);
            fireball(d, g, t, 36, 54 * power, 0xFFFFFF);
            fireball(d, target, t - 6, 60, 70 * power, 0xFFB03C);
            shockwave(d, target, t, 56, 210 * power, 0xFFFFFF);
            shockwave(d, target, t - 9, 60, 170 * power, 0xFFB03C);
            shockwave(d, target, t - 18, 64, 230 * power, c);
            d.disc(target.add(0, 0.6, 0), Draw.UP, 0, 40 * power * ramp(t, 0, 24),
                   0xFF6A1E, 0.6f * (1 - ramp(t, 50, 100)), 0f);
        } else if (time < impact) {
            // Pulsing target ring until the first impact
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            // This ring pulses only before the first impact; after that the octant blasts mark the
            // ground instead.
            d.disc(target.add(0, 0.5, 0), Draw.UP, 43 * power, 44 * power, c, 0f, 0.3f + 0.4f * pulse);
        }
        d.end();
    }
}
