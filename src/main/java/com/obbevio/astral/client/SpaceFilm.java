package com.obbevio.astral.client;

import com.obbevio.astral.AstralOrdnance;

import java.util.Random;

import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * The one place the space set pieces agree on where things are.
 *
 * <p>The planet is anchored to the target: its centre hangs {@link #PLANET_DROP} below the
 * anchor. The backdrop dome is centred on the camera, and the sun is a fixed direction on it.
 */
public final class SpaceFilm {
    private SpaceFilm() {
    }

    public static final Identifier PLANET = AstralOrdnance.id("textures/fx/planet.png");
    public static final Identifier CLOUDS = AstralOrdnance.id("textures/fx/clouds.png");
    public static final Identifier STATION = AstralOrdnance.id("textures/fx/station.png");
    public static final Identifier HULL = AstralOrdnance.id("textures/fx/hull.png");
    public static final Identifier STEVE = AstralOrdnance.vanilla("textures/entity/player/wide/steve.png");

    /** Direction toward the sun. */
    public static final Vec3 SUN = new Vec3(0.62, 0.38, -0.69).normalize();

    public static final double PLANET_RADIUS = 95;

    /** How far the planet's centre sits below the anchor. */
    public static final double PLANET_DROP = 150;

    /** The scene anchor: the target's x and z at a fixed height of 1600. */
    public static Vec3 anchor(Vec3 target) {
        // Height is fixed, so the whole scene sits at y = 1600 whatever the target's own height.
        return new Vec3(target.x, 1600, target.z);
    }

    public static Vec3 planetCenter(Vec3 anchor) {
        return anchor.add(0, -PLANET_DROP, 0);
    }

    /** The top of the planet's surface, straight below the anchor. */
    public static Vec3 surface(Vec3 anchor) {
        // 55 below the anchor equals PLANET_DROP - PLANET_RADIUS (150 - 95), which is the planet's
        // top.
        return anchor.add(0, -55, 0);
    }

    /** The camera-centred sky: a dark dome, a seeded twinkling starfield and the sun. */
    public static void backdrop(Draw d, long seed, float time) {
        Vec3 c = d.cam;
        d.begin(Draw.Mode.ALPHA, false);
        // The dome radius 300 lies beyond the stars at 280 and the sun at 270, so both are drawn
        // inside it.
        d.sphere(c, 300, 0x010103, 1);
        d.end();
        d.begin(Draw.Mode.ADD, false);
        // A fixed seed keeps the star layout the same every frame; only the twinkle changes with
        // time.
        Random rnd = new Random(seed);
        for (int i = 0; i < 700; i++) {
            // A uniform y combined with a uniform angle spreads directions evenly over the sphere,
            // with no crowding at the poles.
            double y = rnd.nextDouble() * 2 - 1;
            double a = rnd.nextDouble() * Math.PI * 2;
            double h = Math.sqrt(1 - y * y);
            Vec3 dir = new Vec3(Math.cos(a) * h, y, Math.sin(a) * h);
            // The product of two uniforms biases sizes toward small, so only a few stars are
            // large.
            double size = 0.16 + rnd.nextDouble() * rnd.nextDouble() * 0.55;
            float tw = 0.55F + 0.45F * (float) Math.sin(time * 0.15 + i * 1.7);
            int rgb = (i % 9 == 0) ? 0xBFD4FF : (i % 7 == 0) ? 0xFFE2B8 : 0xFFFFFF;
            Vec3 p = c.add(dir.scale(280));
            Vec3[] uv = Draw.basis(dir);
            Vec3 u = uv[0].scale(size);
            Vec3 w = uv[1].scale(size);
            float al = (0.6F + 0.4F * rnd.nextFloat()) * tw;
            d.quad(p.subtract(u).subtract(w), p.add(u).subtract(w),
                    p.add(u).add(w), p.subtract(u).add(w), rgb, al, al, al, al);
        }
        Vec3 sun = c.add(SUN.scale(270));
        d.glow(sun, 70, 0xFFE9B0, 0.35F);
        d.glow(sun, 26, 0xFFF6DC, 0.9F);
        d.glow(sun, 11, 0xFFFFFF, 1);
        d.end();
    }

    /** The planet, its cloud layer and atmosphere, centred on {@code planetCenter}. */
    public static void planet(Draw d, Vec3 anchor, float time) {
        // This matches PLANET_RADIUS, and the shells below are drawn as offsets from it.
        final int R = 95;
        Vec3 pc = planetCenter(anchor);
        d.planet(pc, R, PLANET, time * 0.0012, SUN);
        d.globe(pc, R + 1.14, CLOUDS, time * 0.0019 + 1.3, SUN, 0.03F, 1);
        d.begin(Draw.Mode.ADD, true);
        d.sphere(pc, R + 1.9, 0x4FA8FF, 0.07F);
        d.sphere(pc, R + 3.8, 0x4FA8FF, 0.05F);
        d.sphere(pc, R + 6.65, 0x3B8CFF, 0.03F);
        d.glow(pc, R + 11.4, 0x7FC4FF, 0.55F);
        d.glow(pc, R + 28.5, 0x3B8CFF, 0.35F);
        d.end();
    }

    /** Where the emitter sits on the sphere's face, for a given sight line. */
    public static Vec3 stationEye(Vec3 c, double r, Vec3 aim) {
        // The emitter sits 2% outside the hull so it is not hidden in the sphere's surface.
        return c.add(aim.scale(r * 1.02));
    }

    /**
     * The platform: a textured spherical hull, rings, struts, and the emitter riding the face on
     * the sight line. {@code charge} is the glow at the muzzle: 0 at rest, 1 at full charge.
     */
    public static void station(Draw d, Vec3 c, double r, Vec3 aim, float charge, float time,
                               Vec3 light, int rgb) {
        // Tiny stations are skipped entirely.
        if (r < 0.1) {
            return;
        }
        final Vec3 axis = new Vec3(0.26, 1.0, 0.12).normalize();
        d.globe(c, r, STATION, time * 0.0015, light, 0.10F, 1);
        d.begin(Draw.Mode.SOLID, true);
        d.disc(c, axis, r * 1.32, r * 1.38, 0x596072, 1, 1);
        d.disc(c, axis, r * 1.38, r * 1.72, 0x1E222C, 1, 1);
        d.disc(c, axis, r * 1.72, r * 1.78, 0x596072, 1, 1);
        Vec3[] uv = Draw.basis(axis);
        for (int i = 0; i < 4; i++) {
            double a = time * 0.003 + i * Math.PI / 2;
            Vec3 off = uv[0].scale(Math.cos(a)).add(uv[1].scale(Math.sin(a)));
            d.cyl(c.add(off.scale(r * 0.98)), c.add(off.scale(r * 1.36)),
                    r * 0.035, r * 0.035, 0x444A58, light);
        }
        d.end();
        Vec3 eye = stationEye(c, r, aim);
        d.begin(Draw.Mode.ALPHA, true);
        // The dark socket is drawn before the additive rims so they glow on top of it.
        d.disc(eye, aim, 0, r * 0.24, 0x050508, 1, 1);
        d.end();
        d.begin(Draw.Mode.ADD, true);
        float pulse = 0.75F + 0.25F * (float) Math.sin(time * 0.35);
        d.disc(c, axis, r * 1.375, r * 1.39, rgb, 0.9F * pulse, 0.9F * pulse);
        d.disc(c, axis, r * 1.71, r * 1.725, rgb, 0.9F * pulse, 0.9F * pulse);
        d.disc(c, axis, r * 1.78, r * 2.1, rgb, 0.18F, 0);
        d.disc(eye, aim, r * 0.215, r * 0.24, rgb, 0.9F, 0.9F);
        d.disc(eye, aim, r * 0.24, r * 0.34, rgb, 0.5F, 0);
        if (charge > 0) {
            // The charge glow is lifted slightly off the socket to avoid overlapping its surface.
            Vec3 lifted = eye.add(aim.scale(r * 0.01));
            d.disc(lifted, aim, 0, r * 0.20 * charge, rgb, charge, 0.35F * charge);
            d.disc(lifted, aim, 0, r * 0.09 * charge, 0xFFFFFF, charge, 0.2F * charge);
            d.glow(lifted, r * (0.3 + 0.9 * charge), rgb, 0.85F * charge);
            Vec3[] ev = Draw.basis(aim);
            for (int i = 0; i < 6; i++) {
                double a = time * 0.25 + i * Math.PI / 3;
                Vec3 rim = eye.add(ev[0].scale(Math.cos(a) * r * 0.23))
                        .add(ev[1].scale(Math.sin(a) * r * 0.23));
                d.bolt(rim, lifted.add(aim.scale(r * 0.05)), 5, r * 0.02, r * 0.006, rgb, charge,
                        (long) (time / 2) * 37 + i);
            }
        }
        d.end();
    }

}
