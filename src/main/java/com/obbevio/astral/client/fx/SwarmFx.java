package com.obbevio.astral.client.fx;

import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.StrikeFx;

import net.minecraft.world.phys.Vec3;

/**
 * Grey Swarm strike effect: a cloud of motes descends onto the target, orbits
 * there as a sphere, then lifts away and fades.
 * <p>
 * Every mote is drawn from a closed-form position (see {@link #mote}), so a
 * viewer arriving mid-effect sees the cloud exactly where it would have been.
 */
public class SwarmFx extends StrikeFx {

    /**
     * 1100 motes; every sixth (indices 0, 6, ..., 1098) is drawn glowing, 184 in all, and the
     * other 916 dark.
     */
    private static final int MOTES = 1100;

    /** The tick the swarm reaches the ground. */
    private final int implosion;

    public SwarmFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.GREY_SWARM, target, dir, seed, power, caster);
        this.implosion = type.impactTick;
    }

    @Override
    public String caption(float t) {
        if (t < implosion) return "caption.astralordnance.arriving";
        if (t < implosion + 200) return "caption.astralordnance.feeding";
        return "caption.astralordnance.gone";
    }

    @Override
    public CameraShot camera(float t) {
        if (t < 10) return null;
        Vec3 h = dirH();
        Vec3 pos = clearOfGround(target.add(h.scale(-76)).add(Layouts.side(h).scale(32)).add(0, 30, 0), 8);
        return CameraShot.look(pos, target.add(0, 6, 0), filmBlend(t, 10, 14, 15));
    }

    @Override
    public void render(Draw d, float t) {
        int c = type.color;
        int epilogue = implosion + 200;
        // Fades in from tick 4 to impact and out over the 40 ticks after the feeding phase, so the
        // product is zero before tick 4 and after epilogue + 40.
        float gate = smooth(ramp(t, 4, implosion)) * (1 - smooth(ramp(t, epilogue, epilogue + 40)));
        if (gate < 0.01f) return; // nothing visible yet, or any more

        // Small while descending, then the radius Layouts gives for the orbit phase.
        double radius = t < implosion ? 5.0f * power : Layouts.swarmRadius(t, power);

        // Descends onto the target, then rises away once the feeding phase ends.
        double lift = t > epilogue ? (t - epilogue) * 0.9 : 0.0;
        // Starts 14 blocks up, reaches the target at impact, then only the lift after the epilogue
        // moves it.
        Vec3 centre = target.add(0,
                (t < implosion ? 14.0f * (1 - ramp(t, 10, implosion)) : 0) + lift, 0);

        // Billboard basis facing the camera.
        Vec3 toCam = d.cam.subtract(centre);
        // Falls back to UP when the camera sits on the centre, because normalizing a near-zero
        // vector gives no usable direction.
        Vec3 view = toCam.lengthSqr() < 1.0e-6 ? Draw.UP : toCam.normalize();
        Vec3[] uv = Draw.basis(view);

        d.begin(Draw.Mode.ALPHA, true);
        d.sphere(centre, radius, 0x50545C, 0.16f * gate);
        d.sphere(centre, radius * 0.6, 0x2A2D34, 0.30f * gate);
        // Most motes are dark; every sixth one is drawn glowing below.
        for (int i = 0; i < MOTES; i++) {
            // Skips the indices the additive pass draws, so no mote is drawn twice.
            if (i % 6 != 0) mote(d, centre, radius, i, t, uv, 0x23262C, gate);
        }
        d.end();

        d.begin(Draw.Mode.ADD, true);
        for (int i = 0; i < MOTES; i += 6) mote(d, centre, radius, i, t, uv, c, 0.30f * gate);

        // A pulsing ring on the ground until the swarm leaves.
        if (t < epilogue) {
            float pulse = 0.5f + 0.5f * (float) Math.sin(t * 0.5);
            double inner = 30.0 * power;
            d.disc(target.add(0, 0.5, 0), Draw.UP, inner - 0.8, inner, c, 0, 0.20f + 0.30f * pulse);
        }
        d.end();
    }

    /**
     * Draws one mote as a camera-facing quad. Its position is a closed-form
     * function of its index and the visual time, orbiting the given centre.
     */
    private void mote(Draw d, Vec3 centre, double radius, int i, float t, Vec3[] uv, int color, float alpha) {
        // Multiplying by the golden-ratio fraction spreads depths over 0.25 to 1.0 with little
        // clumping; index 1 gives 0.25 + 0.75 * 0.618, about 0.71.
        double r = 0.25 + 0.75 * ((i * 0.6180339) % 1.0);              // depth within cloud
        // Dividing by r, which is at least 0.25, makes inner motes turn up to four times faster;
        // 2.39996 rad is the golden angle.
        double ang = i * 2.39996 + t * (0.05 + (i % 7) * 0.012) / r;   // inner motes spin faster
        // Capped at 0.95 so ring stays at least about 0.31 and no mote collapses onto the vertical
        // axis.
        double zg = Math.sin(ang * 0.7 + i * 1.7) * 0.95;              // not a flat ring
        double ring = Math.sqrt(1 - zg * zg);

        Vec3 p = centre.add(Math.cos(ang) * ring * radius * r,
                              zg * radius * r,
                              Math.sin(ang) * ring * radius * r);

        // Mote size varies by index and grows with the sphere.
        double s = (0.30 + (i % 5) * 0.11) * (0.6 + radius / 30.0);
        Vec3 u = uv[0].scale(s), v = uv[1].scale(s);
        d.quad(p.subtract(u).subtract(v), p.add(u).subtract(v),
                p.add(u).add(v), p.subtract(u).add(v),
                color, alpha, alpha, alpha, alpha);
    }
}
