package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.StarLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.SpaceFilm;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/** Skyrail strike: a cinematic of an orbital rail station turning to aim down,
 *  charging and firing, followed in the world by a salvo of rail shots that
 *  hit the ground one after another. */
public class SkyrailFx extends StrikeFx {
    private static final int RISE_END = 24;    // camera rise ends, film begins
    private static final int TURN = 30;        // station starts turning to aim down
    private static final int TURN_END = 60;
    /**
     * CHARGE comes before TURN_END, so charging overlaps the last 4 ticks of the turn.
     */
    private static final int CHARGE = 56;      // coils start charging
    private static final int FIRE = 100;
    private static final int FILM_END = 112;

    /** Crater debris colours. */
    private static final int[] DEBRIS = {0x5A4A3A, 0x7D7D7D, 0x3A3030, 0x9A8A70};

    private final Vec3 anchor;
    private final Vec3 dh;
    private final Vec3 side;

    public SkyrailFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.SKYRAIL, target, dir, seed, power, caster);
        anchor = SpaceFilm.anchor(target);
        dh = dirH();
        side = Layouts.side(dh);
    }

    private Vec3 hit(int i) {
        Vec3 p = StarLayouts.railHit(target, dh, i, power);
        // The hit keeps its x and z, and its height is replaced by the ground height there.
        return new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
    }

    private Vec3 from(Vec3 hit) {
        // The shot starts 520 times the incoming direction back from the hit.
        return hit.subtract(StarLayouts.railIncoming(dh).scale(520));
    }

    /** Station forward: turns from horizontal to straight down between TURN and
     *  TURN_END, with a slight overshoot wobble. */
    private Vec3 aim(float time) {
        float f = smooth(ramp(time, TURN, TURN_END));
        // The angle goes from 0 to PI/2. The wobble term is zero at both ends, so the station
        // starts exactly horizontal and ends exactly straight down. At f = 0.5 it adds 0.03 rad.
        double a = f * Math.PI / 2 + Math.sin(f * Math.PI) * 0.06 * (1 - f);
        return dh.scale(Math.cos(a)).add(0, -Math.sin(a), 0).normalize();
    }

    /** The station at a given time, pushed back along its aim by the recoil after firing. */
    private SkyrailModel station(float time) {
        float t = time - FIRE;
        // Recoil is 0 before FIRE, reaches full strength 1.25 ticks after it, and then decays. At
        // t = 10 it is 2.2 * e^-0.8 ≈ 0.99.
        double recoil = t < 0 ? 0 : 2.2 * Math.exp(-t * 0.08) * Math.min(1.0, t * 0.8);
        Vec3 fwd = aim(time);
        return new SkyrailModel(anchor.add(fwd.scale(-recoil)), fwd, side);
    }

    @Override protected void onTick(int age) {
        // These white flashes mark the cut into the film and the cut out of it, and only in the
        // cinematic.
        if (cinematic && (age == RISE_END || age == FILM_END)) FxManager.flash(1f, 0xFFFFFF, null);
        if (age == RISE_END) filmSound(SoundEvents.BEACON_ACTIVATE, 0.6f, 1f);
        if (age == TURN) filmSound(SoundEvents.PISTON_EXTEND, 0.4f, 1f);
        if (age == TURN_END) filmSound(SoundEvents.ANVIL_LAND, 0.5f, 0.6f);
        filmCharge(age, CHARGE, FIRE);
        for (int i = 0; i < 9; i++) {
            // Coils light at CHARGE + 4, 8, ..., 36, which are ages 60 to 92. All nine light
            // before FIRE. The second argument rises by 0.12 per coil.
            if (age == CHARGE + coilTick(i)) filmSound(SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 0.7f + i * 0.12f, 0.6f);
        }
        if (age == FIRE) {
            filmShot();
            filmSound(AstralSounds.SONIC_PASS, 1.5f, 1f);
            FxManager.flash(0.8f, 0xDFF6FF, null);
        }
        for (int i = 0; i < StarLayouts.RAIL_SHOTS.length; i++) {
            int t = StarLayouts.RAIL_SHOTS[i];
            if (age == t) {
                FxManager.flash(i == 0 ? 1f : 0.7f, 0xE8FAFF, hit(i));
                FxManager.shake(i == 0 ? 7f : 5f, hit(i));
            }
            // Aftershocks come every third tick for the 17 ticks after each shot.
            if (age > t && age < t + 18 && age % 3 == 0) { // quake
                FxManager.shake(2.2f, hit(i));
            }
        }
    }

    /** Ticks after CHARGE at which coil {@code i} lights up. */
    private static int coilTick(int i) {
        // The lit formula in film() inverts this formula: at CHARGE + coilTick(i), exactly i + 1
        // coils are lit. Change both together.
        return 4 + i * 4;
    }

    @Override public String caption(float time) {
        if (time < RISE_END) return "caption.astralordnance.locked";
        if (time < TURN_END) return "caption.astralordnance.aligning";
        if (time < FIRE) return "caption.astralordnance.charging";
        // The "inbound" caption covers the same 6 ticks as the slug flight in shot().
        if (time < StarLayouts.RAIL_SHOTS[0] - 6) return "caption.astralordnance.firing";
        if (time < StarLayouts.RAIL_SHOTS[0]) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < RISE_END) {
            // Rise and pull back from the eye while tilting the view up to the sky.
            float f = smooth(time / RISE_END);
            Vec3 pos = eye().add(dh.scale(-8 * f)).add(0, 34 * f, 0);
            return CameraShot.look(pos, Sky.lerp(target, target.add(0, 300, 0), f),
                    smooth(ramp(time, 0, 10)));
        }
        if (time < FILM_END) {
            // Film in space: orbit the station while it turns, close in on it
            // while it charges, then watch the shot leave.
            float t = time - RISE_END;
            SkyrailModel m = station(time);
            if (time < CHARGE) {
                // The orbit has radius 50 and starts at -0.7 rad, moving 0.008 rad per tick while
                // it sinks 0.12 per tick.
                double a = -0.7 + t * 0.008;
                Vec3 pos = anchor.add(side.scale(50 * Math.cos(a))).add(dh.scale(50 * Math.sin(a))).add(0, 16 - t * 0.12, 0);
                return CameraShot.look(pos, anchor.add(dh.scale(4)).add(0, -12, 0), 1f);
            }
            if (time < FIRE) {
                // Move in on the station while it charges.
                float f = ramp(time, CHARGE, FIRE);
                Vec3 pos = m.at(15 - 3 * f, 7 - f, -12 + 6 * f);
                return CameraShot.look(pos, m.at(0, 0, 14 + 8 * f), 1f);
            }
            // side view looking down past the station as it fires
            Vec3 pos = anchor.add(side.scale(46)).add(dh.scale(-8)).add(0, -10, 0);
            return CameraShot.look(pos, anchor.add(0, -36, 0), 1f);
        }
        // This uses RAIL_SHOTS[2], so at least three shots are required.
        Vec3 h0 = hit(0), mid = Sky.lerp(h0, hit(2), 0.5);
        float pull = smooth(ramp(time, StarLayouts.RAIL_SHOTS[0], StarLayouts.RAIL_SHOTS[2] + 30));
        // Pulls back and up as the shots land; the clamp keeps the eye above
        // the terrain.
        Vec3 pos = clearOfGround(target.add(dh.scale(-120 - 50 * pull)).add(side.scale(46 + 30 * pull))
                .add(0, 26 + 30 * pull, 0), 8);
        // Looks down from the sky to the impacts before the first shot lands.
        float down = smooth(ramp(time, FILM_END + 2, StarLayouts.RAIL_SHOTS[0] + 2));
        Vec3 look = Sky.lerp(target.add(dh.scale(60)).add(0, 150, 0),
                Sky.lerp(h0, mid, pull).add(0, 14, 0), down);
        // Hands control back over the last 20 ticks.
        return CameraShot.look(pos, look, 1f - smooth(ramp(time, filmEnd() - 20, filmEnd())));
    }

    @Override
    public void render(Draw d, float time) {
        // Outside the cinematic, or before and after the film window, only the world effect is
        // drawn.
        if (cinematic && time >= RISE_END && time < FILM_END) {
            film(d, time);
            return;
        }
        world(d, time);
    }

    private void film(Draw d, float time) {
        int c = type.color;
        SpaceFilm.backdrop(d, seed, time);
        SpaceFilm.planet(d, anchor, time);

        SkyrailModel m = station(time);
        Vec3 sun = SpaceFilm.SUN;
        // Deploy amount for the station's wings.
        float wing = smooth(ramp(time, 20, 42));

        d.begin(Draw.Mode.SOLID, true);
        m.solid(d, sun, wing);
        d.end();

        // The lit value is fractional: 0 at CHARGE, 1 at age 60 and 9 at age 92, capped at 9.
        float lit = time < CHARGE ? 0 : Math.min(9, (time - CHARGE - 4) / 4 + 1);
        // After FIRE, the lit value fades from 9 to 0 between FIRE + 2 and FIRE + 10.
        if (time >= FIRE) lit = 9 * (1 - ramp(time, FIRE + 2, FIRE + 10)); // coils go dark after the shot
        // The hum builds up to 1 at FIRE and then dies away over 8 ticks.
        float hum = ramp(time, CHARGE, FIRE) * (time < FIRE ? 1 : 1 - ramp(time, FIRE, FIRE + 8));
        // Thrust is 0 at ticks 28 and 62 and peaks at tick 45.
        float thrust = (float) Math.sin(Math.PI * ramp(time, 28, 62));

        d.begin(Draw.Mode.ADD, true);
        m.glow(d, time, lit, hum, Math.abs(thrust), c, seed);
        if (time >= FIRE) {
            // The shot: a beam from the muzzle down to the planet surface.
            float t = time - FIRE;
            Vec3 mz = m.muzzle(), fwd = m.z;
            Vec3 ground = SpaceFilm.surface(anchor);
            double dist = mz.distanceTo(ground);
            // The beam head reaches the surface within about 3 ticks.
            double head = Math.min(dist, (t + 0.5) * dist / 3.0);
            Vec3 tip = mz.add(fwd.scale(head));
            float em = 1 - ramp(t, 3, 12);
            d.beam(mz, tip, 0.9 * em + 0.15, c, em);
            d.beam(mz, tip, 0.35 * em + 0.05, 0xFFFFFF, em);
            d.glow(tip, 3f * em, 0xFFFFFF, em);
            // rings expanding along the shot
            for (int k = 0; k < 4; k++) {
                // The rings are spaced 1.5 ticks apart, each lasts 10 ticks, and later rings
                // travel faster.
                float rt = t - k * 1.5f;
                if (rt < 0 || rt > 10) continue;
                float a = 1 - rt / 10f;
                d.disc(mz.add(fwd.scale(rt * (2 + k))), fwd, 1 + rt * 1.1, 1.6 + rt * 1.4, k % 2 == 0 ? c : 0xFFFFFF, 0f, 0.9f * a);
            }
            d.glow(mz, 4f + t, c, 0.9f * (1 - ramp(t, 0, 10))); // muzzle flash
            // Once the beam reaches the surface, the ground glows.
            if (head >= dist) {
                float g = 1 - ramp(t, 3, 12);
                d.glow(ground, 4.0 + t * 0.8, 0xFFFFFF, g);
                d.glow(ground, 9.0 + t * 1.5, c, 0.7f * g);
            }
        }
        d.end();
    }

    private void world(Draw d, float time) {
        int c = type.color;
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < StarLayouts.RAIL_SHOTS.length; i++) {
            // crater rubble for each shot
            Sky.rubble(d, hit(i), time - StarLayouts.RAIL_SHOTS[i], 70f, 46, 120f * power, 1.3 * power, earth(),
                    Draw.UP, seed + i);
        }
        d.end();
        d.begin(Draw.Mode.ADD, true);
        for (int i = 0; i < StarLayouts.RAIL_SHOTS.length; i++) shot(d, i, time, c);
        d.end();
    }

    private void shot(Draw d, int i, float time, int c) {
        int at = StarLayouts.RAIL_SHOTS[i];
        Vec3 h = hit(i);
        Vec3 from = from(h);
        // follow-up shots are smaller
        double k = i == 0 ? 1.0 : 0.75;
        double shaft = 3.2 * power * k;
        double ring = 46.0 * power * k;

        // 1. target marker before impact: ring tightening toward the hit
        float t = time - at;
        // The marker fades in between 20 + 10i and 50 + 10i and is gone 2 ticks after impact.
        float mark = smooth(ramp(time, 20 + i * 10, 50 + i * 10)) * (1 - ramp(t, 0, 2));
        if (mark > 0) {
            float pulse = 0.6f + 0.4f * (float) Math.sin(time * 0.7 + i);
            Vec3 g = h.add(0, 0.35, 0);
            // The ring tightens over the 40 ticks before impact. At power 1 on shot 0, it goes
            // from 6.4 + 18.4 = 24.8 down to 6.4.
            double rr = shaft * 2.0 + ring * 0.4 * (1 - ramp(time, at - 40, at));
            d.disc(g, Draw.UP, rr - 0.35, rr, c, 0.9f * mark * pulse, 0.9f * mark * pulse);
            double spin = time * 0.05; // rotating arcs
            for (int q = 0; q < 4; q++) {
                double a = spin + q * Math.PI / 2;
                Sky.arc(d, g, new Vec3(1, 0, 0), new Vec3(0, 0, 1), rr + 0.6, rr + 1.8, a - 0.25, a + 0.25, 0xFFFFFF, 0.7f * mark);
            }
            d.disc(g, Draw.UP, 0, shaft, c, 0.35f * mark * pulse, 0.1f * mark);
            d.tube(h, Sky.lerp(h, from, 0.6), 0.08, 0.08, 4, c, 0.5f * mark * pulse, 0f);
        }

        // 2. the incoming slug, over the last 6 ticks before impact
        float fly = time - (at - 6);
        if (fly >= 0 && t < 0) {
            // The head travels from start to hit over 6 ticks, as fly / 6 goes from 0 to 1.
            Vec3 head = Sky.lerp(from, h, fly / 6f);
            d.beam(from, head, 2.6 * power, c, 0.7f);
            d.beam(Sky.lerp(from, head, 0.5), head, 1.2 * power, 0xFFFFFF, 1f);
            d.glow(head, 12f * power, 0xFFFFFF, 1f);
            d.glow(head, 30f * power, c, 0.6f);
            Vec3 back = from.subtract(h).normalize();
            d.tube(head, head.add(back.scale(16 * power)), 0.6 * power, 4.0 * power, 12, 0xFFFFFF, 0.5f, 0f);
        }
        if (t < 0) return;

        // 3. lingering channel between sky and ground, widening as it fades
        float channel = 1 - ramp(t, 2, 34);
        if (channel > 0) {
            d.beam(from, h, (1.6 + 3.0 * (1 - channel)) * power, c, 0.55f * channel);
            d.beam(from, h, 0.7 * power, 0xFFFFFF, channel);
            // lightning along the lower part of the channel
            for (int q = 0; q < 3; q++) {
                Vec3 a = Sky.lerp(h, from, 0.05 + q * 0.12), b = Sky.lerp(h, from, 0.20 + q * 0.14);
                // The seed changes every 2 ticks, so the lightning holds its shape between
                // changes.
                d.bolt(a, b, 8, 2.2 * power, 0.12, 0xCFF6FF, channel, seed + i * 17 + q + (long) (time / 2) * 41);
            }
        }

        // 4. impact: a tall beam + a glow at the crater
        float flash = 1 - ramp(t, 0, 14);
        if (flash > 0) {
            d.beam(h.add(0, -20, 0), h.add(0, 220 * k, 0), shaft * (1 + 2 * (1 - flash)), 0xFFFFFF, flash);
            d.glow(h, shaft * 9.0 * (1 - flash * 0.5), 0xFFFFFF, flash);
        }
        d.glow(h.add(0, 1, 0), shaft * 5.0, c, 0.8f * (1 - ramp(t, 0, 40)));

        // cooling hot spot in the crater
        float hot = 1 - ramp(t, 10, 160);
        d.disc(h.add(0, 0.3, 0), Draw.UP, 0, shaft * 1.4, 0xFFB050, 0.9f * hot, 0.2f * hot);
        d.glow(h.add(0, 0.5, 0), shaft * 2.5, 0xFF7A20, 0.5f * hot);

        // 5. shockwave: fast ground ring + rising dust wall
        float rf = ramp(t, 0, 26);
        // The ring eases out: at rf = 0.5 it is already at 0.75 of its final 2.2 * ring.
        double rr = ring * 2.2 * (1 - (1 - rf) * (1 - rf));
        float ra = 1 - rf;
        Vec3 g = h.add(0, 0.5, 0);
        d.disc(g, Draw.UP, rr * 0.93, rr, 0xFFFFFF, 0f, ra);
        d.disc(g, Draw.UP, rr, rr * 1.03, 0xFFFFFF, ra, 0f);
        d.tube(g, g.add(0, 6 + 10 * rf, 0), rr * 0.98, rr, 48, 0xD8E8F0, 0.45f * ra, 0f);
        d.tube(g, g.add(0, 3 + 4 * rf, 0), rr * 0.90, rr * 0.97, 48, 0xC8B89A, 0.35f * ra, 0f);
        // The trailing shockwaves start 3 ticks and 9 ticks after impact.
        shockwave(d, h, t - 3, 38, ring * 2.6, c);
        shockwave(d, h, t - 9, 44, ring * 3.2, 0xFFFFFF);

        // 6. fireballs
        fireball(d, h.add(0, 2, 0), t, 18, shaft * 5.0, c);
        fireball(d, h, t - 2, 26, shaft * 3.5, 0xFFE6C0);
    }
}
