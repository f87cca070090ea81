/*
 * Plays the Saturnfall strike as a timeline keyed to three ticks: ring break, ring hit and planet
 * impact. The tick handler and render both treat these as ordered brk, hit, impact. onTick fires
 * flashes and camera shakes at and between those marks, caption and camera pick a caption key and
 * a shot from the current time, and render draws the scene in SOLID, ALPHA, shadow, burst and ADD
 * passes. The cut points are computed lazily and cached, because render uses them on every frame.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.PlanetLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/** Saturnfall: a ringed planet emerges from a rift overhead, its rings drop and cut the
 *  ground at a ring of points, then the planet itself strikes the target. */
public class SaturnfallFx extends StrikeFx {

    private static final int[] ICE = {0xE8F2FA, 0xC8D8E4, 0xA8B4BC, 0xD6C8A8};

    private static final int[] GOLD_DUST = {0xD8C08A, 0xB89C68, 0x9A8058, 0xE8D4A4};

    /**
     * Six shades running from dark to light, passed as both ramps to the impact plume.
     */
    private static final int[] GOLD_RAMP = {0x5A4426, 0x8A6A3A, 0xB8955A, 0xD8BC84, 0xEEDCB0, 0xFFF6E0};

    private static final int CUT = 116;

    /**
     * Tick marks taken from the weapon type and the layout constants.
     */
    private final int impact, brk, hit;
    private final double r;
    private final Vec3 dh, side, light, pole;
    private final Vec3 rift;
    /**
     * One slot per cut point.
     */
    private final Vec3[] cuts = new Vec3[PlanetLayouts.SATURN_CUTS];

    public SaturnfallFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.SATURNFALL, target, dir, seed, power, caster);
        impact = type.impactTick;
        brk = PlanetLayouts.SATURN_RING_BREAK;
        hit = PlanetLayouts.SATURN_RING_HIT;
        dh = dirH();
        // side is dh turned a quarter turn in the horizontal plane.
        side = new Vec3(-dh.z, 0, dh.x);
        light = keyLight();
        r = PlanetLayouts.SATURN_RADIUS * power;
        rift = target.add(0, PlanetLayouts.SATURN_HIGH * power, 0);
        // The planet's axis leans back against the approach direction and slightly to the side.
        pole = Draw.UP.add(dh.scale(-0.5)).add(side.scale(0.15)).normalize();
    }

    /** Each cut point on the ground, computed once and cached. */
    private Vec3 cut(int i) {
        // Each point is snapped to the ground once. The cache stays valid because target, seed and
        // power are final.
        if (cuts[i] == null) {
            Vec3 xz = PlanetLayouts.saturnCut(target, seed, i, power);
            cuts[i] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return cuts[i];
    }

    /** Where the planet is at the given time, above the target. */
    private Vec3 centre(float time) {
        return target.add(0, PlanetLayouts.saturnHeight(impact, time, power), 0);
    }

    @Override
    protected void onTick(int age) {
        if (age == brk) { FxManager.flash(0.35F, 0xE8F4FF, target); FxManager.shake(4, target); }
        if (age > brk && age < hit && age % 4 == 0) {
            // Every fourth tick while the rings fall, the shake strength grows from 2 to 5.
            FxManager.shake(2 + 3 * ramp(age, brk, hit), target);
        }
        if (age == hit) { FxManager.flash(0.7F, 0xF0F8FF, target); FxManager.shake(10, target); }
        if (age > hit && age < impact && age % 5 == 0) FxManager.shake(3, target);
        if (age == impact) { FxManager.flash(1F, 0xFFF4D8, target); FxManager.shake(14, target); }
        if (age > impact && age < impact + 50 && age % 5 == 0) {
            // The shake decays over 50 ticks: at impact + 25 it is 4.5 * 0.5 = 2.25.
            FxManager.shake(4.5F * (1 - (age - impact) / 50F), target);
        }
    }

    @Override
    public String caption(float time) {
        if (time < 40)        return "caption.astralordnance.rift_opening";
        if (time < 100)       return "caption.astralordnance.arriving";
        if (time < brk)       return "caption.astralordnance.inbound";
        // The cutting caption holds for 12 ticks after the rings hit before inbound returns.
        if (time < hit + 12)  return "caption.astralordnance.cutting";
        if (time < impact)    return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        // There is no shot for the first 6 ticks.
        if (time < 6) return null;
        float blend = filmBlend(time, 6, 14, 15);
        if (time < 116) {
            // wide opening shot, looking up toward the rift
            Vec3 far = target.add(dh.scale(-360F * power)).add(side.scale(110F * power)).add(0, 10, 0);
            return CameraShot.look(clearOfGround(far, 8),
                    Sky.lerp(target, rift, 0.44), blend);
        }
        // closer shot that rises while the rings fall and settles back after impact
        Vec3 a = target.add(dh.scale(-190F * power)).add(side.scale(80F * power)).add(0, 10, 0);
        Vec3 b = target.add(dh.scale(-230F * power)).add(side.scale(140F * power)).add(0, 120F * power, 0);
        // up rises to 1 between 10 ticks before the break and 4 ticks after the hit. Between 10
        // ticks before and 30 ticks after impact it drops to 0.55, so the camera settles partway
        // back down.
        float up = smooth(ramp(time, brk - 10, hit + 4))
                * (1 - 0.45F * smooth(ramp(time, impact - 10, impact + 30)));
        Vec3 pos = clearOfGround(Sky.lerp(a, b, up), 8);
        // follow the emerging planet until impact, then the ground at the target
        Vec3 look = time < impact
                ? Sky.lerp(Sky.emerged(rift, centre(time), PlanetLayouts.emerge(time)),
                        target.add(0, 20, 0), 0.3)
                : target.add(0, 20, 0);
        return CameraShot.look(pos, look, blend);
    }

    @Override
    public void render(Draw d, float time) {
        // t counts from impact and th from the ring hit. Both are negative before their event,
        // which is what the t < 0 and th >= 0 checks below rely on.
        float t = time - impact;
        float th = time - hit;

        // darken the sky while the rift is open, clearing after impact
        Toon.sky(d, 0x2A2440, 0.3F * smooth(ramp(time, 10, 60))
                * (1 - smooth(ramp(t, 40, 120))));
        Sky.planetRift(d, rift, r * PlanetLayouts.SATURN_RIFT, time);
        Vec3 c = centre(time);
        float e = (float) PlanetLayouts.emerge(time);
        Vec3 cd = Sky.emerged(rift, c, e);

        // ---------- SOLID: planet, falling ring debris, rubble ----------
        d.begin(Draw.Mode.SOLID, true);
        // The globe is drawn once it starts emerging and until 10 ticks after impact.
        if (t < 10 && e > 0.005F) {
            // After impact the globe sinks by 0.6 r over ten ticks while being squashed to half
            // scale.
            Vec3 at = t < 0 ? c : c.add(0, -r * 0.6 * ramp(t, 0, 10), 0);
            // scaled from the rift while emerging, then squashed as it sinks after impact
            d.pushScale(t < 0 ? rift : at, t < 0 ? e : 1 - 0.5 * ramp(t, 0, 10));
            Planets.globe(d, 5, at, r, pole, time * 0.006, Planets.sun(d, at, side), time,
                    Planets.detail(d, at, r));
            d.popScale();
        }
        if (time >= brk && time < hit) {
            double rh = PlanetLayouts.saturnRingHeight(impact, time, power);
            double rr = PlanetLayouts.saturnRingRadius(impact, time, power);
            // A fresh generator with a fixed seed places the same 170 pieces every frame. Only
            // time spins them at 0.03 rad per tick and tumbles them.
            Random rnd = new Random(seed + 2);
            for (int i = 0; i < 170; i++) {
                double a = rnd.nextDouble() * Math.PI * 2 + time * 0.03;
                double w = (rnd.nextDouble() - 0.5) * 0.5 * r;
                Vec3 p = target.add(Math.cos(a) * (rr + w), rh + (rnd.nextDouble() - 0.5) * 2,
                        Math.sin(a) * (rr + w));
                double sz = power * (0.6 + 1.6 * rnd.nextDouble());
                Vec3 n = new Vec3(Math.cos(time * 0.2 + i), Math.sin(time * 0.15 + i * 2),
                        Math.sin(time * 0.25 + i)).normalize();
                Vec3[] uv = Draw.basis(n);
                // Every fourth piece is rock and the rest are ice, and each edge is capped at 1.5.
                BlockDebris.cube(i % 4 == 3 ? blocks(BlockDebris.Kind.ROCK).pick(i)
                                : blocks(BlockDebris.Kind.ICE).pick(i),
                        p, uv[0].scale(Math.min(1.5, sz)), uv[1].scale(Math.min(1.5, sz)),
                        n.scale(Math.min(1.5, sz)), light);
            }
        }
        for (int i = 0; i < PlanetLayouts.SATURN_CUTS; i++) {
            Sky.rubble(d, cut(i), th, 50, 7, 26 * power, 0.8 * power,
                    blocks(BlockDebris.Kind.ICE), light, seed + 20 + i);
        }
        Sky.rubble(d, target, t, 96, 70, 210 * power, 2.6 * power, earth(), light, seed);
        d.end();

        // ---------- ALPHA: the rings ----------
        d.begin(Draw.Mode.ALPHA, true);
        if (time < brk && e > 0.005F) {
            d.pushScale(rift, e);
            Planets.saturnRings(d, c, pole, r, light, 1);
            d.popScale();
        } else if (time >= brk && time < hit) {
            double rh = PlanetLayouts.saturnRingHeight(impact, time, power);
            double rr = PlanetLayouts.saturnRingRadius(impact, time, power);
            float f = ramp(time, brk, hit);
            // During the fall the rings tip from the planet's axis to level by the halfway point,
            // reach ring height a third of the way through, and fade to 70% alpha.
            Vec3 tilt = Sky.lerp(pole, Draw.UP, smooth(f * 2)).normalize();
            double mid = 1.755;
            Planets.saturnRings(d, Sky.lerp(c, target.add(0, rh, 0), smooth(f * 3)),
                    tilt, rr / mid, light, 1 - 0.3F * f);
        }
        d.end();

        // ---------- shadows ----------
        if (time < hit) {
            // The shadow darkens from tick 90 up to the hit, scaled by emergence, then holds at a
            // fixed strength until impact.
            d.shadow(target, r * 1.6, 0.4F * ramp(time, 90, hit) * e);
        }
        if (time >= hit && time < impact) d.shadow(target, r * 1.2, 0.5F);

        // ---------- ash bursts at the cuts and the impact plume ----------
        for (int i = 0; i < PlanetLayouts.SATURN_CUTS; i += 2) {
            // Bursts go at every second cut, delayed i % 4 ticks, giving 0, 2, 0, 2 and so on.
            Toon.burst(d, cut(i), th - (i % 4), 50, 9 * power, 8, Toon.ASH, light, seed + 60 + i);
        }
        Toon.plume(d, target, t, 200, 60 * power, GOLD_RAMP, GOLD_RAMP, 0.8, light, seed + 5);

        // ---------- ADD ----------
        d.begin(Draw.Mode.ADD, true);
        // pulsing target markers and the glow of the emerging planet
        if (time < hit) {
            // pulse swings 0..1, so the marker alphas swing between 0.2 and 0.5.
            float pulse = 0.5F + 0.5F * (float) Math.sin(time * 0.5);
            // Marker radius.
            double cr = PlanetLayouts.SATURN_CUT * power;
            d.disc(target.add(0, 0.5, 0), Draw.UP, cr - 1, cr + 1, 0xCFE8FF,
                    0.2F + 0.3F * pulse, 0.2F + 0.3F * pulse);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 46F * power, 47F * power,
                    type.color, 0, 0.3F + 0.4F * pulse);
            d.glow(cd, r * e * 1.2, 0xFFF0C8, 0.12F * e);
            Sky.riftSpill(d, rift, r * PlanetLayouts.SATURN_RIFT, e, 0xB45CFF);
        }
        // flash as the rings break away
        if (time >= brk && time < brk + 10) {
            // The break flash fades linearly over 10 ticks.
            d.glow(c, r * 3, 0xE8F4FF, 0.6F * (1 - (time - brk) / 10));
        }
        // the rings hitting the ground: a bright ring, a fading wall and blasts at each cut
        if (th >= 0) {
            double cr = PlanetLayouts.SATURN_CUT * power;
            // The ground glow stays full for 10 ticks after the hit and is gone by tick 110.
            float glow = 1 - ramp(th, 10, 110);
            d.disc(target.add(0, 0.6, 0), Draw.UP, cr - 4 * power, cr + 4 * power, 0xBFE8FF,
                    0.8F * glow, 0.8F * glow);
            d.disc(target.add(0, 0.7, 0), Draw.UP, cr - 1.5 * power, cr + 1.5 * power, 0xFFFFFF,
                    glow, glow);
            // The wall rises to 30 * power over 20 ticks while fading out within 50.
            d.tube(target.add(0, 0.5, 0), target.add(0, 30F * power * ramp(th, 0, 20), 0),
                    cr, cr * 1.02, 72, 0xDDEEFF, 0.5F * (1 - ramp(th, 0, 50)), 0);

            shockwave(d, target, th, 40, cr * 1.6, 0xE8F4FF);
            for (int i = 0; i < PlanetLayouts.SATURN_CUTS; i++) {
                // Cut blasts are staggered by i % 3 ticks.
                fireball(d, cut(i), th - (i % 3), 18, 12 * power, 0xCFEFFF);
                shockwave(d, cut(i), th - (i % 3), 22, 22 * power, 0xFFFFFF);
            }
        }
        // the planet's impact: fireballs, shock rings and a glowing ground disc
        if (t >= 0) {
            Vec3 low = target.add(0, 12F * power, 0);
            // Layered delays spread the impact out: fireballs at 0 and 6 ticks, shockwaves at 0, 8
            // and 14, and a ground disc that fades from 60 to 150.
            fireball(d, low, t, 66, 165 * power, 0xFFD890);
            fireball(d, low, t, 40, 100 * power, 0xFFFFFF);
            fireball(d, target, t - 6, 72, 130 * power, type.color);

            shockwave(d, target, t, 60, 330 * power, 0xFFFFFF);
            shockwave(d, target, t - 8, 68, 280 * power, 0xFFD890);
            shockwave(d, target, t - 14, 30, 92 * power, 0xBFE8FF);
            d.disc(target.add(0, 0.6, 0), Draw.UP, 0, 52 * power, 0xFFB050,
                    0.55F * (1 - ramp(t, 60, 150)), 0);
        }
        d.end();
    }
}
