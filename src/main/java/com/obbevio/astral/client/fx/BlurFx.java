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
 * ═══════════════════════════════════════════════════════════ blur ══
 * A runner cuts across the target six times, each run leaving a burning line
 * on the ground. Then it stands at the centre, looks around, and dashes off
 * as a streak.
 */
public class BlurFx extends StrikeFx {

    /**
     * K is never read in this class.
     */
    private static final double K = 6;

    /** Impact, stop and dash ticks. */
    private final int impact, stop, dash;
    private final Vec3 dh, side, light;
    private final BoxModel model = BoxModels.get("runner");

    public BlurFx(Vec3 target, Vec3 dir, long seed, float power,
            boolean caster) {
        super(WeaponType.BLUR, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        // The stop comes 4 ticks before the seventh run index, i = 6, past the six lines drawn.
        this.stop = Layouts.blurTick(impact, 6) - 4;
        // The runner stands watching for 40 ticks before it dashes.
        this.dash = stop + 40;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
    }

    /** The runner's ground position while crossing line i, or null outside that run. */
    private Vec3 runner(int i, float t) {
        int tk = Layouts.blurTick(impact, i);
        if (t < tk || t > tk + 8) return null;
        // u runs from -1 to 1 over the 8-tick run, carrying the runner from one end of the line to
        // the other, 46·power from the centre.
        double u = -1 + 2 * (t - tk) / 8;
        Vec3 p = target.add(Layouts.blurDir(seed, i).scale(u * 46 * power));
        return new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
    }

    /** One end of line i (sign -1 or 1), just above the ground. */
    private Vec3 end(int i, double sign) {
        Vec3 p = target.add(Layouts.blurDir(seed, i).scale(sign * 46 * power));
        // Line ends sit 0.7 above the ground so that the cut tubes clear the terrain.
        return new Vec3(p.x, ground(p.x, p.z, target.y) + 0.70, p.z);
    }

    @Override protected void onTick(int age) {
        for (int i = 0; i < 6; i++) {
            // Shakes at the middle of each 8-tick run, as the runner crosses the centre.
            if (age == Layouts.blurTick(impact, i) + 4) FxManager.shake(3f, target);
        }
        if (age == dash) FxManager.shake(2f, target);
    }

    @Override public String caption(float t) {
        if (t < impact) return "caption.astralordnance.inbound";
        if (t < stop) return "caption.astralordnance.cutting";
        if (t < dash) return "caption.astralordnance.watching";
        else return "caption.astralordnance.gone";
    }

    /**
     * A high wide shot during the runs, coming down low while the runner
     * stands, and back up once it dashes off.
     */
    @Override public CameraShot camera(float t) {
        if (t < 10) return null;
        // One smooth curve down and back up.
        float r = smooth(ramp(t, stop - 6, stop + 12))
                * (1 - smooth(ramp(t, dash, dash + 14)));
        Vec3 eye = target.add(dh.scale(-70 + 34 * r)).add(side.scale(26 - 12 * r))
                .add(0, 50 - 36 * r, 0);
        eye = clearOfGround(eye, 6);
        return CameraShot.look(eye, target.add(0, 2 + 3 * r, 0), filmBlend(t, 10, 14, 15));
    }

    /** Draws the runner, either running or standing with its head turned by {@code lean}. */
    private void figure(Draw d, Vec3 feet, Vec3 heading, double phase,
            boolean run, double lean) {
        BoxModel.Pose pose = bone -> {
            if (run) {
                Vec3 walk = Champ.walk(bone, phase, 34);
                if (walk != null) return walk;
                // Lean into the run, tail swinging.
                if (bone.equals("body")) return new Vec3(-10, 0, 0);
                if (bone.equals("head")) return new Vec3(12, 0, 0);
                if (bone.equals("tail")) return new Vec3(-8, 10 * Math.sin(phase * Math.PI), 0);
            }
            if (bone.equals("head")) return new Vec3(0, lean, 0);
            if (bone.equals("tail") || bone.equals("tail2"))
                return new Vec3(0, 9 * Math.sin(phase * 0.5), 0);
            return null;
        };
        model.render(d, new BoxModel.Placement(feet, heading, Draw.UP, Champ.scale(model, 14 * power)), light, pose);
    }

    @Override public void render(Draw d, float t) {
        final int c = type.color;

        // The runner, on whichever line it is currently crossing.
        Vec3 champ = null;
        Vec3 tdir = dh;
        // If runs overlap, the later line wins.
        for (int i = 0; i < 6; i++) {
            Vec3 p = runner(i, t);
            if (p != null) {
                champ = p;
                tdir = Layouts.blurDir(seed, i);
            }
        }
        if (champ != null) figure(d, champ, tdir, t * 2.4, true, 0);
        if (t >= stop && t < dash) {
            float l = smooth(ramp(t, stop, stop + 6));
            // The runner slides in from 30 blocks behind the target over 6 ticks and runs until it
            // has nearly arrived.
            Vec3 p = target.add(dh.scale(-(1 - l) * 30));
            Vec3 f = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
            figure(d, f, dh.scale(-1), t * 2.4, l < 0.98f, 50 * Math.sin((t - stop) * 0.16) * l);
            d.shadow(f, 2f * power, 0.4f);
        }

        // The lines: faint guides before impact, then the cuts as they are made.
        d.begin(Draw.Mode.ADD, true);

        if (t < impact) {
            float g = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            for (int i = 0; i < 6; i++) {
                d.tube(end(i, -1), end(i, 1), 0.3, 0.3, 5, c,
                        0.15f + 0.25f * g, 0.15f + 0.25f * g);
            }
        }
        for (int i = 0; i < 6; i++) {
            int tk = Layouts.blurTick(impact, i);
            if (t < tk) continue;
            float fly = ramp(t, tk, tk + 8);
            float after = t - tk - 8;
            Vec3 a = end(i, -1), head = Sky.lerp(a, end(i, 1), fly);
            // The streak holds during the run and fades over 12 ticks after it; the ground cut
            // lingers until 60 ticks after.
            float live = after < 0 ? 1 : 1 - ramp(after, 0, 12);
            float fade = 1 - ramp(after, 10, 60);
            // A bright streak above the line while it is cut, widening toward
            // the head, and the burning cut left on the ground.
            Vec3 up = new Vec3(0, 3.2 * power, 0);
            d.tube(a.add(up), head.add(up), 0.3 * power, 2.2 * power, 8, c,
                    0, 0.7f * live);
            d.tube(a.add(up), head.add(up), 0.15 * power, 1.0 * power, 8, 0xFFFFFF,
                    0, 0.9f * live);
            d.tube(a, head, 0.9 * power, 0.9 * power, 6, 0xEAFBFF,
                    0.7f * fade, 0.7f * fade);
            d.tube(a, head, 2.2 * power, 2.2 * power, 6, c, 0.25f * fade, 0.25f * fade);
            if (fly < 1) {
                // The head, travelling with sparks behind it.
                d.glow(head.add(up), 7 * power, 0xFFFFFF, 0.9f);
                // The ember age cycles every 4 ticks, so the sparks keep being re-emitted.
                embers(d, head, (t * 3) % 12, 12, 14 * power, c);
            }
        }

        if (t >= stop && t < stop + 20) {
            shockwave(d, target, t - stop, 20, 30f * power, c);
        }

        // Gone: the runner leaves as a streak along the heading.
        float g2 = t - dash;
        if (g2 >= 0 && g2 < 24) {
            Vec3 a = target.add(0, 3 * power, 0);
            // The streak shoots 260 blocks along the heading within 6 ticks, then fades over 24.
            Vec3 tip = a.add(dh.scale(260 * ramp(g2, 0, 6)));
            float fade = 1 - g2 / 24;
            d.tube(a, tip, 1.6 * power, 0.4 * power, 8, c, 0.7f * fade, 0);
            d.tube(a, tip, 0.7 * power, 0.2 * power, 8, 0xFFFFFF, 0.9f * fade, 0);
            shockwave(d, target, g2, 20, 40f * power, 0xFFFFFF);
        }
        d.end();
    }
}
