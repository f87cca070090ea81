/*
 * Plays the SUNKILLER strike as a timeline keyed on the tick t: a portal opens, the planet and the
 * Sun slide out of it, a curved river of fire drains the Sun into the planet, the planet's lens
 * charges, and a beam reaches a split point and fans onto the target and nine branch points. The
 * constructor fixes every scene point once from the target, the horizontal direction and fixed
 * offsets. The envelope methods map a tick to a weight that render, onTick and camera all read, so
 * each phase lines up across drawing, effects and the camera. Branch ground points are looked up
 * lazily and cached.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WarLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/** SUNKILLER film: a planet comes through a portal, drains the Sun through a
 *  river of fire, charges, and fires a beam that splits onto the target and
 *  nine branch impacts. */
public class SunkillerFx extends StrikeFx {
    private static final int[] EARTH = {9067068, 8224125, 6200628, 4868682};
    private static final int FIRE = 16742954;
    private static final int HOT = 16767120;
    private static final int RED = 16726554;
    private static final int DEEP = 13113352;
    private static final int SMOKE = 3024420;
    private static final int TECH = 7334143;
    private static final int TECH_HOT = 15269119;
    private static final int GLYPH = 16734778;
    /**
     * Size handed to the planet's placement and reused for the mid-sequence camera's sideways
     * offset; the heat rings use their own literal 220 (half = 220 * here), so both must change
     * together to stay matched.
     */
    private static final double K = 220.0;
    /**
     * Size handed to the Sun's placement; the Sun's drawn size is then scaled by sunScale in
     * render.
     */
    private static final double SUN = 120.0;

    /** Tick the impact lands. Everything before it is the arrival, feed and charge. */
    private final int impact;
    /**
     * Fifty ticks after impact: onTick stops shaking here, the beam fades over
     * burnOut-6..burnOut+10, and heat falls until burnOut+30.
     */
    private final int burnOut;

    private final Vec3 dh, side;
    /**
     * Rest positions and unit directions, all fixed in the constructor; out() slides the planet
     * and Sun from portalAt to their rest positions.
     */
    private final Vec3 seat, planetAt, sunAt, portalAt, portalN, aimAt, splitAt, firstFace, light;
    private final double portalR;
    /**
     * Null until branch(i) first asks for that index; the cache means the ground lookup runs once
     * per branch.
     */
    private final Vec3[] branches = new Vec3[9];
    private final BoxModel planet, sun;

    public SunkillerFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.SUNKILLER, target, dir, seed, power, caster);
        // The beam grows over ticks 212..impact-6, so impact is expected to lie well after tick
        // 212.
        this.impact = type.impactTick;
        this.burnOut = impact + 50;
        this.planet = BoxModels.get("sunkiller");
        this.sun = BoxModels.get("sun");

        dh = dirH();
        side = Layouts.side(dh);
        // Camera seat: 120 behind the target, 30 to the side and 22 up; the opening shot sits here
        // and the Sun faces it.
        seat = target.add(dh.scale(-120)).add(side.scale(30)).add(0, 22, 0);
        // Planet rest point 560 ahead, 120 to one side and 820 up; the Sun sits 700 ahead, 520 to
        // the other side and 900 up.
        planetAt = target.add(dh.scale(560)).add(side.scale(120)).add(0, 820, 0);
        sunAt = target.add(dh.scale(700)).add(side.scale(-520)).add(0, 900, 0);
        // Point 42% of the way from planet to Sun, the reference for the portal's normal and
        // position.
        Vec3 mid = Sky.lerp(planetAt, sunAt, 0.42);
        portalN = target.subtract(mid).normalize();
        // The portal is set 308 back from mid on the side away from the target, so the bodies
        // emerge from behind the pair as seen from the ground.
        portalAt = mid.subtract(portalN.scale(308));
        // If dh and side are perpendicular unit vectors, the planet-Sun gap is sqrt(140² + 640² +
        // 80²) = 660, giving a radius of 660 * 0.62 + 220 = 629.2.
        portalR = planetAt.distanceTo(sunAt) * 0.62 + 220;
        // Unit direction from the planet's rest point to the target; facing() ends on it and the
        // beam camera sits along it.
        aimAt = target.subtract(planetAt).normalize();
        // Split point 16% of the way from the target up toward the planet; the main beam stops
        // here before fanning out.
        splitAt = target.add(planetAt.subtract(target).scale(0.16));
        // The planet first faces mostly toward the seat, a little toward the Sun;
        // facing() later turns it onto the target.
        Vec3 toSeat = seat.subtract(planetAt).normalize();
        Vec3 toSun = sunAt.subtract(planetAt).normalize();
        // A 3:1 blend of the two directions, renormalised because the weighted sum is shorter than
        // unit length.
        firstFace = toSeat.scale(0.75).add(toSun.scale(0.25)).normalize();
        light = keyLight();
    }

    private Vec3 branch(int i) {
        if (branches[i] == null) {
            Vec3 xz = WarLayouts.sunBranch(target, seed, i, power);
            // Only xz comes from the layout; height is the ground at that column, with target.y
            // passed along to ground().
            branches[i] = new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
        }
        return branches[i];
    }

    private float here(float t) { // how far the planet and Sun are through, 0..1
        // Rises over ticks 10..64 and falls over 380..endTick-6, so the bodies have left a few
        // ticks before the film ends.
        return smooth(ramp(t, 10, 64)) * (1 - smooth(ramp(t, 380, type.endTick - 6)));
    }

    private float portal(float t) { // the hole in the sky, 0..1
        // Opens over the first 26 ticks and closes over 76..106, after both bodies have finished
        // sliding out at 64.
        return smooth(ramp(t, 0, 26)) * (1 - smooth(ramp(t, 76, 106)));
    }

    private Vec3 out(Vec3 at, float t) {
        // Uses the same 10..64 easing as here(), so each body's position and scale arrive
        // together; before tick 10 both sit at the portal centre.
        float e = smooth(ramp(t, 10, 64));
        return Sky.lerp(portalAt, at, e);
    }

    private float drain(float t) { // the river pours out of the Sun
        // Pours over 72..92 and stops over 178..194, bracketing the feeding and star-dying
        // captions.
        return smooth(ramp(t, 72, 92)) * (1 - smooth(ramp(t, 178, 194)));
    }

    private float eaten(float t) { // how much of the Sun has been eaten
        // Peaks at 0.72; the late factor removes at most 60% of it, leaving 0.72 * 0.4 = 0.288 if
        // the ramps end at 1.
        return 0.72F * smooth(ramp(t, 72, 188)) * (1 - 0.6F * smooth(ramp(t, 380, type.endTick)));
    }

    private float dusk(float t) { // world goes dark as the star is devoured
        return smooth(ramp(t, 72, 132)) * (1 - smooth(ramp(t, 380, type.endTick)));
    }

    private float heat(float t) { // the planet charging
        // Charges over 88..212, then cools from impact through burnOut+30 so the glow outlasts the
        // beam.
        return smooth(ramp(t, 88, 212)) * (1 - smooth(ramp(t, impact, burnOut + 30)));
    }

    private Vec3 facing(float t) {
        // The turn finishes at 202, ten ticks before the shot at 212, so the lens already points
        // at the target when the beam starts.
        float t1 = smooth(ramp(t, 160, 202));
        return Sky.lerp(firstFace, aimAt, t1).normalize();
    }

    private BoxModel.Placement placement(float t) {
        // Uses the slid position but full size; render applies the here scale separately with
        // pushScale.
        return new BoxModel.Placement(out(planetAt, t), facing(t), Draw.UP, K);
    }

    /** The river path: Sun surface to the planet, an arc bent upward. */
    private Vec3 river(float t, double u, double spread) {
        // Start 108 out from the Sun's centre toward the planet, end 209 out from the planet
        // toward the Sun, so the river meets the surfaces instead of the centres.
        Vec3 a = sunAt.add(planetAt.subtract(sunAt).normalize().scale(108));
        Vec3 b = planetAt.add(sunAt.subtract(planetAt).normalize().scale(209));
        // Midpoint raised 160 as the control point of a quadratic Bezier, which bends the arc
        // upward.
        Vec3 c = Sky.lerp(a, b, 0.5).add(0, 160, 0);
        Vec3 p = Sky.lerp(Sky.lerp(a, c, u), Sky.lerp(c, b, u), u);
        Vec3[] uv = Draw.basis(b.subtract(a).normalize());
        // Swirl radius is zero at u = 0 and u = 1, pinning both ends; at u = 0.125 and spread 1 it
        // is 1 * 50 * sin(π/8) ≈ 19.1.
        double s = Math.sin(u * Math.PI * 4) * 50 * Math.sin(u * Math.PI) * spread;
        // The angle advances with t and twists with u, so the swirl spins along the river over
        // time.
        double ang = t * 0.12 + u * 7;
        return p.add(uv[0].scale(Math.cos(ang) * s)).add(uv[1].scale(Math.sin(ang) * s));
    }

    @Override
    protected void onTick(int age) {
        float du = dusk(age);
        // A tint flash every tick that dusk is above 0.02, scaled by dusk so it fades in and out
        // with the dark.
        if (du > 0.02F) FxManager.flash(0.38F * du, 0x200000, target);
        if (age == 4) FxManager.flash(0.30F, TECH, null);
        // Light shakes every sixth tick while the bodies slide out, at ages 6 through 60.
        if (age > 2 && age < 64 && age % 6 == 0) FxManager.shake(1.2F, target);
        if (cinematic && age == 64) FxManager.flash(0.40F, 0xFFF0D8, null);
        if (age == 72) filmSound(SoundEvents.BEACON_ACTIVATE, 0.6F, 1.0F);
        if (age > 72 && age < 178 && age % 10 == 0) {
            // Volume cycles with age % 3 over ages 80..170: age 80 gives 0.8, age 90 gives 0.4,
            // age 100 gives 0.6.
            filmSound(SoundEvents.FIRECHARGE_USE, 0.4F + 0.2F * (age % 3), 0.6F);
            FxManager.shake(0.8F, target);
        }
        // Same 160..212 window as the lens charge in render, so the film's charge cue matches the
        // visible fill.
        filmCharge(age, 160, 212);

        if (age == 212) {
            filmShot();
            FxManager.flash(0.90F, RED, null);
            FxManager.shake(9F, target);
        }
        // Steady shaking every third tick while the beam travels from the lens to the ground.
        if (age > 212 && age < impact && age % 3 == 0) FxManager.shake(3F, target);
        if (age == impact) {
            FxManager.flash(1.0F, 0xFFE0C8, target);
            FxManager.shake(24F, target);
        }
        for (int i = 0; i < 9; i++) {
            // Each branch lands on its own staggered tick; the flash and shake go to that branch's
            // cached ground point.
            if (age == WarLayouts.sunBranchTick(impact, i)) {
                FxManager.flash(0.7F, HOT, branch(i));
                FxManager.shake(12F, branch(i));
            }
        }
        if (age > impact && age < burnOut && age % 4 == 0) FxManager.shake(3F, target);
    }

    @Override
    public String caption(float t) {
        // Bands in tick order; they only read in sequence if impact lies between 212 and 380.
        if (t < 72) return "caption.astralordnance.arriving";
        if (t < 122) return "caption.astralordnance.feeding";
        if (t < 182) return "caption.astralordnance.star_dying";
        if (t < 212) return "caption.astralordnance.charging";
        if (t < impact) return "caption.astralordnance.beam_on";
        if (t < 380) return "caption.astralordnance.impact";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        // No shot for the first ten ticks; null is returned.
        if (t < 10) return null;
        float c = filmBlend(t, 10, 14, 15);
        if (t < 106) {
            // From the seat, looking up toward the planet and the Sun.
            Vec3 pos = clearOfGround(seat, 6);
            float riseT = smooth(ramp(t, 10, 106));
            // Looks from a point 120 above the target toward 40% of the way from planet to Sun,
            // the weight rising from 0.7 to 1.0 as the bodies arrive.
            Vec3 look = Sky.lerp(target.add(0, 120, 0), Sky.lerp(planetAt, sunAt, 0.4), 0.7 + 0.3 * riseT);
            return CameraShot.look(pos, look, c);
        }
        if (t < 160) {
            // Behind the planet, drifting closer, looking toward the Sun.
            Vec3 out = seat.subtract(planetAt).normalize();
            float dr = ramp(t, 106, 160);
            // Distance from the planet is 220 * 4.6 = 1012 at tick 106, closing to 220 * 3.9 = 858
            // at 160, offset K * 1.1 = 242 sideways and 44 down.
            Vec3 pos = planetAt.add(out.scale(220 * (4.6 - 0.7 * dr))).add(side.scale(-K * 1.1))
                    .add(0, -44, 0);
            Vec3 look = Sky.lerp(planetAt, sunAt, 0.30);
            return CameraShot.look(pos, look, c).away();
        }
        if (t < 218) {
            // Out along the aim line, looking back at the planet.
            Vec3 pos = planetAt.add(aimAt.scale(748)).add(side.scale(198)).add(0, 88, 0);
            Vec3 look = planetAt.add(aimAt.scale(88));
            return CameraShot.look(pos, look, c).away();
        }
        // Ground shot holds until 46 ticks after impact; the last shot then covers the aftermath.
        if (t < impact + 46) {
            // On the ground, tilting down from the split point to the target.
            Vec3 pos = clearOfGround(target.add(dh.scale(-170)).add(side.scale(-60)).add(0, 30, 0), 8);
            // The look point leaves the split area and settles on the target at impact+4,
            // following the beam down.
            float reach = smooth(ramp(t, 218, impact + 4));
            Vec3 look = Sky.lerp(Sky.lerp(splitAt, planetAt, 0.25), target.add(0, 20, 0), reach);
            return CameraShot.look(pos, look, c);
        }
        Vec3 pos = clearOfGround(target.add(dh.scale(-260)).add(side.scale(90)).add(0, 110, 0), 8);
        return CameraShot.look(pos, Sky.lerp(target, planetAt, 0.3), c);
    }

    // --- composed pieces -------------------------------------------------------------

    private void renderPortal(Draw d, float t, float open) {
        // Nothing is drawn while the portal is closed.
        if (open < 0.01F) return;
        double r = portalR * open;
        d.portal(portalAt, portalN, r, t, TECH);
        // counter-rotating segmented rings around the rim
        d.begin(Draw.Mode.ADD, true);
        Vec3[] uv = Draw.basis(portalN);
        // Three rings: k = 0 at 1.08r with 12 segments, k = 1 at 1.20r with 18, k = 2 at 1.32r
        // with 24; the middle one spins the other way at 0.018 * 1.3 per tick.
        for (int k = 0; k < 3; k++) {
            double rr = r * (1.08 + 0.12 * k);
            double w = r * (0.035 - 0.008 * k);
            int segs = 12 + 6 * k;
            double spin = t * (k % 2 == 0 ? 0.012 : -0.018) * (1 + k * 0.3);
            for (int i = 0; i < segs; i++) {
                double a0 = spin + i * Math.PI * 2 / segs;
                // Each segment covers 72% of its slot, leaving a gap between segments.
                double a1 = a0 + Math.PI * 2 / segs * 0.72;
                Sky.arc(d, portalAt, uv[0], uv[1], rr - w, rr + w, a0, a1,
                        k == 1 ? TECH_HOT : TECH, 0.55F * open);
            }
        }
        // radial struts outside the rim
        int struts = 8;
        // Eight struts run from 1.04r to 1.36r, turning with the first ring's 0.012 per tick.
        for (int i = 0; i < struts; i++) {
            double a = t * 0.012 + i * Math.PI * 2 / struts;
            Vec3 dirA = uv[0].scale(Math.cos(a)).add(uv[1].scale(Math.sin(a)));
            d.tube(portalAt.add(dirA.scale(r * 1.04)), portalAt.add(dirA.scale(r * 1.36)),
                    r * 0.012, r * 0.012, 4, TECH, 0.7F * open, 0.4F * open);
        }
        // blinking glyphs circling the rim
        int glyphs = Quality.count(36);
        for (int i = 0; i < glyphs; i++) {
            double a = -t * 0.02 + i * Math.PI * 2 / glyphs;
            Vec3 p = portalAt.add(uv[0].scale(Math.cos(a) * r * 1.2)).add(uv[1].scale(Math.sin(a) * r * 1.2));
            // Negative sine is clamped to zero, so each glyph is dark for about half its cycle;
            // the i * 1.7 phase staggers them.
            float blink = (float) Math.max(0, Math.sin(t * 0.4 + i * 1.7));
            d.glow(p, r * 0.03, i % 3 == 0 ? GLYPH : TECH_HOT, 0.9F * open * blink);
        }
        d.glow(portalAt, r * 1.6, TECH, 0.18F * open);
        d.end();
    }

    // --- render ----------------------------------------------------------------------

    @Override
    public void render(Draw d, float t) {
        float here = here(t);
        float drain = drain(t);
        float eaten = eaten(t);
        float dusk = dusk(t);
        float heat = heat(t);
        float open = portal(t);
        // Early out only when the bodies, the darkness and the portal are all near zero; any one
        // of them keeps the frame drawing.
        if (here < 0.01F && dusk < 0.01F && open < 0.01F) return;

        Toon.sky(d, 0x3A0602, 0.72F * dusk);
        renderPortal(d, t, open);
        // The Sun comes out of the portal with the planet and shrinks as it is eaten.
        Vec3 sunNow = out(sunAt, t);
        Vec3 toSeat = seat.subtract(sunNow).normalize();
        // The Sun's scale never drops below 5% of its shrink factor, so it is drawn small even
        // before it emerges; at eaten 0.72 and full here the factor is 1 - 0.54 = 0.46.
        double sunScale = (1 - eaten * 0.75) * Math.max(0.05, here);
        // Scale is pushed around the Sun's current centre and popped right after its model, so
        // later draws are not scaled.
        d.pushScale(sunNow, sunScale);
        sun.render(d, new BoxModel.Placement(sunNow, toSeat, Draw.UP, SUN), toSeat, BoxModel.Pose.REST);
        d.popScale();

        Vec3 planetNow = out(planetAt, t);
        if (here > 0.01F) {
            BoxModel.Placement at = placement(t);
            d.pushScale(planetNow, here);
            planet.render(d, at, light, BoxModel.Pose.REST);
            d.popScale();
        }

        // rubble thrown up at the target and at every branch impact
        d.begin(Draw.Mode.SOLID, true);
        // Each site gets its own age (tick minus its landing tick) and its own seed, so the target
        // and the nine branches throw different debris.
        Sky.rubble(d, target, t - impact, 80, Quality.count(80), 200 * power, 2.6 * power,
                earth(), light, seed + 5);
        for (int i = 0; i < 9; i++)
            Sky.rubble(d, branch(i), t - WarLayouts.sunBranchTick(impact, i), 70,
                    Quality.count(36), 140 * power, 1.9 * power, earth(), light, seed + 11 + i);
        d.end();

        // crater smoke: rises from the target and the branch impacts
        float since = t - impact;
        d.begin(Draw.Mode.ALPHA, true);
        if (since > 8) {
            // Fixed seed so every frame draws the same puffs in the same order.
            Random rnd = new Random(seed + 77);
            float gone = 1 - ramp(t, type.endTick - 30, type.endTick);
            for (int i = 0; i < 60; i++) {
                // The first 24 puffs rise from the target; the other 36 spread over the branches
                // by i % 9.
                Vec3 base = i < 24 ? target : branch(i % 9);
                // Each puff's height fraction starts at a random phase and climbs 0.007 per tick,
                // wrapping back to the ground at 1.
                double f = (rnd.nextDouble() + (since - 8) * 0.007) % 1;
                double r = (6 + 18 * f) * power * (i < 24 ? 1.6 : 1.1);
                Vec3 c = base.add((rnd.nextDouble() - 0.5) * 24 * power,
                        6 + f * (i < 24 ? 130.0 : 80) * power, (rnd.nextDouble() - 0.5) * 24 * power);
                // Skipped only after its random numbers are drawn, so lowering quality does not
                // shift the values of later puffs.
                if (!Quality.keep(i)) continue;
                // Puffs grow in over ticks 8..40 after impact.
                double sr = r * Quality.pieceScale() * ramp(since, 8, 40);
                int rgb = i % 3 == 0 ? 0x4A3A34 : SMOKE;
                float al = 0.30F * (1 - (float) f * 0.7F) * gone;
                // high quality draws spheres, otherwise soft billows
                if (Quality.high()) d.sphere(c, sr, rgb, al);
                else Ruin.soft(d, c.x, c.y, c.z, sr * 1.15, rgb, Math.min(1F, al * 1.7F), 10);
            }
        }
        // a dark shell closing over the Sun as it is eaten
        if (eaten > 0.02F)
            d.sphere(sunNow, 144 * sunScale, DEEP, 0.70F * eaten);
        // the river's underlayer
        if (drain > 0.02F) {
            // A darker, thinner tube under the additive river; its radius is 0.6 of 32..60 from
            // end to middle.
            Vec3 prev = river(t, 0, 1);
            for (int i = 1; i <= 40; i++) {
                double u = i / 40.0;
                Vec3 p = river(t, u, 1);
                double r = (32 + 28 * Math.sin(u * Math.PI)) * 0.6;
                d.tube(prev, p, r, r, 10, 0xE0400C, 0.55F * drain, 0.55F * drain);
                prev = p;
            }
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // the Sun's light fades as it is eaten
        float sunGlow = 1 - eaten;
        // Colour switch at eaten 0.4, past the middle of the 0.72 peak.
        int sunColour = eaten > 0.4F ? DEEP : 0xFFB45A;
        d.glow(sunNow, 288 * sunScale, 0xFFE27A, 0.6F * sunGlow); // the star's own shell
        // The pulse is multiplied by drain, so the outer glow holds steady at 0.35 outside the
        // drain.
        d.glow(sunNow, 480 * sunScale, sunColour, 0.35F + 0.1F * (float) Math.sin(t * 0.6) * drain);
        // flares torn off the Sun while it drains
        if (drain > 0.02F) {
            // Fixed seed, so each flare keeps its angle jitter and length from frame to frame.
            Random rnd = new Random(seed + 3);
            Vec3[] uv = Draw.basis(toSeat);
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI * 2 / 12 + rnd.nextDouble() * 0.3 + t * 0.01;
                double len = 120 * (0.6 + rnd.nextDouble()) * (0.6 + 0.4 * Math.sin(t * 0.3 + i));
                Vec3 out = uv[0].scale(Math.cos(a)).add(uv[1].scale(Math.sin(a)));
                Vec3 root = sunNow.add(out.scale(66 * sunScale));
                // Tubes taper from radius 12 at the root to zero at the tip.
                d.tube(root, root.add(out.scale(len * sunScale)), 12, 0, 6,
                        i % 2 == 0 ? HOT : FIRE, 0.6F * drain, 0);
            }
        }
        // THE RIVER: the Sun's substance drawn into the planet
        if (drain > 0.02F) {
            int n = 40;
            Vec3 prev = river(t, 0, 1);
            for (int i = 1; i <= n; i++) {
                double u = (double) i / n;
                Vec3 p = river(t, u, 1);
                double r = (36 + 32 * Math.sin(u * Math.PI)) * (0.7 + 0.3 * Math.sin(t * 0.5 + u * 12));
                d.tube(prev, p, r, r, 10, FIRE, 0.35F * drain, 0.35F * drain);
                d.tube(prev, p, r * 0.45, r * 0.45, 8, HOT, 0.50F * drain, 0.50F * drain);
                prev = p;
            }
            int blobs = Quality.count(70);
            for (int i = 0; i < blobs; i++) { // blobs flowing along the river
                // Blobs advance 0.012 of the river per tick, a full lap about every 83 ticks,
                // evenly spread by i / blobs.
                double u = (t * 0.012 + (double) i / blobs) % 1;
                Vec3 p = river(t, u, 1 + 0.6 * Math.sin(i * 2.3));
                d.glow(p, 16 + 12 * Math.sin(i * 1.7), i % 3 == 0 ? HOT : FIRE, 0.6F * drain);
            }
            // u = 1 is the river's end near the planet, where the fire enters.
            Vec3 mouth = river(t, 1, 1);
            d.glow(mouth, 120F * drain, FIRE, 0.7F * drain);
        }

        // --- the planet: heat, charge and beam -------------------------------------------
        if (here > 0.01F) {
            BoxModel.Placement at = placement(t);
            Vec3 lens = planet.anchor("lens", at, BoxModel.Pose.REST);
            // The anchor comes from the full-size placement, so it is pulled toward the centre by
            // here to match the pushScale used on the model.
            lens = planetNow.add(lens.subtract(planetNow).scale(here)); // scaled with the planet
            double half = 220 * here;
            // Pulse speed grows with heat, from 0.2 to 0.8 radians per tick.
            float pulse = 0.5F + 0.5F * (float) Math.sin(t * (0.2 + heat * 0.6));
            // heat glow and rings around the planet
            d.glow(planetNow, half * 2.6, RED, 0.30F * heat + 0.10F * heat * pulse);
            d.disc(planetNow, Draw.UP, half * 1.02, half * (1.15 + 0.4 * heat),
                    RED, 0.70F * heat, 0F);
            d.disc(planetNow, Draw.UP, half * 1.00, half * 1.06,
                    HOT, 0.80F * heat, 0.30F * heat);
            d.glow(lens, (20 + 10 * pulse) * here, RED, 0.5F);

            // THE CHARGE: the lens fills over the charge window, then the beam fires.
            float charge = ramp(t, 160, 212);
            // Lens glows grow with charge and stop at burnOut together with the beam's end.
            if (t < burnOut) {
                d.glow(lens, (24 + 160 * charge) * here, RED, 0.4F + 0.6F * charge);
                d.glow(lens, (12 + 64 * charge) * here, HOT, charge);
            }
            // bolts converging on the lens while charging
            if (charge > 0 && t < 212) {
                // Ten bolts start on a 280-radius circle in the plane facing the lens direction,
                // 36 degrees apart and turning with t; the seed changes every two ticks,
                // re-rolling their shapes.
                Vec3[] uv = Draw.basis(facing(t));
                for (int i = 0; i < 10; i++) {
                    double a = t * 0.25 + i * Math.PI / 5;
                    Vec3 from = lens.add(uv[0].scale(Math.cos(a) * 280)).add(uv[1].scale(Math.sin(a) * 280));
                    d.bolt(from, lens, 9, 20, 4.5, RED, charge,
                            seed + (long) (t / 2F) * 17 + i);
                }
            }

            // THE BEAM: grows from the lens to the split point, then splits onto
            // the target and the nine branches.
            if (t >= 212 && t < burnOut + 10) {
                float fade = 1 - ramp(t, burnOut - 6, burnOut + 10);
                // The head reaches the split point at impact-6, leaving six ticks for the split
                // beams to reach the ground.
                float reach = ramp(t, 212, impact - 6);
                Vec3 head = Sky.lerp(lens, splitAt, reach);
                // Width swings between 25 and 35 times power and narrows with fade.
                double w = (30 + 5 * Math.sin(t * 1.3)) * power * fade;
                d.beam(lens, head, w, RED, 1F);
                d.beam(lens, head, w * 0.45, HOT, 1F); // the hot core
                d.glow(lens, 260F * fade, RED, fade);
                d.glow(lens, 120F * fade, HOT, fade);
                // glows along the column, and a bud at the head
                int bloom = Quality.count(16);
                // Inclusive loop: bloom + 1 glows, from the lens to the head.
                for (int i = 0; i <= bloom; i++) {
                    Vec3 p = Sky.lerp(lens, head, (double) i / bloom);
                    d.glow(p, w * (3.2 + 0.6 * Math.sin(t * 0.7 + i)), RED, 0.22F * fade);
                }
                d.glow(head, w * 3.0, HOT, fade);
                // From impact-6 on, the split beams draw and the main beam ends at splitAt.
                if (reach >= 1) { // at the split point: split onto target and branches
                d.glow(splitAt, 90F * power * fade, HOT, fade);
                d.glow(splitAt, 160F * power * fade, RED, 0.6F * fade);
                // Reaches the target exactly at impact, matching the flash and shake in onTick.
                float mid = ramp(t, impact - 6, impact);
                d.beam(splitAt, Sky.lerp(splitAt, target, mid), w * 0.8, RED, 1F);
                d.beam(splitAt, Sky.lerp(splitAt, target, mid), w * 0.36, HOT, 1F);
                for (int i = 0; i < 9; i++) {
                    int land = WarLayouts.sunBranchTick(impact, i);
                    // Each branch beam starts at impact-6 and reaches its point on that branch's
                    // own landing tick, the same tick onTick flashes it.
                    float go = ramp(t, impact - 6, land);
                    Vec3 tip = Sky.lerp(splitAt, branch(i), go);
                    d.beam(splitAt, tip, w * 0.42, RED, 1F);
                    d.beam(splitAt, tip, w * 0.17, HOT, 1F); // the hot core
                    if (go < 1) d.glow(tip, 22F * power, HOT, 1F); // the tip racing out
                }
                }
            }
        }

        // ground marks under each impact before it lands
        if (t < impact) {
            // Target and branch rings pulse on a shared phase until impact, then disappear.
            float pulse = 0.5F + 0.5F * (float) Math.sin(t * 0.5);
            double core = 30 * power;
            // A ring one unit wide at the impact radius, lifted 0.5 above the ground.
            d.disc(target.add(0, 0.5, 0), Draw.UP, core - 1.0, core, type.color, 0F, 0.25F + 0.40F * pulse);
            for (int i = 0; i < 9; i++) {
                double r = 20 * power;
                d.disc(branch(i).add(0, 0.5, 0), Draw.UP, r - 0.8, r, type.color, 0F, 0.20F + 0.30F * pulse);
            }
        }

        // impact at the target: fireballs, shockwaves, a pillar and spreading ground fire
        if (since >= 0) {
            double core = 30 * power;
            // Fireballs and shockwaves start 0, 4, 8 and 14 ticks apart, layering the blast.
            fireball(d, target.add(0, 4, 0), since, 80, core * 3.4, 0xFFF0D8);
            fireball(d, target.add(0, 4, 0), since - 4, 90, core * 2.9, FIRE);
            fireball(d, target.add(0, core * 1.8, 0), since - 14, 100, core * 2.4, RED);
            shockwave(d, target, since, 70, core * 12, 0xFFFFFF);
            shockwave(d, target, since - 8, 80, core * 9, FIRE);
            // pillar punching up through the crater
            d.tube(target, target.add(0, 340F * ramp(since, 0, 14), 0), core * 1.1, core * 0.5, 18,
                    FIRE, 0.6F * (1 - ramp(since, 14, 70)), 0F);
            // fire spreading across the ground with a bright edge
            float spread = smooth(ramp(since, 20, 90));
            float glow = 1 - ramp(t, type.endTick - 40, type.endTick);
            // Fire spreads to 130 * power over ticks 20..90 after impact, with a bright edge that
            // dims as it spreads.
            double fireR = 130 * power * spread;
            // Skips the discs until the radius exceeds one unit.
            if (fireR > 1) {
                d.disc(target.add(0, 0.6, 0), Draw.UP, 0, fireR, 0xFF3A08, 0.25F * glow, 0.10F * glow);
                d.disc(target.add(0, 0.7, 0), Draw.UP, fireR - 3F * power, fireR + 1.5 * power,
                        HOT, 0F, 0.80F * glow * (1 - spread * 0.6F));
            }
        }
        for (int i = 0; i < 9; i++) {
            float b = t - WarLayouts.sunBranchTick(impact, i);
            // Branches that have not landed yet are skipped.
            if (b < 0) continue;
            double r = 20 * power;
            // A smaller copy of the target's blast: 20 * power core, shorter lifetimes and a
            // 180-tall pillar.
            fireball(d, branch(i).add(0, 3, 0), b, 56, r * 3, 0xFFF0D8);
            fireball(d, branch(i).add(0, 3, 0), b - 3, 64, r * 2.5, FIRE);
            fireball(d, branch(i).add(0, r * 1.5, 0), b - 10, 70, r * 2, RED);
            shockwave(d, branch(i), b, 48, r * 8, 0xFFFFFF);
            shockwave(d, branch(i), b - 6, 54, r * 6.5, FIRE);
            d.tube(branch(i), branch(i).add(0, 180F * ramp(b, 0, 10), 0), r * 0.7, r * 0.3, 12,
                    FIRE, 0.6F * (1 - ramp(b, 10, 44)), 0F);
        }

        // Closes the additive block opened before the Sun glow, which holds every draw from there
        // on.
        d.end();
    }
}
