package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/** Time bomb strike: the device lands and explodes, the explosion is played back in reverse under
 *  a dome with a clock face, and once the dome collapses a second blast goes off. */
public class TimeBombFx extends StrikeFx {
    private static final int GLASS = 0x7AD7FF;
    private static final int HOT = 0xEAF8FF;
    private static final int GOLD = 0xFFD27A;
    private static final int[] EARTH = {0x8A5A3C, 0x7D7D7D, 0x5E9D34, 0x6A6A6A};

    /**
     * Instance initializers run after the super constructor, so type is already set here. The
     * phases are 50 ticks of explosion, 40 of rewind, 20 standing still, then the second blast.
     */
    private final int impact = type.impactTick;
    private final int rewind = impact + 50;
    private final int back = impact + 90;
    private final int blast = impact + 110;
    private final double r;
    private final Vec3 dh, side;
    private final Vec3 light;

    public TimeBombFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.TIME_BOMB, target, dir, seed, power, caster);
        // power 1 gives a radius of 30.
        this.r = 30 * power;
        this.dh = dirH();
        this.side = Layouts.side(dh);
        this.light = keyLight();
    }

    /** Falls from high above the target, speeding up toward impact. */
    private Vec3 device(float time) {
        float f = ramp(time, 0, impact);
        // The device starts 120 + 3 * power above the target and ends 3 * power above it at
        // impact. Squaring f makes the drop speed up: halfway through, only 30 of the 120 are
        // covered.
        return target.add(0, 3f * power + 120.0 * (1f - f * f), 0);
    }

    /** Explosion clock: runs forward from impact, then back to zero by {@code back}; -1 outside that span. */
    private float film(float time) {
        if (time < impact || time >= back) return -1;
        if (time < rewind) return time - impact;
        // The 50 must equal rewind - impact so the clock is continuous when the rewind starts. 50
        // ticks of footage play back in 40, so rewind + 20 gives 25.
        return 50 * (1 - (time - rewind) / (back - rewind));
    }

    @Override
    protected void onTick(int age) {
        // Each flash and shake fires only on its exact tick.
        if (age == impact) { FxManager.flash(0.8f, HOT, target); FxManager.shake(9, target); }
        if (age == rewind) FxManager.flash(0.35f, GLASS, target); // time turns back
        if (age == blast) { FxManager.flash(1f, HOT, target); FxManager.shake(12, target); }
    }

    @Override
    public String caption(float time) {
        if (time < impact) return "caption.astralordnance.inbound";
        if (time < rewind) return "caption.astralordnance.impact";
        if (time < back) return "caption.astralordnance.rewinding";
        if (time < blast) return "caption.astralordnance.time_stopped";
        return "caption.astralordnance.impact";
    }

    /** A fixed camera that follows the falling device down to the target. */
    @Override
    public CameraShot camera(float time) {
        if (time < 10f) return null;
        // The camera sits 78 back, 30 to the side and 26 up. The clock face below is turned along
        // the same horizontal offset, so change both together.
        Vec3 at = clearOfGround(target.add(dh.scale(-78)).add(side.scale(30)).add(0, 26, 0), 8);
        // From tick 16 to impact, the aim slides from the falling device to a point r * 0.4 above
        // the target.
        float track = smooth(ramp(time, 16f, impact));
        return CameraShot.look(at, Sky.lerp(device(time), target.add(0, r * 0.4, 0), track),
                filmBlend(time, 10f, 14f, 15f));
    }

    @Override
    public void render(Draw d, float time) {
        Vec3 bomb = device(time);
        float film = film(time);
        // The device shows while falling, and again in the still span from back to blast, after
        // the rewind has undone the explosion.
        boolean whole = time < impact || (time >= back && time < blast);
        // The dome appears 4 ticks before the rewind and reaches r * 1.15 by rewind + 4. It then
        // shrinks to a tenth of that over the last 8 ticks, so with power 1 it goes from 34.5 to
        // 3.45 before vanishing at blast.
        boolean dome = time >= rewind - 4 && time < blast;
        // the dome grows at the rewind and shrinks away just before the blast
        double domeR = r * 1.15 * smooth(ramp(time, rewind - 4, rewind + 4))
                * (1 - 0.9 * smooth(ramp(time, blast - 8, blast)));

        // ---- the device: a dark box with two bands ----
        d.begin(Draw.Mode.SOLID, true);
        if (whole) {
            // The device spins only while falling and sits square afterwards.
            double spin = time < impact ? time * 0.25 : 0;
            double half = 2.2 * power;
            // wob and wob2 are perpendicular horizontal unit vectors, so the box turns about the
            // vertical without tilting.
            Vec3 wob = new Vec3(Math.cos(spin), 0, Math.sin(spin));
            Vec3 wob2 = new Vec3(-Math.sin(spin), 0, Math.cos(spin));
            d.box(bomb, wob.scale(half), Draw.UP.scale(half * 1.3), wob2.scale(half), 0x1C2230, light);
            d.box(bomb.add(0, half * 0.7, 0), wob.scale(half * 1.08), Draw.UP.scale(half * 0.14),
                    wob2.scale(half * 1.08), 0xC8A050, light);
            d.box(bomb.add(0, -half * 0.7, 0), wob.scale(half * 1.08), Draw.UP.scale(half * 0.14),
                    wob2.scale(half * 1.08), 0xC8A050, light);
        }
        // debris follows the explosion clock, so it flies out and then runs back in
        if (film >= 0)
            Sky.rubble(d, target, film, 70, 80, 120f * power, 1.4 * power, earth(), light, seed);
        Sky.rubble(d, target, time - blast, 60f, 80, 130f * power, 1.5 * power, earth(), light, seed + 1);
        d.end();
        // The shadow grows in size and opacity over the last 40 ticks of the fall.
        if (time < impact)
            d.shadow(target, 4 * power * ramp(time, impact - 40, impact), 0.4f * ramp(time, impact - 40, impact));

        d.begin(Draw.Mode.ADD, true);
        if (whole)
            d.glow(bomb, 5f * power, GLASS, 0.6f);
        if (time < impact) {
            Sky.trail(d, bomb, Draw.UP, 2f * power, 34f * power, GLASS, ramp(time, 4, 20));
            // pulse spans 0..1 with a period of about 12.6 ticks.
            float pulse = 0.5f + 0.5f * (float) Math.sin(time * 0.5);
            d.disc(target.add(0, 0.5, 0), Draw.UP, r - 1, r, GLASS, 0, 0.25f + 0.35f * pulse);
        }
        // the impact explosion, driven by the same clock
        if (film >= 0) {
            fireball(d, target.add(0, 4, 0), film, 46, r * 1.3, HOT);
            // The later layers start 4 and 6 ticks behind but read the same clock, so the rewind
            // pulls them back too.
            fireball(d, target.add(0, 4, 0), film - 4, 50, r, 0xFFB45A);
            shockwave(d, target, film, 44, r * 4.0, 0xFFFFFF);
            shockwave(d, target, film - 6, 50, r * 3.2, 0xFFB45A);
        }

        // ---- the dome with its clock face ----
        if (dome) {
            d.sphere(target, domeR, GLASS, 0.11f);
            d.sphere(target, domeR * 0.985, HOT, 0.04f);
            d.disc(target.add(0, 0.6, 0), Draw.UP, Math.max(0, domeR - 1), domeR, HOT, 0, 0.7f); // ground seal
            // clock face inside the dome, turned toward the camera
            Vec3 n = dh.scale(-78).add(side.scale(30)).normalize();
            Vec3 x = Draw.UP.cross(n);
            // The face's radius and height scale with domeR, so the clock shrinks with the dome.
            double cr = domeR * 0.42;
            Vec3 c = target.add(0, domeR * 0.55, 0);
            Sky.arc(d, c, x, Draw.UP, cr * 0.95, cr, 0, Math.PI * 2, GOLD, 0.9f);
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI / 6;
                Vec3 out = x.scale(Math.sin(a)).add(Draw.UP.scale(Math.cos(a)));
                // Every third mark (12, 3, 6 and 9) starts further in, at 0.74 instead of 0.82.
                d.tube(c.add(out.scale(cr * (i % 3 == 0 ? 0.74 : 0.82))), c.add(out.scale(cr * 0.92)),
                        0.3 * power, 0.3 * power, 4, GOLD, 0.9f, 0.9f);
            }
            // the hands spin back during the rewind, then tick forward one hour every 6 ticks
            double hand = time < back ? Math.PI * 8 * (1 - smooth(ramp(time, rewind, back)))
                    : Math.floor((time - back) / 6f) * Math.PI / 6;
            // The long hand winds back four full turns (8π) during the rewind. After back it steps
            // π/6 every 6 ticks, reaching 3 steps before the dome goes at blast.
            Vec3 hv = x.scale(Math.sin(hand)).add(Draw.UP.scale(Math.cos(hand)));
            // The + 2 sets the short hand 2 rad ahead of the long one.
            double h2 = hand / 12 + 2;                // the short hand turns a twelfth as fast
            Vec3 mv = x.scale(Math.sin(h2)).add(Draw.UP.scale(Math.cos(h2)));
            d.tube(c, c.add(hv.scale(cr * 0.8)), 0.5 * power, 0.2 * power, 5, HOT, 1, 1);
            d.tube(c, c.add(mv.scale(cr * 0.5)), 0.6 * power, 0.3 * power, 5, GOLD, 1, 1);
            d.glow(c, 1.6 * power, HOT, 1);

            // rings contracting toward the centre while rewinding
            if (time < back) for (int i = 0; i < 3; i++) {
                // The rings make four sweeps over the rewind, three rings a third apart. Each ring
                // closes in from the dome's edge and brightens as phase nears 1.
                float phase = (ramp(time, rewind, back) * 4f + i / 3f) % 1;
                d.disc(target.add(0, 0.7, 0), Draw.UP, Math.max(0, domeR * (1 - phase) - 1.2),
                        domeR * (1 - phase), GLASS, 0, 0.6f * phase);
                d.sphere(target, domeR * (1 - phase), GLASS, 0.05f * phase);
            }
        }

        // ---- the second blast once the dome has collapsed ----
        float t = time - blast;
        if (t >= 0) {
            fireball(d, target.add(0, 4, 0), t, 44, r * 1.5, HOT);
            fireball(d, target.add(0, 4, 0), t - 4, 50, r * 1.2, GLASS);
            shockwave(d, target, t, 44, r * 5.0, 0xFFFFFF);
            shockwave(d, target, t - 6, 50, r * 4.2, GLASS);
            shockwave(d, target, t - 12, 56, r * 3.6, GOLD);
            // The column shoots up to 110 over 6 ticks, then fades out between ticks 6 and 34
            // after the blast.
            d.tube(target, target.add(0, 110 * ramp(t, 0, 6), 0), 5f * power, 2f * power, 16, HOT,
                    0.8f * (1 - ramp(t, 6, 34)), 0);
        }
        d.end();
    }
}
