/*
 * Stages a carpet bombing: three gunship models fly over in lanes while 42 bombs fall and land
 * along the strike direction. Each bomb k lands at `Layouts.carpetTick(k)` on a ground point from
 * `Layouts.carpetImpact`, and that point is cached in `hits` on first use. Each bomb is drawn
 * falling for `FALL` ticks before its tick, and its fireball, shockwave and burning column play
 * for 70 ticks after it. `onTick` flashes and shakes at each landing, while `caption` and `camera`
 * follow the run's progress.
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

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Three gunships fly over in lanes and drop a carpet of bombs along the strike direction; each bomb lands with a
 * fireball, a shockwave and a burning column.
 */
public class CarpetFx extends StrikeFx {

    /**
     * Ticks a bomb is visible before landing; `caption` also ends the inbound phase this many
     * ticks before impact.
     */
    private static final int FALL = 18;
    private static final Vec3 LIGHT = new Vec3(0.35, 0.8, 0.45).normalize();

    /**
     * Lazily filled per-bomb ground points; index k runs from 0 to 41, matching every loop here.
     */
    private final Vec3[] hits = new Vec3[42];
    private final int impact;

    public CarpetFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.CARPET_BOMBING, target, dir, seed, power, caster);
        this.impact = type.impactTick;
    }

    private Vec3 hit(int k) {
        // Grounds the layout point once, then returns the cached value; k outside 0..41 throws.
        if (hits[k] == null) {
            Vec3 xz = Layouts.carpetImpact(target, dirH(), k, power);
            hits[k] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return hits[k];
    }

    @Override
    protected void onTick(int age) {
        // Checks all 42 bombs on every tick, so bombs that share a tick each flash and shake.
        for (int k = 0; k < 42; k++) {
            if (age == Layouts.carpetTick(k)) {
                FxManager.flash(0.22F, 0xFFD9A0, hit(k));
                FxManager.shake(1.4F, hit(k));
            }
        }
    }

    @Override
    public String caption(float time) {
        if (time < impact - FALL) return "caption.astralordnance.inbound";
        if (time < Layouts.carpetTick(41)) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        Vec3 dh = dirH();
        Vec3 pos = clearOfGround(target.add(dh.scale(50.0)).add(Layouts.side(dh).scale(-120.0)).add(0, 44.0, 0), 8.0);
        // Pans 2.4 per tick from −20 and is clamped to 140; at 30 ticks past impact, along is 52.
        double along = Math.max(-20.0, Math.min(140.0, -20.0 + (time - impact) * 2.4));
        return CameraShot.look(pos, target.add(dh.scale(along)).add(0, 26.0, 0), filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        Vec3 dh = dirH();
        Vec3 side = Layouts.side(dh);
        Vec3 up = Draw.UP;
        List<Vec3> planes = new ArrayList<>();
        BoxModel model = BoxModels.get("gunship");
        // propeller bones spin through the pose, each offset by its index digit
        double spin = time * 97.0F;
        BoxModel.Pose pose = bone -> bone.startsWith("prop_")
            ? new Vec3(0, 0, spin + (bone.charAt(5) - '0') * 40) : null;
        for (int i = -1; i <= 1; i++) {
            Vec3 p = Layouts.planePos(target, dh, i, time, power);
            // Planes more than 700 from the target get neither a model nor a shadow.
            if (p.distanceTo(target) > 700.0) continue;
            planes.add(p);
            model.render(d, new BoxModel.Placement(p, dh, up, 2.4), LIGHT, pose);
        }
        d.begin(Draw.Mode.SOLID, true);
        for (int k = 0; k < 42; k++) {
            float t = time - (Layouts.carpetTick(k) - FALL);
            if (t < 0 || t >= FALL) continue;
            Vec3 b = bomb(k, t, dh);
            // Each bomb points from its current position toward its landing point.
            Vec3 nose = hit(k).subtract(b).normalize();
            d.cyl(b.subtract(nose.scale(1.1)), b.add(nose.scale(0.9)), 0.42, 0.42, 0x2E3440, LIGHT);
            d.cyl(b.add(nose.scale(0.9)), b.add(nose.scale(1.6)), 0.42, 0.05, 0x2E3440, LIGHT);
        }
        d.end();
        for (Vec3 p : planes) {
            d.shadow(new Vec3(p.x, ground(p.x, p.z, target.y), p.z), 16.0, 0.3F);
        }
        d.begin(Draw.Mode.ADD, true);
        if (time < impact) {
            // pulsing lane markers along the bombing run
            float tl = 0.5F + 0.5F * (float) Math.sin(time * 0.5);
            Vec3 a = target.add(dh.scale(-20)).add(0, 0.8, 0), b = target.add(dh.scale(140)).add(0, 0.8, 0);
            for (int i = -1; i <= 1; i++) {
                // Three lane markers run 12·power apart, from 20 behind to 140 ahead of the
                // target.
                Vec3 off = side.scale(i * 12 * power);
                d.tube(a.add(off), b.add(off), 0.5, 0.5, 5, c, 0.2F + 0.4F * tl, 0.2F + 0.4F * tl);
            }
        }
        for (int k = 0; k < 42; k++) {
            float t = time - Layouts.carpetTick(k);
            if (t < 0 || t > 70) continue;
            Vec3 h = hit(k);
            double size = 5.5 * power;
            fireball(d, h, t, 20, size * 2.6, c);
            fireball(d, h, t, 12, size * 1.4, 0xFFFFFF);
            shockwave(d, h, t, 20, size * 4.0, 0xFFE2A0);
            // a burning column rises and widens after each hit, then fades
            float burn = ramp(t, 4, 14) * (1.0F - ramp(t, 30, 70));
            if (burn > 0) {
                d.tube(h, h.add(0, 16.0 + t * 0.5, 0), size * 0.9, size * (1.2 + t * 0.02), 12, 0xFF7A2A, 0.3F * burn, 0F);
            }
        }
        d.end();
    }

    private Vec3 bomb(int k, float t, Vec3 dh) {
        float f = t / FALL;
        Vec3 h = hit(k);
        // Release point: above the hit at the centre plane's time-0 height, set back along the
        // strike direction.
        Vec3 drop = new Vec3(h.x, Layouts.planePos(target, dh, 0, 0, power).y, h.z).subtract(dh.scale(30.239999999999995));
        Vec3 flat = drop.add(h.subtract(drop).scale(f));
        // Horizontal motion is linear in f while the drop goes with f², so at f = 0.5 the bomb is
        // halfway across but only a quarter of the way down.
        return new Vec3(flat.x, drop.y + (h.y - drop.y) * f * f, flat.z);
    }
}
