/*
 * Animates a missile barrage on the client. onTick fires one-shot flashes and shakes at exact
 * ages, while caption, camera and render work purely from the time they are given and rebuild the
 * whole scene each frame. Missile index k (0 to 27) keys its launch tick, source portal and impact
 * point through Layouts. Each missile flies for 30 ticks, and its explosion is then driven by the
 * time since impact. Impact points are cached in hits on first use, and explosion sizes are fixed
 * from the seed in the constructor.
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

/** Missile barrage: a row of rift portals opens, 28 missiles fly out of them
 * toward the target area and explode on impact. */
public class BarrageFx extends StrikeFx {

    /**
     * Time at which the camera leaves the portal pull-back for the strike shot; in cinematic mode
     * a white flash covers the change.
     */
    private static final int CUT = 100;
    private static final Vec3 LIGHT = new Vec3(0.3, 0.85, 0.4).normalize();

    private final Vec3[] hits = new Vec3[28];
    private final double[] sizes = new double[28];
    /**
     * Launch tick of index 27, which times the portal closing, the firing caption and the target
     * ring.
     */
    private final int lastLaunch = Layouts.barrageLaunchTick(27);

    public BarrageFx(Vec3 target, Vec3 dir, long seed, float power, boolean cinematic) {
        super(WeaponType.RIFT_BARRAGE, target, dir, seed, power, cinematic);
        // Seeded from the mixed seed, so each missile's size repeats for the same seed and power.
        // Sizes fall in [4.5, 6.7) times power, so power 2 gives 9 to 13.4.
        java.util.Random rnd = new java.util.Random(seed ^ 0x5DEECE66DL);
        for (int k = 0; k < sizes.length; k++) {
            sizes[k] = (4.5 + rnd.nextDouble() * 2.2) * power;
        }
    }

    /**
     * Fills the cache on first call, whether from onTick at launch or from render, and takes the
     * height from ground() at the impact's x and z.
     */
    private Vec3 hit(int k) {
        if (hits[k] == null) {
            Vec3 xz = Layouts.barrageImpact(target, seed, k, power);
            hits[k] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return hits[k];
    }

    @Override
    protected void onTick(int age) {
        if (cinematic && age == CUT) FxManager.flash(0.9F, 0xFFFFFF, null);
        for (int k = 0; k < 28; k++) {
            int launch = Layouts.barrageLaunchTick(k);
            if (age == launch) hit(k);
            // Launch plus 30 is the landing tick, the same point where render's flight fraction f
            // reaches 1.
            if (age == launch + 30) {
                FxManager.flash(0.3F, 0xFFC890, hit(k));
                FxManager.shake(1.1F, hit(k));
            }
        }
    }

    @Override
    public String caption(float time) {
        if (time < 60) return "caption.astralordnance.rift_opening";
        // The firing caption lasts until the last missile lands.
        if (time < lastLaunch + 30) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        Vec3 dh = dirH();
        float blend = filmBlend(time, 12, 14, 15);
        if (time < 12) return null; // no camera override while the rift starts to open
        if (time < CUT) {
            // Slowly pull back from behind the central portal.
            Vec3 mid = Layouts.barragePortal(target, dh, 3);
            // The camera drifts back by 0.08 per tick: 36 blocks behind the middle portal at time
            // 12, and about 43 just before CUT.
            Vec3 pos = mid.add(dh.scale(-36 - (time - 12.0F) * 0.08)).add(0, 12, 0);
            return CameraShot.look(pos, target.add(0, 20, 0), blend);
        }
        // The strike shot: behind and high, framing the whole impact field.
        Vec3 pos = clearOfGround(target.add(dh.scale(-88)).add(Layouts.side(dh).scale(42)).add(0, 36, 0), 8.0);
        return CameraShot.look(pos, target.add(0, 12, 0), blend);
    }

    @Override
    public void render(Draw d, float time) {
        Vec3 dh = dirH();
        int c = type.color;
        // Falls from 1 to 0 between 10 and 35 ticks after the last launch and scales every portal
        // shut.
        float close = 1.0F - smooth(ramp(time, lastLaunch + 10, lastLaunch + 35));

        // Rift portals open one after another and close after the last launch.
        for (int i = 0; i < 7; i++) {
            // Portal i opens from 10+5i to 30+5i, so the last one (i = 6) is fully open at 60,
            // when the opening caption ends.
            float open = smooth(ramp(time, 10 + i * 5, 30 + i * 5)) * close;
            Vec3 p = Layouts.barragePortal(target, dh, i);
            d.portal(p, target.subtract(p).normalize(), 6.0 * open, time + i * 13, c);
        }

        // Missiles: hull, nose cone, body band and cross fins.
        d.begin(Draw.Mode.SOLID, true);
        for (int k = 0; k < 28; k++) {
            // Flight fraction over 30 ticks; missiles not yet launched or already landed are
            // skipped in the solid pass.
            float f = (time - Layouts.barrageLaunchTick(k)) / 30.0F;
            if (f < 0 || f >= 1) continue;
            Vec3 from = Layouts.barragePortal(target, dh, Layouts.barragePortalOf(seed, k));
            Vec3 axis = hit(k).subtract(from).normalize();
            Vec3 pos = missilePos(from, hit(k), f);
            Vec3[] uv = Draw.basis(axis);
            d.cyl(pos.subtract(axis.scale(1.6)), pos.add(axis.scale(1.6)), 0.45, 0.45, 0xD8DCE6, LIGHT); // hull
            d.cyl(pos.add(axis.scale(1.6)), pos.add(axis.scale(2.9)), 0.45, 0.04, c, LIGHT);             // nose
            d.cyl(pos.add(axis.scale(0.9)), pos.add(axis.scale(1.1)), 0.48, 0.48, c, LIGHT);             // body band
            // Two thin boxes cross at right angles around the axis to form the tail fins.
            d.box(pos.subtract(axis.scale(1.3)), uv[0].scale(0.95), uv[1].scale(0.08), axis.scale(0.4), 0x4A5060, LIGHT);
            d.box(pos.subtract(axis.scale(1.3)), uv[0].scale(0.08), uv[1].scale(0.95), axis.scale(0.4), 0x4A5060, LIGHT);
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // Pulsing target ring until the last missile lands.
        if (time < lastLaunch + 30) {
            float pulse = 0.5F + 0.5F * (float) Math.sin(time * 0.5);
            // With power 1 the ring's outer radius is 30 and its inner radius 29.2.
            double area = 26.0F * power + 4;
            d.disc(target.add(0, 0.5, 0), Draw.UP, area - 0.8, area, c, 0.0F, 0.30F + 0.5F * pulse);
        }
        for (int k = 0; k < 28; k++) {
            int launch = Layouts.barrageLaunchTick(k);
            float f = (time - launch) / 30.0F;
            if (f < 0) continue;
            if (f < 1) {
                Vec3 from = Layouts.barragePortal(target, dh, Layouts.barragePortalOf(seed, k));
                Vec3 axis = hit(k).subtract(from).normalize();
                Vec3 tail = missilePos(from, hit(k), f).subtract(axis.scale(1.7));
                // Capped at 18, and never longer than the distance back to the launch portal, so
                // the trail doesn't reach behind it.
                double len = Math.min(18.0, tail.distanceTo(from));
                d.tube(tail, tail.subtract(axis.scale(len)), 0.7, 0.05, 16, c, 0.35F, 0.0F);
                d.tube(tail, tail.subtract(axis.scale(len * 0.8)), 0.45, 0.04, 16, c, 0.7F, 0.0F);
                d.tube(tail, tail.subtract(axis.scale(len * 0.5)), 0.22, 0.02, 12, 0xFFFFFF, 0.9F, 0.0F);
                d.glow(tail, 2.4, 0xFFD9A0, 0.9F);
            } else {
                // Ticks since impact, starting at 0 on the landing tick.
                float t = time - launch - 30.0F;
                fireball(d, hit(k), t, 16, sizes[k] * 2.2, 0xFF8A3C);
                shockwave(d, hit(k), t, 18, sizes[k] * 4.0, c);
            }
        }
        d.end();
    }

    /** Moves along the straight line from portal to impact, speeding up on the way. */
    private static Vec3 missilePos(Vec3 from, Vec3 to, float f) {
        // e = 0.4f² + 0.6f gives e(0) = 0, e(0.5) = 0.4 and e(1) = 1, so speed grows from 0.6 to
        // 1.4 times the average.
        double e = f * f * 0.4 + f * 0.6; // ease-in
        return from.add(to.subtract(from).scale(e));
    }
}
