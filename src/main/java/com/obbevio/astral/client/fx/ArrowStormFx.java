/*
 * Renders an arrow-storm strike as a function of the sequence time t. gathered() gives the cloud's
 * presence; render() uses it to draw the sky tint, the cloud puffs, the flashes inside the cloud
 * and the falling arrows. camera() frames the target from behind and to one side, and onTick()
 * fires shakes and flashes by integer age. The random layout is reseeded from seed on every
 * render, so each frame of one strike draws the same cloud and arrows.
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
 * Arrow storm: a dark cloud gathers over the target, flickers from within, and rains arrows down
 * on it while it lasts before breaking up again.
 */
public class ArrowStormFx extends StrikeFx {
    private static final int[] CLOUD = {0xF0F0F4, 0x9A9CA8, 0x6A6C78, 0x3E404A, 0x24262E};

    private final Vec3 dh = dirH();
    private final Vec3 side = Layouts.side(dh);
    private final Vec3 light = keyLight();
    private final Vec3 heart;
    private final double r;

    public ArrowStormFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.ARROW_STORM, target, dir, seed, power, caster);
        this.r = 28.0 * power;
        this.heart = target.add(0, 60.0 * power + 6.0, 0);
    }

    private float gathered(float t) {
        // Multiplies an in-ramp over ticks 0 to 40 by one minus an out-ramp over ticks 120 to 170,
        // so the cloud holds at full strength between 40 and 120.
        return smooth(ramp(t, 0f, 40f)) * (1 - smooth(ramp(t, 120f, 170f)));
    }

    @Override
    protected void onTick(int age) {
        if (age >= 40 && age < 110 && age % 5 == 0) FxManager.shake(1.5f, target);
        // Inside 10..110, age % 23 == 7 fires at ages 30, 53, 76 and 99, while the shake above
        // fires every fifth tick from 40 to 105.
        if (age % 23 == 7 && age > 10 && age < 110) FxManager.flash(0.12f, 0xDCE4FF, target);
    }

    @Override public String caption(float t) {
        if (t < 40) return "caption.astralordnance.light_fails";
        if (t < 110) return "caption.astralordnance.firing";
        return "caption.astralordnance.gone";
    }

    @Override public CameraShot camera(float t) {
        if (t < 10) return null;
        float g = smooth(ramp(t, 50f, 80f));
        // rises while the aim drops from the cloud toward the target
        Vec3 pos = clearOfGround(target.add(dh.scale(-(r + 30))).add(side.scale(20))
                .add(0, 8 + 14 * g, 0), 4.0);
        // As g rises between ticks 50 and 80, the aim's blend weight from the cloud centre toward
        // the target goes from 0.25 to 0.85.
        return CameraShot.look(pos, Sky.lerp(heart, target, 0.25 + 0.6 * g),
                filmBlend(t, 10, 14, 15));
    }

    @Override public void render(Draw d, float t) {
        float g = gathered(t);
        // louring sky
        Toon.sky(d, 0x22242C, 0.55f * g);
        if (g < 0.02f) return;

        // The puffs and the arrows draw in turn from this one generator, so changing the puff
        // count or its draws moves every arrow too.
        java.util.Random rnd = new java.util.Random(seed);
        // the gathering cloud deck
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < 70; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double dist = Math.sqrt(rnd.nextDouble()) * r * 1.35;
            double size = (5 + rnd.nextDouble() * 7) * power * g
                    * (1 + 0.06 * Math.sin(t * 0.05 + i));
            Vec3 c = heart.add(Math.cos(a) * dist,
                    (rnd.nextDouble() - 0.3) * 6 * power + 2 * Math.sin(t * 0.03 + i),
                    Math.sin(a) * dist);
            Toon.puff(d, c, size, CLOUD[4], CLOUD[3], CLOUD[2], light);
        }
        d.end();
        d.begin(Draw.Mode.ADD, true);
        // flashes deep in the cloud deck
        for (int i = 0; i < 4; i++) {
            int beat = (int) (t / 9) + i * 7;
            // Each slot reseeds from its 9-tick beat, so a flash stays in place for 9 ticks and
            // then jumps; about 45 percent of beats light, and the separate generator leaves rnd's
            // sequence untouched.
            java.util.Random f = new java.util.Random(seed + beat);
            if (f.nextDouble() > 0.45) continue;
            Vec3 at = heart.add((f.nextDouble() - 0.5) * r * 1.6, -2,
                    (f.nextDouble() - 0.5) * r * 1.6);
            d.glow(at, 14 * power, 0xC8D4FF, 0.5f * g);
        }
        // arrows falling through the storm, wrapping back to the top
        if (t >= 40 && t < 130) {
            for (int i = 0; i < 60; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double dist = Math.sqrt(rnd.nextDouble()) * r;
                double ph = rnd.nextDouble();
                // Each arrow loops every 1/0.06, about 16.7 ticks. With power 1, t of 50 and ph of
                // 0.2, the phase is 3.2 mod 1 = 0.2, so y = 60 × 0.8 = 48.
                double y = 60.0 * power * (1 - ((t * 0.06 + ph) % 1.0));
                Vec3 p = target.add(Math.cos(a) * dist, y, Math.sin(a) * dist);
                d.tube(p, p.add(0, 6, 0), 0.08, 0.02, 3, 0xDCDCE4, 0.5f, 0f);
            }
        }
        d.end();
    }
}
