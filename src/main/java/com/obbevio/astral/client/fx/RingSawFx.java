/*
 * Plays a strike in which a tilted giant planet and its ring appear at a fixed point beside the
 * target. The ring then swings down onto a straight cut line running 60 blocks either side of the
 * target, saws along it, and flies back. hub, axle and spin give the ring's centre, axis and angle
 * for a tick. render, camera and caption all switch on the same boundaries: tick 34, impact, done
 * (impact + 60) and 200. onTick adds a flash and shake at impact, and lighter shakes while
 * cutting.
 */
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

public class RingSawFx extends StrikeFx {

    /**
     * Colours for the debris chunks, picked in turn by chunk index modulo 4.
     */
    private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x6A6A6A};

    private final int impact;
    private final int done;
    /**
     * Model scale; with power 1, k is 20 and the ring radius is 2.375 * 20 = 47.5.
     */
    private final double k;
    private final double radius;
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    private final Vec3 planet;
    private final Vec3 tilt;
    private final Vec3 first;
    private final Vec3 last;
    private final BoxModel giant = BoxModels.get("planet_gas");
    private final BoxModel ring = BoxModels.get("planet_ring");

    public RingSawFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.RING_SAW, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        this.done = impact + 60;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.k = 20.0 * power;
        this.radius = 2.375 * k;
        this.light = keyLight();
        this.planet = Layouts.sawPlanet(target, dh);
        // World up, nudged toward side and away from dh, then normalised; the giant's resting axis
        // and the ring's axis before it spools.
        this.tilt = Draw.UP.add(side.scale(0.3)).add(dh.scale(-0.15)).normalize();
        // The ring's centre sits at radius - 24*power above the cut line, so a circle of that
        // radius reaches 24*power below target level.
        double axle = radius - 24.0 * power;
        // first and last are the ends of the cut, 60 blocks before and after the target along dh,
        // lifted to axle height.
        this.first = target.add(dh.scale(-60)).add(0.0, axle, 0.0);
        this.last = target.add(dh.scale(60)).add(0.0, axle, 0.0);
    }

    private Vec3 hub(float t) {
        if (t < 34) { return planet; }
        if (t < impact) {
            float e = smooth(ramp(t, 34, impact));
            // The e*e term makes the approach accelerate late, and the sine adds a sideways bow
            // peaking at 30*power when e is 0.5.
            return Sky.lerp(planet, first, e * e).add(side.scale(Math.sin(e * Math.PI) * 30 * power));
        }
        // While cutting, the hub rides the cut line as placed by Layouts.sawAlong, keeping first's
        // height above the target.
        if (t <= done) { return target.add(dh.scale(Layouts.sawAlong(impact, t))).add(0.0, first.y - target.y, 0.0); }
        float e = smooth(ramp(t, done + 4, 200));
        return Sky.lerp(last, planet, e).add(0.0, Math.sin(e * Math.PI) * 30 * power, 0.0);
    }

    private Vec3 axle(float t) {
        // The axis turns from tilt to side over ticks 34 to 68 and back over 160 to 200, so while
        // cutting the ring stands in the vertical plane along dh.
        float spool = smooth(ramp(t, 34, 68)) * (1 - smooth(ramp(t, 160, 200)));
        return Sky.lerp(tilt, side, spool).normalize();
    }

    private double spin(float t) {
        // bite counts ticks since 34, capped at 166.
        double bite = Math.max(0.0, Math.min(t, 200) - 34);
        // The ring spins up quadratically for 40 ticks (bite²/80 reaches 20, with slope 1), then
        // linearly at the same slope; at bite 40 this adds 0.42 * 20 = 8.4 radians.
        return t * 0.03 + 0.42 * (bite < 40 ? bite * bite / 80.0 : 20.0 + (bite - 40));
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) {
            FxManager.flash(0.3f, 0xFFE2B0, target);
            FxManager.shake(6, target);
        }
        if (age > impact && age <= done && age % 3 == 0) {
            FxManager.shake(2.5f, target);
        }
    }

    @Override
    public String caption(float t) {
        if (t < 34) { return "caption.astralordnance.arriving"; }
        if (t < impact) { return "caption.astralordnance.inbound"; }
        if (t <= done) { return "caption.astralordnance.cutting"; }
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) { return null; }
        Vec3 eye = clearOfGround(target.add(side.scale(104)).add(dh.scale(-34)).add(0.0, 40, 0.0), 8.0);
        // The aim point eases from the planet toward a point 0.45 radius below the hub between
        // tick 40 and impact - 14, and back between done + 30 and 220.
        float follow = smooth(ramp(t, 40, impact - 14)) * (1 - smooth(ramp(t, done + 30, 220)));
        Vec3 near = hub(t).add(0.0, -radius * 0.45, 0.0);
        return CameraShot.look(eye, Sky.lerp(planet, near, follow), filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;
        float in = smooth(ramp(t, 2, 26)) * (1 - smooth(ramp(t, 212, type.endTick - 4)));
        // The portal opens over ticks 0 to 14 and closes over 30 to 54. It opens again at 200 to
        // 214 and shuts by endTick.
        float gate = smooth(ramp(t, 0, 14)) * (1 - smooth(ramp(t, 30, 54)))
            + smooth(ramp(t, 200, 214)) * (1 - smooth(ramp(t, type.endTick - 14, type.endTick)));
        d.portal(planet.add(dh.scale(-36.0f * power)), dh, 46 * power * gate, t, 0xB45CFF);
        // Once the models are nearly invisible, only the portal is drawn.
        if (in < 0.02f) { return; }

        Vec3 hub = hub(t);
        Vec3 axle = axle(t);

        d.pushScale(planet, in);
        giant.render(d, Sky.world(planet, tilt, t * 0.012, k), light, BoxModel.Pose.REST);
        d.popScale();

        d.pushScale(hub, in);
        ring.render(d, Sky.world(hub, axle, spin(t), k), light, BoxModel.Pose.REST);
        d.popScale();

        boolean sawing = t >= impact && t <= done;
        // The hub projected down to target height; debris and sparks spray from this point.
        Vec3 bite = new Vec3(hub.x, target.y, hub.z);
        if (sawing) {
            // Reseeding every frame gives each of the 70 chunks the same random draws, so the
            // order of nextDouble calls must stay fixed. frac cycles from 0 to 1 at each chunk's
            // own speed and phase.
            Random r = new Random(seed);
            d.begin(Draw.Mode.SOLID, true);
            for (int i = 0; i < 70; i++) {
                double frac = (t * (0.035 + r.nextDouble() * 0.03) + r.nextDouble()) % 1.0;
                Vec3 along = dh.scale(-(0.5 + r.nextDouble())).add(side.scale((r.nextDouble() - 0.5) * 0.9)).add(0.0, 0.8 + r.nextDouble() * 0.9, 0.0);
                // A parabola: for frac 0.5 at power 1 the chunk is 17 along its direction and has
                // dropped 6.5.
                Vec3 p = bite.add(along.scale(frac * 34 * power)).add(0.0, -26 * power * frac * frac, 0.0);
                double s = (0.8 + r.nextDouble() * 1.5) * power;
                Vec3 n = new Vec3(Math.cos(t * 0.3 + i), Math.sin(t * 0.2 + i), Math.sin(t * 0.25 + i * 0.5)).normalize();
                Vec3[] b = Draw.basis(n);
                d.box(p, b[0].scale(s), b[1].scale(s), n.scale(s), EARTH[i % EARTH.length], light);
            }
            d.end();
        }

        d.begin(Draw.Mode.ADD, true);
        d.glow(planet, 34 * power * in, c, 0.22f * in);

        // Before impact, a pulsing thin line marks the whole cut.
        if (t < impact) {
            float p = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            Vec3 a = target.add(dh.scale(-60)).add(0.0, 0.8, 0.0);
            Vec3 b = target.add(dh.scale(60)).add(0.0, 0.8, 0.0);
            d.tube(a, b, 0.5, 0.5, 6, c, 0.25f + 0.45f * p, 0.25f + 0.45f * p);
        }
        if (t > 34 && t < 200) {
            // The rim glow fades in over ticks 54 to impact and out over done to done + 30.
            float sub = smooth(ramp(t, 54, impact)) * (1 - smooth(ramp(t, done, done + 30)));
            d.disc(hub, axle, radius * 0.96, radius * 1.03, 0xFFE2B0, 0.0f, 0.7f * sub);
            d.disc(hub, axle, radius * 0.60, radius * 0.98, c, 0.0f, 0.12f * sub);
        }

        if (sawing) {
            // A separate seed keeps the spark stream independent of the debris stream.
            Random f = new Random(seed + 9);
            for (int i = 0; i < 40; i++) {
                double frac = (t * (0.08 + f.nextDouble() * 0.06) + f.nextDouble()) % 1.0;
                Vec3 along = dh.scale(-(0.4 + f.nextDouble() * 1.2)).add(side.scale((f.nextDouble() - 0.5) * 0.7)).add(0.0, 0.4 + f.nextDouble() * 1.3, 0.0);
                Vec3 p = bite.add(along.scale(frac * 26 * power)).add(0.0, -14 * power * frac * frac, 0.0);
                d.glow(p, (2.2 - 1.4 * frac) * power, (i % 3 == 0) ? 0xFFFFFF : 0xFFC860, (float) (1 - frac));
            }
            d.glow(bite.add(0.0, 2.0, 0.0), 18 * power, 0xFFD890, 0.9f);
            Vec3 from = target.add(dh.scale(-60)).add(0.0, 0.6, 0.0);
            // A glowing trench runs from the start of the cut to the current bite point.
            d.tube(from, bite.add(0.0, 0.6, 0.0), 1.6 * power, 2.2 * power, 6, 0xFF8A2A, 0.10f, 0.55f);
        }

        float after = t - done;
        // After cutting, the whole cut glows and fades linearly over 50 ticks; at after = 25 the
        // alpha is 0.175.
        if (after >= 0 && after < 50) {
            Vec3 c1 = target.add(dh.scale(-60)).add(0.0, 0.6, 0.0);
            Vec3 c2 = target.add(dh.scale(60)).add(0.0, 0.6, 0.0);
            d.tube(c1, c2, 1.6 * power, 1.6 * power, 6, 0xFF8A2A, 0.35f * (1 - after / 50), 0.35f * (1 - after / 50));
        }
        // A shockwave starts at the cut's near end, aged from impact.
        shockwave(d, target.add(dh.scale(-60)), t - impact, 30, 50.0f * power, 0xFFE2B0);
        d.end();
    }
}
