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

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Asteroid belt: a rift opens above the target, a ring of rocks gathers in orbit, and the rocks
 * peel off one by one to strike the ground, the last and largest hitting hardest.
 */
public class BeltFx extends StrikeFx {
    private static final int[] STONE = {0x7C746C, 0x686058, 0x90887E, 0x544E4A};

    private final int impact = type.impactTick;
    private final int lastHit;
    private final Vec3 dh = dirH();
    private final Vec3 side = Layouts.side(dh);
    private final Vec3 light = keyLight();
    private final Vec3 hub;
    /**
     * Lazy cache of ground-snapped impact spots, one per rock. Rock 23 is the last and largest.
     */
    private final Vec3[] spots = new Vec3[24];
    private final BoxModel rock = BoxModels.get("asteroid");

    public BeltFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.ASTEROID_BELT, target, dir, seed, power, caster);
        // Time of the final, largest hit. Captions, telegraph and fade-outs key off it.
        this.lastHit = Layouts.beltHitTick(impact, 23);
        this.hub = target.add(0, 52, 0);
    }

    private Vec3 spot(int i) {
        if (spots[i] == null) {
            Vec3 p = Layouts.beltHit(target, seed, i, power);
            // Computed once per rock, so the ground lookup isn't repeated each frame.
            spots[i] = new Vec3(p.x, ground(p.x, p.z, target.y), p.z);
        }
        return spots[i];
    }

    private static double size(int i) {
        // Parsed as ((i * 7) % 5) * 0.5, so normal rocks range from 4.5 to 6.5 and rock 23 is 13.
        return i == 23 ? 13.0 : 4.5 + i * 7 % 5 * 0.5;
    }

    /** Rock i's centre at absolute sequence-time — a pure function of time, so it never jumps when time moves. */
    private Vec3 at(int i, float t) {
        int hit = Layouts.beltHitTick(impact, i);
        // Every fall lasts 26 ticks. The shadows, trails and caption use the same 26, so change
        // them together.
        int go = hit - 26;
        if (t <= go) return Layouts.beltOrbit(target, seed, i, t, power); // parked in orbit
        float f = ramp(t, go, hit);
        // Blend from the orbit to the impact spot, with a sideways swing along the orbit's heading
        // that fades out at both ends of the fall.
        Vec3 a = Layouts.beltOrbit(target, seed, i, go, power);
        Vec3 b = spot(i);
        // One tick of orbital motion, scaled by f(1 - f). This peaks at 0.25 mid-fall (a swing of
        // 3.9 ticks' travel) and is zero at both ends. That way the fall starts exactly where the
        // parked rock was and lands exactly on its spot.
        Vec3 v = Layouts.beltOrbit(target, seed, i, go + 1, power).subtract(a).scale(15.6 * f * (1 - f));
        // Height uses f * f, so the drop speeds up toward the ground.
        return new Vec3(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f * f, a.z + (b.z - a.z) * f).add(v);
    }

    @Override
    protected void onTick(int age) {
        for (int i = 0; i < 24; i++) {
            // A rock flashes and shakes only on its exact hit tick, and the last rock gets the
            // heavy version.
            if (age == Layouts.beltHitTick(impact, i)) {
                boolean last = i == 23;
                FxManager.flash(last ? 0.9f : 0.18f, last ? 0xFFFFFF : 0xFFB03C, spot(i));
                FxManager.shake(last ? 9f : 3.0f, spot(i));
            }
        }
    }

    @Override
    public String caption(float t) {
        if (t < 24) return "caption.astralordnance.rift_opening";
        if (t < impact - 26) return "caption.astralordnance.locked";
        if (t < lastHit) return "caption.astralordnance.inbound";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        Vec3 pos = clearOfGround(target.add(dh.scale(-118)).add(side.scale(66)).add(0, 50, 0), 8.0);
        // tilt down toward the ground as the rocks come in
        float tilt = smooth(ramp(t, impact - 20, impact + 40));
        return CameraShot.look(pos, target.add(0, 40 - 26 * tilt, 0),
                filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;
        float hole = smooth(ramp(t, 0f, 14f)) * (1 - smooth(ramp(t, 26f, 44f)));
        d.portal(hub.add(0, 30 * power, 0), Sky.DOWN, 34f * power * hole, t, 0xB45CFF);

        // the rocks in orbit, scaled in around the hub
        float grow = smooth(ramp(t, 6f, 28f));
        float gone = smooth(ramp(t, lastHit - 30, lastHit));
        Vec3[] where = new Vec3[24];
        // Grows the rocks and debris out from the hub as the belt forms. It must stay paired with
        // the popScale below.
        d.pushScale(hub, grow);
        for (int i = 0; i < 24; i++) {
            where[i] = at(i, t);
            // where[i] is filled before this skip, so every entry is set for the trails drawn
            // later.
            if (t >= Layouts.beltHitTick(impact, i)) continue; // landed rocks show as their impact below
            double s = t * (0.05 + 0.01 * (i % 4)) + i * 1.3;
            BoxModel.Placement pl = new BoxModel.Placement(where[i],
                    new Vec3(Math.cos(s), 0.2, Math.sin(s)),
                    new Vec3(Math.sin(s * 0.6), 1.0, Math.cos(s * 0.8) * 0.5).normalize(), size(i) * power);
            rock.render(d, pl, light, BoxModel.Pose.REST);
        }
        // small tumbling debris circling the hub, thinning out as the belt empties
        java.util.Random rnd = new java.util.Random(seed);
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < 90; i++) {
            double an = rnd.nextDouble() * Math.PI * 2 + t * (0.04 + rnd.nextDouble() * 0.012);
            double r = (60 + (rnd.nextDouble() - 0.5) * 16) * power;
            double y = (rnd.nextDouble() - 0.5) * 9;
            // Shrinks to nothing over the 30 ticks before the last hit. Pieces under 0.05 are
            // skipped.
            double s = (0.4 + rnd.nextDouble() * 0.9) * power * (1 - gone);
            if (s < 0.05) continue;
            Vec3 p = hub.add(Math.cos(an) * r, y, Math.sin(an) * r);
            Vec3 ax = new Vec3(Math.cos(t * 0.1 + i), Math.sin(t * 0.13 + i), Math.sin(t * 0.09 + i * 0.5)).normalize();
            Vec3[] uv = Draw.basis(ax);
            BlockDebris.cube(blocks(BlockDebris.Kind.ROCK), i, p, uv[0].scale(s), uv[1].scale(s), ax.scale(s), light);
        }
        d.end();
        d.popScale();

        // drop shadows under the incoming rocks
        for (int i = 0; i < 24; i++) {
            float g = ramp(t, Layouts.beltHitTick(impact, i) - 26, Layouts.beltHitTick(impact, i));
            // Shadows show only in the latter 60% of a fall and vanish on landing.
            if (g <= 0.4f || g >= 1) continue;
            d.shadow(spot(i), size(i) * 1.1 * power * g, 0.4f * g);
        }

        // rubble where each one lands
        d.begin(Draw.Mode.SOLID, true);
        for (int i = 0; i < 24; i++)
            Sky.rubble(d, spot(i), t - Layouts.beltHitTick(impact, i), i == 23 ? 60f : 36f,
                    i == 23 ? 40 : 8, (i == 23 ? 70 : 26) * power, (i == 23 ? 1.3 : 0.7) * power,
                    earth(), light, seed + i);
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // glowing ring along the belt, fading as it empties
        double open = 60.0 * power * grow;
        d.disc(hub, Draw.UP, open - 9 * power, open + 9 * power, c, 0.1f * grow * (1 - gone),
                0.1f * grow * (1 - gone));

        // ground telegraph for what's locked
        if (t < lastHit) {
            float tel = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 45f * power, 46f * power, c, 0, 0.25f + 0.35f * tel);
            d.disc(target.add(0, 0.5, 0), Draw.UP, 14f * power, 15f * power, c, 0, 0.2f + 0.3f * tel);
        }
        for (int i = 0; i < 24; i++) {
            int hit = Layouts.beltHitTick(impact, i);
            boolean last = i == 23;
            // fire trail while in flight
            if (t > hit - 26 && t < hit) {
                float fr = ramp(t, hit - 26, hit);
                // Measured against the position half a tick ahead, so the trail points back along
                // the path.
                Sky.trail(d, where[i], where[i].subtract(at(i, t + 0.5f)), size(i) * 0.6 * power,
                        (20f + 30f * fr) * power, 0xFF8A2A, fr);
            }
            float tt = t - hit;
            // Negative until the rock lands, so nothing is drawn at its spot before then.
            if (tt < 0) continue;
            Vec3 ip = spot(i);
            if (last) {
                fireball(d, ip.add(0, 6, 0), tt, 44f, 60f * power, 0xFFB03C);
                fireball(d, ip.add(0, 6, 0), tt, 28f, 34f * power, 0xFFFFFF);
                shockwave(d, ip, tt, 50f, 150f * power, 0xFFFFFF);
                shockwave(d, ip, tt - 8, 54f, 120f * power, 0xFFB03C);
            } else {
                fireball(d, ip, tt, 20f, 15f * power, 0xFFB03C);
                fireball(d, ip, tt, 12f, 8f * power, 0xFFFFFF);
                shockwave(d, ip, tt, 22f, 28f * power, 0xFFE2B0);
            }
        }
        d.end();
    }
}
