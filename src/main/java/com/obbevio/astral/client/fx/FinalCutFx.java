package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/**
 * Final Cut: a thin dark line is drawn across the zone, everything holds still for a moment, then
 * the whole line is cut at once -- a white seam with columns rising along it.
 */
public class FinalCutFx extends StrikeFx {
    private final int impact, still;
    private final double half;          // half the zone
    private final Vec3 dh, side;
    private final Vec3 light;
    private final Vec3 from, to;        // the two ends of the zone

    public FinalCutFx(Vec3 target, Vec3 direction, long seed, float power, boolean caster) {
        super(WeaponType.FINAL_CUT, target, direction, seed, power, caster);
        impact = type.impactTick;
        // Impact tick minus 9. The line must be finished and held still for these 9 ticks.
        still = impact - 9;             // holds still for 9 ticks before the cut
        half = 90 * power;
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        from = target.subtract(dh.scale(half)).add(0, 1.2, 0);
        to = target.add(dh.scale(half)).add(0, 1.2, 0);
    }

    @Override
    protected void onTick(int tick) {
        // flash and shake the moment the line is cut
        if (tick == impact) {
            FxManager.flash(0.7f, 0xFFFFFF, target);
            FxManager.shake(12, target);
        }
    }

    @Override
    public String caption(float t) {
        if (t < still) return "caption.astralordnance.drawing";
        if (t < impact) return "caption.astralordnance.silence";
        return "caption.astralordnance.cutting";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        Vec3 out = clearOfGround(target.add(side.scale(half * 1.25))
                .add(dh.scale(-half * 0.35)).add(0, 54, 0), 8);
        return CameraShot.look(out, target.add(0, 4, 0), filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        float cut = t - impact;
        // ash bursts along the line, staggered from one end to the other
        for (int i = 0; i < 9; i++) {
            Vec3 p = Sky.lerp(from, to, (i + 0.5) / 9.0);
            // Each burst starts 0.6 ticks after the previous one, so the ninth starts 4.8 ticks
            // after the first.
            Toon.burst(d, p, t - i * 0.6f, 70, 12 * power, 7, Toon.ASH, light, seed + i);
        }
        // tip of the line being drawn
        float make = smooth(ramp(t, 8, still - 4));
        Vec3 mark = Sky.lerp(from, to, make);
        // the dark line drawn so far, shown until the cut
        d.begin(Draw.Mode.ALPHA, true);
        if (cut < 0) Toon.ribbon(d, new Vec3[]{from, mark}, 0.35, 0x0A0A0A, 1);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // a white sting at the tip while it writes
        if (t < still) d.glow(mark, 3 * power, 0xFFFFFF, 0.9f);
        if (cut >= 0) {
            // Seam, columns and ripples all fade out over the 40 ticks after the cut.
            float fade = 1 - ramp(cut, 0, 40);
            // the white seam along the whole line, fading out
            d.beam(from, to, 2.4 * power * fade, 0xFFFFFF, fade);
            // columns rising from the start and from points along the line
            d.tube(from, from.add(0, 90 * ramp(cut, 0, 6), 0), 1.0, 0.2, 4, 0xDCEBFF, 0.5f * fade, 0);
            for (int i = 0; i <= 8; i++) {
                Vec3 p = Sky.lerp(from, to, i / 8.0);
                // The columns finish rising 6 ticks after the cut. Their heights vary from 30 to
                // 90 with the sine.
                d.tube(p, p.add(0, (60 + 30 * Math.sin(i * 2.3)) * ramp(cut, 0, 6), 0),
                        1.6 * power, 0.2, 5, 0xDCEBFF, 0.6f * fade, 0);
                // a ripple at each point, staggered along the line
                shockwave(d, p, cut - i * 0.5f, 26, 40 * power, 0xFFFFFF);
            }
        }
        d.end();

        // the held moment before the cut: frame overlay and the line in black and white
        if (t >= still && cut < 0) {
            // The seed steps every 3 ticks, so the overlay changes at that rate.
            Toon.frame(d, target.add(0, 6, 0), (int) t % 2 == 0 ? 2 : 2, seed + ((long) t) / 3);
            d.begin(Draw.Mode.ALPHA, false);
            Vec3 tide = target.add(0, 1.2, 0);
            // The black band runs another half past each end, 360 * power long in all, with the
            // white line inside spanning the zone.
            Toon.ribbon(d, new Vec3[]{from.subtract(dh.scale(half)), from, tide, to, to.add(dh.scale(half))},
                    3.2 * power, 0x000000, 1);
            Toon.ribbon(d, new Vec3[]{from, tide, to}, 0.7 * power, 0xFFFFFF, 1);
            d.end();
        }
    }
}
