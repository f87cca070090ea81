/*
 * Plays the SUPERNOVA strike as two parallel timelines driven by the same tick count: onTick fires
 * flashes, shakes and sounds at fixed ticks; caption, camera and render map a fractional tick to a
 * caption key, a camera shot and drawing. Film timings are offsets s from RISE_END, so LEAVE,
 * COLLAPSE and BLOW fall at ticks 64, 126 and 138, and the film ends at 182. render picks the
 * orbital film only for a cinematic run inside that window, otherwise the world view; impact comes
 * from the weapon type and r (80 per unit of power) scales every world-side size.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.SpaceFilm;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * SUPERNOVA: in the film the planet drops away while a distant star swells,
 * warps, collapses and blows out into an expanding shell. In the world a
 * column comes down from the sky onto the target, followed by fireballs,
 * staggered shockwaves and lightning spikes.
 */
public class SupernovaFx extends StrikeFx {

    /**
     * Tick where the opening rise ends and the film offsets start counting.
     */
    private static final int RISE_END = 30;
    private static final int FILM_END = 182;
    private static final int LEAVE = 34, COLLAPSE = 96, BLOW = 108;

    private final int impact;
    private final double r;
    private final Vec3 anchor, star;

    public SupernovaFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.SUPERNOVA, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        this.r = 80.0 * power;
        this.anchor = SpaceFilm.anchor(target);
        // the star sits above and far behind the anchor.
        this.star = anchor.add(0, 20, -150);
    }

    @Override
    protected void onTick(int a) {
        // The second flash lands two ticks before the cut back to the world.
        if (cinematic && (a == RISE_END || a == FILM_END - 2)) FxManager.flash(1f, 0xFFFFFF, null);
        int s = a - RISE_END;
        if (cinematic && s >= 0 && a < FILM_END) {
            if (s == 0) filmSound(SoundEvents.BEACON_AMBIENT, 0.5f, 1f);
            if (s == LEAVE) filmSound(SoundEvents.ENDER_DRAGON_FLAP, 0.4f, 1f);
            // Heartbeats fall at s = 42, 56, 70 and 84 and grow louder: 0.5 + 42/200 = 0.71 up to
            // 0.92.
            if (s > LEAVE && s < COLLAPSE && s % 14 == 0)
                filmSound(SoundEvents.WARDEN_HEARTBEAT, 0.5f + s / 200f, 1f);
            if (s == COLLAPSE) filmSound(SoundEvents.BEACON_DEACTIVATE, 0.5f, 1f);
            if (s == BLOW) {
                FxManager.flash(1f, 0xFFF6E0, null);
                FxManager.shake(4f, null);
                filmShot();
                filmSound(SoundEvents.WITHER_DEATH, 0.5f, 1f);
            }
            // Inside the film window this gives booms at s = 117, 126, 135 and 144.
            if (s > BLOW && s % 9 == 0) filmSound(SoundEvents.WARDEN_SONIC_BOOM, 0.5f, 0.6f);
        }
        if (a == impact) {
            FxManager.flash(1f, 0xFFF0D0, target);
            FxManager.shake(8f, target);
        }
        // Aftershocks every fourth tick for the 50 ticks after impact.
        if (a > impact && a < impact + 50 && a % 4 == 0) FxManager.shake(2.2f, target);
    }

    @Override
    public String caption(float t) {
        float s = t - RISE_END;
        if (t < RISE_END) return "caption.astralordnance.locked";
        // Compares offset s, so the dying caption runs until tick 126 and the collapse caption
        // until tick 138.
        if (s < COLLAPSE) return "caption.astralordnance.star_dying";
        if (s < BLOW) return "caption.astralordnance.collapse";
        if (t < impact) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < RISE_END) {
            float k = smooth(t / RISE_END);
            var eye = eye().add(dirH().scale(-10 * k)).add(0, 30 * k, 0);
            return CameraShot.look(eye, target, smooth(ramp(t, 0, 12)));
        }
        if (t < FILM_END) {
            float s = t - RISE_END;
            // the camera moves toward the star while the star grows.
            var eye = anchor.add(8, 16, 60 - smooth(ramp(s, LEAVE, COLLAPSE)) * 70);
            // the gaze turns from below the anchor up to the star.
            float look = smooth(ramp(s, 22, 48));
            // Gaze start point below and slightly behind the anchor.
            var from = anchor.add(0, -40, -20);
            return CameraShot.look(eye, from.add(star.subtract(from).scale(look)), 1f);
        }
        // Back in the world the eye sits at least 150 blocks behind the target and 60 up, lifted
        // clear of terrain; the blend weight fades to zero over the final 15 ticks.
        var eye = clearOfGround(target.add(dirH().scale(-Math.max(150, r * 2.0))).add(0, 60, 0), 8);
        return CameraShot.look(eye, target.add(0, 30, 0), 1f - smooth(ramp(t, filmEnd() - 15, filmEnd())));
    }

    @Override
    public void render(Draw d, float t) {
        if (cinematic && t >= RISE_END && t < FILM_END) film(d, t);
        else world(d, t);
    }

    /** target rings and the gathering light in the sky, then the column, fireballs and shockwaves. */
    private void world(Draw draw, float t) {
        int col = type.color;
        // the beam's source point, high above and behind the target.
        Vec3 sky = target.add(dirH().scale(-260)).add(0, 620, 0);
        draw.begin(Draw.Mode.ADD, true);
        if (t < impact) {
            // Pulse factor oscillating between 0 and 1 for the two target rings.
            float k = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            draw.disc(target.add(0, 0.5, 0), Draw.UP, r - 1, r, col, 0f, 0.3f + 0.5f * k);
            draw.disc(target.add(0, 0.5, 0), Draw.UP, r * 0.5 - 1, r * 0.5, col, 0f, 0.2f + 0.3f * k);
            // Build-up over the 60 ticks before impact; squaring b makes the glow swell late, e.g.
            // b = 0.5 gives 30 + 260·0.25 = 95.
            float b = ramp(t, impact - 60, impact);
            if (b > 0) {
                draw.glow(sky, 30f + 260f * b * b, col, 0.75f * b);
                draw.glow(sky, 12f + 90f * b * b, 0xFFFFFF, b);
                // ten horizontal rays spreading from the source.
                for (int i = 0; i < 10; i++) {
                    // Rays sit 36° apart and turn 0.01 radians per tick, stretching from 120 to
                    // 620 blocks as b rises.
                    double a = i * Math.PI / 5 + t * 0.01;
                    Vec3 out = new Vec3(Math.cos(a), 0, Math.sin(a)).scale(120f + 500f * b);
                    draw.tube(sky, sky.add(out), 6f * b, 0.5, 8, col, 0.5f * b, 0f);
                }
            }
        } else {
            float s = t - impact;
            // The column stays at full strength for 14 ticks after impact, then fades out by tick
            // 46.
            float c = 1f - ramp(s, 14f, 46f);
            if (c > 0f) {
                draw.tube(sky, target, r * 0.25, r * 0.7, 32, col, 0.45f * c, 0.45f * c);
                draw.tube(sky, target, r * 0.1, r * 0.35, 28, 0xFFFFFF, 0.6f * c, 0.6f * c);
            }
            // three fireball layers: the weapon colour, a white core, then a delayed orange one.
            fireball(draw, target, s, 70f, r * 1.6, col);
            fireball(draw, target, s, 46f, r * 1.0, 0xFFFFFF);
            // A negative time keeps each delayed fireball or shockwave from starting until its
            // offset has passed.
            fireball(draw, target, s - 6, 60f, r * 1.3, 0xFF8A3C);
            // staggered shockwave rings.
            shockwave(draw, target, s, 70f, r * 4.0, col);
            shockwave(draw, target, s - 10, 70f, r * 3.3, 0xFFFFFF);
            shockwave(draw, target, s - 24, 80f, r * 4.6, 0xFF8A3C);
            shockwave(draw, target, s - 40, 80f, r * 5.0, col);
            // Lightning fades out over the first 24 ticks after impact.
            float pc = 1f - ramp(s, 0f, 24f);
            if (pc > 0f) for (int i = 0; i < 18; i++) {
                // The seed steps every two ticks, so the bolt pattern holds for two frames and
                // then jumps.
                Random rg = new Random(seed + i * 131 + (long) (t / 2f) * 19);
                // y below 0.8 with rr = sqrt(1 − y²) yields unit directions in the upper
                // hemisphere only.
                double y = rg.nextDouble() * 0.8, a = rg.nextDouble() * Math.PI * 2;
                double rr = Math.sqrt(1 - y * y);
                draw.bolt(target, target.add(new Vec3(Math.cos(a) * rr, y, Math.sin(a) * rr).scale(r * 2.4)),
                        12, r * 0.12, 0.5, col, pc, rg.nextLong());
            }
        }
        draw.end();
    }

    /** the star swells, warps and collapses, then blows out into an expanding shell. */
    private void film(Draw d, float t) {
        float s = t - RISE_END;
        int col = type.color;
        SpaceFilm.backdrop(d, seed, t);
        // the planet drops away out of frame.
        float lurch = smooth(ramp(s, LEAVE - 14, LEAVE + 26));
        if (lurch < 0.98f) SpaceFilm.planet(d, anchor.add(0, -lurch * 420, lurch * 260), t);
        float grow = smooth(ramp(s, LEAVE, LEAVE + 30));
        // Returning before begin keeps begin and end paired when the star has not appeared yet.
        if (grow <= 0) return;
        d.begin(Draw.Mode.ADD, true);
        if (s < BLOW) {
            // push drives the warping from s = 54 to collapse; fall drives the shrink from
            // collapse to blow-out.
            float push = ramp(s, 54f, COLLAPSE);
            float fall = ramp(s, COLLAPSE, BLOW);
            // Radius wobbles by up to 6% as push rises, with the wobble frequency climbing from
            // 0.5 to 2.1.
            double rad = 26f * grow * (1 + 0.06 * push * Math.sin(s * (0.5 + push * 1.6)));
            // At full fall the radius drops to 7% of its size.
            rad *= 1 - 0.93 * fall * fall;
            // The star turns from yellow-white to orange once push passes half, at s = 75.
            int c = push < 0.5f ? 0xFFE2A8 : 0xFF9A5A;
            d.glow(star, rad * 3.4, c, 0.5f);
            d.sphere(star, rad, c, 0.35f);
            d.sphere(star, rad * 0.82, 0xFFF2D8, 0.5f);
            d.sphere(star, rad * 0.6, 0xFFFFFF, 0.9f);
            // flare prominences that grow with the warping.
            for (int i = 0; i < 8; i++) {
                // Seed steps every three ticks; y over [−1, 1) lets prominences point in any
                // direction.
                Random rg = new Random(seed + i * 71 + (long) (s / 3f) * 311);
                double y = rg.nextDouble() * 2 - 1, a = rg.nextDouble() * Math.PI * 2;
                double rr = Math.sqrt(1 - y * y);
                Vec3 out = new Vec3(Math.cos(a) * rr, y, Math.sin(a) * rr);
                d.bolt(star.add(out.scale(rad * 0.9)), star.add(out.scale(rad * (1.5 + push))),
                        6, rad * 0.08, 0.25, c, 0.3f + 0.6f * push, rg.nextLong());
            }
            if (fall > 0) d.glow(star, 60f * (1 - fall) + 6, 0xFFFFFF, fall);
        } else {
            float e = s - BLOW;
            // Shell grows 5.2 per tick, reaching 6 + 44·5.2 = 234.8 at the film end.
            double shell = 6 + e * 5.2;
            float g = 1f - ramp(e, 30f, 44f);
            // flash, expanding shell, tilted ring and radial ejecta.
            d.glow(star, 30 + e * 4f, 0xFFFFFF, g);
            // The 0.10 floor keeps the outer shell faintly visible after g reaches zero.
            d.sphere(star, shell, col, 0.30f * g + 0.10f);
            d.sphere(star, shell * 0.9, 0xFF8A3C, 0.22f * g);
            d.sphere(star, shell * 0.6, 0xFFFFFF, 0.5f * g);
            Vec3 jet = new Vec3(0.3, 1, 0.2).normalize();
            d.disc(star, jet, shell * 1.1, shell * 1.5, 0xFFFFFF, 0.9f * g, 0f);
            d.disc(star, jet, shell * 0.4, shell * 1.1, col, 0f, 0.9f * g);
            for (int i = 0; i < 16; i++) {
                // Seeded without time, so each ejecta ray keeps its direction and only lengthens
                // with the shell.
                Random rg = new Random(seed + i * 977);
                double y = rg.nextDouble() * 2 - 1, a = rg.nextDouble() * Math.PI * 2;
                double rr = Math.sqrt(1 - y * y);
                Vec3 out = new Vec3(Math.cos(a) * rr, y, Math.sin(a) * rr);
                d.tube(star, star.add(out.scale(shell * 2.2)), 2.5, 0.2, 8, col, 0.7f * g, 0f);
            }
        }
        d.end();
    }
}
