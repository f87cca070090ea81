/*
 * Plays a timed strike: a Champ model rises beside the target, throws a boulder at each of three
 * ground spots, breathes fire onto the target at the `wave` tick, then sinks back. The constructor
 * fixes all geometry once. `onTick` fires one-shot flashes and shakes on exact integer ticks.
 * `caption`, `camera` and `render` work only from the time they are given, the fixed fields and
 * the cached spots, so any frame can be drawn on its own. `spot` lazily computes and caches the
 * ground-snapped landing points that every method shares.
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

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Volcanic Cinder.
 *
 * <p>A Champ rises out of the ground beside the target, throws a boulder at
 * each of three marked spots in turn, then breathes a wave of fire over the
 * target before sinking back underground.
 */
public class CinderFx extends StrikeFx {

    /**
     * Colour palette handed to `Sky.rubble` for the debris thrown up at each landing spot.
     */
    private static final int[] SLAG = {0x2A2020, 0x3A2A26, 0xAA3214, 0x4A3A34};

    private final int impact;
    private final int wave;
    /**
     * Size unit for the effect, 26 per unit of power, which scales the glows, tubes, shadow and
     * camera aim. Inside the boulder loop in `render`, a local float `k` hides this field.
     */
    private final double k;
    /**
     * Render scale for the model, derived by `Champ.scale` from a height of 46 per unit of power.
     */
    private final double ks;
    private final Vec3 dh, side, face, feet;
    private final Vec3 light;
    private final Vec3[] spots = new Vec3[3];
    private final BoxModel model = BoxModels.get("cinder");

    public CinderFx(Vec3 point, Vec3 toPlayer, long seed, float power, boolean live) {
        super(WeaponType.CINDER, point, toPlayer, seed, power, live);
        this.impact = type.impactTick;
        // The fire breath lands 85 ticks after the base impact tick.
        this.wave = impact + 85;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.k = 26.0 * power;
        this.ks = Champ.scale(model, 46F * power);
        Vec3 c = Layouts.cinderPos(point, dh);
        // Snaps the Champ's position to the ground, passing the target's height as the reference
        // height.
        this.feet = new Vec3(c.x, ground(c.x, c.z, point.y), c.z);
        Vec3 toTarget = point.subtract(feet);
        // Flattened horizontal direction from the feet to the target, so the model turns to face
        // it but stays upright.
        this.face = new Vec3(toTarget.x, 0, toTarget.z).normalize();
        this.light = keyLight();
    }

    /**
     * Computes spot `i` (0 to 2) on first use and reuses it afterwards, so ground lookups happen
     * once per spot.
     */
    private Vec3 spot(int i) {
        if (spots[i] == null) {
            Vec3 s = Layouts.cinderHit(target, dh, i, power);
            spots[i] = new Vec3(s.x, ground(s.x, s.z, target.y), s.z);
        }
        return spots[i];
    }

    /**
     * 0 buried, 1 standing. Rises early on and sinks back underground at the end.
     */
    private float risen(float t) {
        // Product of a rise over ticks 10 to 46 and a sink over ticks 215 to 251. For example, t =
        // 28 gives smooth(0.5) × 1.
        return smooth(ramp(t, 10, 46)) * (1 - smooth(ramp(t, 215, 251)));
    }

    @Override
    protected void onTick(int a) {
        // Rumble while the Champ rises.
        if (a > 10 && a < 46 && a % 5 == 0) FxManager.shake(1.5F, feet);

        for (int i = 0; i < 3; i++) {
            // Exact equality means each throw's flash and shake fire once, on its landing tick.
            if (a != Layouts.cinderHitTick(impact, i)) continue;
            boolean third = i == 2;
            FxManager.flash(third ? 0.6F : 0.35F, 0xFFB03C, spot(i));
            FxManager.shake(third ? 7F : 4F, spot(i));
        }

        // The fire wave hits, then keeps rumbling for a while.
        if (a == wave) { FxManager.flash(0.7F, 0xFF8A2A, target); FxManager.shake(6F, target); }
        else if (a > wave && a < wave + 30 && a % 4 == 0) FxManager.shake(2F, target);
    }

    // ------------------------------------------------------------------

    @Override
    public String caption(float t) {
        // Stays "arriving" until the rise ends at 46, then "locked" until 12 ticks before impact,
        // then "firing" until the breath lands.
        if (t < 46F) return "caption.astralordnance.arriving";
        if (t < impact - 12) return "caption.astralordnance.locked";
        if (t < wave) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        // No camera shot for the first 10 ticks.
        if (t < 10F) return null;

        // Sits 58 behind the target along the strike direction, 2 to the side and 24 up, then is
        // pushed clear of the ground.
        Vec3 c = target.add(dh.scale(-58)).add(side.scale(-2)).add(0, 24, 0);
        c = clearOfGround(c, 8);
        float heat = smooth(ramp(t, impact - 6, impact + 10));
        // Aims 40% of the way from the Champ's chest toward the target, rising to 60% as `heat`
        // ramps from 6 ticks before impact to 10 after.
        Vec3 aim = Sky.lerp(feet.add(0, 1.6 * k, 0), target.add(0, 8, 0), 0.4 + 0.2 * heat);
        return CameraShot.look(c, aim, filmBlend(t, 10, 14, 15));
    }

    // ------------------------------------------------------------------

    @Override
    public void render(Draw d, float a) {
        int spot = type.color;
        float rise = risen(a);
        // Which of the three throws is current; throws are 25 ticks apart.
        int phase = Math.max(0, Math.min(2,
                (int) Math.floor((a - impact + 12 + 25 - 4) / 25F)));
        // The clamped phase is floor((a − impact + 33) / 25), so it becomes 1 at impact − 8 and 2
        // at impact + 17. `startAt` is that throw's release tick, the same as `firesAt` in the
        // boulder loop.
        int startAt = Layouts.cinderHitTick(impact, phase) - 12;
        // The wind-up runs from 16 to 3 ticks before release, the swing over the last 5 ticks, and
        // the relax from 6 to 16 ticks after.
        float reach = smooth(ramp(a, startAt - 16, startAt - 3));
        float throwT = smooth(ramp(a, startAt - 3, startAt + 2));
        float recover = smooth(ramp(a, startAt + 6, startAt + 16));
        // Throws alternate between the right and left hand.
        boolean right = phase % 2 == 0;

        // Rises over the 18 ticks before the breath lands and fades between 34 and 50 ticks after.
        float charge = smooth(ramp(a, wave - 18, wave))
                * (1 - smooth(ramp(a, wave + 34, wave + 50)));

        // How far the model is still sunk into the ground.
        double sunk = (1 - rise) * (model.anchorAt("crown").y * 1.3) * ks / 16;

        // At rise 0 the model drops by 1.3 times its crown anchor height scaled by ks/16, which
        // hides it fully below the feet.
        BoxModel.Placement fixed = new BoxModel.Placement(feet.add(0, -sunk, 0), face, Draw.UP, ks);
        Vec3 lean = new Vec3(-26F * charge, 0, 0);
        // Shoulders are taken in the leaning pose, so the arm aims start from where the shoulders
        // actually are.
        Vec3 sr = model.anchor("shoulder_r", fixed, Champ.leaning(lean));
        Vec3 sl = model.anchor("shoulder_l", fixed, Champ.leaning(lean));

        // Throwing arm: wind back, swing over towards the current spot, relax.
        Vec3 pullR = Champ.aim(fixed, lean, right ? sr : sl, spot(phase).add(0, 6, 0));
        // Wind-back pose for the throwing arm, with the z sign flipped between hands.
        Vec3 lockR = new Vec3(-150, 0, right ? -14F : 14F);
        // Blends rest toward the wind-back pose by `reach`, then toward the aim at the spot by
        // `throwT`. `idle` then relaxes it back by `recover`.
        Vec3 hold = Champ.mix(Champ.mix(Champ.NONE, lockR, reach), pullR, throwT);
        Vec3 idle = Champ.mix(hold, Champ.NONE, recover);
        // Both arms reach towards the target during the fire breath.
        Vec3 pushR = Champ.aim(fixed, lean, sr, target.add(0, 8, 0));
        Vec3 pushL = Champ.aim(fixed, lean, sl, target.add(0, 8, 0));

        // Maps part names to rotations and returns null for unlisted parts. The idle arm stays
        // slightly out, and `charge` pulls both arms toward the target.
        BoxModel.Pose pose = part -> switch (part) {
            case "body" -> lean;
            case "head" -> new Vec3(10F * charge, 8 * Math.sin(a * 0.06), 0);
            case "arm_l" -> Champ.mix(right ? new Vec3(0, 0, 5) : idle, pushL, charge);
            case "arm_r" -> Champ.mix(right ? idle : new Vec3(0, 0, -5), pushR, charge);
            case "flame" -> new Vec3(4 * Math.sin(a * 0.9), a * 6F, 4 * Math.cos(a * 0.7));
            default -> null;
        };

        // Skips drawing while nearly buried. The anchors below are still computed, so the crown
        // and hand positions always exist.
        if (rise > 0.01F) {
            model.render(d, fixed, light, pose);
            d.shadow(feet, 0.7 * k * rise, 0.35F * rise);
        }
        Vec3 throwFrom = model.anchor(right ? "hand_r" : "hand_l", fixed, pose);
        Vec3 bore = model.anchor("crown", fixed, pose);

        // Rubble thrown up where each boulder lands.
        d.begin(Draw.Mode.SOLID, true);
        // `hitT` is negative before each landing, and each spot gets a distinct seed.
        for (int i = 0; i < 3; i++) {
            float hitT = a - Layouts.cinderHitTick(impact, i);
            boolean third = i == 2;
            Sky.rubble(d, spot(i), hitT, 44F, third ? 30 : 16,
                    (third ? 60 : 36) * power, 0.8 * power, SLAG, light, seed + i);
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // Glowing pool under the Champ's feet.
        float stand = smooth(ramp(a, 4, 20)) * (1 - smooth(ramp(a, 235, 265)));
        // `stand` fades in over ticks 4 to 20 and out over 235 to 265, so the pool outlasts the
        // sink that ends at 251.
        d.disc(feet.add(0, 0.5, 0), Draw.UP, 0, 10F * power, 0xFF6A1E, 0.7F * stand, 0.15F * stand);

        if (rise > 0.01F) {
            // Flickering flame on the crown.
            float flicker = 0.85F + 0.15F * (float) Math.sin(a * 1.3);
            // The glows scale with `rise`, so the crown flame fades as the Champ sinks. The tube
            // tip sways sideways with a slow sine.
            d.glow(bore, 0.5 * k, 0xFFE2A0, 0.9F * rise * flicker);
            d.glow(bore, 1.1 * k, spot, 0.45F * rise);
            d.tube(bore, bore.add(Math.sin(a * 0.4) * 0.06 * k, 0.75 * k * flicker, 0),
                    0.20 * k, 0, 8, 0xFFB03C, 0.7F * rise, 0);
        }

        // ---- Mark the spots -----------------------------------------
        if (a < impact) {
            // Before impact, the rings pulse between 0.25 and 0.6 alpha, and the third spot gets
            // the larger radius.
            float pulse = 0.5F + 0.5F * (float) Math.sin(a * 0.5);
            for (int i = 0; i < 3; i++) {
                double r = (i == 2 ? 13 : 8) * power;
                d.disc(spot(i).add(0, 0.5, 0), Draw.UP, r - 0.8, r, spot, 0, 0.25F + 0.35F * pulse);
            }
        }

        // ---- Boulders ----------------------------------------------
        for (int i = 0; i < 3; i++) {
            int lands = Layouts.cinderHitTick(impact, i);
            // Each boulder is released 12 ticks before it lands.
            int firesAt = lands - 12;
            boolean third = i == 2;
            double s = (third ? 4.4 : 3.0) * power;

            // The hand brightens as the shot's turn comes up.
            if (i == phase && a >= firesAt - 16 && a < firesAt) {
                // Only the current phase's hand warms, linearly, over the 16 ticks before release.
                float warm = ramp(a, firesAt - 16, firesAt);
                d.glow(throwFrom, s * 1.6 * warm, 0xFFE2A0, warm);
                d.glow(throwFrom, s * 3.0 * warm, spot, 0.5F * warm);
            }

            if (a >= firesAt && a < lands) {
                // Flight fraction from 0 to 1. `p` lags 0.06 behind it to give the trail's
                // direction.
                float k = ramp(a, firesAt, lands);
                float p = Math.max(0, k - 0.06F);
                // The hand is chosen by parity, matching `right` for the same throw.
                Vec3 from = model.anchor(i % 2 == 0 ? "hand_r" : "hand_l", fixed, pose);
                Vec3 to = spot(i);
                // The boulder flies in an arc from the throwing hand.
                Vec3 b = Sky.lerp(from, to, k).add(0, 22F * power * k * (1 - k), 0);
                // The arc height is 22 · power · k · (1 − k), which peaks at 5.5 · power at
                // mid-flight.
                Vec3 prev = Sky.lerp(from, to, p).add(0, 22F * power * p * (1 - p), 0);
                d.sphere(b, s, 0xFFB03C, 0.9F);
                d.sphere(b, s * 0.6, 0xFFFFFF, 0.9F);
                Sky.trail(d, b, prev.subtract(b), s * 0.8, 18F * power, spot, 1F);
            }

            float hitT = a - lands;
            if (hitT >= 0) {
                // The third spot gets a larger base size and longer-lasting fireballs and
                // shockwave.
                double mw = (third ? 13 : 8) * power;
                fireball(d, spot(i), hitT, third ? 34 : 24, mw * 2.6, 0xFFB03C);
                fireball(d, spot(i), hitT, third ? 22 : 14, mw * 1.5, 0xFFFFFF);
                shockwave(d, spot(i), hitT, third ? 40 : 28, mw * 6, 0xFFE2B0);
                d.disc(spot(i).add(0, 0.5, 0), Draw.UP, 0, mw * 1.5, 0xFF6A1E,
                        0.55F * (1 - ramp(hitT, 40, 140)), 0);
            }
        }

        // ---- Fire breath ----------------------------------------------
        float stored = a - wave;
        // The breath is drawn from 18 ticks before landing until 60 ticks after.
        if (stored >= -18 && stored < 60) {
            float open = smooth(ramp(stored, -18, 0)) * (1 - smooth(ramp(stored, 30, 50)));
            // The breath starts 0.3k in front of the crown, along the facing direction.
            Vec3 mouth = bore.add(face.scale(0.3 * k));
            d.tube(mouth, target.add(0, 3, 0), 0.25 * k, 22F * power, 24, 0xFF8A2A, 0.7F * open, 0.25F * open);
            d.tube(mouth, target.add(0, 3, 0), 0.14 * k, 12F * power, 18, 0xFFE2A0, 0.8F * open, 0.2F * open);

            if (stored >= 0) {
                // A burning front spreads out across the ground from the target.
                double r = 46F * power * ramp(stored, 0, 30);
                // The burning area fades out between 36 and 60 ticks after landing.
                float e = 1 - ramp(stored, 36, 60);
                d.disc(target.add(0, 0.6, 0), Draw.UP, 0, r, 0xFF7A2A, 0.45F * e, 0.3F * e);
                d.disc(target.add(0, 0.7, 0), Draw.UP, Math.max(0, r - 3), r + 1, 0xFFE2A0, 0, 0.9F * e);
                // Reseeded with the same value every frame, so the 70 flames keep their places and
                // phases. All random draws happen before the radius skip, which keeps the sequence
                // aligned as `r` grows.
                Random rng = new Random(seed + 3);
                // Flames flicker up inside the area the front has already reached.
                for (int n = 0; n < 70; n++) {
                    double ang = rng.nextDouble() * Math.PI * 2;
                    // The square root spreads the flames evenly over the disc area rather than
                    // bunching them at the centre.
                    double dist = 46F * power * Math.sqrt(rng.nextDouble());
                    // Each flame cycles from 0 to 1 at its own speed (0.08 to 0.16 per tick) from
                    // a random offset. The sine below raises and lowers it over each cycle.
                    double rise2 = (stored * (0.08 + rng.nextDouble() * 0.08) + rng.nextDouble()) % 1;
                    double height = (4 + 8 * rng.nextDouble()) * Math.sin(rise2 * Math.PI);
                    if (dist > r) continue;
                    double x = target.x + Math.cos(ang) * dist, z = target.z + Math.sin(ang) * dist;
                    Vec3 base = new Vec3(x, ground(x, z, target.y) + 0.3, z);
                    d.tube(base, base.add(0, height * power, 0), 1.4 * power, 0, 6,
                            n % 3 == 0 ? 0xFFE2A0 : 0xFF7A2A, 0.7F * e, 0);
                }
            }
        }

        // Closes the additive batch opened before the glowing pool.
        d.end();
    }
}
