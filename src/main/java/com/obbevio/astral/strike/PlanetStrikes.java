/*
 * Drives three planet strikes as schedules keyed on each strike's age: every tick() compares age
 * with fixed ticks, with type.impactTick and with timings from PlanetLayouts, and at matching
 * ticks it plays sounds, spawns particles, damages entities and queues terrain jobs. The Redden
 * and RingCut jobs build a list of block columns in their constructor, then work through a limited
 * slice of it on each step() call, keeping their place in an index field and returning true once
 * the list is used up. The static helpers swirl and hurtRing take the Strike to reach its level,
 * its immunity test and its damage source, and push or hurt entities by horizontal distance from a
 * centre. Most radii, depths and ring positions are multiplied by the strike's power.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.PlanetLayouts;
import com.obbevio.astral.WeaponType;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holder for the strike classes, their terrain jobs and the shared entity helpers; its private
 * constructor stops it from being instantiated.
 */
public final class PlanetStrikes {
    private static final int FLAGS = 18;

    /**
     * The three planet-rock strikes: Mars / Jupiter / Saturn.
     *
     * <ul>
     *   <li><b>MARSFALL</b> — a rift opens along the approach axis, two smaller moons land first,
     *       then the planet hits and a dust wall rolls out in blinding red waves.
     *   <li><b>JUPITERFALL</b> — thunder builds and a swirl pulls everything around the impact
     *       before it lands; the planet leaves a storm-scar, a shockwave ring sweeps out behind
     *       clouds, and lightning hammers the site.
     *   <li><b>SATURNFALL</b> — the ring breaks away first and strikes down as a blade that cuts
     *       an icy trench around the target, and then Saturn itself follows.
     * </ul>
     */
    private PlanetStrikes() {}

    /**
     * Dust particle built from a packed RGB colour and a particle scale of 3F, spawned along the
     * Marsfall dust-wall front after impact.
     */
    private static final DustParticleOptions RED_DUST = new DustParticleOptions(0xB84C24, 3F);

    // ------------------------------------------------------------------------------------------
    // MARTIAN WINDS
    // ------------------------------------------------------------------------------------------

    public static class Marsfall extends Strike {
        /**
         * Package-private, so only code in com.obbevio.astral.strike can create a Marsfall;
         * passing WeaponType.MARSFALL to super is what makes type.impactTick in tick() the Mars
         * schedule.
         */
        Marsfall(
                final ServerLevel level,
                final Vec3 target,
                final Vec3 dir,
                final UUID caster,
                final long seed,
                final double power
        ) {
            super(
                    level,
                    WeaponType.MARSFALL,
                    target,
                    dir,
                    caster,
                    seed,
                    power
            );
        }

        /**
         * Called once per tick; every effect is gated on age, so each block of code fires on its
         * exact tick or on a modulo cadence within a window, and several windows can overlap on
         * the same call.
         */
        @Override
        public void tick() {
            final int impact = type.impactTick;
            // Horizontal approach axis used to place the rift and the two moons. When the
            // direction is nearly vertical (horizontal length squared below 1.0E-4, so under
            // 0.01), normalising would give an unstable or undefined vector, so +Z is used
            // instead.
            final Vec3 dh = new Vec3(dir.x, 0, dir.z).lengthSqr() < 1.0E-4
                    ? new Vec3(0, 0, 1)
                    : new Vec3(dir.x, 0, dir.z).normalize();
            // The rift sound is played at the point PlanetLayouts.marsRift derives from the
            // target, the horizontal axis and power, not at the target itself.
            if (age == 2) {
                sound(
                        PlanetLayouts.marsRift(
                                target,
                                dh,
                                power
                        ),
                        SoundEvents.END_PORTAL_SPAWN,
                        128,
                        0.5F
                );
            }
            // Drone cues at ages 0, 70 and 150 get quieter (0.55, 0.45, 0.4 in the fourth
            // argument) as the strike builds.
            if (age == 0) {
                sound(
                        target,
                        AstralSounds.COSMIC_DRONE,
                        24,
                        0.55F
                );
            }
            if (age == 70) {
                sound(
                        target,
                        AstralSounds.COSMIC_DRONE,
                        24,
                        0.45F
                );
            }
            if (age == 150) {
                sound(
                        target,
                        AstralSounds.COSMIC_DRONE,
                        24,
                        0.4F
                );
            }
            // Approach cue 50 ticks before the planet lands.
            if (age == impact - 50) {
                sound(
                        target,
                        AstralSounds.COMET_PASS,
                        32,
                        0.5F
                );
            }
            // Two moons land before the planet; each one's landing tick comes from
            // PlanetLayouts.MARS_MOON_HIT, and each gets a warning sound 30 ticks earlier.
            for (int i = 0; i < 2; i++) {
                final int hit = PlanetLayouts.MARS_MOON_HIT[i];
                if (age == hit - 30) {
                    sound(
                            target,
                            AstralSounds.COMET_PASS,
                            24,
                            0.9F + i * 0.2F
                    );
                }
                if (age == hit) {
                    // marsMoonHit supplies only the horizontal landing point; the Y is replaced
                    // with surfaceY below so the crater and damage sit on the ground at that spot.
                    final Vec3 xz = PlanetLayouts.marsMoonHit(
                            target,
                            dh,
                            seed,
                            i,
                            power
                    );
                    final Vec3 c = new Vec3(
                            xz.x,
                            surfaceY(
                                    xz.x,
                                    xz.z
                            ),
                            xz.z
                    );
                    // The first moon is larger: at power 1 it gives r = 11, so the crater is 11
                    // wide by 8.8 deep, the reddened disc is 24.2 and the damage sphere is 26.4;
                    // the second gives 9, 7.2, 19.8 and 21.6.
                    final double r = (i == 0 ? 11 : 9) * power;
                    job(new TerrainJobs.Ellipsoid(
                            level,
                            c,
                            r,
                            r * 0.8,
                            true
                    ));
                    // Reddens a disc 2.2 times the crater radius, spread over 20 ticks of terrain
                    // work.
                    job(new Redden(
                            c,
                            r * 2.2,
                            20
                    ));
                    hurtSphere(
                            c,
                            r * 2.4,
                            70F,
                            2.5,
                            true
                    );
                    // Pitch rises by 0.1 per moon index, so the two landings sound slightly
                    // different.
                    sound(
                            c,
                            SoundEvents.GENERIC_EXPLODE.value(),
                            64,
                            0.7F + i * 0.1F
                    );
                    sound(
                            c,
                            AstralSounds.HEAVY_BLAST,
                            16,
                            1.1F
                    );
                    particles(
                            ParticleTypes.EXPLOSION_EMITTER,
                            c,
                            3,
                            r * 0.4,
                            0
                    );
                }
            }
            // During the last 40 ticks before impact, on every age divisible by 6, a wide sphere
            // (40 at power 1) deals a small 5F with no knockback and sprays flames 6 blocks above
            // the target, like heat from the incoming planet.
            if (age >= impact - 40 && age < impact && age % 6 == 0) {
                hurtSphere(
                        target,
                        40 * power,
                        5F,
                        0,
                        false
                );
                particles(
                        ParticleTypes.FLAME,
                        target.add(
                                0,
                                6,
                                0
                        ),
                        50,
                        18 * power,
                        0.1
                );
            }
            if (age == impact) {
                // Main crater radius: 54 at power 1, with vertical radius 32.4 and a damage sphere
                // of 124.2 (r times 2.3).
                final double r = 54 * power;
                job(new TerrainJobs.Ellipsoid(
                        level,
                        target,
                        r,
                        r * 0.6,
                        true
                ));
                // Reddened disc of radius 190 times power over 110 ticks; that radius and duration
                // match the end point of the dust wall below, whose front reaches 190 times power
                // at t = 110.
                job(new Redden(
                        target,
                        190 * power,
                        110
                ));
                hurtSphere(
                        target,
                        r * 2.3,
                        320F,
                        7,
                        true
                );
                sound(
                        target,
                        SoundEvents.GENERIC_EXPLODE.value(),
                        128,
                        0.4F
                );
                sound(
                        target,
                        AstralSounds.HEAVY_BLAST,
                        32,
                        0.5F
                );
                sound(
                        target,
                        SoundEvents.WARDEN_SONIC_BOOM,
                        128,
                        0.5F
                );
                particles(
                        ParticleTypes.EXPLOSION_EMITTER,
                        target,
                        24,
                        r * 0.5,
                        0
                );
            }
            // The dust wall: rolling blinding waves after impact
            final int t = age - impact;
            // The dust wall runs for ticks 1 to 110 after impact and updates every third tick.
            if (t > 0 && t <= 110 && t % 3 == 0) {
                final double f = t / 110.0;
                // Ease-out front: f runs from 0 to 1, and 1 - (1 - f)^2 climbs fast and then
                // levels off. At power 1: t = 3 gives about 38.7, t = 55 (f = 0.5) gives 30 + 160
                // * 0.75 = 150, and t = 110 gives 190.
                final double front = 30 * power + 160 * power * (1 - (1 - f) * (1 - f));
                // The damaging band trails the front: at power 1 with front 150 it spans
                // horizontal distances 134 to 152 with 7F damage and 1.6 knockback.
                PlanetStrikes.hurtRing(
                        this,
                        target,
                        front - 16 * power,
                        front + 2,
                        7F,
                        1.6
                );
                // The query box reaches 40 blocks up and down, but the check below uses full 3D
                // distance to the target, so only entities inside the sphere of radius front are
                // affected.
                for (Entity e : level.getEntities(
                        (Entity) null,
                        new AABB(target,
                                target
                        ).inflate(
                                front,
                                40,
                                front
                        ),
                        Entity::isAlive
                )) {
                    // Everything the wall has passed so far is inside front, so living entities
                    // behind it keep getting their effects renewed every third tick while the wall
                    // is active.
                    if (!immune(e) && e instanceof LivingEntity living && e.distanceToSqr(target) < front * front) {
                        living.addEffect(new MobEffectInstance(
                                MobEffects.BLINDNESS,
                                80,
                                0
                        ));
                        // Amplifier 1 is Slowness level II; both effects last 80 ticks, so they
                        // outlast the wall by a few seconds.
                        living.addEffect(new MobEffectInstance(
                                MobEffects.SLOWNESS,
                                80,
                                1
                        ));
                    }
                }
                // Ten dust plumes along the front per update. The angle grows by 2.39996 radians
                // per k, and the age term shifts the starting angle each update, so plumes land at
                // different spots on the circle over time.
                for (int k = 0; k < 10; k++) {
                    final double a = (age * 0.7 + k) * 2.39996;
                    final Vec3 p = target.add(
                            Math.cos(a) * front,
                            0,
                            Math.sin(a) * front
                    );
                    // Each plume is lifted to 3 blocks above the local surface height, so it
                    // follows the ground rather than the target's Y.
                    particles(
                            RED_DUST,
                            new Vec3(
                                    p.x,
                                    surfaceY(p.x, p.z) + 3,
                                    p.z
                            ),
                            30,
                            5,
                            0.05
                    );
                }
                // Within the wall window, sand sounds play every 15 ticks and drones every 24
                // ticks of t.
                if (t % 15 == 0) {
                    sound(
                            target,
                            SoundEvents.SAND_BREAK,
                            64,
                            0.5F
                    );
                }
                if (t % 24 == 0) {
                    sound(
                            target,
                            AstralSounds.COSMIC_DRONE,
                            16,
                            0.4F
                    );
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // THE GREAT STORM
    // ------------------------------------------------------------------------------------------

    public static class Jupiterfall extends Strike {
        /**
         * Package-private constructor; WeaponType.JUPITERFALL selects the Jupiter timings read
         * through type.impactTick.
         */
        Jupiterfall(
                final ServerLevel level,
                final Vec3 target,
                final Vec3 dir,
                final UUID caster,
                final long seed,
                final double power
        ) {
            super(
                    level,
                    WeaponType.JUPITERFALL,
                    target,
                    dir,
                    caster,
                    seed,
                    power
            );
        }

        /**
         * Per-tick schedule: portal sound, drones, rising thunder, an inward swirl before impact,
         * the impact, an expanding shockwave, a fading swirl, and 18 lightning bolts placed by
         * PlanetLayouts.
         */
        @Override
        public void tick() {
            final int impact = type.impactTick;
            // The opening sound is placed 640 times power above the target rather than at ground
            // level.
            if (age == 2) {
                sound(
                        target.add(
                                0,
                                640 * power,
                                0
                        ),
                        SoundEvents.END_PORTAL_SPAWN,
                        128,
                        0.4F
                );
            }
            if (age == 0) {
                sound(
                        target,
                        AstralSounds.COSMIC_DRONE,
                        32,
                        0.35F
                );
            }
            if (age == 90) {
                sound(
                        target,
                        AstralSounds.COSMIC_DRONE,
                        32,
                        0.3F
                );
            }
            if (age == 180) {
                sound(
                        target,
                        AstralSounds.COSMIC_DRONE,
                        32,
                        0.28F
                );
            }
            // The storm: thunder that swells, then a swirl pulling inward over the final 60 ticks
            if (age > 30 && age < impact && age % 26 == 0) {
                // Thunder every 26 ticks from age 31 up to impact, growing with age: the third
                // argument rises by 0.3 per tick of age, and the fourth goes from 0.4 toward 0.6
                // as age nears impact. The float cast keeps age / impact from being integer
                // division, which would give 0.
                sound(
                        target,
                        SoundEvents.LIGHTNING_BOLT_THUNDER,
                        32 + age * 0.3F,
                        0.4F + (float) age / impact * 0.2F
                );
            }
            // Swirl every 4 ticks over the final 60 ticks. Strength climbs linearly from 0.12
            // toward 0.34; for example, 30 ticks before impact gives 0.12 + 0.22 * 30 / 60 = 0.23.
            if (age > impact - 60 && age < impact && age % 4 == 0) {
                PlanetStrikes.swirl(
                        this,
                        target,
                        140 * power,
                        0.12 + 0.22 * (age - (impact - 60)) / 60.0
                );
            }
            if (age == impact - 20) {
                sound(
                        target,
                        AstralSounds.GLACIER_INCOMING,
                        32,
                        0.4F
                );
            }
            if (age == impact) {
                // Two craters at the same point: a wide shallow one (74 by 12 at power 1) and a
                // narrower deep one (30 by 20), with different final boolean arguments. A Flatten
                // job then works out to 210 times power over 70 ticks.
                job(new TerrainJobs.Ellipsoid(
                        level,
                        target,
                        74 * power,
                        12 * power,
                        false
                ));
                job(new TerrainJobs.Ellipsoid(
                        level,
                        target,
                        30 * power,
                        20 * power,
                        true
                ));
                job(new TerrainJobs.Flatten(
                        target,
                        210 * power,
                        70
                ));
                // Direct blast sphere of 84 at power 1 with 260F damage; the shockwave below
                // carries damage further out.
                hurtSphere(
                        target,
                        84 * power,
                        260F,
                        6,
                        true
                );
                sound(
                        target,
                        SoundEvents.GENERIC_EXPLODE.value(),
                        128,
                        0.3F
                );
                sound(
                        target,
                        AstralSounds.HEAVY_BLAST,
                        32,
                        0.4F
                );
                sound(
                        target,
                        SoundEvents.WARDEN_SONIC_BOOM,
                        128,
                        0.4F
                );
                sound(
                        target,
                        SoundEvents.ENDER_DRAGON_FLAP,
                        128,
                        0.3F
                );
                particles(
                        ParticleTypes.EXPLOSION_EMITTER,
                        target,
                        20,
                        30 * power,
                        0
                );
            }
            // The shockwave ring, trailed by clouds along its front
            final int t = age - impact;
            // Shockwave runs on even ticks from 2 to 70 after impact; its radius at each tick
            // comes from PlanetLayouts.jupiterFront.
            if (t > 0 && t <= 70 && t % 2 == 0) {
                final double front = PlanetLayouts.jupiterFront(
                        t,
                        power
                );
                // Band 14 times power (plus 2) wide trailing the front, with 16F damage and strong
                // outward knockback (3.6, lifting by 1.44).
                PlanetStrikes.hurtRing(
                        this,
                        target,
                        front - 14 * power,
                        front + 2,
                        16F,
                        3.6
                );
                for (int k = 0; k < 8; k++) {
                    // Eight cloud puffs per update. Adding k * 13 before multiplying by 2.39996
                    // radians spreads them around the ring, and the age term moves them each
                    // update.
                    final double a = (age + k * 13) * 2.39996;
                    final Vec3 p = target.add(
                            Math.cos(a) * front,
                            0,
                            Math.sin(a) * front
                    );
                    particles(
                            ParticleTypes.CLOUD,
                            new Vec3(
                                    p.x,
                                    surfaceY(p.x, p.z) + 2,
                                    p.z
                            ),
                            12,
                            3,
                            0.3
                    );
                }
                if (t % 10 == 0) {
                    // Flap sound every 10 ticks; its fourth argument rises by 0.005 per tick, from
                    // 0.35 at t = 10 to 0.65 at t = 70.
                    sound(
                            target,
                            SoundEvents.ENDER_DRAGON_FLAP,
                            96,
                            0.3F + t * 0.005F
                    );
                }
            }
            // The storm dies out in a diminishing swirl
            if (t > 0 && t < 130) {
                // The swirl keeps going for 129 ticks after impact, on every fourth tick, with
                // strength falling linearly from 0.38. For example, t = 4 gives about 0.368, t =
                // 64 about 0.193, and t = 128 about 0.006. Its radius (115) is smaller than before
                // impact (140).
                if (t % 4 == 0) {
                    PlanetStrikes.swirl(
                            this,
                            target,
                            115 * power,
                            0.38 * (1 - (double) t / 130)
                    );
                    particles(
                            ParticleTypes.CLOUD,
                            target.add(
                                    0,
                                    10,
                                    0
                            ),
                            30,
                            30 * power,
                            0.4
                    );
                }
            }
            // Eighteen lightning strikes, timed and placed by PlanetLayouts
            for (int i = 0; i < 18; i++) {
                // Each bolt index fires on the single tick jupiterBoltTick returns for it, so each
                // of the 18 bolts strikes at most once.
                if (age == PlanetLayouts.jupiterBoltTick(
                        impact,
                        i
                )) {
                    // jupiterBolt supplies a horizontal point derived from the target, seed, index
                    // and power; its Y is replaced by the surface height below.
                    final Vec3 xz = PlanetLayouts.jupiterBolt(
                            target,
                            seed,
                            i,
                            power
                    );
                    final Vec3 c = new Vec3(
                            xz.x,
                            surfaceY(
                                    xz.x,
                                    xz.z
                            ),
                            xz.z
                    );
                    // Each bolt leaves a small crater (4 by 3.4 at power 1) and a damage sphere of
                    // radius 8 with 45F.
                    job(new TerrainJobs.Ellipsoid(
                            level,
                            c,
                            4 * power,
                            3.4 * power,
                            true
                    ));
                    hurtSphere(
                            c,
                            8 * power,
                            45F,
                            1.6,
                            true
                    );
                    // Sets everything nearby alight and lights a fire at the strike point
                    for (Entity e : level.getEntities(
                            (Entity) null,
                            new AABB(
                                    c,
                                    c
                            ).inflate(7 * power),
                            Entity::isAlive
                    )) {
                        // The ignite area is a cube of half-width 7 times power, not a sphere, so
                        // entities near its corners also catch fire.
                        if (!immune(e)) {
                            e.igniteForSeconds(6F);
                        }
                    }
                    // Fire is placed only when the block at the surface point is air; flag 3 in
                    // setBlock makes the change update neighbours and clients.
                    final BlockPos top = BlockPos.containing(
                            c.x,
                            c.y,
                            c.z
                    );
                    if (level.getBlockState(top).isAir()) {
                        level.setBlock(
                                top,
                                BaseFireBlock.getState(
                                        level,
                                        top
                                ),
                                3
                        );
                    }
                    // Thunder pitch cycles through 0.6, 0.7, 0.8 and 0.9 as the bolt index runs
                    // through i % 4.
                    sound(
                            c,
                            SoundEvents.LIGHTNING_BOLT_THUNDER,
                            64,
                            0.6F + i % 4 * 0.1F
                    );
                    sound(
                            c,
                            SoundEvents.LIGHTNING_BOLT_IMPACT,
                            32,
                            0.8F
                    );
                    particles(
                            ParticleTypes.ELECTRIC_SPARK,
                            c.add(
                                    0,
                                    2,
                                    0
                            ),
                            60,
                            2,
                            0.6
                    );
                }
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // THE CRYO RING
    // ------------------------------------------------------------------------------------------

    public static class Saturnfall extends Strike {
        /**
         * Package-private constructor; WeaponType.SATURNFALL supplies the impact tick, and the
         * ring timings come from PlanetLayouts constants.
         */
        Saturnfall(
                final ServerLevel level,
                final Vec3 target,
                final Vec3 dir,
                final UUID caster,
                final long seed,
                final double power
        ) {
            super(
                    level,
                    WeaponType.SATURNFALL,
                    target,
                    dir,
                    caster,
                    seed,
                    power
            );
        }

        /**
         * Per-tick schedule in two phases: the ring breaks away at SATURN_RING_BREAK and strikes
         * at SATURN_RING_HIT, then the planet lands at impactTick.
         */
        @Override
        public void tick() {
            final int impact = type.impactTick;
            final int brk = PlanetLayouts.SATURN_RING_BREAK;
            final int hit = PlanetLayouts.SATURN_RING_HIT;
            // Current height of the falling planet above the target, recomputed every tick from
            // impact, age and power; it is used to place the ring-break sound in the sky.
            final Vec3 high = target.add(
                    0,
                    PlanetLayouts.saturnHeight(
                            impact,
                            age,
                            power
                    ),
                    0
            );
            // The opening sound is placed SATURN_HIGH times power above the target.
            if (age == 2) {
                sound(
                        target.add(
                                0,
                                PlanetLayouts.SATURN_HIGH * power,
                                0
                        ),
                        SoundEvents.END_PORTAL_SPAWN,
                        128,
                        0.45F
                );
            }
            if (age == 0) {
                sound(
                        target,
                        AstralSounds.COSMIC_DRONE,
                        24,
                        0.7F
                );
            }
            if (age == 80) {
                sound(
                        target,
                        AstralSounds.COSMIC_DRONE,
                        24,
                        0.6F
                );
            }
            // The thrown ring: a shattering sound as it breaks away in the sky
            if (age == brk) {
                // Shatter sound at the planet's current height, plus an incoming cue at the
                // target.
                sound(
                        high,
                        SoundEvents.GLASS_BREAK,
                        128,
                        0.4F
                );
                sound(
                        target,
                        AstralSounds.GLACIER_INCOMING,
                        32,
                        0.6F
                );
            }
            // The blade: the ring cuts a trench around the target and frost spreads at points along it
            if (age == hit) {
                // The trench is centred on a circle of radius SATURN_CUT times power. At power 1
                // it is 9 wide and 12 deep, and it is carved over 24 ticks in angle order.
                final double cut = PlanetLayouts.SATURN_CUT * power;
                job(new RingCut(
                        target,
                        cut,
                        9 * power,
                        (int) (12 * power),
                        24
                ));
                // The damage band is 22 times power wide (cut plus or minus 11), more than twice
                // the trench width, so entities standing near the edge are also hit with 110F.
                PlanetStrikes.hurtRing(
                        this,
                        target,
                        cut - 11 * power,
                        cut + 11 * power,
                        110F,
                        2.8
                );
                // Effects at the SATURN_CUTS points PlanetLayouts places around the cut: frost at
                // every third index, an impact sound and explosion at every fourth, and snowflakes
                // at all of them.
                for (int i = 0; i < PlanetLayouts.SATURN_CUTS; i++) {
                    final Vec3 xz = PlanetLayouts.saturnCut(
                            target,
                            seed,
                            i,
                            power
                    );
                    final Vec3 c = new Vec3(
                            xz.x,
                            surfaceY(
                                    xz.x,
                                    xz.z
                            ),
                            xz.z
                    );
                    if (i % 3 == 0) {
                        job(new TerrainJobs.Frost(
                                c,
                                14 * power,
                                20
                        ));
                    }
                    if (i % 4 == 0) {
                        // Pitch steps by 0.04 through i % 8, from 0.9 to 1.18.
                        sound(
                                c,
                                AstralSounds.GLACIER_IMPACT,
                                24,
                                0.9F + i % 8 * 0.04F
                        );
                        particles(
                                ParticleTypes.EXPLOSION_EMITTER,
                                c,
                                1,
                                2,
                                0
                        );
                    }
                    particles(
                            ParticleTypes.SNOWFLAKE,
                            c.add(
                                    0,
                                    2,
                                    0
                            ),
                            60,
                            4,
                            0.2
                    );
                }
                sound(
                        target,
                        SoundEvents.GLASS_BREAK,
                        128,
                        0.5F
                );
            }
            // Saturn itself follows the ring down
            if (age == impact - 40) {
                sound(
                        target,
                        AstralSounds.GLACIER_INCOMING,
                        32,
                        0.45F
                );
            }
            // Pre-impact heat: every age divisible by 6 in the last 36 ticks, a radius-36 sphere
            // (at power 1) deals 5F with no knockback, with flames above the target.
            if (age >= impact - 36 && age < impact && age % 6 == 0) {
                hurtSphere(
                        target,
                        36 * power,
                        5F,
                        0,
                        false
                );
                particles(
                        ParticleTypes.FLAME,
                        target.add(
                                0,
                                6,
                                0
                        ),
                        40,
                        16 * power,
                        0.1
                );
            }
            if (age == impact) {
                // Planet crater of radius 46 at power 1, 27.6 deep, with a damage sphere of 101.2.
                final double r = 46 * power;
                job(new TerrainJobs.Ellipsoid(
                        level,
                        target,
                        r,
                        r * 0.6,
                        true
                ));
                // The Surface job spans from the crater radius out to SATURN_CUT times power minus
                // 8, over 30 ticks, so the ground between crater and trench is worked on.
                job(new TerrainJobs.Surface(
                        target,
                        r,
                        PlanetLayouts.SATURN_CUT * power - 8,
                        30
                ));
                hurtSphere(
                        target,
                        r * 2.2,
                        300F,
                        7,
                        true
                );
                sound(
                        target,
                        SoundEvents.GENERIC_EXPLODE.value(),
                        128,
                        0.45F
                );
                sound(
                        target,
                        AstralSounds.HEAVY_BLAST,
                        32,
                        0.55F
                );
                sound(
                        target,
                        SoundEvents.WARDEN_SONIC_BOOM,
                        128,
                        0.55F
                );
                particles(
                        ParticleTypes.EXPLOSION_EMITTER,
                        target,
                        22,
                        r * 0.5,
                        0
                );
            }
        }
    }

    /**
     * Reddens a disc of ground: red sand / terracotta over the impact ground, patchy toward the
     * rim — the Martian winds scouring the land rust-red.
     */
    public static class Redden extends TerrainJobs.Job {
        /**
         * Six rust blocks. Any of them can be chosen for the top layer, but the second layer uses
         * only indices 3 to 5 (terracotta, orange terracotta, red sandstone).
         */
        private static final BlockState[] RUST = {
                Blocks.RED_SAND.defaultBlockState(),
                Blocks.DYED_TERRACOTTA.red().defaultBlockState(),
                Blocks.RED_SAND.defaultBlockState(),
                Blocks.TERRACOTTA.defaultBlockState(),
                Blocks.DYED_TERRACOTTA.orange().defaultBlockState(),
                Blocks.RED_SANDSTONE.defaultBlockState()
        };

        /**
         * Entries are {x, z, squared horizontal distance from the centre}; the order is set once
         * by TerrainJobs.spreadOrder in the constructor.
         */
        private final java.util.List<int[]> columns = new java.util.ArrayList<>();
        /**
         * Columns handled per step call, sized so the whole disc takes about spreadTicks calls.
         */
        private final int perTick;
        /**
         * The centre's Y, passed to Ground.near as the reference height for each column's surface.
         */
        private final double refY;
        private final double r;
        /**
         * Next column to process; it persists between step calls, so a stopped step resumes where
         * it left off.
         */
        private int index;
        /**
         * Reused mutable position so that scanning blocks does not allocate a new BlockPos for
         * each block.
         */
        private final net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();

        /**
         * Gathers every integer column within radius r of the centre's floored block, and stores
         * each column's squared distance for the rim test in step.
         */
        public Redden(
                final Vec3 c,
                final double r,
                final int spreadTicks
        ) {
            this.refY = c.y;
            this.r = r;
            final int cx = (int) Math.floor(c.x);
            final int cz = (int) Math.floor(c.z);
            // The loop scans the bounding square of half-width ceil(r), and the d2 test keeps only
            // the disc inside it.
            final int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    final int d2 = dx * dx + dz * dz;
                    if (d2 <= r * r) {
                        columns.add(new int[]{
                                cx + dx,
                                cz + dz,
                                d2
                        });
                    }
                }
            }
            TerrainJobs.spreadOrder(
                    columns,
                    r
            );
            // Integer division plus 1 keeps the result at least 1. For example, a radius of 24.2
            // gives roughly 1,840 columns; 1840 / 20 + 1 = 93 per tick, which finishes in 20
            // calls.
            this.perTick = Math.max(
                    1,
                    columns.size() / Math.max(
                            1,
                            spreadTicks
                    ) + 1
            );
        }

        /**
         * Processes up to perTick columns and returns true once every column has been visited. It
         * stops early when budget[1] reaches zero or TerrainJobs.ready reports the next column is
         * not ready, and picks up at index on the next call.
         */
        @Override
        public boolean step(
                final ServerLevel level,
                final int[] budget
        ) {
            int done = 0;
            while (index < columns.size() && done < perTick && budget[1] > 0 && TerrainJobs.ready(
                    level,
                    columns,
                    index
            )) {
                final int[] col = columns.get(index++);
                // Skipped columns still count toward perTick, so the pace per tick stays the same
                // across the disc.
                done++;
                // Patchy at the rim: scattered coverage, denser toward the centre
                final double frac = Math.sqrt(col[2]) / r;
                // The skip threshold (frac - 0.7) * 3 is at or below zero up to 70% of the radius
                // and rises to 0.9 at the rim. For example, frac 0.9 gives 0.6, so columns whose
                // hash falls below that keep their original ground.
                if (TerrainJobs.hash(
                        col[0],
                        7,
                        col[1]
                ) < (frac - 0.7) * 3) {
                    continue;
                }
                // Start at the surface height from Ground.near minus one, then walk down from
                // there.
                final int top = Ground.near(
                        level,
                        col[0],
                        col[1],
                        refY,
                        Heightmap.Types.WORLD_SURFACE
                ) - 1;
                int layers = 0;
                // Goes down at most 12 blocks and not below the world's minimum Y, stopping once
                // two solid layers have been recoloured.
                for (int y = top; y > top - 12 && y >= level.getMinY() && layers < 2; y--) {
                    final BlockState s = level.getBlockState(pos.set(
                            col[0],
                            y,
                            col[1]
                    ));
                    // Air in the scan is passed over without spending budget.
                    if (s.isAir()) {
                        continue;
                    }
                    // Reaching fluid or a block TerrainJobs.canBreak rejects ends this column, so
                    // water surfaces and protected blocks are left alone.
                    if (!s.getFluidState().isEmpty() || !TerrainJobs.canBreak(
                            level,
                            pos,
                            s
                    )) {
                        break;
                    }
                    // Leaves, logs and non-solid blocks are cleared to air and do not count as
                    // layers, so trees and plants are stripped and the ground below them still
                    // gets two rust layers.
                    if (s.is(BlockTags.LEAVES) || s.is(BlockTags.LOGS) || !s.isSolid()) {
                        TerrainJobs.put(
                                level,
                                pos,
                                TerrainJobs.AIR,
                                18
                        );
                        budget[1]--;
                        continue;
                    }
                    // The hash is scaled to an index from 0 to 5; the extra % guards against a
                    // product of exactly 6. It is keyed on y as well, so the two layers of a
                    // column are chosen separately.
                    final int pick = (int) (TerrainJobs.hash(
                            col[0],
                            y,
                            col[1]
                    ) * RUST.length) % RUST.length;
                    TerrainJobs.put(
                            level,
                            pos,
                            RUST[layers == 0 ? pick : 3 + pick % 3],
                            18
                    );
                    budget[1]--;
                    layers++;
                }
            }
            // Done once the index has passed every column, including columns skipped at the rim.
            return index >= columns.size();
        }
    }

    /**
     * The Saturn-ring blade: a trench carved in a ring around the impact, deepest along its
     * centre line, floored with packed / blue ice and with shard-ice along its rim. Columns are
     * cut in order of their angle around the centre.
     */
    public static class RingCut extends TerrainJobs.Job {
        /**
         * Entries are {x, z, angle key, cut depth, rim flag}, sorted by angle key in the
         * constructor.
         */
        private final java.util.List<int[]> columns = new java.util.ArrayList<>();
        private final int perTick;
        /**
         * Full depth at the trench's centre line; the per-column depth is stored in each entry.
         */
        private final int depth;
        /**
         * Y of the ring's centre, the reference height for Ground.near in every column.
         */
        private final double refY;
        private int index;
        private final net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();

        /**
         * Keeps columns whose horizontal distance from the centre is within width/2 of radius,
         * forming a band width wide, and precomputes each column's depth, angle and rim flag.
         */
        public RingCut(
                final Vec3 c,
                final double radius,
                final double width,
                final int depth,
                final int spreadTicks
        ) {
            this.refY = c.y;
            this.depth = depth;
            final int cx = (int) Math.floor(c.x);
            final int cz = (int) Math.floor(c.z);
            // The scan square must reach radius + width/2, and radius + width covers that with
            // margin.
            final int ir = (int) Math.ceil(radius + width);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    final double off = Math.abs(Math.sqrt(dx * dx + dz * dz) - radius);
                    if (off > width / 2) {
                        continue;
                    }
                    // Depth falls off with the square of the distance from the centre line, down
                    // to 30% at the edges. With depth 12 and width 9 (power 1): off 0 gives 12,
                    // off 2.25 gives 12 * 0.825 = 9.9, rounded to 10, and off 4.5 gives 3.6,
                    // rounded to 4.
                    final int deep = (int) Math.round(depth * (1 - Math.pow(
                            off / (width / 2),
                            2
                    ) * 0.7));
                    // col: x, z, angle key ((atan2 + PI) * 1000), depth, rim-flag
                    columns.add(new int[]{
                            cx + dx,
                            cz + dz,
                            (int) ((Math.atan2(
                                    dz,
                                    dx
                            ) + Math.PI) * 1000),
                            deep,
                            off > width / 2 - 1.2 ? 1 : 0
                    });
                }
            }
            // Sweep around the ring by angle, like the blade carving around
            columns.sort(java.util.Comparator.comparingInt(a -> a[2]));
            // Same pacing rule as Redden: about size / spreadTicks + 1 columns per call, and at
            // least 1.
            this.perTick = Math.max(
                    1,
                    columns.size() / Math.max(
                            1,
                            spreadTicks
                    ) + 1
            );
        }

        /**
         * Carves up to perTick columns per call, in angle order, under the same early stops as
         * Redden (budget[1] at zero, or a column not ready); returns true once every column has
         * been cut.
         */
        @Override
        public boolean step(
                final ServerLevel level,
                final int[] budget
        ) {
            int done = 0;
            while (index < columns.size() && done < perTick && budget[1] > 0 && TerrainJobs.ready(
                    level,
                    columns,
                    index
            )) {
                final int[] col = columns.get(index++);
                done++;
                // Surface height of this column near the ring centre's Y.
                final int ground = Ground.near(
                        level,
                        col[0],
                        col[1],
                        refY,
                        Heightmap.Types.WORLD_SURFACE
                );
                // The trench bottom is the surface minus this column's depth, kept at least one
                // block above the world's minimum Y so that the floor at bottom - 1 is still
                // inside the world.
                final int bottom = Math.max(
                        level.getMinY() + 1,
                        ground - col[3]
                );
                // The clearing starts up to 30 blocks above the surface (capped below the maximum
                // Y), so trees and overhangs over the trench are removed along with the ground.
                for (int y = Math.min(
                        level.getMaxY() - 1,
                        ground + 30
                ); y >= bottom; y--) {
                    final BlockState s = level.getBlockState(pos.set(
                            col[0],
                            y,
                            col[1]
                    ));
                    // Only blocks canBreak accepts are replaced, and each replacement spends one
                    // unit of budget[1].
                    if (TerrainJobs.canBreak(
                            level,
                            pos,
                            s
                    )) {
                        TerrainJobs.put(
                                level,
                                pos,
                                airOrIce(
                                        col,
                                        y,
                                        bottom
                                ),
                                18
                        );
                        budget[1]--;
                    }
                }
                // The block just under the cut becomes the trench floor.
                pos.set(
                        col[0],
                        bottom - 1,
                        col[1]
                );
                final BlockState floor = level.getBlockState(pos);
                if (floor.isSolid() && TerrainJobs.canBreak(
                        level,
                        pos,
                        floor
                )) {
                    // About three in five floor blocks, by hash, become packed ice and the rest
                    // blue ice; the hash is keyed on the column and the bottom Y, so the choice is
                    // the same each time for the same cut.
                    TerrainJobs.put(
                            level,
                            pos,
                            TerrainJobs.hash(
                                    col[0],
                                    bottom,
                                    col[1]
                            ) < 0.6 ? Blocks.PACKED_ICE.defaultBlockState() : Blocks.BLUE_ICE.defaultBlockState(),
                            18
                    );
                    budget[1]--;
                }
            }
            return index >= columns.size();
        }

        /**
         * Chooses the block for a cleared position: packed ice on the lowest few rim positions,
         * air everywhere else.
         */
        private static BlockState airOrIce(
                final int[] col,
                final int y,
                final int bottom
        ) {
            // Broken rim: shard-ice scattered along the lowest blocks of the cut's rim
            if (col[4] == 1 && y < bottom + 4 && TerrainJobs.hash(
                    col[0],
                    y,
                    col[1]
            ) < 0.5) {
                return Blocks.PACKED_ICE.defaultBlockState();
            }
            return TerrainJobs.AIR;
        }
    }

    /**
     * Everything caught in the storm swirls around the impact with a weak pull inward — wind, not a blast.
     */
    static void swirl(
            final Strike s,
            final Vec3 c,
            final double r,
            final double strength
    ) {
        // Searches a box extending r sideways and 60 up and down; the exact circle test is done on
        // horizontal distance below.
        for (Entity e : s.level.getEntities(
                (Entity) null,
                new AABB(c,
                        c
                ).inflate(
                        r,
                        60,
                        r
                ),
                Entity::isAlive
        )) {
            if (Strike.immune(e)) {
                continue;
            }
            final double dx = e.getX() - c.x;
            final double dz = e.getZ() - c.z;
            final double d = Math.sqrt(dx * dx + dz * dz);
            // Entities outside the radius are skipped, and so are those within 0.5 of the centre
            // axis, where dividing by d would give huge direction values.
            if (d > r || d < 0.5) {
                continue;
            }
            // Perpendicular (swirl) + a weak pull in
            final double f = strength * (1 - d / r * 0.6);
            // (-dz, dx) / d is the unit tangent, and subtracting 0.3 times (dx, dz) / d adds an
            // inward pull. With f = 0.238 that is 0.238 around, 0.071 inward and about 0.0095 up.
            e.push(
                    (-dz / d - dx / d * 0.3) * f,
                    0.04 * f,
                    (dx / d - dz / d * 0.3) * f
            );
            // After each push the entity is passed to Strike.syncMotion, as hurtRing also does.
            Strike.syncMotion(e);
        }
    }

    /**
     * Damages and knocks outward every non-immune entity whose horizontal distance from c lies
     * between inner and outer. Only living entities take damage, but all of them are pushed.
     */
    static void hurtRing(
            final Strike s,
            final Vec3 c,
            final double inner,
            final double outer,
            final float damage,
            final double knock
    ) {
        // The vertical reach grows with the ring: outer * 0.6 + 20, so a 152-block ring reaches
        // 111.2 blocks up and down.
        for (Entity e : s.level.getEntities(
                (Entity) null,
                new AABB(c,
                        c
                ).inflate(
                        outer,
                        outer * 0.6 + 20,
                        outer
                ),
                Entity::isAlive
        )) {
            if (Strike.immune(e)) {
                continue;
            }
            final double dx = e.getX() - c.x;
            final double dz = e.getZ() - c.z;
            final double d = Math.sqrt(dx * dx + dz * dz);
            // Outside the band means no effect; d below 0.01 is excluded because the outward
            // direction is undefined at the centre.
            if (d < inner || d > outer || d < 0.01) {
                continue;
            }
            if (e instanceof LivingEntity living) {
                // Damage uses the strike's own source from s.source(), applied through
                // Strike.harm.
                Strike.harm(
                        living,
                        s.source(),
                        damage
                );
            }
            // Knockback points straight outward from c on the horizontal plane, with a vertical
            // lift of 0.4 times knock; for Jupiter's 3.6 that is 1.44.
            e.push(
                    (dx / d) * knock,
                    knock * 0.4,
                    (dz / d) * knock
            );
            Strike.syncMotion(e);
        }
    }
}
