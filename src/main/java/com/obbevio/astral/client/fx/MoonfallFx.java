/*
 * Plays a moon strike. The moon descends straight above the target beneath a rift until the impact
 * tick, then sinks and shrinks, while six fragments arc outward from the target to ground points
 * and land at Layouts.moonDebrisTick(impact, i). onTick fires the shakes and flash on exact
 * integer ages. caption, camera and render recompute everything from a float time t. The spots
 * array is the only mutable state: it caches each fragment's landing point so ground is sampled
 * once per fragment.
 */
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
 * Moonfall: the moon drops out of a rift overhead, strikes the target, and throws
 * six burning fragments onto the ground around it.
 */
public class MoonfallFx extends StrikeFx {

    private static final int[] DUST = {0xA4A4AA, 0x8E8E94, 0x78787E, 0xB8B8BE};

    private final int impact;
    /**
     * k is the moon's size, 34 at power 1. It sets the model scale, the sink depth, the heat ring
     * radius and the flame length.
     */
    private final double k;
    private final Vec3 dh, side, light;
    private final Vec3[] spots = new Vec3[6];
    /**
     * Both models are fetched once, when the effect is constructed.
     */
    private final BoxModel moon = BoxModels.get("moon");
    private final BoxModel rock = BoxModels.get("asteroid");

    public MoonfallFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.MOONFALL, target, dir, seed, power, caster);
        impact = type.impactTick;
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        k = 34.0 * power;
    }

    /**
     * i ranges from 0 to 5. Each landing point's height comes from ground() on first use and is
     * reused after that.
     */
    private Vec3 spot(int i) {
        if (spots[i] == null) {
            Vec3 xz = Layouts.moonDebris(target, seed, i, power);
            spots[i] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return spots[i];
    }

    private Vec3 centre(float t) {
        return target.add(0, Layouts.moonHeight(impact, t, power), 0);
    }

    /**
     * g runs from impact to the fragment's landing tick. x, y and z blend linearly from target to
     * spot, plus an arc of 220*power*g*(1-g) that vanishes at both ends and peaks at 55*power when
     * g is 0.5.
     */
    private Vec3 debris(int i, float t) {
        float g = ramp(t, impact, Layouts.moonDebrisTick(impact, i));
        Vec3 dst = spot(i);
        return new Vec3(
                target.x + (dst.x - target.x) * g,
                target.y + (dst.y - target.y) * g + 110.0f * power * 4.0f * g * (1f - g) * 0.5,
                target.z + (dst.z - target.z) * g);
    }

    @Override
    protected void onTick(int age) {
        // The build-up shake runs every fourth age over the 69 ticks before contact and grows
        // toward 3.5.
        if (age > impact - 70 && age < impact && age % 4 == 0) {
            FxManager.shake(3.5f * ramp(age, impact - 70, impact), target);
        }
        if (age == impact) {
            FxManager.flash(1f, 0xFFFFFF, target);
            FxManager.shake(12f, target);
        }
        // After contact, a steady shake of 4 repeats every fifth age for 49 ticks.
        if (age > impact && age < impact + 50 && age % 5 == 0) {
            FxManager.shake(4f, target);
        }
        for (int i = 0; i < 6; i++) {
            // Each fragment shakes its own landing point once, on the exact age it lands.
            if (age == Layouts.moonDebrisTick(impact, i)) {
                FxManager.shake(4f, spot(i));
            }
        }
    }

    @Override
    public String caption(float t) {
        if (t < 36) return "caption.astralordnance.rift_opening";
        if (t < impact) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        // fixed low position, tracking the moon down to the crater
        Vec3 eye = clearOfGround(target.add(dh.scale(-170.0)).add(side.scale(70.0)).add(0, 16, 0), 8.0);
        // Before impact, the camera aims at 80% of the moon's height so the falling moon stays in
        // frame; afterwards it aims 26 blocks up.
        double high = t < impact ? Layouts.moonHeight(impact, t, power) * 0.8 : 26;
        float settle = smooth(ramp(t, impact, impact + 20));
        return CameraShot.look(eye,
                target.add(0, high * (1f - settle) + 26 * settle, 0), filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int tc = type.color;

        Vec3 up = target.add(0, 490, 0);
        // The rift sits a fixed 490 blocks above the target, regardless of power.
        Sky.rift(d, up, 76f * power, t, 20f, 50f, 30f, 0xB45CFF);

        // the moon, falling until impact, then sinking into the crater
        float fall = ramp(t, 0, impact);
        Vec3 c = centre(t);
        // The moon scales in between t=6 and t=40. After contact it sinks by up to 0.5k and scales
        // to nothing between impact+2 and impact+12.
        if (t < impact + 12) {
            Vec3 at = t < impact ? c : c.add(0, -k * 0.5 * ramp(t, impact, impact + 12), 0);
            float scale = smooth(ramp(t, 6, 40)) * (1f - ramp(t, impact + 2, impact + 12));
            d.pushScale(at, scale);
            moon.render(d, Sky.world(at, Draw.UP.add(side.scale(0.2)).normalize(),
                    t * 0.006 + 0.6, k), light, BoxModel.Pose.REST);
            d.popScale();
        }
        if (t < impact) {
            d.shadow(target, k * 1.3 * (0.25 + 0.75 * fall), 0.2f + 0.5f * fall);
        }

        for (int i = 0; i < 6; i++) {
            // A fragment is drawn only after impact and before its landing tick.
            if (t <= impact || t >= Layouts.moonDebrisTick(impact, i)) continue;
            Vec3 p = debris(i, t);
            double rot = t * 0.2 + i;
            rock.render(d, new BoxModel.Placement(p,
                    new Vec3(Math.cos(rot), 0.3, Math.sin(rot)),
                    new Vec3(Math.sin(rot * 0.7), 1.0, 0).normalize(), 9.0f * power), light, BoxModel.Pose.REST);
        }

        d.begin(Draw.Mode.SOLID, true);
        Sky.rubble(d, target, t - impact, 90f, 70, 190f * power, 2.6 * power,
                earth(), light, seed);
        Sky.rubble(d, target, t - impact - 4, 70f, 50, 120f * power, 1.6 * power,
                blocks(BlockDebris.Kind.MOON), light, seed + 1);
        for (int i = 0; i < 6; i++) {
            Sky.rubble(d, spot(i), t - Layouts.moonDebrisTick(impact, i), 40f, 12,
                    34f * power, 1.0f * power, earth(), light, seed + 5 + i);
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);

        if (t < impact) {
            float p = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 45.0f * power, 46.0f * power, tc, 0.0f, 0.3f + 0.4f * p);
            // Heat builds from 80 to 10 ticks before impact; below 0.02 the heat effects are
            // skipped.
            float heat = smooth(ramp(t, impact - 80, impact - 10));
            if (heat > 0.02f) {
                Vec3 fire = c.add(0, -k, 0);
                // glowing disc and heat under the moon's leading face
                d.disc(fire.add(0, -1.0, 0), Draw.UP, 0, k * 1.5, 0xFF8A2A, 0.75f * heat, 0.0f);
                d.glow(fire, k * 2.2, 0xFF6A1E, 0.5f * heat);
                // flame tongues rising from a ring around the underside
                for (int f = 0; f < 16; f++) {
                    // Sixteen tongues are spaced evenly around a ring of radius 1.25k. The ring
                    // turns slowly with t, and the tongues alternate colour by parity.
                    double ang = f * Math.PI * 2 / 16 + t * 0.01;
                    Vec3 fp = fire.add(Math.cos(ang) * k * 1.25, 0, Math.sin(ang) * k * 1.25);
                    // Tongue length swings between 1.6k and 2.8k, each tongue with its own phase.
                    double lick = k * (2.2 + 0.6 * Math.sin(t * 0.4 + f * 1.3));
                    d.tube(fp, fp.add(Math.cos(ang) * k * 0.3, lick, Math.sin(ang) * k * 0.3),
                            k * 0.3, 0, 6, f % 2 == 0 ? 0xFFB03C : 0xFF6A1E, 0.5f * heat, 0.0f);
                }
                d.disc(target.add(0, 0.6, 0), Draw.UP, 0, k * 1.4, 0xFF8A2A,
                        0.3f * heat * fall, 0);
            }
        }
        for (int i = 0; i < 6; i++) {
            int hit = Layouts.moonDebrisTick(impact, i);
            // fire trails while it falls, then the strike on the ground
            if (t > impact + 4 && t < hit) {
                Vec3 p = debris(i, t);
                // back points from half a tick ahead toward now, so the trail streams behind the
                // fragment.
                Vec3 back = p.subtract(debris(i, t + 0.5f));
                Sky.trail(d, p, back, 5.0f * power, 40.0f * power, 0xFF8A2A, 0.9f);
            }
            fireball(d, spot(i), t - hit, 26f, 26f * power, 0xFFB03C);
            shockwave(d, spot(i), t - hit, 30f, 50.0f * power, 0xFFE2B0);
        }

        float u = t - impact;
        if (u >= 0) {
            Vec3 hi = target.add(0, 14f * power, 0);
            fireball(d, hi, u, 70f, 150f * power, 0xFFB03C);
            fireball(d, hi, u, 44f, 90f * power, 0xFFFFFF);
            fireball(d, target, u - 8, 76f, 110f * power, 0xFF6A1E);
            shockwave(d, target, u, 60f, 320f * power, 0xFFFFFF);
            shockwave(d, target, u - 10, 66f, 260f * power, 0xFFB03C);
            // The third shockwave starts 20 ticks after contact and uses the weapon's own colour.
            shockwave(d, target, u - 20, 72f, 340f * power, tc);
            // dust wall spreading out from the crater
            float wall = ramp(u, 0, 80);
            // Over 80 ticks the dust wall widens from 46 to 196 times power and rises from 50 to
            // 90 blocks high, while its opacity falls from 0.4 to zero; the outer radius is 12%
            // larger.
            double r0 = 46.0f * power + 150.0f * power * wall;
            d.tube(target, target.add(0, 50 + 40 * wall, 0), r0, r0 * 1.12, 40,
                    0x8E8478, 0.4f * (1f - wall), 0);
            d.disc(target.add(0, 0.6, 0), Draw.UP, 0, 46.0f * power, 0xFF6A1E,
                    0.6f * (1f - ramp(u, 60, 140)), 0);
        }

        d.end();
    }
}
