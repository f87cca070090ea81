/*
 * Renders a five-point strike around the target. Gold rings mark five ground spots until the
 * weapon's impact tick; after that, each spot gets a bolt, flash frames, shockwaves, smoke and
 * rubble timed from its own Layouts.drumTick, and index 4 is scaled up in every effect. Spot
 * positions are computed lazily and cached, so every method sees the same ground-snapped points.
 * onTick adds a camera shake on each spot's tick, and caption follows the same schedule.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/** heaven's drum: five gold halos gather, then five bolts strike in turn,
 *  the last one the largest; every strike shakes the camera. */
public class DrumFx extends StrikeFx {

    private static final int GOLD = 0xFFD23C;
    private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x4A4A4A};
    private final int impact;
    private final Vec3 dh, side, light;
    /**
     * Lazily filled cache of the five strike spots, filled by spot().
     */
    private final Vec3[] spots = new Vec3[5];

    public DrumFx(Vec3 tgt, Vec3 dir, long seed, float p, boolean cast) {
        super(WeaponType.HEAVENS_DRUM, tgt, dir, seed, p, cast);
        this.impact = type.impactTick;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
    }

    private Vec3 spot(int i) {
        if (spots[i] == null) {
            Vec3 p = Layouts.drumPoint(target, seed, i, power);
            // Snaps the layout point to the terrain height, using the target height as the
            // fallback, so rings and bolts sit on the ground.
            spots[i] = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
        }
        return spots[i];
    }

    /**
     * Index 4 is the final, largest strike: bigger rings, bolt, rubble, smoke and shake.
     */
    private static boolean last(int i) { return i == 4; }

    @Override protected void onTick(int age) {
        for (int i = 0; i < 5; i++) {
            if (age == Layouts.drumTick(impact, i)) {
                // The final strike shakes at strength 14, the others at 8.
                FxManager.shake(last(i) ? 14 : 8, spot(i));
            }
        }
    }

    @Override public String caption(float time) {
        if (time < impact) return "caption.astralordnance.charging";
        // Firing lasts until 20 ticks after the last strike's tick.
        if (time < Layouts.drumTick(impact, 4) + 20) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";   // the last column landed
    }

    @Override public CameraShot camera(float time) {
        if (time < 10) return null;         // stay with the player during charge-up
        /* from behind the target, looking up at the columns */
        Vec3 pos0 = target.add(dh.scale(-120)).add(side.scale(34));
        // Placed 120 units behind the target, 34 to the side and 36 up, looking 34 above the
        // target so the falling bolts fill the frame.
        Vec3 pos = clearOfGround(pos0.add(0, 36, 0), 8.0);
        return CameraShot.look(pos, target.add(0, 34, 0), filmBlend(time, 10, 14, 15));
    }

    @Override public void render(Draw d, float time) {
        float gather = smooth(ramp(time, 0, impact));
        // Darkens the sky as the charge builds up to impact, then lifts the darkening between 20
        // ticks after the last strike and 20 ticks before the effect ends.
        Toon.sky(d, 0x20242E, 0.5F * gather * (1 - smooth(ramp(time, Layouts.drumTick(impact, 4) + 20, type.endTick - 20))));

        /* landing debris — each strike throws out rubble */
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < 5; i++) {
            // Each spot's rubble is timed from its own strike tick; per-spot seeds keep the piles
            // different.
            Sky.rubble(d, spot(i), time - Layouts.drumTick(impact, i), 50, last(i) ? 60 : 26,
                    (last(i) ? 120 : 70) * power, 1.2 * power, earth(), light, seed + i);
        }
        d.end();

        /* impact smoke plumes */
        for (int i = 0; i < 5; i++) {
            float ft = time - Layouts.drumTick(impact, i);
            Toon.plume(d, spot(i), ft, last(i) ? 120 : 80, (last(i) ? 16 : 8) * power, Toon.ASH_RAMP, Toon.DUST_RAMP, last(i) ? 0.6 : 0.3, light, seed + 10 + i);
        }
        d.begin(Draw.Mode.ADD, true);
        if (time < impact) {
            float pulse = 0.5F + 0.5F * (float) Math.sin(time * 0.5);
            for (int i = 0; i < 5; i++) {
                double r0 = (last(i) ? 15 : 8) * power;
                // A thin ring, 0.8 units wide, at radius 8 per power, or 15 for the final spot.
                d.disc(spot(i).add(0, 0.5, 0), Draw.UP, r0 - 0.8, r0, GOLD, 0.0F, 0.2F + 0.35F * pulse);
            }
        }
        /* strikes — white flare, shockwaves */
        for (int i = 0; i < 5; i++) {
            float ft = time - Layouts.drumTick(impact, i);
            // Spots not yet struck are skipped.
            if (ft < 0) continue;
            double r = (last(i) ? 15 : 8) * power;
            // Rings reach 7r for white and 6r for gold, the gold starting 4 ticks later; for the
            // final spot at power 1, r = 15, so 105 and 90.
            shockwave(d, spot(i), ft, 26, r * 7, 0xFFFFFF);
            shockwave(d, spot(i), ft - 4, 32, r * 6, GOLD);
            // The flare glow shrinks and fades to nothing over the first 10 ticks after the
            // strike.
            d.glow(spot(i).add(0, 4, 0), r * 3 * (1 - ramp(ft, 0, 10)), 0xFFF6D0, 1 - ramp(ft, 0, 10));
        }
        d.end();

        /* flash frames + bolt — gold lightning striking down */
        for (int i = 0; i < 5; i++) {
            float ft = time - Layouts.drumTick(impact, i);
            // Each bolt shows for 9 ticks only.
            if (ft < 0 || ft >= 9) continue;
            // Flash frame 1 on the strike tick and frame 2 on the next.
            if (ft < 2) Toon.frame(d, spot(i).add(0, 30, 0), (int) ft == 0 ? 1 : 2, seed + i * 7 + (long) ft);
            // The bolt keeps full width for 4 ticks, then tapers to zero by tick 9.
            double w = (last(i) ? 4.2 : 2.6) * power * (1 - ramp(ft, 4, 9));
            // The bolt starts 330 units up, offset sideways by 30·sin(1.7·i) so the five bolts
            // lean differently; its seed changes every 2 ticks, reshaping the bolt on every other
            // tick.
            Toon.bolt(d, spot(i).add(side.scale(30 * Math.sin(i * 1.7))).add(0, 330, 0),
                    spot(i), w, GOLD, seed + i * 13 + (long) (ft / 2));
        }
    }
}
