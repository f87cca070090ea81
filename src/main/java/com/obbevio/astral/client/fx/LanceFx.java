package com.obbevio.astral.client.fx;

import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.SpaceFilm;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/** Orbital lance: a space cut of the firing ship, then the beam striking the world. */
public class LanceFx extends StrikeFx {

    /**
     * RISE_END closes the pull-back shot, FIRE is the tick the ship's beam leaves the muzzle, and
     * FILM_END ends the space cut; each must be larger than the one before it, or the caption and
     * camera ranges overlap.
     */
    private static final int RISE_END = 30, FIRE = 100, FILM_END = 132;

    private final double r;
    private final int impact;
    private final Vec3 anchor;

    public LanceFx(Vec3 target, Vec3 dir, long seed, float s, boolean cine) {
        super(WeaponType.ORBITAL_LANCE, target, dir, seed, s, cine);
        // The beam radius scales with s, so s = 1 gives 14 blocks and s = 2 gives 28; the rings,
        // the fireball and the camera distance all follow from it.
        this.r = 14.0 * s;
        this.impact = type.impactTick;
        // The space scene is placed around this anchor, so the ship, the planet and the camera
        // orbit all share one fixed point for the whole effect.
        this.anchor = SpaceFilm.anchor(target);
    }

    @Override
    protected void onTick(int tick) {
        // The white flashes hide both cuts into and out of the space scene, so they are shown only
        // when the cinematic is playing.
        if (cinematic && (tick == RISE_END || tick == FILM_END)) FxManager.flash(1f, 0xFFFFFF, null);
        if (tick == RISE_END) filmSound(SoundEvents.BEACON_ACTIVATE, 0.6f, 1.0f);
        filmCharge(tick, 40, FIRE);
        if (tick == FIRE) filmShot();
        if (tick == impact) {
            FxManager.flash(1f, 0xDFF6FF, target);
            FxManager.shake(3.5f, target);
        }
        // Small aftershocks come every fourth tick for the 59 ticks after impact, which matches
        // the time the beam takes to fade.
        if (tick > impact && tick < impact + 60 && tick % 4 == 0) FxManager.shake(1.3f, target);
    }

    @Override
    public String caption(float tick) {
        if (tick < RISE_END) return "caption.astralordnance.locked";
        if (tick < FIRE) return "caption.astralordnance.charging";
        // If impact is not after FIRE, the firing caption never appears and the text goes straight
        // from charging to impact.
        if (tick < impact) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float tick) {
        if (tick < RISE_END) {
            // pull back and up from the player's eye, keeping the target in view
            float t = smooth(tick / (float) RISE_END);
            // At t = 1 the eye has moved 10 blocks back along the horizontal aim and 30 blocks up.
            Vec3 from = eye().add(dirH().scale(-10 * t)).add(0, 30 * t, 0);
            // The blend ramps in over the first 12 ticks so the camera does not snap away from the
            // player's view.
            return CameraShot.look(from, target, smooth(ramp(tick, 0, 12)));
        }
        if (tick < FILM_END) {
            float t = tick - RISE_END;
            // The orbit lasts 50 ticks; after that the camera holds a fixed angle looking down the
            // barrel toward the planet.
            if (t < 50) {
                // A slow climbing orbit around the ship.
                double a = 0.5 + t * 0.014;
                return CameraShot.look(anchor.add(Math.cos(a) * 24, 7 + t * 0.05, Math.sin(a) * 24),
                        anchor.add(0, -3, 0), 1f);
            }
            return CameraShot.look(anchor.add(11, 16 - (t - 50) * 0.05, 8), anchor.add(0, -26, 0), 1f);
        }
        // Back in the world: behind and above the column, looking at its base.
        Vec3 at = target.add(dirH().scale(-Math.max(70, r * 5))).add(0, 30, 0);
        return CameraShot.look(clearOfGround(at, 8), target.add(0, 25, 0),
                1 - smooth(ramp(tick, filmEnd() - 15, filmEnd())));
    }

    @Override
    public void render(Draw d, float tick) {
        // When the cinematic is off, the world scene is drawn during the film ticks as well, so
        // the targeting column stays visible.
        if (cinematic && tick >= RISE_END && tick < FILM_END) film(d, tick);
        else world(d, tick);
    }

    private void world(Draw d, float tick) {
        int color = type.color;
        Vec3 sky = target.add(0, 900, 0);
        d.begin(Draw.Mode.ADD, true);
        if (tick < impact) {
            float u = 0.6f + 0.4f * (float) Math.sin(tick * 0.6);
            // The targeting column and marker.
            d.tube(target, sky, 0.25, 0.25, 6, 0xFF3030, u, u * 0.2f);
            d.glow(target.add(0, 1, 0), 3.0, 0xFF3030, u);
            d.disc(target.add(0, 0.4, 0), Draw.UP, r - 0.6, r, 0xFF3030, 0.1f, 0.8f * u);
            // A ring closing in on the target
            float w = (tick % 30) / 30f;
            d.disc(target.add(0, 0.5, 0), Draw.UP, r * (3 - 2 * w) - 0.5, r * (3 - 2 * w), color,
                    0f, w * 0.8f);
            // The beam falling
            float drop = ramp(tick, impact - 8, impact);
            if (drop > 0) {
                Vec3 blade = sky.add(0, -900 * drop, 0);
                d.beam(sky, blade, r * 0.9, color, 1f);
                d.glow(blade, r * 2.0, 0xFFFFFF, 1f);
            }
        } else {
            float hit = tick - impact;
            // The beam is at full width from the first frame and fades out later.
            float life = 1 - ramp(hit, 60, 95);
            if (life > 0f) {
                double breathe = r * (0.92 + 0.08 * Math.sin(tick * 1.7)) * life;
                // With no level loaded, the beam is drawn 100 blocks below the target instead of
                // reaching the bottom of the world.
                double floor = mc.level != null ? mc.level.getMinY() : target.y - 100;
                d.beam(sky, new Vec3(target.x, floor, target.z), breathe, color, 1f);
                d.glow(target, r * 3.2 * life, color, 0.6f);
                for (int i = 0; i < 4; i++) {
                    double a = tick * 0.5 + i * Math.PI / 2;
                    d.bolt(target.add(Math.cos(a) * breathe * 1.1, 0, Math.sin(a) * breathe * 1.1),
                            target.add(Math.cos(a + 1.2) * breathe * 1.3, 130, Math.sin(a + 1.2) * breathe * 1.3),
                            10, 2.2, 0.28, color, 0.85f * life,
                            seed + (long) (tick / 2) * 31 + i);
                }
            }
            // Three shockwave rings
            shockwave(d, target, hit, 40, r * 7, color);
            // The later rings start 8 and 18 ticks after impact because a negative age keeps each
            // one hidden until then.
            shockwave(d, target, hit - 8, 40, r * 6, 0xFFFFFF);
            shockwave(d, target, hit - 18, 45, r * 8, color);
            // The fireball at the impact point.
            fireball(d, target, hit, 30, r * 2.6, color);
        }
        d.end();
    }

    /** The space shot: the ship charging and firing at the planet below. */
    private void film(Draw d, float tick) {
        float ft = tick - RISE_END;
        int color = type.color;
        SpaceFilm.backdrop(d, seed, tick);
        SpaceFilm.planet(d, anchor, tick);

        float charge = ramp(tick, 45, FIRE);
        boolean firing = tick >= FIRE;
        Vec3 muzzle = anchor.add(0, -12.7, 0);
        Vec3 s = SpaceFilm.SUN;
        Vec3 xAxis = new Vec3(1.0, 0.0, 0.0);
        Vec3 yAxis = new Vec3(0.0, 1.0, 0.0);
        Vec3 zAxis = new Vec3(0.0, 0.0, 1.0);

        // ---------------- The ship ----
        d.begin(Draw.Mode.SOLID, true);
        // The hull: a column with two bands.
        d.cyl(anchor.add(0, -2.2, 0), anchor.add(0, 2.2, 0), 1.7, 1.7, 0x8A93A6, s);
        d.cyl(anchor.add(0, 1.4, 0), anchor.add(0, 1.8, 0), 1.9, 1.9, 0x3A4152, s);
        d.cyl(anchor.add(0, -1.8, 0), anchor.add(0, -1.4, 0), 1.9, 1.9, 0x3A4152, s);
        // The dome on top of the hull
        d.ball(anchor.add(0, 2.2, 0), 1.45, 0x6A7386, s, 0.25f);
        // The mast and antenna
        d.cyl(anchor.add(0, 3.3, 0), anchor.add(0, 5.6, 0), 0.10, 0.06, 0xB8C0D0, s);
        d.cyl(anchor.add(0, 4.5, 0), anchor.add(0, 4.7, 0), 0.9, 0.20, 0xD8DCE6, s);
        // The gun barrel descending from the hull
        d.cyl(anchor.add(0, -2.2, 0), anchor.add(0, -3.2, 0), 1.3, 0.75, 0x6A7386, s);
        d.cyl(anchor.add(0, -3.2, 0), anchor.add(0, -12.2, 0), 0.6, 0.5, 0x5C6475, s);
        // Rings along the barrel
        for (int i = 0; i < 6; i++) {
            double y = -4 - i * 1.5;
            d.cyl(anchor.add(0, y + 0.18, 0), anchor.add(0, y - 0.18, 0),
                    1.05 - i * 0.06, 1.05 - i * 0.06, 0x2E3440, s);
        }
        d.cyl(anchor.add(0, -12.2, 0), anchor.add(0, -12.6, 0), 0.8, 0.95, 0x9AA3B5, s);
        // The solar wings: a strut, a frame and a grid of panels on each side.
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            d.cyl(anchor.add(sgn * 1.6, 0.5, 0), anchor.add(sgn * 3.3, 0.5, 0), 0.14, 0.14, 0x9AA3B5, s);
            d.box(anchor.add(sgn * 7.3, 0.5, 0), xAxis.scale(4.1), yAxis.scale(0.05), zAxis.scale(2.0),
                    0x9AA3B5, s);
            for (int i = 0; i < 6; i++) for (int j = 0; j < 3; j++) {
                double x = 3.95 + i * 1.34, z = -1.3 + j * 1.3;
                d.box(anchor.add(sgn * x, 0.5, z), xAxis.scale(0.6), yAxis.scale(0.08),
                        zAxis.scale(0.58), (i + j) % 2 == 0 ? 0x2447A8 : 0x1E3C92, s);
            }
        }
        d.end();

        // ---------------- Lights, charge, the shot -----------------------------------------
        d.begin(Draw.Mode.ADD, true);
        // Three rings on the barrel lighting up one after another as it charges
        for (int i = 0; i < 3; i++) {
            // Ring i lights while charge goes from i/3 to (i+1)/3, so the three rings light in
            // turn from the top of the barrel down.
            float lit = clamp01(charge * 3 - i);
            d.disc(anchor.add(0, -4 - i * 3, 0), Draw.UP, 1.0, 1.25, color, 0.9f * lit, 0f);
            d.glow(anchor.add(0, -4 - i * 3, 0), 2.2, color, 0.55f * lit);
        }
        if (charge > 0) {
            // The glowing muzzle
            d.glow(muzzle, 1 + 5 * charge, color, 0.9f * charge);
            d.glow(muzzle, 0.6 + 2 * charge, 0xFFFFFF, charge);
            // Arcs running down to the muzzle while charging
            if (charge > 0.3f && !firing) for (int i = 0; i < 3; i++) {
                double a = ft * 0.4 + i * 2.1;
                d.bolt(anchor.add(Math.cos(a) * 1.2, -2.5, Math.sin(a) * 1.2), muzzle,
                        7, 0.5, 0.06, color, charge, seed + (long) (tick / 2) * 17 + i);
            }
        }
        if (firing) {
            // The beam extending from the muzzle to the surface, and the glow where it hits.
            Vec3 hit = SpaceFilm.surface(anchor);
            // The beam reaches the planet surface 6 ticks after FIRE.
            float travel = ramp(tick, FIRE, FIRE + 6);
            d.beam(muzzle, muzzle.add(hit.subtract(muzzle).scale(travel)), 1.7, color, 1f);
            d.glow(hit, 4.0 + (tick - FIRE) * 0.9, color, travel);
            d.glow(hit, 2.0 + (tick - FIRE) * 0.4, 0xFFFFFF, travel);
        }
        d.end();
    }
}
