/*
 * Plays a planet-strike effect. A planet emerges from a rift, its two moons hit the ground at the
 * ticks in PlanetLayouts.MARS_MOON_HIT, and then the planet lands at the weapon type's impact
 * tick, after which a dust ring rolls outward. onTick fires one-off flashes and shakes on exact
 * integer ages. caption, camera and render depend only on a float time t and recompute positions
 * from PlanetLayouts on each call. The only mutable state is the moonSpots cache. render wraps
 * every batch in d.begin/d.end and every pushScale in a matching popScale.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.PlanetLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Marsfall: Mars emerges from a rift with two moons that strike first, then the
 * planet itself hits and a dust storm spreads over the field.
 */
public class MarsfallFx extends StrikeFx {

    private static final int[] RUST = {0xB4542C, 0x9A4424, 0x7E3820, 0xC8683A};
    /**
     * storm() reads DUST_RAMP at 1+tone, 3+tone and 4+tone, with tone either 0 or 1, so the array
     * needs at least six entries.
     */
    private static final int[] DUST_RAMP = {0x4A1E12, 0x6E2C18, 0x96401E, 0xB85A2C, 0xD27A44, 0xE8A070};
    /** tick the camera cuts from the wide shot to the near shot */
    private static final int CUT = 64 + 52;

    /**
     * Every post-impact timer is measured as u = t - impact, so u is negative before contact.
     */
    private final int impact;
    /**
     * Planet radius scales linearly with power: 56 at power 1, 112 at power 2.
     */
    private final double r;
    private final Vec3 dh, side, light, pole;
    private final Vec3 rift;
    private final Vec3[] moonSpots = new Vec3[2];

    public MarsfallFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.MARSFALL, target, dir, seed, power, caster);
        impact = type.impactTick;
        dh = dirH();
        // (x,0,z) becomes (-z,0,x), a quarter turn about the vertical that keeps the length; for
        // example, dh=(1,0,0) gives side=(0,0,1).
        side = new Vec3(-dh.z, 0.0, dh.x);
        light = keyLight();
        r = 56.0 * power;
        rift = PlanetLayouts.marsRift(target, dh, power);
        // The globe's spin axis is up, tipped back against dh and slightly against side, and
        // normalized to unit length.
        pole = Draw.UP.add(dh.scale(-0.55)).add(side.scale(-0.2)).normalize();
    }

    /**
     * i must be 0 or 1. The hit point's height is sampled with ground() only on first use, so
     * later frames reuse the same point.
     */
    private Vec3 moonSpot(int i) {
        if (moonSpots[i] == null) {
            Vec3 xz = PlanetLayouts.marsMoonHit(target, dh, seed, i, power);
            moonSpots[i] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return moonSpots[i];
    }

    private Vec3 centre(float t) {
        return PlanetLayouts.marsCentre(target, dh, impact, t, power);
    }

    @Override
    protected void onTick(int age) {
        // The build-up shake runs every fifth age from 61 up to impact-1, with strength 0.6 plus
        // 3.4 times the ramp, so it grows toward 4.0 near contact.
        if (age > 60 && age < impact && age % 5 == 0) {
            FxManager.shake(0.6f + 3.4f * ramp(age, 60f, impact), target);
        }
        for (int i = 0; i < 2; i++) {
            // The match is an exact equality, so each moon's flash and shake fire once, on the age
            // equal to its hit tick.
            if (age == PlanetLayouts.MARS_MOON_HIT[i]) {
                FxManager.flash(0.4f, 0xFFB080, moonSpot(i));
                FxManager.shake(5f, moonSpot(i));
            }
        }
        if (age == impact) {
            FxManager.flash(1f, 0xFFE0C8, target);
            FxManager.shake(13f, target);
        }
        // The afterglow lasts seven ticks and fades linearly: 0.8*(7/8)=0.7 at impact+1, down to
        // 0.1 at impact+7.
        if (age > impact && age < impact + 8) {
            FxManager.flash(0.8f * (1f - (age - impact) / 8f), 0xFF8A50, target);
        }
        // The aftershake falls from 6 toward 1 as the ramp over the 110 ticks after impact rises.
        if (age > impact && age < impact + 110 && age % 5 == 0) {
            FxManager.shake(1f + 5f * (1f - ramp(age, impact, impact + 110)), target);
        }
    }

    @Override
    public String caption(float t) {
        // The checks run in order, so each caption covers the interval from the previous threshold
        // up to its own.
        if (t < 40) return "caption.astralordnance.rift_opening";
        if (t < 100) return "caption.astralordnance.arriving";
        if (t < impact) return "caption.astralordnance.inbound";
        if (t < impact + 30) return "caption.astralordnance.impact";
        return "caption.astralordnance.spreading";
    }

    /** the planet's drawn centre, pulled toward the rift while it emerges */
    private Vec3 drawn(float t) {
        // Used only by the near camera shot, so the camera follows where the planet is drawn
        // rather than its layout centre.
        return Sky.emerged(rift, centre(t), PlanetLayouts.emerge(t));
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 6) return null;
        float blend = filmBlend(t, 6, 14, 15);
        // watch is both the near-shot eye and the start of the rise, so moving it shifts both
        // shots.
        Vec3 watch = target.add(dh.scale(-140.0f * power)).add(side.scale(65.0f * power)).add(0, 10, 0);
        // CUT is 116, so the wide shot lasts from t=6 to t=116.
        if (t < CUT) {
            // ground: watch Mars open the sky
            Vec3 open = target.add(dh.scale(-240.0f * power)).add(side.scale(90.0f * power)).add(0, 10, 0);
            // The wide shot aims at a point 38% of the way from the target toward the rift.
            return CameraShot.look(clearOfGround(open, 8.0), Sky.lerp(target, rift, 0.38), blend);
        }
        if (t < impact + 6) {
            // near: the planet holds the frame as it emerges into view
            return CameraShot.look(clearOfGround(watch, 8.0),
                    Sky.lerp(drawn(t), target.add(0, 20, 0), 0.3), blend);
        }
        // rise: pull back and up over the crater
        float u = smooth(ramp(t, impact + 6, impact + 70));
        // Unlike watch, these offsets ignore power. The eye moves from watch to top over ticks
        // impact+6 to impact+70, while the aim drops from 20 to 10 blocks above the target.
        Vec3 top = target.add(dh.scale(-300)).add(side.scale(190)).add(0, 190, 0);
        return CameraShot.look(clearOfGround(Sky.lerp(watch, top, u), 8.0),
                target.add(0, 20 - 10 * u, 0), blend);
    }

    @Override
    public void render(Draw d, float t) {
        float u = t - impact;

        // Two dimming terms: up to 0.25 builds before impact, and another 0.35 starts at contact
        // and fades away between u=120 and u=170; together they reach at most 0.6.
        float dim = 0.25f * smooth(ramp(t, 20, impact)) + 0.35f * smooth(ramp(u, 0, 30))
                * (1f - smooth(ramp(u, 120, 170)));
        Toon.sky(d, u < 0 ? 0xC88A5A : 0xB0502A, dim);

        Sky.planetRift(d, rift, r * 2.1, t);

        // the planet, scaled out of the rift as it emerges
        Vec3 c = centre(t);
        float em = (float) PlanetLayouts.emerge(t);
        Vec3 cd = Sky.emerged(rift, c, em);
        double rd = r * em;
        d.begin(Draw.Mode.SOLID, true);
        // The planet is hidden until the emerge factor passes 0.005 and is dropped 10 ticks after
        // contact.
        if (u < 10f && em > 0.005f) {
            // after contact the planet sinks and shrinks into the crater
            Vec3 at = u < 0 ? c : c.add(0, -r * 0.7 * ramp(u, 0, 10), 0);
            // Before contact, the globe scales about the rift by em, so it grows out of the rift.
            // Afterwards it scales about the sinking point, shrinking from 1 to 0.6 over 10 ticks
            // while sinking by up to 0.7r.
            d.pushScale(u < 0 ? rift : at, u < 0 ? em : 1.0 - 0.4 * ramp(u, 0, 10));
            Planets.globe(d, 3, at, r, pole, t * 0.003 + 1.2,
                    Planets.sun(d, cd, side), t, Planets.detail(d, cd, rd));
            d.popScale();
        }
        // the two moons, until they hit
        for (int i = 0; i < 2; i++) {
            // A moon stops being drawn from its hit tick onward. While drawn, it is scaled about
            // the rift like the planet.
            if (t >= PlanetLayouts.MARS_MOON_HIT[i] || em < 0.005f) continue;
            Vec3 p = PlanetLayouts.marsMoon(target, dh, seed, i, t, power);
            double mr = PlanetLayouts.MARS_MOON_RADIUS[i] * power;
            d.pushScale(rift, em);
            Planets.body(d, "asteroid", p, mr * 1.7,
                    new Vec3(Math.cos(t * 0.09 + i), 0.2, Math.sin(t * 0.09 + i)),
                    new Vec3(-Math.sin(t * 0.07), 1.0, Math.cos(t * 0.07)), light);
            d.popScale();
        }

        // Each rubble, plume and burst pass uses its own seed offset (seed, seed+1, seed+7+i,
        // seed+3, seed+11+i), so the passes do not repeat the same random layout.
        Sky.rubble(d, target, u, 100f, 80, 200f * power, 2.6 * power,
                earth(), light, seed);
        Sky.rubble(d, target, u - 4, 80f, 50, 130f * power, 1.6 * power,
                blocks(BlockDebris.Kind.MARS), light, seed + 1);
        for (int i = 0; i < 2; i++) {
            Sky.rubble(d, moonSpot(i), t - PlanetLayouts.MARS_MOON_HIT[i], 50f, 20, 40f * power,
                    0.9 * power, earth(), light, seed + 7 + i);
        }
        d.end();

        if (u < 0) {
            // Before contact, the shadow widens from 0.42r to 1.4r and its opacity rises from 0.15
            // to 0.6, both scaled by em.
            d.shadow(target, r * 1.4 * (0.3 + 0.7 * ramp(t, 90f, impact)),
                    (0.15f + 0.45f * ramp(t, 90f, impact)) * em);
        }

        Toon.plume(d, target, u, 220f, 88f * power, DUST_RAMP, DUST_RAMP, 1.0, light, seed + 3);
        // Above power 2, the storm is drawn under Quality.heavy with 2/power floored at 0.4; power
        // 4 gives 0.5, and power 10 gives 0.4.
        if (power > 2.0f) {
            Quality.heavy(Math.max(0.4, 2.0f / power), Math.max(0.4, 2.0f / power));
        }
        // The finally block restores Quality.light() even if storm throws, so the heavier setting
        // does not carry over to later drawing.
        try {
            storm(d, u);
        } finally {
            Quality.light();
        }
        for (int i = 0; i < 2; i++) {
            Toon.burst(d, moonSpot(i), t - PlanetLayouts.MARS_MOON_HIT[i], 60f,
                    14f * power, 14, Toon.DUST, light, seed + 11 + i);
        }

        d.begin(Draw.Mode.ADD, true);
        if (u < 0) {
            Sky.riftSpill(d, rift, r * 2.1, em, 0xB45CFF);

            // out points from the planet centre toward the rift. The flame glow sits 0.7r on the
            // opposite side, and the trail starts 0.6r toward the rift and runs along out.
            Vec3 out = rift.subtract(c).normalize();
            // Heat builds from tick 120 to ten ticks before impact and is scaled by em.
            float heat = smooth(ramp(t, 120, impact - 10)) * em;
            Vec3 flame = c.subtract(out.scale(r * 0.7));
            d.glow(flame, r * 1.5, 0xFF7A30, 0.25f * heat);
            Sky.trail(d, c.add(out.scale(r * 0.6)), out, r * 0.8, r * 5.0 * heat, 0xFF8A40, 0.45f * heat);
            d.glow(cd, rd * 1.2, 0xFF9A70, 0.10f * em);
            for (int i = 0; i < 2; i++) {
                if (t >= PlanetLayouts.MARS_MOON_HIT[i]) continue;
                Vec3 p = PlanetLayouts.marsMoon(target, dh, seed, i, t, power);
                // back is the current position minus the position one tick later, so it points
                // back along the path and the trail streams behind the moon.
                Vec3 back = p.subtract(PlanetLayouts.marsMoon(target, dh, seed, i, t + 1, power));
                float burn = ramp(t, 100, 150) * em;
                Sky.trail(d, p, back, PlanetLayouts.MARS_MOON_RADIUS[i] * power,
                        50.0f * power * burn, 0xFF9A50, burn);
            }

            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 56.0f * power, 57.0f * power, type.color, 0.0f, 0.3f + 0.4f * pulse);
            // Squaring heat keeps this ground glow faint until late in the approach.
            d.disc(target.add(0, 0.6, 0), Draw.UP, 0.0, r * 1.5, 0xFF7A30, 0.30f * heat * heat, 0.0f);
        }
        for (int i = 0; i < 2; i++) {
            // r2 is the time since that moon's hit and is negative before it. It is passed every
            // frame, like the offsets given to the rubble and burst calls.
            float r2 = t - PlanetLayouts.MARS_MOON_HIT[i];
            fireball(d, moonSpot(i), r2, 26f, 26f * power, 0xFF9A50);
            shockwave(d, moonSpot(i), r2, 30f, 56.0f * power, 0xFFD0A0);
        }
        if (u >= 0) {
            Vec3 hi = target.add(0, 12f * power, 0);
            fireball(d, hi, u, 66f, 175f * power, 0xFF8A40);
            fireball(d, hi, u, 40f, 100f * power, 0xFFFFFF);
            // The later fireball and the second shockwave start 6 and 8 ticks after contact, so
            // the blast layers in stages.
            fireball(d, target, u - 6, 76f, 140f * power, 0xD8502A);
            shockwave(d, target, u, 56f, 370f * power, 0xFFFFFF);
            shockwave(d, target, u - 8, 66f, 320f * power, 0xFF8A50);
            // The scorch disc starts at 0.6 opacity and fades out between u=60 and u=160.
            d.disc(target.add(0, 0.6, 0), Draw.UP, 0.0, 56.0f * power, 0xFF5A20,
                    0.6f * (1f - ramp(u, 60, 160)), 0.0f);
        }
        d.end();
    }

    /** A ring of dust puffs rolling outward over the field after impact. */
    private void storm(Draw d, float u) {
        // The storm exists only from contact until 230 ticks after.
        if (u < 0 || u > 230) return;
        float grow = ramp(u, 0, 110);
        // Coverage eases out as 1-(1-grow)^2: with power 1 it is 30 at grow 0, 150 at grow 0.5 and
        // 190 at grow 1.
        double cover = 30.0f * power + 160.0 * power * (1f - (1f - grow) * (1f - grow));
        double fade = 1f - smooth(ramp(u, 150, 230));
        // The seed is fixed, so every frame replays the same 380 draws in the same order and each
        // puff keeps its angle and size. All five nextDouble calls happen before the size check,
        // so skipping a small puff never shifts the puffs after it.
        Random rnd = new Random(seed * 31 + 5);

        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < 380; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double reach = rnd.nextDouble();                 // 0 at the front, 1 trailing inward
            double rise = rnd.nextDouble();

            // Front puffs (reach 0) sit at the full cover radius; fully trailing ones (reach 1)
            // sit at 45% of it.
            double base = cover * (1.0 - 0.55 * reach * reach);
            // Example at power 1 with the size draw at 0.5, reach 0, and fade and grow both 1:
            // 9+5.5 = 14.5. Reach 1 halves that to 7.25.
            double size = power * (9.0 + 11.0 * rnd.nextDouble()) * (1.0 - 0.5 * reach) * fade * (0.6 + 0.4 * grow);
            double roll = u * 0.08 + rnd.nextDouble() * 6;
            // Sizes below 0.3 mostly occur as fade nears zero at the end of the storm.
            if (size < 0.3) {
                continue;
            }

            if (Quality.keep(i)) {
                // fewer, bigger pieces keep the coverage when thinned
                size *= Quality.pieceScale();
                // the storm rolling over the edge
                Vec3 p = target.add(new Vec3(Math.cos(a), 0, Math.sin(a))
                        .scale(base + Math.cos(roll) * size * 0.5))
                        .add(0, size * (0.4 + 1.6 * rise * (1.0 - reach))
                                + Math.sin(roll) * size * 0.3, 0);
                // Clamps the puff so its centre stays at least 0.3*size above the sampled ground.
                p = new Vec3(p.x, Math.max(p.y, ground(p.x, p.z, target.y) + size * 0.3), p.z);
                // higher puffs take lighter tones
                int tone = rise > 0.6 ? 1 : 0;
                Toon.puff(d, p, size, DUST_RAMP[1 + tone], DUST_RAMP[3 + tone], DUST_RAMP[4 + tone], light);
            }
        }
        d.end();
    }
}
