/*
 * Draws the fissure strike on the client, keyed to the weapon's impact tick. Before impact, a
 * pulsing seam is drawn along the full cleave axis. After impact, a lit rift tears outward to 120
 * units over 60 ticks and then fades. The flashes, shakes, captions and camera use the same impact
 * tick and reached() distance, so they stay in step with what is drawn.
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

/** The fissure ({@link com.obbevio.astral.WeaponType#FISSURE}) — the ground itself is the effect. */
public class FissureFx extends StrikeFx {

    /**
     * Every timing threshold in this class is an offset from this tick.
     */
    private final int impact = type.impactTick;

    public FissureFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.FISSURE, target, dir, seed, power, caster);
    }

    private double reached(float t) {
        // Returns 0 until impact, then grows linearly and is clamped at 120 after 60 ticks; for
        // example, 30 ticks after impact it gives 60.
        return 120.0 * Math.max(0.0, Math.min(1.0, (t - impact) / 60.0));
    }

    /** A point along the cleave axis, snapped to the ground. */
    private Vec3 point(double along) {
        Vec3 p = Layouts.fissurePoint(target, dirH(), seed, along, power);
        // Swapping the layout's height for the ground height keeps the rift on the terrain.
        return new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
    }

    @Override
    protected void onTick(int t) {
        if (t == impact) {
            FxManager.flash(0.5f, 0xFFD0A0, target);
            FxManager.shake(5, target);
        }
        // Small shakes every third tick follow the leading edge, and they continue for 20 ticks
        // after it stops at full length.
        if (t > impact && t < impact + 60 + 20 && t % 3 == 0) {
            FxManager.shake(2.2f, point(reached(t)));
        }
    }

    @Override
    public String caption(float t) {
        if (t < impact) return "caption.astralordnance.locked";
        if (t < impact + 60) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        Vec3 dh = dirH();
        Vec3 cam = clearOfGround(target.add(dh.scale(-46)).add(Layouts.side(dh).scale(54)).add(0, 46, 0), 8);
        // The look point leads at 80% of the current reach, with a floor of 10, so the camera pans
        // along as the rift tears forward.
        Vec3 look = target.add(dh.scale(Math.max(10, reached(t) * 0.8)));
        return CameraShot.look(cam, look, filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;
        d.begin(Draw.Mode.ADD, true);
        if (t < impact) {
            // Charging: an amber seam building along the axis.
            float charge = 0.5f + 0.5f * (float) Math.sin(t * 0.6);
            Vec3 prev = null;
            for (double s = 0; s <= 120; s += 4) {
                Vec3 q = point(s).add(0, 0.6, 0);
                if (prev != null) d.tube(prev, q, 0.35, 0.35, 5, c, 0.3f + 0.5f * charge, 0.3f + 0.5f * charge);
                prev = q;
            }
            d.glow(target.add(0, 1, 0), 4 + 4 * charge, c, 0.8f);
        } else {
            double reach = reached(t);
            float since = t - impact - 60;
            // This stays at 1 while the rift is still tearing; afterwards it falls as ramp(since,
            // 20, 90) rises, and each segment is skipped once it reaches 0.
            float settle = since < 0 ? 1 : 1 - ramp(since, 20, 90);
            // The fissure itself: a lit rift along the length reached so far.
            Vec3 prev = null;
            for (double s = 0; s <= reach; s += 3) {
                Vec3 q = point(s);
                if (prev != null && settle > 0) {
                    double w = Layouts.fissureWidth(seed, s, power) * 0.5;
                    d.quad(prev.add(0, -6, 0), q.add(0, -6, 0), q.add(0, 14 + w * 2, 0), prev.add(0, 14 + w * 2, 0),
                            c, 0.5f * settle, 0.5f * settle, 0, 0);
                    d.tube(prev.add(0, -4, 0), q.add(0, -4, 0), w, w, 6, 0xFFE2A0, 0.3f * settle, 0.3f * settle);
                }
                prev = q;
            }
            // Leading edge still tearing forward.
            if (since < 0) {
                Vec3 nose = point(reach);
                d.glow(nose.add(0, 2, 0), 14, 0xFFFFFF, 0.9f);
                d.glow(nose.add(0, 2, 0), 26, c, 0.7f);
                shockwave(d, nose, (t * 3) % 12, 12, 26 * power, c);
                for (int k = 0; k < 8; k++) {
                    // Each seed mixes k with t/2, so every spark keeps the same direction for two
                    // ticks and then jumps to a new one.
                    Random r = new Random(seed + k * 59 + (long) (t / 2) * 211);
                    Vec3 out = new Vec3(r.nextDouble() - 0.5, 0.6 + r.nextDouble(), r.nextDouble() - 0.5).normalize();
                    d.tube(nose, nose.add(out.scale(10 + r.nextDouble() * 16)), 0.8, 0.05, 5, 0xFFB070, 0.8f, 0);
                }
            }
            // A wide shockwave from the point of impact.
            shockwave(d, target, t - impact, 30, 50 * power, 0xFFFFFF);
        }
        d.end();
    }
}
