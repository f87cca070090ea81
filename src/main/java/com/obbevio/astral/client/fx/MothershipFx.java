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

import net.minecraft.world.phys.Vec3;

/**
 * Mothership Strike — the ship hangs over the target, swings its four
 * gates open, gathers energy along eight pylons into the hull mouth and
 * fires a beam straight down, followed by fireballs, shockwaves, a
 * rising ground wall and rubble.
 */
public class MothershipFx extends StrikeFx
{
    /** Slag palette. */
    private static final int[] SLAG = { 0x2A2020, 0x3A2A26, 0x7D7D7D, 0xAA3214 };

    /**
     * Tick the beam starts; every other timing in this class is measured against it.
     */
    private final int impact;
    private final int off;
    private final double k;
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    private final BoxModel model = BoxModels.get("mothership");

    public MothershipFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster)
    {
        super(WeaponType.MOTHERSHIP, target, dir, seed, power, caster);
        this.impact = this.type.impactTick;
        // The beam fires for 30 ticks, from impact to off, then fades over ten more. Gate closing
        // and the end of the firing shakes are also timed from off.
        this.off    = this.impact + 30;
        this.dh     = this.dirH();
        this.side   = Layouts.side(this.dh);
        // Computed once from the fixed heading, so the model's shading stays the same as the ship
        // moves.
        this.light  = this.dh.scale(-0.5).add(this.side.scale(0.3))
                .add(0, -0.45, 0).normalize();
        // Model scale, which the shadow, glows and hull points also use. For example, power 1
        // gives 28 and a shadow radius of 3.4 × 28 = 95.2.
        this.k      = 28.0 * power;
    }

    private Vec3 ship(float t) { return Layouts.shipPos(this.target, this.dh, t); }

    /** Gate opening, 0..1: opens from tick 100 to 126, closes after firing. */
    private float gate(float t)
    {
        float in  = smooth(ramp(t, 100, 126));
        float out = smooth(ramp(t, this.off + 14, this.off + 40));
        // This is 0 before tick 100, fully open from 126 until off+14, and shut again by off+40.
        return in * (1 - out);
    }

    @Override
    protected void onTick(int lt)
    {
        // darken the sky while the ship is overhead, except while firing
        float dim = 0.30f * smooth(ramp(lt, 30, 76))
                * (1 - smooth(ramp(lt, 236, 276)));
        // No dimming from impact until off+30, the span of the white flash and the firing shakes.
        // Values at or below 0.02 are not sent.
        if (dim > 0.02f && (lt < this.impact || lt > this.off + 30)) FxManager.flash(dim, 0x000000, this.target);

        // a rattle that builds through the charge, a hard hit at impact,
        // then steady heavy shakes while the beam fires
        if (lt > 100 && lt < this.impact && lt % 5 == 0)
        {
            // The amplitude climbs from 0 at tick 100 toward 1.5 at impact, sent on every fifth
            // tick.
            FxManager.shake(1.5f * ramp(lt, 100, this.impact), this.target);
        }
        if (lt == this.impact)
        {
            FxManager.flash(1.0f, 0xffffff, this.target);
            FxManager.shake(12f, this.target);
        }
        if (lt > this.impact && lt < this.off + 30 && lt % 4 == 0)
        {
            FxManager.shake(4f, this.target);
        }
    }

    @Override
    public String caption(float t)
    {
        // The captions switch on the same ticks as the timeline: the arrival fade ends at 76, the
        // gates open from 100, and the beam runs from impact to off.
        if (t < 76) return "caption.astralordnance.arriving";
        if (t < 100) return "caption.astralordnance.overhead";
        if (t < this.impact) return "caption.astralordnance.charging";
        if (t < this.off) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t)
    {
        // low angle from behind and to the side: looking up between the
        // target and the ship, tilting down to the ground around impact
        if (t < 10) return null;
        // Fixed point 196 back along the heading, 84 to the side and 18 up.
        Vec3 pos = clearOfGround(
                this.target.add(this.dh.scale(-196)).add(this.side.scale(84)).add(0, 18, 0),
                8);
        // punch rises over impact-10..impact+16 and falls back over 216..256. It swings the aim
        // from halfway between the ship and a point 99.2 above the target down to 34 above it.
        float punch = smooth(ramp(t, this.impact - 10, this.impact + 16))
                * (1 - smooth(ramp(t, 216, 256)));
        Vec3 sh = ship(t);
        Vec3 look0 = Sky.lerp(this.target.add(0, 99.2, 0), sh, 0.5);
        Vec3 look = Sky.lerp(look0, this.target.add(0, 34, 0), punch);
        return CameraShot.look(pos, look, filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t)
    {
        int c = this.type.color;
        Vec3 sh = ship(t);
        float gate = gate(t);

        // the ship model: ring spinning, the four gates swinging open
        double spread = gate * 84.0F;
        BoxModel.Placement layout = new BoxModel.Placement(sh, this.dh, Draw.UP, this.k);
        // Gates move along ±z and ±x, so opposite gates part by the same spread, up to 84 when
        // fully open.
        BoxModel.Pose pose = bone -> switch (bone)
        {
            case "ring" -> new Vec3(0, t * 0.7, 0);
            case "gate_0" -> new Vec3(0, 0, spread);
            case "gate_1" -> new Vec3(-spread, 0, 0);
            case "gate_2" -> new Vec3(0, 0, -spread);
            case "gate_3" -> new Vec3(spread, 0, 0);
            default -> null;
        };
        this.model.render(d, layout, this.light, pose);
        float alpha = smooth(ramp(t, 30, 76))
                * (1 - smooth(ramp(t, 236, 266)));
        // The shadow sits under the ship at target height. It fades in over ticks 30..76 and out
        // over 236..266.
        d.shadow(new Vec3(sh.x, this.target.y, sh.z), 3.4 * this.k, 0.45f * alpha);
        Vec3 nozzle = this.model.point("hull", new Vec3(0, -17, 0), layout, pose);

        // nether rubble thrown up from the impact
        d.begin(Draw.Mode.SOLID, true);
        // Time is passed relative to impact, so it is negative before the beam fires.
        Sky.rubble(d, this.target, t - this.impact, 90, 70, 170 * this.power, 2.2 * this.power,
                blocks(BlockDebris.Kind.NETHER), Draw.UP, this.seed);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        d.glow(sh, 4.0 * this.k, c, 0.10f);

        // before impact: a pulsing target ring on the ground, and from
        // tick 100 the charge building up in the hull
        if (t < this.impact)
        {
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(this.target.add(0, 0.5, 0), Draw.UP, 39 * this.power, 40 * this.power, c, 0,
                    0.30f + 0.4f * pulse);

            // energy beads run from eight pylons on the hull into the
            // nozzle, which glows brighter as the charge grows
            float gather = ramp(t, 100, this.impact);

            if (gather > 0)
            {
                for (int r = 0; r < 8; r++)
                {
                    // The half-step offset puts the pylons at 22.5°, 67.5°, and so on, between the
                    // four gate axes.
                    double ra = r * Math.PI / 4 + Math.PI / 8;
                    Vec3 foot = this.model.point("hull",
                            new Vec3(Math.cos(ra) * 44, -9, Math.sin(ra) * 44), layout, pose);
                    // Each bead crosses from pylon to nozzle every 20 ticks. The pylons are
                    // staggered by 0.13 of a trip.
                    double bead = ((double) t * 0.05 + r * 0.13) % 1;
                    Vec3 b = Sky.lerp(foot, nozzle, bead);
                    d.tube(foot, nozzle, 0.5, 0.5, 5, c, 0.25f * gather, 0.5f * gather);
                    d.glow(b, 2.2 * this.power, 0xffffff, 0.9f * gather);
                }
                d.glow(nozzle, this.k * (0.5 + 1.1 * gather), c, 0.9f * gather);
                d.glow(nozzle, this.k * (0.2 + 0.5 * gather), 0xffffff, gather);
                d.tube(nozzle, this.target, 0.4, 0.4, 5, c, 0.4f * gather, 0.4f * gather);
            }
        }

        // the beam: flickering while firing, fading out over ten ticks
        float b2 = t - this.impact;

        if (b2 >= 0 && t < this.off + 10)
        {
            // Full strength until off, then a linear fall to 0 at off+10. The flicker keeps the
            // beam between 0.76 and 1 of that.
            float col = t < this.off ? 1f : 1f - ramp(t, this.off, this.off + 10);
            float flicker = 0.88f + 0.12f * (float) Math.sin(t * 2.3);
            // The beam is drawn to a point 400 below the target.
            d.beam(nozzle, this.target.add(0, -400, 0), 13 * this.power, c, col * flicker);
            d.glow(nozzle, this.k * 1.8, 0xffffff, col);
            d.glow(this.target.add(0, 6, 0), 46 * this.power, 0xffffff, 0.9f * col);
        }

        // impact: fireballs, shockwaves, a rising ground wall and a scorch disc
        if (b2 >= 0)
        {
            Vec3 fb = this.target.add(0, 12 * this.power, 0);
            fireball(d, fb, b2, 70, 140 * this.power, 0xffb03c);
            fireball(d, fb, b2, 44, 80 * this.power, 0xffffff);
            // The third fireball starts 8 ticks late. The shockwaves below are staggered by 0, 10
            // and 20 ticks.
            fireball(d, this.target, b2 - 8, 76, 100 * this.power, c);

            shockwave(d, this.target, b2, 60, 300 * this.power, 0xffffff);
            shockwave(d, this.target, b2 - 10, 66, 240 * this.power, 0xffb03c);
            shockwave(d, this.target, b2 - 20, 72, 320 * this.power, c);

            // Over 50 ticks the ground wall widens from 30 to 90 × power and rises from 18 to 32.
            // Its opacity falls to 0 by the end.
            float pillar = ramp(b2, 0, 50);
            double pw = 30 * this.power + 60 * this.power * pillar;
            d.tube(this.target, this.target.add(0, 18 + pillar * 14, 0), pw, pw * 1.08, 40,
                    0xff8a2a, 0.5f * (1 - pillar), 0);
            // The scorch holds full strength for 60 ticks after impact and is gone by 130.
            d.disc(this.target.add(0, 0.6, 0), Draw.UP, 0, 40 * this.power, 0xff6a1e, 0.6f * (1 - ramp(b2, 60, 130)), 0);
        }

        // Closes the ADD batch opened before the ship glow. Every additive draw above must stay
        // between the two calls.
        d.end();
    }
}
