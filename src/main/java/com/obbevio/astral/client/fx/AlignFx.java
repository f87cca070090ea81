/*
 * Plays a scripted, seeded effect film for the alignment strike, driven entirely by the tick. The
 * constructor lays out everything once from target, direction, seed and power: world centres, rift
 * points, radii, landing spots, fall start points, vent positions, blob shapes and gravity debris
 * starts. After that, the code only reads these final arrays. onTick fires one-shot sounds,
 * flashes and shakes on exact tick matches. caption and camera pick a phase from tick thresholds,
 * with the camera crossfading between shots listed in the segment table. render draws in a fixed
 * order: sky and portals first, then a solid batch, an alpha batch, unbatched bursts, bolts and
 * plume, and finally an additive batch of glows and beams.
 */
package com.obbevio.astral.client.fx;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.client.BlockDebris;
import com.obbevio.astral.client.CameraShot;
import com.obbevio.astral.client.Draw;
import com.obbevio.astral.client.FxManager;
import com.obbevio.astral.client.Quality;
import com.obbevio.astral.client.StrikeFx;

import java.util.Random;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * Alignment strike: seven worlds emerge from rifts and line up, each of the
 * first six answers its beat with an element (fire, lightning, ice, wind,
 * lava, gravity), then all six pour into Earth, which fires a beam at the
 * target.
 */
public class AlignFx extends StrikeFx {

    /**
     * World index 6 is Earth throughout (planet[6], wake(6), radius[6]). Indices 0 to 5 are the
     * element worlds, in the same order as their beats, HUE and BEAT_CAPTION.
     */
    private static final int N = 7;   // six element worlds plus Earth
    /**
     * Count of element beats; every k < BEATS loop pairs Layouts.alignBeat(k) with HUE[k],
     * planet[k] or BEAT_CAPTION[k], so these arrays must keep at least this many entries.
     */
    private static final int BEATS = 6;

    // Planet type drawn for each world.
    private static final int[] WORLD = {3, 4, 6, 7, 1, 5, 2};
    /**
     * Indexed by world: it tints beat flashes, halos, the sky, the convergence threads and the six
     * impact shockwaves; the last entry belongs to Earth.
     */
    private static final int[] HUE = {
            0xFF6A2A, 0xBFD4FF, 0x9FE8FF, 0xC8F0E4, 0xFF8A1E, 0xA070FF, 0xFFE9B0};

    // Element palettes: rock, ice, debris.
    private static final int[] ROCK = {0x4A2A1E, 0x5E3424, 0x3A2018};
    /**
     * Shards take entries 1 to 3 through 1 + k % 3, their impact glow uses entry 1, and the whole
     * array is the palette for shard bursts.
     */
    private static final int[] ICE = {0xF2FBFF, 0xCFF0FF, 0x9FDCFF, 0x6AB4E8, 0x3A6A9A};
    private static final int[] DEBRIS = {0x5A4632, 0x6E7078, 0x4A6A3A, 0x7A6248};
    /**
     * Also passed to Sky.riftSpill in halos, so portal and spill share one colour.
     */
    private static final int RIFT = 0xB45CFF;  // portal tint
    /**
     * Length in ticks of the camera crossfade after each segment start; at four ticks in, the
     * blend weight is smooth(0.5).
     */
    private static final int BLEND = 8;
    private static final double FUNNEL = 95.0;
    /**
     * One set of ejecta shapes shared by every vent; blob() rotates the launch angle by 1.1 rad
     * per vent so the fountains differ.
     */
    private static final int ERUPT_BLOBS = 14;

    /**
     * Horizontal forward direction; the worlds line up along it and every camera position is an
     * offset along it.
     */
    private final Vec3 dh;
    /**
     * Horizontal axis across dh, derived from it; the thread between the worlds runs along this
     * axis and the wind camera tracks across it.
     */
    private final Vec3 side;
    /**
     * Key light handed to every lit solid and block so all shading agrees.
     */
    private final Vec3 light;
    /**
     * at() adds the bob and the shiver on top of these points.
     */
    private final Vec3[] planet = new Vec3[N];   // drift-free cruising positions
    /**
     * Portals open here, and pushScale scales about this point, so each world grows out of its
     * rift.
     */
    private final Vec3[] rift = new Vec3[N];     // where each world appears
    /**
     * ALIGN_SCALE per world times power; drives globe size, portal size, halos and how far fall
     * starts scatter.
     */
    private final double[] radius = new double[N];
    /**
     * Target column at terrain height; the frost, crush core, beam end, blast plume and crater all
     * centre here.
     */
    private final Vec3 ground;

    /**
     * Fire-beat landing spots on the terrain; rockFrom holds the matching start points inside the
     * fire world.
     */
    private final Vec3[] rocks = new Vec3[Layouts.ALIGN_ROCKS];
    private final Vec3[] rockFrom = new Vec3[Layouts.ALIGN_ROCKS];
    /**
     * Landing marks for the lightning beat; bolts start under the cloud deck, so they need no
     * start points.
     */
    private final Vec3[] bolts = new Vec3[Layouts.ALIGN_BOLTS];
    /**
     * Ice slab landing spots, with shardFrom as matching start points inside world 2.
     */
    private final Vec3[] shards = new Vec3[Layouts.ALIGN_SHARDS];
    private final Vec3[] shardFrom = new Vec3[Layouts.ALIGN_SHARDS];
    /**
     * Lava drop landing spots, with dropFrom as start points inside world 4.
     */
    private final Vec3[] drops = new Vec3[Layouts.ALIGN_DROPS];
    private final Vec3[] dropFrom = new Vec3[Layouts.ALIGN_DROPS];
    // Lava beat: vents that erupt in fountains of molten blobs.
    private final Vec3[] vents = new Vec3[Layouts.ALIGN_ERUPTIONS];
    /**
     * blob() reads index 0 as launch angle, 1 as outward speed, 2 as upward speed and 3 as size,
     * each scaled by power.
     */
    private final double[][] blobs = new double[ERUPT_BLOBS][];   // per ejecta: angle, out, up, size
    // Gravity beat: ground blocks drawn in toward a core above the target
    // until the crush.
    private static final int GRAV_DEBRIS = 30;
    private static final int WIND_DEBRIS = 26;
    /**
     * Resting start points of the gravity debris, lifted 0.6 above the terrain.
     */
    private final Vec3[] gravFrom = new Vec3[GRAV_DEBRIS];

    /**
     * Start ticks of the ten camera shots: opening, six beats, gathering, then the fixed ticks 346
     * and 358 for the beam and the impact. camera() needs these in ascending order.
     */
    private final int[] segment;

    /**
     * Precomputes every position and shape from the arguments, so later calls can evaluate any
     * tick without further state.
     */
    public AlignFx(Vec3 target, Vec3 dir, long seed, float power, boolean caster) {
        super(WeaponType.ALIGNMENT, target, dir, seed, power, caster);
        // dh must be set before side, which is derived from it, and both must be set before the
        // Layouts calls below.
        dh = dirH();
        side = Layouts.side(dh);
        light = keyLight();
        ground = new Vec3(target.x, ground(target.x, target.z, target.y), target.z);

        // Each world's cruising point, rift point and radius scale with power, so a weaker strike
        // is smaller and closer.
        for (int i = 0; i < N; i++) {
            planet[i] = Layouts.alignPlanet(target, dh, i, power);
            rift[i] = Layouts.alignRift(target, dh, i, power);
            radius[i] = Layouts.ALIGN_SCALE[i] * power;
        }

        // Impact points on the ground; falling pieces start inside their world.
        java.util.Random rnd = new java.util.Random(seed * 17L + 3);
        // Layout slot 0 is the fire world. Starts lie within 0.9 of its radius, so rocks appear
        // from inside the globe.
        for (int k = 0; k < rocks.length; k++) {
            rocks[k] = grounded(Layouts.alignSpot(target, seed, 0, k, power));
            rockFrom[k] = planet[0].add(spread(rnd, radius[0] * 0.9));
        }
        // Slot 1 (lightning) only needs ground marks and draws no random numbers.
        for (int k = 0; k < bolts.length; k++)
            bolts[k] = grounded(Layouts.alignSpot(target, seed, 1, k, power));
        // Slot 2 (ice) starts spread a little wider, at 1.1 times the radius.
        for (int k = 0; k < shards.length; k++) {
            shards[k] = grounded(Layouts.alignSpot(target, seed, 2, k, power));
            shardFrom[k] = planet[2].add(spread(rnd, radius[2] * 1.1));
        }
        // Slot 4 (lava); the wind and gravity beats use their own layouts instead of alignSpot.
        for (int k = 0; k < drops.length; k++) {
            drops[k] = grounded(Layouts.alignSpot(target, seed, 4, k, power));
            dropFrom[k] = planet[4].add(spread(rnd, radius[4] * 0.9));
        }
        // Vent positions come from their own layout call and consume no random numbers.
        for (int k = 0; k < vents.length; k++)
            vents[k] = grounded(Layouts.alignVent(target, seed, k, power));
        // Angle 0 to 2π, outward speed 0.15 to 0.55, upward speed 1.1 to 2.0, size 0.7 to 1.5.
        for (int k = 0; k < blobs.length; k++)
            blobs[k] = new double[]{rnd.nextDouble() * Math.PI * 2,
                    0.15 + rnd.nextDouble() * 0.4, 1.1 + rnd.nextDouble() * 0.9,
                    0.7 + rnd.nextDouble() * 0.8};
        // Start radius is 8 to 42 times power around the target, so a pile of debris forms well
        // outside the crush point.
        for (int k = 0; k < GRAV_DEBRIS; k++) {
            // Start well out in the field, grounded where they lie.
            double ang = rnd.nextDouble() * Math.PI * 2, r = (8 + rnd.nextDouble() * 34) * power;
            gravFrom[k] = grounded(new Vec3(target.x + Math.cos(ang) * r, target.y,
                    target.z + Math.sin(ang) * r)).add(0, 0.6, 0);
        }

        // Ten starts give ten shots, matching cases 0 to 9 of shot().
        segment = new int[]{0, Layouts.alignBeat(0), Layouts.alignBeat(1),
                Layouts.alignBeat(2), Layouts.alignBeat(3), Layouts.alignBeat(4),
                Layouts.alignBeat(5), Layouts.ALIGN_GATHER, 346, 358};
    }

    /**
     * Keeps x and z and replaces y with terrain height; the input y is ignored and target.y is
     * passed as the search height.
     */
    private Vec3 grounded(Vec3 xz) {
        return new Vec3(xz.x, ground(xz.x, xz.z, target.y), xz.z);
    }

    /**
     * Uniform over a disc of radius r, since the square root of a uniform value spreads points
     * evenly by area, and pushed down by 0 to r/2. With r = 10, the horizontal offset is at most
     * 10 and the drop lies between 0 and 5.
     */
    private static Vec3 spread(java.util.Random rnd, double r) {
        double ang = rnd.nextDouble() * Math.PI * 2,
                d = r * Math.sqrt(rnd.nextDouble());
        return new Vec3(Math.cos(ang) * d, -r * 0.5 * rnd.nextDouble(), Math.sin(ang) * d);
    }

    /** Tick at which world {@code i} starts to leave, staggered per world. */
    private static int leaveAt(int i) {
        // World 0 leaves at tick 390 and Earth at 408, three ticks apart.
        return 390 + i * 3;
    }

    /**
     * Activity level from 0 to 1. An element world ramps to 1 over the 8 ticks after its beat,
     * then settles to 0.3 (1 − 0.7) from 8 ticks before the end of its beat window to 6 after it.
     * Earth instead rises between gather and fire and falls to 0 between 360 and 394.
     */
    private static float wake(int k, float tick) {
        if (k >= 6) // Earth: lit for the grand finale charge.
            return smooth(ramp(tick, Layouts.ALIGN_GATHER, Layouts.ALIGN_FIRE))
                    * (1 - smooth(ramp(tick, 360, 394)));
        // Any k from 0 to 5 maps to its own beat start; callers pass 6 for Earth.
        int beat = Layouts.alignBeat(k);
        // On from its beat, then down to a lower glow once the beat is over.
        return smooth(ramp(tick, beat, beat + 8)) * (1 - 0.7f * smooth(ramp(tick,
                beat + Layouts.ALIGN_BEAT_LEN - 8, beat + Layouts.ALIGN_BEAT_LEN + 6)));
    }

    /** How much of the lasting ground marks is left, fading at film end. */
    private float lasting(float tick) {
        // Multiplies every lasting ground mark (scorches, pools, frost, shards, crater), so they
        // all vanish together between 40 ticks before film end and 10 after.
        return 1 - smooth(ramp(tick, filmEnd() - 40, filmEnd() + 10));
    }

    /** Emergence from the world's rift, faded out again when it leaves. */
    private float out(int i, float tick) {
        // Fades over 30 ticks from the world's staggered leave tick, so the last world, Earth, is
        // gone by 438.
        float leave = smooth(ramp(tick, leaveAt(i), leaveAt(i) + 30));
        // 0 before emergence and after leaving; used as the pushScale factor and the halo weight,
        // so a world and its glow shrink back into the rift together.
        return (float) Layouts.alignEmerge(i, tick) * (1 - leave);
    }

    private Vec3 at(int i, float tick) {
        // Bobs by 1.2 times power, with a phase offset of 1.3 rad per world so the line does not
        // bob in step.
        Vec3 p = planet[i].add(0, Math.sin(tick * 0.05 + i * 1.3) * 1.2 * power, 0);
        float w = i < 6 ? wake(i, tick) : wake(6, tick);
        // After a beat, wake holds at 0.3, which is above 0.2, so a world keeps a weaker shiver
        // after its beat instead of stopping.
        if (w > 0.2f)  // shiver while the world is active
            p = p.add(side.scale(Math.sin(tick * 2.7 + i) * 0.35 * w * power))
                    .add(0, Math.cos(tick * 3.1) * 0.3 * w * power, 0);
        return p;
    }
    /**
     * Funnel base on the terrain, moved along the wind track by Layouts.alignWindF; the funnel,
     * its lights, the wind shakes and the wind camera all read this one point.
     */
    private Vec3 windBase(float tick) {
        return grounded(Layouts.alignWind(target, dh, seed,
                Layouts.alignWindF(tick), power));
    }

    // ---- sound ----

    @Override protected void onTick(int tick) {
        // Every cue below tests exact tick equality, so each fires only on its own tick value.
        if (tick == 4)  // low drone under the whole film
            filmSound(AstralSounds.COSMIC_DRONE, 0.8f, 1.0f);
        // Rift shimmer as each world opens.
        for (int i = 0; i < N; i++)
            if (tick == Layouts.alignRiftTick(i))
                filmSound(SoundEvents.END_PORTAL_SPAWN, 1.2f + i * 0.05f, 0.5f);
        // The moment the line locks: a flash at Earth and the beacon sound.
        if (tick == Layouts.ALIGN_LOCKED) {
            FxManager.flash(0.35f, 0xFFF4DC, planet[6]);
            filmSound(SoundEvents.BEACON_ACTIVATE, 0.6f, 1.0f);
        }
        // Each beat flashes its world in its own hue; pitch rises by 0.12 per beat.
        for (int k = 0; k < BEATS; k++)
            if (tick == Layouts.alignBeat(k)) {
                FxManager.flash(0.12f, HUE[k], planet[k]);
                filmSound(SoundEvents.BEACON_POWER_SELECT, 0.6f + 0.12f * k, 0.9f);
            }
        // Whoosh of incoming meteors, then the impacts themselves.
        for (int k = 0; k < rocks.length; k++) {
            // The whoosh plays ALIGN_ROCK_FALL ticks before landing, on every third rock only, and
            // the blast on every second rock only, which keeps the number of overlapping sounds
            // down.
            int hit = Layouts.alignRockTick(k);
            if (tick == hit - Layouts.ALIGN_ROCK_FALL && k % 3 == 0)
                filmSound(SoundEvents.FIRECHARGE_USE, 0.6f + k * 0.03f, 0.8f);
            if (tick == hit) {
                FxManager.shake(2.2f, rocks[k]);
                if (k % 2 == 0)
                    filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                            0.8f + k % 4 * 0.08f, 0.7f);
            }
        }
        // Bolt strikes, then the ice shards and the frost.
        for (int k = 0; k < bolts.length; k++)
            if (tick == Layouts.alignBoltTick(k)) {
                FxManager.flash(0.3f, 0xDDE8FF, bolts[k]);
                FxManager.shake(1.6f, bolts[k]);
                filmSound(SoundEvents.LIGHTNING_BOLT_THUNDER, 0.8f + k % 5 * 0.1f, 0.8f);
            }
        for (int k = 0; k < shards.length; k++)
            if (tick == Layouts.alignShardTick(k) && k % 3 == 0)
                filmSound(AstralSounds.GLACIER_CRACKLE, 0.9f + k % 6 * 0.08f, 0.8f);
        {
            // The frost tick is shared with frost() and the ice shockwave in iceLight, which count
            // time from the same sum.
            int frost = Layouts.alignStrike(2) + Layouts.ALIGN_FROST;
            if (tick == frost) {
                FxManager.flash(0.25f, 0xE8F6FF, ground);
                filmSound(AstralSounds.GLACIER_IMPACT, 1.2f, 1.0f);
            }
        }
        {   // Wind: gusts and shaking along the funnel's track.
            // While the funnel runs, a gust plays every 6 ticks after the wind strike and a shake
            // every 4 ticks at the funnel's current base.
            int wind = Layouts.alignStrike(3);
            if (tick >= wind && tick <= wind + Layouts.ALIGN_WIND_TICKS) {
                if ((tick - wind) % 6 == 0)
                    filmSound(SoundEvents.ELYTRA_FLYING, 0.6f, 0.7f);
                if (tick % 4 == 0) FxManager.shake(1.2f, windBase(tick));
            }
        }
        // Lava: falling drops, then the vent eruptions.
        for (int k = 0; k < drops.length; k++)
            if (tick == Layouts.alignDropTick(k) && k % 3 == 0)
                filmSound(SoundEvents.LAVA_POP, 0.6f, 0.9f);
        // Each vent gets a flash, a strong shake and two layered sounds on its eruption tick.
        for (int k = 0; k < vents.length; k++)
            if (tick == Layouts.alignEruptTick(k)) {
                FxManager.flash(0.3f, 0xFF8A3C, vents[k]);
                FxManager.shake(4f, vents[k]);
                filmSound(net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                        0.6f, 0.9f);
                filmSound(SoundEvents.LAVA_AMBIENT, 0.6f, 1.0f);
            }
        // Gravity: warden charge, a growing rumble, then the crush.
        {
            // Between the gravity strike and the crush, every third tick shakes with strength
            // growing from 0.6 to 2.6.
            int grav = Layouts.alignStrike(5);
            int crush = Layouts.alignCrushTick();
            if (tick == grav) filmSound(SoundEvents.WARDEN_SONIC_CHARGE, 0.5f, 1.0f);
            if (tick > grav && tick < crush && tick % 3 == 0)
                FxManager.shake(0.6f + 2f * ramp(tick, grav, crush), ground);
            // The crush flash, shake and camera cue fall on the same tick that pulled() stops
            // drawing debris and gravityLight starts its shockwaves.
            if (tick == crush) {
                FxManager.flash(0.6f, 0xC8A0FF, ground);
                FxManager.shake(9f, ground);
                filmSound(SoundEvents.ANVIL_LAND, 0.4f, 1.0f);
                filmShot();
            }
        }
        // Convergence: each thread drawing in, then the great charge.
        for (int i = 0; i < BEATS; i++)
            if (tick == Layouts.ALIGN_GATHER + i * 3)
                filmSound(SoundEvents.BEACON_POWER_SELECT, 0.8f + i * 0.1f, 0.8f);
        // Charge sound from 334 up to the fire tick.
        filmCharge(tick, 334, Layouts.ALIGN_FIRE);
        if (tick == Layouts.ALIGN_FIRE) {
            FxManager.flash(0.5f, 0xFFF4DC, planet[6]);
            filmSound(SoundEvents.BEACON_ACTIVATE, 0.5f, 1.0f);
        }
        // The blast: full white flash, the largest shake and a camera cue.
        if (tick == Layouts.ALIGN_BLAST) {
            FxManager.flash(1f, 0xFFFFFF, ground);
            FxManager.shake(14f, ground);
            filmShot();
            filmSound(AstralSounds.HEAVY_BLAST, 0.7f, 1.0f);
        }
        // Every fifth tick after the blast, the aftershake eases from 7 down toward 1 by tick 404.
        if (tick > Layouts.ALIGN_BLAST && tick < 404)
            if (tick % 5 == 0) FxManager.shake(6f * (1 - ramp(tick,
                    Layouts.ALIGN_BLAST, 404f)) + 1f,
                    ground);
    }

    // ---- captions and camera ----

    private static final String[] BEAT_CAPTION = {
            "caption.astralordnance.align_fire",
            "caption.astralordnance.align_lightning",
            "caption.astralordnance.align_ice",
            "caption.astralordnance.align_wind",
            "caption.astralordnance.align_lava",
            "caption.astralordnance.align_gravity"};

    /**
     * Order matters: each test assumes the earlier ones failed.
     */
    @Override public String caption(float tick) {
        if (tick < 40) return "caption.astralordnance.rift_opening";
        if (tick < Layouts.alignBeat(0)) return "caption.astralordnance.aligning_worlds";
        // Scans from the last beat down and returns the highest-index beat already started; once
        // ALIGN_GATHER is reached no beat caption matches.
        for (int k = BEATS - 1; k >= 0; k--)
            if (tick >= Layouts.alignBeat(k) && tick < Layouts.ALIGN_GATHER)
                return BEAT_CAPTION[k];
        if (tick < Layouts.ALIGN_FIRE) return "caption.astralordnance.align_all";
        // Firing lasts until 384, after which the impact caption holds.
        if (tick < 384) return "caption.astralordnance.firing";
        return "caption.astralordnance.impact";
    }

    @Override public CameraShot camera(float tick) {
        // No shot is given for the first 4 ticks; filmBlend also starts at 4.
        if (tick < 4) return null;
        int s;
        // Linear scan for the last segment whose start is at or before tick. A tick at or past 358
        // gives s = 9, which falls to shot()'s default case.
        for (s = 0; s + 1 < segment.length && tick >= segment[s + 1]; s++) {}
        Vec3 pos, look;
        {
            Vec3[] r = shot(s, tick);
            pos = r[0];
            look = r[1];
            // Segment 0 has no predecessor, so it is never blended.
            if (s > 0) {
                float k = smooth(ramp(tick, segment[s], segment[s] + BLEND));
                if (k < 1) {
                    // The previous shot is evaluated at the current tick, so it keeps moving
                    // during the crossfade rather than freezing.
                    Vec3[] prev = shot(s - 1, tick);
                    pos = Sky.lerp(prev[0], pos, k);
                    look = Sky.lerp(prev[1], look, k);
                }
            }
        }
        // The position is kept at least 5 above ground, and filmBlend eases from the game view
        // into the film between ticks 4 and 24.
        return CameraShot.look(clearOfGround(pos, 5.0), look,
                filmBlend(tick, 4, 12, 24));
    }

    /** Shot {@code s} at {@code tick}: camera position and look point. */
    private Vec3[] shot(int s, float tick) {
        double p = power;
        // A point high above the target, along the line of worlds.
        Vec3 upAxis = target.add(dh.scale(20 * p)).add(0, 150 * Math.max(0.7, p), 0);
        switch (s) {
            // The smoothed push moves the camera from 200p to 166p behind the target along dh. The
            // look point lies 82% of the way to upAxis.
            case 0: {
                // Opening: a slow push in from far back, looking up at the sky.
                float dr = smooth(ramp(tick, 0, segment[1]));
                return new Vec3[]{target.add(dh.scale(p * (-200 + 34 * dr)))
                        .add(side.scale(20 * p)).add(0, 12, 0),
                        Sky.lerp(target.add(dh.scale(40 * p)).add(0, 30, 0),
                                upAxis, 0.82)};
            }
            // Linear ramps here and in later beats make a steady drift; the look point sits 62% of
            // the way from the fire world to the ground.
            case 1: {
                // Fire beat: a low sideways glide, looking between the fire
                // world and the ground.
                float dr = ramp(tick, segment[1], segment[2]);
                return new Vec3[]{target.add(dh.scale(p * (-82 + 10 * dr)))
                        .add(side.scale(p * (-60 + 8 * dr))).add(0, 5, 0),
                        Sky.lerp(planet[0], ground, 0.62)};
            }
            case 2: {
                // Lightning beat: looking up at the storm over the target.
                float dr = ramp(tick, segment[2], segment[3]);
                // The camera slides from 44p to 34p sideways and looks 30 above the ground, where
                // the storm deck and bolts are.
                return new Vec3[]{target.add(dh.scale(-84 * p))
                        .add(side.scale(p * (44 - 10 * dr))).add(0, 8, 0),
                        ground.add(dh.scale(6 * p)).add(0, 30, 0)};
            }
            case 3: {
                // Ice beat: high view sinking onto the frost.
                float dr = ramp(tick, segment[3], segment[4]);
                // The height sinks from 46p to 38p while the camera looks at the frost centre.
                return new Vec3[]{target.add(dh.scale(-60 * p)).add(side.scale(-26 * p))
                        .add(0, p * (46 - 8 * dr), 0),
                        ground.add(0, 2, 0)};
            }
            case 4: {
                // Wind beat: track the funnel sideways as it moves.
                Vec3 b = windBase(tick);
                // Keeps 70% of the funnel base's sideways offset and none of its forward offset,
                // so the camera follows the funnel across the field from a fixed distance behind.
                Vec3 along = target.add(side.scale(side.dot(b.subtract(target)) * 0.7));
                return new Vec3[]{along.add(dh.scale(-78 * p)).add(0, 16, 0),
                        b.add(0, 34 * p, 0)};
            }
            case 5: {
                // Lava beat: low view drifting in on the vents.
                float dr = ramp(tick, segment[5], segment[6]);
                return new Vec3[]{target.add(dh.scale(p * (-52 + 8 * dr)))
                        .add(side.scale(34 * p)).add(0, 10, 0),
                        ground.add(0, 8, 0)};
            }
            // With power 1, the camera moves from 62 to 48 behind the target by the crush, then
            // out to 58 and up from 24 to 38 over the next 14 ticks.
            case 6: {
                // Gravity beat: push in while the pull builds, then rise
                // back after the crush.
                float push = smooth(ramp(tick, Layouts.alignStrike(5),
                        Layouts.alignCrushTick()));
                float rise = smooth(ramp(tick, Layouts.alignCrushTick(),
                        Layouts.alignCrushTick() + 14));
                return new Vec3[]{target.add(dh.scale(p * (-62 + 14 * push - 10 * rise)))
                        .add(side.scale(10 * p)).add(0, p * (24 + 14 * rise), 0),
                        ground.add(0, 3, 0)};
            }
            case 7: {
                // Convergence: far back, looking up toward Earth.
                float dr = ramp(tick, segment[7], segment[8]);
                // The camera creeps from 215p to 185p behind the target; the look point is 85% of
                // the way to Earth.
                return new Vec3[]{target.add(dh.scale(p * (-215 + 30 * dr)))
                        .add(side.scale(-18 * p)).add(0, 26, 0),
                        Sky.lerp(ground.add(0, 30, 0), planet[6], 0.85)};
            }
            // The look point moves from Earth to 10 above the ground on the same ramp the beam
            // uses, so the view stays on the beam head.
            case 8: {
                // The beam: the view follows it from Earth down to the ground.
                float b = smooth(ramp(tick, Layouts.ALIGN_FIRE, Layouts.ALIGN_BLAST));
                return new Vec3[]{target.add(dh.scale(-135 * p)).add(side.scale(44 * p))
                        .add(0, 22, 0), Sky.lerp(planet[6],
                        ground.add(0, 10, 0), b)};
            }
            // Starts from case 8's position, so the crossfade into it is seamless, then pulls out
            // and up over 80 ticks from tick 358.
            default: {
                // Impact: pull far back and up over the blast.
                float dr = smooth(ramp(tick, segment[9], segment[9] + 80));
                Vec3 near = target.add(dh.scale(-135 * p)).add(side.scale(44 * p))
                        .add(0, 22, 0);
                Vec3 far = target.add(dh.scale(-250 * p)).add(side.scale(120 * p))
                        .add(0, 140 * p, 0);
                return new Vec3[]{Sky.lerp(near, far, dr),
                        Sky.lerp(ground.add(0, 10, 0), ground.add(0, 30, 0), dr)};
            }
        }
    }

    // ---- render ----

    @Override public void render(Draw d, float tick) {
        // Sky first, so everything else draws over the darkening.
        sky(d, tick);
        // Portals are drawn only while their rift is more than 1% open.
        for (int i = 0; i < N; i++) {
            float o = riftOpen(i, tick);
            if (o > 0.01f)
                d.portal(rift[i], Sky.DOWN, radius[i] * 1.25 * o, tick, RIFT);
        }
        // Solid geometry comes before the alpha batch, so translucent rings and frost blend over
        // worlds and debris.
        d.begin(Draw.Mode.SOLID, true);
        worlds(d, tick);
        rocks(d, tick);
        storm(d, tick);
        shards(d, tick);
        funnel(d, tick);
        molten(d, tick);
        pulled(d, tick);
        d.end();
        d.begin(Draw.Mode.ALPHA, true);
        rings(d, tick);
        frost(d, tick);
        d.end();

        // Bursts, strike bolts and the plume take their own draw calls outside the batches.
        bursts(d, tick);
        boltStrikes(d, tick);
        // The impact plume, drawn outside the batched passes.
        float tc = tick - Layouts.ALIGN_BLAST;
        Toon.plume(d, ground, tc, 130f, 40 * power, Toon.FIRE_RAMP,
                Toon.DUST_RAMP, 0.55, light, seed + 5);

        // Additive glows, beams and shockwaves come last, so they brighten everything beneath
        // them.
        d.begin(Draw.Mode.ADD, true);
        halos(d, tick);
        thread(d, tick);
        fireLight(d, tick);
        stormLight(d, tick);
        iceLight(d, tick);
        windLight(d, tick);
        lavaLight(d, tick);
        gravityLight(d, tick);
        finale(d, tick);
        d.end();
    }

    private void sky(Draw d, float tick) {
        // Darken the sky for the film, tinted by the element of the
        // current beat.
        float day = smooth(ramp(tick, 2, 40))
                * (1 - smooth(ramp(tick, filmEnd() - 50, filmEnd() + 10)));
        if (day < 0.01f) return;
        // Base night colour and alpha, shifted by whichever beat is active.
        int c = 0x0A1028;
        float a = 0.42f * day;
        for (int k = 0; k < BEATS; k++) {
            // Only the beat in progress tints the sky.
            float w = smooth(ramp(tick, Layouts.alignBeat(k), Layouts.alignStrike(k)))
                    * (1 - smooth(ramp(tick, Layouts.alignBeat(k + 1),
                    Layouts.alignBeat(k + 1) + 8)));
            if (w > 0.01f)
                c = Planets.mix(c, k == 1 ? 0x05070F :
                        Planets.mix(HUE[k], 0, 0.6), 0.5 * w);
            if (k == 1) a += 0.2f * w * day;
        }
        Toon.sky(d, c, a);
    }

    private void worlds(Draw d, float tick) {
        for (int i = 0; i < N; i++) {
            float o = out(i, tick);
            if (o < 0.005f) continue;
            Vec3 c = at(i, tick);
            // Poles tilt back against dh and fan sideways by index, from −0.3 for world 0 to +0.3
            // for Earth.
            Vec3 pole = Draw.UP.add(dh.scale(-0.3)).add(side.scale(0.1 * (i - 3))).normalize();
            double spin = tick * 0.012 + i * 1.7;
            // World 3 spins up during its beat.
            if (i == 3)
                spin += 0.5 * smooth(ramp(tick, Layouts.alignBeat(i),
                        Layouts.alignStrike(i) + 30)) * (tick - Layouts.alignBeat(i)) * 0.06;
            // Answering its beat, the world swells a touch -- Earth more so
            // in the great charge.
            float swell = 1 + 0.08f * (i < 6 ? wake(i, tick) : 2.5f * wake(6, tick));
            // The scale about the rift point shrinks the globe into its rift while emerging or
            // leaving; each push is paired with the popScale below.
            d.pushScale(rift[i], o);
            Planets.globe(d, WORLD[i], c,
                    radius[i] * swell, pole, spin, Planets.sun(d, c, side), tick, 0);
            d.popScale();
        }
    }

    private void rocks(Draw d, float tick) {
        for (int k = 0; k < rocks.length; k++) {
            // Rocks are drawn only during their fall window; after landing, bursts and light take
            // over.
            float t = tick - Layouts.alignRockTick(k);
            if (t < -Layouts.ALIGN_ROCK_FALL) continue;
            if (t >= 0) continue;   // already landed
            Vec3 p = rockPos(k, t);
            // The scale is capped at 1.5, so rocks stop growing above power 0.79.
            BlockDebris.tumble(blocks(BlockDebris.Kind.MARS), k, p.x, p.y, p.z,
                    Math.min(1.5, 1.9 * power), tick * 0.3, light);
        }
    }

    private Vec3 rockPos(int k, float t) {
        // Goes from 0 at the start of the fall to 1 at landing; squaring it makes the rock
        // accelerate. Halfway through the fall time it has covered 25% of the path.
        float k2 = 1 + t / Layouts.ALIGN_ROCK_FALL;   // (t + 10) / 10
        return Sky.lerp(rockFrom[k], rocks[k], k2 * k2);
    }

    // -- storm: a dark cloud deck over the target --

    private float stormUp(float tick) {
        int beat = Layouts.alignBeat(1);
        return smooth(ramp(tick, beat - 4, beat + 12))
                * (1 - smooth(ramp(tick, beat + Layouts.ALIGN_BEAT_LEN + 2,
                beat + Layouts.ALIGN_BEAT_LEN + 22)));
    }

    private Vec3 deck() {
        // Deck centre 66p above the ground and 10p ahead along dh; bolts and cloud flickers hang
        // from it.
        return ground.add(dh.scale(10f * power)).add(0, 66f * power, 0);
    }

    private void storm(Draw d, float tick) {
        float s = stormUp(tick);
        if (s < 0.02f) return;
        Vec3 c = deck();
        Vec3 x = new Vec3(1, 0, 0), y = Draw.UP, z = new Vec3(0, 0, 1);
        // A flat central ovoid, 48p wide times build-up and 7p thick, with ten slowly turning
        // puffs at radii 30, 38 and 46 times power, alternating shades.
        d.ovoid(c, x.scale(48 * power * s), y.scale(7 * power),
                z.scale(48 * power * s), 0x4A5062, light, 0.75f);
        for (int i = 0; i < 10; i++) {
            double a = i * Math.PI / 5 + tick * 0.012;
            double r = (30 + 8 * (i % 3)) * power * s;
            d.ovoid(c.add(Math.cos(a) * r, -2 - (i % 2) * 2, Math.sin(a) * r),
                    x.scale(20 * power * s), y.scale(7 * power), z.scale(20 * power * s),
                    i % 2 == 0 ? 0x3C4252 : 0x5A6074, light, 0.75f);
        }
    }

    // -- shards: ice slabs that fall from the ice world and stick in the ground --

    private void shards(Draw d, float tick) {
        float keep = lasting(tick);
        for (int k = 0; k < shards.length; k++) {
            float t = tick - Layouts.alignShardTick(k);
            if (t < -Layouts.ALIGN_SHARD_FALL) continue;
            // The slab's long axis follows its fall line, so it lands stuck in at that angle.
            Vec3 way = shards[k].subtract(shardFrom[k]).normalize();
            Vec3[] uv = Draw.basis(way);
            double len = (2.6 + (k % 3) * 0.8) * power, w = 0.55 * power;
            int col = ICE[1 + k % 3];
            // Falling: the same squared ease as the rocks, so shards accelerate.
            if (t < 0) {
                float k2 = 1 + t / Layouts.ALIGN_SHARD_FALL;
                d.box(Sky.lerp(shardFrom[k], shards[k], k2 * k2),
                        way.scale(len), uv[0].scale(w), uv[1].scale(w), col, light);
            } else if (keep > 0.02f && t < 110) {
                // They stand for a while, then shrink away.
                double s = keep * (1 - smooth(ramp(t, 70, 110)));
                // Shifted back along the fall line by 35% of its length.
                d.box(shards[k].add(way.scale(-len * 0.35)),
                        way.scale(len * s), uv[0].scale(w * s),
                        uv[1].scale(w * s), col, light);
            }
        }
    }

    // -- funnel: a tornado whose top bends toward the wind world --

    private float funnelUp(float tick) {
        // The funnel forms over the 8 ticks before the wind strike and collapses over 12 ticks
        // after the wind window.
        int strike = Layouts.alignStrike(3);
        return smooth(ramp(tick, strike - 8, strike))
                * (1 - smooth(ramp(tick, strike + Layouts.ALIGN_WIND_TICKS,
                strike + Layouts.ALIGN_WIND_TICKS + 12)));
    }

    private Vec3 spine(Vec3 base, double h, float tick) {
        // f is the fraction of the full 95p height.
        double H = 95 * power, f = h / H;
        Vec3 top = planet[3];
        // At the top, f = 1, the spine has moved 55% of the way toward the wind world's point; at
        // half height only 14%.
        double lean = f * f * 0.55;   // bow toward the wind world up high
        // The side-to-side wobble grows with height, up to 2.2p at the top.
        double wob = Math.sin(tick * 0.23 + h * 0.07) * 2.2 * f * power;
        return new Vec3(base.x + (top.x - base.x) * lean + wob * side.x, base.y + h,
                base.z + (top.z - base.z) * lean + wob * side.z);
    }

    private double girth(double h) {
        double f = h / (95 * power);
        // Radius 2.6p at the base, swelling to 19.6p at the top.
        return (2.6 + 17 * Math.pow(f, 1.6)) * power;
    }

    private void funnel(Draw d, float tick) {
        float form = funnelUp(tick);
        if (form < 0.02f) return;
        Vec3 base = windBase(tick);
        // Only the upper part of the column is drawn while forming. At form 0.5 the rings run from
        // 47.5p up to 95p, so the column grows downward from the cloud end.
        double H = 95 * power, top = H * form;
        // The column wall: rings growing down from the top as it forms,
        // girth swelling with height, alternating shades.
        int levels = Quality.segs(16, 8);
        Vec3 prev = null;
        double prevR = 0;
        int prevCol = 0;
        for (int k = 0; k <= levels; k++) {
            double h = (H - top) + top * k / levels;
            Vec3 p = spine(base, h, tick);
            // The column is 60% as thick when just forming and full thickness when formed.
            double r = girth(h) * (0.6 + 0.4 * form);
            int col = (k % 2 == 0) ? 0xA8BCC0 : 0x8EA2A8;
            // Each shell joins the previous ring to this one; the first pass only records a ring.
            if (prev != null) d.shell(prev, p, prevR, r, prevCol, col, light, 0.6f);
            prev = p;
            prevR = r;
            prevCol = col;
        }
        // Debris and dust appear only once the column is 60% formed.
        if (form < 0.6f) return;
        // Debris orbiting up the column.
        int count = Quality.count(WIND_DEBRIS);
        for (int i = 0; i < count; i++) {
            // (i * 37) % 80 scatters debris heights over 3p to 82p without sorting them by index.
            double h = (3 + (i * 37) % 80) * power + Math.sin(tick * 0.1 + i) * 3;
            double ang = tick * (0.34 + i % 5 * 0.05) + i * 2.4;
            double r = girth(h) * (1.2 + i % 3 * 0.25);
            Vec3 p = spine(base, h, tick).add(Math.cos(ang) * r,
                    0, Math.sin(ang) * r);
            double s = (0.6 + (i % 4) * 0.35) * power;
            Vec3 tumble = new Vec3(Math.cos(ang * 2), Math.sin(ang * 1.3),
                    Math.sin(ang * 2)).normalize();
            Vec3[] uv = Draw.basis(tumble);
            BlockDebris.cube(earth(), i, p, uv[0].scale(s),
                    tumble.scale(s), uv[1].scale(s), light);
        }
        // Dust churning at the base, swirling with the column.
        for (int i = 0; i < 8; i++) {
            double ang = i * Math.PI / 4 - tick * 0.3;
            double r = (8 + 2 * Math.sin(i * 1.9 + tick * 0.2)) * power;
            Toon.puff(d, base.add(Math.cos(ang) * r, 1.6 * power, Math.sin(ang) * r),
                    3.4 * power * form, 0x8E806E, 0xA89A86, 0xC4B8A4, light);
        }
    }

    // -- molten: falling lava drops and blobs thrown from each vent -----

    private void molten(Draw d, float tick) {
        // Lava drops falling from the lava world.
        for (int k = 0; k < drops.length; k++) {
            float t = tick - Layouts.alignDropTick(k);
            // Drops are drawn only while falling, and glow marks take over on landing.
            if (t < -Layouts.ALIGN_DROP_FALL || t >= 0) continue;
            Toon.orb(d, dropPos(k, t), 1.3 * power, 0xFFB040);
        }
        // Vent fountains.
        for (int v = 0; v < vents.length; v++) {
            float t = tick - Layouts.alignEruptTick(v);
            // Each vent fountains for 30 ticks after its eruption.
            if (t < 0 || t > 30) continue;
            for (int j = 0; j < blobs.length; j++) {
                Vec3 p = blob(v, j, t);
                if (p != null) Toon.orb(d, p, blobs[j][3] * power,
                        j % 3 == 0 ? 0xC8301E : 0xFF7A1E);
            }
        }
    }

    private Vec3 dropPos(int k, float t) {
        float k2 = 1 + t / Layouts.ALIGN_DROP_FALL;
        return Sky.lerp(dropFrom[k], drops[k], k2 * k2);
    }

    /** Position of vent {@code v}'s {@code j}-th ejected blob, or null. */
    private Vec3 blob(int v, int j, float t) {
        // Blob j launches 1.4·j ticks after the eruption, so the fountain keeps throwing.
        double born = j * 1.4, a = t - born;
        if (a < 0) return null;
        double[] b = blobs[j];
        double g = 0.12 * power, out = b[1] * power, up = b[2] * power;
        // Ballistic height. Gravity and upward speed both scale with power, so flight time,
        // 2·b[2]/0.12, does not depend on it. Upward speed 1.5 lands after 25 ticks.
        double y = up * a - 0.5 * g * a * a;
        // A blob not yet launched or already back on the ground gives null; callers skip null.
        if (y < 0) return null;       // fallen back to the ground
        double h = b[0] + v * 1.1;
        return vents[v].add(Math.cos(h) * out * a, y + 0.5, Math.sin(h) * out * a);
    }

    // -- pulled: ground blocks drawn in to a dark core until the crush --

    private void pulled(Draw d, float tick) {
        int strike = Layouts.alignStrike(5), crush = Layouts.alignCrushTick();
        if (tick < strike - 4 || tick > crush) return;
        // Linear progress over the window from 4 ticks before the gravity strike to the crush.
        float pull = ramp(tick, strike - 4, crush);
        Vec3 heart = ground.add(0, 7f * power, 0);
        int count = Quality.count(GRAV_DEBRIS);
        for (int j = 0; j < count; j++) {
            // Staggered start per block, arcing up on the way in.
            float f = clamp01((pull - (j % 7) * 0.04f) / 0.76f);
            // The squared ease speeds each block up, while the sine adds an arc peaking 6p high at
            // the halfway point.
            Vec3 p = Sky.lerp(gravFrom[j], heart, f * f)
                    .add(0, Math.sin(f * Math.PI) * 6 * power, 0);
            // Blocks shrink to half size as they reach the core.
            double s = (0.6 + (j % 4) * 0.3) * power * (1 - 0.5 * f);
            double ang = tick * 0.2 + j;
            Vec3 tumble = new Vec3(Math.cos(ang), Math.sin(ang * 1.3), Math.sin(ang)).normalize();
            Vec3[] uv = Draw.basis(tumble);
            BlockDebris.cube(earth(), j, p, uv[0].scale(s),
                    tumble.scale(s), uv[1].scale(s), light);
        }
        // The dark core grows from 1p to 5p radius, quadratic in pull.
        Toon.orb(d, heart, (1 + 4 * pull * pull) * power, 0x14081E);
    }

    // -- rings: world 5's ring system -------------------------------------

    private void rings(Draw d, float tick) {
        // Drawn in the alpha pass with the same rift scale and position as world 5's globe in
        // worlds(), so the rings emerge with it.
        int i = 5;
        float o = out(i, tick);
        if (o < 0.005f) return;
        Vec3 c = at(i, tick);
        Vec3 pole = Draw.UP.add(dh.scale(-0.55)).add(side.scale(0.2)).normalize();
        d.pushScale(rift[i], o);
        Planets.saturnRings(d, c, pole, radius[i], Planets.sun(d, c, side), 1f);
        d.popScale();
    }

    // -- frost: an expanding frozen disc with crystal patches ----------------

    private void frost(Draw d, float tick) {
        float t = tick - (Layouts.alignStrike(2) + Layouts.ALIGN_FROST);
        if (t < 0) return;
        float ice = lasting(tick);
        if (ice < 0.02f) return;
        // The frost disc spreads to 30p over 24 ticks and stays, fading with lasting().
        double r = 30 * power * smooth(ramp(t, 0, 24));
        Vec3 c = ground.add(0, 0.15, 0);
        d.disc(c, Draw.UP, 0, r, 0xEAF6FF, 0.62f * ice, 0.5f * ice);
        d.disc(c.add(0, 0.05, 0), Draw.UP, r * 0.92, r * 1.04, 0xFFFFFF, 0.5f * ice, 0f);
        // Crystal patches around the rim.
        for (int k = 0; k < 8; k++) {
            // Eight patches 45° apart, offset 0.4 rad, at 1.05, 1.17 or 1.29 times the radius.
            double a = k * Math.PI / 4 + 0.4;
            double rr = r * (1.05 + 0.12 * (k % 3));
            Vec3 pc = c.add(dh.scale(Math.cos(a) * rr)).add(side.scale(Math.sin(a) * rr));
            d.disc(pc, Draw.UP, 0, r * 0.18, 0xDDEEFF, 0.5f * ice, 0f);
        }
    }

    // -- bursts: every landing throws sparks and lifts a dome of smoke ----

    private void bursts(Draw d, float tick) {
        // Called every frame with time since each landing, including before it; Toon.burst
        // receives that time unfiltered. Only every second shard gets a burst.
        for (int k = 0; k < rocks.length; k++)
            Toon.burst(d, rocks[k], tick - Layouts.alignRockTick(k),
                    28f, 3f * power, 4, Toon.FIRE, light, seed + 11 * k);
        for (int k = 0; k < shards.length; k += 2)
            Toon.burst(d, shards[k], tick - Layouts.alignShardTick(k),
                    22f, 2.2 * power, 3, ICE, light, seed + 13 * k);
        for (int v = 0; v < vents.length; v++)
            Toon.burst(d, vents[v], tick - Layouts.alignEruptTick(v),
                    34f, 5f * power, 7, Toon.FIRE, light, seed + 17 * v);
        Toon.burst(d, ground, tick - Layouts.alignCrushTick(), 60f,
                10f * power, 10, Toon.DUST, light, seed + 19);
    }

    // -- bolts: strokes from the cloud deck to each mark ---------------

    private void boltStrikes(Draw d, float tick) {
        Vec3 deck = deck();
        for (int k = 0; k < bolts.length; k++) {
            float t = tick - Layouts.alignBoltTick(k);
            // Each strike shows from 1 tick before to 4 after.
            if (t < -1 || t > 4) continue;
            // Start under the cloud deck, partway toward the mark.
            Vec3 from = new Vec3(bolts[k].x + (deck.x - bolts[k].x) * 0.3,
                    deck.y - 4 * power, bolts[k].z + (deck.z - bolts[k].z) * 0.3);
            // Thicker for the first tick. (long) t in the seed reshapes the stroke each whole
            // tick.
            Toon.bolt(d, from, bolts[k], power * (t < 1 ? 0.75 : 0.45),
                    0xCFE4FF, seed + k * 31 + (long) t);
        }
    }

    // -- halos: a soft glow around each world -----------

    private void halos(Draw d, float tick) {
        for (int i = 0; i < N; i++) {
            float o = out(i, tick);
            if (o < 0.02f) continue;
            // Glow centre follows the world out of its rift.
            Vec3 c = Sky.emerged(rift[i], at(i, tick), o);
            double r = radius[i] * o;
            float w = i < 6 ? wake(i, tick) : wake(6, tick);
            d.glow(c, r * 1.9, HUE[i], (0.12f + 0.4f * w) * o);
            if (w > 0.05f) {   // rings pulsing inward while the world is active
                Vec3 n = d.cam.subtract(c).normalize();
                for (int q = 0; q < 2; q++) {
                    // A sawtooth with a period of 12.5 ticks. As s grows, the ring shrinks from
                    // 2.9r to 1.3r and brightens; the two rings run half a cycle apart.
                    double s = (tick * 0.08 + q * 0.5) % 1.0;
                    double rr = r * (1.3 + 1.6 * (1 - s));
                    d.disc(c, n, rr, rr * 1.06 + 0.4, HUE[i], 0f, 0.6f * w * (float) s);
                }
            }
            // Spill is passed o only while the world is partly out; at 1 it gets 0.
            Sky.riftSpill(d, rift[i], radius[i] * 1.25, o < 1 ? o : 0, RIFT);
        }
    }

    // -- thread: the line through the aligned worlds ------------------------

    private void thread(Draw d, float tick) {
        // The thread stretches from tick 84 until the lock, reaching 154p either side of Earth
        // along side.
        float run = smooth(ramp(tick, 84, Layouts.ALIGN_LOCKED));
        if (run <= 0) return;
        // Bright when it first spans the worlds, then a dimmer hold until
        // the impact.
        float bright = 0.2f + 0.8f * (1 - smooth(ramp(tick, Layouts.ALIGN_LOCKED, 116)));
        float fade = 1 - smooth(ramp(tick, Layouts.ALIGN_BLAST, 384));
        Vec3 mid = planet[6];
        double half = 154 * power * run;
        Vec3 a = mid.subtract(side.scale(half)), b = mid.add(side.scale(half));
        float al = bright * fade;
        d.tube(a, b, 0.5 * power, 0.5 * power, 6, 0xFFFFFF, 0.9f * al, 0.9f * al);
        d.tube(a, b, 1.4 * power, 1.4 * power, 6, 0xFFE9B0, 0.3f * al, 0.3f * al);
        // Every world flashes as the thread lights.
        if (tick < 112) {
            // Every world flashes white at the lock, fading by tick 112.
            float pop = (1 - ramp(tick, Layouts.ALIGN_LOCKED, 112));
            for (int i = 0; i < N; i++)
                d.glow(planet[i], radius[i] * 2.6, 0xFFFFFF, 0.35f * pop * run);
        }
    }

    private static float riftOpen(int i, float tick) {
        // The rift opens as the world emerges and closes after it is out,
        // then opens again while the world leaves.
        int at = Layouts.alignRiftTick(i);
        // The rift closes 12 ticks after ALIGN_EMERGE, counted from 12 ticks past its open tick.
        int done = at + 12 + Layouts.ALIGN_EMERGE;
        float first = smooth(ramp(tick, at, at + 14))
                * (1 - smooth(ramp(tick, done, done + 12)));
        float again = smooth(ramp(tick, leaveAt(i) - 12, leaveAt(i)))
                * (1 - smooth(ramp(tick, leaveAt(i) + 32, leaveAt(i) + 44)));
        // Max of the two windows, so an overlap never doubles the opening.
        return Math.max(first, again);
    }

    // ---- light: the additive glow of every element ----

    private void fireLight(Draw d, float tick) {
        float ash = lasting(tick);   // how long the glowing marks linger
        for (int k = 0; k < rocks.length; k++) {
            float t = tick - Layouts.alignRockTick(k);
            if (t < -Layouts.ALIGN_ROCK_FALL) continue;
            // Falling rocks draw a trail pointing back toward their start, which reads as a streak
            // behind the rock.
            if (t < 0) {
                Vec3 p = rockPos(k, t);
                Sky.trail(d, p, rockFrom[k].subtract(p), 1.6 * power, 24f * power, 0xFF7A2A, 1f);
                continue;
            }
            fireball(d, rocks[k].add(0, 1, 0), t, 16, 8f * power, 0xFF8A3C);
            shockwave(d, rocks[k], t, 18, 13f * power, 0xFFB060);
            // The scorch fades from full to 30% between 8 and 90 ticks after landing, and to
            // nothing with lasting().
            float a = (1 - 0.7f * smooth(ramp(t, 8, 90))) * ash;
            if (a > 0.02f)
                d.disc(rocks[k].add(0, 0.25, 0), Draw.UP, 0, 3.2 * power, 0xFF5A1E, 0.5f * a, 0f);
        }
    }

    private void stormLight(Draw d, float tick) {
        float s = stormUp(tick);
        if (s > 0.02f) {
            // Bolts from the lightning world down to the cloud deck, and
            // flickers inside the clouds.
            int beat = Layouts.alignBeat(1);
            // Frames three ticks long. Bolts show on frames where frame % 3 == 0, that is, 3 ticks
            // out of every 9. Both endpoint and seed come from the frame, so a bolt holds its
            // shape through its frame.
            long frame = (long) (tick / 3);
            if (tick > beat + 2 && frame % 3 == 0) {
                Vec3 from = at(1, tick).add(0, -radius[1] * 0.8, 0);
                d.bolt(from, deck().add(Math.sin(frame) * 20 * power, 2,
                                Math.cos(frame) * 20 * power), 9,
                        5f * power, 0.5 * power, 0xCFE4FF, 0.9f * s, seed + frame);
            }
            // Cloud flickers on a different frame cycle (frame % 4 == 1), so they fall between
            // bolts.
            if (frame % 4 == 1)
                d.glow(deck().add(Math.cos(frame * 1.7) * 30 * power, -2,
                                Math.sin(frame * 1.7) * 30 * power),
                        26f * power, 0xBFD4FF, 0.45f * s);
        }
        // Bolt-strike light flaring on impact.
        float ash = lasting(tick);   // how long the glowing marks linger
        for (int k = 0; k < bolts.length; k++) {
            float t = tick - Layouts.alignBoltTick(k);
            if (t < 0) continue;
            // White glow and ground flash for 8 ticks after each strike, fading linearly.
            if (t < 8) {
                d.glow(bolts[k].add(0, 2, 0), 12f * power, 0xDDE8FF, 1 - t / 8);
                d.disc(bolts[k].add(0, 0.4, 0), Draw.UP, 0, 6f * power, 0xFFFFFF, 0.8f * (1 - t / 8), 0f);
            }
            shockwave(d, bolts[k], t, 14, 10f * power, 0xBFD4FF);
            // The mark fades to 20% between 4 and 60 ticks, then with lasting().
            float a = (1 - 0.8f * smooth(ramp(t, 4, 60))) * ash;
            if (a > 0.02f)
                d.disc(bolts[k].add(0, 0.25, 0), Draw.UP, 0, 2.2 * power, 0x8FB4FF, 0.35f * a, 0f);
        }
    }

    private void iceLight(Draw d, float tick) {
        for (int k = 0; k < shards.length; k++) {
            float t = tick - Layouts.alignShardTick(k);
            if (t < -Layouts.ALIGN_SHARD_FALL || t > 16) continue;
            if (t < 0) {
                float k2 = 1 + t / Layouts.ALIGN_SHARD_FALL;
                Vec3 p = Sky.lerp(shardFrom[k], shards[k], k2 * k2);
                // A short streak 12% of the way back toward the start, tapering to 0.05.
                d.tube(p, Sky.lerp(p, shardFrom[k], 0.12), 0.5 * power, 0.05, 4,
                        0xEAF8FF, 0.6f, 0f);
                continue;
            }
            d.glow(shards[k].add(0, 1, 0), 5f * power, ICE[1], 0.6f * (1 - t / 16));
            shockwave(d, shards[k], t, 12, 6f * power, 0xE8F6FF);
        }
        // Snow falling over the field around the frost strike.
        int strike = Layouts.alignStrike(2);
        float snow = smooth(ramp(tick, strike - 6, strike + 4))
                * (1 - smooth(ramp(tick, strike + 30, strike + 50)));
        if (snow > 0.02f) {
            // Reseeded each call, so every frame places the same flakes and only their animated
            // height changes.
            Random rnd = new Random(seed + 77);
            int count = Quality.count(50);
            for (int i = 0; i < count; i++) {
                double x = (rnd.nextDouble() * 2 - 1) * 40 * power;
                double z = (rnd.nextDouble() * 2 - 1) * 40 * power;
                // Falls 0.6 per tick and wraps within 0 to 50. Java's % keeps the sign of the
                // dividend, so the next line lifts negative heights back into range.
                double h = (rnd.nextDouble() * 50 - tick * 0.6) % 50;
                if (h < 0) h += 50;
                d.glow(ground.add(x + Math.sin(tick * 0.05 + i) * 2, h + 1, z),
                        0.5 * power, 0xFFFFFF, 0.8f * snow);
            }
        }
        float t = tick - (strike + Layouts.ALIGN_FROST);
        // A 30-tick frost shockwave, reaching 36p, from the same frost tick used by onTick and
        // frost().
        if (t >= 0 && t < 30) shockwave(d, ground, t, 30, 30 * power * 1.2, 0xE8F6FF);
    }

    private void windLight(Draw d, float tick) {
        float form = funnelUp(tick);
        if (form < 0.02f) return;
        // Spiralling streamlines climbing the column.
        Vec3 base = windBase(tick);
        double high = 95 * power;
        for (int sIdx = 0; sIdx < 5; sIdx++) {
            Vec3 prev = null;
            for (int j = 0; j <= 10; j++) {
                // The five streamlines are spaced 1.2566 rad apart and twist 0.55 rad per tenth of
                // height while the pattern turns at −0.45 rad per tick.
                double h = high * j / 10, ang = -tick * 0.45 + (sIdx * 1.2566) + j * 0.55;
                double r = girth(h) * 1.12;
                Vec3 p = spine(base, h, tick).add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
                if (prev != null)
                    d.tube(prev, p, 0.22 * power, 0.22 * power, 4, 0xEAF8F4, 0.22f * form, 0.22f * form);
                prev = p;
            }
        }
        // A faint link from the funnel top to the wind world, and arcs
        // swirling over the top.
        Vec3 top = spine(base, high, tick);
        Vec3 nep = at(3, tick);
        // A faint tube from the funnel top to the wind world, tapering from 80% of the top girth
        // to half the world's radius.
        d.tube(top, nep, girth(high) * 0.8, radius[3] * 0.5, 10, 0xC8F0E4, 0.12f * form, 0.2f * form);
        for (int q = 0; q < 3; q++) {
            double a0 = tick * 0.3 + q * 2.1;
            Vec3 c = top.add(0, 2 + q * 3, 0);
            double rr = girth(high) * (1.2 + 0.4 * q);
            Sky.arc(d, c, dh, side, rr, rr + 1.2 * power, a0, a0 + 2.2, 0xEAF8F4, 0.3f * form);
        }
    }

    private void lavaLight(Draw d, float tick) {
        // Trails while the drops fall, then a flash and a cooling glow
        // where each lands; the vents add a burst, a column and their own
        // glowing pools.
        float ember = lasting(tick);   // how long the glowing pools linger
        for (int k = 0; k < drops.length; k++) {
            float t = tick - Layouts.alignDropTick(k);
            if (t < -Layouts.ALIGN_DROP_FALL) continue;
            if (t < 0) {
                Vec3 p = dropPos(k, t);
                Sky.trail(d, p, dropFrom[k].subtract(p), 1.2 * power, 14f * power, 0xFF5A1E, 0.9f);
                continue;
            }
            fireball(d, drops[k].add(0, 0.8, 0), t, 12, 5f * power, 0xFF8A1E);
            // Landing pools cool from full to half brightness over 4 to 70 ticks; the rim ring is
            // darker.
            float cool = 0.5f + 0.5f * (1 - smooth(ramp(t, 4, 70)));
            float a = cool * ember * smooth(ramp(t, 0, 3));
            if (a > 0.02f) {   // a hot core with a darker rim
                Vec3 c = drops[k].add(0, 0.25, 0);
                d.disc(c, Draw.UP, 0, 2.4 * power, 0xFFB040, 0.7f * a, 0.4f * a);
                d.disc(c, Draw.UP, 2.4 * power, 3.8 * power, 0xC8301E, 0.4f * a, 0f);
            }
        }
        for (int v = 0; v < vents.length; v++) {
            float t = tick - Layouts.alignEruptTick(v);
            if (t < 0) continue;
            Vec3 c = vents[v];
            // The eruption's column of fire.
            float go = smooth(ramp(t, 0, 3)) * (1 - smooth(ramp(t, 16, 30)));
            if (go > 0.02f) {
                double h = 18f * power * go;
                d.tube(c, c.add(0, h, 0), 2.6 * power, 1.2 * power, 10, 0xFF8A1E, 0.7f * go, 0.3f * go);
                d.tube(c, c.add(0, h * 0.8, 0), 1.2 * power, 0.5 * power, 8, 0xFFE0A0, 0.8f * go, 0.4f * go);
                d.glow(c.add(0, h * 0.5, 0), 14f * power, 0xFF6A1E, 0.5f * go);
            }
            // Glow around every other ejected blob.
            if (t < 30) for (int j = 0; j < blobs.length; j += 2) {
                Vec3 p = blob(v, j, t);
                if (p != null) d.glow(p, blobs[j][3] * power * 2.4, 0xFF8A1E, 0.6f);
            }
            // The vent's fireball and its glowing pool.
            fireball(d, c.add(0, 2, 0), t, 20, 12f * power, 0xFF7A2A);
            // Vent pools cool to 55% between 10 and 90 ticks and, like the others, fade with
            // lasting().
            float cool = 0.55f + 0.45f * (1 - smooth(ramp(t, 10, 90)));
            float a = cool * ember * smooth(ramp(t, 0, 4));
            if (a > 0.02f) {
                Vec3 g = c.add(0, 0.3, 0);
                d.disc(g, Draw.UP, 0, 5f * power, 0xFFD27A, 0.75f * a, 0.5f * a);
                d.disc(g, Draw.UP, 5f * power, 8.5 * power, 0xE0401E, 0.5f * a, 0f);
            }
        }
    }

    private void gravityLight(Draw d, float tick) {
        int strike = Layouts.alignStrike(5), crush = Layouts.alignCrushTick();
        // Rings contract toward the target while the core above it grows,
        // until the crush.
        float pull = smooth(ramp(tick, strike - 4, strike + 4)) * (tick < crush ? 1 : 0);
        Vec3 heart = ground.add(0, 7f * power, 0);
        if (pull > 0.01f) {
            double reach = 36 * power * 1.3;
            for (int j = 0; j < 4; j++) {
                // The extra phase term grows roughly with the square of time since the strike, so
                // the rings contract faster as the crush nears. Radius shrinks with s while alpha
                // grows with it.
                double s = (tick * 0.04 + 0.015 * ramp(tick, strike, crush) * (tick - strike)
                        + j / 4.0) % 1.0;
                double r = reach * (1 - s);
                d.disc(ground.add(0, 0.4, 0), Draw.UP, r, r * 1.04 + 0.5,
                        HUE[5], 0.55f * pull * (float) s, 0.55f * pull * (float) s);
            }
            float grow = ramp(tick, strike, crush);
            // The core glow grows from 6p to 20p and the facing ring around it widens as the crush
            // nears.
            d.glow(heart, (6 + 14 * grow) * power, 0xA070FF, 0.5f * pull);
            d.disc(heart, d.cam.subtract(heart).normalize(),
                    (1.2 + 4 * grow * grow) * power, (2 + 7 * grow) * power,
                    0xD8B8FF, 0.7f * pull, 0f);
            // A pale thread from the gravity world down to the core.
            d.tube(at(5, tick), heart, 1.5 * power, 0.6 * power, 8,
                    0xA070FF, 0.12f * pull, 0.35f * pull);
        }
        float t = tick - crush;
        if (t < 0) return;
        // The crush: a fireball at the core and shockwaves racing outward.
        fireball(d, heart, t, 26, 22f * power, 0xA070FF);
        shockwave(d, ground, t, 34, 80f * power, 0xFFFFFF);
        shockwave(d, ground, t - 4, 40, 64f * power, 0xA070FF);
        // The ground ring fades to 25% between 6 and 80 ticks after the crush, then with
        // lasting().
        float a = (1 - 0.75f * smooth(ramp(t, 6, 80))) * lasting(tick);
        // A glowing ring left on the ground.
        double r = 13 * power;
        if (a > 0.02f)
            d.disc(ground.add(0, 0.4, 0), Draw.UP, r * 0.85, r * 1.15, 0xB890FF, 0.5f * a, 0f);
    }

    // -- finale: the convergence and the charged discharge -----------------

    private void finale(Draw d, float tick) {
        Vec3 earth = at(6, tick);
        double er = radius[6];

        // Each world sends a thread arcing into Earth.
        float fade = 1 - smooth(ramp(tick, 362, 378));
        for (int i = 0; i < 6; i++) {
            // Threads start 3 ticks apart per world and take 6 ticks to reach Earth.
            int start = Layouts.ALIGN_GATHER + i * 3;
            float f = smooth(ramp(tick, start, start + 6));
            if (f <= 0 || fade <= 0) continue;
            Vec3 from = at(i, tick);
            // The control point is raised 22p to 40p above the midpoint and pulled back 8p, so
            // each thread arcs up and over.
            Vec3 ctrl = Sky.lerp(from, earth, 0.5).add(0, (22 + 9 * (i % 3)) * power, 0)
                    .add(dh.scale(-8f * power));
            int segs = Quality.segs(16, 8);
            Vec3 prev = from;
            for (int j = 1; j <= segs; j++) {
                // u runs only to f, so only the first f fraction of the quadratic Bézier is drawn
                // and the thread visibly grows toward Earth.
                double u = (double) (f * j) / segs, v = 1 - u;
                Vec3 q = from.scale(v * v).add(ctrl.scale(2 * u * v)).add(earth.scale(u * u));
                d.tube(prev, q, 1.6 * power, 1.6 * power, 6, HUE[i], 0.45f * fade, 0.45f * fade);
                d.tube(prev, q, 0.6 * power, 0.6 * power, 4, 0xFFFFFF, 0.8f * fade, 0.8f * fade);
                prev = q;
            }
            // While a thread is still growing, its tip gets a bright glow.
            if (f < 1) d.glow(prev, 4f * power, HUE[i], 0.9f * fade);
            d.glow(from, radius[i] * 1.6, HUE[i], 0.4f * fade);
        }

        // Earth's charge building -- every colour orbiting it, rings flaring.
        float charge = smooth(ramp(tick, 322, Layouts.ALIGN_FIRE));
        if (charge > 0 && fade > 0) {
            for (int i = 0; i < 6; i++) {
                // Six coloured glows orbit Earth in the side–up plane, 60° apart.
                double a = tick * 0.15 + i * Math.PI / 3;
                Vec3 c = earth.add(side.scale(Math.cos(a) * er * 0.7))
                        .add(0, Math.sin(a) * er * 0.7, 0);
                d.glow(c, er * (1.2 + 1.4 * charge), HUE[i], 0.3f * charge * fade);
            }
            d.glow(earth, er * (1.5 + 2.5 * charge), 0xFFF4DC, 0.5f * charge * fade);
            if (tick < Layouts.ALIGN_FIRE) {
                Vec3 n = d.cam.subtract(earth).normalize();
                for (int q = 0; q < 3; q++) {
                    double s = (tick * 0.1 + q / 3.0) % 1;
                    double rr = er * (1.4 + 3 * (1 - s));
                    // Colours cycle to the next world every 6 ticks.
                    d.disc(earth, n, rr, rr * 1.05 + 0.4, HUE[(q + (int) (tick / 6)) % 6],
                            0f, 0.7f * charge * (float) s);
                }
            }
        }

        // The beam: Earth discharges down to the target, wrapped in six
        // spiralling strands.
        float down = ramp(tick, Layouts.ALIGN_FIRE, Layouts.ALIGN_BLAST);
        float on = tick < 368 ? 1 : 1 - smooth(ramp(tick, 368, 388));
        if (down > 0 && on > 0) {
            Vec3 from = earth.add(0, -er * 0.6, 0);
            Vec3 head = Sky.lerp(from, ground, down);
            // Slimmer, at 0.8, while descending; after the blast it pulses between 0.85 and 1.15
            // times 4.2p.
            double r = 4.2 * power * (tick > Layouts.ALIGN_BLAST ? 1 + 0.15 * Math.sin(tick * 1.9) : 0.8);
            d.beam(from, head, r, 0xFFE9B0, on);
            Vec3 axis = head.subtract(from);
            double len = axis.length();
            // The strands are skipped when the beam is nearly zero length, since the axis is
            // divided by len to make the basis.
            if (len > 1) {
                Vec3[] uv = Draw.basis(axis.scale(1 / len));
                int segs = Quality.segs(24, 10);
                for (int i = 0; i < 6; i++) {
                    Vec3 prev = null;
                    for (int j = 0; j <= segs; j++) {
                        double f = (double) j / segs;
                        // Strands twist 0.08 rad per unit of beam length and spin at −0.6 rad per
                        // tick, spaced 60° apart.
                        double a = i * Math.PI / 3 + f * len * 0.08 - tick * 0.6;
                        Vec3 p = from.add(axis.scale(f)).add(uv[0].scale(Math.cos(a) * r * 1.8))
                                .add(uv[1].scale(Math.sin(a) * r * 1.8));
                        if (prev != null)
                            d.tube(prev, p, 1.2 * power, 1.2 * power, 5, HUE[i], 0.9f * on, 0.9f * on);
                        prev = p;
                    }
                }
            }
            d.glow(head, r * 5, 0xFFFFFF, on);
        }

        // Impact: fireballs, a shockwave in each world's colour, and a
        // glowing crater.
        float t = tick - Layouts.ALIGN_BLAST;
        if (t < 0) return;
        Vec3 low = ground.add(0, 10f * power, 0);
        fireball(d, low, t, 50, 70f * power, 0xFFE9B0);
        fireball(d, low, t, 30, 40f * power, 0xFFFFFF);
        // Six coloured shockwaves, staggered 3 ticks apart, each a little longer-lived and smaller
        // than the one before, then a white one over all.
        for (int i = 0; i < 6; i++)
            shockwave(d, ground, t - i * 3, 50 + i * 4, (150 - i * 12) * power, HUE[i]);
        shockwave(d, ground, t, 46, 170f * power, 0xFFFFFF);
        // The crater fades to 40% between 20 and 120 ticks after the blast, then with lasting().
        float a = (1 - 0.6f * smooth(ramp(t, 20, 120))) * lasting(tick);
        if (a > 0.02f) {
            double r = 22 * power;
            d.disc(ground.add(0, 0.5, 0), Draw.UP, 0, r, 0xFFB040, 0.6f * a, 0.3f * a);
            d.disc(ground.add(0, 0.5, 0), Draw.UP, r, r * 2.2, 0xC8401E, 0.4f * a, 0f);
        }
    }
}
