/*
 * Stages a timed area strike in the world. Main.tick calls five phase methods on every tick, and
 * each one compares the inherited age against fixed tick windows between 2 and 519 to play sounds
 * and particles, to damage, ignite or freeze entities, and to queue terrain jobs through job().
 * All positions come from a SkyWolfLayouts.Path built once from target, direction and power. Power
 * scales every radius and, as hurt, every damage amount. Phases overlap: the sweep runs from 338
 * to 384 and the central impact lands at 360. The queued SeaPool and Regrow jobs each work through
 * a precomputed column list against a two-slot budget and return true once every column is done.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.SkyWolfLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Sky Wolf strike: one continuous act in five movements, timed by the
 * strike's age and positioned by {@link SkyWolfLayouts}. A winter, the bound
 * wolf breaking free, its leaps and slam, the giant's burning sweep, and the
 * end — fire, a flood, and regrowth.
 */
public final class SkyWolfStrikes {

    private static final int FLAGS = 50;

    /**
     * Holds only nested types, so it is never instantiated.
     */
    private SkyWolfStrikes() {}

    // ===================================================================
    /**
     * Winter, chains, leaps and the end of the world. Positions come from a
     * {@link SkyWolfLayouts.Path} built once from the target and direction.
     */
    public static class Main extends Strike {

        /**
         * Built once in the constructor and only read afterwards, so every phase on every tick
         * takes its positions from the same geometry.
         */
        private final SkyWolfLayouts.Path path;

        Main(ServerLevel level, Vec3 target, Vec3 direction, UUID owner,
                long seed, double power) {
            super(level, WeaponType.SKY_WOLF, target, direction, owner, seed, power);
            // The path is built from target, direction and power, so any later change to those
            // fields would not move positions already derived here.
            this.path = new SkyWolfLayouts.Path(target, direction, power);
        }

        // -- shared effects ----------------------------------------------

        /** The same point moved onto the surface. */
        private Vec3 onGround(Vec3 p) {
            // Only x and z are kept; the input y is thrown away and replaced by surfaceY at that
            // column.
            return new Vec3(p.x, surfaceY(p.x, p.z), p.z);
        }

        /** Sets every non-immune living entity within {@code radius} alight. */
        private void ignite(Vec3 centre, double radius, int seconds) {
            // The inflated box is a cube of side 2·radius, so its corners reach past the radius;
            // the distance test below trims the hits to a sphere.
            for (Entity entity : level.getEntities((Entity) null,
                    new AABB(centre, centre).inflate(radius), Entity::isAlive)) {
                if (immune(entity)) continue;
                // Entities that are not LivingEntity are passed over, because igniteForSeconds is
                // only called on living ones.
                if (entity instanceof LivingEntity living
                        && living.position().distanceTo(centre) <= radius) {
                    living.igniteForSeconds(seconds);
                }
            }
        }

        /** Freezes living entities within {@code radius} and, when
         *  {@code cold} is positive, hurts them by that much. */
        private void chill(Vec3 centre, double radius, float cold) {
            for (Entity entity : level.getEntities((Entity) null,
                    new AABB(centre, centre).inflate(radius), Entity::isAlive)) {
                if (immune(entity)) continue;
                if (entity instanceof LivingEntity living) {
                    if (living.position().distanceTo(centre) > radius) continue;
                    // Each call adds 40 frozen ticks, capped at 120 above the freeze threshold.
                    // Example: threshold 140 and 250 ticks frozen gives min(260, 290) = 260, so
                    // repeated calls hold the entity just past fully frozen instead of growing
                    // without bound.
                    living.setTicksFrozen(Math.min(living.getTicksRequiredToFreeze() + 120,
                            living.getTicksFrozen() + 40));
                    if (cold > 0.0F) harm(living, source(), cold);
                }
            }
        }

        /** A uniformly random point on the ground within {@code radius}. */
        private Vec3 randomAround(Vec3 centre, double radius) {
            // Random angle over the full circle.
            double a = level.getRandom().nextDouble() * Math.PI * 2.0;
            // The square root of the uniform roll spreads points evenly over the disc's area; a
            // plain uniform distance would crowd them near the centre.
            double d = radius * Math.sqrt(level.getRandom().nextDouble());
            return onGround(new Vec3(centre.x + Math.cos(a) * d, centre.y,
                    centre.z + Math.sin(a) * d));
        }

        @Override
        public void tick() {
            // Power is reused as the damage multiplier that every phase scales its hurt amounts
            // by.
            float hurt = (float) power;

            // 1 — The winter.
            winter(hurt);

            // 2 — The Sky Wolf.
            skyWolf();

            // 3 — The Great Wolf breaks free and slams down.
            greatWolf(hurt);

            // 4 — The giant and the sweep.
            giant(hurt);

            // 5 — The end, and what grows back.
            worldEnd(hurt);
        }

        // -- 1. Winter ---------------------------------------------------

        private void winter(float hurt) {
            if (age == 2) {
                sound(target, AstralSounds.GLACIER_INCOMING, 256.0F, 0.6F);
                sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 256.0F, 0.5F);
            }
            if (age == 10) {
                // Frost over the whole area at once.
                job(new TerrainJobs.Frost(target, 46.0 * power, 70));
                sound(target, AstralSounds.GLACIER_CRACKLE, 256.0F, 0.7F);
            }
            // The winter covers ticks 10 to 123, so it ends just as the chain phase starts at 124.
            if (age >= 10 && age < 124) {
                if (age % 10 == 0) {
                    // Chill runs every 10 ticks, but only multiples of 20 (20, 40, … 120) also
                    // deal 2·hurt; ticks 10, 30, 50 and so on only add frost.
                    chill(target, 46.0 * power, age % 20 == 0 ? 2.0F * hurt : 0.0F);
                }
                if (age % 4 == 0) {
                    particles(ParticleTypes.SNOWFLAKE, target.add(0, 12 * power, 0),
                            60, 30.0 * power, 0.02);
                }
                // Within the window this fires at ticks 30, 55, 80 and 105; tick 5 falls before
                // the window opens.
                if (age % 25 == 5) {
                    sound(randomAround(target, 30.0 * power), SoundEvents.POWDER_SNOW_STEP,
                            128.0F, 0.5F);
                }
            }
        }

        // -- 2. The Sky Wolf -----------------------------------------------

        private void skyWolf() {
            // This phase is sound only, at four fixed ticks, and needs no damage value.
            if (age == 44) {
                sound(target, SkyWolfLayouts.Voice.GROWL, 256.0F, 0.4F);
                sound(target, SoundEvents.RAVAGER_ROAR, 256.0F, 0.5F);
            }
            if (age == 74) {
                sound(target, SkyWolfLayouts.Voice.HOWL, 256.0F, 0.45F);
            }
            if (age == 92) {
                sound(target, SoundEvents.EVOKER_FANGS_ATTACK, 256.0F, 0.5F);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 256.0F, 0.5F);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 256.0F, 0.5F);
            }
            if (age == 104) {
                sound(target, SkyWolfLayouts.Voice.HOWL, 256.0F, 0.6F);
            }
        }

        // -- 3. The Great Wolf breaks free and slams down -------------------

        private void greatWolf(float hurt) {
            // Computed on every tick, whether or not a branch below uses it.
            Vec3 bound = path.flat(path.bound);

            // She strains against the chains; the snarl rises with it.
            if (age >= 124 && age < 150) {
                if (age % 6 == 0) {
                    sound(bound, SoundEvents.CHAIN_PLACE, 192.0F, 0.5F);
                    // The last argument climbs by 0.004 per tick: 0.458 at tick 126 up to 0.53 at
                    // tick 144, the last multiple of 6 before the break.
                    sound(bound, SkyWolfLayouts.Voice.GROWL, 256.0F,
                            0.45F + 0.004F * (age - 124));
                }
                if (age % 8 == 0) {
                    // A damageless push around her.
                    hurtSphere(bound, 30.0 * power, 0.0F, 0.4, true);
                    particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, bound,
                            6, 20.0 * power, 0.02);
                }
            }

            // The chains break: each peg is torn out of the ground.
            if (age == 150) {
                sound(bound, SoundEvents.CHAIN_BREAK, 256.0F, 0.5F);
                sound(bound, SoundEvents.ANVIL_LAND, 256.0F, 0.5F);
                sound(bound, SoundEvents.GENERIC_EXPLODE.value(), 256.0F, 0.6F);
                sound(bound, SoundEvents.LIGHTNING_BOLT_THUNDER, 256.0F, 0.6F);
                // The five pegs, indices 0 to 4, each get a crater, an explosion and a local hurt
                // sphere of radius 10·power, before the wider blast around the bound point.
                for (int i = 0; i < 5; i++) {
                    Vec3 peg = onGround(path.peg(i));
                    job(new TerrainJobs.Ellipsoid(level, peg,
                            4.0 * power, 2.5 * power, true));
                    particles(ParticleTypes.EXPLOSION_EMITTER, peg, 2, 2.0 * power, 0.0);
                    hurtSphere(peg, 10.0 * power, 40.0F * hurt, 3.0, true);
                }
                hurtSphere(bound, 36.0 * power, 50.0F * hurt, 4.0, true);
            }
            if (age == 158) {
                sound(bound, SkyWolfLayouts.Voice.HOWL, 256.0F, 0.5F);
                sound(bound, SoundEvents.ENDER_DRAGON_GROWL, 256.0F, 0.45F);
                hurtSphere(bound, 40.0 * power, 0.0F, 1.4, true);
            }
            if (age == 170) {
                sound(bound, SkyWolfLayouts.Voice.HOWL, 256.0F, 0.6F);
            }

            if (age == 182) {
                sound(bound, SoundEvents.RAVAGER_ROAR, 256.0F, 0.5F);
                // The crack starts at the bound point along path.w, with a seed and power-scaled
                // arguments.
                job(new TerrainJobs.Crack(bound, path.w, seed, power * 1.1, 8.0 * power));
            }
            // One landing per leap; strikeTick returns a negative tick past the last.
            int strike = 0;
            // Every strike index is rescanned on every tick, so the loop ends only because
            // strikeTick eventually returns a negative value; a tick that matches several indices
            // would land several times.
            while (true) {
                int t = SkyWolfLayouts.strikeTick(strike);
                if (t < 0) break;
                if (age == t) {
                    // The landing point is the wolf's position at that tick pushed 6.4·power along
                    // path.w, then dropped onto the surface.
                    Vec3 impact = onGround(path.wolf(t).add(path.w.scale(6.4 * power)));
                    double sea = 2.6 * power;
                    job(new TerrainJobs.Ellipsoid(level, impact,
                            sea, sea * 0.6, true));
                    // The damage radius is four times the crater width: at power 1, a 2.6 crater
                    // hurts out to 10.4 blocks.
                    hurtSphere(impact, sea * 4.0, 40.0F * hurt, 2.5, true);
                    sound(impact, SoundEvents.RAVAGER_STEP, 256.0F, 0.5F);
                    sound(impact, SoundEvents.GENERIC_EXPLODE.value(), 192.0F, 0.8F);
                    particles(ParticleTypes.EXPLOSION, impact, 3, sea, 0.0);
                    particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, impact,
                            10, sea * 2.0, 0.04);
                }
                strike++;
            }
            if (age == 206) {
                sound(path.leapFrom, SkyWolfLayouts.Voice.GROWL, 256.0F, 0.5F);
            }
            if (age == 222) {
                // She comes down on the target: a crater and fire.
                double r = 13.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.4, true));
                // The surface job gets 0.9·r and 2.4·r and a count of 24.
                job(new TerrainJobs.Surface(target, r * 0.9, r * 2.4, 24));
                hurtSphere(target, r * 3.0, 140.0F * hurt, 5.0, true);
                ignite(target, r * 2.0, 6);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 256.0F, 0.4F);
                sound(target, AstralSounds.HEAVY_BLAST, 256.0F, 0.5F);
                sound(target, SoundEvents.RAVAGER_ROAR, 256.0F, 0.45F);
                particles(ParticleTypes.EXPLOSION_EMITTER, target,
                        10, r * 0.5, 0.0);
                particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, target.add(0, 2, 0),
                        80, r, 0.08);
            }
            if (age == 230) {
                sound(target, SkyWolfLayouts.Voice.GROWL, 256.0F, 0.5F);
            }
            if (age == 238) {
                sound(target, SkyWolfLayouts.Voice.HOWL, 256.0F, 0.55F);
            }
        }

        // -- 4. The giant and the sweep -------------------------------------

        private void giant(float hurt) {
            if (age == 262) {
                sound(path.rift, AstralSounds.RIFT_ENTER, 384.0F, 0.6F);
                sound(path.rift, SoundEvents.LIGHTNING_BOLT_THUNDER, 384.0F, 0.5F);
            }
            if (age == 278) {
                sound(path.rift, AstralSounds.EMBER_ROAR, 384.0F, 0.6F);
                sound(path.rift, SoundEvents.BLAZE_SHOOT, 256.0F, 0.4F);
            }

            // The giant lands.
            if (age == 294) {
                Vec3 impact = onGround(path.giant);
                // At power 1: crater radius 14, damage out to 42 blocks and fire out to 35.
                double r = 14.0 * power;
                job(new TerrainJobs.Ellipsoid(level, impact, r, r * 0.45, true));
                job(new TerrainJobs.Surface(impact, r, r * 2.8, 30));
                hurtSphere(impact, r * 3.0, 150.0F * hurt, 5.0, true);
                ignite(impact, r * 2.5, 8);
                sound(impact, AstralSounds.HEAVY_BLAST, 384.0F, 0.5F);
                sound(impact, SoundEvents.GENERIC_EXPLODE.value(), 384.0F, 0.4F);
                sound(impact, AstralSounds.EMBER_ROAR, 384.0F, 0.5F);
                particles(ParticleTypes.EXPLOSION_EMITTER, impact, 10, r * 0.5, 0.0);
                particles(ParticleTypes.LAVA, impact, 60, r * 0.6, 0.0);
            }
            if (age == 318) {
                sound(path.giant, AstralSounds.EMBER_ROAR, 384.0F, 0.45F);
            }
            if (age == 324) {
                sound(path.giant, SoundEvents.BLAZE_SHOOT, 384.0F, 0.4F);
                sound(path.giant, SoundEvents.FIRECHARGE_USE, 384.0F, 0.5F);
            }
            if (age == 334) {
                sound(path.giant, SoundEvents.PLAYER_ATTACK_SWEEP, 256.0F, 0.4F);
            }

            // The sweep: the blade tip follows sweepAngle tick by tick,
            // burning a trench between consecutive tips.
            if (age >= 338 && age <= 384) {
                // Taking the angle at both the previous and the current age gives one segment per
                // tick along the sweep.
                double a0 = SkyWolfLayouts.sweepAngle(age - 1);
                double a1 = SkyWolfLayouts.sweepAngle(age);
                Vec3 from = onGround(path.sweepTip(a0));
                Vec3 to = onGround(path.sweepTip(a1));
                // No trench on the first tick or when the tip barely moved.
                if (age > 338 && from.distanceTo(to) > 0.5) {
                    job(new TerrainJobs.BurnLine(from, to, 6.0 * power, 2, 2));
                }
                // Damage, fire and particles follow the current tip on every tick of the window,
                // the first one included; only the trench waits for a previous tip.
                hurtSphere(to, 9.0 * power, 70.0F * hurt, 3.0, true);
                ignite(to, 12.0 * power, 10);
                particles(ParticleTypes.FLAME, to.add(0, 1, 0), 50, 3.0 * power, 0.12);
                particles(ParticleTypes.LAVA, to, 6, 2.0 * power, 0.0);
                // Sounds every third tick, so 16 of the 47 sweep ticks play them.
                if (age % 3 == 0) {
                    sound(to, SoundEvents.FIRECHARGE_USE, 256.0F, 0.5F);
                    sound(to, SoundEvents.GENERIC_EXPLODE.value(), 192.0F, 0.8F);
                }
            }
            // Fires linger at random points along the swept arc.
            if (age > 384 && age < 420 && age % 8 == 0) {
                // The random angle is uniform over (−0.95, 0.95); this fires at ticks 392, 400,
                // 408 and 416.
                Vec3 at = onGround(path.sweepTip(
                        (level.getRandom().nextDouble() * 2.0 - 1.0) * 0.95));
                ignite(at, 6.0 * power, 6);
                particles(ParticleTypes.FLAME, at.add(0, 1, 0), 12, 2.0 * power, 0.04);
            }

            if (age == 392) {
                sound(path.giant, AstralSounds.EMBER_ROAR, 384.0F, 0.4F);
            }
        }

        // -- 5. The world ends, and is remade -------------------------------

        private void worldEnd(float hurt) {
            // Every radius in this phase follows from this one value; at power 1 the pocket is 26
            // blocks.
            double pocket = 26.0 * power;

            // The impact: the crater and fire across it.
            if (age == 360) {
                // Lands at 360, in the middle of the sweep. Because giant runs first, that tick's
                // sweep effects are issued before this crater.
                job(new TerrainJobs.Ellipsoid(level, target, pocket,
                        pocket * 0.55, true));
                job(new TerrainJobs.Surface(target, pocket * 1.0,
                        pocket * 2.4, 50));
                // At power 1: damage out to 88.4 blocks and fire out to 104, far past the crater
                // itself.
                hurtSphere(target, pocket * 3.4, 320.0F * hurt, 7.0, true);
                ignite(target, pocket * 4.0, 15);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 384.0F, 0.35F);
                sound(target, AstralSounds.HEAVY_BLAST, 384.0F, 0.4F);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 384.0F, 0.5F);
                sound(target, AstralSounds.EMBER_THROW, 384.0F, 0.5F);
                particles(ParticleTypes.EXPLOSION_EMITTER, target,
                        20, pocket * 0.5, 0.0);
                particles(ParticleTypes.FLAME, target.add(0, 4, 0),
                        600, pocket, 0.6);
                particles(ParticleTypes.LAVA, target, 120, pocket * 0.6, 0.0);
            }
            // Repeated blasts and fire around the centre.
            if (age > 360 && age < 400 && age % 8 == 0) {
                // The last argument cycles with age mod 3: 0.40 at 368, 0.35 at 376, 0.30 at 384
                // and 0.40 at 392.
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192.0F, 0.3F + (age % 3) * 0.05F);
                ignite(target, pocket * 2.5, 6);
            }
            // Scattered small impacts outside the crater.
            if (age > 362 && age < 432 && age % 3 == 0) {
                // The roll picks a point within 95·power, but points within 0.8·pocket (20.8
                // blocks at power 1) are skipped, so these impacts land only outside the main
                // crater and some ticks produce nothing.
                Vec3 at = randomAround(target, 95.0 * power);
                if (at.distanceTo(target) > pocket * 0.8) {
                    job(new TerrainJobs.Ellipsoid(level, at, 3.0 * power, 2.0 * power, true));
                    hurtSphere(at, 7.0 * power, 40.0F * hurt, 2.0, true);
                    ignite(at, 8.0 * power, 8);
                    particles(ParticleTypes.EXPLOSION, at, 2, power, 0.0);
                    particles(ParticleTypes.LAVA, at, 8, 2.0 * power, 0.0);
                    // Ticks here are multiples of 3, so this extra check lets only the even ones,
                    // 366, 372 and so on, play the sound.
                    if (age % 6 == 0) {
                        sound(at, SoundEvents.GENERIC_EXPLODE.value(), 192.0F, 0.7F);
                    }
                }
            }
            // The sea comes in over all of it.
            if (age == 420) {
                // At power 1 the pool radius is 23.92 and the depth argument is round(13) = 13,
                // which SeaPool widens to 15.
                job(new SeaPool(target, pocket * 0.92, (int) Math.round(pocket * 0.5)));
                sound(target, AstralSounds.ABYSS_DEEP, 384.0F, 0.6F);
                sound(target, SoundEvents.GENERIC_SPLASH, 384.0F, 0.4F);
                sound(target, SoundEvents.FIRE_EXTINGUISH, 384.0F, 0.5F);
            }
            // Clouds fire on every fourth tick from 424 to 460, and the hiss on every other one of
            // those.
            if (age > 420 && age < 462 && age % 4 == 0) {
                particles(ParticleTypes.CLOUD, target.add(0, 3, 0),
                        50, pocket, 0.05);
                if (age % 8 == 0) {
                    sound(target, SoundEvents.FIRE_EXTINGUISH, 256.0F, 0.6F);
                }
            }

            // The regrowth.
            if (age == 462) {
                // The ring runs from 0.85·pocket (22.1 at power 1) out to 64·power, so the pool's
                // 0.92·pocket disc falls partly inside its inner edge. It is centred on
                // path.target rather than on the strike's own target field.
                job(new Regrow(path.target, pocket * 0.85, 64.0 * power, seed, 40));
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 384.0F, 0.6F);
                sound(target, SoundEvents.BEACON_ACTIVATE, 384.0F, 0.7F);
            }
            // Chimes at 470 to 510. Since every multiple of 10 has age mod 4 equal to 0 or 2, the
            // last argument only alternates between 0.8 and 1.0.
            if (age > 462 && age < 520 && age % 10 == 0) {
                sound(randomAround(target, 40.0 * power), SoundEvents.AMETHYST_BLOCK_CHIME,
                        192.0F, 0.8F + 0.1F * (age % 4));
                particles(ParticleTypes.HAPPY_VILLAGER, target.add(0, 3, 0),
                        40, 40.0 * power, 0.02);
            }
        }
    }

    // ===================================================================

    /**
     * Fills air, fire and lava with water in every column of a disc, from
     * {@code depth} blocks below the surface level up to it, after a short
     * delay.
     */
    static class SeaPool extends TerrainJobs.Job {

        /**
         * Each entry holds the column's x, its z and its squared distance from the centre, and
         * spreadOrder reorders the list in place before any stepping.
         */
        private final List<int[]> columns = new ArrayList<>(); // x,z,dist2
        /**
         * One block below floor(centre.y), which is the highest y that gets filled.
         */
        private final int top;
        /**
         * The number of layers below top. Each column spans depth + 1 blocks, from top − depth up
         * to top inclusive.
         */
        private final int depth;
        /**
         * The next column to process, kept across steps so that work halted by the budget or by
         * ready resumes at the same column.
         */
        private int index;
        /**
         * A countdown of step calls. The first six return false with no work done, and the seventh
         * starts filling.
         */
        private int wait = 6;
        /**
         * One mutable position reused for every block read and write, so no BlockPos is allocated
         * per block.
         */
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        SeaPool(Vec3 centre, double radius, int depth) {
            this.top = (int) Math.floor(centre.y) - 1;
            // A requested depth of 13 becomes 15; the Math.max keeps at least 2 even for negative
            // input.
            this.depth = Math.max(2, depth + 2);
            int cx = (int) Math.floor(centre.x), cz = (int) Math.floor(centre.z);
            int ir = (int) Math.ceil(radius);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    // Compares squared offsets with the unrounded radius squared, so the disc edge
                    // follows the real radius rather than the rounded-up ir.
                    if (dx * dx + dz * dz <= radius * radius) {
                        columns.add(new int[]{cx + dx, cz + dz, dx * dx + dz * dz});
                    }
                }
            }
            TerrainJobs.spreadOrder(columns, radius);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Wait a few ticks before starting.
            if (wait-- > 0) return false;
            // Budget and readiness are checked only before each column. A column once started is
            // finished in full, which can push either budget slot below zero.
            while (index < columns.size() && budget[0] > 0 && budget[1] > 0
                    && TerrainJobs.ready(level, columns, index)) {
                int[] c = columns.get(index++);
                for (int y = top - depth; y <= top; y++) {
                    // Slot 0 counts every block visited, including those skipped below the minimum
                    // height; slot 1 counts only placements.
                    budget[0]--;
                    pos.set(c[0], y, c[1]);
                    // Layers at or below the world's minimum y are skipped.
                    if (y <= level.getMinY()) continue;
                    BlockState s = level.getBlockState(pos);
                    // Only air, fire and lava are replaced, so solid blocks and other fluids in
                    // the column stay as they are.
                    if (s.isAir() || s.is(Blocks.FIRE) || s.is(Blocks.LAVA)) {
                        TerrainJobs.put(level, pos, Blocks.WATER.defaultBlockState(), 50);
                        budget[1]--;
                    }
                }
            }
            // Finished once every column has been visited, regardless of how many blocks were
            // actually changed.
            return index >= columns.size();
        }
    }

    /**
     * Turns burnt ground in a ring back into grass, with the occasional
     * sapling or flower, spread over {@code spreadTicks} ticks. Each column's
     * surface is read from the world at its turn.
     */
    static class Regrow extends TerrainJobs.Job {

        private final List<int[]> columns = new ArrayList<>();  // x,z,dist2
        /**
         * The centre's height, handed to Ground.near as the reference when finding each column's
         * surface.
         */
        private final double refY;
        private final long seed;
        /**
         * How many columns one step may take, on top of the budget limits.
         */
        private final int perTick;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Regrow(Vec3 centre, double innerRadius, double radius, long seed, int spreadTicks) {
            this.refY = centre.y;
            this.seed = seed;
            int cx = (int) Math.floor(centre.x), cz = (int) Math.floor(centre.z);
            // Columns are kept only where the squared distance falls between the inner and outer
            // radius squared, which makes a ring rather than a disc.
            int ir = (int) Math.ceil(radius);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    int d2 = dx * dx + dz * dz;
                    if (d2 <= radius * radius && d2 >= innerRadius * innerRadius) {
                        columns.add(new int[]{cx + dx, cz + dz, d2});
                    }
                }
            }
            TerrainJobs.spreadOrder(columns, radius);
            // For example, 4000 columns over 40 ticks give 4000 / 40 + 1 = 101 per step; the +1
            // covers the remainder of the integer division, and zero spreadTicks is treated as 1.
            this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int columnsThisTick = 0;
            // Unlike SeaPool, this stops on a per-step column quota as well as on budget and
            // readiness, and it has no start delay.
            while (index < columns.size() && columnsThisTick < perTick
                    && budget[0] > 0 && budget[1] > 0 && TerrainJobs.ready(level, columns, index)) {
                int[] c = columns.get(index++);
                columnsThisTick++;
                grow(level, c[0], c[1], budget);
            }
            return index >= columns.size();
        }

        /**
         * The ground kinds that count as burnt and may be turned to grass; any other block is left
         * as found.
         */
        private static boolean burnt(BlockState s) {
            return s.is(Blocks.COARSE_DIRT) || s.is(Blocks.BLACKSTONE) || s.is(Blocks.NETHERRACK)
                    || s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.BASALT) || s.is(Blocks.SMOOTH_BASALT)
                    || s.is(Blocks.GRAVEL) || s.is(Blocks.DIRT) || s.is(Blocks.SOUL_SOIL)
                    || s.is(Blocks.PACKED_ICE) || s.is(Blocks.ICE) || s.is(Blocks.SNOW_BLOCK)
                    || s.is(Blocks.COBBLESTONE) || s.is(Blocks.TUFF) || s.is(Blocks.DIRT_PATH)
                    || s.is(Blocks.ROOTED_DIRT) || s.is(Blocks.PODZOL);
        }

        private void grow(ServerLevel level, int x, int z, int[] budget) {
            // One below the reported surface height, so the downward walk starts at the highest
            // filled block rather than the air above it.
            int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
            int minY = level.getMinY() + 1;
            // Walk down through air, clearing fire and snow, until solid ground.
            int y = top;
            // Walks at most six blocks, top down to top − 5, and never reaches minY. If the walk
            // runs out without meeting solid ground, the check below looks at whatever block it
            // stopped on.
            while (y > top - 6 && y > minY) {
                budget[0]--;
                BlockState s = level.getBlockState(pos.set(x, y, z));
                if (s.isAir()) { /* keep going down */ }
                else if (s.is(Blocks.FIRE) || s.is(Blocks.SNOW)) {
                    // Fire and snow layers are cleared to air so that the grass below ends up with
                    // open air above it.
                    TerrainJobs.put(level, pos, TerrainJobs.AIR, 50);
                    budget[1]--;
                } else break;
                y--;
            }
            BlockState ground = level.getBlockState(pos.set(x, y, z));
            // Regrowth needs burnt ground that canBreak allows and air directly above; any other
            // column is left alone.
            if (!burnt(ground) || !TerrainJobs.canBreak(level, pos, ground)
                    || !level.getBlockState(pos.set(x, y + 1, z)).isAir()) return;
            // Columns whose position hash is below 0.25 keep their burnt ground, so the new grass
            // comes up patchy.
            if (TerrainJobs.hash(x, y, z) < 0.25) return;
            // Grass, and sometimes a sapling or flower on top.
            TerrainJobs.put(level, pos.set(x, y, z), Blocks.GRASS_BLOCK.defaultBlockState(), 50);
            budget[1]--;
            // A second roll, from the strike's seed and the column, chooses the plant separately
            // from the grass roll above.
            double seedRoll = MultiverseLayouts.hash(seed, x * 31 + 7, z);
            BlockState sprout = null;
            // The thresholds split the roll: oak below 0.012, birch up to 0.018, dandelion up to
            // 0.05, poppy up to 0.08 and cornflower up to 0.09. Rolls of 0.09 or more leave bare
            // grass.
            if (seedRoll < 0.012) sprout = Blocks.OAK_SAPLING.defaultBlockState();
            else if (seedRoll < 0.018) sprout = Blocks.BIRCH_SAPLING.defaultBlockState();
            else if (seedRoll < 0.05) sprout = Blocks.DANDELION.defaultBlockState();
            else if (seedRoll < 0.08) sprout = Blocks.POPPY.defaultBlockState();
            else if (seedRoll < 0.09) sprout = Blocks.CORNFLOWER.defaultBlockState();
            if (sprout != null) {
                TerrainJobs.put(level, pos.set(x, y + 1, z), sprout, 50);
                budget[1]--;
            }
        }
    }
}
