/*
 * Plays the Prism Knight strike as a timed sequence driven by the tick value t. The constructor
 * fixes the horizontal direction, side vector, light, size units and a Walker path, and every
 * later method reads these. onTick adds camera shakes and a flash at footfalls and at impact.
 * caption and camera map t to a caption key and a camera shot. render draws the rift, the walking
 * and then kneeling model whose right arm swings down at impact, and then the crystal rubble and a
 * chain of spikes that appear one per tick after impact.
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

import net.minecraft.world.phys.Vec3;

/**
 * The Prism Knight walks out of a rift, kneels and drives its right arm down at
 * the target, raising a trail of crystal spikes around the impact.
 */
public class PrismFx extends StrikeFx {
    /**
     * Palette handed to every Sky.rubble call for the crystal debris.
     */
    private static final int[] SHARD = {0x56D0C4, 0xBEFAF0, 0x288C8C, 0xFFFFFF};

    private final int impact;
    /**
     * Base length unit, 22 per unit of power: at power 1, k is 22, so the rift radius 1.5 * k is
     * 33 and the camera looks 1.2 * k = 26.4 above the feet.
     */
    private final double k;
    /**
     * Model scale from Champ.scale for a target size of 43 * power; it is also used to turn the
     * kneel drop into world units.
     */
    private final double ks;
    private final Vec3 dh, side, light;
    private final Walker walk;
    private final BoxModel model = BoxModels.get("prism");

    public PrismFx(Vec3 target, Vec3 dir, long seed, float power, boolean showCaster) {
        super(WeaponType.PRISM_KNIGHT, target, dir, seed, power, showCaster);
        this.impact = type.impactTick;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        this.k = 22.0 * power;
        this.ks = Champ.scale(model, 43f * power);
        // The walker starts from Layouts.prismPos and faces opposite the horizontal strike
        // direction. Ticks 54, 184, 202 and 264 also appear in caption and camera.
        this.walk = new Walker(Layouts.prismPos(target, dh), dh.scale(-1), 46, 1.7 * k,
                12, 54, 184, 202, 264);
    }

    /**
     * Takes the walker's horizontal position and swaps its height for the ground height, with
     * target.y passed to ground as a third argument.
     */
    private Vec3 feet(float t) {
        Vec3 f = walk.at(t);
        return new Vec3(f.x, ground(f.x, f.z, target.y), f.z);
    }

    /**
     * Takes spike i's position from Layouts.prismSpike and places it on the ground the same way
     * feet does.
     */
    private Vec3 spike(int i) {
        Vec3 s = Layouts.prismSpike(target, seed, i, power);
        return new Vec3(s.x, ground(s.x, s.z, target.y), s.z);
    }

    @Override
    protected void onTick(int age) {
        // A light shake at the current foot position on each footfall tick.
        if (walk.footfall(age)) FxManager.shake(1.5f, feet(age));
        if (age == impact) {
            FxManager.flash(0.6f, 0xBEFAF0, target);
            FxManager.shake(7.0f, target);
        }
        // After impact, a weaker shake on every third tick whose age is between impact and impact
        // + 60.
        if (age > impact && age < impact + 60 && age % 3 == 0) FxManager.shake(2.0f, target);
    }

    @Override
    public String caption(float t) {
        if (t < 54) return "caption.astralordnance.rift_opening";
        if (t < impact) return "caption.astralordnance.charging";
        if (t < impact + 60) return "caption.astralordnance.impact";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        // The crane rises over the 40 ticks after impact and falls back between ticks 184 and 202.
        float crane = smooth(ramp(t, impact, impact + 40));
        crane *= 1 - smooth(ramp(t, 184, 202));
        float up = crane;
        // With the crane at 0 the camera sits 58 behind the target, 30 to the side and 20 up; at
        // full crane it is 80 behind and 38 up.
        Vec3 pos = target.add(dh.scale(-58 - 22 * up)).add(side.scale(30)).add(0, 20 + 18 * up, 0);
        pos = clearOfGround(pos, 8);
        float settle = smooth(ramp(t, 202, 264));
        Vec3 look = feet(t).add(0, 1.2 * k, 0);
        // Blend weight 0.45 + 0.3 * up - 0.2 * settle: with up 0 and settle 1 it is 0.25, so the
        // view stays mostly on the knight; at full crane with no settle it is 0.75, toward the
        // target.
        look = Sky.lerp(look, target.add(0, 6, 0), 0.45 + 0.3 * up - 0.2 * settle);
        return CameraShot.look(pos, look, filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;

        // The rift stands behind the knight's standing spot, on the far side of the walk.
        Vec3 backPost = walk.stand.subtract(walk.face.scale(walk.gate));
        walk.portal(d, new Vec3(backPost.x, ground(backPost.x, backPost.z, target.y) + 1.1 * k, backPost.z),
                1.5 * k, t, type.endTick, 0x7CF0E0);

        // The model shows from 2 ticks before walk.in0 until the walker is gone.
        if (t >= walk.in0 - 2 && !walk.gone(t)) {
            Vec3 f = feet(t);
            // crouch builds from tick 60 to impact - 12 and is dropped in the last 8 ticks.
            // crouched, the kneel, rises over the last 9 ticks and releases between impact + 56
            // and impact + 78.
            float crouch = smooth(ramp(t, 60, impact - 12)) * (1 - smooth(ramp(t, impact - 8, impact)));
            float crouched = smooth(ramp(t, impact - 9, impact))
                    * (1 - smooth(ramp(t, impact + 56, impact + 78)));
            boolean walking = walk.walking(t);
            double ph = walk.phase(t);

            // Lower the model by the kneel depth and bob it while walking.
            double drop = Champ.drop(model, crouched, 0) * ks / 16.0;
            // The bob is |sin(ph * pi)| * 0.04 * k, at most 0.88 when power is 1.
            double bob = walking ? Math.abs(Math.sin(ph * Math.PI)) * 0.04 * k : 0;
            BoxModel.Placement pl = new BoxModel.Placement(f.add(0, -drop + bob, 0),
                    walk.facing(t), Draw.UP, ks);
            Vec3 torso = new Vec3(-38 * crouched + 8 * crouch, 0, 0);
            // Aim the right arm from the leaning shoulder at a point below the target.
            Vec3 dangle = Champ.aim(pl, torso, model.anchor("shoulder_r", pl, Champ.leaning(torso)),
                    target.add(0, -2, 0));

            // The walk offsets win while walking, kneel offsets come next, and fixed piece angles
            // come last; a null from Champ.walk or Champ.kneel falls through to the next stage.
            BoxModel.Pose pose = piece -> {
                if (walking) {
                    Vec3 step = Champ.walk(piece, ph, 24);
                    if (step != null) return step;
                }
                Vec3 legs = Champ.kneel(piece, crouched);
                if (legs != null) return legs;
                return switch (piece) {
                    case "body" -> torso;
                    case "head" -> new Vec3(12 * crouch - 6 * crouched, 0, 0);
                    case "arm_l" -> new Vec3(-24 * crouched, 0, 8 + 10 * crouched);
                    // While crouching the right arm lifts up to 172 on x; as crouched goes to 1 it
                    // blends into the aim angle toward the point below the target.
                    case "arm_r" -> Champ.mix(new Vec3(172 * crouch, 0, -8 * crouch), dangle, crouched);
                    case "fore_l" -> new Vec3(40 * crouched, 0, 0);
                    default -> null;
                };
            };

            // The model scales in around a point k above the feet over 12 ticks starting at
            // walk.in0 - 2, and walk.clip bounds it while it renders.
            float fog = smooth(ramp(t, walk.in0 - 2, walk.in0 + 10));
            d.pushScale(f.add(0, k, 0), fog);
            walk.clip(d);
            model.render(d, pl, light, pose);
            d.unclip();
            d.popScale();
            d.shadow(f, 0.6 * k, 0.4f * fog);

            d.begin(Draw.Mode.ADD, true);
            Vec3 palm = model.anchor("hand_r", pl, pose);
            d.glow(palm, (0.2 + 0.5 * crouch) * k, 0xBEFAF0, 0.4f + 0.6f * crouch);
            d.glow(model.anchor("eyes", pl, pose), 0.12 * k, 0xFFF0A0, 0.8f);
            d.end();
        }

        // age is negative before impact and counts ticks since impact after it.
        float age = t - impact;
        d.begin(Draw.Mode.SOLID, true);
        // Central burst of crystal, then smaller bursts at every third spike.
        Sky.rubble(d, target, age, 40, 30, 40 * power, 0.7 * power, SHARD, light, seed);
        // Indices 0, 3, … 57 give 20 bursts, and each starts i ticks after impact.
        for (int i = 0; i < 60; i += 3) {
            Sky.rubble(d, spike(i), age - i, 26, 5, 16 * power, 0.5 * power, SHARD, light, seed + i);
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);
        if (t < impact) {
            float s = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            // A pulsing ring of width 1 at radius 34 * power marks the target until impact.
            d.disc(target.add(0, 0.5, 0), Draw.UP, 34 * power - 1, 34 * power, c, 0.0f, 0.25f + 0.35f * s);
        }
        if (age >= 0) {
            fireball(d, target, age, 18, 16 * power, 0xBEFAF0);
            shockwave(d, target, age, 30, 60 * power, 0xFFFFFF);

            Vec3 prev = target.add(0, 0.8, 0);
            // Spike i appears i ticks after impact, and lag shrinks as i grows, so the loop stops
            // at the first spike that has not yet appeared.
            for (int i = 0; i < 60; i++) {
                float lag = age - i;
                if (lag < 0) break;
                Vec3 b = spike(i);
                float f = 1 - ramp(lag, 0, 30);
                // A link runs from the previous spike to this one, or from the target for spike 0,
                // and fades over 30 ticks.
                d.tube(prev, b.add(0, 0.8, 0), 0.4, 0.4, 5, 0xBEFAF0, 0.8f * f, 0.8f * f);
                prev = b.add(0, 0.8, 0);

                // a short flare shoots up as each spike appears
                double h = Layouts.prismSpikeHeight(seed, i) * power;
                // The flare lasts 12 ticks and its column grows to 1.5 spike heights over the
                // first 6.
                float shoot = 1 - ramp(lag, 0, 12);
                if (shoot > 0) {
                    float grow = ramp(lag, 0, 6);
                    d.tube(b, b.add(0, h * 1.5 * grow, 0), 1.6 * power, 0.0, 6, 0xFFFFFF, 0.8f * shoot, 0.0f);
                    d.glow(b.add(0, 2, 0), 6.0f * power, c, 0.8f * shoot);
                }
                // twinkling glint at the spike tip, fading out later
                float flare = 1 - ramp(lag, 60, 130);
                // Each spike gets a twinkle phase offset of i * 1.7, and its glint fades out
                // between lag 60 and 130.
                float glint = (0.5f + 0.5f * (float) Math.sin(t * 0.3 + i * 1.7)) * flare;
                d.glow(b.add(0, h, 0), 2.2 * power, 0xEAFFFA, 0.7f * glint);
            }
        }
        d.end();
    }
}
