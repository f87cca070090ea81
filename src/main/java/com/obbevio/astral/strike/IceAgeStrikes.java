/*
 * Runs a timed frost attack through Main.tick, which branches on the age counter inherited from
 * Strike. Until tick 348 it keeps snow, sounds and slowing pulses going. Crystals land at ticks
 * taken from IceAgeLayouts, and between 150 and 250 a cast pulls entities inward. At 250 a blast
 * enqueues a Palace job, and at 348 a nova fires and is followed by a widening snow ring. Palace
 * waits until the target column is ready, sorts a cached plan once, then places blocks on each
 * step while budget remains and each block's settle tick has passed. Main times its palace sounds
 * from the same PART_START and PART_RISE offsets, counted from tick 250, that describe the rising
 * parts.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.IceAgeLayouts;
import com.obbevio.astral.WeaponType;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Ice Age strike: falling crystals, a gathering cast, an ice palace and a closing nova. */
public final class IceAgeStrikes {
    private IceAgeStrikes() {}

    /** Crystal rain over the target, then the cast that raises the palace, then the nova at tick 348. */
    public static class Main extends Strike {
        /**
         * Landing points for the 16 crystals, filled lazily so each crystal's surface lookup runs
         * once.
         */
        private final Vec3[] land = new Vec3[16];

        Main(ServerLevel level, Vec3 target, Vec3 aim, UUID player, long seed, double power) {
            super(level, WeaponType.ICE_AGE, target, aim, player, seed, power);
        }

        /**
         * Takes the layout's horizontal crystal position and replaces y with surfaceY at that
         * column; k must be 0..15 or the array access throws.
         */
        private Vec3 land(int k) {
            if (land[k] == null) {
                Vec3 ta = IceAgeLayouts.crystal(target, seed, k, power);
                land[k] = new Vec3(ta.x, surfaceY(ta.x, ta.z), ta.z);
            }
            return land[k];
        }

        @Override
        public void tick() {
            if (age == 0) {
                sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 160, 0.5f);
                sound(target, SoundEvents.POWDER_SNOW_BREAK, 128, 0.5f);
            }
            if (age < 348 && age % 4 == 0) { // snow curtain until the nova
                particles(ParticleTypes.SNOWFLAKE, target.add(0, 14, 0), 90, 34 * power, 0.25);
                particles(ParticleTypes.CLOUD, target.add(0, 3, 0), 12, 30 * power, 0.08);
            }
            // Fires at ticks 10, 30, 50 and so on, and the pitch 0.5 + (age % 60) * 0.004 cycles
            // through 0.54, 0.62 and 0.70.
            if (age < 348 && age % 20 == 10) {
                sound(target, SoundEvents.POWDER_SNOW_STEP, 160, 0.5f + (age % 60) * 0.004f);
            }
            // Pulses at 40, 60, …, 340 with amplifier 1 and zero damage, so only slowness is
            // applied.
            if (age > 20 && age < 348 && age % 20 == 0) {
                chill(48 * power, 1, 0f);
            }
            // Each crystal is tested against its drop tick, where only k = 0, 3, 6, 9, 12 and 15
            // get a warning sound 40 blocks above, and against its land tick, where it strikes.
            for (int k = 0; k < 16; k++) {
                if (age == IceAgeLayouts.drop(k) && k % 3 == 0) {
                    sound(land(k).add(0, 40, 0), SoundEvents.AMETHYST_BLOCK_RESONATE, 128, 0.5f);
                }
                if (age == IceAgeLayouts.land(k)) crystal(k);
            }
            if (age == 68) job(new TerrainJobs.Frost(target, 56 * power, 140));

            // the cast gathers: snow, pull toward the center and crackling with rising pitch
            if (age >= 150 && age < 250) {
                // The pitch rises 0.003 per tick of the cast, from 0.4 at tick 150 to 0.64 at tick
                // 230.
                if (age % 20 == 0) {
                    sound(target.add(0, 30, 0), SoundEvents.ELDER_GUARDIAN_CURSE, 160, 0.4f + (age - 150) * 0.003f);
                    sound(target, AstralSounds.GLACIER_CRACKLE, 128, 0.6f);
                }
                if (age % 5 == 0) {
                    particles(ParticleTypes.SNOWFLAKE, target.add(0, 40 * power, 0), 160, 20 * power, 0.4);
                    pull(40 * power, 0.12);
                }
                // At ticks 155, 175, …, 245 the chill is harder: amplifier 3 and 4 * power damage.
                if (age % 20 == 5) chill(36 * power, 3, 4f);
            }
            // ...and detonates at 250, starting the palace build
            if (age == 250) {
                sound(target, SoundEvents.GLASS_BREAK, 192, 0.4f);
                sound(target, AstralSounds.GLACIER_IMPACT, 192, 0.6f);
                sound(target, AstralSounds.HEAVY_BLAST, 192, 0.6f);
                job(new Palace(target, seed, power));
                hurtSphere(target, IceAgeLayouts.palacePower(power) * 22, 30, 3.2, false);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 4, 10 * power, 0);
            }
            // the palace rises in four parts, each with its own start and rise time
            int t = age - 250;
            // Per part: two sounds when t reaches the start, ice particles every 6 ticks strictly
            // inside the rise window, and a chime when t equals start plus rise.
            for (int p = 0; p < 4; p++) {
                int s = IceAgeLayouts.PART_START[p];
                if (t == s) {
                    sound(target, AstralSounds.GLACIER_CRACKLE, 192, 0.5f + p * 0.1f);
                    sound(target, SoundEvents.STONE_BREAK, 160, 0.4f);
                }
                if (t > s && t < s + IceAgeLayouts.PART_RISE[p] && t % 6 == 0) {
                    sound(target, SoundEvents.GLASS_PLACE, 160, 0.4f + p * 0.1f);
                    particles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.PACKED_ICE.defaultBlockState()),
                            target.add(0, 1, 0), 80, 14 * power, 0.2);
                }
                if (t == s + IceAgeLayouts.PART_RISE[p]) // part has finished rising
                    sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 160, 0.6f + p * 0.1f);
            }
            if (age == 348) nova();
            if (age > 348 && age < 388 && age % 5 == 0) {
                // The ring radius grows linearly with time since the nova, for example 15 * power
                // at tick 353 and 105 * power at tick 383.
                double r = 120 * power * (age - 348) / 40;
                particles(ParticleTypes.SNOWFLAKE, target.add(0, 2, 0), 200, r, 0.6);
                // Plays at 350, 360, 370 and 380 with pitch rising from 0.52 to 0.82.
                if (age % 10 == 0) sound(target, SoundEvents.GLASS_BREAK, 160, 0.5f + (age - 348) * 0.01f);
            }
            if (age == 408) sound(target, SoundEvents.AMETHYST_BLOCK_RESONATE, 192, 0.5f);
        }

        /**
         * A single crystal impact at its cached landing point, combining damage, slowness out to
         * 1.6 times the hit radius, two terrain jobs, particles and sounds.
         */
        private void crystal(int k) {
            Vec3 p = land(k);
            // With power 1 the hit radius is 9 and slowness reaches 14.4 blocks.
            double r = 9 * power;
            hurtSphere(p, r, 34, 1.6, true);
            slow(p, r * 1.6, 100, 2);
            job(new TerrainJobs.Frost(p, 13 * power, 12));
            job(new TerrainJobs.Ellipsoid(level, p, 2.5 * power, 2.0 * power, false));
            particles(ParticleTypes.EXPLOSION_EMITTER, p, 1, 0, 0);
            particles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BLUE_ICE.defaultBlockState()),
                    p.add(0, 2, 0), 140, r * 0.6, 0.3);
            particles(ParticleTypes.SNOWFLAKE, p.add(0, 1, 0), 120, r, 0.4);
            // Pitch varies by k so that overlapping impacts don't sound identical: k % 4 shifts
            // the explosion and k % 3 shifts the glass.
            sound(p, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.7f + (k % 4) * 0.05f);
            sound(p, SoundEvents.GLASS_BREAK, 128, 0.5f + (k % 3) * 0.08f);
            // Only even-numbered crystals add the heavy impact sound.
            if (k % 2 == 0) sound(p, AstralSounds.GLACIER_IMPACT, 128, 0.8f);
        }

        private void nova() {
            sound(target, AstralSounds.HEAVY_BLAST, 255, 0.5f);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 255, 0.4f);
            sound(target, AstralSounds.GLACIER_IMPACT, 255, 0.5f);
            sound(target, SoundEvents.TRIDENT_THUNDER.value(), 255, 0.6f);
            sound(target, SoundEvents.GLASS_BREAK, 255, 0.3f);
            double r = 60 * power;
            hurtSphere(target, r, 90, 3.5, true);
            // The slowness radius is 84 * power, wider than the 60 * power damage radius.
            slow(target, 120 * power * 0.7, 240, 4);
            // weakness for everything within the nova box
            for (Entity e : level.getEntities((Entity) null,
                    new net.minecraft.world.phys.AABB(target, target).inflate(r), Entity::isAlive)) {
                // Unlike slow and chill, this has no distance check, so anything in the cube,
                // including its corners beyond r, receives weakness.
                if (immune(e) || !(e instanceof LivingEntity le)) continue;
                le.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.WEAKNESS, 200, 1));
            }
            // The frost radius is capped: power 1 gives 68, power 2 would give 128 and is clamped
            // to 80.
            job(new TerrainJobs.Frost(target, Math.min(60 * power + 8, 80), 60));
            particles(ParticleTypes.EXPLOSION_EMITTER, target.add(0, 8, 0), 8, 14 * power, 0);
            particles(ParticleTypes.SNOWFLAKE, target.add(0, 20, 0), 600, 30 * power, 1.2);
            particles(ParticleTypes.END_ROD, target.add(0, 30, 0), 200, 20 * power, 0.6);
        }

        /**
         * The box query narrows the candidates, then the exact distance check keeps only those
         * inside the sphere around c.
         */
        private void slow(Vec3 c, double radius, int ticks, int amp) {
            for (Entity e : level.getEntities((Entity) null,
                    new net.minecraft.world.phys.AABB(c, c).inflate(radius), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity le)) continue;
                if (e.position().distanceTo(c) > radius) continue;
                le.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.SLOWNESS, ticks, amp));
            }
        }

        /**
         * Always centred on the strike target, and the damage is multiplied by power before harm
         * is called.
         */
        private void chill(double radius, int amp, float damage) {
            for (Entity e : level.getEntities((Entity) null,
                    new net.minecraft.world.phys.AABB(target, target).inflate(radius), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity le)) continue;
                if (e.position().distanceTo(target) > radius) continue;
                le.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.SLOWNESS, 60, amp));
                if (damage > 0) harm(le, source(), damage * (float) power);
            }
        }

        /**
         * Draws entities toward the target on the horizontal plane while swirling them around it.
         */
        private void pull(double radius, double strength) {
            for (Entity e : level.getEntities((Entity) null,
                    new net.minecraft.world.phys.AABB(target, target).inflate(radius), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity)) continue;
                double dx = target.x - e.getX(), dz = target.z - e.getZ();
                double d = Math.sqrt(dx * dx + dz * dz);
                // Entities closer than 3 blocks are skipped, which also keeps the division by d
                // away from zero.
                if (d > radius || d < 3) continue;
                // Force falls off with distance, plus a floor of 0.03; for example, strength 0.12,
                // radius 40 and d = 20 give 0.12 * 0.5 + 0.03 = 0.09.
                double f = strength * (1 - d / radius) + 0.03;
                // The inward unit vector times f is added to that vector rotated 90 degrees times
                // 0.8f, giving a spiral, with a small 0.02 lift.
                e.push(dx / d * f - dz / d * f * 0.8, 0.02, dz / d * f + dx / d * f * 0.8);
                syncMotion(e);
            }
        }
    }

    /** Ice palace, placed block by block from a cached plan in time-gated waves. */
    static class Palace extends TerrainJobs.Job {

        private static final int FLAGS = 50;

        private final Vec3 c;
        private final long seed;
        private final double power;
        /** lazy ground anchor — the chunk may be unloaded when the job is enqueued */
        private int ground = Integer.MIN_VALUE;
        /**
         * next indexes into order and marks the first block not yet processed; age counts steps
         * since planning.
         */
        private int cx, cz, age, next;
        private IceAgeLayouts.PalacePlan plan;
        /** build order: settle tick, then height */
        private int[] order;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Palace(Vec3 c, long seed, double power) {
            this.c = c;
            this.seed = seed;
            this.power = power;
        }

        /**
         * Fixes the integer centre and the ground anchor, then builds a placement order over the
         * plan's n blocks.
         */
        private void plan(ServerLevel level) {
            cx = (int) Math.floor(c.x);
            cz = (int) Math.floor(c.z);
            ground = Ground.near(level, c.x, c.z, c.y, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
            plan = IceAgeLayouts.palaceCached(seed, power);
            // The indices are boxed so a comparator can sort them; the object sort is stable, so
            // blocks tied on settle and height keep their plan order.
            Integer[] idx = new Integer[plan.n];
            for (int i = 0; i < plan.n; i++) idx[i] = i;
            IceAgeLayouts.PalacePlan p = plan;
            java.util.Arrays.sort(idx, (a, b) -> {
                int s = Integer.compare(p.settle(a), p.settle(b));
                return s != 0 ? s : Integer.compare(p.y[a], p.y[b]);
            });
            order = new int[plan.n];
            for (int i = 0; i < plan.n; i++) order[i] = idx[i];
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Until the target column is ready the job returns false without advancing age, so
            // wave timing starts only once the plan exists.
            if (ground == Integer.MIN_VALUE) {
                if (!TerrainJobs.ready(level, (int) Math.floor(c.x), (int) Math.floor(c.z))) return false;
                plan(level);
            }
            age++;
            // budget[0] is spent on every position consumed and budget[1] only on blocks actually
            // placed, and the loop stops when either runs out.
            while (next < order.length && budget[0] > 0 && budget[1] > 0) {
                int i = order[next];
                // A block with settle s is placed from step s + 1 onward; because order is sorted
                // by settle, every later entry is gated too, so breaking is correct.
                if (plan.settle(i) + 1 > age) break; // time-gated wave
                pos.set(cx + plan.x[i], ground + plan.y[i], cz + plan.z[i]);
                // Leaves next unchanged so the same block is retried on a later step once its
                // chunk is ready.
                if (!TerrainJobs.ready(level, pos.getX(), pos.getZ())) break;
                next++;
                budget[0]--;
                // Positions outside the world height are consumed without placing anything.
                if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) continue;
                BlockState was = level.getBlockState(pos);
                // Non-air blocks that canBreak rejects are skipped and left intact.
                if (!was.isAir() && !TerrainJobs.canBreak(level, pos, was)) continue;
                // below the ground anchor, only air, replaceable blocks or fluids are overwritten
                if (plan.y[i] < 0 && !was.isAir() && !was.canBeReplaced()
                        && was.getFluidState().isEmpty()) continue;
                // Kinds 1 to 3 select specific blocks, and kind 0 or any other value falls back to
                // packed ice.
                BlockState state = switch (plan.kind[i]) {
                    case 1 -> Blocks.BLUE_ICE.defaultBlockState();
                    case 2 -> Blocks.SNOW_BLOCK.defaultBlockState();
                    case 3 -> Blocks.SEA_LANTERN.defaultBlockState();
                    default -> Blocks.PACKED_ICE.defaultBlockState();
                };
                TerrainJobs.put(level, pos, state, FLAGS);
                budget[1]--;
            }
            // Finished only once every entry in order has been consumed, whether placed or
            // skipped.
            return next >= order.length;
        }
    }
}
