/*
 * Stages a twelve-figure scene in which each echo's position is computed from the tick: born() and
 * parent() set when an echo appears and which earlier echo it steps out from, and at() blends that
 * step with a later walk back to echo 0's spot. Ground positions come from Layouts.chorusPos, are
 * snapped to the ground, and are cached in places. render draws the echoes first and records each
 * mouth anchor, then uses those anchors for the sound rings. It then adds rubble, spawn flashes,
 * shockwaves and a final flash. onTick adds the flash and shakes at impact.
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
 * Chorus strike. Twelve echoes appear a generation at a time, each stepping out from an earlier
 * one. They inhale and then shout at the target together, sending rings of sound into a pulsing
 * sphere above it while rubble flies and shockwaves spread. Afterwards they all walk back to the
 * first echo's spot and vanish.
 */
public class ChorusFx extends StrikeFx {
    private static final int[] BITS = {0x8A5A3C, 0x7D7D7D, 0xF0F2F6, 0x6A6A6A};

    private final int impact, done, gone;
    private final double k;
    private final double ks;
    private final Vec3 dh, side, light;
    private final Vec3[] places = new Vec3[12];
    private final BoxModel model = BoxModels.get("echo");

    public ChorusFx(Vec3 target, Vec3 impactAxis, long seed, float power, boolean clientCaster) {
        super(WeaponType.CHORUS, target, impactAxis, seed, power, clientCaster);
        this.impact = type.impactTick;
        this.done = impact + 30;
        // gone is impact + 64; the last echo's walk back ends at done + 33, one tick before gone.
        this.gone = done + 34;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
        // Base length unit; with power 1, k is 6, so a hop peaks at 3.6 blocks.
        this.k = 6.0 * power;
        this.ks = Champ.scale(model, 8 * power);
    }

    /**
     * Positions are computed once on first use and reused, so the ground lookup is not repeated on
     * every frame.
     */
    private Vec3 place(int i) {
        if (places[i] == null) {
            Vec3 p = Layouts.chorusPos(target, seed, i, power);
            places[i] = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
        }
        return places[i];
    }

    /**
     * Generations of 1, 1, 2, 4 and 4 echoes appear at ticks 10, 25, 40, 55 and 70.
     */
    private static int born(int i) {
        if (i == 0) return 10;
        if (i == 1) return 25;
        if (i < 4) return 40;
        if (i < 8) return 55;
        return 70;
    }

    /**
     * The echo each one steps out from. For example, echo 5 comes from echo 1, and echo 9 also
     * comes from echo 1. Echo 0 is its own parent, so it never moves when it appears.
     */
    private static int parent(int i) {
        if (i == 0) return 0;
        if (i == 1) return 0;
        if (i < 4) return i - 2;
        if (i < 8) return i - 4;
        return i - 8;
    }

    private Vec3 at(int i, float time) {
        float born = smooth(ramp(time, born(i), born(i) + 12));
        // The walk back is staggered by index: echo 0 walks from done + 8 to done + 22, and echo
        // 11 walks from done + 19 to done + 33.
        float die = smooth(ramp(time, done + 8 + i, done + 22 + i));
        Vec3 p = Sky.lerp(place(parent(i)), place(i), born);
        p = Sky.lerp(p, place(0), die); // every echo walks back to the first one's spot
        // Each blend adds a sine arc that is zero at both ends, so an echo hops while stepping out
        // and again while walking back.
        return p.add(0, 0.6 * k * (Math.sin(born * Math.PI) + Math.sin(die * Math.PI)), 0);
    }

    @Override
    protected void onTick(int age) {
        if (age == impact) {
            FxManager.flash(0.6f, 0xFFFFFF, target);
            FxManager.shake(8, target);
        }
        if (age > impact && age < done && age % 2 == 0) FxManager.shake(3, target);
    }

    @Override
    public String caption(float time) {
        if (time < 82) return "caption.astralordnance.arriving";
        if (time < impact) return "caption.astralordnance.charging";
        if (time < done) return "caption.astralordnance.firing";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        // Over ticks 22 to 74 the camera moves from a low spot behind echo 0 to a wide, high view
        // of the target, and the look point moves with it.
        float arc = smooth(ramp(time, 22, 74));
        Vec3 a = place(0).add(dh.scale(-20)).add(side.scale(8)).add(0, 9, 0);
        Vec3 b = target.add(dh.scale(-64)).add(side.scale(28)).add(0, 38, 0);
        Vec3 pos = clearOfGround(Sky.lerp(a, b, arc), 5);
        return CameraShot.look(pos, Sky.lerp(place(0).add(0, 0.6 * k, 0), target.add(0, 4, 0), arc),
                filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        boolean carol = time >= impact && time < done; // they sing together
        // breath rises over the 14 ticks before impact and collapses at impact. sang takes over
        // from impact - 1 and fades around done.
        float breath = smooth(ramp(time, impact - 14, impact - 2)) * (1 - smooth(ramp(time, impact - 2, impact + 2)));
        float sang = smooth(ramp(time, impact - 1, impact + 3)) * (1 - smooth(ramp(time, done - 4, done + 4)));

        // Entries stay null for echoes not yet born or already gone, and the shout loop skips
        // those.
        Vec3[] mouth = new Vec3[12];
        for (int i = 0; i < 12; i++) {
            if (time < born(i) || time > gone) continue;
            Vec3 f = at(i, time);
            Vec3 toward = target.subtract(f);
            Vec3 face = new Vec3(toward.x, 0, toward.z).normalize();
            // Fade-in over the first 5 ticks after birth and fade-out over the last 6 before gone;
            // the push/pop scale below uses it to grow or shrink the echo.
            float live = smooth(ramp(time, born(i), born(i) + 5)) * (1 - smooth(ramp(time, gone - 6, gone)));
            double choir = carol ? Math.sin(time * 3 + i) * 2 : 0;
            int who = i;
            BoxModel.Pose pose = b -> switch (b) {
                case "head" -> new Vec3(18 * breath + 10 * sang, 10 * Math.sin(time * 0.1 + who) * (1 - sang), 0);
                case "body" -> new Vec3(16 * breath - 18 * sang, 0, choir);
                case "arm_r" -> new Vec3(-30 * sang, 0, -(10 + 40 * breath + 30 * sang));
                case "arm_l" -> new Vec3(-30 * sang, 0, (10 + 40 * breath + 30 * sang));
                default -> null;
            };
            Vec3 stand = f.add(0, Math.abs(Math.sin(time * 0.2 + i)) * 0.03 * k, 0);
            BoxModel.Placement P = new BoxModel.Placement(stand, face, Draw.UP, ks);
            d.pushScale(f.add(0, 0.6 * k, 0), live * (1 + 0.12 * breath));
            model.render(d, P, light, pose);
            d.popScale();
            d.shadow(f, 0.35 * k * live, 0.35f * live);
            mouth[i] = model.anchor("mouth", P, pose);
        }

        d.begin(Draw.Mode.SOLID, true);
        Sky.rubble(d, target, time - impact, 60, 60, 60 * power, 0.9 * power, BITS, light, seed);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // flash where each echo appears
        for (int i = 0; i < 12; i++) {
            float a = time - born(i);
            // The spawn flash lasts 10 ticks after birth and shrinks and fades linearly.
            if (a < 0 || a >= 10) continue;
            d.glow(at(i, time).add(0, 0.6 * k, 0), 1.2 * k * (1 - a / 10), 0xFFFFFF, 1 - a / 10);
        }

        // A pulsing ground marker is shown between tick 74 and impact.
        if (time > 74 && time < impact) {
            float swell = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 12 * power, 13 * power, c, 0, 0.25f + 0.35f * swell);
        }

        // THE SHOUT
        if (sang > 0.02f) {
            Vec3 heart = target.add(0, 4, 0);
            for (int i = 0; i < 12; i++) {
                if (mouth[i] == null) continue;
                Vec3 dir = heart.subtract(mouth[i]).normalize();
                for (int r = 0; r < 4; r++) { // sound rings travelling to the heart
                    // Four rings per echo, a quarter of a cycle apart; each ring makes one trip
                    // from the mouth to the heart about every 11 ticks, since 1 / 0.09 ≈ 11.1.
                    double t = ((time - impact) * 0.09 + r / 4.0) % 1;
                    Vec3 p = Sky.lerp(mouth[i], heart, t);
                    // Ring radius swells mid-path: at t = 0.5 it reaches 4.6 times power.
                    double rr = (1.2 + 3.4 * Math.sin(t * Math.PI)) * power;
                    d.disc(p, dir, rr * 0.78, rr, (i % 2 == 0) ? 0xFFFFFF : 0x50D2F0, 0, 0.7f * sang);
                }
                d.glow(mouth[i], 0.4 * k, 0x50D2F0, 0.8f * sang);
            }
            float note = 0.8f + 0.2f * (float) Math.sin(time * 2.7);
            d.sphere(heart, 13 * power * note, 0xFFFFFF, 0.22f * sang);
            d.sphere(heart, 8 * power * note, 0x50D2F0, 0.3f * sang);
            d.glow(heart, 30 * power, 0xFFFFFF, 0.5f * sang);
        }

        float t = time - impact;
        if (t >= 0) {
            shockwave(d, target, t, 30, 80 * power, 0xFFFFFF);
            // Three colored follow-up waves start 8, 16 and 24 ticks after the white one.
            for (int g = 1; g < 4; g++) shockwave(d, target, t - g * 8, 30, 70 * power, 0x50D2F0);
        }
        // Starts 6 ticks before gone, when the echoes begin shrinking, and lasts 14 ticks.
        float lone = time - gone + 6;
        if (lone >= 0 && lone < 14) { // final flash at the first echo's spot as they vanish
            d.glow(place(0).add(0, 0.6 * k, 0), 2.4 * k * (lone / 14), 0xFFFFFF, 1 - lone / 14f);
            shockwave(d, place(0), lone, 14, 16 * power, c);
        }
        d.end();
    }
}
