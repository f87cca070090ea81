/*
 * Draws a falling canister, a short pause after it lands, and then a glowing ring that sweeps out
 * across the ground. canister() gives the canister's position, and both camera and render use it,
 * so the shot follows what is drawn. The phases are impact, from the weapon type, and cut, 16
 * ticks later; caption, onTick and each render branch switch on these two ticks. The solid pass
 * draws the canister and rubble, and the additive pass draws the trail, the warning ring, the
 * contracting rings during the pause, and the expanding front.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/** Seismic charge: a canister falls onto the target, a moment of silence, then a cutting ring races outward. */
public class SeismicFx extends StrikeFx {

    private static final int BLUE = 0x4A9CFF, WHITE = 0xEAF4FF;
    private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x6A6A6A};

    /**
     * Field initialisers run after the super constructor, so type is already set when impact reads
     * it.
     */
    private final int impact = type.impactTick;
    private final int cut;
    /**
     * r is the radius of the warning ring and sets the size of the late shockwave, 1.8·r.
     */
    private final double r;
    private final Vec3 dh;
    private final Vec3 side;
    private final Vec3 light;
    private final Vec3 heart;

    public SeismicFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.SEISMIC_CHARGE, target, dir, seed, power, caster);
        this.cut = impact + 16;
        this.r = 64 * power;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        this.heart = target.add(0, 0.5, 0);
    }

    // the canister falls from high above the target, speeding up until impact
    private Vec3 canister(float t) {
        float scream = ramp(t, 0, impact);
        // Height is 4·power + 130·(1 - scream²). At scream 0.5 that gives 4·power + 97.5, and the
        // squared term makes the canister fall faster near the end. After impact the ramp stays at
        // its end, so the canister rests 4·power above the target.
        return target.add(0, 4 * power + 130 * (1 - scream * scream), 0);
    }

    @Override
    protected void onTick(int age) {
        // A flash and a heavy shake fire once at the cut, then lighter shakes run on each of the
        // next 13 ticks.
        if (age == cut) {
            FxManager.flash(0.8f, WHITE, target);
            FxManager.shake(11f, target);
        }
        if (age > cut && age < cut + 14) FxManager.shake(5f, target);
    }

    @Override
    public String caption(float t) {
        return t < impact ? "caption.astralordnance.inbound"
                : t < cut ? "caption.astralordnance.silence" : "caption.astralordnance.cutting";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        // The camera is placed well back, 96 units behind the target along the aim, 40 to the side
        // and 20 up, and clearOfGround receives that point with margin 8.
        Vec3 from = clearOfGround(target.add(dh.scale(-96)).add(side.scale(40)).add(0, 20, 0), 8);
        // follow the canister down onto the target
        float watch = smooth(ramp(t, 16, impact));
        // The look point moves from the canister toward 5 above the target as watch grows over
        // ticks 16 to impact.
        return CameraShot.look(from, Sky.lerp(canister(t), target.add(0, 5, 0), watch), filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        Vec3 blob = canister(t);

        // the canister: a dark cylinder that tumbles in flight and shrinks away at impact
        float urn = smooth(ramp(t, impact, impact + 5));
        d.begin(Draw.Mode.SOLID, true);
        if (urn < 1) {
            // Spin stops at its impact value so the canister stops tumbling once it lands.
            double spin = t < impact ? t * 0.3 : impact * 0.3;
            Vec3 axis = side.scale(Math.cos(spin)).add(Draw.UP.scale(Math.sin(spin)));
            // Length and radius shrink to zero over the 5 ticks after impact; once urn reaches 1
            // the canister is not drawn at all.
            double len = 3.2 * power * (1 - urn), rad = 1.5 * power * (1 - urn);
            d.cyl(blob.subtract(axis.scale(len)), blob.add(axis.scale(len)), rad, rad, 0x20242E, light);
            // A wider band, 1.15 times the body radius and half its length, is drawn around the
            // middle of the body.
            d.cyl(blob.subtract(axis.scale(len * 0.25)), blob.add(axis.scale(len * 0.25)),
                    rad * 1.15, rad * 1.15, 0x3A66B0, light);
        }
        // debris thrown out once the cut lands
        Sky.rubble(d, target, t - cut, 40, 50, 150 * power, 0.8 * power, EARTH, light, seed);
        d.end();
        // The shadow grows in size and darkness over the last 40 ticks of the fall, then
        // disappears at impact.
        if (t < impact) d.shadow(target, 3 * power * ramp(t, impact - 40, impact), 0.4f * ramp(t, impact - 40, impact));
        d.begin(Draw.Mode.ADD, true);

        if (t < impact) {
            Sky.trail(d, blob, Draw.UP, 1.4 * power, 30 * power, BLUE, ramp(t, 4, 20));
            // pulsing ring marking the blast radius
            float cook = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(heart, Draw.UP, r - 1.0, r, BLUE, 0, 0.2f + 0.3f * cook);
        }

        // the silence: the canister sinks to the ground as a shrinking glow
        if (t >= impact && t < cut) {
            float head = ramp(t, impact, cut);
            // During the pause a glow slides from the canister's position down to 2 above the
            // ground centre and shrinks, and its blue halo fades to nothing by the cut.
            Vec3 at = Sky.lerp(blob, heart.add(0, 2, 0), smooth(head));
            d.glow(at, (7 * (1 - head) + 0.8) * power, WHITE, 1f);
            d.glow(at, 16 * power * (1 - head), BLUE, 0.6f * (1 - head));
            // rings contracting onto it
            for (int j = 0; j < 3; j++) {
                // Three rings are offset by thirds, and head·2 makes each one cycle twice during
                // the pause. For example, head 0.25 and j = 1 give cf = 0.833, a ring of radius
                // about 3.7·power closing in.
                float cf = (head * 2 + j / 3f) % 1f;
                d.disc(at, Draw.UP, 22 * power * (1 - cf), 22 * power * (1 - cf) + 0.4, BLUE, 0.7f * cf, 0);
            }
        }

        float blast = t - cut;
        if (blast >= 0) {
            // The front radius comes from Layouts.seismicFront with the impact tick, the time and
            // the power, so the visuals use that shared calculation.
            double front = Layouts.seismicFront(impact, t, power);
            // Every front layer fades out between 14 and 48 ticks after the cut.
            float fade = 1 - ramp(blast, 14, 48);
            // filled disc out to the front
            d.disc(heart, Draw.UP, 0, front, BLUE, 0.1f * fade, 0.45f * fade);
            // bright rim riding the front
            d.disc(heart.add(0, 0.1, 0), Draw.UP, Math.max(0, front - 7 * power), front, WHITE, 0, fade);
            d.disc(heart.add(0, 0.2, 0), Draw.UP, Math.max(0, front - 1.2), front, WHITE, fade, fade);
            // wall at the front, fading out upward
            d.tube(heart.add(0, -1.5, 0), heart.add(0, 1.5, 0), front, front, 64, BLUE, 0.8f * fade, 0.8f * fade);
            // A lower wall band sits from 1.5 below to 1.5 above the heart, and an upper band from
            // 1.5 to 9 above it whose alpha falls to 0 at the top.
            d.tube(heart.add(0, 1.5, 0), heart.add(0, 9, 0), front, front, 64, BLUE, 0.3f * fade, 0);
            d.glow(heart, 12 * power * (1 - ramp(blast, 0, 12)), WHITE, 1 - ramp(blast, 0, 12));
            // The final shockwave starts 6 ticks after the cut and reaches 1.8 times the warning
            // radius.
            shockwave(d, target.add(0, 2, 0), blast - 6, 40, r * 1.8, 0xFFFFFF);
        }
        d.end();
    }
}
