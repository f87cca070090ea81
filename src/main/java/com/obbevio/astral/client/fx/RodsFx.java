/*
 * Plays a strike of nine rods, each landing at the position from Layouts.rodPos on tick
 * Layouts.rodTick(i). When cinematic, ticks RISE_END to FILM_END instead show a space scene, in
 * which a satellite around SpaceFilm.anchor lets the rods drop at RELEASE. Outside that window, or
 * when not cinematic, the world view draws ground markers, falling rods and impact blasts. onTick,
 * caption and camera switch on the same constants, so changing one shifts every phase.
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

public class RodsFx extends StrikeFx {

    private static final int RISE_END = 30;
    private static final int FILM_END = 132;
    /**
     * Tick 96, when the rods leave the satellite in the film.
     */
    private static final int RELEASE = RISE_END + 66;
    /**
     * A falling rod is drawn only during the last 5 ticks before it lands.
     */
    private static final int FALL_TICKS = 5;

    private final int impact = type.impactTick;
    private final double r;
    private final Vec3 anchor;

    public RodsFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.KINETIC_RODS, target, dir, seed, power, caster);
        this.r = 3.2 * power;
        this.anchor = SpaceFilm.anchor(target);
    }

    private Vec3 rod(int i) {
        return Layouts.rodPos(target, i, power);
    }

    private Vec3 rodGround(int i) {
        Vec3 p = rod(i);
        // Keeps the rod's x and z and takes the height from ground, given target.y.
        return new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
    }

    @Override
    protected void onTick(int age) {
        // Both film cuts flash the whole screen, but only for a cinematic view.
        if (cinematic && (age == RISE_END || age == FILM_END)) {
            FxManager.flash(1.0f, 0xFFFFFF, null);
        }
        if (age == RISE_END) {
            filmSound(SoundEvents.BEACON_ACTIVATE, 0.5f, 1.0f);
        }
        // Called on every tick, with the window from tick 40 to RELEASE.
        filmCharge(age, 40, RELEASE);
        if (age == RELEASE) {
            filmSound(SoundEvents.PISTON_EXTEND, 0.5f, 1.0f);
            filmSound(SoundEvents.WARDEN_SONIC_BOOM, 0.8f, 0.8f);
        }
        // The first rod to land gets a stronger flash and shake (0.9 and 4) than the other eight
        // (0.4 and 2).
        for (int i = 0; i < 9; i++) {
            if (age == Layouts.rodTick(i)) {
                FxManager.flash(i == 0 ? 0.9f : 0.4f, 0xFFE9C8, rod(i));
                FxManager.shake(i == 0 ? 4f : 2f, rod(i));
            }
        }
    }

    @Override
    public String caption(float t) {
        if (t < RISE_END) { return "caption.astralordnance.locked"; }
        if (t < RELEASE) { return "caption.astralordnance.charging"; }
        if (t < impact) { return "caption.astralordnance.inbound"; }
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < RISE_END) {
            // Over the first 30 ticks the eye backs off by 10 and rises by 30, and the blend eases
            // in over 12 ticks.
            float e = smooth(t / RISE_END);
            Vec3 near = eye().add(dirH().scale(-10 * e)).add(0.0, 30 * e, 0.0);
            return CameraShot.look(near, target, smooth(ramp(t, 0, 12)));
        }
        if (t < FILM_END) {
            float tt = t - RISE_END;
            // For 58 ticks the eye orbits the anchor at radius 26 from angle 1.1, turning 0.013
            // rad per tick. It rises from 6 to about 9.5. After that it holds still while the aim
            // point sinks 0.4 per tick to follow the drop.
            if (tt < 58) {
                double a = 1.1 + tt * 0.013;
                return CameraShot.look(anchor.add(Math.cos(a) * 26, 6 + tt * 0.060, Math.sin(a) * 26),
                    anchor.add(0.0, -5.0, 0.0), 1.0f);
            }
            return CameraShot.look(anchor.add(13, 15, 9), anchor.add(0.0, -30 - (tt - 58) * 0.4, 0.0), 1.0f);
        }
        Vec3 eye = clearOfGround(target.add(dirH().scale(-95)).add(Layouts.side(dirH()).scale(30)).add(0.0, 32, 0.0), 8.0);
        // The blend falls to 0 over the 15 ticks before filmEnd().
        return CameraShot.look(eye, target.add(0.0, 22, 0.0), 1.0f - smooth(ramp(t, filmEnd() - 15, filmEnd())));
    }

    @Override
    public void render(Draw d, float t) {
        if (cinematic && t >= RISE_END && t < FILM_END) {
            film(d, t);
        } else {
            world(d, t);
        }
    }

    private void world(Draw d, float t) {
        int c = type.color;
        d.begin(Draw.Mode.ADD, true);
        for (int i = 0; i < 9; i++) {
            Vec3 g = rodGround(i);
            // Ticks relative to this rod's landing; a negative value means it is still pending.
            float age = t - Layouts.rodTick(i);
            if (age < 0) {
                float p = 0.5f + 0.5f * (float) Math.sin(t * 0.6 + i);
                d.disc(g.add(0.0, 0.5, 0.0), Draw.UP, r, r + 0.7, c, 0.20f + 0.6f * p, 0.0f);
                d.tube(g, g.add(0.0, 260, 0.0), 0.12, 0.12, 5, 0xFF3030, 0.5f * p, 0.0f);
                if (age > -FALL_TICKS) {
                    // For ages -4 to -1 the tip is 400 down to 100 above the ground, falling 100
                    // per tick.
                    double y = -age / FALL_TICKS * 500.0f;
                    Vec3 tip = g.add(0.0, y, 0.0);
                    d.tube(tip, tip.add(0.0, 60, 0.0), r * 0.5, r * 0.15, 12, c, 0.9f, 0.0f);
                    d.tube(tip, tip.add(0.0, 36, 0.0), r * 0.25, 0.05, 10, 0xFFFFFF, 1.0f, 0.0f);
                    d.glow(tip, r * 3.5, 0xFFFFFF, 1.0f);
                }
                // A pending rod skips the impact drawing below.
                continue;
            }
            // Impact effects run for 60 ticks. The beam fades over ticks 4 to 40, and the second,
            // white shockwave starts 5 ticks later.
            if (age < 60) {
                float fade = 1.0f - ramp(age, 4, 40);
                if (fade > 0) {
                    d.tube(g.add(0.0, -200, 0.0), g.add(0.0, 320, 0.0), r * 0.9, r * 0.9, 16, c, 0.40f * fade, 0.05f * fade);
                    d.tube(g.add(0.0, -200, 0.0), g.add(0.0, 200, 0.0), r * 0.40, r * 0.40, 12, 0xFFFFFF, 0.7f * fade, 0.0f);
                }
                fireball(d, g, age, 22, r * 4.5, c);
                fireball(d, g, age, 14, r * 2.5, 0xFFFFFF);
                shockwave(d, g, age, 26, r * 13.0, c);
                shockwave(d, g, age - 5, 26, r * 9.0, 0xFFFFFF);
                // The dust column rises in over 5 ticks, fades from 16 to 60, and grows taller and
                // wider with age.
                float dust = 0.3f * ramp(age, 0, 5) * (1.0f - ramp(age, 16, 60));
                if (dust > 0) {
                    d.tube(g, g.add(0.0, 22 + age, 0.0), r * 1.2, r * (2.0 + age * 0.04), 16, 0xFFD9A8, dust, 0.0f);
                }
            }
        }
        d.end();
    }

    private void film(Draw d, float t) {
        float s = t - RISE_END;
        int c = type.color;
        // The scene draws the backdrop and planet, then the solid satellite and rods, then the
        // additive glows.
        SpaceFilm.backdrop(d, seed, t);
        SpaceFilm.planet(d, anchor, t);

        Vec3 sun = SpaceFilm.SUN;
        Vec3 x = new Vec3(1.0, 0.0, 0.0);
        Vec3 y = new Vec3(0.0, 1.0, 0.0);
        Vec3 z = new Vec3(0.0, 0.0, 1.0);
        // Ticks since release, held at 0 before it.
        float drop = Math.max(0.0f, t - RELEASE);

        d.begin(Draw.Mode.SOLID, true);
        d.cyl(anchor.add(0.0, 1.0, 0.0), anchor.add(0.0, 5.0, 0.0), 2.2, 2.2, 0x8A93A6, sun);
        d.cyl(anchor.add(0.0, 2.4, 0.0), anchor.add(0.0, 2.9, 0.0), 2.5, 2.5, 0x3A4152, sun);
        d.ball(anchor.add(0.0, 5.0, 0.0), 1.9, 0x6A7386, sun, 0.25f);
        d.cyl(anchor.add(0.0, 6.5, 0.0), anchor.add(0.0, 8.6, 0.0), 0.10, 0.06, 0xB8C0D0, sun);

        d.cyl(anchor.add(0.0, 0.2, 0.0), anchor.add(0.0, 1.0, 0.0), 4.6, 4.6, 0x5C6475, sun);
        d.cyl(anchor.add(0.0, -0.1, 0.0), anchor.add(0.0, 0.2, 0.0), 4.9, 4.9, 0x2E3440, sun);
        // side runs over -1 and +1 to mirror the two solar arms; each panel is a 6 by 3
        // checkerboard of cells.
        for (int side = -1; side <= 1; side += 2) {
            d.cyl(anchor.add(side * 2.2, 3.5, 0.0), anchor.add(side * 4.2, 3.5, 0.0), 0.14, 0.14, 0x9AA3B5, sun);
            d.box(anchor.add(side * 8.0, 3.5, 0.0), x.scale(3.9), y.scale(0.05), z.scale(1.9), 0x9AA3B5, sun);
            for (int cx = 0; cx < 6; cx++) {
                for (int cz = 0; cz < 3; cz++) {
                    d.box(anchor.add(side * (4.8 + cx * 1.28), 3.5, -1.25 + cz * 1.25), x.scale(0.57), y.scale(0.08), z.scale(0.55),
                        (cx + cz) % 2 == 0 ? 0x2447A8 : 0x1E3C92, sun);
                }
            }
        }
        // Each rod is a 9-long shaft with a 1.4 tapered tip and a wider cap on top.
        for (int i = 0; i < 9; i++) {
            Vec3 top = rodTop(i, drop);
            d.cyl(top, top.add(0.0, -9.0, 0.0), 0.34, 0.34, 0x6A7386, sun);
            d.cyl(top.add(0.0, -9.0, 0.0), top.add(0.0, -10.4, 0.0), 0.34, 0.03, 0x9AA3B5, sun);
            d.cyl(top.add(0.0, 0.3, 0.0), top, 0.50, 0.50, 0x2E3440, sun);
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // Before the drop, each rod's top glows with a charge that ramps over ticks 45 to RELEASE.
        // After it, the tip glow grows over drop ticks 6 to 28, and a trail stretches upward 0.5
        // per tick.
        float charge = ramp(t, 45, RELEASE);
        for (int i = 0; i < 9; i++) {
            Vec3 top = rodTop(i, drop);
            Vec3 tip = top.add(0.0, -10.4, 0.0);
            if (drop <= 0) {
                d.glow(top.add(0.0, 0.2, 0.0), 0.9, c, charge);
            } else {
                float g = ramp(drop, 6, 28);
                d.glow(tip, 0.8 + 2.4 * g, c, 0.4f + 0.6f * g);
                d.tube(tip, top.add(0.0, 6 + drop * 0.5, 0.0), 0.5, 0.05, 8, c, 0.6f * g, 0.0f);
            }
        }
        d.end();
    }

    private Vec3 rodTop(int i, float drop) {
        // Rod 0 hangs at the centre; rods 1 to 8 sit 45 degrees apart on a circle of radius 3.6.
        double a = Math.PI * 2.0 * (i - 1) / 8.0;
        Vec3 hang = i == 0 ? anchor.add(0.0, -0.1, 0.0) : anchor.add(Math.cos(a) * 3.6, -0.1, Math.sin(a) * 3.6);
        // Each rod starts falling 1.2 ticks after the one before. Its fall is 0.022d² + 0.05d, so
        // at d = 10 it has dropped 2.7.
        float down = Math.max(0, drop - i * 1.2f);
        return hang.add(0.0, -0.022 * down * down - 0.05 * down, 0.0);
    }
}
