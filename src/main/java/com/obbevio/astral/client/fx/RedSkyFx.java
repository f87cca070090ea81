/*
 * Plays a red-sky strike over tick t: the sky tints red and embers fall, then from tick 56 a spear
 * drops from high above to hit the target at the impact tick. spear gives the one falling path
 * used by the camera, the spear boxes and its trail. After impact, shockwaves and a fire plume
 * take over, and the camera pushes in and tilts up with the plume. onTick adds the shakes, and the
 * other methods depend only on t.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Red sky. The sky turns red, embers rain down, and a spear falls from high above onto the
 * target.
 */
public class RedSkyFx extends StrikeFx {
    private static final int RED = 0xFF2A1E;
    private static final int DARK = 0x8A1010;
    private static final int[] EARTH = { 0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x4A4A4A };

    private final int impact;
    /**
     * At power 1 this is 36, and it scales the target ring, the shockwave reach and the plume.
     */
    private final double r;                       // strike radius
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;

    public RedSkyFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.RED_SKY, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        this.r = 36.0 * power;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
    }

    /** the spear's tip — hangs high until tick 56, then falls onto the target by impact */
    private Vec3 spear(float t) {
        // The spear drifts in from 40 sideways while its height falls with the square of what is
        // left. At dive 0.5 it is 20 to the side and 140 up, so it speeds up as it nears the
        // target.
        float dive = ramp(t, 56, impact);
        return target.add(side.scale(40 * (1f - dive))).add(0, 560 * (1f - dive) * (1f - dive), 0);
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) FxManager.shake(16, target);
        // Aftershocks on every fourth tick for 59 ticks after impact, fourteen in all.
        if (age > impact && age < impact + 60 && age % 4 == 0) FxManager.shake(5, target);
    }

    @Override
    public String caption(float t) {
        if (t < 56) return "caption.astralordnance.light_fails";
        if (t < impact) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        float st = t - impact;

        // slow push-in from behind the target after the impact
        float time = ramp(st, 20, 120);
        float close = smooth(time);
        // At power 1 the camera moves from 210 to 170 behind and from 50 to 36 up, between 20 and
        // 120 ticks after impact.
        double radius = (210 + (-40 * close)) * power;
        Vec3 cam = target.add(dh.scale(-radius))
                .add(side.scale(46))
                .add(0, 50 + ((-14) * close), 0);
        cam = clearOfGround(cam, 8);
        Vec3 look;
        if (st < 0) {
            // Before impact the aim slides from 90 above the target toward the spear, reaching 80%
            // of the way by impact-8.
            float sword = smooth(ramp(t, 56, impact - 8));
            Vec3 angel = target.add(0, 90, 0);
            look = Sky.lerp(angel, spear(t), sword * 0.8);
        } else {
            // after impact, tilt up to follow the plume
            look = target.add(0, r * (0.6 + 2.2 * smooth(ramp(st, 0, 70))), 0);
        }
        return CameraShot.look(cam, look, filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        float st = t - impact;
        // Fades in over ticks 0 to 40 and out from impact+20 to impact+90. It drives both the tint
        // and the embers.
        float glow = smooth(ramp(t, 0, 40)) * (1f - smooth(ramp(t, impact + 20, impact + 90)));

        // red sky tint, fading in and out
        com.obbevio.astral.client.fx.Toon.sky(d, 0x7A0808, 0.78f * glow);

        // fire and smoke plume rising from the impact
        com.obbevio.astral.client.fx.Toon.plume(d, target, st, 240, r * 1.5,
                com.obbevio.astral.client.fx.Toon.FIRE_RAMP,
                com.obbevio.astral.client.fx.Toon.DUST_RAMP, 1.0, light, seed);

        d.begin(Draw.Mode.SOLID, true);
        if (t >= 56 && st < 0) {
            Vec3 head = spear(t);
            // The unit vector from the next tick's position back to this one points up the path,
            // so both boxes are offset behind the tip.
            Vec3 shaft = head.subtract(spear(t + 1)).normalize();
            Vec3[] b = Draw.basis(shaft);
            // spear shaft and head
            d.box(head.add(shaft.scale(16)), b[0].scale(2.2), shaft.scale(16), b[1].scale(2.2),
                    0x1A0A0C, light);
            d.box(head.add(shaft.scale(3)), b[0].scale(1.2), shaft.scale(5), b[1].scale(1.2),
                    0x3A0E10, light);
        }
        Sky.rubble(d, target, st, 110, 90, 240 * power, 2.4 * power, earth(), light, seed);
        d.end();
        d.begin(Draw.Mode.ADD, true);

        // pulsing target ring before impact
        if (st < 0) {
            float pulse = 0.5f + 0.5f * (float)Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 1, r, RED, 0, 0.25f + 0.35f * pulse);
        }

        // the red sky itself — embers raining down everywhere
        if (glow > 0.02f) {
            // Re-seeding every frame and drawing values in the same order keeps each ember's
            // angle, distance and speed the same from frame to frame. Adding or reordering
            // nextDouble calls moves every ember.
            Random r2 = new Random(seed);
            for (int i = 0; i < 46; i++) {
                double a = r2.nextDouble() * Math.PI * 2, dist = 30 + r2.nextDouble() * 190;
                // Each ember falls 5 to 10 per tick from a seeded start and wraps every 300, so it
                // goes round from 300 above the target down to ground level.
                double fall = (t * (5 + r2.nextDouble() * 5) + r2.nextDouble() * 300) % 300;
                Vec3 p = target.add(Math.cos(a) * dist, 300 - fall, Math.sin(a) * dist);
                d.tube(p, p.add(0, 34, 0), 0.55, 0.15, 4, RED, 0.8f * glow * ramp(t, 16, 40), 0);
            }
        }

        if (t >= 56 && st < 0) {
            // glowing trail behind the falling spear
            Vec3 head = spear(t);
            // The trail runs back along the same path direction used for the shaft.
            Sky.trail(d, head, head.subtract(spear(t + 1)), 4, 150, RED, 1f);
            d.glow(head, 12, RED, 0.9f);
        }

        // impact shockwaves
        if (st >= 0) {
            // Rings start 0, 8 and 20 ticks after impact. At power 1 they reach 324, 288 and 324.
            shockwave(d, target, st, 60, r * 9, 0xFFFFFF);
            shockwave(d, target, st - 8, 70, r * 8, 0xFFB45A);
            shockwave(d, target, st - 20, 80, r * 9, RED);
        }
        // The additive pass is closed before the flipbook frames, which redraw the plume with each
        // ramp they are given.
        d.end();

        // flipbook frames of the plume
        com.obbevio.astral.client.fx.Toon.frames(d, target.add(0, r * 1.2, 0), st, seed,
                (dd, ramp, dust) -> com.obbevio.astral.client.fx.Toon.plume(dd, target, st, 240, r * 1.5, ramp, dust, 1.0, light, seed));
    }
}
