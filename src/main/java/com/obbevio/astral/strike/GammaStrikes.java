/*
 * Runs a timed gamma strike one tick at a time: Main.tick keys sounds, damage and effects off the
 * age counter, and the landing at age 210 (t == 0) queues a Glassing terrain job and starts
 * Fallout. After landing, the column holds until age 258, a burning annulus crawls outward for
 * GammaLayouts.FRONT_TICKS ticks, and radiation and crackle effects repeat on fixed multiples of
 * t. Glassing lists every column within 84 * power blocks and orders them with
 * TerrainJobs.chunkOrder. Its step then works through them a bounded number per tick, spending the
 * shared budget[1] on each block change. All radii scale linearly with power.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.CosmicLayouts;
import com.obbevio.astral.GammaLayouts;
import com.obbevio.astral.Ground;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The gamma strikes: a charging column that lands on the target, glasses the ground around the
 * impact and leaves a spreading burning front and radiation behind.
 */
public final class GammaStrikes {

    private GammaStrikes() {
    }

    /**
     * Reads age, target, dir, power, seed and level from Strike, and drives the whole timeline
     * from tick alone, so each event fires on the tick whose age it tests.
     */
    public static class Main extends Strike {

        Main(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed,
             double power) {
            // The weapon type is fixed to GAMMA_BURST; all other inputs pass straight through.
            super(level, WeaponType.GAMMA_BURST, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // At power 1.0 these radii are 84, 38 and 7 blocks; at power 0.5 each is halved.
            final double reach = 84 * power;
            final double crater = 38 * power;
            final double beam = 7 * power;
            // Charging sounds come from 40 blocks above the target, so they are heard overhead
            // before the fall.
            Vec3 sky = target.add(0.0, 40.0, 0.0);

            if (age == 0) {
                sound(target, SoundEvents.BEACON_ACTIVATE, 64f, 0.5f);
                sound(target, AstralSounds.COSMIC_DRONE, 64f, 0.5f);
            }
            if (GammaLayouts.pulse(age)) {
                // The star charging: a slow heartbeat quickening until the column lights.
                float urgency = age / 150.0f;
                // At age 75, urgency is 0.5, giving volume 24 + 20 = 44 and pitch 0.8 + 0.55 =
                // 1.35.
                sound(sky, SoundEvents.WARDEN_HEARTBEAT, 24 + 40 * urgency, 0.8f + 1.1f * urgency);
            }
            if (age == 112) {
                sound(sky, SoundEvents.WARDEN_SONIC_CHARGE, 64f, 0.5f);
                sound(sky, AstralSounds.COSMIC_DRONE, 64f, 0.8f);
            }
            // Each entry in SHOCKS plays one explosion on its tick, louder and higher the later
            // its index: k = 2 gives volume 56 and pitch 0.47.
            for (int k = 0; k < GammaLayouts.SHOCKS.length; k++) {
                if (age == GammaLayouts.SHOCKS[k]) {
                    sound(sky, SoundEvents.GENERIC_EXPLODE.value(), 40 + 8 * k, 0.35f + 0.06f * k);
                }
            }
            if (age == 150) {
                sound(sky, SoundEvents.WARDEN_SONIC_BOOM, 96f, 0.5f);
                sound(sky, SoundEvents.LIGHTNING_BOLT_THUNDER, 96f, 0.5f);
                sound(sky, SoundEvents.BEACON_POWER_SELECT, 96f, 0.5f);
            }

            // The fall.
            if (age == 198) {
                sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 128f, 1.3f);
                sound(target, AstralSounds.COSMIC_DRONE, 128f, 1.4f);
            }

            // t counts ticks since the landing and is negative before age 210, so every t > 0
            // block below starts only after impact.
            int t = age - 210;
            if (t == 0) {
                // Runs on exactly one tick, age 210.
                land(crater, beam, reach);
            }

            // The column holding after the blast.
            if (t > 0 && age < 258 && age % 4 == 0) {
                // The column points from the target towards GammaLayouts.source. Four spheres sit
                // along it at k * beam * 3: at power 1 their centres lie 0, 21, 42 and 63 blocks
                // out, each with radius 15.4. This block runs at ages 212 to 256 in steps of 4,
                // twelve times in all.
                Vec3 up = GammaLayouts.source(target, CosmicLayouts.flat(dir), power)
                        .subtract(target).normalize();
                for (int k = 0; k < 4; k++) {
                    hurtSphere(target.add(up.scale(k * beam * 3.0)), beam * 2.2, 60f, 0.0, false);
                }
                hurtSphere(target, crater, 14f, 0.8, true);
                ignite(target, crater, 6);
                particles(ParticleTypes.END_ROD, target.add(0.0, 3.0, 0.0), 50, beam, 0.6);
                particles(ParticleTypes.ELECTRIC_SPARK, target.add(0.0, 2.0, 0.0), 40, beam * 1.5, 0.8);
                if (age % 8 == 0) {
                    // Plays at ages 216, 224 and so on up to 256, with pitch rising with t; at t =
                    // 46 it is about 0.98.
                    sound(target, SoundEvents.BEACON_AMBIENT, 128f, 0.5f + t / 96f);
                    sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.4f);
                }
            }

            // The burning front, spreading outward while the glassing job runs.
            if (t > 0 && t <= GammaLayouts.FRONT_TICKS && t % 3 == 0) {
                // The inner edge is the front's radius three ticks earlier, so each call hits the
                // band between front(t - 3) and front(t) instead of the whole disc.
                double outer = GammaLayouts.front(t, power);
                // fade falls from 1.0 to 0.3 at t = FRONT_TICKS, where damage becomes 10.8 and
                // knock 0.48.
                double fade = 1.0 - 0.7 * t / GammaLayouts.FRONT_TICKS;   // lingers, but thins
                burnRing(GammaLayouts.front(t - 3, power), outer, (float) (36 * fade), 1.6 * fade);
                particles(ParticleTypes.FLAME, target.add(0.0, 2.0, 0.0), 60, outer * 0.6, 0.05);
            }
            if (age == 258) {
                // The closing blast reaches 1.4 times the crater, which is 53.2 blocks at power 1.
                hurtSphere(target, crater * 1.4, 60f, 3.5, true);
                sound(target, SoundEvents.BEACON_DEACTIVATE, 128f, 0.5f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.5f);
                sound(target, SoundEvents.GLASS_BREAK, 64f, 0.5f);
                sound(target, SoundEvents.AMETHYST_BLOCK_RESONATE, 64f, 0.5f);
                particles(ParticleTypes.EXPLOSION, target.add(0.0, 2.0, 0.0), 24, crater * 0.5, 0.0);
                particles(ParticleTypes.LARGE_SMOKE, target.add(0.0, 4.0, 0.0), 80, crater * 0.6, 0.06);
            }

            // Radiation over the whole reach every ten ticks.
            if (t >= 10 && t % 10 == 0) {
                // First fires at t = 10, then every ten ticks, with no end condition in this
                // method.
                radiate(reach);
            }

            // The glass still cooking, and everything in it snapping.
            if (t > 20 && t % 5 == 0) {
                // Passing age as the hash index picks a fresh point each time, within 90 percent
                // of the reach.
                Vec3 at = spot(reach * 0.9, age);
                particles(ParticleTypes.ELECTRIC_SPARK, at.add(0.0, 1.2, 0.0), 8, 1.5, 0.4);
                // These run only on multiples of 5 with t > 20, so chimes fall at t = 30, 45, 60
                // and so on, glass breaks at 45, 90 and so on, and the buzz at 60, 120 and so on.
                if (t % 15 == 0) {
                    sound(at, SoundEvents.AMETHYST_BLOCK_CHIME, 4f,
                            1.4f + (float) MultiverseLayouts.hash(seed, 903, age) * 0.6f);
                }
                if (t % 45 == 0) {
                    sound(at, SoundEvents.GLASS_BREAK, 4f,
                            0.6f + (float) MultiverseLayouts.hash(seed, 904, age) * 0.5f);
                }
                if (t % 60 == 0) {
                    sound(target, AstralSounds.RADIATION_BUZZ, 32f, 1.0f);
                }
            }
        }

        /**
         * Queues the terrain job before dealing the impact damage, then hurts a wide crater sphere
         * and a tighter, harder beam core. It sets everything within 60 percent of the reach
         * alight and hands fallout to Fallout.start.
         */
        private void land(double crater, double beam, double reach) {
            job(new Glassing(target, seed, power, GammaLayouts.FRONT_TICKS));
            hurtSphere(target, crater * 1.5, 320f, 6.0, true);
            hurtSphere(target, beam * 2.5, 200f, 0.0, false);
            ignite(target, reach * 0.6, 10);
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192f, 0.45f);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.4f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 192f, 0.5f);
            sound(target, AstralSounds.HEAVY_BLAST, 192f, 0.5f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 16, crater * 0.4, 0.0);
            particles(ParticleTypes.END_ROD, target.add(0.0, 4.0, 0.0), 400, crater * 0.5, 1.2);
            particles(ParticleTypes.ELECTRIC_SPARK, target.add(0.0, 3.0, 0.0), 300, crater * 0.6, 1.5);
            Fallout.start(this, target);
        }

        /**
         * Picks a seeded surface point within the given radius of the target. The square root of
         * the second hash spreads points evenly by area, if the hash is uniform on [0,1), rather
         * than bunching them at the centre.
         */
        private Vec3 spot(double within, int n) {
            double a = MultiverseLayouts.hash(seed, 901, n) * Math.PI * 2.0;
            double d = Math.sqrt(MultiverseLayouts.hash(seed, 902, n)) * within;
            double x = target.x + Math.cos(a) * d;
            double z = target.z + Math.sin(a) * d;
            return new Vec3(x, surfaceY(x, z), z);
        }

        /**
         * The box query is a cube, so the distance test trims it to a true sphere; entities in the
         * box's corners are skipped.
         */
        private void ignite(Vec3 c, double radius, int seconds) {
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(c, c).inflate(radius), Entity::isAlive)) {
                if (!immune(e) && e instanceof LivingEntity living
                        && living.position().distanceTo(c) <= radius) {
                    living.igniteForSeconds(seconds);
                }
            }
        }

        /**
         * Burns an annulus rather than a disc - the front passes, it does not sit. Damage and
         * fire are reapplied each step of the crawl.
         */
        private void burnRing(double inner, double outer, float damage, double knock) {
            // Distance here is horizontal only, while the query box reaches 48 blocks up and down,
            // so the ring acts as a tall cylinder shell.
            DamageSource src = source();
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(target, target).inflate(outer, 48.0, outer), Entity::isAlive)) {
                if (immune(e)) {
                    continue;
                }
                double dx = e.getX() - target.x;
                double dz = e.getZ() - target.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < inner || d > outer) {
                    continue;                       // not under the moving band
                }
                // This guards the outward push, which divides by d; it can only trigger when inner
                // is below 0.01.
                if (d < 0.01) {
                    continue;
                }
                if (e instanceof LivingEntity living) {
                    harm(living, src, damage);
                    living.igniteForSeconds(6);
                }
                // Non-living entities in the band are still pushed. The push is outward along the
                // horizontal radius, with a lift of 40 percent of knock, and syncMotion follows
                // it.
                e.push(dx / d * knock, knock * 0.4, dz / d * knock);
                syncMotion(e);
            }
        }

        /** Damage plus creeping poison and, near the centre, wither. */
        private void radiate(double reach) {
            // core is 1 at the centre and 0 at the reach. At reach 84, d = 21 gives core 0.75:
            // damage 5.75, poison amplifier 1 and wither. d = 42 gives core 0.5: damage 4.5,
            // amplifier 0 and no wither, because both tests are strict.
            DamageSource src = source();
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(target, target).inflate(reach, 48.0, reach), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity living)) {
                    continue;
                }
                double dx = e.getX() - target.x;
                double dz = e.getZ() - target.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > reach) {
                    continue;
                }
                double core = 1.0 - d / reach;      // worst in the crater, thinning outward
                harm(living, src, (float) (2.0 + 5.0 * core));
                // Poison lasts 100 ticks and wither 40, and they are reapplied every ten ticks
                // while the entity stays in range.
                living.addEffect(new MobEffectInstance(MobEffects.POISON, 100, core > 0.5 ? 1 : 0));
                if (core > 0.6) {
                    living.addEffect(new MobEffectInstance(MobEffects.WITHER, 40, 0));
                }
            }
        }
    }

    // --- Glassing -----------------------------------------------------------------------

    /**
     * The whole impact field as one job: the crater dug out, glass, scorched dirt, blackstone and
     * magma around it, and sparse fires, spread over a number of ticks.
     */
    static class Glassing extends TerrainJobs.Job {

        private static final int FLAGS = 50;
        private static final BlockState GLASS = Blocks.GLASS.defaultBlockState();
        private static final BlockState TINTED = Blocks.TINTED_GLASS.defaultBlockState();

        /** Every column in the field as {x, z, squared distance from the centre}. */
        private final List<int[]> columns = new ArrayList<>();
        /**
         * Most columns handled in one step call; this is fixed when the job is built.
         */
        private final int perTick;
        /**
         * Height of the impact point, used as the crater's reference and for the surface lookup.
         */
        private final double refY;
        private final double power;
        private final long seed;
        /**
         * Next column to process, kept across step calls so work resumes where it stopped.
         */
        private int index;
        /**
         * Chunk last claimed; the Long.MIN_VALUE start makes the first column always claim.
         */
        private long chunk = Long.MIN_VALUE;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Glassing(Vec3 c, long seed, double power, int spreadTicks) {
            this.seed = seed;
            this.power = power;
            this.refY = c.y;
            // The field has the same radius as the strike's reach, 84 blocks at power 1, and keeps
            // only columns inside that circle.
            double r = 84 * power;
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    int d2 = dx * dx + dz * dz;
                    if (d2 <= r * r) {
                        columns.add(new int[] {cx + dx, cz + dz, d2});
                    }
                }
            }
            // Nearest columns first, grouped by chunk.
            TerrainJobs.chunkOrder(columns, c2 -> Math.sqrt(c2[2]), 24.0);

            // Spread evenly over the given number of ticks.
            perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Stops early when the budget runs out, when TerrainJobs.ready fails or when a chunk
            // claim fails, and resumes at the same index next time. The budget is checked only
            // before each column, and one column may spend several updates.
            int done = 0;
            // budget[1] is the shared block-update budget, spent per placement.
            while (index < columns.size() && done < perTick && budget[1] > 0
                    && TerrainJobs.ready(level, columns, index)) {
                int[] col = columns.get(index);
                long ch = TerrainJobs.chunkOf(col[0], col[1]);
                // Claims happen only when the chunk changes, which the chunk-grouped order keeps
                // rare. On a failed claim, index is not advanced, so the same column is retried.
                if (ch != chunk) {
                    if (!TerrainJobs.claimSection()) {
                        break;
                    }
                    chunk = ch;
                }
                index++;
                done++;
                column(level, col[0], col[1], Math.sqrt(col[2]), budget);
            }
            return index >= columns.size();
        }

        private void column(ServerLevel level, int x, int z, double d, int[] budget) {
            // Works down from the surface for at most 72 blocks. It clears everything that is dug
            // or flimsy and converts only the first block that survives, then stops.
            int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
            // A crater is a bowl and not a carved circle.
            double sink = GammaLayouts.sink(d, power);
            // With refY 64 and sink 10, floor is 53, and every block above y = 53 is dug. With no
            // sink, floor is Integer.MAX_VALUE and nothing counts as dug.
            int floor = sink > 0 ? (int) Math.floor(refY - sink - 0.5) : Integer.MAX_VALUE;

            int water = 0;
            for (int y = top; y > top - 72 && y >= level.getMinY(); y--) {
                BlockState state = level.getBlockState(pos.set(x, y, z));
                if (state.isAir()) {
                    continue;
                }
                boolean dug = y > floor;
                if (!state.getFluidState().isEmpty()) {
                    // Water is cleared, up to a limit below the crater floor.
                    if (!state.getFluidState().is(Fluids.WATER)
                            && !state.getFluidState().is(Fluids.FLOWING_WATER)) {
                        return;                     // any other fluid ends the column
                    }
                    // Water inside the crater is cleared freely. Below the floor only twelve water
                    // blocks are cleared, and the thirteenth ends the column.
                    if (!dug && ++water > 12) {
                        return;
                    }
                    TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                    budget[1]--;
                    continue;
                }
                // A block that may not be broken ends the column untouched.
                if (!TerrainJobs.canBreak(level, pos, state)) {
                    return;
                }
                if (dug || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
                        || state.ignitedByLava() || !state.isSolid() || state.is(BlockTags.ICE)
                        || state.is(BlockTags.SNOW)) {
                    // The crater, plants, burnables and frozen surface are blown away.
                    TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                    budget[1]--;
                    continue;
                }
                // Glassing is decided once per column from its distance, so a whole column's
                // surface block shares the outcome. Sand becomes plain glass even outside the
                // glassed area.
                boolean glass = GammaLayouts.glassed(seed, x, z, d, power);
                double h = TerrainJobs.hash(x, y, z);
                BlockState out = null;
                if (glass || state.is(BlockTags.SAND)) {
                    out = glass && GammaLayouts.tinted(seed, x, z, d, power) ? TINTED : GLASS;
                } else if (state.is(BlockTags.DIRT)) {
                    // Dirt turns to magma at h below 0.10 and to coarse dirt otherwise. Other
                    // stone turns to magma below 0.06 and to blackstone from 0.06 to 0.30, and
                    // anything higher is left as it is.
                    out = h < 0.10 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : Blocks.COARSE_DIRT.defaultBlockState();
                } else if (h < 0.30) {
                    // Stone that is not melted is partly scorched.
                    out = h < 0.06 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : Blocks.BLACKSTONE.defaultBlockState();
                }
                if (out != null) {
                    TerrainJobs.put(level, pos, out, FLAGS);
                    budget[1]--;
                }
                // Sparse fires on the ground that was not glassed.
                if (!glass && TerrainJobs.hash(z, y, x) < 0.03 && y + 1 <= level.getMaxY()) {
                    pos.set(x, y + 1, z);
                    if (level.getBlockState(pos).isAir()) {
                        TerrainJobs.put(level, pos, BaseFireBlock.getState(level, pos), FLAGS);
                        budget[1]--;
                    }
                }
                // Only the topmost surviving block is converted; everything below it is left
                // alone.
                return;
            }
        }
    }
}
