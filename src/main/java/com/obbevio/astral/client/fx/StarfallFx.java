/*
 * Drives the STARFALL strike over time: onTick fires one-off flashes, sounds and shakes at fixed
 * ages, while camera, caption and render each pick a phase from the same time value. The phases
 * are a camera rise until tick 30, an off-world film until tick 96, then the fall onto the target
 * and its aftermath from impactTick on. The film is rendered only when cinematic is set; otherwise
 * world keeps drawing through that window. All film-phase positions are offsets from anchor, so
 * filmRock, the camera shots and film share one set of coordinates.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.SpaceFilm;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * STARFALL: a camera sobe, um filme mostra a rocha entrando num portao
 * entre as estrelas, e depois a rocha cai sobre o alvo.
 */
public class StarfallFx extends StrikeFx {

    /**
     * Ticks 0 to 29 are the camera rise; the film runs from here until FILM_END.
     */
    private static final int RISE_END = 30;
    private static final int FILM_END = 96;
    private static final int RIFT = 0xB45CFF;
    /**
     * Fixed, normalized light direction used to shade the falling rock in the world scene.
     */
    private static final Vec3 LIGHT = new Vec3(0.3, 0.85, 0.4).normalize();

    private final double r;
    private final int impact;
    private final Vec3 anchor;

    public StarfallFx(Vec3 target, Vec3 dir, long seed, float power, boolean cinematic) {
        super(WeaponType.STARFALL, target, dir, seed, power, cinematic);
        // Ground ring radius and base size for the impact effects; power 1 gives a ring from 29.2
        // to 30 blocks and an outer fireball of 66.
        this.r = 30.0 * power;
        this.impact = type.impactTick;
        // Origin of the film set; every film position below is an offset from it.
        this.anchor = SpaceFilm.anchor(target);
    }

    @Override
    protected void onTick(int age) {
        // White flashes mark the cut into the film and come again two ticks before it ends.
        if (cinematic && (age == RISE_END || age == FILM_END - 2)) {
            FxManager.flash(1.0f, 0xFFFFFF, null);
        }
        if (age == RISE_END) {
            filmSound(SoundEvents.BEACON_AMBIENT, 0.5f, 1.0f);
        }
        if (age == RISE_END + 14) {
            filmSound(SoundEvents.END_PORTAL_SPAWN, 0.7f, 1.0f);
        }
        // Fires only at ages 60, 70 and 80, the multiples of ten strictly between 50 and 88.
        if (age > RISE_END + 20 && age < RISE_END + 58 && age % 10 == 0) {
            filmSound(SoundEvents.RESPAWN_ANCHOR_CHARGE, 0.5f, 0.6f);
        }
        if (age == FILM_END - 10) {
            filmSound(SoundEvents.ENDER_DRAGON_GROWL, 0.5f, 1.0f);
        }
        if (age == impact) {
            FxManager.flash(1.0f, 0xFFE2C0, target);
            FxManager.shake(5.0f, target);
        }
        // Aftershocks land on ages divisible by 5 in the 39 ticks after impact.
        if (age > impact && age < impact + 40 && age % 5 == 0) {
            FxManager.shake(1.5f, target);
        }
    }

    @Override
    public String caption(float time) {
        if (time < RISE_END) return "caption.astralordnance.locked";
        if (time < FILM_END) return "caption.astralordnance.rift_opening";
        if (time < impact) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    /** Posicao da rocha no set do filme, s ticks depois do inicio do filme. */
    private Vec3 filmRock(float s) {
        // The rock slides toward negative x at 1.2 blocks per tick, starting 70 blocks out; at s =
        // 66, the end of the film, it sits 9.2 blocks on the far side of anchor, past the portal
        // mouth at minus 6.
        return anchor.add(70.0 - s * 1.2, 5.0, 0.0);
    }

    @Override
    public CameraShot camera(float time) {
        if (time < RISE_END) {
            // Over the rise the camera backs off 10 blocks against the horizontal aim and climbs
            // 30, while its blend weight ramps in over the first 12 ticks.
            float p = smooth(time / (float) RISE_END);
            Vec3 from = eye().add(dirH().scale(-10.0f * p)).add(0, 30.0f * p, 0);
            return CameraShot.look(from, target,
                    smooth(ramp(time, 0.0f, 12.0f)));
        }
        if (time < FILM_END) {
            // Os planos do filme.
            float s = time - RISE_END;
            Vec3 rock = filmRock(s);
            // The first 30 film ticks hold one fixed wide shot; after that the camera rides beside
            // the rock and looks at the portal mouth.
            if (s < 30) {
                // O portao se abre -- plano de estabelecimento.
                return CameraShot.look(anchor.add(34, 12, 38), rock, 1.0f);
            }
            // Acompanhando a rocha ate o portao.
            return CameraShot.look(rock.add(24, 7, 11), anchor.add(-6, 4, 0), 1.0f);
        }
        Vec3 dh = dirH();
        // After the film the camera sits 130 blocks to the side, 40 back and 45 up, and is kept at
        // least 8 blocks clear of the ground.
        Vec3 from = clearOfGround(target.add(Layouts.side(dh).scale(130.0)).add(dh.scale(-40.0)).add(0, 45, 0),
                8.0);
        Vec3 rock = Layouts.starfallPos(target, dh, time);
        // Before impact the camera aims at the midpoint between the rock and the target;
        // afterwards it aims 15 blocks above the crater.
        Vec3 lookAt = time < impact
                ? rock.add(target.subtract(rock).scale(0.5))
                : target.add(0, 15, 0);
        // The weight runs from 1 down to 0 over the 15 ticks before filmEnd(), handing the view
        // back.
        float settle = 1.0f - smooth(ramp(time, filmEnd() - 15, filmEnd()));
        return CameraShot.look(from, lookAt, settle);
    }

    @Override
    public void render(Draw d, float time) {
        if (cinematic && time >= RISE_END && time < FILM_END) {
            film(d, time);
            return;
        }
        world(d, time);
    }

    // ---- a queda no mundo ---------------------------------------------------

    private void world(Draw d, float time) {
        int c = type.color;
        Vec3 dh = dirH();
        Vec3 start = Layouts.starfallStart(target, dh);
        // Unit vector from the launch point to the target, used to point the plume behind the
        // rock.
        Vec3 travel = target.subtract(start).normalize();

        // O portal so existe na janela de lancamento.
        float openness = smooth(ramp(time, 80, 100))
                * (1.0f - smooth(ramp(time, 125, 145)));
        d.portal(start, travel, 16.0f * power * openness, time, RIFT);

        // The rock is drawn only from tick 100 until impact.
        boolean flying = time >= 100 && time < impact;
        Vec3 rock = Layouts.starfallPos(target, dh, time);
        double mr = 5.0f * power;
        if (flying) {
            d.begin(Draw.Mode.SOLID, true);
            d.rock(rock, mr, 0x6B5546, LIGHT, 0.40f, 0.22, seed, time * 0.08);
            d.end();
        }

        // The additive glow below is drawn after the solid rock pass has been closed with end.
        d.begin(Draw.Mode.ADD, true);
        // A marca no solo, anel pulsante.
        if (time < impact) {
            float breathe = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 0.8, r, c, 0.0f,
                    0.3f + 0.5f * breathe);
            d.tube(target, target.add(0, 300, 0), 0.25, 0.25, 6, c,
                    0.6f * breathe, 0.0f);
        }
        if (flying) {
            d.sphere(rock, mr * 1.35, 0xFF6A1E, 0.35f);
            d.glow(rock, mr * 4.0, 0xFF8A3C, 0.7f);
            // Pluma atras da queda.
            double len = Math.min(75.0, rock.distanceTo(start));
            // The plume is capped at 75 blocks and at the distance already flown, so it never
            // reaches back past the launch point.
            d.tube(rock, rock.subtract(travel.scale(len)), mr * 1.2, mr * 0.1, 12,
                    c, 0.55f, 0.0f);
            d.tube(rock, rock.subtract(travel.scale(len * 0.6)), mr * 0.7, 0.05, 10,
                    0xFFE2A0, 0.7f, 0.0f);
        }

        if (time >= impact) {
            float t = time - impact;
            fireball(d, target, t, 45.0f, r * 2.2, 0xFF7A2A);
            fireball(d, target, t, 30.0f, r * 1.2, 0xFFFFFF);
            // The later rings get delayed clocks, t minus 10 and t minus 22, so the three waves
            // leave one after another.
            shockwave(d, target, t, 50.0f, r * 6.0, c);
            shockwave(d, target, t - 10.0f, 50.0f, r * 5.0, 0xFFFFFF);
            shockwave(d, target, t - 22.0f, 55.0f, r * 7.0, c);
            // Dust rises in over ten ticks and fades between 30 and 100. Meanwhile the column's
            // top climbs as 40 + 1.4t and its far radius grows by 0.012 r per tick.
            float dustA = 0.35f * ramp(t, 0, 10) * (1.0f - ramp(t, 30, 100));
            if (dustA > 0) {
                d.tube(target, target.add(0, 40.0 + t * 1.4, 0),
                        r * 0.8, r * (1.2 + t * 0.012), 20, 0xFFB070, dustA, 0.0f);
            }
        }
        d.end();
    }

    // ---- a queda filmada ----------------------------------------------------

    private void film(Draw d, float time) {
        float s = time - RISE_END;

        SpaceFilm.backdrop(d, seed, time);
        SpaceFilm.planet(d, anchor, time);

        Vec3 mouth = anchor.add(-6, 5, 0);
        // The portal opens between film ticks 14 and 34 and faces along +x, toward the approaching
        // rock.
        float open = smooth(ramp(s, 14, 34));
        d.portal(mouth, new Vec3(1, 0, 0), 14.0f * open, time, RIFT);

        // A rocha avanca ate o portao e some dentro dele.
        Vec3 rock = filmRock(s);
        float gone = 0f;
        // The rock starts to vanish once it is within 9 blocks of the mouth. At s = 60 it is at
        // anchor.x minus 2, so into = 3 − (−2) = 5 and gone is ramp(5, 0, 9).
        if (rock.x < mouth.x + 9.0) {
            float into = (float) (mouth.x + 9.0 - rock.x);
            gone = ramp(into, 0, 9);
        }
        double rr = 8.0f * (1.0f - gone);
        // Below radius 0.2 the rock and its energy threads are skipped altogether.
        if (rr > 0.2) {
            d.begin(Draw.Mode.SOLID, true);
            d.rock(rock, rr, 0x6B5546, SpaceFilm.SUN, 0.12f, 0.24, seed, time * 0.03);
            d.end();
        }

        d.begin(Draw.Mode.ADD, true);
        // Fios de energia ligando a rocha a borda do portao.
        if (open > 0.3f && rr > 0.2) {
            for (int i = 0; i < 4; i++) {
                // Four anchor points, a quarter turn apart, circle the portal rim at 0.3 radians
                // per tick.
                double a = time * 0.3 + i * 1.57;
                Vec3 node = mouth.add(0, Math.cos(a) * 14.0 * open, Math.sin(a) * 14.0 * open);
                // The bolt seed steps only every two ticks, so the threads re-jitter at half the
                // tick rate, and adding i keeps each of the four distinct.
                d.bolt(node, rock, 9, 1.4, 0.12, RIFT, 0.8f * open,
                        seed + (long) (time / 2) * 13 + i);
            }
        }
        // Conforme a rocha some, o portao brilha.
        if (gone > 0) {
            // The glow radius grows from 10 to 40 as gone goes from 0 to 1.
            d.glow(mouth, 10.0f + 30.0f * gone, RIFT, gone);
        }
        d.end();
    }
}
