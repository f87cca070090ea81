/*
 * Draws a tsunami strike: a curling wave whose cross-section is pushed along the horizontal
 * heading to the distance Layouts.tsunamiFront gives for the current time, then stretched across
 * the side axis. A smoothed profile, its crest index and a per-sample colour are derived once from
 * fixed control points and shared by every instance. render extrudes that profile into lit quad
 * strips with foam, a wake and additive guide lines. onTick shakes the view near the front, and
 * caption and camera switch at the impact tick and after tick 10.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

public class TsunamiFx extends StrikeFx {
    /** Wave cross-section control points: offset along the heading, height. */
    private static final double[][] CONTROL = {
            {-46, 0.0}, {-30, 16.0}, {-14, 38.0}, {-2, 52.0}, {9, 50.0}, {15, 40.0}, {13, 26.0}, {8, 12.0}, {5, 0.0}};
    /**
     * With 9 control points and 4 samples per segment this holds 8*4+1 = 33 points, ordered from
     * the back foot (offset -46) to the front lip (offset 5).
     */
    private static final double[][] PROFILE = smoothProfile(4);
    /**
     * Must stay declared after PROFILE: static fields initialise in source order and crestIndex
     * reads PROFILE.
     */
    private static final int CREST = crestIndex();

    /** Catmull-Rom subdivision of the control points, {@code per} samples per segment. */
    private static double[][] smoothProfile(int per) {
        int n = CONTROL.length;
        double[][] out = new double[(n - 1) * per + 1][];
        for (int i = 0; i < n - 1; i++) {
            // The first and last segments reuse their own end point as the missing neighbour, so
            // the curve still starts on CONTROL[0] and ends on CONTROL[n-1].
            double[] prev = CONTROL[Math.max(0, i - 1)], from = CONTROL[i];
            double[] to = CONTROL[i + 1], next = CONTROL[Math.min(n - 1, i + 2)];
            for (int k = 0; k < per; k++) {
                // For per = 4, t takes 0, 0.25, 0.5 and 0.75; t = 1 is skipped because it equals
                // the next segment's t = 0.
                double t = k / (double) per, t2 = t * t, t3 = t2 * t;
                double[] q = new double[2];
                for (int c = 0; c < 2; c++) {
                    // Uniform Catmull-Rom polynomial, applied separately to offset and height; at
                    // t = 0 it reduces to from[c], so every control point lies on the curve.
                    q[c] = 0.5 * (2 * from[c] + (to[c] - prev[c]) * t
                            + (2 * prev[c] - 5 * from[c] + 4 * to[c] - next[c]) * t2
                            + (3 * from[c] - prev[c] - 3 * to[c] + next[c]) * t3);
                }
                out[i * per + k] = q;
            }
        }
        // Only the final end point needs adding, since the loop never samples t = 1 of the last
        // segment.
        out[out.length - 1] = CONTROL[n - 1];
        return out;
    }

    /**
     * Picks the sample reaching furthest forward along the heading, the tip of the overhanging
     * curl near control point {15, 40}, rather than the highest one; ties keep the earliest index.
     */
    private static int crestIndex() {
        int best = 0;
        for (int i = 0; i < PROFILE.length; i++) {
            if (PROFILE[i][0] > PROFILE[best][0]) best = i;
        }
        return best;
    }

    /**
     * Colour for the strip starting at sample k, packed as 0xRRGGBB: blue at the back brightening
     * toward the lip, plus a whitish foam term that peaks at CREST and reaches zero five samples
     * away. For k = 0, far from the crest, it gives (21, 79, 160).
     */
    private static int shade(int k) {
        double f = k / (double) (PROFILE.length - 1);
        double foam = Math.max(0.0, 1.0 - Math.abs(k - CREST) / 5.0);
        int r = (int) (21 + 35 * f + 184 * foam * 0.9);
        int g = (int) (79 + 75 * f + 96 * foam * 0.9);
        int b = (int) (160 + 70 * f + 25 * foam * 0.9);
        return Math.min(255, r) << 16 | Math.min(255, g) << 8 | Math.min(255, b);
    }

    private final int impact = type.impactTick;
    /** Horizontal heading. */
    private final Vec3 dh = dirH();
    private final Vec3 side = Layouts.side(dh);
    /**
     * One fixed light direction, tilted forward, up and toward -side, lights both the quads and
     * the foam puffs.
     */
    private final Vec3 light = dh.scale(0.55).add(0, 0.75, 0).add(side.scale(-0.3)).normalize();

    public TsunamiFx(Vec3 t, Vec3 d, long seed, float power, boolean caster) {
        super(WeaponType.TSUNAMI, t, d, seed, power, caster);
    }

    @Override
    protected void onTick(int age) {
        double front = Layouts.tsunamiFront(age);
        // Shakes every fourth tick, and only while the front is between -120 and 150 along the
        // heading from the target.
        if (age % 4 == 0 && front > -120 && front < 150) {
            FxManager.shake(1.6f, target.add(dh.scale(front)));
        }
    }

    @Override
    public String caption(float time) {
        if (time < impact) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        if (time < 10) return null;
        // Fixed position off the flank, looking at the clamped wave front.
        Vec3 pos = clearOfGround(target.add(side.scale(-92)).add(dh.scale(150)).add(0, 30, 0), 8);
        // Clamping the front to -60..110 keeps the aim point still once the wave is beyond that
        // range.
        double front = Math.max(-60, Math.min(110, Layouts.tsunamiFront(time)));
        return CameraShot.look(pos, target.add(dh.scale(front)).add(0, 22, 0), filmBlend(time, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float time) {
        int c = type.color;
        double front = Layouts.tsunamiFront(time);
        // amp grows from 0 to 1 over the first 80% of the time to impact and fades back to 0 while
        // the front moves from 140 to 180; below 0.02 the body, foam, wake and crest glow are
        // skipped.
        float amp = smooth(ramp(time, 0, impact * 0.8f))
                * (1 - smooth(ramp((float) front, 140, 180)));
        double half = 50 * power;
        if (amp > 0.02f) {
            // --- the wave body, built as quad strips ----
            int across = 28;
            d.begin(Draw.Mode.SOLID, true);
            for (int i = 0; i < across; i++) {
                double o0 = -half + 2 * half * i / across;
                double o1 = -half + 2 * half * (i + 1) / across;
                // A ripple between 0.86 and 1.0 times amp, times the edge falloff; neighbouring
                // columns compute the same height at their shared border, so the strips meet
                // without gaps.
                double h0 = amp * (0.86 + 0.14 * Math.sin(i * 1.3 + time * 0.12)) * edge(i, across);
                double h1 = amp * (0.86 + 0.14 * Math.sin((i + 1) * 1.3 + time * 0.12)) * edge(i + 1, across);
                for (int k = 0; k + 1 < PROFILE.length; k++) {
                    Vec3 a = point(front, o0, PROFILE[k], h0);
                    Vec3 b = point(front, o1, PROFILE[k], h1);
                    Vec3 // next strip ring
                            e = point(front, o1, PROFILE[k + 1], h1);
                    Vec3 f = point(front, o0, PROFILE[k + 1], h0);
                    // f - a follows the profile tangent, and crossing the side axis with it gives
                    // a normal in the heading/up plane, so shading depends only on the profile's
                    // local slope.
                    Vec3 n = side.cross(f.subtract(a)).normalize();
                    d.litQuad(a, b, e, f, n, shade(k), light);
                }
            }
            // foam along the crest and along the leading lip
            for (int i = 0; i <= across * 2; i++) {
                // i steps in half-column units over 0..2*across; edge(i * 0.5, ...) maps it back
                // to column units so foam heights match the body.
                double o = -half + half * i / across;
                double h = amp * (0.86 + 0.14 * Math.sin(i * 0.65 + time * 0.12)) * edge(i * 0.5, across);
                Vec3 crest = point(front, o, PROFILE[CREST], h).add(0, 1, 0);
                d.puff(crest, (3.2 + Math.sin(i * 2.1 + time * 0.3)) * amp, 0xFFFFFF, light, 0.75f);
                // Lip puffs are pushed 0 to 4 ahead of the last profile point, jittering over
                // time.
                Vec3 lip = point(front, o, PROFILE[PROFILE.length - 1], h)
                        .add(dh.scale(2 + Math.sin(i * 1.7 + time * 0.4) * 2));
                d.puff(lip, (3.6 + Math.cos(i * 1.9) * 0.8) * amp, 0xE8F6FF, light, 0.75f);
            }
            d.end();
            // the wake behind it
            d.begin(Draw.Mode.ALPHA, true);
            // The wake runs from 44 to 170 behind the front, near the profile's back foot at -46,
            // 1.4 above target height.
            Vec3 a = target.add(dh.scale(front - 44)).add(0, 1.4, 0);
            Vec3 b = target.add(dh.scale(front - 170)).add(0, 1.4, 0);
            d.quad(a.add(side.scale(-half)), a.add(side.scale(half)),
                    b.add(side.scale(half)), b.add(side.scale(-half)),
                    0x2A6FD0, 0.6f * amp, 0.6f * amp, 0, 0);
            d.end();
        }
        // --- side guide lines ahead of the front, glow along the crest -----
        d.begin(Draw.Mode.ADD, true);
        // Guide lines run along both side edges from the front (never behind -30) out to 150, and
        // stop once the front passes 150.
        if (front < 150) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            for (int s = -1; s <= 1; s += 2) {
                Vec3 a = target.add(dh.scale(Math.max(front, -30))).add(side.scale(s * half)).add(0, 0.8, 0);
                Vec3 b = target.add(dh.scale(150)).add(side.scale(s * half)).add(0, 0.8, 0);
                d.tube(a, b, 0.5, 0.5, 5, c, 0.2f + 0.4f * pulse, 0.2f + 0.4f * pulse);
            }
        }
        if (amp > 0.02f) {
            d.tube(target.add(dh.scale(front + 6)).add(side.scale(-half)).add(0, 30 * amp, 0),
                    target.add(dh.scale(front + 6)).add(side.scale(half)).add(0, 30 * amp, 0),
                    5 * amp, 5 * amp, 8, 0xFFFFFF, 0.12f, 0.12f);
        }
        d.end();
    }

    /** Height falloff toward both sides of the wave. */
    private static double edge(double i, int across) {
        // u is 1 at either side edge and 0 at the middle; sqrt(1 - u^4) keeps the middle nearly
        // flat and drops steeply only near the edges. For across = 28: i = 14 gives 1, i = 7 about
        // 0.97, i = 0 gives 0.
        double u = Math.abs(i / across * 2 - 1);
        return Math.sqrt(Math.max(0, 1 - Math.pow(u, 4)));
    }

    /**
     * Offset along the heading from the front, off along the side axis, and profile height times
     * the column scale above target height.
     */
    private Vec3 point(double front, double off, double[] profile, double height) {
        return target.add(dh.scale(front + profile[0])).add(side.scale(off)).add(0, profile[1] * height, 0);
    }
}
