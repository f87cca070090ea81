/*
 * Renders a scripted artillery strike as a time-driven effect: the constructor fixes the frame
 * vectors and the slit position, and onTick, caption, camera and render are each called with the
 * effect's age and derive everything else from it. Driver and warhead positions are computed
 * lazily through child and split and cached in two arrays, so every caller sees the same points.
 * The path and motherAt methods turn a progress fraction into a world position, and the solid and
 * additive passes in render, the tick events and the camera all share them. Timing comes from
 * OtherworldLayouts launch, land and motherLand plus the MOTHER_AT constant.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.OtherworldLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Otherworldly artillery. A slit tears open over the target and three waves of eight drivers come
 * through it one after another. Each driver splits high above the ground into four warheads that
 * land separately. Afterwards a mother-driver descends from the slit onto the target itself.
 */
public class OtherworldFx extends StrikeFx {

    /**
     * W waves of N drivers that each split into C warheads, giving 24 driver slots addressed as w
     * * N + i.
     */
    private static final int W = 3, N = 8, C = 4;
    /** Tick at which the mother-driver starts its descent from the slit. */
    private static final int MOTHER_AT = 220;

    /**
     * Colours are packed 0xRRGGBB ints shared by the solid and additive passes.
     */
    private static final int OBSIDIAN = 0x1A1426, RUNE = 0x3AFFB0, NOSE = 0x8A3ACC, SKY = 0x120628;

    private final Vec3 dh, side;
    private final Vec3 light;
    private final Vec3 tear;
    /**
     * Lazily filled caches, indexed by w * N + i; for example, wave 2, driver 3 uses slot 19.
     */
    private final Vec3[][] childAt = new Vec3[W * N][C];
    private final Vec3[] splitAt = new Vec3[W * N];

    public OtherworldFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.OTHERWORLD_SALVO, target, dir, seed, power, caster);
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        tear = OtherworldLayouts.tear(target, dir);
    }

    /**
     * Asks the layout only for a horizontal spot, then snaps y to the ground near target.y;
     * caching means each warhead's ground lookup runs once.
     */
    private Vec3 child(int w, int i, int c) {
        int k = w * N + i;
        if (childAt[k][c] == null) {
            Vec3 xz = OtherworldLayouts.child(target, seed, w, i, c, power);
            childAt[k][c] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return childAt[k][c];
    }

    /**
     * The split point sits 120 * power above the mean of the driver's four landing points, so at
     * power 1 the warheads fan out from 120 blocks over their centre.
     */
    private Vec3 split(int w, int i) {
        int k = w * N + i;
        if (splitAt[k] == null) {
            Vec3 m = Vec3.ZERO;
            for (int c = 0; c < C; c++) m = m.add(child(w, i, c));
            splitAt[k] = m.scale(1.0 / C).add(0, 120f * power, 0);
        }
        return splitAt[k];
    }

    /** c == -1 is the root hurtling through the slit; c >= 0 is a warhead mid-fall. */
    private Vec3 path(int w, int i, int c, double f) {
        // Progress 0.55 is where a driver splits; render and smoke use the same cut-off.
        double s = 0.55;
        // A root asked for past the split clamps g to 1 and stays at the split point.
        if (f <= s || c < 0) {
            double g = Math.min(1, f / s);
            Vec3 a = OtherworldLayouts.exit(target, dir, w, i, power), b = split(w, i);
            // The spiral radius shrinks to zero at g = 1, so the root reaches the split point
            // exactly. At f = 0.275, g is 0.5 and the radius is 3.5 * power.
            double ang = g * 11 + i * 0.8 + w, rr = 7f * power * (1 - g);
            return Sky.lerp(a, b, g).add(Math.cos(ang) * rr, 0, Math.sin(ang) * rr);
        }
        // Maps progress 0.55..1 onto 0..1 for the warhead leg.
        double h = (f - s) / (1 - s);
        Vec3 a = split(w, i), b = child(w, i, c);
        // The exponent 1.3 slows the start. The sine bump peaks at 14 * power halfway and is zero
        // at both ends, so the leg joins the split and landing points.
        return Sky.lerp(a, b, Math.pow(h, 1.3)).add(0, Math.sin(h * Math.PI) * 14 * power, 0);
    }

    private Vec3 motherAt(float time) {
        float f = ramp(time, MOTHER_AT, OtherworldLayouts.motherLand());
        // The exponent 1.8 makes the mother-driver leave the slit slowly and speed up; it stops 2
        // blocks above the target.
        return Sky.lerp(tear, target.add(0, 2.0, 0), Math.pow(f, 1.8));
    }

    @Override
    protected void onTick(int age) {
        if (age == 10) FxManager.shake(3.0f, null);
        for (int w = 0; w < W; w++) {
            // The launch sound plays once per wave, on its first driver, and gets louder for later
            // waves.
            if (age == OtherworldLayouts.launch(w, 0)) filmSound(AstralSounds.ROCKET_SALVO, 0.8f + w * 0.1f, 1.0f);
            for (int i = 0; i < N; i++) {
                // A one-tick flash at each driver's split point, 28 ticks after its launch.
                if (age == OtherworldLayouts.launch(w, i) + 28) {
                    FxManager.flash(0.12f, RUNE, split(w, i));
                }
                if (age == OtherworldLayouts.land(w, i)) {
                    FxManager.shake(2.5f, child(w, i, 0));
                    // Only even drivers play a blast, four per wave. Their pitch alternates
                    // between 0.8 and 0.96 because even i gives i % 4 as 0 or 2.
                    if (i % 2 == 0) filmSound(SoundEvents.GENERIC_EXPLODE.value(), 0.8f + (i % 4) * 0.08f, 0.7f);
                }
            }
        }
        // the slit rumbles for the whole crossing of the mother-driver
        if (age > MOTHER_AT && age < OtherworldLayouts.motherLand() && age % 4 == 0) {
            // Every fourth tick the shake grows from strength 1 toward 5 as the descent proceeds.
            FxManager.shake(1f + 4f * ramp(age, MOTHER_AT, OtherworldLayouts.motherLand()), null);
        }
        if (age == OtherworldLayouts.motherLand()) {
            FxManager.flash(1.0f, 0xE8FFF4, target);
            FxManager.shake(18.0f, target);
            filmSound(AstralSounds.HEAVY_BLAST, 0.4f, 1.0f);
        }
        if (age > OtherworldLayouts.motherLand() && age < OtherworldLayouts.motherLand() + 14) {
            // A 14-tick afterglow whose strength falls by 1/14 each tick after the landing flash.
            FxManager.flash(1.0f - (age - OtherworldLayouts.motherLand()) / 14f, RUNE, target);
        }
    }

    @Override
    public String caption(float time) {
        // Caption keys follow the phases: slit opening, incoming swarms, mother-driver, then
        // impact.
        if (time < 64) return "caption.astralordnance.rift_opening";
        if (time < MOTHER_AT) return "caption.astralordnance.inbound";
        if (time < OtherworldLayouts.motherLand()) return "caption.astralordnance.ow_mother";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float time) {
        // No camera shot is returned for the first 8 ticks.
        if (time < 8) return null;
        float blend = filmBlend(time, 8, 14, 20);
        if (time < 74) {
            // low shot from behind the target, looking up at the opening slit
            Vec3 pos = clearOfGround(target.add(dh.scale(-70 * power)).add(side.scale(-25 * power)).add(0, 4, 0), 3.0);
            return CameraShot.look(pos, Sky.lerp(target, tear, 0.85), blend);
        }
        if (time < MOTHER_AT) {
            // wide shot drifting sideways while the swarms come in
            float drift = ramp(time, 64, MOTHER_AT);
            Vec3 pos = clearOfGround(target.add(dh.scale(-125 * power)).add(side.scale((40 - 50 * drift) * power))
                    .add(0, 30 * power, 0), 6.0);
            return CameraShot.look(pos, target.add(0, 60 * power, 0), blend);
        }
        // This shot lasts 4 ticks past landing so the impact is still framed from the descent
        // angle.
        if (time < OtherworldLayouts.motherLand() + 4) {
            // the mother-driver looms down out of the rift, visible between the camera and the slit
            Vec3 pos = clearOfGround(target.add(dh.scale(-95 * power)).add(side.scale(40 * power)).add(0, 8, 0), 4.0);
            return CameraShot.look(pos, Sky.lerp(motherAt(time), target, 0.2), blend);
        }
        Vec3 pos = clearOfGround(target.add(dh.scale(-180 * power)).add(side.scale(60 * power)).add(0, 70 * power, 0), 8.0);
        return CameraShot.look(pos, target.add(0, 25 * power, 0), blend);
    }

    @Override
    public void render(Draw d, float time) {
        // the slit opens, then closes some time after the mother-driver has landed
        float open = smooth(ramp(time, 10, 50))
                * (1 - smooth(ramp(time, OtherworldLayouts.motherLand() + 20, OtherworldLayouts.motherLand() + 70)));
        // The product of the opening and closing fades drives the sky tint, the slit radius and
        // the ring alpha together.
        Toon.sky(d, SKY, 0.55f * open);

        // the slit: a torn disc hanging over the target
        double tr = 70.0 * power * open;
        // At radii of 0.1 and below, the portal is not drawn.
        if (tr > 0.1) d.portal(tear, Sky.DOWN, tr, time, RUNE);

        d.begin(Draw.Mode.SOLID, true);
        for (int w = 0; w < W; w++) for (int i = 0; i < N; i++) {
            float f = ramp(time, OtherworldLayouts.launch(w, i), OtherworldLayouts.land(w, i));
            // Only drivers in flight are drawn; f is outside (0, 1) before launch and after
            // landing.
            if (f <= 0 || f >= 1) continue;
            if (f <= 0.55) {
                // The point sampled 0.01 further along gives the heading that missile uses to
                // orient the body.
                missile(d, path(w, i, -1, f), path(w, i, -1, f + 0.01), 1.0);
            } else {
                for (int c = 0; c < C; c++) missile(d, path(w, i, c, f), path(w, i, c, f + 0.01), 0.55);
            }
        }
        // the mother-driver descending from the slit
        float mf = ramp(time, MOTHER_AT, OtherworldLayouts.motherLand());
        if (mf > 0 && mf < 1) {
            missile(d, motherAt(time), motherAt(time).add(0, -1, 0), 6.5);
        }
        // Rubble receives the time relative to the mother-driver's landing.
        Sky.rubble(d, target, time - OtherworldLayouts.motherLand(), 90, Quality.count(80), 220 * power, 2.0f * power,
                earth(), light, seed + 7);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // the lensed slit: three counter-turning rings
        for (int k = 0; k < 3; k++) {
            // The three rings have radii of 1.08, 1.20 and 1.32 times the slit radius. The middle
            // one is in NOSE, and they turn in alternating directions.
            double rr = tr * (1.08 + k * 0.12);
            float a = 0.7f * open;
            MultiverseFx.ringTurned(d, tear, Sky.DOWN, rr * 0.97, rr, k == 1 ? NOSE : RUNE, a,
                    time * 0.015 * (k % 2 == 0 ? 1 : -1) + k);
        }
        // smoke trails, split flashes and landings of every wave
        for (int w = 0; w < W; w++) for (int i = 0; i < N; i++) {
            float lt = OtherworldLayouts.launch(w, i), lf = OtherworldLayouts.land(w, i);
            float f = ramp(time, lt, lf);
            if (f > 0 && f < 1) {
                if (f <= 0.55) smoke(d, w, i, -1, f, 1.0);
                else for (int c = 0; c < C; c++) smoke(d, w, i, c, f, 0.55);
            }
            // The split glow starts 28.6 ticks after launch and fades out over 10 ticks.
            float ts = time - lt - 28.6f;
            if (ts >= 0 && ts < 10) {
                MultiverseFx.glow(d, split(w, i), 9f * power, RUNE, 1 - ts / 10f);
                // This ring faces the camera, so it reads as a disc from any angle.
                MultiverseFx.ringTurned(d, split(w, i), d.cam.subtract(split(w, i)).normalize(),
                        4f * power + ts * 1.5 * power, 5f * power + ts * 1.5 * power, 0xFFFFFF, 1 - ts / 10f, i);
            }
            float tl = time - lf;
            // This 40-tick window matches the limit burst enforces itself.
            if (tl >= 0 && tl < 40) {
                for (int c = 0; c < C; c++) burst(d, child(w, i, c), tl, 1.0, (w + i + c) % 3);
                shock(d, child(w, i, 0), tl, 30, 30 * power, i % 2 == 0 ? RUNE : NOSE);
            }
        }

        // the mother-driver's rings, glow and trail
        if (mf > 0 && mf < 1) {
            Vec3 m = motherAt(time);
            for (int k = 0; k < 4; k++) {
                // Four rings are stacked at -6, 3, 12 and 21 times power around the body.
                Vec3 at = m.add(0, (k * 9 - 6) * power, 0);
                MultiverseFx.ringTurned(d, at, Draw.UP, 8f * power, 9.5 * power, k % 2 == 0 ? RUNE : NOSE,
                        0.85f, time * 0.08 * (k % 2 == 0 ? 1 : -1) + k);
            }
            MultiverseFx.glow(d, m, 30f * power, RUNE, 0.35f);
            for (int k = 1; k <= 12; k++) {
                // Earlier positions sampled 3 ticks apart form the trail. They are raised 30 *
                // power, and the first four samples use RUNE.
                Vec3 p = motherAt(time - k * 3);
                MultiverseFx.cube(d, p.x, p.y + 30 * power, p.z, (2.0 + k * 0.6) * power, k < 5 ? RUNE : NOSE,
                        0.5f * (1 - k / 13f));
            }
        }

        // impact of the mother-driver
        float tm = time - OtherworldLayouts.motherLand();
        if (tm >= 0) {
            // These bursts are staggered to start 0, 6 and 10 ticks after landing.
            burst(d, target, tm / 2.2f, 7.0, 0);
            burst(d, target, (tm - 6) / 2.2f, 5.0, 1);
            burst(d, target, (tm - 10) / 2.6f, 9.0, 2);
            for (int k = 0; k < 4; k++) {
                // Four shock rings start 6 ticks apart and reach radii of 200 to 320 times power.
                // They are coloured RUNE, NOSE, RUNE and white.
                shock(d, target, tm - k * 6, 70, (200 + k * 40) * power, k % 2 == 0 ? RUNE : k == 1 ? NOSE : 0xFFFFFF);
            }
            // a pillar between the target and the slit that fades out again
            float pillar = ramp(tm, 0, 6) * (1 - ramp(tm, 30, 70));
            d.tube(target, tear, 14f * power, 30f * power, 4, RUNE, 0.6f * pillar, 0.2f * pillar);
            d.tube(target, tear, 6f * power, 14f * power, 4, 0xFFFFFF, 0.8f * pillar, 0.3f * pillar);
        }
        d.end();
    }

    private void missile(Draw d, Vec3 at, Vec3 next, double scale) {
        Vec3 fwd = next.subtract(at);
        // When next is no distance from at, the heading is pointed down to avoid normalising a
        // zero vector.
        if (fwd.lengthSqr() < 1e-8) fwd = Sky.DOWN;
        fwd = fwd.normalize();
        Vec3[] uv = Draw.basis(fwd);
        double len = 7f * power * scale, wd = 2f * power * scale;
        // Draws the body, a rune band a third of the way along, the nose past the front, and four
        // fins at the tail on ±u and ±v.
        d.box(at, uv[0].scale(wd), fwd.scale(len), uv[1].scale(wd), OBSIDIAN, light);
        d.box(at.add(fwd.scale(len * 0.35)), uv[0].scale(wd * 1.08), fwd.scale(len * 0.12), uv[1].scale(wd * 1.08), RUNE, Draw.UP);
        d.box(at.add(fwd.scale(len * 1.15)), uv[0].scale(wd * 0.6), fwd.scale(len * 0.2), uv[1].scale(wd * 0.6), NOSE, light);
        for (int k = 0; k < 4; k++) {
            Vec3 out = k == 0 ? uv[0] : k == 1 ? uv[0].scale(-1) : k == 2 ? uv[1] : uv[1].scale(-1);
            d.box(at.add(fwd.scale(-len * 0.8)).add(out.scale(wd * 1.4)),
                    out.scale(wd * 0.5), fwd.scale(len * 0.22), out.cross(fwd).scale(wd * 0.12), OBSIDIAN, light);
        }
    }

    private void smoke(Draw d, int w, int i, int c, double f, double scale) {
        int n = Math.max(3, Quality.count(9));
        for (int k = 1; k <= n; k++) {
            double back = f - k * 0.018;
            // A warhead's trail stops at the split, because path would return the root's route
            // there and draw four copies of it.
            if (back <= 0 || (c >= 0 && back < 0.55)) break;
            Vec3 p = path(w, i, c, back);
            // The first two samples are pale, the next three RUNE and the rest NOSE.
            int rgb = k < 3 ? 0xE8FFF4 : k < 6 ? RUNE : NOSE;
            MultiverseFx.cube(d, p.x, p.y, p.z, (1.1 + k * 0.6) * power * scale, rgb,
                    0.55f * (1 - (float) k / (n + 1)));
        }
        MultiverseFx.glow(d, path(w, i, c, f), 7f * power * scale, RUNE, 0.6f);
    }

    private void burst(Draw d, Vec3 at, float t, double size, int tint) {
        if (t < 0 || t > 40) return;
        // The radius grows with the square root of time, fast at first, and reaches 11 * power *
        // size at tick 40.
        double r = 11f * power * size * Math.sqrt(t / 40.0);
        float a = 1 - t / 40f;
        int rgb = tint == 0 ? RUNE : (tint == 1 ? NOSE : 0xFFB050);
        MultiverseFx.glow(d, at.add(0, r * 0.4, 0), r * 1.2, rgb, 0.5f * a);
        // debris cubes scattered around and above the impact
        int n = Math.max(4, Quality.count(size > 2 ? 90 : 14));
        for (int k = 0; k < n; k++) {
            // A step of 2.39996 radians (the golden angle) spreads the cubes evenly. The seeded
            // hashes fix each cube's height and radius, so they repeat identically every frame.
            double ang = k * 2.39996, up = MultiverseLayouts.hash(seed, 300, k);
            double rr = r * (0.5 + 0.5 * MultiverseLayouts.hash(seed, 301, k));
            MultiverseFx.cube(d, at.x + Math.cos(ang) * rr, at.y + up * r * 1.2 + 0.5,
                    at.z + Math.sin(ang) * rr,
                    (0.9 + 1.1 * (1 - t / 40.0)) * power * Math.sqrt(size),
                    k % 4 == 0 ? 0xFFFFFF : rgb, 0.7f * a);
        }
    }

    private void shock(Draw d, Vec3 c, float t, float dur, double maxR, int rgb) {
        if (t < 0 || t > dur) return;
        double f = t / dur;
        // ease-out ring of grid-snapped cubes following the ground
        double r = maxR * (1 - (1 - f) * (1 - f));
        double s = Math.max(1.2, maxR * 0.012);
        // The count is roughly the circumference over 2.4 cube sizes, at least 12 and capped by
        // quality. For maxR 200 at f = 0.5: s = 2.4, r = 150, so about 163 before the cap.
        int n = (int) Math.min(Quality.count(160), Math.max(12, 2 * Math.PI * r / (s * 2.4)));
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            // Snapping to a grid of 2s keeps the cubes aligned as the ring grows.
            double x = Math.round((c.x + Math.cos(a) * r) / (s * 2)) * s * 2;
            double z = Math.round((c.z + Math.sin(a) * r) / (s * 2)) * s * 2;
            MultiverseFx.cube(d, x, ground(x, z, c.y) + s, z, s, rgb, (float) (1 - f) * 0.8f);
        }
    }
}
