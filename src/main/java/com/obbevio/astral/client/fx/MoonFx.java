package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.SpaceFilm;
import com.obbevio.astral.client.StrikeFx;
import com.obbevio.astral.strike.Strikes;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * <b>Black Moon</b>.
 *
 * <p>After a short rise from the battlefield, the cinematic cuts to a {@link SpaceFilm}
 * scene: a station descends, parks, charges and fires its beam at the planet. Back on
 * the battlefield the station hangs overhead and its beam strikes the target.
 */
public class MoonFx extends StrikeFx {

    /**
     * Frame at which the rise ends and the cinematic cuts to the space film; the camera, captions
     * and render switch on it.
     */
    private static final int RISE_END = 30;
    /**
     * Frame at which the film station fires, and also the end of the film charge ramp.
     */
    private static final int FIRE = 140;
    /** End of the space film. */
    private static final int FILM_END = FIRE + 32;
    /** The station arrives over the battlefield. */
    private static final int ARRIVE = RISE_END + 80;
    /** Key light for the station in the world view. */
    private static final Vec3 LIGHT = new Vec3(0.35, 0.80, 0.45).normalize();
    /** Station radius in the world and in the film. */
    private static final double SKY_RADIUS = 110;
    /**
     * Film-scale station radius; the film shots also use it as the distance along the aim that the
     * close shot looks at.
     */
    private static final double FILM_RADIUS = 26;

    private final double r;
    private final int impact;
    /** Film anchor, the parked station, and where the film beam hits the planet. */
    private final Vec3 anchor, parked, filmHit;

    public MoonFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.BLACK_MOON, target, dir, seed, power, caster);
        // Radius of the target ring and the base size of the impact glow, fireballs and
        // shockwaves; power 1 gives 58.
        this.r = 58 * power;
        this.impact = type.impactTick;
        this.anchor = SpaceFilm.anchor(target);
        // Where the station parks in the film.
        this.parked = anchor.add(78, 6, -34);
        Vec3 pc = SpaceFilm.planetCenter(anchor);
        // The film beam lands 95 units from the planet centre, on the line towards the parked
        // station, so it hits the side facing the station.
        this.filmHit = pc.add(parked.subtract(pc).normalize().scale(95));
    }

    @Override
    protected void onTick(int age) {
        // Two white flashes hide the cuts into the film and back out of it; they run only in the
        // cinematic view.
        if (cinematic && (age == RISE_END || age == FILM_END - 2)) {
            FxManager.flash(1f, 0xFFFFFF, null);
        }
        if (age == RISE_END + 4)
            filmSound(SoundEvents.WITHER_SPAWN, 0.5f, 1f);
        if (age == RISE_END + 60)
            filmSound(SoundEvents.BEACON_ACTIVATE, 0.5f, 1f);
        // The film charge runs from six frames after the beacon sound up to the shot.
        filmCharge(age, RISE_END + 66, FIRE);
        if (age == FIRE) {
            filmShot();
            filmSound(SoundEvents.ENDER_DRAGON_GROWL, 0.5f, 1f);
        }
        // With FIRE at 140 and FILM_END at 172, this booms on frames 144, 152, 160 and 168.
        if (age > FIRE && age < FILM_END && age % 8 == 0)
            filmSound(SoundEvents.WARDEN_SONIC_BOOM, 0.5f, 0.6f);
        if (age == ARRIVE)
            FxManager.shake(1.5f, target);

        if (age == impact) {
            FxManager.flash(1f, 0xFFD0D8, target);
            FxManager.shake(6.0f, target);
        }
        // After impact, a lighter shake every fourth frame for 70 frames, the same span in which
        // the world beam stays at full charge.
        if (age > impact && age < impact + 70 && age % 4 == 0)
            FxManager.shake(2.0f, target);
    }

    @Override
    public String caption(float time) {
        if (time < RISE_END) return "caption.astralordnance.locked";
        // The hard-coded 100 sits between the film's descent and the charge, so it does not follow
        // a change to ARRIVE or FIRE.
        if (time < 100) return "caption.astralordnance.arriving";
        if (time < FIRE) return "caption.astralordnance.charging";
        if (time < impact) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    /** The descent: a cubic ease, so the station slows as it settles in. */
    private Vec3 filmStation(float s) {
        // Over film frames 5 to 65 the offset goes from its full value to zero; at f = 0.5 only
        // 1/8 of it remains.
        float f = ramp(s, 5, 65);
        double left = Math.pow(1 - f, 3);
        return parked.add(300 * left, 70 * left, -260 * left);
    }

    @Override
    public CameraShot camera(float time) {
        if (time < RISE_END) {
            // The wide send-off, pulling back and up as the rise completes.
            float f = smooth(time / RISE_END);
            // The camera starts at the caster's eye and pulls back 10 and up 30 by the end of the
            // rise.
            Vec3 pos = eye().add(dirH().scale(-10 * f)).add(0, 30 * f, 0);
            return CameraShot.look(pos, target, smooth(ramp(time, 0, 12)));
        }
        if (time < FILM_END) {
            float s = time - RISE_END;
            // The film descent ends at film frame 65, so this still shot holds until just after
            // the station parks.
            if (s < 70) {
                // A near-still shot of the descent.
                Vec3 pos = anchor.add(-46, 26 + s * 0.05, 74);
                return CameraShot.look(pos, anchor.add(34, -14, -14), 1f);
            }
            // Beside the station: a slow push along its aim, then a wide shot of the beam.
            Vec3 aim = filmHit.subtract(parked).normalize();
            if (s < 108) {
                Vec3 side = Layouts.side(new Vec3(aim.x, 0, aim.z).normalize());
                // Over film frames 70 to 108 the camera moves from 60 to about 52.4 along the aim.
                Vec3 pos = parked.add(aim.scale(60 - (s - 70) * 0.2))
                        .add(side.scale(24)).add(0, 20, 0);
                return CameraShot.look(pos, parked.add(aim.scale(FILM_RADIUS)), 1f);
            }
            Vec3 pos = anchor.add(-64, 44, 96);
            // The wide shot looks at a point 60 percent of the way from the station to the hit.
            return CameraShot.look(pos, parked.add(filmHit.subtract(parked).scale(0.6)), 1f);
        }
        // Back on the battlefield.
        Vec3 dh = dirH();
        Vec3 station = Strikes.BlackMoon.station(target, dh);
        Vec3 pos = clearOfGround(target.add(dh.scale(150)).add(Layouts.side(dh).scale(70))
                .add(0, 34, 0), 8);
        // Before impact the view is held low, at 30 percent of the way towards the station; after
        // impact it drops to 12 percent so the blast fills the frame.
        Vec3 at = target.add(station.subtract(target).scale(time < impact ? 0.3 : 0.12));
        // The blend back to the player's own view happens over the last 15 frames of the film.
        return CameraShot.look(pos, at, 1f - smooth(ramp(time, filmEnd() - 15, filmEnd())));
    }

    @Override
    public void render(Draw d, float time) {
        // Outside the cinematic the world view is always drawn, even during the film window.
        if (cinematic && time >= RISE_END && time < FILM_END) {
            film(d, time);
        } else {
            world(d, time);
        }
    }

    /** The station over the battlefield, its beam and the impact. */
    private void world(Draw d, float time) {
        int c = type.color;
        Vec3 station = Strikes.BlackMoon.station(target, dirH());
        Vec3 aim = target.subtract(station).normalize();
        // The station fades in on arrival and out before the end.
        float present = smooth(ramp(time, 110, 124))
                * (1f - smooth(ramp(time, type.endTick - 25, type.endTick - 5)));
        float charge = ramp(time, 120, impact);
        double sr = SKY_RADIUS * present;
        // After the beam life ends, the station idles at a fixed charge of 0.2 rather than staying
        // fully charged.
        if (present > 0.01f)
            SpaceFilm.station(d, station, sr, aim, time < impact + 70 ? charge : 0.2f,
                    time, LIGHT, c);

        // Sky beams and rings render additively on top of the world.
        Vec3 eye = SpaceFilm.stationEye(station, sr, aim);
        d.begin(Draw.Mode.ADD, true);
        // A white flash as the station arrives.
        float pop = 1f - ramp(time, 110, 135);
        if (time >= 110 && pop > 0)
            d.glow(station, 385 * (1 - pop * 0.5), 0xFFFFFF, pop);
        if (time < impact) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            // Target ring and guide beam.
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 0.8, r, c, 0f, 0.3f + 0.5f * pulse);
            // The guide beam runs from the station only once it is more than half visible; before
            // that, a vertical tube marks the target.
            if (present > 0.5f) {
                d.tube(eye, target, 0.5, 0.25, 6, c, 0.7f * pulse, 0.7f * pulse);
            } else {
                d.tube(target, target.add(0, 300, 0), 0.25, 0.25, 6, c, 0.6f * pulse, 0f);
            }
        } else {
            float t = time - impact;
            float life = 1f - ramp(t, 70, 95);
            if (life > 0) {
                // The beam width pulses by ±8 percent; power 1 gives about 14.4 at full life.
                double br = 14.4 * power * (0.92 + 0.08 * Math.sin(time * 1.9)) * life;
                d.beam(eye, target.add(aim.scale(600)), br, c, 1f);
                d.glow(target, r * 1.6 * life, c, 0.7f);
                for (int i = 0; i < 5; i++) {
                    double a = time * 0.45 + i * Math.PI * 2 / 5;
                    Vec3 p0 = target.add(Math.cos(a) * br * 1.4, 0, Math.sin(a) * br * 1.4);
                    d.bolt(p0, target.add(eye.subtract(target).normalize().scale(140)), 12, 3.0,
                            0.3, c, 0.8f * life, seed + (long) (time / 2) * 29 + i);
                }
            }
            // The impact blast.
            fireball(d, target, t, 50, r * 2.2, c);
            fireball(d, target, t, 34, r * 1.2, 0xFFFFFF);
            shockwave(d, target, t, 55, r * 6.0, c);
            // Later shockwaves are delayed by passing a shifted time; a negative time presumably
            // leaves them undrawn until it arrives.
            shockwave(d, target, t - 9, 55, r * 5.0, 0xFFFFFF);
            shockwave(d, target, t - 20, 60, r * 7.0, c);
            // Dust rises over the first 10 frames after impact and fades between frames 40 and
            // 110.
            float dust = 0.3f * ramp(t, 0, 10) * (1 - ramp(t, 40, 110));
            if (dust > 0)
                d.tube(target, target.add(0, 50 + t * 1.5, 0), r * 0.8, r * (1.2 + t * 0.012),
                        32, 0xFF9090, dust, 0f);
        }
        d.end();
    }

    private void film(Draw d, float time) {
        float s = time - RISE_END;
        int c = type.color;
        SpaceFilm.backdrop(d, seed, time);
        SpaceFilm.planet(d, anchor, time);
        Vec3 station = filmStation(s);
        Vec3 aim = filmHit.subtract(station).normalize();
        // The station in the film starts charging 44 frames before firing.
        float charge = ramp(time, FIRE - 44, FIRE);
        SpaceFilm.station(d, station, FILM_RADIUS, aim, charge, time, SpaceFilm.SUN, c);

        if (time >= FIRE) {
            Vec3 eye = SpaceFilm.stationEye(station, FILM_RADIUS, aim);
            float grow = ramp(time, FIRE, FIRE + 6);
            d.begin(Draw.Mode.ADD, true);
            // The film beam extends to the hit over its first 6 frames.
            d.beam(eye, eye.add(filmHit.subtract(eye).scale(grow)), 2.6, c, 1f);
            float after = time - FIRE;
            // The hit spreads across the planet's surface.
            d.glow(filmHit, 6 + after * 1.4, c, grow);
            d.glow(filmHit, 3 + after * 0.6, 0xFFFFFF, grow);
            d.disc(filmHit, filmHit.subtract(SpaceFilm.planetCenter(anchor)).normalize(),
                    after * 1.1, after * 1.4 + 1.0, c, 0f, 0.8f * grow);
            d.end();
        }
    }
}
