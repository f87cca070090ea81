/*
 * Stages the trade-offer strike as a timed scene whose every value is computed from the effect's
 * age. The timeline uses the fixed ticks OPEN, OUT and GONE, plus impact from the weapon type and
 * togo, which is 50 ticks before impact. onTick fires shakes and the impact flash, caption and
 * camera pick text and a fixed shot by age, and render draws the portal, villager, sky rift,
 * falling emerald, debris and blasts. The constructor fixes the shared directions, feet and light,
 * so render holds no state of its own apart from the lazily made palette.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * The Trade Offer. A villager steps out of a portal beside the target and nods, an emerald
 * drops from a rift in the sky onto the target and bursts into emerald-block debris, and
 * the villager shakes its head before walking back.
 */
public class TradeFx extends StrikeFx {
    /** Tick by which the side portal is open. */
    private static final int OPEN = 18;

    /** Tick by which the villager has fully stepped out. */
    private static final int OUT = 64;
    /** Tick by which the scene has closed. */
    private static final int GONE = 250;
    /** Emerald-block palette for the debris, made on first use. */
    private BlockDebris.Palette gem;

    private BlockDebris.Palette gem() {
        // Built on the first call and cached in gem; only the debris loop calls it, so no palette
        // is made unless a frame reaches the impact window.
        return gem != null ? gem : (gem = BlockDebris.of(target, "minecraft:emerald_block"));
    }

    private static final Vec3 DOWN = new Vec3(0, -1, 0);

    /** Villager model scale. */
    private static final double K = 33;
    /** Emerald model scale. */
    private static final double GEM = 10;

    private final BoxModel villager = BoxModels.get("villager");
    private final BoxModel emerald = BoxModels.get("emerald");
    private final Vec3 dh, side, face, feet, sky;
    private final Vec3 light;
    private final int impact, togo;

    public TradeFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.TRADE_OFFER, target, dir, seed, power, caster);

        this.impact = type.impactTick;
        // The emerald starts falling at togo, which also times the nod and the sky rift; with
        // impact 120, togo is 70 and the fall covers ticks 70 to 119.
        this.togo = impact - 50;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.face = dh.scale(-1);

        Vec3 foot = Layouts.villagerPos(target, dh);
        // Keeps the villager's x and z but takes the ground height there, passing target.y to
        // ground.
        this.feet = new Vec3(foot.x, ground(foot.x, foot.z, target.y), foot.z);

        // A unit light mostly along face, tilted sideways and upward.
        this.light = face.scale(0.55).add(side.scale(0.35)).add(0, 0.7, 0).normalize();
        this.sky = target.add(0, 130, 0);
    }

    /**
     * Multiplies a rise over OPEN..OUT by one minus a rise over ticks 216..244, so the villager
     * walks out and then back before GONE.
     */
    private float out(float age) {
        return smooth(ramp(age, OPEN, OUT)) * (1 - smooth(ramp(age, GONE - 34, GONE - 6)));
    }

    @Override
    protected void onTick(int age) {
        // Fires at ticks 24, 36, 48 and 60 while the villager steps out.
        if (age > OPEN && age < OUT && age % 12 == 0) FxManager.shake(1.6f, feet);
        // Age is an int here, so the equality test fires the flash and the big shake on exactly
        // one tick.
        if (age == impact) {
            FxManager.flash(0.8f, 0xC8FFDC, target);
            FxManager.shake(6, target);
        }
    }

    @Override
    public String caption(float age) {
        if (age < OPEN) return "caption.astralordnance.rift_opening";
        // The tests run in order and togo is always below impact, so each caption covers one
        // contiguous span.
        if (age < togo) return "caption.astralordnance.watching";
        if (age < impact) return "caption.astralordnance.inbound";
        if (age < 200) return "caption.astralordnance.impact";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float age) {
        if (age < 10) return null;
        Vec3 eye = clearOfGround(target.add(dh.scale(-76)).add(side.scale(44)).add(0, 26, 0), 8);
        // Aims halfway between the target and the villager's feet, raised by 34 * power.
        Vec3 at = target.add(feet.subtract(target).scale(0.5)).add(0, 34 * power, 0);
        return CameraShot.look(eye, at, filmBlend(age, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float age) {
        int col = type.color;
        float open = smooth(ramp(age, 0, OPEN)) * (1 - smooth(ramp(age, GONE - 8, GONE + 10)));

        // Side portal the villager steps out of.
        Vec3 hole = feet.add(dh.scale(34)).add(0, 40 * power, 0);
        // The portal sits 34 along dh from the feet and 40 * power up, and its size follows open,
        // which grows until OPEN and shrinks over GONE-8..GONE+10.
        d.portal(hole, face, 46 * power * open, age, 0xB45CFF);

        // The villager walking out, nodding as the emerald drops and shaking its head later.
        float out = out(age);
        if (out > 0.02f && open > 0.15f) {
            // At out 0 the villager stands 40 along dh, beside the portal, and it reaches feet as
            // out nears 1.
            Vec3 stand = feet.add(dh.scale(40 * (1 - out)));
            BoxModel.Placement pl = new BoxModel.Placement(stand, face, Draw.UP, K * power);
            // Nod as the emerald starts to fall.
            float kick = smooth(ramp(age, togo - 4, togo + 4)) * (1 - smooth(ramp(age, togo + 6, togo + 16)));
            // The head-shake window rises over 196..200 and falls over 220..228.
            float limbs = smooth(ramp(age, 196, 200))
                    * (1 - smooth(ramp(age, 220, 228)));
            // The legs swing in opposite directions only while the villager is still moving.
            double gait = out < 0.98f ? Math.sin((1 - out) * 10) * 22 : 0;
            BoxModel.Pose pose = name -> switch (name) {
                // kick adds up to 22 more to the first component for the nod, and limbs drives a
                // fast sine in the second component for the shake.
                case "head" -> new Vec3(-16 - 22 * kick, 26 * limbs * Math.sin(age * 0.7), 0);
                case "arms" -> new Vec3(3 * Math.sin(age * 0.06), 0, 0);
                case "leg_l" -> new Vec3(gait, 0, 0);
                case "leg_r" -> new Vec3(-gait, 0, 0);
                default -> null;
            };
            villager.render(d, pl, light, pose);
            d.shadow(new Vec3(stand.x, ground(stand.x, stand.z, target.y), stand.z),
                    22 * power * out, 0.45f * out);
        }

        // Rift in the sky the emerald falls from.
        float cast = smooth(ramp(age, togo - 20, togo)) * (1 - smooth(ramp(age, impact, impact + 20)));
        // The rift's size follows cast, which grows over the 20 ticks before togo and shrinks over
        // the 20 ticks after impact.
        d.portal(sky, DOWN, 18 * power * cast, age, col);

        // The emerald falling onto the target.
        if (age >= togo && age < impact) {
            // Fraction of the fall done; with togo 70 and impact 120, age 95 gives p = 0.5.
            float p = (age - togo) / (float) (impact - togo);
            // Starts 130 up at the rift and falls faster as p grows, so at p = 0.5 it is 97.5 + 12
            // * power up and it ends 12 * power above the target.
            Vec3 at = target.add(0, 130 * (1 - p * p) + 12 * power, 0);
            double spin = age * 0.11;
            BoxModel.Placement pl = new BoxModel.Placement(at, new Vec3(Math.cos(spin), 0, Math.sin(spin)), Draw.UP, GEM * power);
            emerald.render(d, pl, light, BoxModel.Pose.REST);
            d.shadow(target, 9 * power * (0.4 + 0.6 * p), 0.20f + 0.3f * p);
            d.begin(Draw.Mode.ADD, true);
            d.glow(at, 14 * power, col, 0.35f);
            d.tube(at, at.add(0, 26, 0), 5 * power, 0.4, 12, col, 0.35f, 0);
            d.end();
        }

        // Emerald-block debris thrown out by the impact.
        if (age >= impact && age < impact + 60) {
            float t = age - impact;
            // Reseeded from seed every frame, so each of the 44 pieces gets the same direction,
            // speed and size on every frame and moves along one path.
            Random rnd = new Random(seed);
            d.begin(Draw.Mode.SOLID, true);
            for (int i = 0; i < 44; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                Vec3 vel = new Vec3(Math.cos(a), 0.5 + rnd.nextDouble() * 1.1, Math.sin(a)).normalize()
                        .scale((1.1 + rnd.nextDouble() * 1.5) * power);
                // Straight-line motion from the target plus a drop of 0.06 * t * t.
                Vec3 at = target.add(vel.scale(t)).add(0, -0.06 * t * t, 0);
                double sz = (0.5 + rnd.nextDouble() * 1.1) * power;
                // The skip comes after all of this piece's random draws, so the pieces that follow
                // still get the same values.
                if (at.y < target.y - 2) continue;
                Vec3 spin = new Vec3(Math.cos(t * 0.2 + i), Math.sin(t * 0.17 + i),
                        Math.sin(t * 0.23 + i * 0.5)).normalize();
                Vec3[] ax = Draw.basis(spin);
                BlockDebris.cube(gem(), i, at, ax[0].scale(sz), ax[1].scale(sz), spin.scale(sz), light);
            }
            d.end();
        }

        // Target ring before impact; fireballs and shockwaves after.
        d.begin(Draw.Mode.ADD, true);
        if (age < impact) {
            float w = 0.5f + 0.5f * (float) Math.sin(age * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 19 * power, 20 * power, col, 0f, 0.3f + 0.4f * w);
        } else {
            // Ticks since impact; the white shockwave starts 8 ticks after the coloured one.
            float k = age - impact;
            fireball(d, target, k, 34, 34 * power, col);
            fireball(d, target, k, 18, 16 * power, 0xFFFFFF);
            shockwave(d, target, k, 44, 110 * power, col);
            shockwave(d, target, k - 8, 44, 80 * power, 0xFFFFFF);
        }
        d.end();
    }
}
