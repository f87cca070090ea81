package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Abduction: a saucer flies in, hovers over the target and lifts tumbling debris up a
 * tractor beam, then climbs away.
 */
public class AbductFx extends StrikeFx {
    /** Soil and stone tones for the lifted debris. */
    private static final int[] EARTH = {0x5E9D34, 0x8A5A3C, 0x7D7D7D, 0x6A6A6A};
    private final int impact;
    private final int off;
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    private final double k;
    private final Vec3 hover;
    private final BoxModel model = BoxModels.get("saucer");

    public AbductFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.ABDUCTION, target, dir, seed, power, caster);
        impact = this.type.impactTick;
        // The beam lasts 110 ticks after impact. Captions, shaking and rendering all use this
        // window.
        off = impact + 110;
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        // Saucer scale; it is also used to place the lamp below the hull.
        k = 14.0 * power;
        // Where the saucer parks over the target.
        hover = target.add(0, 44, 0);
    }

    /** Where the saucer is at a given time. */
    private Vec3 ship(float t) {
        // This covers ticks 0–40 of the approach, with a cubic ease-out so the saucer slows as it
        // arrives. The sideways arc is zero at both ends, because of sin(rise·π), and is damped by
        // (1 − rise).
        float rise = ramp(t, 0, 40);
        double e = 1 - Math.pow(1 - rise, 3);
        double arc = Math.sin(rise * Math.PI) * 10 * (1 - rise);
        Vec3 from = target.add(dh.scale(-170)).add(side.scale(40)).add(0, 120, 0);
        Vec3 p = Sky.lerp(from, hover, e).add(side.scale(arc));
        // A gentle bob while it hovers.
        p = p.add(0, Math.sin(t * 0.13) * 0.8, 0);
        // Then it climbs away, faster and faster.
        float go = ramp(t, 196, 222);
        // The climb is quadratic over ticks 196–222 and reaches 420 blocks above the hover point
        // by tick 222.
        return p.add(0, go * go * 420, 0);
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) FxManager.flash(0.3f, 0x8CFF5A, target);
        // Light rumble while the beam is on.
        if (age > impact && age < off && age % 6 == 0) FxManager.shake(1f, target);
        if (age == off) FxManager.flash(0.25f, 0xFFFFFF, target);
    }

    @Override
    public String caption(float t) {
        if (t < 40) return "caption.astralordnance.arriving";
        if (t < impact) return "caption.astralordnance.locked";
        if (t < off) return "caption.astralordnance.beam_on";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        // A low shot beside the target, looking between ship and ground, that settles back
        // on the ground once the saucer leaves.
        Vec3 pos = clearOfGround(target.add(dh.scale(-66)).add(side.scale(38)).add(0, 20, 0), 8);
        Vec3 at = Sky.lerp(ship(t), target, 0.45);
        float clear = smooth(ramp(t, 196, 216));
        return CameraShot.look(pos, Sky.lerp(at, target.add(0, 6, 0), clear), filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;
        Vec3 ship = ship(t);
        boolean on = t >= impact && t < off;

        // ===== the craft, tilted forward while it flies in =====
        float cant = 1f - smooth(ramp(t, 26, 46));
        Vec3 up = Draw.UP.add(dh.scale(0.45 * cant)).normalize();
        Sky.saucer(d, model, ship, dh, up, k, t, light);

        // Its shadow on the ground, until it leaves.
        if (t < 196) d.shadow(target, 12 * power, 0.25f * smooth(ramp(t, 30, 40)));

        // ===== the lifted debris, drawn solid =====
        Vec3 lamp = ship.add(0, -5 * k / 16, 0);
        double r = 13.0 * power;
        if (on) {
            // Seeding with the same value every frame gives each piece a fixed speed, phase,
            // angle, radius and size across frames. Only t moves them.
            Random rnd = new Random(seed);
            d.begin(Draw.Mode.SOLID, true);
            for (int i = 0; i < 26; i++) {
                double speed = 0.006 + rnd.nextDouble() * 0.006;
                // The fraction of the way up the 38-block column, wrapping at 1, so the debris
                // loops from the ground.
                double u = ((t - impact) * speed + rnd.nextDouble()) % 1;
                double a = rnd.nextDouble() * Math.PI * 2 + t * 0.03;
                // The orbit radius shrinks to 20% at the top, so the debris funnels into the beam.
                double rr = r * (0.15 + 0.75 * rnd.nextDouble()) * (1 - 0.8 * u);
                Vec3 p = target.add(Math.cos(a) * rr, u * 38, Math.sin(a) * rr);
                double sz = (0.5 + rnd.nextDouble() * 0.8) * power;
                Vec3 spin = new Vec3(Math.cos(t * 0.08 + i), Math.sin(t * 0.06 + i), Math.sin(t * 0.07 + i * 0.5)).normalize();
                Vec3[] b = Draw.basis(spin);
                d.box(p, b[0].scale(sz), b[1].scale(sz), spin.scale(sz), EARTH[i % EARTH.length], light);
            }
            d.end();
        }

        // ===== the beam =====
        d.begin(Draw.Mode.ADD, true);
        Sky.saucerGlow(d, lamp, k, c, 1);

        if (t < impact) {
            // Target marker pulsing before the beam.
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 1, r, c, 0, 0.3f + 0.4f * pulse);
            // A thin thread from the lamp to the target fades in.
            float reel = smooth(ramp(t, 40, impact)) * 0.5f;
            d.tube(lamp, target, 0.3, 0.3, 5, c, reel, reel);
        }

        if (on) {
            // Fades in over 8 ticks after impact and out over the last 6 before off.
            float fade = smooth(ramp(t, impact, impact + 8)) * (1 - smooth(ramp(t, off - 6, off)));
            float wob = 0.9f + 0.1f * (float) Math.sin(t * 1.7);
            // The column of light.
            d.tube(lamp, target, 2.4 * power, r, 36, c, 0.42f * fade * wob, 0.16f * fade);
            d.tube(lamp, target, 1.4 * power, r * 0.6, 28, 0xEAFFD8, 0.34f * fade * wob, 0.06f * fade);
            // Rings of light rising up the column.
            for (int i = 0; i < 7; i++) {
                double u = ((t - impact) * 0.022 + i / 7.0) % 1;
                // Rings narrow from the ground radius r to the lamp-end width 2.4·power as they
                // rise. sin(uπ) hides each ring at the wrap.
                double rr = r + (2.4 * power - r) * u;
                d.disc(target.add(0, u * 39, 0), Draw.UP, rr * 0.9, rr, 0xEAFFD8, 0, 0.55f * fade * (float) Math.sin(u * Math.PI));
            }
            // The pool of light on the ground.
            d.disc(target.add(0, 0.6, 0), Draw.UP, 0, r, c, 0.3f * fade, 0.12f * fade);
            d.disc(target.add(0, 0.7, 0), Draw.UP, r - 0.8, r + 0.4, 0xEAFFD8, 0.6f * fade, 0);
        }

        // Exhaust trail as the saucer climbs away.
        float depart = t - 196f;
        // A 30-tick trail that lengthens over its first 12 ticks and fades out linearly.
        if (depart >= 0 && depart < 30) {
            Sky.trail(d, ship, Sky.DOWN, 5 * power, 80 * power * ramp(depart, 0, 12), c, 1 - depart / 30f);
        }
        d.end();
    }
}
