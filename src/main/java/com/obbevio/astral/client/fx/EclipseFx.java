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

/**
 * The eclipse: a moon slides in front of a large sun in the sky, darkening the world. At
 * totality a corona flares around the sun and its light burns a growing fire front outward
 * from the target ({@link Layouts#eclipseFront}), before the moon slides away again.
 */
public class EclipseFx extends StrikeFx {

    private static final double SUN = 34.0;    // sun model scale

    private final int impact;
    private final int done;

    private final Vec3 dh, side, seat, sunAt, moonAt, slide, toSun;
    private final BoxModel sun, moon;

    public EclipseFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.ECLIPSE, target, dir, seed, power, caster);
        this.impact = type.impactTick;
        // Totality lasts 100 ticks after impact; leaving() then eases the moon out up to tick 270,
        // so this assumes impact + 100 stays below 270.
        this.done = impact + 100;
        dh = dirH();
        side = Layouts.side(dh);

        // the viewer's seat, behind and off to the side of the target
        seat = target.add(dh.scale(-96)).add(side.scale(36)).add(0, 18, 0);
        sunAt = target.add(dh.scale(230)).add(0, 230, 0);      // high up beyond the target
        // At 0.78 of the way to the sun the moon is much nearer the seat, so its smaller model can
        // cover the sun's disc from the viewer's point of view.
        moonAt = Sky.lerp(seat, sunAt, 0.78);                  // most of the way from the seat to the sun
        toSun = sunAt.subtract(seat).normalize();
        slide = side.scale(0.95).add(0, 0.3, 0);               // where the moon comes from

        sun = BoxModels.get("sun");
        moon = BoxModels.get("moon");
    }

    private float cover(float t) {
        // The moon reaches full cover 12 ticks before impact, the same tick as the white flash in
        // onTick and the caption change.
        return smooth(ramp(t, 20, impact - 12));
    }

    private float leaving(float t) {
        return smooth(ramp(t, done, 270));
    }

    private Vec3 moon(float t) {
        float c = cover(t), out = leaving(t);
        // It starts 120 units out along slide and leaves 120 units the other way, so it exits on
        // the side opposite to where it came in.
        return moonAt.add(slide.scale((1 - c) * 120 - out * 120));
    }

    @Override
    protected void onTick(int age) {
        // the world darkens toward totality and brightens as the moon leaves; the ignition
        // hits bright
        float c = smooth(ramp(age, 50, impact - 12)) * (1 - leaving(age));
        // Darkening starts at tick 50, later than the moon's slide at 20, and reaches 0.44 at
        // most; anything below 0.02 is skipped.
        float dim = 0.44f * c;
        if (dim > 0.02f) FxManager.flash(dim, 0x000000, target);
        if (age == impact - 12) FxManager.flash(0.5f, 0xFFFFFF, target);
        if (age >= impact && age < done && age % 5 == 0) FxManager.shake(1.2f, target);
    }

    @Override
    public String caption(float t) {
        if (t < impact - 12) return "caption.astralordnance.light_fails";
        if (t < done) return "caption.astralordnance.totality";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        // rises and turns down to the target for the burn, then settles back
        float out = smooth(ramp(t, impact - 4, impact + 26))
                * (1 - smooth(ramp(t, done + 6, done + 40)));
        Vec3 from = seat.add(0, 22 * out, 0);
        Vec3 look = Sky.lerp(moonAt, target.add(0, 4, 0), out);
        return CameraShot.look(clearOfGround(from, 8), look, filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int m = type.color;
        // Everything scales in over the first 22 ticks and out over the last 24 before endTick;
        // below 0.02 nothing is drawn.
        float up = smooth(ramp(t, 0, 22)) * (1 - smooth(ramp(t, type.endTick - 24, type.endTick)));
        if (up < 0.02f) return;

        // — the sun ———————————————————————————————————————————————
        Vec3 mo = moon(t);
        float c = cover(t) * (1 - leaving(t));
        boolean dark = t >= impact && t < done;

        d.pushScale(sunAt, up);
        sun.render(d, new BoxModel.Placement(sunAt, toSun.scale(-1), Draw.UP, SUN),
                toSun.scale(-1), BoxModel.Pose.REST);
        d.popScale();

        // — the moon, between the seat and the sun ——————————————————————
        d.pushScale(mo, up);
        moon.render(d, new BoxModel.Placement(mo, toSun.scale(-1), Draw.UP,
                28.3764), toSun, BoxModel.Pose.REST);
        d.popScale();

        // — a black screen just in front of the moon, its apparent disc, fading in with the cover ——
        BoxModel.Placement lie = new BoxModel.Placement(mo, toSun.scale(-1), Draw.UP, 1);
        // Half-size of the screen quad matches the moon's model scale of 28.3764, so the black
        // disc lines up with the moon's outline.
        double half = 28.3764 * up;
        Vec3 right = lie.dir(new Vec3(1, 0, 0)).scale(half);
        Vec3 upv = lie.dir(new Vec3(0, 1, 0)).scale(half);
        Vec3 screen = mo.subtract(toSun.scale(half + 0.4)); // 0.4 blocks nearer than the moon: drawn in front, no tie
        // Fades in as the cover goes from 0.15 to 0.8, reaching 0.86 opacity and never fully
        // black.
        float black = 0.86f * smooth(ramp(c, 0.15f, 0.8f));
        d.begin(Draw.Mode.ALPHA, true);
        d.quad(screen.subtract(right).add(upv), screen.add(right).add(upv),
                screen.add(right).subtract(upv), screen.subtract(right).subtract(upv),
                0x05060A, black, black, black, black);
        d.end();

        // — the burn ——————————————————————————————————————————————
        double r0 = 12.0 * power;
        double front = Layouts.eclipseFront(impact, t, power);

        if (dark) d.shadow(target, r0, 0.5f);

        d.begin(Draw.Mode.ADD, true);
        // the sun's glow, dimmed by the cover
        d.glow(sunAt, SUN * 2.6 * up, 0xFFE27A, 0.55f * up * (1 - 0.6f * c));
        d.glow(sunAt, SUN * 4.2 * up, 0xFFB45A, 0.25f * up);
        // at totality, corona streamers flare out around the sun
        if (c > 0.9f) {
            // Grows from 0 to 1 as the cover goes from 0.9 to 1.
            float glow = (c - 0.9f) * 10;
            Vec3[] pl = Draw.basis(toSun);
            // Seeded, so each streamer keeps the same angle and length offsets from frame to frame
            // and only the sin term moves.
            Random rr = new Random(seed);
            for (int j = 0; j < 18; j++) {
                double a = j * Math.PI * 2 / 18 + rr.nextDouble() * 0.2;
                double len = SUN * (1.6 + rr.nextDouble() * 1.6) * (0.85 + 0.15 * Math.sin(t * 0.2 + j));
                Vec3 rd = pl[0].scale(Math.cos(a)).add(pl[1].scale(Math.sin(a)));
                Vec3 base = sunAt.add(rd.scale(SUN * 0.9));
                d.tube(base, sunAt.add(rd.scale(SUN * 0.9 + len)), SUN * 0.16, 0, 6,
                        j % 2 == 0 ? 0xFFF4D8 : m, 0.5f * glow, 0);
            }
            d.glow(sunAt, SUN * 3.2, 0xFFF4D8, 0.4f * glow);
        }

        // target rings pulse until the burn starts, then the burn itself
        if (t < impact) {
            float warm = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, r0 - 1, r0, 0x8090A0, 0, 0.3f + 0.3f * warm);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 46.0 * power - 1, 46.0 * power,
                    m, 0, 0.25f + 0.35f * warm);
        }

        if (dark) {
            float s = t - impact;
            float close = 1 - ramp(t, done - 16, done);
            // a light column from the sun down to the front
            d.tube(target.add(toSun.scale(260)), target, front, front, 40, m, 0, 0.10f * close);
            // and a brighter inner column
            d.tube(target.add(toSun.scale(260)), target, r0, r0, 40, 0xFFF4D8, 0, 0.12f * close);
            d.disc(target.add(0, 0.5, 0), Draw.UP, r0, front, 0xFF7A2A, 0.3f * close, 0.5f * close);
            // the bright edge of the spreading fire front
            d.disc(target.add(0, 0.6, 0), Draw.UP, front - 2 * power, front + 1.5 * power,
                    0xFFE2A0, 0, 0.9f * close);
            // the inner rim
            d.disc(target.add(0, 0.6, 0), Draw.UP, r0, r0 + 1.2 * power, 0xFFF4D8, 0.8f * close, 0);
            // flames licking up across the burnt ground inside the front
            Random f = new Random(seed + 3L);
            for (int k = 0; k < 110; k++) {
                double a = f.nextDouble() * Math.PI * 2, p = f.nextDouble();
                double s2 = 0.08 + f.nextDouble() * 0.08, start = f.nextDouble(), tall = f.nextDouble();
                double r = r0 + p * (46.0 * power - r0);
                // Flames appear only once the front has passed their radius, so the burnt area
                // grows with the front.
                if (r > front) continue;
                // A looping 0..1 phase; sin(age * PI) makes each flame rise and fall back to zero
                // height on every cycle.
                double age = (s * s2 + start) % 1.0;
                double x = target.x + Math.cos(a) * r, z = target.z + Math.sin(a) * r;
                Vec3 base = new Vec3(x, ground(x, z, target.y) + 0.3, z);
                double fl = (4 + tall * 9) * power * Math.sin(age * Math.PI);
                Vec3 tip = base.add(Math.sin(s * 0.3 + k) * 0.8, fl, Math.cos(s * 0.27 + k) * 0.8);
                d.tube(base, tip, 1.5 * power, 0, 6, k % 3 == 0 ? 0xFFE2A0 : 0xFF7A2A, 0.75f * close, 0);
                d.glow(base.add(0, 1, 0), 3.4 * power, 0xFF8A2A, 0.3f * close);
            }
            shockwave(d, target, s, 40, 46.0 * power, 0xFFE2A0);
        }

        d.end();
    }
}
