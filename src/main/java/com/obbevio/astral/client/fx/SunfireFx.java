package com.obbevio.astral.client.fx;

import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.SpaceFilm;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * SUNFIRE: a rotating ring of mirrors in orbit turns toward the sun, focuses
 * its light through a lens below the hub and fires a beam down at the planet.
 * In the world the target is marked by a thin pillar, then hit by a widening
 * beam with flame streaks and a shockwave.
 */
public class SunfireFx extends StrikeFx {

    /**
     * Ticks up to here are the rising camera shot; at this tick the cinematic film takes over from
     * the world view.
     */
    private static final int RISE_END = 30;
    /** end of the orbital film. */
    private static final int FILM_END = 128;
    /**
     * Tick at which the mirror ring fires; the charge-up starts 40 ticks earlier (sound) and 35
     * ticks earlier (glow).
     */
    private static final int FOCUS = 90;
    /** mirrors in the ring. */
    private static final int MIRRORS = 10;

    private final double r;
    private final int impact;
    private final Vec3 anchor;

    public SunfireFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.SUNFIRE, target, dir, seed, power, caster);
        // Strike radius scales linearly with power: power 1 gives 45 blocks, power 2 gives 90.
        this.r = 45.0 * power;
        this.impact = type.impactTick;
        this.anchor = SpaceFilm.anchor(target);
    }

    @Override
    protected void onTick(int a) {
        // The same white flash marks both cuts, into the film and back out, and only plays for
        // cinematic viewers.
        if (cinematic && (a == RISE_END || a == FILM_END)) FxManager.flash(1f, 0xFFF4D0, null);
        if (a == RISE_END) filmSound(SoundEvents.BEACON_ACTIVATE, 1.3f, 1f);
        if (a == RISE_END + 8) filmSound(SoundEvents.BEACON_POWER_SELECT, 0.7f, 1f);
        filmCharge(a, FOCUS - 40, FOCUS);
        if (a == FOCUS) {
            filmSound(SoundEvents.BLAZE_SHOOT, 0.5f, 1f);
            filmShot();
        }
        // One crackle every 8 ticks while the beam is shown in the film, from FOCUS+8 up to 120.
        if (a > FOCUS && a < FILM_END && a % 8 == 0) {
            filmSound(SoundEvents.FIRECHARGE_USE, 0.5f, 0.8f);
        }
        if (a == impact) {
            FxManager.flash(0.85f, 0xFFE9A8, target);
            FxManager.shake(2.0f, target);
        }
        // Aftershocks run every 6 ticks for 90 ticks after impact, at roughly a third of the
        // impact shake.
        if (a > impact && a < impact + 90 && a % 6 == 0) FxManager.shake(0.7f, target);
    }

    @Override
    public String caption(float t) {
        if (t < RISE_END) return "caption.astralordnance.locked";
        if (t < FOCUS) return "caption.astralordnance.aligning";
        if (t < impact) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < RISE_END) {
            float k = smooth(t / RISE_END);
            var eye = eye().add(dirH().scale(-10 * k)).add(0, 30 * k, 0);
            return CameraShot.look(eye, target, smooth(ramp(t, 0, 12)));
        }
        if (t < FILM_END) {
            float s = t - RISE_END;
            // The first 62 film ticks orbit the rig slowly, 0.012 rad per tick (about 0.74 rad in
            // total); after that a fixed shot looks down along the beam.
            if (s < 62) {
                double ang = 2.2 + s * 0.012;
                return CameraShot.look(anchor.add(Math.cos(ang) * 36, 13, Math.sin(ang) * 36),
                        anchor.add(0, -4, 0), 1f);
            }
            return CameraShot.look(anchor.add(22, 24, 13), anchor.add(0, -30, 0), 1f);
        }
        // The world camera backs off at least 90 blocks, or 2.4 times the radius when that is
        // larger, so a big strike stays in frame.
        var eye = clearOfGround(target.add(dirH().scale(-Math.max(90, r * 2.4))).add(0, 40, 0), 8);
        // Control fades out over the last 15 ticks before filmEnd().
        return CameraShot.look(eye, target.add(0, 12, 0), 1f - smooth(ramp(t, filmEnd() - 15, filmEnd())));
    }

    @Override
    public void render(Draw d, float t) {
        if (cinematic && t >= RISE_END && t < FILM_END) film(d, t);
        else world(d, t);
    }

    /** marker pillar before impact, then the widening beam with flame streaks and a shockwave. */
    private void world(Draw draw, float t) {
        int col = type.color;
        Vec3 top = target.add(0, 700, 0);
        draw.begin(Draw.Mode.ADD, true);
        if (t < impact) {
            // Pulse factor k oscillates between 0 and 1 with a period of about 12.6 ticks.
            float k = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            draw.tube(target, top, 0.3, 0.3, 6, col, 0.7f * k, 0.10f);
            draw.disc(target.add(0, 0.5, 0), Draw.UP, r - 0.8, r, col, 0f, 0.3f + 0.5f * k);
            float b = ramp(t, impact - 40, impact);
            if (b > 0) draw.glow(target.add(0, 320, 0), 50f + 90f * b, col, 0.55f * b);
        } else {
            float s = t - impact;
            // Beam intensity holds at 1 until 85 ticks after impact, then fades to 0 by 112.
            float g = 1f - ramp(s, 85f, 112f);
            if (g > 0f) {
                // The beam widens to the full radius over the first 80 ticks after impact; at s=39
                // it covers half of r.
                double reach = r * Math.min(1f, (s + 1f) / 80f);
                draw.tube(top, target, reach * 0.15, reach, 24, col, 0.5f * g, 0.22f * g);
                draw.tube(top, target, reach * 0.05, reach * 0.45, 16, 0xFFFFFF, 0.5f * g, 0.18f * g);
                draw.disc(target.add(0, 0.6, 0), Draw.UP, 0, reach, col, 0.35f * g, 0.15f * g);
                for (int i = 0; i < 24; i++) {
                    // Seeding on t/4 keeps each streak still for 4 ticks before it jumps, so
                    // streaks flicker without changing every frame.
                    Random rg = new Random(seed + i * 71L + (long) (t / 4f) * 389L);
                    double ang = rg.nextDouble() * Math.PI * 2;
                    // The square root spreads streak positions evenly over the disc's area instead
                    // of crowding them at the centre.
                    double dd = Math.sqrt(rg.nextDouble()) * reach;
                    double rx = target.x + Math.cos(ang) * dd, rz = target.z + Math.sin(ang) * dd;
                    Vec3 p = new Vec3(rx, ground(rx, rz, target.y), rz);
                    draw.tube(p, p.add(0, 25 + rg.nextDouble() * 30, 0), 0.35, 0.05, 4, 0xFFF2C0, 0.55f * g, 0f);
                }
            }
            shockwave(draw, target, s, 50f, r * 1.3, col);
        }
        draw.end();
    }

    /** position of ring mirror i at time t (rotating ring). */
    private Vec3 mirror(int i, float t) {
        // Each mirror is 36 degrees apart and the ring turns 0.004 rad per tick.
        double ang = Math.PI * 2 * i / MIRRORS + t * 0.004;
        return anchor.add(Math.cos(ang) * 14, 2, Math.sin(ang) * 14);
    }

    /** the orbital mirror rig: the ring aligns, charges the focus and fires down at the planet. */
    private void film(Draw d, float t) {
        int col = type.color;
        SpaceFilm.backdrop(d, seed, t);
        SpaceFilm.planet(d, anchor, t);
        Vec3 sun = SpaceFilm.SUN;
        Vec3 focus = anchor.add(0, -8, 0);
        float open = smooth(ramp(t, RISE_END + 8, FOCUS - 10));
        float charge = ramp(t, FOCUS - 35, FOCUS);
        boolean firing = t >= FOCUS;
        Vec3 x = new Vec3(1, 0, 0), y = new Vec3(0, 1, 0), z = new Vec3(0, 0, 1);
        d.begin(Draw.Mode.SOLID, true);
        Vec3 hubTip = anchor.add(0, 2, 0);
        // the central hub with its bands, dome and antenna.
        d.cyl(anchor.add(0, 0.6, 0), anchor.add(0, 3.4, 0), 1.6, 1.6, 0x8A93A6, sun);
        d.cyl(anchor.add(0, 1.2, 0), anchor.add(0, 1.5, 0), 1.85, 1.85, 0x3A4152, sun);
        d.cyl(anchor.add(0, 2.5, 0), anchor.add(0, 2.8, 0), 1.85, 1.85, 0x3A4152, sun);
        d.ball(anchor.add(0, 3.4, 0), 1.5, 0xC9A24A, sun, 0.25f);
        d.cyl(anchor.add(0, 4.6, 0), anchor.add(0, 6.6, 0), 0.09, 0.05, 0xB8C0D0, sun);
        // the shaft down to the focus lens.
        d.cyl(anchor.add(0, 0.6, 0), focus.add(0, 1.8, 0), 0.9, 0.55, 0x5C6475, sun);
        d.cyl(focus.add(0, 1.8, 0), focus.add(0, 1.1, 0), 1.3, 1.75, 0xC9A24A, sun);
        d.cyl(focus.add(0, 4.2, 0), focus.add(0, 4.5, 0), 1.0, 1.0, 0x2E3440, sun);
        Vec3 rim = null, first = null;
        for (int i = 0; i < MIRRORS; i++) {
            Vec3 m = mirror(i, t);
            // the mirror normal turns from the sun toward the sun/focus bisector as the ring aligns.
            Vec3 toFocus = focus.subtract(m).normalize();
            Vec3 aim = sun.add(toFocus).normalize();
            // open blends the normal from pointing at the sun (0) toward the bisector of the sun
            // and focus directions (1), so a reflection would head to the focus.
            Vec3 n = sun.add(aim.subtract(sun).scale(open)).normalize();
            // strut mount, pulled toward the hub and below the disc.
            Vec3 out = m.subtract(hubTip).normalize();
            Vec3 tip = m.add(out.scale(-1.2)).add(0, -1.4, 0);
            // mirror rim and reflective face.
            d.cyl(m.subtract(n.scale(0.22)), m, 2.95, 2.95, 0x3A4152, sun);
            d.cyl(m, m.add(n.scale(0.05)), 2.7, 2.7, 0xE8F0FF, sun);
            // cradle behind the mirror, its strut to the hub and the ring linking the mounts.
            d.cyl(m.subtract(n.scale(0.5)), m.subtract(n.scale(0.22)), 0.9, 1.6, 0x5C6475, sun);
            d.ball(tip, 0.5, 0x9AA3B5, sun, 0.25f);
            d.cyl(tip, m.subtract(n.scale(0.5)), 0.2, 0.2, 0x9AA3B5, sun);
            d.cyl(hubTip, tip, 0.16, 0.16, 0x6A7386, sun);
            // Each mount is linked to the one before it; the loop never links the last mount back
            // to the first.
            if (rim != null) d.cyl(rim, tip, 0.13, 0.13, 0x6A7386, sun);
            else first = tip;
            rim = tip;
        }
        // This closes the ring from the last mount back to the first; first stays null only when
        // MIRRORS is 0.
        if (first != null) d.cyl(rim, first, 0.13, 0.13, 0x6A7386, sun);
        d.end();
        d.begin(Draw.Mode.ADD, true);
        if (charge > 0) {
            for (int i = 0; i < MIRRORS; i++) {
                Vec3 m = mirror(i, t);
                // Incoming light is drawn from 70 units along the sun direction down to each
                // mirror.
                d.tube(m.add(sun.scale(70)), m, 2.4, 2.4, 20, col, 0f, 0.10f * charge);
                d.tube(m.add(sun.scale(70)), m, 1.2, 1.2, 16, col, 0f, 0.22f * charge);
                d.tube(m, focus, 2.2, 0.5, 20, col, 0.16f * charge, 0.30f * charge);
                d.tube(m, focus, 1.0, 0.25, 16, 0xFFF2C0, 0.4f * charge, 0.6f * charge);
                d.glow(m, 4.2, col, 0.35f * charge);
                d.glow(m, 2.2, 0xFFFFFF, 0.6f * charge);
            }
            d.glow(focus, 1.5 + 6f * charge, col, 0.9f * charge);
            d.glow(focus, 0.8 + 2.5 * charge, 0xFFFFFF, charge);
        }
        if (firing) {
            // the beam grows from the focus down to the planet surface.
            Vec3 end = SpaceFilm.surface(anchor);
            float out = ramp(t, FOCUS, FOCUS + 8);
            Vec3 near = focus;
            // The beam grows from the focus to the surface over 8 ticks.
            d.beam(near, near.add(end.subtract(near).scale(out)), 2.3, col, 1f);
            d.glow(end, 5 + (t - FOCUS) * 0.7, col, out);
        }
        d.end();
    }
}
