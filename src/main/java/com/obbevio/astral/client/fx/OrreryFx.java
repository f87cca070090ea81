package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/**
 * Orrery strike: a rift opens above the target, eight worlds arrive one by one
 * and circle a hub high overhead, then each plunges to its own spot on the
 * ground. A captive sun then falls onto the target, and shards thrown out by
 * its strike arc away and land around it.
 */
public class OrreryFx extends StrikeFx {

    /** Base world radius, scaled by 3.2 and power when drawn. */
    private static final double[] SIZE = {2.6, 4.0, 4.2, 3.2, 10.0, 8.5, 6.0, 5.8};
    private static final int[] TRAIL = {0xFFC89A, 0xFFE0A0, 0x9FD0FF, 0xFF7A40,
            0xFFD8A8, 0xFFE8B8, 0xBFF4FF, 0x7AA8FF};
    /** Per-world debris colours. */
    private static final int[][] DEBRIS = {
            {0x8C8680, 0x6A6460, 0xA49C94}, {0xE0C080, 0xC89A50, 0xF2DDA6},
            {0x3E7A32, 0x7A6A50, 0x2A6AB8}, {0xB4542C, 0x9A4424, 0xD88A55},
            {0xE8D8BA, 0xA8704A, 0xC4583A}, {0xEDDDB2, 0xC8D8E4, 0xD8BE84},
            {0xC4EEF0, 0xE8F6FA, 0x9CD6DE}, {0x3E78E8, 0xE6EEFF, 0x1E3CB4}};
    /** Size scale shared by the worlds and the sun. */
    private static final double S = 3.2;
    /** Slag colours. */
    private static final int[] SLAG = {0x2A2020, 0x3A2A26, 0xAA3214};

    private final int impact, sunFall, sunHit;
    private final Vec3 dh, side, light, hub, plane;
    private final Vec3[] spots = new Vec3[8];

    public OrreryFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.ORRERY, target, dir, seed, power, caster);
        impact = type.impactTick;
        sunHit = Layouts.orrerySunTick(impact);
        // The sun's fall starts 240 ticks before its strike, and the camera switches to its low
        // shot at the same tick.
        sunFall = sunHit - 240;
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        // The hub height is fixed, but the orbit radii scale with power.
        hub = target.add(0, 330, 0);
        // The orbit tilt. Its 0.22 must match the factor in orbit().
        plane = Draw.UP.add(dh.scale(0.22)).normalize();
    }

    private Vec3 spot(int i) {
        // Cached, so each world's ground lookup runs only once. Every later frame reuses the same
        // landing point.
        if (spots[i] == null) {
            Vec3 h = Layouts.orreryHit(target, seed, i, impact, power);
            spots[i] = new Vec3(h.x, ground(h.x, h.z, target.y), h.z);
        }
        return spots[i];
    }

    private int hitTick(int i) { return Layouts.orreryHitTick(impact, i); }

    private Vec3 orbit(int i, double t) {
        double a = Layouts.orreryAngle(seed, i, t);
        double r = Layouts.ORRERY_ORBIT[i] * power;
        Vec3 flat = new Vec3(Math.cos(a) * r, 0, Math.sin(a) * r);
        // Dropping y by 0.22 times the reach along dh keeps each orbit in the plane whose normal
        // is UP + 0.22·dh, the same normal the ring discs use. Change one factor and the drawn
        // rings stop matching the worlds.
        return hub.add(flat).add(0, -flat.dot(dh) * 0.22, 0);
    }

    private Vec3 at(int i, float t) {
        int hit = hitTick(i);
        // The plunge takes the last 72 ticks before landing. The ring fade and plunge trail in
        // render use the same 72, so they must change together.
        int go = hit - 72;
        if (t <= go) return orbit(i, t);
        float f = ramp(t, go, hit);
        Vec3 o = orbit(i, go);
        Vec3 g = spot(i);
        // The orbital velocity is scaled by 36·f·(1−f), which is zero at both ends and peaks at 9
        // ticks of orbital motion when f = 0.5. The world keeps sweeping sideways mid-fall, yet it
        // leaves the orbit without a jump and still lands exactly on its spot.
        Vec3 tan = orbit(i, go + 1).subtract(o).scale(36.0 * f * (1 - f));
        // Horizontal motion is linear in f but the drop uses f², so the fall starts slowly and
        // speeds up toward the ground.
        return new Vec3(o.x + (g.x - o.x) * f, o.y + (g.y - o.y) * f * f,
                o.z + (g.z - o.z) * f).add(tan);
    }

    /** Arrival scale: eases in over 12 ticks with a slight overshoot before settling at 1. */
    private float born(int i, float t) {
        int a = Layouts.orreryArriveTick(i);
        float f = ramp(t, a, a + 12);
        if (f <= 0) return 0;
        if (f >= 1) return 1;
        // The sine term adds up to 0.25 during the ease, which makes the overshoot, and it returns
        // to zero at both ends. The result is exactly 0 before arrival, and render uses that to
        // skip the world.
        return (float) (smooth(f) + Math.sin(f * Math.PI) * 0.25);
    }

    private Vec3 axis(int i) {
        // World 6's axis lies almost along side, so it spins on its side. The others lean by 0.08
        // per index away from world 3, from −0.24 for world 0 to +0.32 for world 7.
        if (i == 6) return side.add(0, 0.15, 0).normalize();
        return plane.add(side.scale(i == 5 ? -0.35 : 0.08 * (i - 3))).add(dh.scale(i == 5 ? -0.3 : 0)).normalize();
    }

    @Override
    protected void onTick(int t) {
        // arrivals shake the hub; each landing flashes and shakes its spot
        for (int i = 0; i < 8; i++) {
            // These checks compare whole ticks with ==, so each event fires only if onTick sees
            // that exact tick.
            if (t == Layouts.orreryArriveTick(i)) {
                // Each later arrival shakes a little harder, from 0.6 for the first to 1.65 for
                // the eighth.
                FxManager.shake(0.6f + i * 0.15f, hub);
            }
            if (t == hitTick(i)) {
                FxManager.flash(i >= 4 ? 0.45f : 0.3f, TRAIL[i], spot(i));
                // World 4 shakes hardest, the other outer worlds less, and the inner four least.
                FxManager.shake(i == 4 ? 7f : i >= 4 ? 5f : 3.5f, spot(i));
            }
        }
        // the sun: a growing rumble while it falls, then the strike and its fading aftershocks
        if (t > sunFall + 10 && t < sunHit && t % 4 == 0) {
            // The rumble starts 10 ticks into the fall and grows with the fall's progress.
            FxManager.shake(3f * ramp(t, sunFall, sunHit), target);
        }
        if (t == sunHit) { FxManager.flash(1f, 0xFFFFFF, target); FxManager.shake(18f, target); }
        // The strike's afterglow falls off linearly, from 15/16 one tick after the strike to 1/16
        // at fifteen ticks.
        if (t > sunHit && t < sunHit + 16) FxManager.flash((sunHit + 16 - t) / 16f, 0xFFF4D8, target);
        if (t > sunHit && t < sunHit + 90 && t % 4 == 0) {
            // Aftershocks every fourth tick fade from about 6.7 to nothing over 90 ticks.
            FxManager.shake(7f * (1f - (t - sunHit) / 90f), target);
        }
        // landing shards
        for (int i = 0; i < 10; i++) {
            if (t == Layouts.orreryShardTick(impact, i)) {
                FxManager.flash(0.35f, 0xFFD27A, shard(i));
                FxManager.shake(4f, shard(i));
            }
        }
    }

    @Override public String caption(float t) {
        if (t < 18) return "caption.astralordnance.rift_opening";
        if (t < Layouts.orreryArriveTick(7) + 10) return "caption.astralordnance.aligning_worlds";
        if (t < impact - 72) return "caption.astralordnance.locked";
        if (t < sunHit) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override public CameraShot camera(float t) {
        if (t < 6) return null;
        float blend = filmBlend(t, 6, 14, 15);
        Vec3 camFar = target.add(dh.scale(-430f * power)).add(side.scale(170f * power)).add(0, 400f * power, 0);
        // once the sun falls: a low shot following it down, then a rise back
        // toward the far view while looking up the blast
        if (t >= sunFall) {
            Vec3 camLow = target.add(dh.scale(-250f * power))
                    .add(side.scale(96f * power)).add(0, 40f * power, 0);
            if (t < sunHit) {
                Vec3 drop = sunAt(t);
                // The camera looks 32% of the way from the falling sun toward a point above the
                // target, so both stay in frame.
                return CameraShot.look(clearOfGround(camLow, 8), Sky.lerp(drop, target.add(0, 12, 0), 0.32), blend);
            }
            float ride = smooth(ramp(t, sunHit, sunHit + 90));
            Vec3 cam = Sky.lerp(camLow, camFar.add(dh.scale(-160f * power)).add(0, -60f * power, 0), ride);
            return CameraShot.look(clearOfGround(cam, 8),
                    target.add(0, 20f + 280f * ride * power, 0), blend);
        }
        // pull back from the hub to the far view as the worlds arrive; from
        // 30 ticks before impact the gaze drifts down toward the target
        float pull = smooth(ramp(t, 14, Layouts.orreryArriveTick(7) + 10));
        Vec3 camNear = hub.add(dh.scale(-190f * power)).add(side.scale(74f * power)).add(0, 50f * power, 0);
        Vec3 cam = clearOfGround(Sky.lerp(camNear, camFar, pull), 8);
        // The gaze is capped at 85% of the way from hub to target, so the hub stays in view.
        double toTarget = smooth(ramp(t, impact - 30, impact + 90)) * 0.85;
        return CameraShot.look(cam, Sky.lerp(hub, target.add(0, 40, 0), toTarget), blend);
    }

    private Vec3 sunAt(float t) {
        return Sky.lerp(hub, target.add(0, 40f * power, 0), Layouts.orrerySunDrop(impact, t));
    }

    @Override
    public void render(Draw d, float t) {
        int tint = type.color;
        // the rift above the hub
        Sky.rift(d, hub.add(0, 110f * power, 0), 120f * power, t, 16f, 34f, 24f, 0xB45CFF);
        float grow = smooth(ramp(t, 6, 26));
        float drop = (float) Layouts.orrerySunDrop(impact, t);
        // where the sun is this frame; the worlds are lit from it
        Vec3 gravity = sunAt(t);
        // the starfield fades in, then out after the strike
        Sky.space(d, smooth(ramp(t, 4, 30)) * (1 - smooth(ramp(t, sunHit + 120, sunHit + 200))), seed);

        d.begin(Draw.Mode.SOLID, true);
        // — THE SUN: swells as it falls —
        if (t < sunHit) {
            // At drop 1 the sun is drawn 2.6 times its grown size.
            d.pushScale(sunAt(t), grow * (1 + 1.6 * drop));
            Planets.globe(d, 8, sunAt(t), 25.6 * power, Draw.UP, t * 0.01, light, t, 28);
            d.popScale();
        }

        // — THE EIGHT WORLDS —
        Vec3[] pos = new Vec3[8];
        float[] made = new float[8];
        for (int i = 0; i < 8; i++) {
            // pos and made are filled for all eight worlds before the skip, because the ring and
            // light passes read them for every index.
            pos[i] = at(i, t);
            made[i] = born(i, t);
            // Worlds are skipped before they appear and from their landing tick on. From then on
            // the landing effects stand in for them.
            if (made[i] <= 0 || t >= hitTick(i)) continue;
            double r = SIZE[i] * 3.2 * power;
            // light direction: a blend of toward the sun and toward the camera
            Vec3 sun = gravity.subtract(pos[i]).normalize().scale(0.5)
                    .add(d.cam.subtract(pos[i]).normalize().scale(0.8)).normalize();
            // scale the drawing about the world's centre for the arrival
            d.pushScale(pos[i], made[i]);
            int seg = Planets.detail(d, pos[i], r);
            // Spin slows with index, from 0.05 per tick for world 0 to 0.022 for world 7. The +i
            // offsets each world's starting phase.
            Planets.globe(d, i, pos[i], r, axis(i), t * (0.05 - i * 0.004) + i,
                    sun, t * 4, seg);
            // the earth carries its moon
            if (i == 2) {
                double ma = t * 0.2;
                Vec3[] mb = Draw.basis(axis(i));
                Planets.body(d, "moon",
                        pos[i].add(mb[0].scale(Math.cos(ma) * r * 2.2))
                                .add(mb[1].scale(Math.sin(ma) * r * 2.2)),
                        r * 0.27 * 0.8,
                        mb[0].scale(Math.cos(ma * 0.5)).add(mb[1].scale(Math.sin(ma * 0.5))),
                        axis(i), sun);
            }
            d.popScale();
        }

        // — rubble thrown up where each world lands —
        for (int i = 0; i < 8; i++) {
            Sky.rubble(d, spot(i), t - hitTick(i), 70, 20 + i * 3,
                    (60 + i * 7) * power, (0.8 + SIZE[i] * 0.1) * power, earth(), light, seed + 1 + i);
        }
        // — rubble from the sun's strike on the target —
        Sky.rubble(d, target, t - sunHit, 110, 90, 300f * power, 2.6 * power,
                blocks(BlockDebris.Kind.NETHER), light, seed + 14);
        Sky.rubble(d, target, t - sunHit - 4, 90, 60, 180f * power, 1.6 * power,
                earth(), light, seed + 15);

        // — SHARDS in flight —
        for (int i = 0; i < 10; i++) {
            float k = shardFlight(i, t);
            if (k <= 0 || k >= 1) continue;
            Vec3 pt = shardAt(i, k);
            // Shard sizes cycle through 2.4, 3.2 and 4.0 times power.
            double sz = (2.4 + (i % 3) * 0.8) * power;
            Planets.globe(d, 8, pt, sz, Draw.UP, t * 0.05 + i, light, t, 10);
        }
        d.end();

        // — RINGS: Saturn's, and faint ones for the two outermost worlds —
        d.begin(Draw.Mode.ALPHA, true);
        for (int i = 5; i <= 7; i++) {
            // This reads pos and made from the solid pass, so it must run after it.
            if (made[i] <= 0 || t >= hitTick(i)) continue;
            d.pushScale(pos[i], made[i]);
            if (i == 5) Planets.saturnRings(d, pos[i], axis(i), SIZE[i] * 3.2 * power, light, 1.0f);
            else Planets.faintRings(d, pos[i], axis(i), SIZE[i] * 3.2 * power, i == 6 ? 0xA8C8D0 : 0x8890B0, 0.7f);
            d.popScale();
        }
        d.end();

        // — LIGHT: orbits, arrival flares, glows, trails and blasts —
        d.begin(Draw.Mode.ADD, true);
        for (int i = 0; i < 8; i++) {
            // orbit ring around the hub, shown from arrival until the world leaves it
            float ring = smooth(ramp(t, Layouts.orreryArriveTick(i) - 4, Layouts.orreryArriveTick(i) + 4))
                    * (1 - smooth(ramp(t, hitTick(i) - 72, hitTick(i))));
            double orb = Layouts.ORRERY_ORBIT[i] * power;
            // Skip near-invisible discs.
            if (ring > 0.02f) {
                d.disc(hub, plane, orb - 0.8, orb + 0.8, tint, 0.45f * ring, 0.45f * ring);
            }
            float flare = ramp(t, Layouts.orreryArriveTick(i) - 2, Layouts.orreryArriveTick(i) + 10);
            if (flare > 0 && flare < 1) {
                d.glow(pos[i], SIZE[i] * 3.2 * power * 3.5, TRAIL[i], 0.9f * (1 - flare));
            }
            // a soft halo around the earth and the big outer worlds
            if (made[i] > 0 && t < hitTick(i) && (i == 2 || i >= 4)) {
                d.glow(pos[i], SIZE[i] * 3.2 * power * 1.35, TRAIL[i], 0.15f);
            }
        }
        if (t < sunHit) {
            // the sun's glow grows as it falls
            d.glow(sunAt(t), 22 * S * power * grow * (1 + 1.4 * drop), 0xFFE27A, 0.8f * grow);
            d.glow(sunAt(t), 40 * S * power * grow * (1 + 1.4 * drop), 0xFFB03C, 0.35f * grow);
            // while falling: a trail above it and heat building on the ground below
            if (drop > 0) {
                Sky.trail(d, sunAt(t), Draw.UP, 11 * S * power, 160f * power * drop,
                        0xFFD27A, Math.min(1f, drop * 3));
                // Squaring puts the ground heat late in the fall: at drop 0.5 it shows at only a
                // quarter strength.
                float pale = drop * drop;
                d.disc(target.add(0, 0.6, 0), Draw.UP, 0, (40 + 90 * drop) * power,
                        0xFF8A2A, 0.55f * pale, 0);
                d.glow(target.add(0, 4, 0), (60 + 110 * drop) * power, 0xFFB03C, 0.4f * pale);
            }
        }
        for (int i = 0; i < 8; i++) {
            int hit = hitTick(i);
            if (t > hit - 72 && t < hit) {
                float f = ramp(t, hit - 72, hit);
                // plunge trail, pointing back along the path and lengthening as it falls
                Vec3 dir = pos[i].subtract(at(i, t + 0.5f));
                Sky.trail(d, pos[i], dir, SIZE[i] * 3.2 * 1.2 * power,
                        (80 + SIZE[i] * 12) * power * f, TRAIL[i], f);
            }
            landing(d, i, t - hit);
        }
        // — THE SUN'S STRIKE —
        float strike = t - sunHit;
        if (strike >= 0) {
            Vec3 base = target.add(0, 20f * power, 0);
            fireball(d, base, strike, 70, 260f * power, 0xFFB03C);
            fireball(d, base, strike, 40, 160f * power, 0xFFFFFF);
            // Negative ages hold back the later layers, so they start that many ticks after the
            // strike.
            fireball(d, target, strike - 6, 80, 200f * power, 0xFF6A1E);
            // staggered shockwaves
            shockwave(d, target, strike, 70, 560f * power, 0xFFFFFF);
            shockwave(d, target, strike - 8, 80, 460f * power, 0xFFE27A);
            shockwave(d, target, strike - 16, 90, 620f * power, tint);
            shockwave(d, target, strike - 30, 100, 500f * power, 0xFFB03C);
            // a rising column of light over the target
            float col = ramp(strike, 0, 30) * (1 - ramp(strike, 60, 130));
            d.tube(target, target.add(0, 200f * power * ramp(strike, 0, 50), 0),
                    44f * power, 70f * power, 28, 0xFFD23C, 0.5f * col, 0);
            d.tube(target, target.add(0, 150f * power * ramp(strike, 0, 50), 0),
                    22f * power, 34f * power, 20, 0xFFFFFF, 0.6f * col, 0);
            // an expanding wall of fire and a scorched disc on the ground
            float burn = ramp(strike, 0, 70);
            // The fire wall grows from 60·power to 200·power over 70 ticks while fading out.
            double br = 60f * power + 140f * power * burn;
            d.tube(target, target.add(0, 30 + 24 * burn, 0), br, br * 1.08,
                    40, 0xFF8A2A, 0.5f * (1 - burn), 0);
            d.disc(target.add(0, 0.6, 0), Draw.UP, 0, 90f * power * ramp(strike, 0, 20),
                    0xFF6A1E, 0.65f * (1 - ramp(strike, 90, 200)), 0);
        }
        for (int i = 0; i < 10; i++) {
            float k = shardFlight(i, t);
            if (k > 0 && k < 1) {
                Vec3 pt = shardAt(i, k);
                double sz = (2.4 + (i % 3) * 0.8) * power;
                d.glow(pt, sz * 5, 0xFFD27A, 0.7f);
                // The point just ahead along the arc, clamped at 1, gives the trail's backward
                // direction.
                Vec3 back = pt.subtract(shardAt(i, Math.min(1f, k + 0.02f)));
                Sky.trail(d, pt, back, sz * 1.4, 40f * power, 0xFFB03C, 0.8f);
            }
            float imp = t - Layouts.orreryShardTick(impact, i);
            if (imp >= 0) {
                double r = (8 + (i % 3) * 2) * power;
                fireball(d, shard(i), imp, 34, r * 2.6, 0xFFD27A);
                fireball(d, shard(i), imp - 3, 40, r * 1.8, 0xFFFFFF);
                shockwave(d, shard(i), imp, 34, r * 5, 0xFFE2A0);
            }
        }
        // pulsing target ring until impact
        if (t < impact) {
            // Alpha pulses between 0.3 and 0.7, about every 12.6 ticks.
            float die = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 89f * power, 90f * power, tint,
                    0, 0.3f + 0.4f * die);
        }
        d.end();
        // smoke plumes rising after the strike
        float smoke = t - sunHit - 6;
        if (smoke >= 0) {
            Toon.plume(d, target, smoke, 320f, 120f * power,
                    Toon.GOLD_RAMP, Toon.DUST_RAMP, 1.0, light, seed + 20);
            Toon.plume(d, target, smoke - 10, 300f, 70f * power,
                    Toon.FIRE_RAMP, Toon.DUST_RAMP, 0.4, light, seed + 21);
        }
    }

    // — shards thrown out by the sun's strike —

    private Vec3 shard(int i) {
        Vec3 h = Layouts.orreryShard(target, seed, i, power);
        // Unlike spot, this is not cached. The ground lookup runs on every call, several times per
        // shard per frame.
        return new Vec3(h.x, ground(h.x, h.z, target.y), h.z);
    }

    private float shardFlight(int i, float t) {
        // Every shard leaves at the sun's strike and arrives at its own tick.
        return ramp(t, sunHit, Layouts.orreryShardTick(impact, i));
    }

    /** Arc from above the target to the shard's landing spot, with a per-shard height. */
    private Vec3 shardAt(int i, float k) {
        Vec3 a = target.add(0, 30 * power, 0);
        Vec3 b = shard(i);
        double lift = (90 + (i % 4) * 25) * power;
        // Sine lift is zero at both ends, so the arc starts 30·power above the target and ends
        // exactly on the landing spot. It peaks mid-flight, 90 to 165 times power high depending
        // on the shard.
        return Sky.lerp(a, b, k).add(0, Math.sin(k * Math.PI) * lift, 0);
    }

    /** Impact effects where each world lands. */
    private void landing(Draw d, int i, float age) {
        // Nothing is drawn before the world lands.
        if (age < 0) return;
        Vec3 s = spot(i);
        double m = power * 2.3;
        switch (i) {
            case 0 -> { // Mercury
                fireball(d, s, age, 22, 18 * m, 0xFFC89A);
                shockwave(d, s, age, 26, 36 * m, 0xFFE2B0);
            }
            case 1 -> { // Venus
                fireball(d, s, age, 30, 24 * m, 0xFFD060);
                shockwave(d, s, age, 30, 44 * m, 0xFFE8A0);
                d.disc(s.add(0, 0.6, 0), Draw.UP, 0, 15 * m * ramp(age, 0, 20),
                        0xFF8A2A, 0.55f * (1 - ramp(age, 50, 120)), 0);
            }
            case 2 -> { // Earth
                fireball(d, s, age, 24, 22 * m, 0x9FD0FF);
                shockwave(d, s, age, 30, 50 * m, 0xFFFFFF);
                d.tube(s, s.add(0, 24 * m * ramp(age, 0, 14), 0),
                        10 * m * ramp(age, 0, 20), 14 * m * ramp(age, 0, 20),
                        24, 0xCFEFFF, 0.4f * (1 - ramp(age, 10, 40)), 0);
            }
            case 3 -> { // Mars
                fireball(d, s, age, 26, 22 * m, 0xFF7A40);
                shockwave(d, s, age, 32, 46 * m, 0xFFB080);
                d.disc(s.add(0, 0.6, 0), Draw.UP, 0, 24 * m * ramp(age, 0, 24),
                        0xD8613A, 0.3f * (1 - ramp(age, 40, 100)), 0);
            }
            case 4 -> { // Jupiter: an expanding cloud sphere and three shockwaves
                float f = ramp(age, 0, 40);
                // The square root makes the cloud grow fast at first and then slow.
                d.sphere(s.add(0, 6, 0), 44 * m * Math.sqrt(f), 0xE8D0A6,
                        0.3f * (1 - f));
                d.sphere(s.add(0, 6, 0), 28 * m * Math.sqrt(f), 0xFFFFFF,
                        0.25f * (1 - f));
                shockwave(d, s, age, 30, 100 * m, 0xFFE2B0);
                shockwave(d, s, age - 5, 34, 86 * m, 0xFFFFFF);
                shockwave(d, s, age - 10, 38, 76 * m, 0xC4583A);
            }
            case 5 -> { // Saturn: staggered shockwaves and a ring on the ground
                fireball(d, s, age, 26, 22 * m, 0xFFE8B8);
                for (int k = 0; k < 3; k++) {
                    shockwave(d, s, age - k * 4, 30, (40 + k * 8) * m,
                            k == 1 ? 0xE8D49A : 0xFFFFFF);
                }
                float g = 1 - ramp(age, 10, 70);
                // The ground ring is twice Saturn's drawn radius.
                double r = SIZE[i] * 2.0 * power * 3.2;
                d.disc(s.add(0, 0.7, 0), Draw.UP, r - 1.5, r + 1.5,
                        0xFFF0C8, g, g);
            }
            // Covers worlds 6 and 7.
            default -> { // Uranus / Neptune
                int c = i == 6 ? 0xBFF4FF : 0x7AA8FF;
                fireball(d, s, age, 24, 22 * m, c);
                shockwave(d, s, age, 34, 60 * m, 0xFFFFFF);
                // The inner alpha is lower than the outer, so the edge glows brighter than the
                // middle.
                d.disc(s.add(0, 0.6, 0), Draw.UP, 0, 20 * m * ramp(age, 0, 24), c,
                        0.1f * (1 - ramp(age, 40, 90)), 0.45f * (1 - ramp(age, 40, 90)));
            }
        }
    }
}
