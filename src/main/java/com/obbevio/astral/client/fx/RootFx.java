/*
 * Draws a strike in which a large vine figure rises at a fixed spot beside the target, ten roots
 * grow out from seeded points around the target, and then everything pinches inward and bursts.
 * The constructor fixes the phase ticks (impact and squeeze, 50 ticks later) and the figure's
 * ground position, and the other methods read these values. onTick, caption and camera key shakes,
 * flashes, caption text and the camera shot off the same ticks. render draws the figure first,
 * then the roots and rubble in one solid pass, then all glows, motes and the blast in one additive
 * pass.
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

/** Thornroot: a vine giant rises beside the target while roots spread out from it, then squeeze together and burst. */
public class RootFx extends StrikeFx {

    /**
     * Bark colours for root segments and rubble; root segments pick an index modulo the array
     * length, so entries can be added or removed freely.
     */
    private static final int[] BARK = {0x60462E, 0x70543A, 0x5A7A3A, 0x4E3A26};

    private final int impact;
    private final int squeeze;
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    private final Vec3 stand;
    private final BoxModel model = BoxModels.get("wildvine");

    public RootFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.THORNROOT, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        // The squeeze, when roots contract and the blast fires, always comes 50 ticks after
        // impact.
        this.squeeze = impact + 50;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        // With power 1 the figure stands 23 units along the horizontal aim and 6 units to the
        // opposite side. Its height is then snapped to the ground so it does not float or sink on
        // slopes.
        Vec3 s = target.add(dh.scale(23 * power)).add(side.scale(-6 * power));
        this.stand = new Vec3(s.x, ground(s.x, s.z, target.y), s.z);
    }

    // The giant rises out of the ground beside the target, reaches down to the soil before impact and sinks again.
    private void figure(Draw d, float t) {
        // raise is the product of an emerge ramp over ticks 12–36 and one minus a sink ramp
        // starting 34 ticks after the squeeze. When it is near zero the figure is fully buried and
        // nothing is drawn.
        float raise = smooth(ramp(t, 12, 36)) * (1 - smooth(ramp(t, squeeze + 34, squeeze + 60)));
        if (raise < 0.01f) return;
        double s = Champ.scale(model, 22 * power);
        // len is the crown anchor's height in model units, converted by the scale s and the
        // divisor 16, so it is the figure's height in world space.
        double len = model.anchorAt("crown").y * s / 16;
        Vec3 head = target.subtract(stand);
        Vec3 face = new Vec3(head.x, 0, head.z).normalize();
        // At raise 0 the figure sits 1.05 times its height below its stand point, which hides the
        // crown completely; at raise 1 its feet are on the ground.
        BoxModel.Placement place = new BoxModel.Placement(
                stand.add(0, -(1 - raise) * len * 1.05, 0), face, Draw.UP, s);

        // avail is the reach weight. It builds from 16 to 4 ticks before impact and is released 14
        // to 30 ticks after the squeeze, so the arms are still down when the pinch happens.
        float avail = smooth(ramp(t, impact - 16, impact - 4)) * (1 - smooth(ramp(t, squeeze + 14, squeeze + 30)));
        // drop rises from 0 to 1 and back over the 12 ticks after the squeeze; for example, 6
        // ticks in it is sin(π/2) = 1.
        float drop = t < squeeze ? 0 : (float) Math.sin(Math.min(1, (t - squeeze) / 12f) * Math.PI);
        Vec3 fwd = new Vec3(-34 * avail, 0, 0);                      // body leans forward while reaching
        // The hand targets lie 5·power in front of the stand point and 2.5·power to either side of
        // the facing line, so the two hands reach down a little apart.
        Vec3 base = stand.add(face.scale(5 * power));
        Vec3 handR = Champ.aim(place, fwd, model.anchor("shoulder_r", place, Champ.leaning(fwd)),
                base.add(Layouts.side(face).scale(-2.5 * power)));
        Vec3 handL = Champ.aim(place, fwd, model.anchor("shoulder_l", place, Champ.leaning(fwd)),
                base.add(Layouts.side(face).scale(2.5 * power)));

        BoxModel.Pose pose = bone -> switch (bone) {
            case "body" -> fwd;
            // The idle head sway is scaled by (1 - avail), so it stops while the figure is
            // reaching.
            case "head" -> new Vec3(16 * avail, 14 * Math.sin(t * 0.07) * (1 - avail), 0);
            case "arm_r" -> Champ.mix(new Vec3(0, 0, -6), handR, avail);
            case "arm_l" -> Champ.mix(new Vec3(0, 0, 6), handL, avail);
            case "fore_r", "fore_l" -> new Vec3(50 * drop, 0, 0); // forearms pull at the squeeze
            default -> null;
        };
        model.render(d, place, light, pose);
        // The shadow radius and opacity scale with raise, so the shadow fades as the figure sinks.
        d.shadow(stand, 5 * power * raise, 0.35f * raise);
        d.begin(Draw.Mode.ADD, true);
        d.glow(model.anchor("eyes", place, pose), 1.4 * power, 0x6AB8FF, 0.9f * raise);
        // Hand glows are skipped once the reach weight is negligible, so no zero-size glows are
        // drawn.
        if (avail > 0.02f) {
            d.glow(model.anchor("hand_r", place, pose), 2.4 * power * avail, 0xB8F090, 0.8f * avail);
            d.glow(model.anchor("hand_l", place, pose), 2.4 * power * avail, 0xB8F090, 0.8f * avail);
        }
        d.end();
    }

    @Override
    protected void onTick(int age) {
        // Ages 1–29 before impact that are multiples of 5 give light shakes, then every third age
        // for 34 ticks from impact gives stronger ones. Comparing exact ages means each shake
        // fires once per matching tick.
        if (age > impact - 30 && age < impact && age % 5 == 0) FxManager.shake(1.5f, target);
        if (age >= impact && age < impact + 34 && age % 3 == 0) FxManager.shake(2.5f, target);
        if (age == squeeze) {
            FxManager.flash(0.4f, 0x9BE06A, target);
            FxManager.shake(7f, target);
        }
    }

    @Override
    public String caption(float t) {
        // The caption key moves from locked, to spreading at impact, to impact at the squeeze.
        return t < impact ? "caption.astralordnance.locked"
                : t < squeeze ? "caption.astralordnance.spreading" : "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null; // no cinematic shot for the first ten ticks
        // The camera sits 46 units behind the target along the aim, 22 to the side and 16 up, and
        // clearOfGround receives that point with margin 6.
        Vec3 from = clearOfGround(target.add(dh.scale(-46)).add(side.scale(22)).add(0, 16, 0), 6);
        float tilt = smooth(ramp(t, impact, impact + 34));
        // The look point rises from 3 to 10 above the target as tilt grows over the 34 ticks after
        // impact, following the roots and the burst.
        Vec3 look = target.add(0, 3 + 7 * tilt, 0);
        return CameraShot.look(from, look, filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;
        double r = 13 * power;
        // grown runs over the 34 ticks after impact and sets how far along each root path the
        // segments reach.
        float grown = ramp(t, impact, impact + 34);
        // squeeze1 pulls every root point up to 8% toward the target on the horizontal only; it
        // peaks 5 ticks after the squeeze and returns to 0 at 10 ticks.
        float squeeze1 = t < squeeze ? 0 : (float) Math.sin(Math.min(1, (t - squeeze) / 10f) * Math.PI) * 0.08f;
        figure(d, t);

        if (grown > 0) {
            d.begin(Draw.Mode.SOLID, true);
            for (int k = 0; k < 10; k++) {
                Vec3 prev = Layouts.rootPoint(target, seed, k, 0, power);
                // Roots are sampled every 0.04 of their length up to grown, so grown 0.5 gives 12
                // segments. The 1e-4 slack lets the last step count even when the accumulated sum
                // lands just past grown through rounding.
                for (double f = 0.04; f <= grown + 1e-4; f += 0.04) {
                    Vec3 point = Layouts.rootPoint(target, seed, k, f, power);
                    point = new Vec3(target.x + (point.x - target.x) * (1 - squeeze1), point.y,
                            target.z + (point.z - target.z) * (1 - squeeze1));
                    Vec3 cd = point.subtract(prev);
                    // Segments with almost no length are skipped because their direction cannot
                    // give a usable basis; prev still advances past them.
                    if (cd.lengthSqr() > 1.0e-6) {
                        Vec3[] b = Draw.basis(cd.normalize());
                        // The inner half of each root is twice as thick.
                        double thick = (f < 0.5 ? 0.6 : 0.3) * power;
                        d.box(prev.add(cd.scale(0.5)),
                                b[0].scale(thick), b[1].scale(thick), cd.scale(0.62),
                                BARK[(k + (int) (f * 25)) % BARK.length], light);
                    }
                    prev = point;
                }
            }
            for (int k = 0; k < 10; k++) {
                // Each root's start point gets its own rubble burst, timed from impact and seeded
                // with seed + k, so the debris differs between roots but repeats the same way
                // every frame.
                Sky.rubble(d, Layouts.rootPoint(target, seed, k, 0, power), t - impact, 30, 6,
                        16 * power, 0.5 * power, BARK, light, seed + k);
            }
            d.end();
        }

        d.begin(Draw.Mode.ADD, true);
        if (t < impact) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            // Before impact a pulsing ring of radius r marks the strike area, and each root's
            // start point glows more strongly over the last 30 ticks.
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 0.8, r, c, 0, 0.25f + 0.35f * pulse);
            float wake = ramp(t, impact - 30, impact);
            for (int k = 0; k < 10; k++) {
                Vec3 point = Layouts.rootPoint(target, seed, k, 0, power);
                d.glow(point.add(0, 0.8, 0), 2.6 * power * wake, c, 0.5f * wake * (0.6f + 0.4f * (float) Math.sin(t * 0.9 + k)));
            }
        }
        if (grown > 0 && grown < 1) {
            for (int k = 0; k < 10; k++) {
                // While roots are still growing, a bright glow rides each root tip at the current
                // grown fraction.
                d.glow(Layouts.rootPoint(target, seed, k, grown, power), 2 * power, 0xB8F090, 0.9f);
            }
        }
        if (t >= impact) {
            // The generator is re-created from the same seed every frame, so each of the 40 motes
            // keeps its angle, radius, speed and phase across frames.
            Random rng = new Random(seed);
            float hang = 1 - ramp(t, squeeze + 30, squeeze + 90);
            for (int i = 0; i < 40; i++) {
                double theta = rng.nextDouble() * Math.PI * 2;
                // The square root of a uniform value spreads the motes evenly by area over a disc
                // of radius 0.9·r, instead of bunching them at the centre.
                double rr = r * Math.sqrt(rng.nextDouble()) * 0.9;
                // rise loops from 0 to 1; for example, speed 0.013 and phase 0.4 at 50 ticks after
                // impact give 0.65 + 0.4 = 1.05, wrapping to 0.05 near the ground. The sin(rise·π)
                // alpha hides the wrap.
                double rise = ((t - impact) * (0.008 + rng.nextDouble() * 0.01) + rng.nextDouble()) % 1;
                d.glow(target.add(Math.cos(theta) * rr, 1 + rise * 17 * power * grown, Math.sin(theta) * rr),
                        0.5 * power, 0xB8F090, 0.7f * hang * (float) Math.sin(rise * Math.PI));
            }
        }
        float b = t - squeeze;
        if (b >= 0) {
            // The burst starts at the squeeze. The type-coloured shockwave trails the white one by
            // 6 ticks with a smaller radius.
            fireball(d, target.add(0, 5, 0), b, 18, 16 * power, 0xB8F090);
            shockwave(d, target, b, 30, 60 * power, 0xFFFFFF);
            shockwave(d, target, b - 6, 34, 50 * power, c);
        }
        d.end();
    }
}
