/*
 * Plays the SKY_WOLF strike as a scripted client-side film run by one clock. onTick fires sounds,
 * flashes and shakes on exact ages; caption and camera map a time to a caption key and a
 * CameraShot; render draws each frame in SOLID, ALPHA and ADD passes. Positions come from the
 * SkyWolfLayouts.Path built in the constructor and from the seeded hash, so a frame is rebuilt
 * from the time alone, apart from the cuff positions cached once at the break. skyAt, wolfAt and
 * giantAt refill shared Rig buffers that later anchor lookups and glow passes read, so a placement
 * must be computed before any pass that reads its pose.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.SkyWolfLayouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.BoxModel;
import com.obbevio.astral.client.BoxModels;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.HashMap;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Sky Wolf strike: winter falls, a sky wolf swallows the sun, a chained wolf breaks free and
 * charges, a fire giant climbs out of a rift and sweeps the land, the flood douses the fire,
 * and a new sun rises over a green world. Caption steps mark each act.
 */
public class SkyWolfFx extends StrikeFx {
    /**
     * Colour constants are 24-bit RGB ints; most come as a base shade plus a variant, and loops
     * alternate between the two by index for cubes, links and tiles.
     */
    private static final int EMBER = 0xFF5A1A, FIRE = 0xFFA43A, HOT = 0xFFE6A8;
    private static final int EYE = 0xFFB030, ICE = 0x9FD8FF, ICE_HOT = 0xE4F6FF;
    private static final int IRON = 0x56585E, IRON_DARK = 0x34363C;
    private static final int ROCK = 0x5E5C58, ROCK_DARK = 0x45433F;
    private static final int SEA = 0x1E4A6A, SEA_LIGHT = 0x3A7AA0;
    private static final int GRASS = 0x5AA83A, GRASS_LIGHT = 0x7CC84A;
    private static final int LEAF = 0x3A8A2A, LEAF_LIGHT = 0x5AB03A, BARK = 0x6A4A2A;
    private static final int BREATH = 0xDDE8F0;

    /**
     * Film timeline in ticks. Several acts share a boundary value: the sky wolf is gone on the
     * same tick the chained wolf starts straining (124), and the rift opens on the tick the wolf
     * is gone (262). STRIDE is a length (ticks per gallop cycle), not a moment.
     */
    private static final int FROST = 10, SKY_LEAP = 44, BITE_SUN = 92, SKY_GONE = 124;
    private static final int STRAIN = 124, BREAK = 150, HOWL = 158, HOWL_END = 178;
    private static final int CHARGE = 182, LEAP = 206, LAND = 222, LEAVE = 242;
    private static final int WOLF_GONE = 262, STRIDE = 8, RIFT = 262;
    private static final int FALL = 278, GIANT_LAND = 294;
    private static final int RISEN = 316, RAISE = 318, IGNITE = 324;
    private static final int SWEEP_0 = 338, NOVA = 360, SWEEP_1 = 384, RAIN_END = 432;
    private static final int SINK = 420, SUNK = 452, REBORN = 462, END = 520;

    /**
     * Shared layout for the whole film, built once from target, direction and power. Every pass
     * reads the wolf route, sun, rift, giant, pegs and sweep-tip geometry from it.
     */
    private final SkyWolfLayouts.Path path;
    private final net.minecraft.world.phys.Vec3 light;
    /**
     * Strike power as a double. Nearly every size, distance and speed below is multiplied by it,
     * so the whole film scales with it.
     */
    private final double power;
    /**
     * Height of the target. It is passed as the third argument of every ground(x, z, y) lookup,
     * and it is the floor below which flying chain links are dropped.
     */
    private final double groundY;

    /**
     * Models looked up by name once per instance. The bone names set on the rigs and the anchor
     * names (mouth, eye_l, cuff_fl, hilt, tip, visor and so on) are resolved against these.
     */
    private final BoxModel wolf = BoxModels.get("ragnarok_wolf");
    private final BoxModel skyWolf = BoxModels.get("ragnarok_skywolf");
    private final BoxModel giant = BoxModels.get("ragnarok_giant");

    // Pose buffers: each model is clear()ed and refilled per use.
    private final Rig wolfPose = new Rig(), skyPose = new Rig(), giantPose = new Rig();
    /**
     * Scratch rig for giant poses at times other than the current frame. The camera's blade shot
     * and the blade's fire trail use it, so giantPose keeps the pose the giant was rendered with
     * for giantGlows and blade.
     */
    private final Rig tmpPose = new Rig();

    /**
     * Horizontal sideways axis of the wolf's route. Camera shots and breath puffs offset along it.
     */
    private final net.minecraft.world.phys.Vec3 wside;
    private net.minecraft.world.phys.Vec3[] cuffsAtBreak;       // cuff positions frozen at the break
    private final net.minecraft.world.phys.Vec3[] strikes;
    private Draw cur;                                   // draw target during render()

    public SkyWolfFx(net.minecraft.world.phys.Vec3 target, net.minecraft.world.phys.Vec3 dir,
                     long seed, float power, boolean caster) {
        super(WeaponType.SKY_WOLF, target, dir, seed, power, caster);
        this.path = new SkyWolfLayouts.Path(target, dir, power);
        this.light = keyLight();
        this.power = power;
        this.groundY = target.y;
        // Turning the x and z of path.w a quarter turn gives the perpendicular; its length equals
        // the horizontal length of path.w.
        this.wside = new net.minecraft.world.phys.Vec3(-path.w.z, 0, path.w.x);
        // Counts strikes by probing strikeTick until it returns a negative value, which marks the
        // end of the list; the array is then sized to that count.
        int n = 0; while (SkyWolfLayouts.strikeTick(n) >= 0) n++;
        this.strikes = new net.minecraft.world.phys.Vec3[n];
        for (int i = 0; i < n; i++) {
            // Strike points sit ahead of the wolf along its heading.
            net.minecraft.world.phys.Vec3 p = path.wolf(SkyWolfLayouts.strikeTick(i)).add(path.w.scale(7.2 * this.power));
            // Each strike point is the wolf's route position at that strike's tick, pushed 7.2 *
            // power along path.w and dropped onto the terrain. Shakes, cracks, scorch, rubble and
            // dust for a strike all share this one point.
            strikes[i] = ground(p);
        }
    }

    /** Bone rotation map for BoxModel poses. Setters return this. */
    private static final class Rig implements BoxModel.Pose {
        /**
         * Maps a bone name to its rotation vector. Setting a bone again overwrites it, and clear()
         * is needed before each new pose so bones set by another phase do not linger.
         */
        private final HashMap<String, net.minecraft.world.phys.Vec3> m = new HashMap<>();
        Rig clear() { m.clear(); return this; }
        Rig set(String b, double x, double y, double z) { m.put(b, new net.minecraft.world.phys.Vec3(x, y, z)); return this; }
        /**
         * Returns null for any bone the current phase did not set.
         */
        @Override public net.minecraft.world.phys.Vec3 rot(String b) { return m.get(b); }
    }

    /** Remap helpers: progress within [a,b], smooth in/out weights, linear interpolation. */
    private static double rp(double t, double a, double b) { return Math.max(0, Math.min(1, (t - a) / (b - a))); }
    /**
     * Smoothstep on the clamped input: 0 and 1 at the ends with flat slopes. For example, sm(0.25)
     * = 0.0625 * 2.5 = 0.15625, and sm(0.5) = 0.5.
     */
    private static double sm(double f) { f = Math.max(0, Math.min(1, f)); return f * f * (3 - 2 * f); }
    /**
     * Envelope that eases from 0 to 1 over [a, a + ain], stays at 1, and eases back to 0 over [b -
     * bout, b]. For example, hold(t, 10, 4, 30, 6) is 1 from tick 14 to tick 24.
     */
    private static double hold(double t, double a, double ain, double b, double bout) {
        return sm(rp(t, a, a + ain)) * (1 - sm(rp(t, b - bout, b)));
    }
    private static double mix(double a, double b, double f) { return a + (b - a) * f; }

    /** Stable per-item random in [0,1]: same inputs, same value, on every client. */
    private double hash(int channel, int i) { return MultiverseLayouts.hash(seed, channel, i); }
    /**
     * Snaps a point onto the terrain by asking the inherited three-argument ground lookup for the
     * height at its x and z, with groundY as the third argument.
     */
    private net.minecraft.world.phys.Vec3 ground(net.minecraft.world.phys.Vec3 p) {
        return new net.minecraft.world.phys.Vec3(p.x, ground(p.x, p.z, groundY), p.z);
    }
    /** How wintry the world is: on over the first ticks, gone soon after the sun is bitten. */
    private static double winter(double t) { return sm(rp(t, 0, 16)) * (1 - sm(rp(t, 88, 106))); }
    /** Night: falls after the bite, lifts around NOVA. */
    private static double night(double t) { return sm(rp(t, 90, 104)) * (1 - sm(rp(t, NOVA - 4, NOVA + 8))); }
    /** Burning: a partial glow from the blade's ignition, full from NOVA until the flood. */
    private static double burning(double t) {
        // Sum of a strong envelope from NOVA - 4 to NOVA + 76 and a 0.35-weighted one from IGNITE
        // to NOVA. At tick 330 only the second counts: sm(0.6) = 0.648, times 0.35 gives about
        // 0.23. render clamps the sum to 1.
        return hold(t, NOVA - 4, 8, NOVA + 76, 24) + 0.35 * hold(t, IGNITE, 10, NOVA, 4);
    }
    /** Reborn: the green returns after the giant has sunk. */
    private static double reborn(double t) { return sm(rp(t, SUNK, SUNK + 40)); }

    /**
     * Placement facing {@code flat} pitched up by {@code pitch} degrees, with the model origin
     * {@code centrePx} model pixels below {@code center} along the model's up axis.
     */
    private static BoxModel.Placement place(
            net.minecraft.world.phys.Vec3 center, net.minecraft.world.phys.Vec3 flat,
            double pitch, double scale, double centrePx) {
        // Builds an orthonormal frame. Forward is flat tilted up by pitch, right is forward
        // crossed with world up, and the model up is right crossed with forward, so up stays
        // perpendicular to forward even when pitched.
        double p = Math.toRadians(pitch);
        net.minecraft.world.phys.Vec3 fw = new net.minecraft.world.phys.Vec3(flat.x * Math.cos(p), Math.sin(p), flat.z * Math.cos(p)).normalize();
        net.minecraft.world.phys.Vec3 right = fw.cross(Draw.UP).normalize();
        net.minecraft.world.phys.Vec3 m = right.cross(fw).normalize();
        // The origin is moved centrePx * scale / 16 along the model up axis, that is, sixteen
        // model pixels per scale unit. The sign is negative, so the origin ends below the given
        // center.
        return new BoxModel.Placement(center.subtract(m.scale(centrePx * scale / 16.0)), fw, m, scale);
    }

    /** The sky wolf's scale. */
    private double skyScale() { return 35.2 * power; }

    /* ------------------------------------------------------------------ rigs */

    /** Sky wolf rig: running legs and tail, jaw opening wide before the bite. */
    private void poseSky(float t) {
        // Jaw opening eases in over ticks 66 to 84, holds, then snaps shut over ticks 90 to 93 as
        // the sun is bitten. The jaw angle runs from -4 at rest to -56 wide open, and the neck and
        // head lift with it.
        double howl = sm(rp(t, SKY_LEAP + 22, SKY_LEAP + 40)) * (1 - sm(rp(t, BITE_SUN - 2, BITE_SUN + 1)));
        // Running phase of 0.35 radians per tick, one gallop about every 18 ticks. Legs and tail
        // swing with it for the sky wolf's whole life.
        double gallop = Math.sin(t * 0.35);
        skyPose.clear()
                .set("jaw", -52 * howl - 4, 0, 0)
                .set("neck", 8 + 10 * howl, 0, 0)
                .set("head", 6 * howl, 0, 0)
                .set("leg_fl", 52 + 10 * gallop, 0, 0).set("leg_fr", 44 + 10 * gallop, 0, 0)
                .set("shin_fl", -25, 0, 0).set("shin_fr", -20, 0, 0)
                .set("leg_bl", -48 - 8 * gallop, 0, 0).set("leg_br", -40 - 8 * gallop, 0, 0)
                .set("shin_bl", 20, 0, 0).set("shin_br", 18, 0, 0)
                .set("tail1", -24, 6 * gallop, 0).set("tail2", -8, 8 * gallop, 0).set("tail3", 6, 8 * gallop, 0);
    }

    /** Place the sky wolf so its mouth sits exactly on the path's mouth point. */
    private BoxModel.Placement skyAt(float t) {
        poseSky(t);
        net.minecraft.world.phys.Vec3 m = path.skyMouth(t);
        net.minecraft.world.phys.Vec3 h = path.skyHeading(t);
        net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(h.x, 0, h.z).normalize();
        // Body pitch follows 80% of the heading's climb.
        double pitch = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, h.y)))) * 0.8;
        // Provisional placement with the origin on the wanted mouth point. It is used only to
        // measure where the mouth anchor lands under this pose.
        BoxModel.Placement a = place(m, flat, pitch, skyScale(), 0.0);
        net.minecraft.world.phys.Vec3 mm = skyWolf.anchor("mouth", a, skyPose);
        // The final placement keeps the same facing, pitch and scale, and moves the origin by the
        // miss between the wanted and the measured mouth point.
        return place(m.add(m.subtract(mm)), flat, pitch, skyScale(), 0.0);
    }

    private double sunScale(float t) {
        // From BITE_SUN + 1 on, the scale is 0. render and sunGlow both test for a zero scale
        // before drawing the sun.
        if (t >= BITE_SUN + 1) return 0;
        // Shrinks from full size to 0.45 over ticks 87 to 93. At tick 90, rp gives 0.5 and sm
        // gives 0.5, so the scale is 1 - 0.275 = 0.725.
        return 1.0 - 0.55 * sm(rp(t, BITE_SUN - 5, BITE_SUN + 1));
    }

    /** The sun is drawn part of the way toward the mouth as the bite closes. */
    private net.minecraft.world.phys.Vec3 sunAt(float t, net.minecraft.world.phys.Vec3 mouth) {
        // Without a mouth point (the sky wolf is not placed this frame), or before tick 86, the
        // sun stays at its layout point.
        if (mouth == null || t < BITE_SUN - 6) return path.sun;
        // Pulls the sun at most 70% of the way toward the mouth, reaching that at BITE_SUN.
        double hold = sm(rp(t, BITE_SUN - 6, BITE_SUN)) * 0.7;
        return Sky.lerp(path.sun, mouth, hold);
    }

    /** The new sun, rising through the rebirth. */
    private net.minecraft.world.phys.Vec3 newSun(float time) {
        // Rise eases from REBORN to END. The second rel argument climbs from 25 to 70 while the
        // other two stay fixed.
        double rise = sm(rp(time, REBORN, END));
        return path.rel(170, 25 + 45 * rise, 20);
    }

    /* ---------------------------------------------------------- the wolf */

    private double wolfScale() { return 12.8 * power; }

    // Gallop phase: one full cycle per stride.
    private double gallop(float t) { return 2 * Math.PI * (t - CHARGE) / STRIDE - Math.PI / 2; }

    /** Wolf pose plus body drop and pitch per phase. */
    private double[] poseWolf(float t) {
        // Each branch rewrites wolfPose from scratch and sets drop and pitch for one act, chosen
        // by the first time bound the tick is under. The leaving pose also applies past WOLF_GONE.
        Rig r = wolfPose.clear();
        double drop = 0, pitch = 0;
        if (t < BREAK) {
            // Crouched on the field, bound to the pegs, heaving against the chains.
            double breathe = 0.5 + 0.5 * Math.sin((t - STRAIN) * 0.55);
            // Strain eases in over the first 10 ticks from STRAIN. Before that it is 0, so
            // breathing and sway have no effect and sit stays at 0.6.
            double strain = sm(rp(t, STRAIN, STRAIN + 10)) * (1.0);
            // sit ranges from 0.6 to 1.0 and scales every folded joint, so the crouch deepens on
            // each heave.
            double sit = 0.6 + 0.4 * breathe * strain; // crouch fold amount
            r.set("body", -8 * sit, 3 * Math.sin(t * 0.9) * strain, 0)
             .set("neck", -14 * sit + 10 * breathe * strain, 4 * Math.sin(t * 0.7) * strain, 0)
             .set("head", -6, 0, 0).set("jaw", -10 - 14 * breathe * strain, 0, 0)
             .set("leg_fl", -26 * sit, 0, 0).set("shin_fl", 50 * sit, 0, 0).set("foot_fl", -24 * sit, 0, 0)
             .set("leg_fr", -22 * sit, 0, 0).set("shin_fr", 46 * sit, 0, 0).set("foot_fr", -24 * sit, 0, 0)
             .set("leg_bl",  36 * sit, 0, 0).set("shin_bl", -46 * sit, 0, 0).set("foot_bl", 10 * sit, 0, 0)
             .set("leg_br",  36 * sit, 0, 0).set("shin_br", -46 * sit, 0, 0).set("foot_br", 10 * sit, 0, 0)
             .set("tail1", -6, 20 * Math.sin(t * 0.3), 0);
            // drop is subtracted from the 24-pixel lift in wolfAt, so at sit 1.0 the body sits 5 *
            // 0.8 * power lower.
            drop = 5 * sit;
        } else if (t < CHARGE) {
            // Breaks free and howls with the head raised, then readies for the charge.
            double fling = hold(t, BREAK + 4, 6, HOWL + 22, 6);
            // settle blends the howl into a ready stance over ticks 178 to 182, overlapping the
            // fling's fade over 174 to 180.
            double settle = sm(rp(t, HOWL + 20, CHARGE));
            r.set("body", 14 * fling - 6 * settle, 0, 0)
             .set("neck", 34 * fling - 10 * settle, 0, 0)
             .set("head", 16 * fling, 0, 0).set("jaw", -16 - 28 * fling + 8 * settle, 0, 0)
             .set("leg_fl", 10 * fling - 20 * settle, 0, 0)
             .set("leg_fr", -6 * fling - 16 * settle, 0, 0)
             .set("shin_fl", 20 * settle, 0, 0)
             .set("leg_bl", -8 * fling + 24 * settle, 0, 0)
             .set("leg_br", -8 * fling + 24 * settle, 0, 0)
             .set("shin_bl", -20 * settle, 0, 0).set("shin_br", -20 * settle, 0, 0)
             .set("tail1", -20 * fling - 10 * settle, 0, 0);
            // The body pops up as the chains break (drop falls from 3 to 0 over six ticks), then
            // lowers by 2 as it settles for the run.
            drop = 3 * (1 - sm(rp(t, BREAK, BREAK + 6))) + 2 * settle;
            pitch = 5 * fling;
        } else if (t < LEAP) {
            // Charging gallop.
            double ph = gallop(t);
            // ph comes from gallop(): 2π per 8-tick stride, offset by -π/2, so at CHARGE the sine
            // is -1 and the front legs start at one extreme. The other legs run at fixed phase
            // offsets from it.
            double w = Math.sin(ph);
            r.set("body", 0, 0, 0)
             .set("neck", -6 + 4 * Math.cos(ph), 0, 0)
             .set("head", -4, 0, 0).set("jaw", -22 - 6 * Math.cos(ph), 0, 0)
             .set("leg_fl",  5 + 50 * w, 0, 0).set("shin_fl", -8 - 26 * Math.max(0, w), 0, 0)
             .set("leg_fr",  5 + 46 * Math.sin(ph - 0.35), 0, 0).set("shin_fr", -8 - 24 * Math.max(0, Math.sin(ph - 0.35)), 0, 0)
             .set("leg_bl",  5 - 46 * Math.sin(ph + 0.9), 0, 0).set("shin_bl", 18 * Math.max(0, Math.sin(ph + 0.9)), 0, 0)
             .set("leg_br",  5 - 42 * Math.sin(ph + 1.2), 0, 0).set("shin_br", 16 * Math.max(0, Math.sin(ph + 1.2)), 0, 0)
             .set("tail1", -30 + 10 * Math.cos(ph), 0, 0).set("tail2", -6 * Math.cos(ph), 0, 0);
            // Lift happens only on the half of each stride where cos(ph) is negative; drop is
            // negative there, so the body rises. Six ticks after CHARGE, ph is π and the body is
            // 2.5 units higher (times 0.8 * power in wolfAt).
            drop = -2.5 * Math.max(0, -Math.cos(ph));
            pitch = 6 * w;
        } else if (t < LAND) {
            // The leap: jaw snaps open, body tips from nose-up to nose-down.
            double settle = rp(t, LEAP, LAND);
            r.set("neck", 6 - 14 * settle, 0, 0).set("jaw", -40 * sm(rp(t, LEAP, LEAP + 6)), 0, 0)
             .set("leg_fl", 60 - 20 * settle, 0, 0).set("leg_fr", 54 - 20 * settle, 0, 0)
             .set("shin_fl", -30, 0, 0).set("shin_fr", -26, 0, 0)
             .set("leg_bl", -55, 0, 0).set("leg_br", -48, 0, 0)
             .set("shin_bl", 24, 0, 0).set("shin_br", 22, 0, 0).set("tail1", -10, 0, 0);
            // Pitch runs linearly from 18 nose-up at LEAP to -16 nose-down at LAND.
            pitch = 18 - 34 * settle;
        } else if (t < LEAVE) {
            // Landing crouch rising into a roar.
            double crouch = 1.0 - sm(rp(t, LAND + 2, LAND + 10));
            // crouch fades over LAND + 2 to LAND + 10 while roar rises from LAND + 6, so the roar
            // starts before the crouch has fully lifted.
            double roar = hold(t, LAND + 6, 4, LEAVE - 2, 4);
            r.set("body", -10 * crouch + 6 * roar, 0, 0)
             .set("neck", -18 * crouch + 20 * roar, 0, 0)
             .set("head", 8 * roar, 0, 0).set("jaw", -10 - 36 * roar, 0, 0)
             .set("leg_fl", -26 * crouch, 0, 0).set("shin_fl", 50 * crouch, 0, 0).set("foot_fl", -24 * crouch, 0, 0)
             .set("leg_fr", -22 * crouch, 0, 0).set("shin_fr", 46 * crouch, 0, 0).set("foot_fr", -24 * crouch, 0, 0)
             .set("leg_bl",  36 * crouch, 0, 0).set("shin_bl", -46 * crouch, 0, 0)
             .set("leg_br",  36 * crouch, 0, 0).set("shin_br", -46 * crouch, 0, 0)
             .set("tail1", -20, 10 * Math.sin(t * 0.3), 0);
            drop = 5 * crouch;
        } else {
            // Leaving: a fixed running pose, pitching forward.
            r.set("neck", 2, 0, 0).set("jaw", -16, 0, 0)
             .set("leg_fl", 58, 0, 0).set("leg_fr", 50, 0, 0)
             .set("shin_fl", -30, 0, 0)
             .set("leg_bl", -52, 0, 0).set("leg_br", -46, 0, 0)
             .set("shin_bl", 22, 0, 0).set("tail1", -12, 0, 0);
            // Pitch slides from 12 to -8 across LEAVE to WOLF_GONE, then stays at -8.
            pitch = 12 - 20 * rp(t, LEAVE, WOLF_GONE);
        }
        // Returned as {drop, pitch}: drop in model pixels, pitch in degrees for place().
        return new double[] { drop, pitch };
    }

    /** World placement of the wolf, lowered by the pose drop. */
    private BoxModel.Placement wolfAt(float t) {
        // Posing first fills wolfPose, which the model render and the eye, mouth, nose and cuff
        // anchor lookups then read.
        double[] dp = poseWolf(t);
        double s = 0.8 * power;
        net.minecraft.world.phys.Vec3 base = path.wolf(t);
        // While straining, the body rocks back and forth with the heaving.
        if (t >= STRAIN && t < BREAK) base = base.add(path.w.scale(-0.4 * s * Math.sin((t - STRAIN) * 0.55)));
        // Lifts the body by (24 - drop) * 0.8 * power. place() then lowers the origin by 24 * 12.8
        // * power / 16 = 19.2 * power, which equals 24 * 0.8 * power. So with no drop the origin
        // sits on the route point, and drop lowers it.
        net.minecraft.world.phys.Vec3 p = base.add(0, (24 - dp[0]) * s, 0);
        return place(p, path.wolfFacing(t), dp[1], wolfScale(), 24.0);
    }

    /* ---------------------------------------------------------- the giant */

    private double giantScale() { return 20 * power; }

    /**
     * Turns a sweep angle in radians into a body yaw in degrees: subtract 10.4, then divide by
     * 1.09. For 0.95 rad: 54.43 - 10.4 = 44.03, and 44.03 / 1.09 ≈ 40.4.
     */
    private static double yawFor(double angle) {
        return (Math.toDegrees(angle) - 10.4) / 1.09;
    }

    /**
     * Sets bone b to the component-wise mix of rotations a and b2 at weight f; f = 0 gives a and f
     * = 1 gives b2.
     */
    private void setGiant(Rig rig, String b, double[] a, double[] b2, double f) {
        rig.set(b, mix(a[0], b2[0], f), mix(a[1], b2[1], f), mix(a[2], b2[2], f));
    }

    /** Giant rig per phase: kneeling, standing up, raising and sweeping the sword, settling. Returns the vertical offset. */
    private double poseGiant(Rig r, float t) {
        // Phases are chosen by time: falling, standing, raising, sweeping, settling. The return
        // value is a vertical offset that giantAt scales by 1.25 * power.
        r.clear();
        if (t < GIANT_LAND) {
            // Falling pose before the landing.
            r.set("body", -8, 0, 0).set("head", 12, 0, 0)
             .set("leg_r", 24, 0, 0).set("shin_r", -36, 0, 0).set("leg_l", -8, 0, 0)
             .set("shin_l", -16, 0, 0).set("arm_r", 20, 0, -48).set("fore_r", 20, 0, 0)
             .set("arm_l", 10, 0, 50).set("fore_l", 30, 0, 0).set("sword", 30, 0, 0)
             .set("cape", 50, 0, 0);
            return 0;
        }
        if (t < RAISE) {
            // Stands up from the landing crouch.
            double stand = sm(rp(t, GIANT_LAND + 8, RISEN));
            double c = 1 - stand;
            r.set("body", -30 * c, 0, 0).set("head", 20 * c + 6 * stand, 0, 0)
             .set("leg_r", 56 * c, 0, 0).set("shin_r", -92 * c, 0, 0)
             .set("leg_l", 40 * c, 0, -10 * c).set("shin_l", -80 * c, 0, 0)
             .set("arm_r", 30 * c + 10 * stand, 0, -30 * c - 10 * stand)
             .set("fore_r", 30 * c + 10 * stand, 0, 0)
             .set("arm_l", 40 * c, 0, 40 * c + 12 * stand)
             .set("fore_l", 40 * c + 10 * stand, 0, 0)
             .set("cape", 10 * c, 0, 0);
            // From GIANT_LAND until standing begins at GIANT_LAND + 8, c is 1 and the giant sits 9
            // units low (11.25 * power after giantAt's scaling). By RISEN it is back at 0.
            return -9.0 * c;
        }
        // Sword pose set.
        final double[] along = { 0, 0, 0 }, over = { 145, 0, -14 }, overFore = { 22, 0, 0 }, overSword = { 6, 0, 0 };
        // Key rotations shared by the branches below. The raise ends on the 'over' set, the sweep
        // blends from 'over' toward 'swing', and the settle starts from 'swing'.
        final double[] over_body = { 8, 22, 0 };
        final double[] swing = { 80, 0, 0 }, swingFore = { 10, 0, 0 }, swingSword = { -30, 0, 0 };
        final double[] armL = { 30, 0, 40 }, foreL = { 30, 0, 0 };
        if (t < SWEEP_0) {
            // Raise the sword overhead, then wind back toward the sweep's start.
            double wind = sm(rp(t, RAISE, RAISE + 10));
            // back eases over tick 330 to SWEEP_0. It turns the body yaw from over_body's 22
            // toward start, the yaw the sweep begins from.
            double back = sm(rp(t, 330, SWEEP_0));
            // yawFor(0.95) is about 40.4, so start is about 54.4 degrees. 0.95 is also the angle
            // sweepFire starts the burning trench from.
            double start = yawFor(0.95) + 14;
            setGiant(r, "arm_r", new double[] { 10, 0, -10 }, over, wind); setGiant(r, "fore_r", new double[] { 10, 0, 0 }, overFore, wind); setGiant(r, "sword", along, overSword, wind);
            r.set("body", mix(0, over_body[0], wind) - 6 * back,
                  mix(0, over_body[1], wind) + (start - over_body[1]) * back, 0);
            r.set("head", 14 * wind - 10 * back, 0, 0);
            setGiant(r, "arm_l", new double[] { 0, 0, 12 }, armL, wind); setGiant(r, "fore_l", new double[] { 10, 0, 0 }, foreL, wind);
            r.set("leg_r", -10 * back, 0, 0).set("leg_l", 16 * back, 0, 0).set("shin_l", -10 * back, 0, 0);
            return 0;
        }
        // Inclusive bound: the sweep pose holds through SWEEP_1 + 2, which is exactly where the
        // settle blend s starts at 0.
        if (t <= SWEEP_1 + 2) {
            // The sweep: the body turns with the sweep angle while the sword comes down.
            double f = sm(rp(t, SWEEP_0 - 2, SWEEP_0 + 5));
            // Body yaw follows the layout's sweep angle tick by tick. The trench and tip flare in
            // sweepFire read the same function.
            double a = SkyWolfLayouts.sweepAngle(t);
            setGiant(r, "arm_r", over, swing, f); setGiant(r, "fore_r", overFore, swingFore, f); setGiant(r, "sword", overSword, swingSword, f);
            r.set("body", mix(over_body[0] - 6, -20, f), yawFor(a), 0);
            r.set("head", mix(4, -6, f), 0, 0);
            setGiant(r, "arm_l", armL, new double[] { 20, 0, 50 }, f); setGiant(r, "fore_l", foreL, new double[] { 20, 0, 0 }, f);
            r.set("leg_r", -14, 0, 0).set("leg_l", 22, 0, 0).set("shin_l", -14, 0, 0).set("cape", 12, 0, 0);
            return 0;
        }
        // Settle: sword raised high, body turning back to face forward.
        double s = sm(rp(t, SWEEP_1 + 2, SWEEP_1 + 16));
        // Settling starts from the yaw at the sweep's last tick and eases it to 0 over 14 ticks.
        double a = SkyWolfLayouts.sweepAngle(SWEEP_1);
        setGiant(r, "arm_r", swing, new double[] { 175, 0, -6 }, s);
        setGiant(r, "fore_r", swingFore, new double[] { 20, 0, 0 }, s);
        setGiant(r, "sword", swingSword, new double[] { -10, 0, 0 }, s);
        r.set("body", mix(-20, 6, s), mix(yawFor(a), 0, s), 0);
        r.set("head", mix(-6, 22, s), 0, 0);
        setGiant(r, "arm_l", new double[] { 20, 0, 50 }, new double[] { 10, 0, 70 }, s);
        setGiant(r, "fore_l", new double[] { 20, 0, 0 }, new double[] { 40, 0, 0 }, s);
        r.set("leg_r", -14 * (1 - s), 0, 0).set("leg_l", 22 * (1 - s), 0, 0);
        return 0;
    }

    private BoxModel.Placement giantAt(float t, Rig r) {
        // Posing fills the rig that is passed in. Passing tmpPose lets a caller sample another
        // time without disturbing giantPose.
        double drop = poseGiant(r, t); // vertical offset of the feet
        net.minecraft.world.phys.Vec3 p = path.giantAt(t).add(0, drop * 1.25 * power, 0);
        // No pitch here, unlike place(): forward is path.gw and up is world up, with the origin at
        // the layout point plus the scaled drop.
        return new BoxModel.Placement(p, path.gw, Draw.UP, giantScale());
    }

    /* -------------------------------------------------------------- FX */

    @Override
    protected void onTick(int age) {
        // Cues are keyed to exact ages, or to age ranges with a modulus, so each fires only on
        // matching ticks. Cues sharing an age run in the order written.
        if (age == 2) {
            filmSound(AstralSounds.GLACIER_INCOMING, 0.6f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.ELDER_GUARDIAN_CURSE, 0.5f, 0.8f);
        }
        if (age == 10) {
            FxManager.flash(0.3f, ICE_HOT, target);
            FxManager.shake(5f, null);
            filmSound(AstralSounds.GLACIER_CRACKLE, 0.7f, 1.0f);
        }
        // Snow steps fall on ages 30, 55, 80 and 105, the only ages above FROST and below STRAIN
        // that leave 5 modulo 25.
        if (age > FROST && age < STRAIN && age % 25 == 5) filmSound(net.minecraft.sounds.SoundEvents.POWDER_SNOW_STEP, 0.5f, 0.6f);
        if (age == SKY_LEAP) {
            filmSound(SkyWolfLayouts.Voice.GROWL, 0.4f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.RAVAGER_ROAR, 0.5f, 1.0f);
            FxManager.shake(6f, null);
        }
        if (age == SKY_LEAP + 30) filmSound(SkyWolfLayouts.Voice.HOWL, 0.45f, 0.8f);
        if (age == BITE_SUN) {
            FxManager.flash(1.0f, HOT, path.sun);
            FxManager.shake(16f, null);
            filmSound(net.minecraft.sounds.SoundEvents.EVOKER_FANGS_ATTACK, 0.5f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.5f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 1.0f);
        }
        if (age == BITE_SUN + 12) filmSound(SkyWolfLayouts.Voice.HOWL, 0.6f, 0.8f);
        // While straining, chain and growl sounds play every 6 ticks with the growl getting
        // louder, and shakes every 3 ticks grow toward 9. At age 148 the growl volume is 0.45 +
        // 0.096 = 0.546, and the shake is 3 + 6 * 24 / 26 ≈ 8.5.
        if (age >= STRAIN && age < BREAK) {
            if (age % 6 == 0) {
                filmSound(net.minecraft.sounds.SoundEvents.CHAIN_PLACE, 0.5f, 1.0f);
                filmSound(SkyWolfLayouts.Voice.GROWL, 0.45f + 0.004f * (age - STRAIN), 1.0f);
            }
            if (age % 3 == 0) FxManager.shake(3f + 6 * (age - STRAIN) / (float) (BREAK - STRAIN), null);
        }
        if (age == BREAK) {
            FxManager.flash(0.7f, FIRE, path.bound);
            FxManager.shake(24f, null);
            filmSound(net.minecraft.sounds.SoundEvents.CHAIN_BREAK, 0.5f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.ANVIL_LAND, 0.5f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.6f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 0.6f, 1.0f);
        }
        if (age == HOWL) {
            filmSound(SkyWolfLayouts.Voice.HOWL, 0.5f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL, 0.45f, 0.8f);
        }
        if (age == HOWL + 12) filmSound(SkyWolfLayouts.Voice.HOWL, 0.6f, 0.9f);
        if (age > HOWL && age < HOWL_END && age % 4 == 0) FxManager.shake(4f, null);
        if (age == CHARGE) filmSound(net.minecraft.sounds.SoundEvents.RAVAGER_ROAR, 0.5f, 1.0f);
        // Each paw strike fires once, on the tick strikeTick gives it, with the shake centred on
        // that strike's ground point.
        for (int i = 0; i < strikes.length; i++) {
            if (age == SkyWolfLayouts.strikeTick(i)) {
                FxManager.shake(9f, strikes[i]);
                filmSound(net.minecraft.sounds.SoundEvents.RAVAGER_STEP, 0.5f, 1.0f);
                filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.6f);
            }
        }
        if (age == LEAP) filmSound(SkyWolfLayouts.Voice.GROWL, 0.5f, 1.0f);
        if (age == LAND) {
            FxManager.flash(0.8f, 0xFFD8A0, target);
            FxManager.shake(28f, target);
            filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 1.0f);
            filmSound(AstralSounds.HEAVY_BLAST, 0.5f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.RAVAGER_ROAR, 0.45f, 1.0f);
        }
        if (age == LAND + 8) filmSound(SkyWolfLayouts.Voice.GROWL, 0.5f, 1.0f);
        if (age == LAND + 16) filmSound(SkyWolfLayouts.Voice.HOWL, 0.55f, 0.9f);
        // RIFT equals WOLF_GONE, so the rift flash lands on the tick the wolf stops being drawn.
        if (age == RIFT) {
            FxManager.flash(0.5f, FIRE, path.rift);
            FxManager.shake(10f, null);
            filmSound(AstralSounds.RIFT_ENTER, 0.6f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 1.0f);
        }
        if (age == FALL) {
            filmSound(AstralSounds.EMBER_ROAR, 0.6f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.BLAZE_SHOOT, 0.4f, 1.0f);
        }
        if (age == GIANT_LAND) {
            FxManager.flash(0.85f, HOT, path.giant);
            FxManager.shake(32f, path.giant);
            filmSound(AstralSounds.HEAVY_BLAST, 0.5f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.4f, 1.0f);
            filmSound(AstralSounds.EMBER_ROAR, 0.5f, 1.0f);
        }
        if (age == RAISE) filmSound(AstralSounds.EMBER_ROAR, 0.45f, 1.0f);
        if (age == IGNITE) {
            FxManager.flash(0.5f, FIRE, path.giant.add(0, 120 * power, 0));
            FxManager.shake(8f, null);
            filmSound(net.minecraft.sounds.SoundEvents.BLAZE_SHOOT, 0.4f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, 0.5f, 1.0f);
        }
        // Swing cue on a fixed tick between IGNITE and SWEEP_0; caption switches to the sweep key
        // at the same tick.
        if (age == 334) filmSound(net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_SWEEP, 0.4f, 1.0f);
        // During the sweep, shakes come on even ticks, and fire plus explosion sounds on every
        // third tick.
        if (age >= SWEEP_0 && age <= SWEEP_1) {
            if (age % 2 == 0) FxManager.shake(7f, null);
            if (age % 3 == 0) {
                filmSound(net.minecraft.sounds.SoundEvents.FIRECHARGE_USE, 0.5f, 1.0f);
                filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.8f, 0.7f);
            }
        }
        if (age == NOVA) {
            FxManager.flash(1.0f, 0xFFF0D0, target);
            FxManager.shake(40f, target);
            filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.35f, 1.0f);
            filmSound(AstralSounds.HEAVY_BLAST, 0.4f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.LIGHTNING_BOLT_THUNDER, 0.5f, 1.0f);
            filmSound(AstralSounds.EMBER_THROW, 0.5f, 1.0f);
        }
        // Fading follow-up flashes on the 13 ticks after NOVA. At age 367 the strength is 0.5 * (1
        // - 7 / 14) = 0.25.
        if (age > NOVA && age < NOVA + 14) FxManager.flash(0.5f * (1 - (age - NOVA) / 14f), FIRE, target);
        if (age == 392) filmSound(AstralSounds.EMBER_ROAR, 0.4f, 1.0f);
        // Rumbles every 6 ticks until the rain ends, with volume stepping with age % 5 from 0.3 to
        // 0.62.
        if (age > NOVA && age < RAIN_END && age % 6 == 0) {
            FxManager.shake(6f, null);
            filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 0.3f + (age % 5) * 0.08f, 0.6f);
        }
        if (age == SINK) {
            FxManager.flash(0.4f, SEA_LIGHT, target);
            FxManager.shake(12f, null);
            filmSound(AstralSounds.ABYSS_DEEP, 0.6f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.GENERIC_SPLASH, 0.4f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.0f);
        }
        if (age > SINK && age < REBORN && age % 8 == 0) filmSound(net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH, 0.6f, 0.6f);
        if (age == REBORN) {
            FxManager.flash(0.45f, 0xE8FFD0, target);
            filmSound(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 1.0f);
            filmSound(net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, 0.7f, 1.0f);
        }
        // Chimes every 10 ticks. Since these ages are multiples of 10, age % 4 is only 0 or 2, so
        // the volume alternates between 0.8 and 1.0.
        if (age > REBORN && age < END && age % 10 == 0)
            filmSound(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f + 0.1f * (age % 4), 0.7f);
    }

    @Override
    public String caption(float time) {
        // One caption key per act.
        if (time < SKY_LEAP) return "caption.astralordnance.sky_wolf_winter";
        if (time < STRAIN) return "caption.astralordnance.sky_wolf_devour";
        if (time < CHARGE) return "caption.astralordnance.sky_wolf_unbound";
        if (time < RIFT) return "caption.astralordnance.sky_wolf_charge";
        // The giant act ends at tick 334, the swing cue tick, before SWEEP_0; the sweep caption
        // then holds until SWEEP_1 + 4.
        if (time < 334) return "caption.astralordnance.sky_wolf_giant";
        if (time < SWEEP_1 + 4) return "caption.astralordnance.sky_wolf_sweep";
        if (time < SINK) return "caption.astralordnance.sky_wolf_burn";
        if (time < REBORN) return "caption.astralordnance.sky_wolf_sink";
        return "caption.astralordnance.sky_wolf_reborn";
    }

    @Override
    public CameraShot camera(float time) {
        // Returns null for the first 4 ticks, before any shot begins.
        if (time < 4) return null;
        // One blend value, from ticks 4, 10 and 20, is used for every shot below. Each shot is the
        // first branch whose time bound the tick is under.
        float blend = filmBlend(time, 4, 10, 20);
        net.minecraft.world.phys.Vec3 t = target, dh = path.dh, sd = path.side;

        // WINTER: low over the field, then watching the sky wolf close on the sun.
        if (time < SKY_LEAP) {
            float s = ramp(time, 4, SKY_LEAP);
            // Camera positions go through clearOfGround with a clearance of 2, 3 or 6 depending on
            // the shot; look targets are not adjusted.
            net.minecraft.world.phys.Vec3 p = clearOfGround(path.rel(-30 + 25 * s, 8 + 4 * s, 26 - 6 * s), 3.0);
            return CameraShot.look(p, path.rel(130, 30 + 14 * s, -30), blend);
        }
        if (time < BITE_SUN - 4) {
            float s = ramp(time, SKY_LEAP, BITE_SUN - 4);
            net.minecraft.world.phys.Vec3 p = clearOfGround(path.rel(10 + 10 * s, 12 + 6 * s, 30), 3.0);
            // Aims between the sun and the sky wolf's mouth, with the weight sliding from 0.5 to
            // 0.35 as the bite nears.
            return CameraShot.look(p, Sky.lerp(path.sun, path.skyMouth(time), 0.5 - 0.15 * s), blend);
        }
        if (time < SKY_GONE) {
            // Beside the sun, off the wolf's flank, as it bites and moves on.
            net.minecraft.world.phys.Vec3 head = path.skyHeading(BITE_SUN);
            net.minecraft.world.phys.Vec3 dn = new net.minecraft.world.phys.Vec3(head.x, 0, head.z).normalize();
            net.minecraft.world.phys.Vec3 lat = new net.minecraft.world.phys.Vec3(-dn.z, 0, dn.x);
            // Flips the sideways axis whenever it has a positive component along dh, so the camera
            // ends on the side facing away from dh or across it.
            if (lat.dot(dh) > 0) lat = lat.scale(-1);
            float s = ramp(time, BITE_SUN - 4, SKY_GONE);
            // Starts 150 * power beside the sun, 60 behind it and 30 below, and drifts to 190
            // beside, 20 behind and level by SKY_GONE.
            net.minecraft.world.phys.Vec3 p = path.sun
                    .add(lat.scale((150 + 40 * s) * power))
                    .add(dn.scale((-60 + 40 * s) * power))
                    .add(0, (-30 + 30 * s) * power, 0);
            // Looks from the sun toward a point 40 * power behind the mouth along the heading,
            // moving up to 90% of the way there. The mouth time is capped at SKY_GONE.
            net.minecraft.world.phys.Vec3 at = Sky.lerp(path.sun,
                    path.skyMouth(Math.min(time, SKY_GONE)).subtract(head.scale(40 * power)),
                    sm(rp(time, BITE_SUN, SKY_GONE)) * 0.9);
            return CameraShot.look(p, at, blend);
        }

        // THE CHAINED WOLF: low and close, then pulling back for the howl.
        if (time < BREAK + 2) {
            float s = ramp(time, STRAIN, BREAK + 2);
            net.minecraft.world.phys.Vec3 f = path.flat(path.bound);
            // Frames the bound wolf from ahead and beside it, moving in as the strain builds: 44
            // to 36 along w, 26 to 20 sideways, 9 to 7 up, all times power.
            net.minecraft.world.phys.Vec3 p = clearOfGround(f.add(path.w.scale((44 - 8 * s) * power)).add(wside.scale((26 - 6 * s) * power))
                    .add(0, (9 - 2 * s) * power, 0), 2.0);
            return CameraShot.look(p, f.add(path.w.scale(14 * power)).add(0, 15 * power, 0), blend);
        }
        if (time < CHARGE) {
            float s = ramp(time, BREAK + 2, CHARGE);
            net.minecraft.world.phys.Vec3 f = path.flat(path.bound);
            net.minecraft.world.phys.Vec3 p = clearOfGround(f.add(path.w.scale((46 + 8 * s) * power)).add(wside.scale((30 + 6 * s) * power))
                            .add(0, 3 * power, 0),
                    2.0);
            return CameraShot.look(p, f.add(path.w.scale(10 * power)).add(0, (22 + 3 * s) * power, 0), blend);
        }
        // Tracks the running wolf for the first 24 ticks of the charge, from the side and ahead,
        // looking at a point 4 * power ahead of it.
        if (time < CHARGE + 24) {
            net.minecraft.world.phys.Vec3 w = path.wolf(time);
            float s = ramp(time, CHARGE, CHARGE + 24);
            net.minecraft.world.phys.Vec3 p = clearOfGround(w.add(wside.scale((36 + 6 * s) * power)).add(path.w.scale((26 + 6 * s) * power))
                    .add(0, 5 * power, 0), 2.0);
            return CameraShot.look(p, w.add(path.w.scale(4 * power)).add(0, 14 * power, 0), blend);
        }
        if (time < LAND + 18) {
            float s = ramp(time, CHARGE + 24, LAND + 18);
            net.minecraft.world.phys.Vec3 p = clearOfGround(t.add(wside.scale((52 + 10 * s) * power)).add(path.w.scale((24 + 6 * s) * power))
                    .add(0, (7 + 6 * s) * power, 0), 2.0);
            // The look point slides from the wolf (frozen at LAND once it lands) to the target
            // between CHARGE + 30 and LAND + 4.
            net.minecraft.world.phys.Vec3 at = Sky.lerp(path.wolf(Math.min(time, LAND)).add(0, 16 * power, 0), t.add(0, 14 * power, 0),
                    sm(rp(time, CHARGE + 30, LAND + 4)));
            return CameraShot.look(p, at, blend);
        }
        if (time < LEAVE + 20) {
            float s = ramp(time, LAND + 18, LEAVE + 20);
            net.minecraft.world.phys.Vec3 p = clearOfGround(t.add(wside.scale((62 + 8 * s) * power)).add(path.w.scale((40 - 10 * s) * power))
                    .add(0, (14 + 4 * s) * power, 0), 3.0);
            return CameraShot.look(p, t.add(path.w.scale(-6 * power)).add(0, 14 * power, 0), blend);
        }
        if (time < GIANT_LAND + 16) {
            float s = ramp(time, LEAVE + 20, GIANT_LAND + 16);
            net.minecraft.world.phys.Vec3 p = clearOfGround(path.rel(-20 + 10 * s, 10, -48 + 6 * s), 3.0);
            // Before FALL the camera watches a point 30 * power below the rift. Then it tilts over
            // 20 ticks to 42 * power above the giant's layout point.
            net.minecraft.world.phys.Vec3 at = time < FALL ? path.rift.subtract(0, 30 * power, 0)
                    : Sky.lerp(path.rift.subtract(0, 30 * power, 0), path.giant.add(0, 42 * power, 0), sm(rp(time, FALL, FALL + 20)));
            return CameraShot.look(p, at, blend);
        }
        // THE GIANT: it stands and raises the sword.
        if (time < SWEEP_0) {
            float s = ramp(time, GIANT_LAND + 16, SWEEP_0);
            net.minecraft.world.phys.Vec3 g = path.giant;
            // rise pulls the camera back along gw from 66 to 92 and lifts the aim from 50 to 100,
            // both times power, as the sword goes up.
            double rise = sm(rp(time, RAISE, RAISE + 14));
            net.minecraft.world.phys.Vec3 p = clearOfGround(g.add(path.gw.scale((66 + 26 * rise) * power)).add(path.gside.scale((34 + 6 * s) * power))
                    .add(0, 3 * power, 0), 2.0);
            return CameraShot.look(p, g.add(0, (50 + 50 * rise) * power, 0), blend);
        }
        if (time < SWEEP_0 + 12) {
            float s = ramp(time, SWEEP_0, SWEEP_0 + 12);
            net.minecraft.world.phys.Vec3 p = clearOfGround(t.add(dh.scale((-10 + 6 * s) * power)).add(sd.scale((84 - 6 * s) * power))
                    .add(0, (46 - 6 * s) * power, 0), 6.0);
            return CameraShot.look(p, path.rel(52, 30, 0), blend);
        }
        if (time < NOVA + 4) {
            // Riding behind the blade, looking down its length toward the tip.
            Rig rig = tmpPose;
            // Samples the giant into tmpPose. hilt and tip must be read before the second giantAt
            // call, because that call re-poses the same rig for time - 3.
            BoxModel.Placement a = giantAt(time, rig);
            net.minecraft.world.phys.Vec3 hilt = giant.anchor("hilt", a, rig);
            net.minecraft.world.phys.Vec3 tip = giant.anchor("tip", a, rig);
            BoxModel.Placement prev = giantAt(time - 3, rig);
            // vel is the horizontal vector from the current tip back to where it was 3 ticks
            // earlier. When it is near zero, as before the sword moves, path.gside is used as the
            // direction.
            net.minecraft.world.phys.Vec3 vel = giant.anchor("tip", prev, rig).subtract(tip);
            vel = new net.minecraft.world.phys.Vec3(vel.x, 0, vel.z);
            vel = vel.lengthSqr() < 1e-6 ? path.gside : vel.normalize();
            // The camera sits 15% up the blade from the hilt, moved 24 * power opposite vel (the
            // way the tip is travelling) and raised 18 * power. It aims 92% of the way to the tip.
            net.minecraft.world.phys.Vec3 p = hilt.add(tip.subtract(hilt).scale(0.15))
                    .add(vel.scale(-24 * power)).add(0, 18 * power, 0);
            return CameraShot.look(p, Sky.lerp(hilt, tip, 0.92).add(0, 10 * power, 0), blend);
        }
        if (time < SWEEP_1 + 6) {
            // Beside the giant, looking up at it.
            float s = ramp(time, NOVA + 4, SWEEP_1 + 6);
            net.minecraft.world.phys.Vec3 g = path.giant;
            net.minecraft.world.phys.Vec3 p = clearOfGround(g.add(path.gw.scale((34 + 4 * s) * power)).add(path.gside.scale((44 + 6 * s) * power))
                    .add(0, 3 * power, 0), 2.0);
            return CameraShot.look(p, g.add(path.gw.scale(6 * power)).add(0, 50 * power, 0), blend);
        }
        if (time < SINK) {
            float s = ramp(time, SWEEP_1 + 6, SINK);
            net.minecraft.world.phys.Vec3 p = clearOfGround(path.rel(30 - 10 * s, 30 + 8 * s, 125 + 15 * s), 6.0);
            return CameraShot.look(p, path.rel(45, 44 - 8 * s, 0), blend);
        }
        // THE FLOOD.
        if (time < REBORN + 4) {
            float s = ramp(time, SINK, REBORN + 4);
            // Through the flood the camera moves from rel(-140, 60, -70) toward rel(-120, 50,
            // -60), while the aim drops from 20 to 6.
            net.minecraft.world.phys.Vec3 p = clearOfGround(path.rel(-140 + 20 * s, 60 - 10 * s, -70 + 10 * s), 6.0);
            return CameraShot.look(p, path.rel(40, 20 - 14 * s, 0), blend);
        }
        {
            // From REBORN + 4 on, the camera pulls in from 95 to 70 * power behind the target
            // along dh and drops from 55 to 30 * power. The aim drifts from a point ahead of the
            // target toward the new sun, 12% to 32% of the way.
            float s = ramp(time, REBORN + 4, END);
            net.minecraft.world.phys.Vec3 p = clearOfGround(t.add(dh.scale((-95 + 25 * s) * power)).add(sd.scale((40 - 15 * s) * power))
                    .add(0, (55 - 25 * s) * power, 0), 6.0);
            net.minecraft.world.phys.Vec3 at = Sky.lerp(t.add(dh.scale(10 * power)), newSun(time), 0.12 + 0.2 * s);
            return CameraShot.look(p, at, blend);
        }
    }

    @Override
    public void render(Draw d, float time) {
        // chains and saplings draw boxes through cur rather than a Draw parameter, so cur is set
        // before anything else and cleared when the frame ends.
        cur = d;
        float winter = (float) winter(time);
        float night = (float) night(time);
        float burn = (float) Math.min(1, burning(time));
        float reborn = (float) reborn(time);
        // Sky tint washes per era.
        Toon.sky(d, 0x7A8696, 0.55f * winter);
        // Tints are layered in this order, each weighted by its era. The flood tint rises over
        // SINK to SINK + 6 and fades over REBORN - 4 to REBORN + 6.
        Toon.sky(d, 0x05050C, 0.85f * night);
        Toon.sky(d, 0x6A1A04, 0.65f * burn);
        Toon.sky(d, 0x7AA8B0, 0.4f * (float) hold(time, SINK, 6, REBORN + 6, 10));
        Toon.sky(d, 0x9AE0B0, 0.3f * reborn);

        // Visibility windows for the three models; the giant stays drawn 4 ticks past SUNK.
        boolean skyAlive = time >= SKY_LEAP && time < SKY_GONE;
        boolean wolfAlive = time >= STRAIN && time < WOLF_GONE;
        boolean giantAlive = time >= FALL && time < SUNK + 4;
        // Ages relative to each impact; they are negative before the event. dust, burst and
        // cubeShock return early for negative ages.
        float landAge = time - LAND;
        float thunder = time - NOVA;
        float giantAge = time - GIANT_LAND;
        float brand = time - BREAK;

        // ---- SOLID ----
        BoxModel.Placement skyAt = null, wolfAt = null, giantAt = null;
        // Each placement call refills its model's pose buffer, which the mouth, glow, chain and
        // breath passes below read. A placement stays null while its model is not alive.
        if (skyAlive) { skyAt = skyAt(time); skyWolf.render(d, skyAt, light, skyPose); }
        if (wolfAlive) { wolfAt = wolfAt(time); wolf.render(d, wolfAt, light, wolfPose); }
        if (giantAlive) { giantAt = giantAt(time, giantPose); giant.render(d, giantAt, light, giantPose); }
        // mouth is null whenever the sky wolf is not drawn, and then sunAt keeps the sun at its
        // layout point.
        net.minecraft.world.phys.Vec3 mouth = skyAt == null ? null : skyWolf.anchor("mouth", skyAt, skyPose);

        d.begin(Draw.Mode.SOLID, true);
        // The old sun until it is swallowed; the new sun rising at the end.
        double sunS = sunScale(time);
        // The old sun's radius is 13 * power / 0.8 times the bite scale; the new sun uses 7 *
        // power / 0.8, grown by dawn.
        if (sunS > 0 && time < BITE_SUN + 1)
            Planets.globe(d, 8, sunAt(time, mouth), 13 * power / 0.8 * sunS, Draw.UP, time * 0.012, light, time, 20);
        double dawn = sm(rp(time, REBORN, END));
        if (dawn > 0) Planets.globe(d, 8, newSun(time), 7 * power / 0.8 * dawn, Draw.UP, time * 0.010, light, time, 20);

        // Chains show from just after the bite until shortly after the leap. Before STRAIN, wolfAt
        // is null, and chains() poses the wolf at STRAIN itself.
        if (time >= BITE_SUN + 2 && time < LEAP + 4) chains(d, time, wolfAt);
        saplings(d, time);
        // Ground debris thrown up by each impact.
        BlockDebris.Palette earth = earth();
        // One rubble call per impact, each with its own age, lifetime, count, spread, size and
        // seed offset. Strike seeds start at seed + 50 so each strike scatters differently.
        Sky.rubble(d, path.flat(path.bound), brand, 80, Quality.count(70), 120 * power, 1.4 * power, earth, light, seed + 2);
        for (int i = 0; i < strikes.length; i++)
            Sky.rubble(d, strikes[i], time - SkyWolfLayouts.strikeTick(i), 50, Quality.count(14), 60 * power, 1.1 * power, earth, light, seed + 50 + i);
        Sky.rubble(d, target, landAge, 50, Quality.count(110), 200 * power, 1.6 * power, earth, light, seed + 3);
        Sky.rubble(d, ground(path.giant), giantAge, 90, Quality.count(110), 220 * power, 1.8 * power, earth, light, seed + 6);
        Sky.rubble(d, target, thunder, 110, Quality.count(150), 300 * power, 2.2 * power, earth, light, seed + 30);
        // A second, smaller spray of nether blocks starts 3 ticks after the NOVA blast.
        Sky.rubble(d, target, thunder - 3, 90, Quality.count(60), 200 * power, 1.6 * power,
                blocks(BlockDebris.Kind.NETHER), light, seed + 31);
        d.end();
        // The fire plume is drawn after the SOLID pass ends, and only from NOVA on.
        if (thunder >= 0) Toon.plume(d, target, thunder, 80, 42 * power, Toon.FIRE_RAMP, Toon.DUST,
                0.6, light, seed + 40);

        // ---- ALPHA ----
        d.begin(Draw.Mode.ALPHA, true);
        frost(d, time);
        snow(d, time);
        flood(d, time);
        scorch(d, time);
        // breath reads wolfPose, so it needs wolfAt to have been computed this frame; the null
        // check covers frames where it was not.
        if (wolfAlive && wolfAt != null) breath(d, time, wolfAt);
        dust(d, path.flat(path.bound), brand, 70, 50 * power, 1.0, 1);
        for (int i = 0; i < strikes.length; i++)
            dust(d, strikes[i], time - SkyWolfLayouts.strikeTick(i), 40, 20 * power, 0.5, 10 + i);
        dust(d, target, landAge, 40, 60 * power, 1.2, 2);
        dust(d, ground(path.giant), giantAge, 30, 70 * power, 1.2, 3);
        dust(d, target, thunder - 4, 110, 100 * power, 1.6, 4);
        steam(d, time);
        riftCore(d, time);
        d.end();

        // ---- ADDITIVE ----
        d.begin(Draw.Mode.ADD, true);
        // sunGlow is skipped once the sun scale reaches 0.
        if (sunS > 0) sunGlow(d, time, mouth);
        if (skyAt != null) skyGlows(d, time, skyAt, mouth);
        if (wolfAt != null) wolfGlows(d, time, wolfAt);
        if (time >= STRAIN && time < HOWL_END + 2) chainSparks(d, time, wolfAt);
        pawCracks(d, time);
        if (landAge >= 0) {
            // Landing: a burst whose age runs 1.2 times faster than the clock, plus three shock
            // rings 5 ticks apart, the middle one in EMBER.
            burst(d, target.add(0, 3 * power, 0), landAge * 1.2f, 4.0, 1);
            for (int i = 0; i < 3; i++) cubeShock(d, target, landAge - i * 5, 34, (110 + i * 30) * power,
                    i == 1 ? EMBER : FIRE);
        }
        rift(d, time);
        if (giantAt != null) {
            giantGlows(d, time, giantAt);
            // While the giant falls, a fire trail runs from a model-space point 40 up on the
            // giant, along the vector back toward the rift.
            if (time < GIANT_LAND) Sky.trail(d, giantAt.point(new net.minecraft.world.phys.Vec3(0, 40, 0)),
                    path.rift.subtract(path.giantAt(time)), 14 * power, 80 * power, FIRE, 0.6f);
            blade(d, time, giantAt);
        }
        if (giantAge >= 0) {
            burst(d, ground(path.giant).add(0, 4 * power, 0), giantAge * 1.7f, 4.0, 2);
            for (int i = 0; i < 3; i++) cubeShock(d, ground(path.giant), giantAge - i * 5, 30,
                    (80 + i * 20) * power, i == 1 ? HOT : FIRE);
        }
        sweepFire(d, time);
        // The NOVA set: two bursts at different speeds and sizes, four shock rings 6 ticks apart
        // growing from 240 to 360 * power (FIRE, EMBER, FIRE, HOT), then fire rain and spreading
        // flames.
        if (time >= NOVA) {
            burst(d, target.add(0, 5 * power, 0), (time - NOVA) / 1.7f, 6.0, 20);
            burst(d, target.add(0, 3 * power, 0), (time - NOVA - 5) / 2.0f, 7.0, 21);
            for (int i = 0; i < 4; i++) cubeShock(d, target, time - NOVA - i * 6, 70, (240 + 40 * i) * power,
                    i % 2 == 0 ? FIRE : (i == 1 ? EMBER : HOT));
            fireRain(d, time);
            flames(d, time);
        }
        rebirthLight(d, time);
        d.end();
        // Cleared so cur is only set while render runs.
        cur = null;
    }

    /* ------------------------------------------------------- FX passes */

    /** Sun corona: two glows and three turning rings. */
    private void sunGlow(Draw d, float time, net.minecraft.world.phys.Vec3 mouth) {
        double s = sunScale(time);
        net.minecraft.world.phys.Vec3 c = sunAt(time, mouth);
        double R = 13 * power * s;
        // Brightness b climbs from 0.55 to 1.0 between SKY_LEAP and BITE_SUN, so the corona flares
        // as the sky wolf closes in.
        float b = (float) (0.55 + 0.45 * sm(rp(time, SKY_LEAP, BITE_SUN)));
        MultiverseFx.glow(d, c, R * 5.0, FIRE, 0.25f * b);
        MultiverseFx.glow(d, c, R * 2.4, HOT, 0.35f * b);
        // Rings lie in the plane facing the camera. Rings 0 and 2 turn one way and ring 1 the
        // other, each offset by 0.4 rad per index.
        net.minecraft.world.phys.Vec3 n = d.cam.subtract(c).normalize();
        for (int i = 0; i < 3; i++)
            MultiverseFx.ringTurned(d, c, n, R * (1.5 + 0.5 * i), R * (1.7 + 0.5 * i),
                    i == 0 ? HOT : FIRE, (0.30f - 0.08f * i) * b, time * 0.010 * (i % 2 == 0 ? 1 : -1) + i * 0.4);
    }

    /** Sky wolf eyes, and the fire at its mouth during and after the bite. */
    private void skyGlows(Draw d, float time, BoxModel.Placement at, net.minecraft.world.phys.Vec3 mouth) {
        // pulse fades the eyes and the mouth fire over the last 14 ticks before SKY_GONE.
        float pulse = (float) (1 - sm(rp(time, SKY_GONE - 14, SKY_GONE)));
        for (String b : new String[] { "eye_l", "eye_r" }) {
            net.minecraft.world.phys.Vec3 p = skyWolf.anchor(b, at, skyPose);
            MultiverseFx.glow(d, p, 6 * power, ICE, 0.6f * pulse);
            MultiverseFx.cube(d, p.x, p.y, p.z, 1.6 * power, ICE_HOT, 0.8f * pulse);
        }
        float howlT = time - BITE_SUN;
        if (howlT >= 0 && mouth != null) {
            // After the bite the mouth glow radius doubles by 30 ticks, and the fire fades between
            // 6 and 34 ticks after BITE_SUN.
            float grow = (float) ((1 - sm(rp(howlT, 6, 34))) * pulse);
            MultiverseFx.glow(d, mouth, 40 * power * (1 + howlT / 30), FIRE, 0.5f * grow);
            MultiverseFx.glow(d, mouth, 16 * power, HOT, 0.7f * grow);
            // A ring of embers spreading out from the mouth, facing the camera.
            int n = Quality.count(30);
            // uv is a basis facing the camera, so the ember ring is seen face-on. Each ember
            // cycles outward from 8 to 38 * power every 25 ticks, shrinking and fading as it goes.
            net.minecraft.world.phys.Vec3[] uv = Draw.basis(d.cam.subtract(mouth).normalize());
            for (int i = 0; i < n; i++) {
                // Evenly spaced angles, each with up to 0.3 rad of hashed jitter, keep the ring
                // from looking regular.
                double a = i * Math.PI * 2 / n + hash(70, i) * 0.3;
                double ph = (howlT * 0.04 + hash(71, i)) % 1.0;
                double rr = (8 + 30 * ph) * power;
                net.minecraft.world.phys.Vec3 p = mouth.add(uv[0].scale(Math.cos(a) * rr)).add(uv[1].scale(Math.sin(a) * rr));
                MultiverseFx.cube(d, p.x, p.y, p.z, (2.4 - 1.6 * ph) * power, i % 3 == 0 ? HOT : FIRE, (float) (0.8 * (1 - ph)) * grow);
            }
        } else if (mouth != null && time > SKY_LEAP + 28)
            MultiverseFx.glow(d, mouth, 10 * power, HOT, 0.30f * (float) rp(time, SKY_LEAP + 28, BITE_SUN));
    }

    /** Wolf eyes, howl rings from the mouth, and the roar glow after landing. */
    private void wolfGlows(Draw d, float time, BoxModel.Placement at) {
        // The eyes fade over the last 12 ticks before WOLF_GONE.
        float fade = (float) (1 - sm(rp(time, WOLF_GONE - 12, WOLF_GONE)));
        double s = 0.8 * power;
        for (String b : new String[] { "eye_l", "eye_r" }) {
            net.minecraft.world.phys.Vec3 p = wolf.anchor(b, at, wolfPose);
            MultiverseFx.glow(d, p, 2.6 * s, EYE, 0.5f * fade);
            MultiverseFx.cube(d, p.x, p.y, p.z, 0.9 * s, HOT, 0.85f * fade);
        }
        // The howl: rings pulse out from the mouth along the snout direction.
        if (time >= HOWL - 2 && time < CHARGE) {
            net.minecraft.world.phys.Vec3 m = wolf.anchor("mouth", at, wolfPose);
            net.minecraft.world.phys.Vec3 nose = wolf.anchor("nose", at, wolfPose);
            // Snout direction is the nose minus the midpoint of the two eyes, so the rings follow
            // the head pose.
            net.minecraft.world.phys.Vec3 dir = nose.subtract(wolf.anchor("eye_l", at, wolfPose)
                    .add(wolf.anchor("eye_r", at, wolfPose)).scale(0.5)).normalize();
            for (int i = 0; i < 8; i++) {
                float t = time - (HOWL + i * 3);
                // Rings start every 3 ticks from HOWL, but only while the start tick is at most
                // HOWL_END - 4. So six of the eight (i = 0 to 5) ever appear, and each lives 24
                // ticks.
                if (t < 0 || t > 24 || HOWL + i * 3 > HOWL_END - 4) continue;
                float f = t / 24f;
                // Each ring grows from 3 to 29 units (times 1.12 * power) and drifts 2 to 42 units
                // along the snout as it fades.
                double r = (3 + 26 * f) * s * 1.4;
                net.minecraft.world.phys.Vec3 c = m.add(dir.scale((2 + 40 * f) * s));
                float alpha = 0.75f * (1 - f);
                // The ring plane is the snout direction tilted toward the camera with a weight of
                // 0.8, so rings stay readable from the side.
                net.minecraft.world.phys.Vec3 plane = dir.add(d.cam.subtract(c).normalize().scale(0.8)).normalize();
                MultiverseFx.ringTurned(d, c, plane, r * 0.84, r, i % 2 == 0 ? ICE : ICE_HOT, alpha, 0.1 * i);
            }
        }
        // Roar glow at the mouth after landing.
        if (time >= LAND && time < LEAVE) {
            net.minecraft.world.phys.Vec3 m = wolf.anchor("mouth", at, wolfPose);
            MultiverseFx.glow(d, m, 5 * s * 3, EMBER,
                    0.3f * (float) hold(time, LAND + 6, 4, LEAVE - 2, 4));
        }
    }

    /** Frosty breath puffing from the nose until early in the charge. */
    private void breath(Draw d, float time, BoxModel.Placement at) {
        if (time > CHARGE + 10) return;
        net.minecraft.world.phys.Vec3 nose = wolf.anchor("nose", at, wolfPose);
        net.minecraft.world.phys.Vec3 h = path.wolfFacing(time);
        double s = 0.8 * power;
        for (int i = 0; i < 10; i++) {
            // Ten puffs share one 20-tick cycle, staggered by a tenth each. A puff drifts 6
            // forward and 3 up (times 0.8 * power) and spreads sideways by its hashed amount while
            // growing and fading.
            double ph = (time * 0.05 + i / 10.0) % 1.0;
            net.minecraft.world.phys.Vec3 p = nose.add(h.scale(ph * 6 * s)).add(0, ph * 3 * s - 1 * s, 0)
                    .add(wside.scale((hash(860, i) - 0.5) * 6 * s * ph));
            MultiverseFx.cube(d, p.x, p.y, p.z, (0.3 + 0.9 * ph) * s, BREATH, (float) (0.25 * (1 - ph)));
        }
    }

    /** The five cuff anchors (collar + four leg cuffs) for a placement. */
    private net.minecraft.world.phys.Vec3 cuff(int i, BoxModel.Placement at) {
        // Index 0 is the collar and 1 to 4 are the leg cuffs. chains and chainSparks pair cuff i
        // with peg i.
        String[] names = { "collar", "cuff_fl", "cuff_fr", "cuff_bl", "cuff_br" };
        return wolf.anchor(names[i], at, wolfPose);
    }

    /** Five iron chains from the pegs up to the wolf's cuffs; they fly apart at the break. */
    private void chains(Draw d, float time, BoxModel.Placement wolfAt) {
        // Freeze cuff positions just before the break to fly the links from there.
        if (cuffsAtBreak == null && wolfAt != null && time >= BREAK) {
            // Frozen once, on the first drawn frame at or after BREAK, from a placement a
            // hundredth of a tick before the break, so the cuffs keep the straining pose.
            BoxModel.Placement pre = wolfAt(BREAK - 0.01f);
            cuffsAtBreak = new net.minecraft.world.phys.Vec3[5];
            for (int i = 0; i < 5; i++) cuffsAtBreak[i] = cuff(i, pre);
            // Building the pre-break placement overwrote wolfPose. Re-posing at the current time
            // restores it for the eye, mouth and nose anchors read later this frame.
            wolfAt(time); // restore this frame's pose
        }
        // Before STRAIN no wolf is placed, so the chains attach to the pose at STRAIN. After the
        // break with no placement, at is null and the frozen cuffs are used.
        BoxModel.Placement at = wolfAt != null ? wolfAt : (time < BREAK ? wolfAt(Math.max(STRAIN, time)) : null);
        double taut = sm(rp(time, STRAIN, STRAIN + 12)); // sag -> tension as the strain starts
        double s = 0.8 * power;
        // Link length is 2.2 * 0.8 * 1.6 = 2.816 at power 1.
        double link = 2.2 * s * 1.6;
        for (int i = 0; i < 5; i++) {
            net.minecraft.world.phys.Vec3 peg = ground(path.peg(i));
            // The peg post and cap stand until the break; the base stone stays.
            if (time < BREAK) {
                // The post and cap belong to the intact peg and vanish at BREAK. The base stone
                // drawn below stays for as long as chains are drawn.
                cur.box(peg.add(0, 2 * s, 0), new net.minecraft.world.phys.Vec3(1.1 * s, 0, 0), new net.minecraft.world.phys.Vec3(0, 3 * s, 0), new net.minecraft.world.phys.Vec3(0, 0, 1.1 * s), IRON_DARK, light);
                cur.box(peg.add(0, 5.4 * s, 0), new net.minecraft.world.phys.Vec3(1.8 * s, 0, 0), new net.minecraft.world.phys.Vec3(0, 0.6 * s, 0), new net.minecraft.world.phys.Vec3(0, 0, 1.8 * s), IRON, light);
            }
            cur.box(peg.add(0, 0.6 * s, 0), new net.minecraft.world.phys.Vec3(3.4 * s, 0, 0), new net.minecraft.world.phys.Vec3(0, 1.2 * s, 0), new net.minecraft.world.phys.Vec3(0, 0, 3.4 * s), i % 2 == 0 ? ROCK : ROCK_DARK, light);
            net.minecraft.world.phys.Vec3 cu;
            if (time < BREAK) {
                if (at == null) continue;
                cu = cuff(i, at);
            } else if (cuffsAtBreak != null) {
                cu = cuffsAtBreak[i];
            } else continue;
            net.minecraft.world.phys.Vec3 pegTop = peg.add(0, 5 * s, 0);
            net.minecraft.world.phys.Vec3 ab = pegTop.subtract(cu);
            double len = ab.length();
            // Skips a chain whose cuff sits on the peg top, since it has no direction.
            if (len < 0.001) continue;
            // At least four links; a 20-unit chain at power 1 gets (int)(20 / 2.816) = 7.
            int links = Math.max(4, (int) (len / link));
            net.minecraft.world.phys.Vec3 along = ab.scale(1.0 / len);
            net.minecraft.world.phys.Vec3 u = along.cross(Draw.UP);
            // If the chain is vertical, the cross product vanishes, so path.side serves as the
            // sideways axis.
            if (u.lengthSqr() < 1e-4) u = path.side;
            u = u.normalize();
            net.minecraft.world.phys.Vec3 v = u.cross(along).normalize();
            // Slack sag shrinks as taut rises, and while straining a small per-chain oscillation
            // is added. The 4u(1 - u) term below peaks at 1 mid-chain, so a 20-unit chain with
            // taut 0 sags 3 units at its middle.
            double sag = (1 - taut) * len * 0.15 + (time < BREAK ? 0.4 * s * Math.sin(time * 1.9 + i) * taut : 0);
            for (int j = 0; j < links; j++) {
                double u2 = (j + 0.5) / links;
                net.minecraft.world.phys.Vec3 c = cu.add(ab.scale(u2)).add(0, -sag * 4 * u2 * (1 - u2), 0);
                // Links alternate between the two axes perpendicular to the chain, so neighbours
                // sit at right angles.
                net.minecraft.world.phys.Vec3 flip = j % 2 == 0 ? u : v;
                if (time >= BREAK) {
                    // Links fly outward from the wolf, arc up and fall, tumbling.
                    double ft = time - BREAK;
                    // Links fly radially away from the wolf's flattened bound point at a hashed
                    // speed, rising then falling on a parabola. With hash 0.5, the vertical offset
                    // 1.9 * power * t - 0.06 * power * t² returns to zero near t = 31.7 ticks.
                    net.minecraft.world.phys.Vec3 from = c.subtract(path.flat(path.bound)).normalize();
                    double spd = (0.6 + 1.6 * hash(400 + i, j)) * power;
                    c = c.add(from.scale(spd * ft)).add(0, (1.4 + hash(401 + i, j)) * power * ft - 0.06 * power * ft * ft, 0);
                    if (c.y < groundY) continue; // fallen below the ground: gone
                    // The tumble angle grows with time at a hashed rate and turns the link's axis
                    // within the u-v plane.
                    double tumble = ft * 0.3 * (1 + hash(402 + i, j));
                    flip = u.scale(Math.cos(tumble)).add(v.scale(Math.sin(tumble)));
                }
                net.minecraft.world.phys.Vec3 p2 = flip.cross(along).normalize();
                // Each link is two bars offset either side along flip. Every third link's first
                // bar uses the lighter iron.
                cur.box(c.add(flip.scale(link * 0.4)), flip.scale(0.35 * s), p2.scale(0.35 * s), along.scale(link * 0.62), j % 3 == 0 ? IRON : IRON_DARK, light);
                cur.box(c.subtract(flip.scale(link * 0.4)), flip.scale(0.35 * s), p2.scale(0.35 * s), along.scale(link * 0.62), IRON_DARK, light);
            }
        }
    }

    /** Stress sparks at the cuffs; after the break, bursts at each cuff and peg and a flash at the wolf. */
    private void chainSparks(Draw d, float time, BoxModel.Placement wolfAt) {
        double s = 0.8 * power;
        for (int i = 0; i < 5; i++) {
            if (time < BREAK) {
                // Before the break, each cuff sparks on ticks where (int) time + i is a multiple
                // of 4. So one or two cuffs spark per tick in rotation, with cuffs 0 and 4 sharing
                // ticks.
                if (wolfAt != null && ((int) time + i) % 4 == 0) {
                    net.minecraft.world.phys.Vec3 cu = cuff(i, wolfAt);
                    // Only the x jitter folds the tick into its hash index, so x changes each tick
                    // while y and z stay put per spark.
                    for (int j = 0; j < 4; j++)
                        MultiverseFx.cube(d, cu.x + (hash(420 + i, j + (int) time) - 0.5) * 4 * s, cu.y + hash(421, j) * 3 * s, cu.z + (hash(422 + i, j) - 0.5) * 4 * s, 0.4 * s, HOT, 0.8f);
                }
            } else if (cuffsAtBreak != null) {
                // After the break there is a burst at each frozen cuff and each peg. burst stops
                // at age 40, which at the 1.6 speed-up is 25 ticks after BREAK.
                burst(d, cuffsAtBreak[i], (time - BREAK) * 1.6f, 0.7, 30 + i);
                burst(d, ground(path.peg(i)).add(0, 2 * s, 0), (time - BREAK) * 1.5f, 0.9, 36 + i);
            }
        }
        // A 12-tick fire flash 16 * 0.8 * power above the wolf's bound point.
        if (time >= BREAK && time < BREAK + 12) {
            net.minecraft.world.phys.Vec3 c = path.flat(path.bound).add(0, 16 * s, 0);
            MultiverseFx.glow(d, c, 60 * s, FIRE, 0.5f * (1 - (time - BREAK) / 12f));
        }
    }

    /** A seven-armed glowing crack star at each paw strike, with a burst and a shock ring. */
    private void pawCracks(Draw d, float time) {
        for (int k = 0; k < strikes.length; k++) {
            float t = time - SkyWolfLayouts.strikeTick(k);
            if (t < 0 || t > 110) continue;
            // Fades in over 3 ticks, holds, then fades out from 50 to 110 ticks after the strike;
            // past 110 the strike is skipped.
            float alpha = (float) ((t < 3 ? t / 3.0 : 1.0) * (1 - sm(rp(t, 50, 110))));
            net.minecraft.world.phys.Vec3 o = strikes[k];
            double grow = sm(rp(t, 0, 6));
            for (int i = 0; i < 7; i++) {
                // Seven arms at even angles, each with up to 0.6 rad of hashed jitter, 7 to 17 *
                // power long at full growth, reached 6 ticks after the strike.
                double a = i * Math.PI * 2 / 7 + hash(870 + k, i) * 0.6;
                double len = (7 + 10 * hash(871 + k, i)) * power * grow;
                // Each arm kinks at its midpoint, pushed 0.8 * power sideways at angle a + 1.5. It
                // is drawn as a wider EMBER inner segment and a thinner FIRE outer one.
                net.minecraft.world.phys.Vec3 p1 = o.add(Math.cos(a) * len * 0.5, 0, Math.sin(a) * len * 0.5)
                        .add(Math.cos(a + 1.5) * 0.8 * power, 0, Math.sin(a + 1.5) * 0.8 * power);
                net.minecraft.world.phys.Vec3 p2 = o.add(Math.cos(a) * len, 0, Math.sin(a) * len);
                // Both points are re-snapped to the terrain plus 0.1, so the crack follows uneven
                // ground.
                p1 = new net.minecraft.world.phys.Vec3(p1.x, ground(p1.x, p1.z, groundY) + 0.1, p1.z);
                p2 = new net.minecraft.world.phys.Vec3(p2.x, ground(p2.x, p2.z, groundY) + 0.1, p2.z);
                crack(d, o.add(0, 0.1, 0), p1, Draw.UP, 1.0 * power, EMBER, 0.9f * alpha);
                crack(d, p1, p2, Draw.UP, 0.6 * power, FIRE, 0.75f * alpha);
            }
            // A 16-tick small burst and a 30-tick shock ring at the strike point.
            if (t < 16) smallBurst(d, o, t, 16, 6 * power, 90 + k);
            if (t < 30) cubeShock(d, o, t, 30, 22 * power, EMBER);
        }
    }

    /** Dark scorch square under each paw strike. */
    private void scorch(Draw d, float time) {
        for (int k = 0; k < strikes.length; k++) {
            float t = time - SkyWolfLayouts.strikeTick(k);
            // Scorch marks stay from each strike until tick 380, then all of them vanish together.
            if (t < 0 || time > 380) continue;
            net.minecraft.world.phys.Vec3 o = strikes[k].add(0, 0.06, 0);
            // Each square is 7.2 * power on a side, 0.06 above the strike point, fading in over 4
            // ticks to 0.6 alpha.
            double s = 3.6 * power;
            float alpha = 0.60f * (float) sm(rp(t, 0, 4));
            d.quad(o.add(-s, 0, -s), o.add(s, 0, -s), o.add(s, 0, s), o.add(-s, 0, s),
                    0x1A1210, alpha, alpha, alpha, alpha);
        }
    }

    /** A flat crack segment lying on the plane with normal n, with a wider faint halo. */
    private static void crack(Draw d, net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                              net.minecraft.world.phys.Vec3 n, double w, int rgb, float alpha) {
        // Skips near-invisible segments, and segments with no extent across the plane, where the
        // cross product vanishes.
        if (alpha < 0.02f) return;
        net.minecraft.world.phys.Vec3 dir = b.subtract(a);
        // side is perpendicular to both the segment and n, giving the half-width direction within
        // the plane.
        net.minecraft.world.phys.Vec3 side = dir.cross(n);
        if (side.lengthSqr() < 1e-8) return;
        side = side.normalize().scale(w);
        // Lifted 0.05 along n so the crack sits above the surface it lies on.
        net.minecraft.world.phys.Vec3 up = n.normalize().scale(0.05);
        net.minecraft.world.phys.Vec3 a0 = a.add(up), b0 = b.add(up);
        d.quad(a0.add(side), b0.add(side), b0.subtract(side), a0.subtract(side),
                rgb, alpha, alpha, alpha, alpha);
        side = side.scale(2.2); // wider faint halo
        d.quad(a0.add(side), b0.add(side), b0.subtract(side), a0.subtract(side),
                rgb, 0.3f * alpha, 0.3f * alpha, 0.3f * alpha, 0.3f * alpha);
    }

    /** Giant glows: visor, heart, vent embers and a cloud of embers rising around the body. */
    private void giantGlows(Draw d, float time, BoxModel.Placement at) {
        double s = 1.25 * power;
        // Every glow of the giant fades over the 22 ticks before SUNK.
        float pulse = (float) (1 - sm(rp(time, SUNK - 22, SUNK)));
        net.minecraft.world.phys.Vec3 visor = giant.anchor("visor", at, giantPose);
        net.minecraft.world.phys.Vec3 heart = giant.anchor("heart", at, giantPose);
        MultiverseFx.glow(d, visor, 7 * s, FIRE, 0.6f * pulse);
        MultiverseFx.glow(d, heart, 9 * s, EMBER, 0.5f * pulse);
        MultiverseFx.cube(d, heart.x, heart.y, heart.z, 1.4 * s, HOT, 0.7f * pulse);
        for (String v : new String[] { "vent_l", "vent_r" }) {
            net.minecraft.world.phys.Vec3 p = giant.anchor(v, at, giantPose);
            for (int i = 0; i < 6; i++) {
                // Six embers per vent, each on a 20-tick cycle, rising 14 * s from the vent and
                // shrinking.
                double ph = (time * 0.05 + i / 6.0) % 1.0;
                MultiverseFx.cube(d, p.x + (hash(880, i) - 0.5) * 2 * s, p.y + ph * 14 * s, p.z + (hash(881, i) - 0.5) * 2 * s,
                        (1.2 - 0.8 * ph) * s, ph < 0.3 ? HOT : FIRE, (float) (0.7 * (1 - ph)) * pulse);
            }
        }
        // Embers rising around the body.
        net.minecraft.world.phys.Vec3 back = at.point(new net.minecraft.world.phys.Vec3(0, 30, 0));
        // Embers scatter in a box around a model-space point 30 up on the giant: 24 wide, 12 deep
        // and from -20 to +30 high in s units. Each rises another 30 over a cycle of about 33
        // ticks.
        int n = Quality.count(24);
        for (int i = 0; i < n; i++) {
            double ph = (time * 0.03 + hash(882, i)) % 1.0;
            double bx = (hash(883, i) - 0.5) * 24 * s, bz = (hash(884, i) - 0.5) * 12 * s, by = (hash(885, i) - 0.4) * 50 * s
                    + ph * 30 * s;
            MultiverseFx.cube(d, back.x + bx, back.y + by, back.z + bz, (0.9 - 0.6 * ph) * s,
                    i % 3 == 0 ? HOT : EMBER, (float) (0.7 * (1 - ph)) * pulse);
        }
    }

    /** The burning blade: ignition along its length, rising embers, and a fire trail while it sweeps. */
    private void blade(Draw d, float time, BoxModel.Placement at) {
        if (time < IGNITE) return; // not until ignition
        // Fades with the giant over the 18 ticks before SUNK.
        double s = 1.25 * power;
        float pulse = (float) (1 - sm(rp(time, SUNK - 18, SUNK)));
        net.minecraft.world.phys.Vec3 hilt = giant.anchor("hilt", at, giantPose);
        net.minecraft.world.phys.Vec3 tip = giant.anchor("tip", at, giantPose);
        // Ignition runs hilt -> tip over 10 ticks starting at IGNITE.
        double lit = sm(rp(time, IGNITE, IGNITE + 10));
        // Samples run from hilt (u = 0) to tip (u = 1). The loop stops at the first sample beyond
        // the lit fraction, so the fire spreads from the hilt outward.
        int n = Quality.count(26);
        net.minecraft.world.phys.Vec3 dv = tip.subtract(hilt);
        for (int i = 0; i < n; i++) {
            double u = (double) i / (n - 1);
            if (u > lit) break;
            net.minecraft.world.phys.Vec3 p = hilt.add(dv.scale(u));
            double flick = 0.6 + 0.4 * Math.sin(time * 0.9 + i * 1.7);
            // flick swings between 0.2 and 1.0, so cube size varies from 1.22 to 1.7 times s.
            MultiverseFx.cube(d, p.x, p.y, p.z, (2.2 + 1.2 * flick) * s * 0.5, i % 3 == 0 ? HOT : FIRE, 0.75f * pulse);
            // Embers rising off each lit segment.
            double ph = (time * 0.07 + hash(890, i)) % 1.0;
            MultiverseFx.cube(d, p.x + (hash(891, i) - 0.5) * 3 * s, p.y + ph * 9 * s, p.z + (hash(892, i) - 0.5) * 3 * s,
                    (1.3 - ph) * s, ph < 0.3 ? HOT : EMBER, (float) (0.7 * (1 - ph)) * pulse);
        }
        // Glow along the lit part, and an ignition flash at the hilt.
        net.minecraft.world.phys.Vec3 mid = hilt.add(dv.scale(0.55 * lit));
        // Glow centred 55% of the way along the lit part, with a radius of 0.6 of the blade length
        // scaled by lit.
        MultiverseFx.glow(d, mid, dv.length() * 0.6 * lit, FIRE, 0.35f * pulse);
        if (time >= IGNITE && time < IGNITE + 12) MultiverseFx.glow(d, hilt, 30 * s, HOT, 0.6f * (1 - (time - IGNITE) / 12f));
        // Fire trail while it swings: the blade's positions over recent frames.
        if (time > SWEEP_0 && time < SWEEP_1 + 6) {
            // Up to six past samples, 1.2 ticks apart, stopping at the first that falls before
            // SWEEP_0. Each re-poses the giant into tmpPose, leaving giantPose for the current
            // frame.
            for (int k = 1; k <= 6; k++) {
                float tt = time - k * 1.2f;
                if (tt < SWEEP_0) break;
                BoxModel.Placement ph = giantAt(tt, tmpPose);
                net.minecraft.world.phys.Vec3 a = giant.anchor("hilt", ph, tmpPose), b = giant.anchor("tip", ph, tmpPose);
                int cnt = Quality.count(12);
                for (int i = 0; i < cnt; i++) {
                    // Covers the outer 75% of the blade, with cubes growing toward the tip. Older
                    // samples are smaller, cooler in colour and fainter.
                    double u = 0.25 + 0.75 * i / (cnt - 1.0);
                    net.minecraft.world.phys.Vec3 p = a.add(b.subtract(a).scale(u));
                    MultiverseFx.cube(d, p.x, p.y, p.z, (2.6 - 0.3 * k) * s * u, k < 3 ? HOT : (k < 5 ? FIRE : EMBER), 0.55f * (1 - k / 7f));
                }
            }
        }
    }

    /** How far the rift is open: opens at RIFT, closes after the giant has landed. */
    private double riftOpen(float time) {
        // Opens over 12 ticks from RIFT and closes between GIANT_LAND + 10 and GIANT_LAND + 38. At
        // RIFT + 6 it is half open, since sm(0.5) = 0.5.
        return sm(rp(time, RIFT, RIFT + 12)) * (1 - sm(rp(time, GIANT_LAND + 10, GIANT_LAND + 38)));
    }

    /**
     * Draws the rift's glowing edges, two soft glows and drifting embers, all scaled by how far
     * the rift is open. riftCore fills the dark interior using the same row layout.
     */
    private void rift(Draw d, float time) {
        float open = (float) riftOpen(time);
        if (open <= 0) return;
        net.minecraft.world.phys.Vec3 c = path.rift, side = path.side, n = Draw.UP;
        // A tall jagged lens: glowing cubes along both edges.
        int cols = 24;
        for (int i = 0; i < cols; i++) {
            double u = (double) i / (cols - 1) - 0.5; // -0.5..0.5 along height
            double yy = u * 200 * power * open;
            // Each row shifts sideways by a hashed amount plus a fixed sine wobble. riftCore
            // repeats this formula with the same hash channel so its dark quads line up with these
            // edges, so the two must change together.
            double zz = (hash(600, i) - 0.5) * 16 * power + Math.sin(i * 1.7) * 6 * power;
            double half = (1 - 4 * u * u) * 70 * power * open; // width, widest at the middle
            net.minecraft.world.phys.Vec3 base = c.add(n.scale(yy)).add(side.scale(zz));
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                // Edges sit at plus or minus half / 2 from the row centre, so fully open the lens
                // is 70 * power wide at mid height and narrows to a point at both ends.
                net.minecraft.world.phys.Vec3 e = base.add(side.scale(sgn * half * 0.5));
                MultiverseFx.cube(d, e.x, e.y, e.z, (3.0 + hash(601, i) * 2.6) * power,
                        i % 3 == 0 ? HOT : FIRE, 0.85f * open);
            }
        }
        MultiverseFx.glow(d, c, 140 * power * open, FIRE, 0.4f * open);
        MultiverseFx.glow(d, c, 60 * power * open, HOT, 0.3f * open);
        int emb = Quality.count(30);
        for (int i = 0; i < emb; i++) {
            // Embers cycle every 25 ticks, sinking 60 * power while drifting 24 * power along gw.
            double ph = (time * 0.04 + hash(610, i)) % 1.0;
            net.minecraft.world.phys.Vec3 p = c.add(side.scale((hash(611, i) - 0.5) * 40 * power))
                    .add(0, (hash(612, i) - 0.5) * 100 * power - ph * 60 * power, 0)
                    .add(path.gw.scale(ph * 24 * power));
            MultiverseFx.cube(d, p.x, p.y, p.z, (1.6 - ph) * power, i % 2 == 0 ? FIRE : EMBER, (float) (0.8 * (1 - ph)) * open);
        }
    }

    /** Dark core of the rift, filling the lens between the glowing edges. */
    private void riftCore(Draw d, float time) {
        float open = (float) riftOpen(time);
        if (open <= 0) return;
        net.minecraft.world.phys.Vec3 c = path.rift, side = path.side, n = Draw.UP;
        int cols = 24;
        for (int i = 0; i < cols; i++) {
            double u = (double) i / (cols - 1) - 0.5;
            net.minecraft.world.phys.Vec3 base = c.add(n.scale(u * 200 * power * open))
                    .add(side.scale((hash(600, i) - 0.5) * 16 * power + Math.sin(i * 1.7) * 6 * power));
            double half = (1 - 4 * u * u) * 70 * power * open;
            // Each quad spans the lens width at its row. Fully open, it is about 10.3 * power tall
            // against a row spacing of about 8.7 * power, so neighbouring quads overlap.
            net.minecraft.world.phys.Vec3 half_v = side.scale(half * 0.5), up = n.scale(200 * power * open / cols * 0.62);
            d.quad(base.add(half_v).add(up), base.subtract(half_v).add(up),
                    base.subtract(half_v).subtract(up), base.add(half_v).subtract(up),
                    i % 2 == 0 ? 0x120204 : 0x2A0606, 0.92f, 0.92f, 0.92f, 0.92f);
        }
    }

    /** The sweep's burning trench along the sword tip's path, cooling through the flood. */
    private void sweepFire(Draw d, float time) {
        if (time < SWEEP_0) return;
        // reach is the sweep angle at this tick. The trench runs from the starting angle 0.95 to
        // reach, so it lengthens as the sword moves.
        double reach = SkyWolfLayouts.sweepAngle(time);
        // cool stays at 1 until SINK - 16, falls to 0.4 at SINK and to 0 by SINK + 20. At SINK +
        // 10 it is 1 - 0.6 - 0.4 * 0.5 = 0.2.
        float cool = (float) (1 - 0.6 * sm(rp(time, SINK - 16, SINK))
                - 0.4 * sm(rp(time, SINK, SINK + 20)));
        if (cool <= 0.02f) return;
        int n = Quality.count(60);
        double a0 = 0.95;
        net.minecraft.world.phys.Vec3 prev = null;
        // n + 1 samples along the tip's path, each dropped onto the terrain plus 0.2. Consecutive
        // samples form the trench segments.
        for (int i = 0; i <= n; i++) {
            double a = a0 + (reach - a0) * i / n;
            net.minecraft.world.phys.Vec3 p = path.sweepTip(a);
            p = new net.minecraft.world.phys.Vec3(p.x, ground(p.x, p.z, groundY) + 0.2, p.z);
            if (prev != null) { // trench: wide ember crack with a hot core
                crack(d, prev, p, Draw.UP, 3.0 * power, EMBER, 0.85f * cool);
                crack(d, prev, p, Draw.UP, 1.2 * power, HOT, 0.6f * cool);
            }
            prev = p;
            float flick = 0.7f + 0.3f * (float) Math.sin(time * 0.6 + i);
            // Flames along the trench, taller and hotter where freshly cut.
            double laid = tickAt(a);
            // age is how long ago the tip passed this angle, found with tickAt. Flames are HOT for
            // 6 ticks and shrink to half height over 60.
            float age = (float) (time - laid);
            double h = (4 + 7 * hash(620, i)) * power * (1 - 0.5 * Math.min(1f, age / 60f));
            MultiverseFx.cube(d, p.x, p.y + h * 0.6, p.z, h * 0.5, age < 6 ? HOT : (i % 2 == 0 ? FIRE : EMBER),
                    0.6f * cool * flick);
            // Every third sample bursts for the 24 ticks after the tip passes it.
            if (i % 3 == 0 && age >= 0 && age < 24) smallBurst(d, p, age, 24, 9 * power, 50 + i);
        }
        if (time <= SWEEP_1) {
            // While the sword still swings, a glow and a burst on a 10-tick loop (time * 3 mod 10)
            // mark the tip.
            net.minecraft.world.phys.Vec3 tipAt = ground(path.sweepTip(reach));
            MultiverseFx.glow(d, tipAt.add(0, 4 * power, 0), 22 * power, FIRE, 0.6f);
            burst(d, tipAt, (time * 3f) % 10, 1.8, 60); // sword-tip flare while swinging
        }
    }

    /** Tick at which the sweep reaches angle a, found by bisection over the sweep (the angle falls with time). */
    private static double tickAt(double a) {
        double lo = SWEEP_0, hi = SWEEP_1;
        // Eighteen halvings of the 46-tick sweep give a resolution near 46 / 2^18, about 0.0002
        // ticks. If no tick in the sweep has an angle above a, the search ends at SWEEP_0; if
        // every tick does, it ends at SWEEP_1.
        for (int i = 0; i < 18; i++) { double m = (lo + hi) / 2; if (SkyWolfLayouts.sweepAngle(m) > a) lo = m; else hi = m; }
        return (lo + hi) / 2;
    }

    /** Fire rain: burning blocks streak down around the target and burst where they land. */
    private void fireRain(Draw d, float time) {
        if (time < NOVA || time > REBORN) return;
        int n = Quality.count(36);
        for (int i = 0; i < n; i++) {
            // Each block lands at a hashed tick between 364 and 432 after a 22-tick fall, then
            // bursts on the ground for 26 ticks.
            double endT = 364 + 68 * hash(700, i), life = 22;
            float e = (float) (time - (endT - life));
            if (e < 0 || e > life + 26) continue;
            double a = hash(701, i) * Math.PI * 2;
            // Landing radius runs from 30 to 100 * power. The square root biases landings outward,
            // offsetting the larger area of the outer ring.
            double rr = (30 + 70 * Math.sqrt(hash(702, i))) * power;
            net.minecraft.world.phys.Vec3 g = ground(new net.minecraft.world.phys.Vec3(target.x + Math.cos(a) * rr, groundY, target.z + Math.sin(a) * rr));
            if (e < life) {
                double f = e / life;
                // Each block falls in a straight line from a point 40 back in x, 140 up and 25
                // along z (times power) down to its landing spot. f² makes it speed up as it
                // falls, and five cubes trail back up the line.
                net.minecraft.world.phys.Vec3 pos = g.add(-40 * power, 140 * power, 25 * power), to = pos.subtract(g).normalize();
                net.minecraft.world.phys.Vec3 c = Sky.lerp(pos, g, f * f);
                for (int k = 0; k < 5; k++) {
                    net.minecraft.world.phys.Vec3 p = c.add(to.scale(k * 3.2 * power));
                    MultiverseFx.cube(d, p.x, p.y, p.z, (2.2 - 0.35 * k) * power, k == 0 ? HOT : (k < 3 ? FIRE : EMBER), 0.85f - 0.14f * k);
                }
            } else smallBurst(d, g, e - (float) life, 26, 9 * power, 80 + i);
        }
    }

    /** Flames creeping out over the plain after the nova, dying down before the flood. */
    private void flames(Draw d, float time) {
        // dim rises over NOVA to NOVA + 10 and dies over NOVA + 56 to NOVA + 70.
        double dim = hold(time, NOVA, 10, NOVA + 70, 14);
        if (dim <= 0) return;
        int n = Quality.count(160);
        for (int i = 0; i < n; i++) {
            double a = hash(710, i) * Math.PI * 2, rr = (10 + 120 * Math.sqrt(hash(711, i))) * power;
            // Creep: the burning area spreads outward over 30 ticks.
            double creep = (40 + 160 * rp(time, NOVA, NOVA + 30)) * power;
            // Flames beyond the creep radius are skipped. Radii reach at most 130 * power, and
            // creep reaches that about 17 ticks after NOVA, since 40 + 160 * 0.5625 = 130.
            if (rr > creep) continue;
            double x = target.x + Math.cos(a) * rr, z = target.z + Math.sin(a) * rr;
            // Each flame rises 7 * power on a cycle of about 17 ticks while shrinking, and is HOT
            // for the first quarter.
            double ph = (time * 0.06 + hash(712, i)) % 1.0;
            double y = ground(x, z, groundY) + ph * 7 * power;
            MultiverseFx.cube(d, x, y + 0.6 * power, z, (1.6 - 1.1 * ph) * power, ph < 0.25 ? HOT : (i % 2 == 0 ? FIRE : EMBER), (float) (0.7 * (1 - ph) * dim));
        }
    }

    /** Snow falling in a box around the camera during winter and again after the bite. */
    private void snow(Draw d, float time) {
        // Snow falls with winter and returns at 0.7 strength from BITE_SUN to LEAP - 4.
        double amt = winter(time) + 0.7 * hold(time, BITE_SUN, 10, LEAP - 4, 20);
        if (amt <= 0.02) return;
        int n = Quality.count(260);
        // Flakes live in a box 140 * power across, centred on the camera.
        double box = 70 * power, top = 50 * power;
        for (int i = 0; i < n; i++) {
            double sx = (hash(800, i) - 0.5) * 2 * box;
            double sz = (hash(801, i) - 0.5) * 2 * box;
            // Fall height wraps with % top, so each flake loops from the top of the box to the
            // bottom at its own hashed speed. All flakes also drift toward -x over time.
            double fall = (time * (0.35 + 0.25 * hash(802, i)) * power + hash(803, i) * top) % top;
            net.minecraft.world.phys.Vec3 p = new net.minecraft.world.phys.Vec3(
                    d.cam.x + sx + Math.sin(time * 0.05 + i) * 2 * power - time * 0.25 * power, d.cam.y + top * 0.5 - fall,
                    d.cam.z + sz);
            MultiverseFx.cube(d, p.x, p.y, p.z, (0.18 + 0.14 * hash(804, i)) * power, i % 4 == 0 ? 0xD8E8F4 : 0xFFFFFF, (float) (0.85 * Math.min(1, amt)));
        }
    }

    /** Frost: a growing disc of pale tiles around the target, melting as the giant lands. */
    private void frost(Draw d, float time) {
        double grow = sm(rp(time, FROST, FROST + 70));
        // Frost melts from GIANT_LAND - 2 to IGNITE, and nothing is drawn before it grows or once
        // it has melted.
        double melt = 1 - sm(rp(time, GIANT_LAND - 2, IGNITE));
        if (grow <= 0 || melt <= 0) return;
        double R = 46 * power * grow, s = 4 * power;
        // Square tiles of 4 * power on a grid centred on the target. At full size R is 46 * power,
        // so cells is 12 and a 25 by 25 grid is tested against the circle.
        int cells = (int) Math.ceil(R / s);
        for (int i = -cells; i <= cells; i++) for (int j = -cells; j <= cells; j++) {
            double x = i * s, z = j * s;
            if (x * x + z * z > R * R) continue;
            double y = ground(target.x + x, target.z + z, groundY) + 0.12;
            // Each cell picks one of three frost shades.
            double m = hash(810 + i, j);
            // About 30% white, 40% the middle shade and 30% the bluest, picked by each cell's
            // hash.
            int col = m < 0.30 ? 0xFFFFFF : (m < 0.70 ? 0xE6F0F8 : 0xB8D8F0);
            float a = (float) (0.75 * melt);
            net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(target.x + x - s * 0.5, y, target.z + z - s * 0.5);
            d.quad(c, c.add(s, 0, 0), c.add(s, 0, s), c.add(0, 0, s), col, a, a, a, a);
        }
    }

    /** Water rising over the ground, then shrinking to a lake ringed by grass. */
    private void flood(Draw d, float time) {
        double rise = sm(rp(time, SINK - 4, SINK + 26));
        if (rise <= 0) return;
        // drop eases in over 30 ticks from REBORN, shrinking the water to the lake radius and
        // lowering it.
        double drop = sm(rp(time, REBORN, REBORN + 30));
        double R = mix(170 * power * rise, 23.92 * power, drop), s = 6 * power; // floods wide, settles to lake size
        // The level rises from 8 * power below the ground to 2.5 above it, then drop lowers it by
        // 1.5. At rise 1 and drop 1 it sits 1.0 above groundY.
        double level = groundY - 8 * power + (8 * power + 2.5) * rise - 1.5 * drop;
        int cells = (int) Math.ceil(R / s);
        for (int i = -cells; i <= cells; i++) for (int j = -cells; j <= cells; j++) {
            double x = i * s, z = j * s;
            if (x * x + z * z > R * R) continue;
            double y = level + 0.4 * power * Math.sin(time * 0.25 + i * 0.7 + j * 1.1); // low ripple
            // Checkerboard by cell parity. In Java, (i + j) % 2 is -1 for odd negative sums, which
            // is still non-zero, so the pattern holds across the whole grid.
            int col = ((i + j) % 2 == 0) ? SEA : SEA_LIGHT;
            net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(target.x + x - s * 0.5, y, target.z + z - s * 0.5);
            d.quad(c, c.add(s, 0, 0), c.add(s, 0, s), c.add(0, 0, s), col, 0.85f, 0.85f, 0.85f, 0.85f);
        }
        // Grass tiles spreading out from the lake shore.
        double grows = sm(rp(time, REBORN, REBORN + 40));
        if (grows > 0) {
            // The grass ring grows from the lake radius 23.92 * power out to 64 * power. saplings
            // uses the same two radii, which keeps the trees inside this ring.
            double gR = 23.92 * power + (64 * power - 23.92 * power) * grows;
            int cc = (int) Math.ceil(gR / s);
            for (int i = -cc; i <= cc; i++) for (int j = -cc; j <= cc; j++) {
                double x = i * s, z = j * s;
                if (x * x + z * z > gR * gR) continue;
                if (x * x + z * z < (23.92 * power) * (23.92 * power)) continue; // leave the lake
                // About a quarter of the grass cells are left empty by hash.
                if (hash(820 + i, j) < 0.25) continue;
                double y = ground(target.x + x, target.z + z, groundY) + 0.15;
                net.minecraft.world.phys.Vec3 c = new net.minecraft.world.phys.Vec3(target.x + x - s * 0.5, y, target.z + z - s * 0.5);
                int col = hash(821 + i, j) < 0.5 ? GRASS : GRASS_LIGHT;
                d.quad(c, c.add(s, 0, 0), c.add(s, 0, s), c.add(0, 0, s), col, 0.85f, 0.85f, 0.85f, 0.85f);
            }
        }
    }

    /** Steam rising from the flooded ground. */
    private void steam(Draw d, float time) {
        float t = time - SINK;
        // Steam runs for 70 ticks from SINK. Each puff rises 40 * power per cycle, and the whole
        // cloud fades linearly with t.
        if (t < 0 || t > 70) return;
        int n = Quality.count(70);
        for (int i = 0; i < n; i++) {
            double ph = (t / 70.0 + hash(830, i)) % 1.0;
            double a = hash(831, i) * Math.PI * 2, rr = (10 + 110 * hash(832, i)) * power;
            net.minecraft.world.phys.Vec3 p = new net.minecraft.world.phys.Vec3(target.x + Math.cos(a) * rr,
                    groundY + 2 + ph * 40 * power, target.z + Math.sin(a) * rr);
            double s = (3 + 6 * ph) * power;
            MultiverseFx.cube(d, p.x, p.y, p.z, s, i % 2 == 0 ? 0xC8D0D4 : 0x9AA4AA, (float) (0.45 * (1 - ph) * (1 - t / 70.0)));
        }
    }

    /** Young trees growing in the ring around the lake. */
    private void saplings(Draw d, float time) {
        if (time < REBORN) return;
        int n = Quality.count(26);
        for (int i = 0; i < n; i++) {
            // Each tree starts growing at a hashed tick between REBORN + 6 and REBORN + 36 and
            // reaches full size 22 ticks later.
            double t0 = REBORN + 6 + 30 * hash(840, i), grow = sm(rp(time, t0, t0 + 22));
            if (grow <= 0) continue;
            // Trees stand at least 3 * power outside the lake edge, and at most 90% of the ring's
            // width beyond it.
            double a = hash(841, i) * Math.PI * 2, rr = (23.92 * power + 3 * power) + (64 * power - 23.92 * power) * 0.9 * hash(842, i);
            net.minecraft.world.phys.Vec3 base = new net.minecraft.world.phys.Vec3(target.x + Math.cos(a) * rr, ground(target.x + Math.cos(a) * rr, target.z + Math.sin(a) * rr, groundY), target.z + Math.sin(a) * rr);
            double h = (7 + 6 * hash(843, i)) * power * grow;
            // The trunk box is centred at half its height with a vertical axis of h / 2. Two
            // stacked leaf boxes follow from the trunk top, all grown by the same factor.
            cur.box(base.add(0, h * 0.5, 0), new net.minecraft.world.phys.Vec3(0.8 * power, 0, 0), new net.minecraft.world.phys.Vec3(0, h * 0.5, 0), new net.minecraft.world.phys.Vec3(0, 0, 0.8 * power), BARK, light);
            double crown = (2.8 + 1.8 * hash(844, i)) * power * grow;
            net.minecraft.world.phys.Vec3 cz = base.add(0, h, 0);
            cur.box(cz, new net.minecraft.world.phys.Vec3(crown, 0, 0), new net.minecraft.world.phys.Vec3(0, crown * 0.8, 0), new net.minecraft.world.phys.Vec3(0, 0, crown), LEAF, light);
            cur.box(cz.add(0, crown, 0), new net.minecraft.world.phys.Vec3(crown * 0.6, 0, 0), new net.minecraft.world.phys.Vec3(0, crown * 0.5, 0), new net.minecraft.world.phys.Vec3(0, 0, crown * 0.6), LEAF_LIGHT, light);
        }
    }

    /** Motes rising over the reborn ground, and a warm glow on the new sun. */
    private void rebirthLight(Draw d, float time) {
        double rise = reborn(time);
        if (rise <= 0) return;
        int n = Quality.count(60);
        for (int i = 0; i < n; i++) {
            // Motes rise 30 * power on a 50-tick cycle, in a ring 20 to 70 * power from the
            // target.
            double ph = (time * 0.02 + hash(850, i)) % 1.0;
            double a = hash(851, i) * Math.PI * 2, rr = (20 + 50 * hash(852, i)) * power;
            net.minecraft.world.phys.Vec3 p = new net.minecraft.world.phys.Vec3(target.x + Math.cos(a) * rr,
                    ground(target.x + Math.cos(a) * rr, target.z + Math.sin(a) * rr, groundY) + 1 + ph * 30 * power,
                    target.z + Math.sin(a) * rr);
            MultiverseFx.cube(d, p.x, p.y, p.z, (0.6 - 0.3 * ph) * power, i % 3 == 0 ? 0xFFE8A0 : 0xB8FF8A, (float) (0.7 * rise * (1 - ph)));
        }
        double dawn = sm(rp(time, REBORN, END));
        if (dawn > 0) MultiverseFx.glow(d, newSun(time), 40 * power * dawn, 0xFFE8A0, 0.35f);
    }

    /* --------------------------------------------------------- shared fx */

    private void burst(Draw d, net.minecraft.world.phys.Vec3 p, float t, double size, int salt) {
        if (t < 0 || t > 40) return;
        // The radius grows with the square root of age over a 40-tick life, fast at first. At age
        // 10 it is half the final 9 * power * size.
        double r = 9 * power * size * Math.sqrt(t / 40.0);
        float alpha = 1 - t / 40f;
        MultiverseFx.glow(d, p.add(0, r * 0.4, 0), r * 1.4, FIRE, 0.55f * alpha);
        if (t < 8) MultiverseFx.cube(d, p.x, p.y + r * 0.3, p.z, r * 0.45, 0xFFF6D8, 0.8f * (1 - t / 8f));
        // 110 particles only for a size above 4, so calls with size 4.0 get 34; there are at least
        // 6 either way.
        int parts = Math.max(6, Quality.count(size > 4 ? 110 : 34));
        for (int i = 0; i < parts; i++) {
            // Angles step by about 2.4 rad (the golden angle), so particles spread around the
            // circle without lining up. salt rotates the pattern and selects the hash channels.
            double a = i * 2.39996 + salt;
            double hgt = hash(300 + salt, i);
            double rr = r * (0.45 + 0.55 * hash(301 + salt, i));
            int col = (i % 5 == 0) ? 0xFFF6D8 : ((i % 3 == 0) ? EMBER : FIRE);
            MultiverseFx.cube(d, p.x + Math.cos(a) * rr, p.y + hgt * r * 1.1 + 0.5, p.z + Math.sin(a) * rr,
                    (0.9 + 1.4 * (1 - t / 40f)) * power * Math.sqrt(size), col, 0.75f * alpha);
        }
    }

    /** Small burst: a flash cube and radial sparks. */
    private void smallBurst(Draw d, net.minecraft.world.phys.Vec3 p, float t, float life, double r0, int salt) {
        if (t < 0 || t > life) return;
        float f = t / life, alpha = 1 - f;
        double r = r0 * Math.sqrt(f) + power; // never smaller than one power unit
        if (t < 5) MultiverseFx.cube(d, p.x, p.y + r * 0.5, p.z, r * 0.5, HOT, 0.8f * (1 - t / 5f));
        // At least 4 sparks. Hash channels 400 + salt and 401 + salt give each call its own
        // spread.
        int parts = Math.max(4, Quality.count(12));
        for (int i = 0; i < parts; i++) {
            double a = i * 2.39996 + salt, hgt = hash(400 + salt, i), rr = r * (0.4 + 0.6 * hash(401 + salt, i));
            MultiverseFx.cube(d, p.x + Math.cos(a) * rr, p.y + hgt * r * 1.6 + 0.5, p.z + Math.sin(a) * rr,
                    (0.7 + 0.9 * alpha) * power, i % 4 == 0 ? HOT : (i % 2 == 0 ? FIRE : EMBER), 0.75f * alpha);
        }
    }

    private void cubeShock(Draw d, net.minecraft.world.phys.Vec3 c, float t, float life, double r, int rgb) {
        if (t < 0 || t > life) return;
        // The ring radius eases out as r * (1 - (1 - f)²), reaching three quarters of the way out
        // at half life.
        double f = t / life, rad = r * (1 - (1 - f) * (1 - f));
        // Cube size grows with the final radius but never drops below 1.2. Cubes snap to a grid
        // twice their size, and the count follows the circumference at one cube per 2.4 sizes,
        // with at least 12 and at most Quality.count(170).
        double s = Math.max(1.2, r * 0.012),
               grid = s * 2.0,
               cap = 2 * Math.PI * rad / (s * 2.4);
        // For r = 240 at power 1 and f = 0.5: rad is 180, s is 2.88, and cap = 2π * 180 / 6.912,
        // about 164 cubes.
        int n = (int) Math.min(Quality.count(170), Math.max(12.0, cap));
        for (int i = 0; i < n; i++) {
            double a = i * Math.PI * 2 / n;
            double x = Math.round((c.x + Math.cos(a) * rad) / grid) * grid, z = Math.round((c.z + Math.sin(a) * rad) / grid) * grid;
            // Each cube sits on the terrain at its snapped x and z, lifted by its size, with c.y
            // as the third ground argument.
            double y = ground(x, z, c.y) + s;
            MultiverseFx.cube(d, x, y, z, s, rgb, (float) (1 - f) * 0.8f);
        }
    }

    private void dust(Draw d, net.minecraft.world.phys.Vec3 p, float t, float life, double r, double amt, int salt) {
        if (t < 0 || t > life) return;
        // Particle count scales with amt; at amt 1 it is Quality.count(36).
        int parts = Quality.count((int) (36 * amt));
        float f = t / life;
        int[] cols = { 0x8A7458, 0x6E5C46, 0x9A9A92, 0x5A4A40 };
        for (int i = 0; i < parts; i++) {
            double a = hash(900 + salt, i) * Math.PI * 2;
            double hgt = hash(902 + salt, i);
            // Spread and rise grow with the square root of age. Cube size grows linearly with age
            // and with the square root of amt, while alpha falls to 0 at the end of life.
            double rr = hash(901 + salt, i), rad = r * Math.sqrt(f) * (0.3 + 0.8 * rr), up = r * 0.5 * hgt * Math.sqrt(f) + 1;
            double s = (1.2 + 2.6 * f) * power * Math.sqrt(amt) * (0.6 + 0.6 * hgt);
            MultiverseFx.cube(d, p.x + Math.cos(a) * rad, p.y + up, p.z + Math.sin(a) * rad, s, cols[i % cols.length], 0.55f * (1 - f));
        }
    }
}
