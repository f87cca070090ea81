package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.PatriotLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * The Patriot sequence: he lands, launches into orbit, draws strokes on the
 * ground with his eye beams, dives back down, sweeps one last line, fires a
 * final beam into the crater and leaves.
 *
 * <p>Particle-heavy parts (clouds, path embers, shockwave rings, sparks)
 * respect {@link com.obbevio.astral.client.Quality}.
 */
public final class PatriotFx extends StrikeFx {
    private static final int RED = 0xFF2A18;       // eye and beam red
    private static final int MOLTEN = 0xFF6A10;    // hot orange glow
    private static final int[] FIRE_PAL = Toon.FIRE;

    private final BoxModel model = BoxModels.get("patriot");
    private final Vec3 dh, side;
    private final Vec3 light;
    private final double ks, crown;

    // The painted paths, sampled every 0.5 tick along the beam tip's traced
    // strokes and the sweep (PatriotLayouts), so they read as a solid line.
    private static final int SAMPLES =
            ((PatriotLayouts.STROKE_1[0] - PatriotLayouts.STROKE_0[0])
                    + (PatriotLayouts.STROKE_1[1] - PatriotLayouts.STROKE_0[1])
                    + (PatriotLayouts.STROKE_1[2] - PatriotLayouts.STROKE_0[2])
                    + (PatriotLayouts.STROKE_1[3] - PatriotLayouts.STROKE_0[3])
                    + 632 - 512 + 6) * 2; // plus the sweep, two samples per tick
    /**
     * Capacity for every span sampled at both ends. A span of L ticks yields 2L+1 samples, so the
     * five spans need 2·(sum of spans) + 5 slots. The +6 inside the sum adds 12 slots, which
     * covers the +5.
     */
    private final float[] sampleTick = new float[SAMPLES];
    private final Vec3[] samplePos = new Vec3[SAMPLES];
    private final boolean[] breakAfter = new boolean[SAMPLES];
    private final int samples;

    private final double cloudY;
    private final double[] clouds; // x, z, half-width x, half-width z per puff

    /** Craters and a grove, grown once and revealed as their moments come. */
    private final Havoc havoc;

    public PatriotFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.PATRIOT, target, dir, seed, power, caster);
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        ks = Champ.scale(model, 12.0 * power);
        crown = model.anchorAt("crown").y;

        // The dense sample train: every 0.5 tick along each stroke and the sweep.
        int n = 0;
        int[][] spans = {
                {PatriotLayouts.STROKE_0[0], PatriotLayouts.STROKE_1[0]},
                {PatriotLayouts.STROKE_0[1], PatriotLayouts.STROKE_1[1]},
                {PatriotLayouts.STROKE_0[2], PatriotLayouts.STROKE_1[2]},
                {PatriotLayouts.STROKE_0[3], PatriotLayouts.STROKE_1[3]},
                {512, 632}};
        for (int[] span : spans) {
            // Steps of 0.5f from an integer start stay exact in float. The +0.001 still lets the
            // span's end tick be included. The n < SAMPLES guard cuts a span short rather than
            // overrun the arrays.
            for (float t = span[0]; t <= span[1] + 0.001 && n < SAMPLES; t += 0.5f) {
                sampleTick[n++] = t;
            }
            // Marks the last sample of each span, so that paths() and reds() never join one
            // stroke's end to the next span's start. If a span added no samples, this re-marks the
            // previous span's end.
            if (n > 0) {
                breakAfter[n - 1] = true;
            }
        }
        // The number of samples actually filled. Only entries below this are read.
        samples = n;

        cloudY = target.y + 92.0f * power;
        // A seed-derived stream of its own, so the cloud layout repeats for the same seed.
        Random rnd = new Random(seed * 13 + 5);
        int c = 46;
        clouds = new double[c * 4];
        for (int i = 0; i < c; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root of a uniform draw spreads puffs evenly over the disc's area rather
            // than bunching them at the centre. Radii run from 6 to 116, times power.
            double r = (6.0 + 110.0 * Math.sqrt(rnd.nextDouble())) * power;
            clouds[i * 4] = target.x + Math.cos(a) * r;
            clouds[i * 4 + 1] = target.z + Math.sin(a) * r;
            // Half-widths are rounded to whole units. The x extent is 7..19 times power, the z
            // extent 6..16 times power.
            clouds[i * 4 + 2] = Math.round((7 + rnd.nextDouble() * 12) * power);
            clouds[i * 4 + 3] = Math.round((6 + rnd.nextDouble() * 10) * power);
        }

        // The two impacts (the dive landing at t476 and the final blast at
        // t692) and the grove around them.
        havoc = new Havoc(target, power, seed, 900.0f);
        Vec3 g = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);
        // The hit times must match the impact ticks used in onTick (t476, t692) and the dt/ft
        // offsets in render().
        havoc.hit(476.0f, g, 22.0 * power, 58.0 * power, 7, seed + 1);
        Havoc.Hit last = havoc.hit(692.0f, g, 42.0 * power, 110.0 * power, 11, seed + 2);
        last.height = 1.3;
        havoc.grove(28, 42.0f * power, 125.0f * power, 4, 48.0f * power, 100.0f * power);
    }

    /** His position at a moment (PatriotLayouts). */
    private Vec3 me(float time) {
        return PatriotLayouts.at(target, dh, power, time);
    }

    /** Rough eye point above his feet, for framing shots. */
    private Vec3 eyesApprox(float time) {
        return me(time).add(0.0, 11.04 * power, 0.0);
    }

    /** A point dropped onto the terrain below it. */
    private Vec3 onGround(Vec3 p) {
        return new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
    }

    /** The beam tip during any drawing beat (strokes, then sweep). */
    private Vec3 tipAt(float time) {
        Vec3 p = PatriotLayouts.drawTip(target, dh, power, time);
        if (p == null && PatriotLayouts.sweepOn(time)) {
            p = PatriotLayouts.sweepTip(target, dh, power, time);
        }
        return p;
    }

    /**
     * Fills samplePos lazily and caches each tip position the first time it is asked for. Later
     * calls return the cached point even if tipAt or the terrain would now give another.
     */
    private Vec3 sample(int i) {
        if (samplePos[i] == null) {
            Vec3 p = tipAt(sampleTick[i]);
            if (p == null) {
                p = target; // fallback when no beam is drawing at this tick
            }
            // Dropped to the terrain and lifted 0.12, the same lift the beam tip gets in eyes()
            // and reds(), so the beams land on the painted line.
            samplePos[i] = onGround(p).add(0.0, 0.12, 0.0);
        }
        return samplePos[i];
    }

    /** The last painted sample on or before {@code time}. */
    private int lastSample(float time) {
        // Returns -1 before the first sample. The callers loop while i < last, so they draw
        // nothing until two samples exist.
        int last = -1;
        // Stops at the first tick past time, so this relies on sampleTick ascending across all
        // spans. That holds only while each stroke starts after the previous one ends and the
        // sweep comes last.
        for (int i = 0; i < samples && sampleTick[i] <= time; i++) {
            last = i;
        }
        return last;
    }

    /** How much of space is shown this tick: fades in from t118, gone by t462. */
    private float spaceA(float time) {
        return smooth(ramp(time, 118, 148)) * (1 - smooth(ramp(time, 440, 462)));
    }

    /** Whether a beam is drawing this tick. */
    private boolean beamsOn(float time) {
        return tipAt(time) != null;
    }

    private float glow(float time) {
        // The eye-glare level: the stroke drawing, the sweep and the final beam.
        float a = smooth(ramp(time, 160, 180)) * (1 - ramp(time, 384, 390));
        float b = smooth(ramp(time, 502, 512)) * (1 - ramp(time, 632, 638));
        float c = smooth(ramp(time, 650, 676)) * (1 - ramp(time, 692, 698));
        return Math.max(a, Math.max(b, c));
    }

    private Vec3 facing(float time) {
        // Checked before the later windows because t502–642 also falls in the time >= 476 case.
        if (time >= 502 && time < 642) { // looking down the sweep
            // Clamping to 512..632 holds the sweep angle at its ends during the turn-in and
            // turn-out.
            double a = PatriotLayouts.sweepAngle(dh, Math.max(512, Math.min(time, 632)));
            Vec3 to = new Vec3(Math.cos(a), 0, Math.sin(a));
            float k = smooth(ramp(time, 502, 512)) * (1 - smooth(ramp(time, 632, 642)));
            Vec3 f = Sky.lerp(dh.scale(-1), to, k);
            // Lerping between two nearly opposite directions can pass near zero length. Falling
            // back to the target direction avoids normalizing a zero vector.
            return f.lengthSqr() < 1e-4 ? to : f.normalize();
        }
        if (time >= 150 && time < 424) {
            return dh;
        }
        if (time >= 476) {
            return dh.scale(-1);
        }
        return dh;
    }

    private boolean flying(float time) {
        // Launch t100–150, dive t424–476, departure from t850. placement() and pose() both branch
        // on this.
        return (time >= 100 && time < 150) || (time >= 424 && time < 476) || time >= 850;
    }

    @Override
    protected void onTick(int age) {
        if (age == 4) {
            FxManager.flash(0.35f, 0xFFFFFF, target);
            FxManager.shake(4.0f, target);
        }
        if (age == 52) { // he lands
            FxManager.flash(0.3f, 0xFFFFFF, target);
            FxManager.shake(9.0f, target);
        }
        if (age == 100) {
            FxManager.shake(8.0f, target);
        }
        if (age == 180) {
            FxManager.flash(0.3f, RED, target);
        }
        if (beamsOn(age) && age % 8 == 0) {
            // A steady tremble while a beam is drawing.
            FxManager.shake(1.5f, target);
        }
        if (age == 476) { // the dive hits the ground
            FxManager.flash(0.8f, 0xFFFFFF, target);
            FxManager.shake(16.0f, target);
        }
        // The sweepOn guard keeps the negative remainders before t512 out. Pulses fall at t518,
        // t530, … the same ticks bursts() uses for the sweep bursts.
        if (PatriotLayouts.sweepOn(age) && (age - 512) % 12 == 6) {
            FxManager.shake(4.0f, target); // pulses along the sweep
        }
        if (age == 692) { // the final blast
            FxManager.flash(1.0f, 0xFFF0D0, target);
            FxManager.shake(20.0f, target);
        }
        if (age == 700 || age == 710) {
            FxManager.shake(10.0f, target);
        }
        // Fires at t695, t700, …, t740, so t700 and t710 also get the stronger shake above in the
        // same tick.
        if (age > 692 && age < 742 && age % 5 == 0) {
            FxManager.shake(4.0f, target); // the ground still shivers
        }
        if (age == 850) { // he takes off for good
            FxManager.shake(6.0f, target);
        }
    }

    @Override
    public String caption(float t) {
        // Thresholds ascend, so each caption runs from the previous bound up to its own.
        if (t < 52) {
            return "caption.astralordnance.inbound";
        }
        if (t < 92) {
            return "caption.astralordnance.patriot_smile";
        }
        if (t < 150) {
            return "caption.astralordnance.patriot_launch";
        }
        if (t < 180) {
            return "caption.astralordnance.patriot_orbit";
        }
        if (t < 390) {
            return "caption.astralordnance.patriot_draw";
        }
        if (t < 424) {
            return "caption.astralordnance.patriot_admire";
        }
        if (t < 492) {
            return "caption.astralordnance.patriot_dive";
        }
        if (t < 636) {
            return "caption.astralordnance.patriot_sweep";
        }
        if (t < 692) {
            return "caption.astralordnance.patriot_final";
        }
        if (t < 800) {
            return "caption.astralordnance.patriot_blast";
        }
        if (t < 850) {
            return "caption.astralordnance.patriot_smiles";
        }
        return "caption.astralordnance.patriot_gone";
    }

    @Override
    public CameraShot camera(float time) {
        // No camera shot before t8.
        if (time < 8) {
            return null;
        }
        double p = power;
        Vec3 face = PatriotLayouts.onFace(target, dh, power, 0, 0);
        Vec3 pos, at;

        if (time < 52) { // low near the target, watching him come down
            float f = smooth(ramp(time, 12, 52));
            pos = target.add(dh.scale((30 - 14 * f) * p))
                    .add(side.scale((16 - 8 * f) * p))
                    .add(0, (2 + 6 * f) * p, 0);
            at = Sky.lerp(target.add(0, 40 * p, 0), me(time).add(0, 6 * p, 0), 0.85);
        } else if (time < 92) { // close on him after landing
            float f = ramp(time, 52, 92);
            pos = target.add(dh.scale((15 - 3 * f) * p))
                    .add(side.scale((3.5 - 1 * f) * p))
                    .add(0, (13 + 2 * f) * p, 0);
            at = me(time).add(0, (7 + 2 * f) * p, 0);
        } else if (time < 110) { // off to the side as he takes off
            pos = target.add(dh.scale(15 * p)).add(side.scale(8 * p)).add(0, 8 * p, 0);
            at = Sky.lerp(PatriotLayouts.hover(target, power).add(0, 8 * p, 0),
                    me(time).add(0, 6 * p, 0), 0.7);
        } else if (time < 156) { // riding it up, trailing below him
            Vec3 m = me(time);
            double lag = 26 * p * (1 - 0.4 * smooth(ramp(time, 110, 150)));
            pos = m.add(dh.scale(10 * p)).add(side.scale(7 * p)).add(0, -lag, 0);
            at = m.add(0, 10 * p, 0);
        } else if (time < 176) { // into the eyes
            float f = ramp(time, 156, 176);
            Vec3 e = eyesApprox(time);
            pos = e.add(dh.scale((16 - 8 * f) * p)).add(side.scale((6 - 3 * f) * p))
                    .add(0, (-4 + 2 * f) * p, 0);
            at = e.add(0, -1.2 * p, 0);
        } else if (time < 236) { // over his shoulder, toward the drawing
            float f = ramp(time, 176, 236);
            Vec3 e = eyesApprox(time);
            pos = e.add(dh.scale((-15 - 5 * f) * p)).add(side.scale(8 * p))
                    .add(0, (13 + 3 * f) * p, 0);
            at = Sky.lerp(e, face, 0.16 + 0.06 * f);
        } else if (time < PatriotLayouts.STROKE_1[0] + 4) { // the first stroke, following the tip
            // Clamping at the stroke's end keeps the camera on the final tip for the four trailing
            // ticks.
            Vec3 tip = onGround(PatriotLayouts.drawTip(target, dh, power,
                    Math.min(time, PatriotLayouts.STROKE_1[0])));
            Vec3 out = new Vec3(tip.x - face.x, 0, tip.z - face.z);
            // When the tip sits on the face point, out has no length, so dh stands in.
            out = out.lengthSqr() < 1e-4 ? dh : out.normalize();
            pos = tip.add(out.scale(26 * p)).add(Layouts.side(out).scale(10 * p)).add(0, 11 * p, 0);
            at = tip.add(0, 6 * p, 0);
        } else if (time < PatriotLayouts.STROKE_1[2] + 4) { // the next strokes, from high above
            float f = ramp(time, PatriotLayouts.STROKE_1[0] + 4, PatriotLayouts.STROKE_1[2] + 4);
            pos = target.add(dh.scale((-34 + 8 * f) * p))
                    .add(side.scale(6 * p))
                    .add(0, (128 - 6 * f) * p, 0);
            at = face.add(dh.scale(4 * p));
        } else if (time < 388) { // the last stroke, looking down at the lines
            float f = ramp(time, PatriotLayouts.STROKE_1[2] + 4, 388);
            pos = PatriotLayouts.onFace(target, dh, power, -50 + 30 * f, -52)
                    .add(0, 30 * p, 0);
            at = PatriotLayouts.onFace(target, dh, power, 0, -8);
        } else if (time < 408) { // the whole drawing, over his shoulder
            float f = ramp(time, 388, 408);
            pos = target.add(dh.scale((-62 - 6 * f) * p))
                    .add(side.scale(18 * p))
                    .add(0, (130 + 4 * f) * p, 0);
            at = face.add(dh.scale(-6 * p));
        } else if (time < 428) { // the pause, in his eyes
            Vec3 e = eyesApprox(time);
            pos = e.add(dh.scale(8 * p)).add(side.scale(2.4 * p)).add(0, -1.6 * p, 0);
            at = e.add(0, -1.4 * p, 0);
        } else if (time < 462) { // falling beside him
            Vec3 m = me(time);
            pos = m.add(dh.scale(-12 * p)).add(side.scale(8 * p)).add(0, 16 * p, 0);
            at = m.add(0, -6 * p, 0);
        } else if (time < 492) { // the impact, pulling back wide
            float f = smooth(ramp(time, 474, 490));
            pos = target.add(dh.scale((-50 - 26 * f) * p)).add(side.scale((24 + 14 * f) * p))
                    .add(0, (6 + 20 * f) * p, 0);
            at = time < 476 ? Sky.lerp(target.add(0, 4 * p, 0), me(time), 0.6)
                    : target.add(0, 5 * p, 0);
        } else if (time < 638) { // the sweep, orbiting slowly around the crater
            float f = ramp(time, 492, 638);
            // Starts behind dh (+π), offset by −0.5 rad, and orbits 1.6 rad across t492–638.
            double a = Math.atan2(dh.z, dh.x) + Math.PI + 1.6 * f - 0.5;
            double r = (46 + 10 * f) * p;
            pos = target.add(Math.cos(a) * r, (10 + 8 * f) * p,
                    Math.sin(a) * r);
            at = target.add(0, 7 * p + 3 * p, 0);
        } else if (time < 674) { // up close before the final beam
            Vec3 e = eyesApprox(time);
            pos = e.add(dh.scale(-11 * p)).add(side.scale(2.5 * p)).add(0, -3.2 * p, 0);
            at = e.add(0, -2.6 * p, 0);
        } else if (time < 696) { // the final beam
            pos = target.add(dh.scale(-50 * p)).add(side.scale(24 * p)).add(0, 20 * p, 0);
            at = target.add(0, 26 * p, 0);
        } else if (time < 750) { // the blast, high and far
            float f = ramp(time, 696, 750);
            pos = target.add(dh.scale((-112 - 30 * f) * p)).add(side.scale(48 * p))
                    .add(0, (22 + 14 * f) * p, 0);
            at = target.add(0, (36 + 24 * f) * p, 0);
        } else if (time < 846) { // the cloud rising, closing in on his face
            Vec3 e = eyesApprox(time);
            float f = smooth(ramp(time, 750, 846));
            pos = e.add(dh.scale((-34 + 20 * f) * p)).add(side.scale((10 - 6 * f) * p))
                    .add(0, (-6 + 4 * f) * p, 0);
            at = Sky.lerp(target.add(0, 60 * p, 0), e.add(0, -1.5 * p, 0), 0.4 + 0.6 * f);
        } else { // and gone, from high above
            float f = smooth(ramp(time, 846, 900));
            pos = target.add(dh.scale((-104 + 14 * f) * p)).add(side.scale((64 - 14 * f) * p))
                    .add(0, (112 + 22 * f) * p, 0);
            at = target.add(dh.scale(14 * p)).add(0, (4 + 16 * f) * p, 0);
        }
        return CameraShot.look(clearOfGround(pos, 2.0), at, filmBlend(time, 8, 12, 16));
    }

    private static double wave(float time, double speed, double offset) {
        return Math.sin(time * speed - offset);
    }

    @Override
    public void render(Draw d, float time) {
        // Before t10 only the orbit flash is drawn. Space, the man and all effects are skipped.
        if (time < 10) {
            skyStreak(d, time);
            return;
        }

        float sa = spaceA(time);
        // Space and the curved world below it come and go together.
        Sky.space(d, sa, seed);
        if (sa > 0.01f) {
            world(d, sa);
        }
        clouds(d, time);

        havoc.render(d, time, mc.level, cinematic, light, earth());
        // The man is hidden from t876. eyeR and eyeL then stay null, which turns off eyes(), the
        // beam sleeves and finalBeam().
        boolean showMan = time < 876;
        Vec3 eyeR = null, eyeL = null;
        if (showMan) {
            BoxModel.Placement at = placement(time);
            BoxModel.Pose pose = pose(time);
            model.render(d, at, light, pose);
            eyeR = model.anchor("eye_r", at, pose);
            eyeL = model.anchor("eye_l", at, pose);

            // The contact shadow is drawn only while he stands between landing and the jump.
            if (!flying(time) && time >= 52 && time < 100) {
                d.shadow(onGround(me(time)), 4.8 * power, 0.25f);
            }
        }
        Vec3 hole = onGround(target);

        // Opaque: rubble thrown up by the two impacts.
        d.begin(Draw.Mode.SOLID, true);

        // Rubble times are relative to the two impacts at t476 and t692.
        Sky.rubble(d, hole, time - 476, 60, 70, 48 * power, 1.5 * power, earth(), light, seed);
        Sky.rubble(d, hole, time - 692, 100, 130, 130 * power, 2.4 * power, earth(), light, seed + 7);

        d.end();

        // Translucent: the red sleeves around the beams and the scorched paths.
        d.begin(Draw.Mode.ALPHA, true);
        reds(d, time, eyeR, eyeL, hole);
        d.end();

        // Additive: glowing paths, eye beams, rings, trails, shockwaves and fireballs.
        d.begin(Draw.Mode.ADD, true);
        paths(d, time);
        if (eyeR != null) {
            eyes(d, time, eyeR, eyeL);
        }
        if (time >= 12 && time < 56) {
            vapour(d, time);
        }
        if (time >= 52 && time < 82) {
            blockShock(d, hole, time - 52, 30, 24 * power, 0xFFFFFF, 1);
        }
        launch(d, time);
        dive(d, time);
        // Ticks since the dive impact. It is negative before t476, so those effects stay off.
        float dt = time - 476;
        if (dt >= 0 && dt < 60) {
            blockShock(d, hole, dt, 36, 50 * power, 0xFFFFFF, 3);
            // Passing dt − 6 delays this second ring by six ticks. blockShock skips negative
            // times.
            blockShock(d, hole, dt - 6, 44, 38 * power, 0xFFC070, 2);
            fireball(d, hole.add(0, 3 * power, 0), dt, 22, 18 * power, 0xFFB03C);
        }
        finalBeam(d, time, eyeR, eyeL, hole);
        float ft = time - 692;
        if (ft >= 0 && ft < 90) {
            blockShock(d, hole, ft, 50, 100 * power, 0xFFFFFF, 3);
            blockShock(d, hole, ft - 8, 60, 80 * power, 0xFF8A1E, 2);
            blockShock(d, hole, ft - 18, 70, 120 * power, 0xFFE0A0, 1);
            fireball(d, hole.add(0, 8 * power, 0), ft, 36, 46 * power, 0xFFB03C);
        }
        // The send-off: a shock cone as he leaves and a widening ring above
        // the top of the drawing.
        float lt = time - 850;
        if (lt >= 0 && lt < 36) {
            Vec3 m = me(time);
            // Strength fades linearly over the 36 ticks after t850.
            cone(d, m.add(0, 6.6 * power, 0), Draw.UP, 1.4 * power, 1.0f - lt / 36.0f);
            Vec3 left = PatriotLayouts.top(target, dh, power).add(0, 6 * power, 0);
            // Inner and outer radii grow 1.6 and 1.8 per tick times power. For example, at lt = 10
            // they are 20 and 23 times power.
            MultiverseFx.ringTurned(d, left, Draw.UP, (4 + lt * 1.6) * power,
                    (5 + lt * 1.8) * power, 0xFFFFFF, 0.7f * (1.0f - lt / 36.0f), 0.4);
        }
        d.end();

        bursts(d, time);
        if (dt >= 0 && dt < 60) {
            Toon.burst(d, hole, dt, 50, 10 * power, 26, Toon.DUST, light, seed + 3);
            Toon.burst(d, hole, dt, 36, 10 * power, 16, FIRE_PAL, light, seed + 4);
        }
        if (dt >= 0 && dt < 70) {
            // The dust plume of the dive landing.
            Mushroom.blocky(d, hole, dt, 70, 9.8 * power, Toon.DUST_RAMP, Toon.DUST_RAMP, 0.55, light,
                    seed + 5, 0.45);
        }
        if (ft >= 0 && ft < 60) {
            Toon.burst(d, hole, ft, 60, 26 * power, 30, FIRE_PAL, light, seed + 9);
        }
        if (ft >= 0) {
            // The mushroom cloud of the final blast.
            Mushroom.blocky(d, hole, ft, 278, 45.5 * power, Toon.FIRE_RAMP, Toon.DUST_RAMP, 1.0, light,
                    seed + 11, 1.1);
        }
    }

    private void skyStreak(Draw d, float time) {
        // Before he arrives: a white flash and a widening ring at his orbit point.
        Vec3 o = PatriotLayouts.orbit(target, dh, power);
        d.begin(Draw.Mode.ADD, true);
        float f = ramp(time, 4, 14);
        MultiverseFx.ringTurned(d, o, Draw.UP, (6 + 30 * f) * power, (8 + 34 * f) * power,
                0xFFFFFF, 0.8f * (1.0f - f) * ramp(time, 3, 4), 0.3);
        MultiverseFx.glow(d, o, 6 * power, 0xFFFFFF, 0.6f * ramp(time, 0, 4));
        d.end();
    }

    // — Value noise for the world seen from orbit —

    private static double hash(long i, long j, long s) {
        // The product wraps around in 64-bit arithmetic by design. The shifts and the odd multiply
        // mix the high bits back down.
        long h = i * 0x9E3779B97F4A7C15L ^ j * 0xC2B2AE3D27D4EB4FL ^ s * 0x165667B19E3779F9L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // Keeps the top 53 bits and scales them by 2^-53, giving a value in [0, 1).
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    private static double noise(double x, double z, long s) {
        // Math.floor rather than a cast, so negative coordinates fall into the correct lattice
        // cell.
        long i = (long) Math.floor(x), j = (long) Math.floor(z);
        double fx = x - i, fz = z - j;
        // Smoothstep weights (3f² − 2f³) hide the lattice edges between cells.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = hash(i, j, s), b = hash(i + 1, j, s);
        double c = hash(i, j + 1, s), e = hash(i + 1, j + 1, s);
        // Bilinear blend of the four corner hashes, so the result stays within [0, 1].
        return (a * (1 - fx) + b * fx) * (1 - fz) + (c * (1 - fx) + e * fx) * fz;
    }

    private void world(Draw d, float alpha) {
        // The ring starts at least 150 out and at least 20 beyond the render reach.
        double rIn = Math.max(150.0, FxManager.reach() + 20.0);
        double rOut = Math.max(rIn + 160.0, FxManager.skyRadius() * 0.86);
        // Eight tiles span the ring's width. bend makes the rim drop 0.42 of that width. For
        // example, rIn 150 and rOut 310 give tile 20 and a rim drop of 67.2.
        double tile = (rOut - rIn) / 8.0;
        double bend = 0.42 / (rOut - rIn);
        // Snapped to whole tiles so the grid lines up with world multiples of the tile size.
        double cx = Math.round(target.x / tile) * tile;
        double cz = Math.round(target.z / tile) * tile;
        // Scans the whole square around the centre. The radius test below keeps only the ring.
        int n = (int) Math.ceil(rOut / tile);

        // A ring of flat tiles bending away below the horizon, coloured as
        // cloud, mountain, forest, sand, deep water or shallow water.
        d.begin(Draw.Mode.SOLID, true);
        for (int i = -n; i <= n; i++) {
            for (int j = -n; j <= n; j++) {
                double x = cx + i * tile, z = cz + j * tile;
                double r = Math.sqrt((x - target.x) * (x - target.x) + (z - target.z) * (z - target.z));
                if (r < rIn || r > rOut) {
                    continue;
                }
                double drop = (r - rIn) * (r - rIn) * bend;
                double y = target.y - 3.0 - drop;
                double land = noise(x / 260.0, z / 260.0, seed) * 0.7
                        + noise(x / 90.0, z / 90.0, seed + 1) * 0.3;
                double cloud = noise(x / 120.0, z / 120.0, seed + 2);
                // Cloud cover wins over terrain. Land above 0.56 is green, or olive above 0.7.
                // Land in 0.52..0.56 is sand. Below 0.36 is deep water, otherwise shallow water.
                int rgb = cloud > 0.72 ? 0xE8EEF4
                        : land > 0.56 ? (land > 0.7 ? 0x6E6A3C : 0x3C7434)
                        : land > 0.52 ? 0xC8B878 : land < 0.36 ? 0x173468 : 0x22508E;
                // Darkens toward the rim. The ratio stays within 0..1 here, so at most 0.6 is
                // applied.
                rgb = Mushroom.mix(rgb, 0x050812, Math.min(0.7, (r - rIn) / (rOut - rIn) * 0.6));

                double h = tile * 0.5;
                Vec3 a = new Vec3(x - h, y, z - h), b = new Vec3(x + h, y, z - h);
                Vec3 c = new Vec3(x + h, y, z + h), e = new Vec3(x - h, y, z + h);
                d.quad(a, e, c, b, rgb, 1, 1, 1, 1);
            }
        }
        d.end();
        d.begin(Draw.Mode.ADD, true);
        // A glowing atmosphere band around the outer rim.
        int segs = 48;
        // The same drop as the outermost tiles, so the atmosphere band sits on the rim.
        double drop = (rOut - rIn) * (rOut - rIn) * bend;
        double yb = target.y - 3.0 - drop;
        double hgt = (rOut - rIn) * 0.16;
        for (int k = 0; k < segs; k++) {
            double a0 = Math.PI * 2 * k / segs, a1 = Math.PI * 2 * (k + 1) / segs;
            Vec3 p0 = new Vec3(target.x + Math.cos(a0) * rOut, yb,
                    target.z + Math.sin(a0) * rOut);
            Vec3 p1 = new Vec3(target.x + Math.cos(a1) * rOut, yb,
                    target.z + Math.sin(a1) * rOut);
            d.quad(p0, p1, p1.add(0, hgt, 0), p0.add(0, hgt, 0),
                    0x4A90FF, 0.7f * alpha, 0.7f * alpha, 0, 0);
            // a fainter band below the rim, brightest at the edge
            d.quad(p0.add(0, -hgt * 0.3, 0), p1.add(0, -hgt * 0.3, 0), p1, p0,
                    0x9AC8FF, 0.1f * alpha, 0.1f * alpha, 0.8f * alpha, 0.8f * alpha);
        }

        d.end();
    }

    private void clouds(Draw d, float time) {
        // Clouds show during two windows: the climb through them (t100–170) and the dive back down
        // (t430–480).
        float a = smooth(ramp(time, 100, 106)) * (1 - smooth(ramp(time, 154, 170)));
        a = Math.max(a, smooth(ramp(time, 430, 438)) * (1 - smooth(ramp(time, 470, 480))));
        if (a < 0.02f) {
            return;
        }
        d.begin(Draw.Mode.ALPHA, true);
        for (int i = 0; i < clouds.length / 4; i++) {
            if (!Quality.keep(i)) {
                continue; // lower quality skips some puffs
            }
            double x = clouds[i * 4], z = clouds[i * 4 + 1];
            double hx = clouds[i * 4 + 2], hz = clouds[i * 4 + 3];
            // Puffs alternate over three heights, 2·power apart, so the layer is not flat.
            double y = cloudY + (i % 3) * 2 * power;
            double hy = 2.2 * power;

            slab(d, new Vec3(x, y, z), hx, hy, hz, 0xF4F6FA, 0xC8D0DC, 0.82f * a);
            if (i % 2 == 0) { // a second lobe gives the clump a silhouette
                slab(d, new Vec3(x + hx * 0.3, y + hy * 1.6, z - hz * 0.2),
                        hx * 0.55, hy * 0.8, hz * 0.6, 0xFFFFFF, 0xDCE2EA, 0.82f * a);
            }
        }

        d.end();
    }

    /** A shaded box as six quads. */
    private static void slab(Draw d, Vec3 c, double hx, double hy, double hz, int top, int under, float a) {
        // Top and underside take their own colours. The four sides use the halfway mix.
        double x0 = c.x - hx, x1 = c.x + hx, y0 = c.y - hy, y1 = c.y + hy;
        double z0 = c.z - hz, z1 = c.z + hz;
        int sideC = Mushroom.mix(top, under, 0.5);
        d.quad(new Vec3(x0, y1, z0), new Vec3(x0, y1, z1), new Vec3(x1, y1, z1), new Vec3(x1, y1, z0), top, a, a, a, a);
        d.quad(new Vec3(x0, y0, z0), new Vec3(x1, y0, z0), new Vec3(x1, y0, z1), new Vec3(x0, y0, z1), under, a, a, a, a);
        d.quad(new Vec3(x0, y0, z0), new Vec3(x0, y1, z0), new Vec3(x1, y1, z0), new Vec3(x1, y0, z0), sideC, a, a, a, a);
        d.quad(new Vec3(x0, y0, z1), new Vec3(x1, y0, z1), new Vec3(x1, y1, z1), new Vec3(x0, y1, z1), sideC, a, a, a, a);
        d.quad(new Vec3(x0, y0, z0), new Vec3(x0, y0, z1), new Vec3(x0, y1, z1), new Vec3(x0, y1, z0), sideC, a, a, a, a);
        d.quad(new Vec3(x1, y0, z0), new Vec3(x1, y1, z0), new Vec3(x1, y1, z1), new Vec3(x1, y0, z1), sideC, a, a, a, a);
    }

    // — Champ —

    private BoxModel.Placement placement(float time) {
        Vec3 m = me(time);
        if (flying(time)) {
            // Velocity as a central difference over one tick. It steers the heading once the dive
            // flip has finished.
            Vec3 v = me(time + 0.5f).subtract(me(time - 0.5f));
            double lift = 0;
            Vec3 heading;
            if (time >= 850 || (time >= 100 && time < 150)) {
                heading = Draw.UP;
                lift = 6 * power; // flying straight up
            } else {
                float k = smooth(ramp(time, 424, 436));
                // As k goes 0 → 1, cos(πk) turns the heading from up through dh (at k = 0.5) to
                // straight down. The +0.05 keeps a slight lean along dh at both ends.
                heading = Draw.UP.scale(Math.cos(Math.PI * k))
                        .add(dh.scale(Math.sin(Math.PI * k) + 0.05));
                if (k >= 1 && v.lengthSqr() > 1e-4) {
                    heading = v.normalize(); // then follows his course down
                }
                // The 6·power lift used while rising shrinks to zero as he flips into the dive.
                lift = 6 * power * (1 - k); // flips over into the dive
            }
            return Champ.flying(m.add(0, lift, 0), heading.normalize(), ks, crown);
        }
        // Kneeling after the dive lands: the feet sink with the knee bend.
        Vec3 feet = m;
        if (time >= 476 && time < 496) {
            double gy = ground(target.x, target.z, target.y - 8.4 * power);
            float knee = 1.0f - smooth(ramp(time, 482, 492));
            double drop = Champ.drop(model, knee, 0) * ks / 16.0;
            // The feet never go below the sampled ground height before the knee drop is applied.
            feet = new Vec3(m.x, Math.max(m.y, gy) - drop, m.z);
        }
        return new BoxModel.Placement(feet, facing(time), Draw.UP, ks);
    }

    private BoxModel.Pose pose(float time) {
        float g = glow(time);
        // Two thresholds on the same glare: the glare face appears above 0.05, the snarl and smile
        // only above 0.3.
        boolean snarl = g > 0.3f;    // the mouth follows the glare
        boolean glare = g > 0.05f;
        // The checks run in order, so earlier windows win. The kneel (t476–496) overrides the
        // sweep pose during t492–496. Any time no branch catches falls through to the standing
        // pose.
        if (flying(time)) {
            // Right arm raised overhead; the left joins it in the dive.
            boolean dive = time >= 424;
            return bone -> switch (bone) {
                case "arm_r" -> new Vec3(178, 0, 0);
                case "arm_l" -> dive ? new Vec3(176, 0, 0)
                        : new Vec3(-10, 0, 6);
                // Legs slightly bent, the cape flowing behind.
                case "leg_l" -> new Vec3(-4, 0, 0);
                case "shin_l" -> new Vec3(-10, 0, 0);
                case "cape" -> new Vec3(-6 + 4 * wave(time, 1.6, 0), 0, 0);
                case "cape2" -> new Vec3(-4 + 7 * wave(time, 1.6, 1), 0, 0);
                case "cape3" -> new Vec3(-4 + 9 * wave(time, 1.6, 2), 0, 0);
                case "head" -> new Vec3(55, 0, 0); // chin up toward the sky
                default -> null;
            };
        }
        if (time < 52) { // arriving, arms crossed
            float settle = smooth(ramp(time, 42, 58));
            return bone -> crossed(bone) != null ? crossed(bone) : switch (bone) {
                case "leg_r" -> new Vec3(6, 0, 0);
                case "shin_r" -> new Vec3(-14, 0, 0);
                // The cape blown up on the descent, settling behind as he lands.
                case "cape" -> new Vec3(-160 + 140 * settle + 4 * wave(time, 1.1, 0), 0, 0);
                case "cape2" -> new Vec3(-6 + 10 * wave(time, 1.1, 1), 0, 0);
                case "cape3" -> new Vec3(-4 + 12 * wave(time, 1.1, 2), 0, 0);
                default -> null;
            };
        }
        if (time >= 92 && time < 100) { // the crouch before the jump
            // sin(π·ramp) rises and falls back to zero, so the crouch is deepest at t96 and gone
            // by the jump at t100.
            float c = (float) Math.sin(Math.PI * ramp(time, 92, 100));
            return bone -> switch (bone) {
                // Knees bent, arms swung back, body and head dipping, then back up.
                case "leg_r" -> new Vec3(-40 * c, 0, 0);
                case "leg_l" -> new Vec3(-40 * c, 0, 0);
                case "shin_r" -> new Vec3(70 * c, 0, 0);
                case "shin_l" -> new Vec3(70 * c, 0, 0);
                case "arm_r" -> new Vec3(-20 * c, 0, -14);
                case "arm_l" -> new Vec3(-20 * c, 0, 14);
                case "body" -> new Vec3(14 * c, 0, 0);
                case "head" -> new Vec3(-20 * c, 0, 0);
                case "cape" -> new Vec3(-20 + 6 * wave(time, 0.5, 0), 0, 0);
                default -> null;
            };
        }
        if (time >= 476 && time < 496) { // kneeling on landing, then rising
            // Mirrors placement(), which sinks the feet by the same knee value. Both must use the
            // same t482–492 ramp.
            float knee = 1.0f - smooth(ramp(time, 482, 492));
            float look = smooth(ramp(time, 480, 490));
            return bone -> {
                // The shared kneel for the legs; body, arms and cape ease out
                // of it as the knee straightens, the head lifting as he rises.
                Vec3 k = Champ.kneel(bone, knee);
                if (k != null) {
                    return k;
                }
                return switch (bone) {
                    case "body" -> new Vec3(-38 * knee, 0, 0);
                    case "head" -> new Vec3((10 + 30 * look) * knee, 0, 0);
                    case "arm_r" -> new Vec3(46 * knee, 0, -6);
                    case "arm_l" -> new Vec3(-26 * knee, 0, 10);
                    case "cape" -> new Vec3(-22 * knee - 6 + 4 * wave(time, 0.3, 0), 0, 0);
                    case "cape2" -> new Vec3(-4 + 5 * wave(time, 0.3, 1), 0, 0);
                    case "cape3" -> new Vec3(-4 + 6 * wave(time, 0.3, 2), 0, 0);
                    default -> null;
                };
            };
        }
        double look = headDown(time);
        if (time >= 492 && time < 740) { // the sweep and the final beam
            return bone -> switch (bone) {
                case "body" -> new Vec3(-look * 0.25, 0, 0);
                // Arms held out from the sides, elbows bent.
                case "arm_r" -> new Vec3(8, 0, -34);
                case "arm_l" -> new Vec3(8, 0, 34);
                case "fore_r", "fore_l" -> new Vec3(24, 0, 0);
                case "head" -> new Vec3(-look, 0, 0); // aimed at the beam tip
                case "cape" -> new Vec3(-26 + 8 * wave(time, 0.6, 0), 0, 0);
                case "cape2" -> new Vec3(-10 + 10 * wave(time, 0.6, 0.9), 0, 0);
                case "cape3" -> new Vec3(-8 + 12 * wave(time, 0.6, 1.8), 0, 0);
                case "leg_r" -> new Vec3(8, 0, -6);
                case "leg_l" -> new Vec3(-4, 0, 6);
                case "shin_r" -> new Vec3(-12, 0, 0);
                // Face parts shown while the eyes glow.
                case "snarl" -> snarl ? new Vec3(-90, 0, 0) : null;
                case "glare" -> glare ? new Vec3(-90, 0, 0) : null;
                case "smile" -> snarl ? new Vec3(90, 0, 0) : null;
                default -> null;
            };
        }
        if (time >= 740) { // after the blast: he looks down at the damage, then up again
            float down = smooth(ramp(time, 746, 770)) * (1 - smooth(ramp(time, 790, 810)));
            return bone -> switch (bone) {
                case "body" -> new Vec3(-6 * down, 0, 0);
                case "head" -> new Vec3(-30 * down, 0, 0);
                case "arm_r" -> new Vec3(6, 0, -16);
                case "arm_l" -> new Vec3(6, 0, 16);
                case "fore_r", "fore_l" -> new Vec3(14, 0, 0);
                case "leg_r" -> new Vec3(4, 0, 0);
                case "shin_r" -> new Vec3(-12, 0, 0);
                case "cape" -> new Vec3(-10 + 6 * wave(time, 0.22, 0), 0, 0);
                case "cape2" -> new Vec3(-8 + 9 * wave(time, 0.22, 0.9), 0, 0);
                case "cape3" -> new Vec3(-6 + 12 * wave(time, 0.22, 1.8), 0, 0);
                default -> null;
            };
        }
        // Used only by the standing pose at the end. The flying branch has already handled
        // t100–150.
        boolean inSpace = time >= 150;
        // Standing with arms crossed, head tracking the beam; the cape hangs
        // further back once he is in space.
        return bone -> crossed(bone) != null ? crossed(bone) : switch (bone) {
            case "leg_r" -> new Vec3(6, 0, 0);
            case "leg_l" -> new Vec3(-3, 0, 0);
            case "shin_r" -> new Vec3(-12, 0, 0);
            case "shin_l" -> new Vec3(-5, 0, 0);
            case "body" -> new Vec3(-look * 0.3, 0, 0);
            case "head" -> new Vec3(-look, 0, 0);
            case "cape" -> new Vec3((inSpace ? -24 : -14) + 6 * wave(time, 0.25, 0), 0, 0);
            case "cape2" -> new Vec3(-10 + 9 * wave(time, 0.25, 0.9), 0, 0);
            case "cape3" -> new Vec3(-8 + 12 * wave(time, 0.25, 1.8), 0, 0);
            case "snarl" -> snarl ? new Vec3(-90, 0, 0) : null;
            case "glare" -> glare ? new Vec3(-90, 0, 0) : null;
            case "smile" -> snarl ? new Vec3(90, 0, 0) : null;
            default -> null;
        };
    }

    /** The crossed-arms pose for the arms (shared by several beats). */
    private static Vec3 crossed(String bone) {
        return switch (bone) {
            case "arm_r" -> new Vec3(22, -50, 6);
            case "arm_l" -> new Vec3(22, 48, -6);
            case "fore_r" -> new Vec3(88, 0, 0);
            case "fore_l" -> new Vec3(94, 0, 0);
            default -> null;
        };
    }

    /** The chin-down angle toward the beam tip, capped at 72° and scaled
     * by the glare. */
    private double headDown(float time) {
        float k = glow(time);
        // With no glare the head stays level, and the tip lookups below are skipped.
        if (k < 0.01f) {
            return 0;
        }
        Vec3 e = eyesApprox(time);
        Vec3 tip = tipAt(time);
        if (tip == null) {
            // Between strokes he looks at the drawing or the sweep.
            if (time >= 150 && time < 424) {
                tip = PatriotLayouts.onFace(target, dh, power, 0, 0);
            } else if (time >= 500 && time < 644) {
                tip = PatriotLayouts.sweepTip(target, dh, power, Math.max(512, Math.min(time, 632)));
            } else {
                tip = target;
            }
        }
        Vec3 f = facing(time);
        double ahead = (tip.x - e.x) * f.x + (tip.z - e.z) * f.z;
        // The forward distance is clamped to 0.5, so a tip behind or under the eyes gives at most
        // about 90° and never flips the angle. For example, a tip 11 below and 11 ahead gives 45°,
        // scaled to 38.25°, then times the glare.
        double deg = Math.toDegrees(Math.atan2(e.y - tip.y, Math.max(0.5, ahead)));
        return Math.min(72.0, deg * 0.85) * k;
    }

    // — The glare, and where it lands —

    private void eyes(Draw d, float time, Vec3 eyeR, Vec3 eyeL) {
        float g = glow(time);
        if (g > 0.01f) {
            // White-hot cores with a red bloom.
            double s = 0.18 * power * (0.6 + 0.4 * g);
            for (Vec3 e : new Vec3[]{eyeR, eyeL}) {
                MultiverseFx.cube(d, e.x, e.y, e.z, s, 0xFFFFFF, g);
                MultiverseFx.cube(d, e.x, e.y, e.z, s * 2.2, RED, 0.5f * g);
                MultiverseFx.glow(d, e, 1.2 * power * g, RED, 0.5f * g);
            }
        }
        Vec3 tip = tipAt(time);
        if (tip == null) {
            return;
        }
        tip = onGround(tip).add(0, 0.12, 0);
        // Same flicker formula as in reds(). The sleeves and the beam cores must stay in step.
        float flick = 0.85f + 0.15f * (float) Math.sin(time * 3.1);
        // 0.75·power for the strokes before t424, 0.55·power for the sweep after.
        double w = time < 424 ? 0.75 * power : 0.55 * power; // thinner beams for the sweep
        beam(d, eyeR, tip, w, flick);
        beam(d, eyeL, tip, w, flick);

        // The hot point where the beams hit the ground, throwing sparks.
        MultiverseFx.cube(d, tip.x, tip.y + 0.6 * power, tip.z, 1.2 * power, 0xFFE0C0, 0.85f);
        MultiverseFx.cube(d, tip.x, tip.y + 0.8 * power, tip.z, 2.4 * power, RED, 0.45f);
        MultiverseFx.glow(d, tip.add(0, 1.0, 0), 7.0f * power, MOLTEN, 0.55f);
        sparks(d, tip, time, power);
    }

    private void reds(Draw d, float time, Vec3 eyeR, Vec3 eyeL, Vec3 hole) {
        // Translucent red sleeves around the drawing beams.
        Vec3 tip = tipAt(time);
        if (eyeR != null && tip != null) {
            tip = onGround(tip).add(0, 0.12, 0);
            // Must match the flick and widths in eyes() so each sleeve wraps its beam.
            float flick = 0.85f + 0.15f * (float) Math.sin(time * 3.1);
            double w = time < 424 ? 0.75 * power : 0.55 * power;
            sleeve(d, eyeR, tip, w, flick);
            sleeve(d, eyeL, tip, w, flick);
        }
        // Same t676–696 window, fade and growth as finalBeam(), so the sleeves track the beam.
        if (eyeR != null && time >= 676 && time <= 696) {
            float on = smooth(ramp(time, 676, 680)) * (1 - ramp(time, 692, 696));
            double grow = 0.6 + 1.6 * ramp(time, 676, 692);
            sleeve(d, eyeR, hole, 0.5 * power * grow, on);
            sleeve(d, eyeL, hole, 0.5 * power * grow, on);
            // The wide red column of the final beam, from between the eyes.
            d.tube(eyeR.add(eyeL).scale(0.5), hole, 1.4 * power * grow, 3.4 * power * grow,
                    4, 0xD01008, 0.35f * on, 0.5f * on);
        }
        // The scorched seams left along the drawn path, cooling from red to dark.
        if (time < 180) {
            return; // nothing drawn yet
        }
        float fade = 1.0f - ramp(time, 870, 920);
        int last = lastSample(time);
        // Segment i joins sample i to i + 1. It stops before last, so sample(i + 1) never reads
        // past the painted part.
        for (int i = 0; i < last; i++) {
            // Skips the gap between the end of one span and the start of the next.
            if (breakAfter[i]) {
                continue;
            }
            float age = time - sampleTick[i];
            // Seams cool from bright red to dark over 160 ticks after being painted.
            float heat = 1.0f - ramp(age, 0, 160);
            int rgb = Mushroom.mix(0x3A1006, 0xFF3A0A, 0.3 + 0.7 * heat);
            strip(d, sample(i), sample(i + 1), 4.75 * power, rgb, 0.85f * fade);
        }

    }

    /** The translucent red sleeve riding a beam. */
    private static void sleeve(Draw d, Vec3 a, Vec3 b, double r, float alpha) {
        d.tube(a, b, r * 2.3, r * 2.7, 4, 0xB00804, 0.28f * alpha, 0.34f * alpha);
        d.tube(a, b, r * 1.3, r * 1.6, 4, 0xFF1A0A, 0.75f * alpha, 0.80f * alpha);
    }

    /** A beam: a red shell around a bright core. */
    private static void beam(Draw d, Vec3 a, Vec3 b, double r, float alpha) {
        d.tube(a, b, r * 0.9, r * 1.1, 4, 0xFF2010, 0.35f * alpha, 0.40f * alpha);
        d.tube(a, b, r * 0.38, r * 0.48, 4, 0xFFE0D0, 0.85f * alpha, 0.85f * alpha);
    }

    /** Sparks flying out from a point and fading through their short lives. */
    private void sparks(Draw d, Vec3 at, float time, double size) {
        int n = Quality.count(8);
        for (int k = 0; k < n; k++) {
            // ph cycles 0..1 as a spark's life. The k·0.618 offset staggers the sparks so they
            // don't all restart together.
            double ph = (time * 0.37 + k * 0.618) % 1.0;
            // The floor term steps up each time a spark's phase wraps, giving every new life a
            // fresh direction.
            double ang = k * 2.39996 + Math.floor(time * 0.37 + k * 0.618) * 1.7;
            double r = 1.0 + ph * 5.0 * size;
            double y = Math.sin(ph * Math.PI) * 4.0 * size;
            MultiverseFx.cube(d, at.x + Math.cos(ang) * r, at.y + y,
                    at.z + Math.sin(ang) * r, size * 0.3 * (1 - ph),
                    (k % 2 == 0) ? 0xFFF4C0 : MOLTEN, (float) (1 - ph));
        }
    }

    /** The glowing drawn path: each segment starts hot and cools with age,
     *  with embers rising from every third sample until t772; everything
     *  fades out from t870. */
    private void paths(Draw d, float time) {
        // Matches reds(): nothing is painted before t180.
        if (time < 180) {
            return; // nothing drawn yet
        }
        float fade = 1.0f - ramp(time, 870, 920);
        int last = lastSample(time);
        for (int i = 0; i < last; i++) {
            if (breakAfter[i]) {
                continue;
            }
            float age = time - sampleTick[i];
            // The glow cools over 110 ticks but never below 0.4, then everything fades out over
            // t870–920.
            float heat = (0.4f + 0.6f * (1 - ramp(age, 0, 110))) * fade;
            Vec3 a = sample(i), b = sample(i + 1);
            strip(d, a.add(0, 0.05, 0), b.add(0, 0.05, 0), 1.5 * power,
                    0xFFA040, 0.75f * heat);

            // Rising embers, thinned by Quality.
            if (i % 3 == 0 && Quality.keep(i / 3) && time < 772) {
                double ph = (time * 0.11 + i * 0.37) % 1.0;
                double h = (0.9 - 0.6 * ph) * power * (0.6 + 0.4 * heat);
                float al = (float) (1 - ph) * heat;
                MultiverseFx.cube(d, a.x, a.y + 0.5 + ph * 3.2 * power, a.z, h,
                        ph < 0.4 ? 0xFFD23C : 0xFF6A1E, al);
                MultiverseFx.cube(d, a.x + 0.4 * power, a.y + 0.3 + ph * 2.0 * power,
                        a.z - 0.3 * power, h * 0.6, 0xFFF4C0, al);
            }
        }
    }

    /** A flat ribbon along a→b in XZ. */
    private static void strip(Draw d, Vec3 a, Vec3 b, double half, int rgb, float alpha) {
        if (alpha < 0.02f) return;
        // Flattened to XZ so the ribbon lies on the ground whatever the height difference.
        Vec3 ab = new Vec3(b.x - a.x, 0, b.z - a.z);
        // Near-zero segments would have no direction to normalize.
        if (ab.lengthSqr() < 1e-6) return;
        Vec3 n = new Vec3(-ab.z, 0, ab.x).normalize().scale(half);
        // Each end is pushed out by half the half-width, so neighbouring ribbons overlap at the
        // joints.
        Vec3 ext = ab.normalize().scale(half * 0.5);
        Vec3 a2 = a.subtract(ext), b2 = b.add(ext);
        d.quad(a2.add(n), b2.add(n), b2.subtract(n), a2.subtract(n), rgb, alpha, alpha, alpha, alpha);
    }

    /** Fire bursts along the sweep and along the drawn strokes. */
    private void bursts(Draw d, float time) {
        // One burst every 12 ticks along the sweep, from t518 to t632.
        for (int t = 518; t <= 632; t += 12) {
            float age = time - t;
            if (age < 0 || age > 34) {
                continue;
            }
            Vec3 at = onGround(PatriotLayouts.sweepTip(target, dh, power, t));
            // seed + t gives each burst its own pattern. Each lives 34 ticks.
            Toon.burst(d, at, age, 34, 6 * power, 9, FIRE_PAL, light, seed + t);
        }
        // Smaller bursts every 16 ticks along the strokes, from t188 to t384,
        // wherever a stroke is being drawn at that tick.
        for (int t = 188; t <= 384; t += 16) {
            // A stroke tick with no active tip gets no burst.
            Vec3 tip = PatriotLayouts.drawTip(target, dh, power, t);
            float age = time - t;
            if (tip == null || age < 0 || age > 26) {
                continue;
            }
            Toon.burst(d, onGround(tip), age, 26, 3.5 * power, 5, FIRE_PAL, light, seed + t);
        }
    }

    /** The take-off: rings blown out from the hover point, a shock cone and a
     *  vapour column on the climb. */
    private void launch(Draw d, float time) {
        float t = time - 100;
        if (t < 0 || t > 60) {
            return;
        }
        Vec3 h = PatriotLayouts.hover(target, power).add(0, 6 * power, 0);
        // The hover rings play over the first 26 ticks of the launch. The cone and column run up
        // to 60.
        float f = t / 26.0f;
        if (f < 1) {
            MultiverseFx.ringTurned(d, h, Draw.UP, (2 + 22 * f) * power, (3.5 + 25 * f) * power, 0xFFFFFF,
                    0.85f * (1 - f), 0.785);
            MultiverseFx.ringTurned(d, h.add(0, -3 * power, 0), Draw.UP, (1 + 14 * f) * power,
                    (2 + 16 * f) * power, 0xCFE6FF, 0.6f * (1 - f), 0.0);
        }
        Vec3 m = me(time).add(0, 12 * power, 0);
        // Speed is normalized so that 2.5·power per tick counts as full strength.
        float speed = (float) Math.min(1.0, me(time + 0.5f).subtract(me(time - 0.5f)).length() / (2.5 * power));
        if (time < 150) {
            cone(d, m, Draw.UP, 1.3 * power, speed);
        }
        float fade = 1.0f - ramp(time, 146, 160);
        d.tube(h, m.add(0, -12 * power, 0), 0.8 * power, 2.6 * power, 4, 0xFFFFFF, 0.08f * fade,
                0.4f * fade * speed);
    }

    /** The dive: a shock cone at his head, heating into a fiery trail with embers. */
    private void dive(Draw d, float time) {
        // Only during the dive, until the t476 impact.
        if (time < 434 || time >= 476) {
            return;
        }
        Vec3 m = me(time);
        Vec3 v = me(time + 0.5f).subtract(me(time - 0.5f));
        // Skips a tick with no motion, which would leave no heading to normalize.
        if (v.lengthSqr() < 1e-4) {
            return;
        }
        Vec3 h = v.normalize();
        Vec3 head = m.add(h.scale(6.6 * power));
        float heat = smooth(ramp(time, 436, 454));
        cone(d, head, h, 1.5 * power, 0.5f + 0.5f * heat);
        if (heat > 0.02f) {
            Sky.trail(d, head, h.scale(-1), 3.2 * power, 46 * power, 0xFF7A20, heat);
            int n = Quality.count(16);
            for (int k = 0; k < n; k++) {
                double ph = (time * 0.21 + k * 0.618) % 1.0;
                double ang = k * 2.39996;
                // The 0.001 nudges keep the horizontal part from being zero when heading straight
                // down, so normalize has a direction.
                Vec3 off = Layouts.side(new Vec3(h.x + 0.001, 0, h.z + 0.001).normalize());
                Vec3 c = head.subtract(h.scale(ph * 30 * power))
                        .add(off.scale(Math.cos(ang) * (1.5 + ph * 4) * power))
                        .add(0, 0, Math.sin(ang) * (1.5 + ph * 4) * power);
                MultiverseFx.cube(d, c.x, c.y, c.z, (1.1 - 0.8 * ph) * power,
                        ph < 0.3 ? 0xFFF0C0 : ph < 0.6 ? 0xFFA030 : 0xFF4A10, (float) (1 - ph) * heat);
            }
        }
    }

    /** The final beam from both eyes into the crater, growing until the blast. */
    private void finalBeam(Draw d, float time, Vec3 eyeR, Vec3 eyeL, Vec3 hole) {
        if (time < 676 || time > 696 || eyeR == null) {
            return;
        }
        float on = smooth(ramp(time, 676, 680)) * (1 - ramp(time, 692, 696));
        // Grows from 0.6 at t676 to 2.2 at t692.
        double grow = 0.6 + 1.6 * ramp(time, 676, 692);
        beam(d, eyeR, hole, 0.5 * power * grow, on);
        beam(d, eyeL, hole, 0.5 * power * grow, on);
        MultiverseFx.cube(d, hole.x, hole.y + 1.5 * power, hole.z, 3.0 * power * grow, 0xFFFFFF, 0.8f * on);
        MultiverseFx.glow(d, hole.add(0, 2.0, 0), 16.0f * power * grow, MOLTEN, 0.6f * on);
        sparks(d, hole, time, 2.0f * power);
    }

    /** The shock cone and vapour column of his descent from orbit. */
    private void vapour(Draw d, float time) {
        Vec3 m = me(time);
        Vec3 v = me(time + 0.5f).subtract(me(time - 0.5f));
        if (v.lengthSqr() < 1e-5) {
            return;
        }
        // Full strength at 3·power per tick of descent.
        float speed = (float) Math.min(1, v.length() / (3.0f * power));
        Vec3 h = v.normalize();
        cone(d, m.add(h.scale(2.4 * power)), h, 2.0 * power, speed);
        Vec3 o = PatriotLayouts.orbit(target, dh, power);
        // The column from the orbit point fades out over the four ticks after he lands at t52.
        float fade = 1.0f - ramp(time, 52, 56);
        d.tube(o, m.add(0, 12 * power, 0), 0.6 * power, 2.2 * power, 4, 0xFFFFFF, 0.05f * fade, 0.35f * fade);
    }

    /** A shock cone with trailing rings behind a moving head. */
    private static void cone(Draw d, Vec3 head, Vec3 heading, double size, float alpha) {
        // Nothing is drawn when nearly transparent.
        if (alpha < 0.02f) return;
        Vec3 h = heading.normalize();
        d.tube(head.add(h.scale(size * 0.8)), head.subtract(h.scale(size * 4.0)), 0.1, size * 2.2, 4, 0xFFFFFF, 0.55f * alpha, 0.05f);
        d.tube(head.add(h.scale(size * 0.4)), head.subtract(h.scale(size * 7.0)), size * 0.8, size * 2.6, 4, 0xDDEEFF, 0.25f * alpha, 0);
        for (int i = 1; i <= 3; i++) {
            Vec3 p = head.subtract(h.scale(size * 2.6 * i));
            MultiverseFx.ringTurned(d, p, h, size * (1.0 + 0.6 * i), size * (1.25 + 0.65 * i), 0xFFFFFF,
                    0.55f * alpha / i, 0.785);
        }
        MultiverseFx.glow(d, head, size * 1.3, 0xFFFFFF, 0.6f * alpha);
    }

    /** An expanding ring of cubes around c, snapped to a block grid and
     *  stacked up to {@code layers} high, shrinking as it fades. */
    private static void blockShock(Draw d, Vec3 c, float t, float dur, double maxR,
            int rgb, int layers) {
        if (t < 0 || t > dur) {
            return;
        }
        double f = t / dur;
        // Eases out quickly. At f = 0.5 the ring has already reached 0.75 of maxR.
        double r = maxR * (1 - (1 - f) * (1 - f));
        float a = (float) (1 - f) * 0.75f;
        double size = Math.max(0.6, maxR * 0.02);
        // Cubes are spaced about 2.6 sizes apart around the ring. The count is at least 10 and
        // capped by Quality.count(140).
        int n = (int) Math.min(Quality.count(140), Math.max(10, 2 * Math.PI * r / (size * 2.6)));
        // The stack shrinks from layers high to about 15% of that as the ring ages, but never
        // below one cube.
        int high = Math.max(1, (int) Math.ceil(layers * (1 - f * 0.85)));
        double g = size * 2.0;
        for (int i = 0; i < n; i++) {
            double ang = Math.PI * 2 * i / n;
            // Snapped to a grid of cube width, so close neighbours on a small ring can share a
            // cell.
            double x = Math.round((c.x + Math.cos(ang) * r) / g) * g;
            double z = Math.round((c.z + Math.sin(ang) * r) / g) * g;
            for (int l = 0; l < high; l++) {
                MultiverseFx.cube(d, x, c.y + size + l * g, z, size,
                        ((i + l) % 4 == 0) ? 0xFFFFFF : rgb, a * (l == 0 ? 1.0f : 0.6f));
            }
        }
    }
}
