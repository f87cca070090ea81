/*
 * Plays the Void Rail strike from the tick value t. Before impact a rift opens at the target, a
 * pulsing line marks the strike direction, and bolts converge on a core as the charge builds. At
 * impact onTick flashes and shakes. render then extends a beam from the muzzle along dir for 60
 * ticks, with rings scrolling along it, while the camera holds one side view.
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

/** A rift opens, charges with converging bolts, then fires a beam along the strike direction. */
public class RailFx extends StrikeFx {
    private final int impact;
    private final double r;

    public RailFx(Vec3 target, Vec3 dir, long seed, float power, boolean showCaster) {
        super(WeaponType.VOID_RAIL, target, dir, seed, power, showCaster);
        this.impact = type.impactTick;
        // Beam base width, 6 per unit of power.
        this.r = 6.0 * power;
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) {
            FxManager.flash(0.9f, 0xE0D0FF, target);
            FxManager.shake(3.5f, target);
        }
        // After impact, a light shake on every fourth tick whose age is between impact and impact
        // + 40.
        if (age > impact && age < impact + 40 && age % 4 == 0) FxManager.shake(1.2f, target);
    }

    @Override
    public String caption(float t) {
        if (t < 30) return "caption.astralordnance.rift_opening";
        if (t < impact) return "caption.astralordnance.charging";
        return "caption.astralordnance.firing";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        Vec3 side = Layouts.side(dirH());
        Vec3 pos = target.add(side.scale(48)).add(dir.scale(28)).add(0, 14, 0);
        pos = clearOfGround(pos, 5);
        return CameraShot.look(pos, target.add(dir.scale(70)), filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;

        double pr = 8.0f * power;
        // The rift opens over ticks 3 to 35 and closes between impact + 45 and impact + 75. The
        // aim line fades with it.
        float inP = smooth(ramp(t, 3, 35)) * (1 - smooth(ramp(t, impact + 45, impact + 75)));
        d.portal(target, dir, pr * inP, t, c);
        Vec3 muzzle = target.add(dir.scale(9.0));

        d.begin(Draw.Mode.ADD, true);
        if (t < impact) {
            // The charge is 0 before tick 20 and reaches 1 at impact.
            float f = ramp(t, 20, impact);
            float o = 0.5f + 0.5f * (float) Math.sin(t * 0.7);
            d.tube(target, target.add(dir.scale(300)), 0.15, 0.15, 5, 0xFF3030, 0.5f * o * inP, 0.0f);
            if (f > 0) {
                Vec3 core = target.add(dir.scale(1.5));
                d.glow(core, 1.0f + 7.0f * f, c, 0.85f * f);
                d.glow(core, 0.5 + 3.0f * f, 0xFFFFFF, 1.0f * f);
                Vec3[] u = Draw.basis(dir);
                for (int j = 0; j < 6; j++) {
                    // Reseeding from seed, j and t / 2 keeps each bolt's start angle fixed for two
                    // ticks across frames before it jumps; t 4.0 to 5.9 all use 2.
                    Random rr = new Random(seed + j * 53L + (long) (t / 2) * 977L);
                    double a = rr.nextDouble() * Math.PI * 2;
                    // Each bolt starts on a circle of rift radius pr around the target, spanned by
                    // the two vectors from Draw.basis(dir).
                    Vec3 st = target.add(u[0].scale(Math.cos(a) * pr)).add(u[1].scale(Math.sin(a) * pr));
                    d.bolt(st, core, 7, pr * 0.12, 0.08, c, f, rr.nextLong());
                }
            }
        } else if (t < impact + 40 + 20) {
            // life stays 1 until 40 ticks after impact and falls to 0 at 58. The branch ends at
            // 60.
            float life = 1 - ramp(t - impact, 40, 58);
            double len = 300.0;
            // The beam grows 20 per tick from 20 at impact and is capped at 300 after 14 ticks.
            double grow = Math.min(len, (t - impact + 1) * 20);
            Vec3 tip = muzzle.add(dir.scale(grow));
            double shake = 0.9 + 0.1 * Math.sin(t * 2.1);
            double width = r * shake * life;
            d.beam(target.add(dir.scale(3)), tip, width, c, 1.0f);
            for (int j = 0; j < 8; j++) {
                // 8 rings 40 apart move 14 per tick, and wrapping by grow keeps them on the drawn
                // length of the beam.
                double off = (t * 14 + j * 40) % grow;
                d.disc(muzzle.add(dir.scale(off)), dir, width * 1.2, width * 1.9,
                        0xFFFFFF, 0.6f * life, 0.0f);
            }
            d.glow(tip, width * 3.0, c, 0.8f * life);
            fireball(d, muzzle, t - impact, 14, r * 3.0, 0xFFFFFF);
        }
        d.end();
    }
}
