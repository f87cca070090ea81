/*
 * Drives and draws a timed strike effect. A rift opens above the target and 44 pieces of debris
 * each fall for 26 ticks, from a seeded point in the rift to a ground impact point. At tick 262 a
 * large eruption goes off over the target, and a burning front spreads outward from it. onTick
 * sets off flashes and shakes at the same per-slot launch ticks that render uses to place the
 * debris. hit() caches each landing point, and mouth() rebuilds the same start point on every
 * call, so fall(), the trails and the blasts agree from frame to frame.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.world.phys.Vec3;

/** Hellgate: a rift opens above the target and drops burning nether debris onto scattered impact
 *  points, then erupts over the target and spreads a burning front across the ground. */
public class HellgateFx extends StrikeFx {
    private static final Vec3 DOWN = new Vec3(0, -1, 0);
    private static final Vec3 LIGHT = new Vec3(0.2, -0.9, 0.3).normalize();

    /**
     * One cached landing point per debris slot, null until first asked for; after that the ground
     * lookup is not repeated for that slot.
     */
    private final Vec3[] hits = new Vec3[44];
    private final Vec3 portal;

    public HellgateFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.HELLGATE, target, dir, seed, power, caster);
        portal = Layouts.hellPortal(target);
    }

    private Vec3 hit(int slot) {
        if (hits[slot] == null) {
            Vec3 t = Layouts.hellImpact(target, seed, slot, power);
            // Keeps the layout's x and z but replaces the height with the ground height there.
            hits[slot] = new Vec3(t.x, ground(t.x, t.z, target.y), t.z);
        }
        return hits[slot];
    }

    /** A point inside the rift, where the debris starts its fall. */
    private Vec3 mouth(int slot) {
        // A fresh Random seeded from the strike seed and the slot gives each slot its own fixed
        // start point, identical on every frame.
        Random rnd = new Random(seed * 53 + slot * 7907L);
        double angle = rnd.nextDouble() * Math.PI * 2;
        // Taking the square root spreads points evenly over the disc's area instead of bunching
        // them at the centre; a draw of 0.25 gives radius 8 of 16.
        double radius = Math.sqrt(rnd.nextDouble()) * 16;
        return portal.add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
    }

    @Override protected void onTick(int age) {
        // A faint red wash on every tick from 21 to 281, while the rift is open.
        if (age > 20 && age < 282) FxManager.flash(0.16f, 0xFF2010, target);

        for (int slot = 0; slot < 44; slot++) {
            int launch = Layouts.hellLaunchTick(slot);
            // Resolving the point at launch means it is already cached before the landing shake
            // and the render need it.
            if (age == launch) hit(slot);
            // Launch plus 26 is when the render's fall progress reaches 1, so this shake lands
            // with the debris.
            if (age == launch + 26) FxManager.shake(1.2f, hit(slot));
        }
        if (age == 262) {
            FxManager.flash(1f, 0xFFB080, target);
            FxManager.shake(6f, target);
        }
    }

    @Override public String caption(float time) {
        if (time < 60) return "caption.astralordnance.rift_opening";
        if (time < 262) return "caption.astralordnance.firing";
        return time < 302 ? "caption.astralordnance.impact" : "caption.astralordnance.gone";
    }

    @Override public CameraShot camera(float time) {
        if (time < 12) return null;
        // drift runs from 0 to 1 over ticks 272–352, so the camera pulls back, out and up after
        // the eruption. For example, the distance behind the target grows from 105 to 235 times k.
        float shot = filmBlend(time, 12, 14, 15);
        float drift = smooth(ramp(time, 272, 352));
        // Powers below 1 are treated as 1, so the camera never comes closer than its base offsets.
        double k = Math.max(1, power);
        Vec3 at = clearOfGround(target.add(dirH().scale(-(105 + 130 * drift) * k))
                .add(Layouts.side(dirH()).scale((30 + 50 * drift) * k))
                .add(0, (44 + 106 * drift) * k, 0), 8);
        return CameraShot.look(at, target.add(0, 38 * (1 - drift), 0), shot);
    }

    /** How far the burning line has spread. */
    private double front(float since) {
        if (since < 0) return 0;
        // The square root makes the front spread fast, then slow down until it stops at 120*power
        // at 120 ticks. At 30 ticks it is at sqrt(0.25), which is half that radius.
        return 120 * power * Math.sqrt(Math.min(1, since / 120f));
    }

    @Override public void render(Draw d, float time) {
        int c = type.color;
        float since = time - 262;
        // The red sky fades in over 30 ticks after the eruption and fades out over the effect's
        // last 60 ticks.
        float hell = smooth(ramp(since, 0, 30)) * (1 - smooth(ramp(time, type.endTick - 60, type.endTick)));
        Toon.sky(d, 0x6A0C08, hell * 0.4f);

        // The rift grows over ticks 0–50 and collapses over 267–292, just after the eruption.
        float open = smooth(ramp(time, 0, 50)) * (1 - smooth(ramp(time, 267, 292)));
        d.portal(portal, DOWN, 30 * open, time, c);

        d.begin(Draw.Mode.SOLID, true);
        // Debris exists only while it falls.
        for (int i = 0; i < 44; i++) {
            // Fall progress from 0 to 1 over the 26 ticks after this slot's launch.
            float k = (time - Layouts.hellLaunchTick(i)) / 26f;
            if (k < 0 || k >= 1) continue;
            Vec3 at = fall(i, k);
            BlockDebris.tumble(blocks(BlockDebris.Kind.NETHER), i, at.x, at.y, at.z,
                    Math.max(0.3, Math.min(1.5, Layouts.hellSize(seed, i) * 0.45 * power)),
                    time * 0.2, LIGHT);
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);
        // The open rift: a glowing funnel down to the target and a ring around the strike area.
        if (open > 0) {
            float flicker = 0.5f + 0.5f * (float) Math.sin(time * 0.3);
            d.tube(portal, new Vec3(portal.x, target.y, portal.z), 26 * open, 46 * open, 28, c, 0.16f * open, 0.03f);
            d.glow(portal.add(0, -2, 0), 55 * open, c, 0.35f + 0.2f * flicker);
            double area = 46 * power + 4;
            if (time < 262) d.disc(target.add(0, 0.5, 0), Draw.UP,
                    area - 1, area, c, 0f, 0.3f + 0.4f * flicker);
        }

        // Each piece of debris: a burning trail while it falls, then a blast where it lands.
        for (int i = 0; i < 44; i++) {
            int launch = Layouts.hellLaunchTick(i);
            float k = (time - launch) / 26f;
            if (k < 0) continue;
            double size = Layouts.hellSize(seed, i) * power;
            if (k < 1) {
                Vec3 base = mouth(i);
                Vec3 tip = fall(i, k);
                Vec3 dir = base.subtract(tip);
                double len = Math.min(26, dir.length());
                // Early in the fall the tip is still almost at the mouth, too close to give the
                // trail a usable direction.
                if (len < 0.5) continue;
                Vec3 unit = dir.normalize();
                // The trail points back toward the mouth and is never longer than 26 blocks.
                Vec3 behind = tip.add(unit.scale(len));
                d.sphere(tip, size * 0.6, 0xFF6A1E, 0.5f);
                d.glow(tip, size * 1.8, 0xFF8A3C, 0.8f);
                d.tube(tip, behind, size * 0.55, 0.05, 14, c, 0.6f, 0);
                d.tube(tip, tip.add(unit.scale(len * 0.5)), size * 0.3, 0.03, 10, 0xFFE2A0, 0.8f, 0);
            } else {
                // Ticks since this piece landed, shared by its blast, shockwave and fire column.
                float t = time - launch - 26;
                fireball(d, hit(i), t, 18, size * 2.4, 0xFF6A1E);
                shockwave(d, hit(i), t, 18, size * 4, c);
                // The burning column on each landing point fades between 20 and 80 ticks after
                // impact.
                float burn = 1 - ramp(t, 20, 80);
                if (burn > 0) d.tube(hit(i), hit(i).add(0, 10 + size * 2, 0),
                        size * 0.9, 0.2, 10, 0xFF8A3C, 0.35f * burn, 0);
            }
        }

        if (time >= 262) {
            float t = time - 262;
            double big = 16 * power;
            // The bright shaft from rift to target fades over the first 25 ticks of the eruption.
            float rift = 0.6f * (1 - ramp(t, 0, 25));
            if (rift > 0) d.tube(portal, target, 9, 14, 24, 0xFFB070, rift, rift);
            fireball(d, target, t, 40, big * 2.4, c);
            fireball(d, target, t, 26, big * 1.3, 0xFFFFFF);
            shockwave(d, target, t, 50, big * 8, c);
            shockwave(d, target, t - 10, 50, big * 6.5, 0xFFFFFF);
        }

        // The nether ground is drawn twice: its glowing half here in the additive pass, and its
        // dark half in the alpha pass below.
        renderNether(d, time, since, true);
        d.end();
        // Before the eruption there is no scorch or smoke, so the alpha pass is skipped.
        if (since > 0) {
            d.begin(Draw.Mode.ALPHA, true);
            renderNether(d, time, since, false);
            Ruin.smoke(d, target, since - 10, type.endTick - 262,
                    120.0 * power * 0.6, 20 * power, 200 * power, seed + 77);
            d.end();
        }
    }

    /** The spreading nether ground: the glowing front and embers in the additive pass, the dark
     *  scorched ground and smoke specks in the alpha pass. */
    private void renderNether(Draw d, float time, float since, boolean glow) {
        if (since < 0) return;
        double f = front(since);
        double reach = 120 * power;
        Vec3 g = target;

        if (glow) {
            // The burning line: dark crust over an orange core.
            float edge = 1 - ramp(since, 120, 150);
            if (edge > 0.01f) {
                d.disc(g.add(0, 0.5, 0), Draw.UP, f * 0.94, f, 0xD0182C, 0f, 0.7f * edge);
                d.disc(g.add(0, 0.5, 0), Draw.UP, f, f * 1.02, 0xFF5A30, 0.8f * edge, 0f);
            }
            Ruin.fires(d, g, since - 6, type.endTick - 262, 8 * power,
                    Math.max(10, f * 0.95), 7 * power, seed + 64);
        } else {
            // What is already behind the front: scorched ground.
            float a = 0.22f * (1 - smooth(ramp(time, 412, type.endTick)));
            if (a > 0.01f) d.disc(g.add(0, 0.25, 0), Draw.UP, 0, f, 0x7A1008, a, a * 0.6f);
        }

        // Embers and smoke specks appear only from 10 ticks after the eruption, fading in up to 50
        // ticks.
        if (since < 10) return;
        float a = smooth(ramp(since, 10, 50)) * (1 - smooth(ramp(time, type.endTick - 40, type.endTick)));
        if (a < 0.01f) return;
        int n = Quality.count(glow ? 80 : 100);
        double k = Quality.pieceScale();
        for (int i = 0; i < n; i++) {
            // Fractional parts of index multiples give fixed, spread-out values for each speck
            // without a Random. The offset differs per pass so that embers and smoke do not line
            // up.
            double h1 = frac(i * 0.6180339 + (glow ? 0.31 : 0.77));
            double h2 = frac(i * 0.4142135 + 0.17);
            double h3 = frac(i * 0.7320508 + 0.50);
            // Specks stay inside the area the front has already covered.
            double rr = Math.sqrt(h1) * Math.min(f, reach);
            double ang = h2 * Math.PI * 2;
            // u cycles from 0 to 1 as the speck rises; smoke runs backward. The double modulo
            // keeps negative values in range: -0.3 % 1 is -0.3, and adding 1 gives 0.7.
            double u = (((time * (glow ? 0.9 : -0.6)) / 70d + h3) % 1 + 1) % 1;
            double x = g.x + Math.cos(ang) * rr + Math.sin(time * 0.03 + i) * 4;
            double z = g.z + Math.sin(ang) * rr + Math.cos(time * 0.025 + i) * 4;
            double y = g.y + 2 + u * 45;
            // The sine makes each speck fade in at the bottom of its rise and out at the top.
            float al = a * (float) Math.sin(Math.PI * u);
            if (glow) Ruin.soft(d, x, y, z, 0.6 * power * k, i % 3 == 0 ? 0xFF5A30 : 0xFFA040, 0.9f * al, 5);
            else Ruin.soft(d, x, y, z, 0.9 * power * k, 0x2A2224, 0.7f * al, 5);
        }
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }

    /** Position along the fall; it accelerates toward the impact point. */
    private Vec3 fall(int slot, float k) {
        Vec3 base = mouth(slot);
        // The factor k*(0.5+0.5k) is 0 at k=0, 0.375 at k=0.5 and 1 at k=1. The speed rises from
        // half of the average to 1.5 times it.
        return base.add(hit(slot).subtract(base).scale(k * (0.5 + 0.5 * k)));
    }
}
