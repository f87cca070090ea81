/*
 * Plays a timed strike effect: a box-modelled creature rises over ticks 14–58, six tentacles grow
 * from tick 62, swing down onto precomputed slam points, plunge into the ground at tick 160, and a
 * field of 46 spikes bursts up from tick 190 before everything fades after tick 270. The
 * constructor resolves every ground position once (feet, slam points, plunge points, spike bases),
 * so drawing only interpolates over the float tick t. onTick fires flashes and shakes on exact
 * integer ages, while render, camera and caption depend only on t and draw in layered passes gated
 * by their start ticks. Random generators are rebuilt from the seed with fixed offsets on every
 * frame, so scattered detail stays identical between frames.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxAnim;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/** Araz rises from the ground, slams, plunges its tentacles into a long silence, and a field of spikes bursts up. */
public class ArazFx extends StrikeFx {

    /**
     * Most later cues are offsets from these two: STANDING + 102 = 160 is the plunge, STANDING +
     * 132 = 190 the spike burst, RISE + 48 = 62 the moment the tentacles emerge.
     */
    private static final int RISE = 14;
    private static final int STANDING = 58;

    /**
     * Multiplied by power to give the model scale in render, so at power 1 the body is placed at
     * scale 22.
     */
    private static final double K = 22;
    private static final int ATTACK_LEAD = 14;           // ticks the swing starts before the plunge

    // tentacle forest
    private static final int SEGS = 16;
    /**
     * End of the buried hold: tentacle j pulls free over ticks 236 + j to 252 + j, and the body
     * and ground marks fade from RETRACT + 34 = 270.
     */
    private static final int RETRACT = 236;

    /**
     * Colours are packed 0xRRGGBB values.
     */
    private static final int SKIN = 0x15121C;
    private static final int SPIKE = 0x18141F, STAIN = 0x07060B;
    private static final int[] DARK_DUST = {0x8C8792, 0x6E6A74, 0x5A5660, 0x45424C, 0x302E36};
    private static final int[] ROCK = {0x3A3640, 0x24212A, 0x4A4650, 0x15121C};

    /**
     * dh is the horizontal strike direction, side its sideways axis and face its reverse (the way
     * the creature looks); light is a fixed shading direction mixing face, side and up.
     */
    private final Vec3 dh, side, face, feet, light;
    private final Vec3[] slam = new Vec3[Layouts.ARAZ_SLAMS.length];
    private final Vec3[] plunge = new Vec3[6];
    /**
     * Each entry comes from Layouts.arazSpike; spikeY caches the ground height under each base so
     * render never recomputes it.
     */
    private final double[][] spikes = new double[46][];                 // {x, z, length, radius, start tick}
    private final double[] spikeY = new double[46];
    private final BoxModel model = BoxModels.get("araz");
    private final BoxAnim anim = BoxAnim.get("araz");

    /**
     * All positions depend only on target, dir, seed and power, so every client building the same
     * strike gets the same layout.
     */
    public ArazFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.ARAZ, target, dir, seed, power, caster);
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.face = dh.scale(-1);
        Vec3 xz = Layouts.arazPos(target, dh);
        this.feet = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        this.light = face.scale(0.6).add(side.scale(0.3)).add(0, 0.7, 0).normalize();
        for (int i = 0; i < slam.length; i++) {
            slam[i] = onGround(Layouts.arazSlam(target, dh, i, power));
        }
        for (int i = 0; i < plunge.length; i++) {
            plunge[i] = onGround(Layouts.arazPlunge(target, dh, i, power));
        }
        for (int i = 0; i < spikes.length; i++) {
            spikes[i] = Layouts.arazSpike(target, seed, i, power);
            spikeY[i] = ground(spikes[i][0], spikes[i][1], target.y);
        }
    }

    /**
     * Keeps x and z and swaps y for the ground height found around the target's height.
     */
    private Vec3 onGround(Vec3 p) {
        return new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
    }

    /** The body is here between its rising and its collapse. */
    private float here(float t) {
        // Rises over ticks 14–58 and falls over 270–296; since the collapse term is 1 until 270,
        // the product is simply one ramp then the other.
        return smooth(ramp(t, RISE, STANDING)) * (1 - smooth(ramp(t, RETRACT + 34, RETRACT + 60)));
    }

    @Override
    protected void onTick(int age) {
        // Builds over ticks 160–186, holds to 190, then drops over 190–200, so the darkening grows
        // from 0.34 to 0.54 just before the burst.
        float swell = smooth(ramp(age, STANDING + 102, STANDING + 128))
                * (1 - ramp(age, STANDING + 132, STANDING + 142));
        float warp = (0.34f + 0.2f * swell) * here(age);        // the world darkens while it stands
        // The 0.02 floor skips the flash entirely before the rise and after the collapse, when
        // here is near 0.
        if (warp > 0.02f) FxManager.flash(warp, 0, target);

        // Equality checks fire once, on the tick whose age matches exactly.
        if (age == RISE + 48) FxManager.shake(4, feet);         // the tentacles emerge
        for (int s : Layouts.ARAZ_SLAMS) {
            if (age == s) {                                     // the ground slams
                FxManager.flash(0.3f, 0xFFFFFF, target);
                FxManager.shake(5, target);
            }
        }
        int v = STANDING + 102;
        if (age == v) {                                         // the tentacles plunge
            FxManager.flash(0.5f, 0xFFFFFF, target);
            FxManager.shake(6, target);
        }
        // From tick 165 to 189, on every third tick, the rumble grows from about 0.5 toward 2 as
        // the ramp over 160–190 advances.
        if (age > v + 4 && age < v + 30 && age % 3 == 0) {      // the long silence loads
            FxManager.shake(0.5f + 1.5f * ramp(age, STANDING + 102, STANDING + 132), target);
        }
        int burst = STANDING + 132;
        if (age == burst) {                                     // and the world comes apart
            FxManager.flash(0.9f, 0xFFFFFF, target);
            FxManager.shake(9, target);
        }
        // Ticks 191–219 get a steady rumble on every even tick after the single big shake at 190.
        if (age > burst && age < burst + 30 && age % 2 == 0) {
            FxManager.shake(2.5f, target);
        }
    }

    @Override
    public String caption(float t) {
        // Checked in order, so the first bound that t is under wins: impact covers the slams up to
        // tick 164 and again from 190 to 270, with silence between.
        if (t < RISE + 48) return "caption.astralordnance.watching";
        if (t < Layouts.ARAZ_SLAMS[0]) return "caption.astralordnance.it_wakes";
        if (t < STANDING + 106) return "caption.astralordnance.impact";
        if (t < STANDING + 132) return "caption.astralordnance.silence";
        if (t < RETRACT + 34) return "caption.astralordnance.impact";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        // No camera before tick 10; the shot blends in over the following ticks.
        if (t < 10) return null;
        // Base shot: 62·power behind the target, 26·power to the side and 12 up, looking at a
        // point 38·power above the feet.
        Vec3 pos = target.add(dh.scale(-62 * power)).add(side.scale(26 * power)).add(0, 12, 0);
        Vec3 look = feet.add(0, 38 * power, 0);
        // Before the first slam the view pulls back, out to the side and up.
        float strike = smooth(ramp(t, Layouts.ARAZ_SLAMS[0] - 14, Layouts.ARAZ_SLAMS[0] + 2));
        // Each later blend starts from the result of the earlier ones, so once a weight reaches 1
        // it fully replaces every shot before it; the order of these blocks sets the order of the
        // cuts.
        pos = Sky.lerp(pos, target.add(dh.scale(-74 * power)).add(side.scale(46 * power)).add(0, 30 * power, 0), strike);
        look = Sky.lerp(look, target.add(dh.scale(10 * power)).add(0, 12 * power, 0), strike);
        // The long silence, at ground height.
        float hush = smooth(ramp(t, STANDING + 98, STANDING + 112));
        // Drops to 5 blocks above the ground on the opposite side while the plunge and silence
        // play out.
        pos = Sky.lerp(pos, target.add(dh.scale(-34 * power)).add(side.scale(-24 * power)).add(0, 5, 0), hush);
        look = Sky.lerp(look, feet.add(0, 20 * power, 0), hush);
        // And rising up as it comes apart.
        float burst = smooth(ramp(t, STANDING + 129, STANDING + 138));
        // Over ticks 190–300 the shot keeps drifting; at rise 1 it sits 74·power back, 16·power to
        // the side and 48·power up.
        float rise = ramp(t, STANDING + 132, STANDING + 242);
        pos = Sky.lerp(pos, target.add(dh.scale((-60 - 14 * rise) * power)).add(side.scale((-46 + 30 * rise) * power))
                .add(0, (30 + 18 * rise) * power, 0), burst);
        look = Sky.lerp(look, target.add(dh.scale(8 * power)).add(0, 4, 0), burst);
        // The position is kept at least 4 blocks clear of the ground before it is returned.
        return CameraShot.look(clearOfGround(pos, 4), look, filmBlend(t, 10, 14, 15));
    }

    /** The root of tentacle j on the standing body: three rows of two, alternating sides. */
    private Vec3 root(int j, Vec3 stand) {
        // Rows 0–2 hold pairs; even j sits on +side, odd j on −side. Row 0 roots at 46·power up
        // and 1.5·power out, row 2 at 36·power up and 3.1·power out.
        int row = j / 2;
        double s = j % 2 == 0 ? 1 : -1;
        return stand.add(0, (46 - row * 5) * power, 0)
                .add(dh.scale(3.5 * power))
                .add(side.scale(s * (1.5 + row * 0.8) * power));
    }

    /** Where the tip hangs when nothing holds it: spread out from the body, swaying, never settling. */
    private Vec3 rest(int j, Vec3 root, float t) {
        // Lower rows reach further: row 0 rests 10 forward, 22 out, 18 up; row 2 rests 20 forward,
        // 38 out and 2 down, all times power.
        int row = j / 2;
        double s = j % 2 == 0 ? 1 : -1;
        return root.add(dh.scale((10 + row * 5) * power))
                .add(side.scale(s * (22 + row * 8) * power))
                .add(0, (18 - row * 10) * power, 0)
                .add(0, Math.sin(t * 0.13 + j * 1.7) * 5 * power, 0)
                .add(side.scale(Math.cos(t * 0.11 + j * 2.3) * 3.5 * power))
                .add(dh.scale(Math.sin(t * 0.09 + j) * 3 * power));
    }

    /** Where tentacle j's tip IS right now, following its assignment through the slams and the plunge. */
    private Vec3 tip(int j, Vec3 root, float t, double[] taut) {
        // taut is a one-element out-parameter, so the caller gets both the tip and how strained
        // the limb is.
        Vec3 tip = rest(j, root, t);
        taut[0] = 0;
        for (int i = 0; i < slam.length; i++) {
            if (Layouts.arazSlammer(i) != j) continue;
            float s = Layouts.ARAZ_SLAMS[i];
            // Only the slam assigned to this tentacle, and only within 14 ticks before to 16 after
            // it, moves the tip.
            if (t < s - 14 || t > s + 16) continue;
            // The lift point sits 45% of the way from the root to the slam point and 28·power
            // above it.
            Vec3 top = Sky.lerp(root, slam[i], 0.45).add(0, 28 * power, 0);
            if (t < s - 5) {
                tip = Sky.lerp(tip, top, smooth(ramp(t, s - 14, s - 5)));
            } else if (t < s) {
                float d = ramp(t, s - 5, s);
                // d squared makes the fall accelerate into the ground.
                tip = Sky.lerp(top, slam[i], d * d);
            } else if (t < s + 5) {
                tip = slam[i];
            } else {
                tip = Sky.lerp(slam[i], tip, smooth(ramp(t, s + 5, s + 16)));
            }
            // Strain is 0.6 only from one tick before the hit until the tip lets go.
            taut[0] = t >= s - 1 && t < s + 5 ? 0.6 : 0;
        }
        int strike = STANDING + 102;
        // Starts at tick 144 and runs after the slam loop, so the plunge overrides any slam still
        // in progress.
        if (t >= strike - 16) {
            Vec3 up = Sky.lerp(root, plunge[j], 0.5).add(0, 24 * power, 0);
            // The tip is driven 8·power below the ground point so the limb reads as buried.
            Vec3 buried = plunge[j].add(0, -8 * power, 0);
            if (t < strike - 5) {
                // The lift start is staggered by 0.6 ticks per tentacle, so tentacle 5 starts 3
                // ticks after tentacle 0 but all reach the lifted point at 155.
                tip = Sky.lerp(tip, up, smooth(ramp(t, strike - 16 + j * 0.6f, strike - 5)));
            } else if (t < strike) {
                float d = ramp(t, strike - 5, strike);
                tip = Sky.lerp(up, buried, d * d);
            } else if (t < RETRACT) {
                tip = buried;                            // buried and held taut
                taut[0] = 1;
            } else {
                // Release is staggered by one tick per tentacle; strain falls as the tip returns
                // to its swaying rest point.
                float d = smooth(ramp(t, RETRACT + j, RETRACT + 16 + j));
                tip = Sky.lerp(buried, tip, d);
                taut[0] = 1 - d;
            }
        }
        return tip;
    }

    /** The forest itself: tapered limbs crossed by waves that run root to tip. */
    private void tentacles(Draw d, float t, Vec3 stand) {
        // Scratch arrays reused for all six limbs in the one draw batch.
        double[] taut = new double[1];
        Vec3[] pts = new Vec3[SEGS + 1];
        double[] rad = new double[SEGS + 1];
        d.begin(Draw.Mode.SOLID, true);
        for (int j = 0; j < 6; j++) {
            // Tentacle j grows over ticks 62 + 1.2j to 71 + 1.2j, so they shoot out one after
            // another.
            float grow = smooth(ramp(t, RISE + 48 + j * 1.2f, RISE + 57 + j * 1.2f));
            if (grow <= 0.01f) continue;
            Vec3 root = root(j, stand);
            Vec3 tip = tip(j, root, t, taut);
            // Pulling the tip toward the root shortens the limb without changing its direction.
            tip = root.add(tip.subtract(root).scale(grow));          // a new tentacle shoots out of the body
            double len = tip.distanceTo(root);
            // Control point of a quadratic curve: it sags upward by 0.3 of the length when slack
            // and only 0.18 when fully taut, pushed 3·power forward.
            Vec3 ctrl = Sky.lerp(root, tip, 0.5).add(0, len * (0.3 - 0.12 * taut[0]), 0).add(dh.scale(3 * power));
            double waver = 1 - 0.7 * taut[0];
            // a swelling runs along the tentacle while it is held taut
            double pulseAt = (t * 0.06 + j * 0.17) % 1;
            for (int i = 0; i <= SEGS; i++) {
                double s = i / (double) SEGS;
                double q = 1 - s;
                // Standard quadratic Bézier between root, ctrl and tip.
                Vec3 b = root.scale(q * q).add(ctrl.scale(2 * q * s)).add(tip.scale(s * s));
                double amp = Math.sin(Math.PI * s) * waver;          // anchored at both ends
                b = b.add(side.scale(Math.sin(s * 5 + t * 0.35 + j) * 2.4 * power * amp))
                        .add(0, Math.cos(s * 4 + t * 0.3 + j * 2) * 1.6 * power * amp, 0);
                pts[i] = b;
                // Gaussian bump that falls to about 37% at 0.077 of the length, a little over one
                // of the 16 segments away.
                double pulse = taut[0] * 0.45 * Math.exp(-(s - pulseAt) * (s - pulseAt) / 0.006);
                // Radius tapers from 3.4·power at the root to 0.2·power at the tip, and a fresh
                // limb starts at 60% thickness.
                rad[i] = (3.4 * Math.pow(1 - s, 0.8) + 0.2 * s) * power * (0.6 + 0.4 * grow) * (1 + pulse);
            }
            for (int i = 0; i < SEGS; i++) {
                // The last segment ends at 0.04 so the tip closes to a point.
                d.cyl(pts[i], pts[i + 1], rad[i], i == SEGS - 1 ? 0.04 : rad[i + 1], SKIN, light);
            }
        }
        // and rocks thrown out around the body as the tentacles emerge
        Sky.rubble(d, stand.add(0, 44 * power, 0).add(dh.scale(3 * power)), t - (RISE + 48), 40, 26, 34 * power, 0.7 * power,
                ROCK, light, seed + 5);
        d.end();
    }

    @Override
    public void render(Draw d, float t) {
        float here = here(t);
        double k = K * power;
        // At here 0 the body sits 62·power below its feet, fully underground.
        Vec3 stand = feet.add(0, -62 * power * (1 - here), 0);   // it rises up out of the ground

        if (here > 0.01f) {
            BoxModel.Placement at = new BoxModel.Placement(stand, face, Draw.UP, k);
            // The creature idles; the attack swing blends in around the plunge.
            double seconds = t / 20.0;
            // Seconds since tick 146, 14 ticks before the plunge.
            double attackT = (t - (STANDING + 102 - ATTACK_LEAD)) / 20.0;
            // Weight rises to 1 within 0.12 s, holds until 1.5 s, then falls over 0.3 s; at t =
            // 180, attackT is 1.7 and swing is 1 − 0.2 / 0.3 ≈ 0.33.
            double swing = attackT < 0 ? 0 : attackT < 1.5 ? Math.min(1, attackT / 0.12) : Math.max(0, 1 - (attackT - 1.5) / 0.3);
            BoxModel.Pose pose = anim.blend("idle", seconds, "attack", Math.min(attackT, 1.5), swing);
            model.render(d, at, light, pose);

            // The shadow grows and darkens with the body's presence.
            d.shadow(feet, 16 * power * here, 0.5f * here);
            // Tentacles are drawn from tick 61 on; their own grow ramp keeps them hidden until 62.
            if (t > RISE + 46) tentacles(d, t, stand);

            // crumbling away as it collapses
            float out = t - (RETRACT + 34);
            // For 40 ticks after 270, the 46 crumbs spread outward by 5% per tick, rise 0.5–1.1
            // blocks per tick and shrink to nothing.
            if (out > 0 && out < 40) {
                // Same seed each frame, so each crumb keeps its angle, radius and height across
                // frames.
                Random rnd = new Random(seed);
                d.begin(Draw.Mode.SOLID, true);
                for (int i = 0; i < 46; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    double rr = rnd.nextDouble() * 6 * power;
                    double h = rnd.nextDouble() * 56 * power;
                    double sz = (0.5 + rnd.nextDouble() * 1.1) * power * (1 - out / 40);
                    Vec3 p = feet.add(Math.cos(a) * rr * (1 + out * 0.05), h + out * (0.5 + rnd.nextDouble() * 0.6),
                            Math.sin(a) * rr * (1 + out * 0.05));
                    d.box(p, side.scale(sz), Draw.UP.scale(sz), dh.scale(sz), 0x14121B, light);
                }
                d.end();
            }
        }

        // These layers sit outside the here check, so ground marks stay after the body is gone.
        if (t >= Layouts.ARAZ_SLAMS[0] - 1) slams(d, t);
        if (t >= STANDING + 101) silence(d, t);
        if (t >= STANDING + 131) spikes(d, t);
    }

    /** The slam: a stain spreads, the ground cracks in stars, rubble and dust fly and a shockwave rings out. */
    private void slams(Draw d, float t) {
        // Ground marks fade out over ticks 270–300.
        float fade = 1 - ramp(t, RETRACT + 34, RETRACT + 64);
        d.begin(Draw.Mode.ALPHA, true);
        for (int i = 0; i < slam.length; i++) {
            float age = t - Layouts.ARAZ_SLAMS[i];
            if (age < 0) continue;
            Vec3 c = slam[i].add(0, 0.12, 0);
            d.disc(c, Draw.UP, 0, 7.5 * power, STAIN, 0.8f * fade, 0);
            // One generator per slam, consumed in a fixed order (angle, length, crack seed);
            // changing the crack count shifts every later value.
            Random rnd = new Random(seed + i * 31);
            // Cracks open to full length within 5 ticks of the hit.
            float open = smooth(ramp(age, 0, 5));
            for (int j = 0; j < 7; j++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                double len = (8 + rnd.nextDouble() * 10) * power * open;
                crack(d, c, a, len, 0.8 * power, rnd.nextLong(), 0.85f * fade);
            }
        }
        d.end();
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < slam.length; i++) {
            float age = t - Layouts.ARAZ_SLAMS[i];
            // Rubble lasts 40 ticks, dust 50, and the white glow only the first 6.
            if (age >= 0 && age < 40) Sky.rubble(d, slam[i], age, 40, 10, 16 * power, 0.6 * power, earth(), light, seed + i * 13);
        }
        d.end();
        for (int i = 0; i < slam.length; i++) {
            float age = t - Layouts.ARAZ_SLAMS[i];
            if (age >= 0 && age < 50) Toon.burst(d, slam[i], age, 50, 6 * power, 9, DARK_DUST, light, seed + i * 7);
        }
        d.begin(Draw.Mode.ADD, true);
        for (int i = 0; i < slam.length; i++) {
            float age = t - Layouts.ARAZ_SLAMS[i];
            shockwave(d, slam[i], age, 22, 18 * power, 0xD8D8E8);
            if (age >= 0 && age < 6) d.glow(slam[i].add(0, 1, 0), 7 * power, 0xFFFFFF, 0.6f * (1 - age / 6));
        }
        d.end();
    }

    private void crack(Draw d, Vec3 c, double a, double len, double w, long s, float alpha) {
        // Short or nearly invisible cracks are skipped, which also ends work when the fade reaches
        // 0.
        if (len < 0.2 || alpha < 0.02f) return;
        Random rnd = new Random(s);
        Vec3 p = c;
        int seg = 4;
        for (int i = 0; i < seg; i++) {
            // Each of the four segments covers len / 4 and turns by up to ±0.35 rad from the
            // crack's heading.
            double aa = a + (rnd.nextDouble() - 0.5) * 0.7;
            Vec3 q = p.add(Math.cos(aa) * len / seg, 0, Math.sin(aa) * len / seg);
            Vec3 dd = q.subtract(p).normalize();
            // Half-widths shrink linearly along the crack: for w = 0.8 they are 0.8, 0.6, 0.4, 0.2
            // and 0, and each segment starts at the width the previous one ended with so the edges
            // join.
            Vec3 pl = new Vec3(-dd.z, 0, dd.x).scale(w * (1 - (double) i / seg));
            Vec3 pl2 = new Vec3(-dd.z, 0, dd.x).scale(w * (1 - (double) (i + 1) / seg));
            d.quad(p.subtract(pl), p.add(pl), q.add(pl2), q.subtract(pl2), STAIN, alpha, alpha, alpha, alpha);
            p = q;
        }
    }

    /** The silence after the plunge: cracks creep out from the target and glows seep from them. */
    private void silence(Draw d, float t) {
        float age = t - (STANDING + 102);
        // Cracks spread over ticks 164–194.
        float hold = smooth(ramp(t, STANDING + 106, STANDING + 136));
        float fade = 1 - ramp(t, RETRACT + 34, RETRACT + 64);
        Random rnd = new Random(seed + 77);
        double reach = 30 * power;

        // the crack network creeps out slowly
        d.begin(Draw.Mode.ALPHA, true);
        for (int i = 0; i < 16; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // Each of the 16 cracks reaches 0.6–1.1 of 30·power once fully spread.
            double len = reach * (0.6 + rnd.nextDouble() * 0.5) * hold;
            crack(d, target.add(0, 0.14, 0), a, len, 0.8 * power, rnd.nextLong(), 0.9f * fade);
        }
        for (Vec3 p : plunge) {                          // and the wounds the tentacles leave
            d.disc(p.add(0, 0.13, 0), Draw.UP, 0, 3.2 * power, STAIN, 0.85f * fade, 0);
        }
        d.end();

        // glows seeping from the cracks, pulsing
        float pool = hold * (1 - ramp(t, STANDING + 132, STANDING + 162));
        if (pool > 0.02f) {
            d.begin(Draw.Mode.ADD, true);
            Random g = new Random(seed + 78);
            for (int i = 0; i < 12; i++) {
                double a = g.nextDouble() * Math.PI * 2;
                // The square root spreads the glows evenly over the disc instead of bunching them
                // at the centre.
                double r = reach * Math.sqrt(g.nextDouble()) * hold;
                float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.5 + i * 1.3);
                d.glow(target.add(Math.cos(a) * r, 0.4, Math.sin(a) * r), (3 + g.nextDouble() * 4) * power, 0x8A7AB0,
                        0.22f * pool * pulse);
            }
            d.end();
        }

        // dust from every other plunge point
        for (int j = 0; j < plunge.length; j += 2) {
            if (age >= 0 && age < 45) Toon.burst(d, plunge[j], age, 45, 4 * power, 6, DARK_DUST, light, seed + 90 + j);
        }
    }

    /** The spike field bursting up, with the shockwave rings that crown it. */
    private void spikes(Draw d, float t) {
        int launch = STANDING + 132;
        float age = t - launch;
        // Spikes begin sinking at tick 246.
        int settle = RETRACT + 10;
        float fade = 1 - ramp(t, RETRACT + 34, RETRACT + 64);

        // dark stains under each risen spike
        d.begin(Draw.Mode.ALPHA, true);
        for (int i = 0; i < spikes.length; i++) {
            double[] sp = spikes[i];
            // A stain appears only once its spike's start tick is reached.
            if (t < sp[4]) continue;
            d.disc(new Vec3(sp[0], spikeY[i] + 0.15, sp[1]), Draw.UP, 0, sp[3] * 2.4, STAIN, 0.75f * fade, 0);
        }
        d.end();
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < spikes.length; i++) {
            double[] sp = spikes[i];
            float age2 = t - (float) sp[4];
            // Growth starts one tick early and completes in three; the cubic ease-out gives 1 −
            // (2/3)³ ≈ 0.70 at the start tick itself.
            if (age2 < -1) continue;
            float grow = clamp01((age2 + 1) / 3f);
            grow = 1 - (1 - grow) * (1 - grow) * (1 - grow);          // snaps up, splitting the ground
            // Sinking is staggered by i % 7 ticks and takes 32, so spike 0 sinks over ticks
            // 246–278.
            float sink = smooth(ramp(t, settle + (i % 7), settle + 32 + (i % 7)));   // sinking back
            double h = grow * (1 - sink);
            if (h <= 0.01) continue;
            Vec3 base = new Vec3(sp[0], spikeY[i], sp[1]);
            // each spike leans away from the target
            Vec3 out = new Vec3(sp[0] - target.x, 0, sp[1] - target.z);
            // Tilts 0.24 outward from the target; a spike right on the target stands straight up.
            Vec3 lean = out.lengthSqr() < 0.0001 ? Draw.UP : Draw.UP.add(out.normalize().scale(0.24)).normalize();
            double len = sp[2];
            // The tip rises by len·h along the lean, 0.4 short, so a barely grown spike is still
            // under the surface.
            Vec3 tipP = base.add(lean.scale(len * h - 0.4));
            Vec3 root = tipP.subtract(lean.scale(len));       // always below ground: the shaft is hidden by the stone
            d.cyl(root, tipP, sp[3], 0.03, SPIKE, light);
            // thorns breaking along the shaft
            if (i % 2 == 0) {
                Vec3 br = root.add(lean.scale(len * 0.62));
                Vec3 d2 = lean.add(side.scale(i % 4 == 0 ? 0.7 : -0.7)).normalize();
                d.cyl(br, br.add(d2.scale(len * 0.3)), sp[3] * 0.4, 0.02, SPIKE, light);
            }
            if (age2 >= 0 && age2 < 30) Sky.rubble(d, base, age2, 30, 5, 10 * power, 0.45 * power, earth(), light, seed + i * 17);
        }
        d.end();
        // Dust only from even spikes, each for 34 ticks.
        for (int i = 0; i < spikes.length; i += 2) {
            float age2 = t - (float) spikes[i][4];
            if (age2 >= 0 && age2 < 34) Toon.burst(d, new Vec3(spikes[i][0], spikeY[i], spikes[i][1]), age2, 34,
                    spikes[i][3] * 2.2, 3, DARK_DUST, light, seed + i);
        }

        // the shockwave rings crown the field
        d.begin(Draw.Mode.ADD, true);
        shockwave(d, target, age, 40, 48 * power, 0xFFFFFF);
        // A second, smaller ring follows 8 ticks behind the first.
        shockwave(d, target, age - 8, 46, 36 * power, 0xB8B8C8);
        for (int i = 0; i < spikes.length; i++) {
            float a = t - (float) spikes[i][4];
            // Each spike gets its own ring for 12 ticks and a tip glow for the first 6, placed at
            // 0.95 of its length straight up.
            if (a < 0 || a > 12) continue;
            Vec3 base = new Vec3(spikes[i][0], spikeY[i], spikes[i][1]);
            shockwave(d, base, a, 12, spikes[i][3] * 5, 0xD0D0E0);
            if (a < 6) d.glow(base.add(0, spikes[i][2] * 0.95, 0), 2.2 * power, 0xFFFFFF, 0.7f * (1 - a / 6));
        }
        d.end();
    }
}
