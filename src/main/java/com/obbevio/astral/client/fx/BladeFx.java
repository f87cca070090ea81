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
 * ═══════════════════════════════════════ blade_rain ════════════════
 * Thirty blades drop out of rifts opened in the sky, each at its own tick.
 * A blade falls from its gate to its ground point, stands there while it
 * charges, then bursts.
 */
public class BladeFx extends StrikeFx {

    /** Ticks a blade takes to fall from its gate to the ground. */
    private static final int FALL = 8;
    /** Ticks a landed blade stands and charges before it bursts. */
    private static final int STAND = 26;
    private static final Vec3 LIGHT = new Vec3(0.35, 0.80, 0.45).normalize();
    /**
     * Ground points are computed lazily and cached per blade, so each terrain lookup runs once;
     * the array size must match the 30 blades looped over everywhere.
     */
    private final Vec3[] hits = new Vec3[30];

    public BladeFx(Vec3 target, Vec3 dir, long seed, float power,
            boolean caster) {
        super(WeaponType.BLADE_RAIN, target, dir, seed, power, caster);
    }

    private Vec3 hit(int k) {
        if (hits[k] == null) {
            Vec3 xz = Layouts.bladeImpact(target, seed, k, power);
            hits[k] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return hits[k];
    }

    /** Where a blade leaves the rift — scattered across the whole sky. */
    private Vec3 gate(int k) {
        // Seeded per blade from the strike seed, so every frame and every client places the same
        // gate for blade k; a fresh Random is built each call.
        Random rnd = new Random(seed * 13 + k * 3571L);
        // Gates scatter up to 18 blocks either way horizontally and sit 62 to 86 blocks above the
        // ground point.
        return hit(k).add((rnd.nextDouble() - 0.5) * 36,
                62 + rnd.nextDouble() * 24, (rnd.nextDouble() - 0.5) * 36);
    }

    @Override protected void onTick(int age) {
        for (int k = 0; k < 30; k++) {
            // Fires at the landing tick, then again STAND ticks later when the blade bursts;
            // equality tests mean each fires only on that exact tick.
            if (age == Layouts.bladeTick(k)) FxManager.shake(1.1f, hit(k));
            if (age == Layouts.bladeTick(k) + STAND)
                FxManager.flash(0.2f, 0xFFF0C0, hit(k));
        }
    }

    @Override public String caption(float t) {
        // The caption switches to firing FALL ticks before impactTick, when the first blade leaves
        // its gate.
        if (t < type.impactTick - FALL) return "caption.astralordnance.rift_opening";
        if (t < Layouts.bladeTick(29)) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    /**
     * A fixed wide shot from behind and to the side of the target, looking
     * up into the volley.
     */
    @Override public CameraShot camera(float t) {
        // No camera for the first 12 ticks, then it blends in over the filmBlend window.
        if (t < 12) return null;
        Vec3 h = dirH();
        Vec3 eye = target.add(h.scale(-96)).add(Layouts.side(h).scale(34)).add(0, 36, 0);
        eye = clearOfGround(eye, 8);
        return CameraShot.look(eye, target.add(0, 30, 0), filmBlend(t, 12, 14, 15));
    }

    @Override public void render(Draw d, float t) {
        int c = type.color;

        // The gates — dark discs opening in the sky, facing the ground point.
        d.begin(Draw.Mode.ALPHA, true);
        for (int k = 0; k < 30; k++) {
            // tt is measured from the blade leaving its gate: 0 at launch, FALL at landing.
            float tt = t - (Layouts.bladeTick(k) - FALL);
            // The gate opens over tt -22 to -6 and closes over 4 to 16, so it is fully open from 6
            // ticks before launch until 4 after.
            float open = smooth(ramp(tt, -22, -6))
                    * (1 - smooth(ramp(tt, 4, 16)));
            if (open > 0.02f) {
                d.disc(gate(k), hit(k).subtract(gate(k)).normalize(), 0,
                        5 * open, 0x140E04, 0.9f, 0.9f);
            }
        }
        d.end();

        // Falling blades — solid, travelling from the gate to the ground point.
        BoxModel sword = BoxModels.get("blade");
        // Scales the model so that its length tracks power; at power 4.9375 the scale is exactly
        // 17.
        double bs = 17.0f * power / 4.9375;
        for (int k = 0; k < 30; k++) {
            float tt = t - (Layouts.bladeTick(k) - FALL);
            // A blade is drawn from launch until it bursts at STAND + 8 ticks after launch.
            if (tt < 0 || tt > STAND + 8) continue;
            Vec3 gate = gate(k);
            Vec3 hit = hit(k);
            Vec3 axis = hit.subtract(gate).normalize();
            // Linear fall from gate to ground point; after landing the tip sits 2.5 blocks past
            // the ground point along the fall axis.
            Vec3 tip = tt < FALL ? gate.add(hit.subtract(gate).scale(tt / FALL))
                    : hit.add(axis.scale(2.5)); // sunk into the ground, that much
            Vec3[] bex = Draw.basis(axis);
            // The model origin is set back 5.375 scaled units from the tip so that its far end
            // lands on the tip.
            sword.render(d, new BoxModel.Placement(
                    tip.subtract(axis.scale(5.375 * bs)), bex[1], axis, bs),
                    LIGHT, BoxModel.Pose.REST);
        }

        d.begin(Draw.Mode.ADD, true);

        // The target ring pulses until the last blade has landed.
        if (t < Layouts.bladeTick(29)) {
            // g swings between 0 and 1, so ring alpha pulses from 0.25 to 0.65.
            float g = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            double r = 36f * power + 3;
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 1, r, c, 0,
                    0.25f + 0.40f * g);
        }

        for (int k = 0; k < 30; k++) {
            float tt = t - (Layouts.bladeTick(k) - FALL);
            Vec3 gate = gate(k);
            Vec3 hit = hit(k);
            Vec3 axis = hit.subtract(gate).normalize();

            // The rift: glowing rings opening over the gate while the blade waits.
            float open = smooth(ramp(tt, -22, -6))
                    * (1 - smooth(ramp(tt, 4, 16)));
            if (open > 0.02f) {
                for (int ring = 0; ring < 3; ring++) {
                    // Three rings at 0.45, 0.75 and 1.05 of the gate radius, each wobbling by up
                    // to 0.08 out of phase.
                    double rr = 5f * open * (0.45 + ring * 0.30
                            + 0.08 * Math.sin(t * 0.4 + ring));
                    d.disc(gate, axis, rr, rr + 0.35, c,
                            0.9f * open, 0.9f * open);
                }
                d.disc(gate, axis, 5f * open, 8f * open, c,
                        0.5f * open, 0);
            }

            if (tt >= 0 && tt < FALL) {
                // Falling: a streak trailing behind the tip.
                Vec3 tip = gate.add(hit.subtract(gate).scale(tt / FALL));
                d.tube(tip, tip.subtract(axis.scale(30)), 1.6, 0.1, 8, c, 0.6f, 0);
                d.glow(tip, 4, 0xFFFFFF, 0.9f);
            } else if (tt >= FALL && tt < STAND + 8) {
                // lift reaches 1 at tt = FALL + STAND and goes a little past it, up to about 1.3,
                // before the burst.
                float lift = (tt - FALL) / STAND;
                // Standing: the blade glows brighter as it charges.
                Vec3 foot = hit.subtract(axis.scale(15f * power));
                double r = 1.8 * power;
                d.tube(hit, foot, r, r, 8, c,
                        0.15f + 0.5f * lift, 0.15f + 0.5f * lift);
                d.glow(hit, 3 + 6 * lift, c, 0.5f + 0.4f * lift);
                shockwave(d, hit, tt - FALL, 12, 12f * power, 0xFFFFFF);
            } else if (tt >= STAND + 8) {
                // Impact: fireballs and a shockwave at the ground point.
                float bt = tt - FALL - STAND;
                fireball(d, hit, bt, 16, 11f * power, c);
                fireball(d, hit, bt, 10, 6f * power, 0xFFFFFF);
                shockwave(d, hit, bt, 18, 20f * power, c);
            }
        }
        d.end();
    }
}
