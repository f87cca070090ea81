/*
 * Runs a timed dark-matter strike and two terrain workers that it or other weapons can hand to the
 * terrain job system. DarkMatter.tick is driven once per tick by the inherited age counter and
 * fires sounds, particles, damage and jobs at fixed ages: a shaft, a three-ring funnel, a long
 * pull toward the hole, then a final burst. Nether is a per-column pass and LavaFloor a resumable
 * job. Both share the same two-slot budget array, where slot 0 is decremented for each block
 * examined and slot 1 for each block changed.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.MatterLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Matter-plane weapons: the dark-matter strike, which drills below the target and opens
 * a funnel toward a hole at depth, plus the nether-conversion and lava-flood terrain jobs.
 */
public final class MatterStrikes {

    /**
     * Block-update flags handed to every TerrainJobs.put call in this class.
     */
    private static final int FLAGS = 50;

    /**
     * Holder for the nested strike and job classes; never instantiated.
     */
    private MatterStrikes() {
    }

    /**
     * Dark-matter strike: a drill tunnels down below the target, then on impact a funnel
     * is carved in three rings and everything in reach is pulled toward the hole before
     * a final burst.
     */
    public static class DarkMatter extends Strike {

        /**
         * Package-private, so strikes are built from inside this package; the weapon type is fixed
         * to DARK_MATTER.
         */
        DarkMatter(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.DARK_MATTER, target, dir, caster, seed, power);
        }

        /**
         * A value of -1 means the depth is not computed yet; if MatterLayouts.depth ever returned
         * a negative value it would simply be recomputed on each call.
         */
        private double depth = -1.0;

        /** Depth of the hole below the target, computed once. */
        private double depth() {
            if (depth < 0) {
                // Computed from the target height, the world floor and power, then reused for the
                // shaft, funnel and hole position.
                depth = MatterLayouts.depth(target.y, level.getMinY(), power);
            }
            return depth;
        }

        @Override
        public void tick() {
            // The stages gated on "age < impact" only run if impact falls after them; the tear
            // then runs from impact up to age 759.
            int impact = type.impactTick;
            Vec3 ship = MatterLayouts.shipAt(target);
            Vec3 hole = MatterLayouts.holeAt(target, depth());
            // Funnel radius scales with power; at power 1.0 it is 110 blocks, so the ring bounds
            // below are 0–44, 44–79.2 and 79.2–112.
            double funnel = 110.0 * power;

            if (age == 0) {
                sound(target, SoundEvents.BEACON_AMBIENT, 160f, 0.4f);
            }
            // Heartbeats fall at ages 20, 40 and 60.
            if (age > 4 && age < 70 && age % 20 == 0) {
                sound(ship, SoundEvents.WARDEN_HEARTBEAT, 192f, 0.5f);
            }

            if (age == 76) {
                sound(ship, SoundEvents.CHAIN_PLACE, 192f, 0.5f);
            }
            // Chain steps every 6 ticks, from age 78 through 126.
            if (age > 76 && age < 132 && age % 6 == 0) {
                sound(ship, SoundEvents.CHAIN_STEP, 160f, 0.5f);
            }

            if (age == 138) {
                sound(target, SoundEvents.BEACON_ACTIVATE, 192f, 0.5f);
            }
            // Drill a shaft straight down to the hole.
            if (age == 168) {
                // The start is 3 blocks above the target and the length adds those 3 blocks back,
                // so the shaft still reaches the hole's depth.
                job(new TerrainJobs.Tunnel(target.add(0, 3, 0),
                        new Vec3(0, -1, 0), depth() + 3.0, 2.5 * power, 2));
            }
            // Grinding phase from 138 to 237; the pitch cycles 0.5, 0.6, 0.7 through age % 3, and
            // the small damage sphere ticks every 10 ages.
            if (age >= 138 && age < 238) {
                if (age % 8 == 0) {
                    sound(target, SoundEvents.GRINDSTONE_USE, 160f, 0.5f + (age % 3) * 0.1f);
                }
                if (age % 3 == 0) {
                    particles(ParticleTypes.LAVA, target.add(0, 1, 0), 6, 1.5 * power, 0.2);
                    particles(ParticleTypes.LARGE_SMOKE, target.add(0, 2, 0), 6, 2.0 * power, 0.05);
                }
                if (age % 10 == 0) {
                    hurtSphere(target.add(0, 2, 0), 5.0 * power, 6.0f, 1.2, false);
                }
            }

            if (age == 250) {
                sound(target, AstralSounds.DARK_MATTER_DROP, 192f, 1.0f);
            }
            if (age == 288) {
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 192f, 0.5f);
            }
            if (age == 300) {
                sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 192f, 0.3f);
            }
            // Portal and ink particles every 4 ticks from 300 until impact.
            if (age >= 300 && age < impact && age % 4 == 0) {
                particles(ParticleTypes.REVERSE_PORTAL, target.add(0, 1, 0), 30, 3.0 * power, 0.3);
                particles(ParticleTypes.SQUID_INK, target.add(0, 1, 0), 10, 6.0 * power, 0.05);
            }

            if (age == 340) {
                sound(target, AstralSounds.DARK_MATTER_COLLAPSE, 192f, 1.0f);
                sound(target, SoundEvents.WARDEN_EMERGE, 192f, 0.4f);
            }
            // Stone-break rumble every 10 ticks between 340 and impact.
            if (age > 340 && age < impact && age % 10 == 0) {
                sound(target, SoundEvents.STONE_BREAK, 160f, 0.3f + (age % 3) * 0.1f);
            }

            // Detonation: carve the funnel in three rings, inner to outer.
            if (age == impact) {
                // The funnel reaches up to 90 × power above the target and 2 blocks below the
                // hole; all three rings share these values and differ only in their inner and
                // outer radius.
                double top = 90.0 * power;
                double d = depth() + 2.0;
                job(new DevourStrikes.Then(
                        new TerrainJobs.Funnel(level, target, funnel, d, top, 0.0, funnel * 0.4),
                        new DevourStrikes.Then(
                                new TerrainJobs.Funnel(level, target, funnel, d, top, funnel * 0.4, funnel * 0.72),
                                new TerrainJobs.Funnel(level, target, funnel, d, top, funnel * 0.72, funnel + 2.0))));
                // The sounds play at the moment the jobs are queued, not when the carving
                // finishes.
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192f, 0.3f);
                sound(target, AstralSounds.HEAVY_BLAST, 192f, 0.25f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 192f, 0.3f);
            }

            // The tear: entities are pulled toward the hole until the final burst.
            if (age >= impact && age < 760) {
                pull(hole, age % 5 == 0);
                if (age % 12 == 0) {
                    sound(target, SoundEvents.STONE_BREAK, 192f, 0.2f + (age % 3) * 0.1f);
                }
                if (age % 40 == 0) {
                    sound(hole, SoundEvents.WARDEN_HEARTBEAT, 192f, 0.3f);
                }
                if (age % 4 == 0) {
                    // The visual front grows with MatterLayouts.tear; particle spread never drops
                    // below 8 blocks, so the cloud stays visible early on.
                    double front = funnel * MatterLayouts.tear(age, impact);
                    particles(ParticleTypes.REVERSE_PORTAL, hole, 40, 12.0 * power, 0.6);
                    particles(ParticleTypes.LARGE_SMOKE, target.add(0, 4, 0), 16, Math.max(8.0, front), 0.05);
                    particles(ParticleTypes.SQUID_INK, target, 20, Math.max(8.0, front * 0.8), 0.1);
                }
            }

            if (age == 760) {
                // Final burst centred on the hole rather than the target, with radius 40 × power.
                hurtSphere(hole, 40.0 * power, 300.0f, 5.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.2f);
                sound(target, AstralSounds.HEAVY_BLAST, 192f, 0.35f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, hole, 30, 12.0 * power, 0.0);
                particles(ParticleTypes.REVERSE_PORTAL, hole, 400, 30.0 * power, 1.2);
            }
            // Closing cue at age 800, 40 ticks after the burst.
            if (age == 800) {
                sound(ship, SoundEvents.BEACON_DEACTIVATE, 192f, 0.4f);
            }
        }

        /** Draws entities toward the hole; those close to it are killed or removed. */
        private void pull(Vec3 hole, boolean hurt) {
            // r bounds both the search box and the horizontal cutoff, kill is a 3D distance to the
            // hole, and front never falls below 15% of the funnel radius.
            double r = 150.0 * power;
            double kill = 13.0 * power;
            double front = 110.0 * power * Math.max(0.15, MatterLayouts.tear(age, type.impactTick));
            // fade ramps from 0 at impact to 1 after 120 ticks; for example, 60 ticks in it is
            // 0.5.
            float fade = Math.min(1f, (age - type.impactTick) / 120f);
            // The box is centred on the target, but distances are measured to the hole, so
            // entities farther than r horizontally from the hole are skipped below.
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(target, target).inflate(r, r, r), Entity::isAlive)) {
                // Immune entities are neither moved nor harmed.
                if (immune(e)) {
                    continue;
                }
                double dx = hole.x - e.getX();
                double dy = hole.y - e.getY();
                double dz = hole.z - e.getZ();
                double flat = Math.sqrt(dx * dx + dz * dz);
                double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (flat > r) {
                    continue;
                }
                // Inside the kill radius, living entities take 1000 damage and other non-player
                // entities are discarded; either way no motion is applied.
                if (d < kill) {
                    if (e instanceof LivingEntity living) {
                        harm(living, source(), 1000f);
                    } else if (!(e instanceof Player)) {
                        e.discard();
                    }
                    continue;
                }
                // Inward pull with a tangential swirl; weaker and lifted outside the front.
                double s = (0.25 + 0.95 * fade) * (flat < front ? 1.0 : 0.45) * (0.4 + 0.6 * (1.0 - flat / r));
                // The tangent is the horizontal direction turned by 90°; dividing by at least 1
                // keeps it bounded for entities near the axis, and it adds 35% of s as swirl.
                double tx = -dz / Math.max(1.0, flat);
                double tz = dx / Math.max(1.0, flat);
                double vx = dx / d * s + tx * s * 0.35;
                double vz = dz / d * s + tz * s * 0.35;
                // Inside the front the entity heads straight at the hole; outside it, the vertical
                // part is damped to 30% with a 0.12 lift and clamped to the range -0.2 to 0.3.
                double vy = flat < front ? dy / d * s
                        : Math.max(-0.2, Math.min(0.3, dy / d * s * 0.3 + 0.12));
                e.setDeltaMovement(vx, vy, vz);
                // Resetting fall distance each tick keeps flung entities from taking fall damage
                // when they land.
                e.fallDistance = 0.0;
                syncMotion(e);
                // Contact damage only applies inside the front and only on hurt ticks.
                if (hurt && flat < front && e instanceof LivingEntity living) {
                    harm(living, source(), 3f);
                }
            }
        }
    }

    /**
     * Converts the surface of each column to nether terrain: logs and leaves become
     * nether wood and wart, water becomes magma or basalt, and the ground gets nether
     * blocks with occasional plants, fire and lava.
     */
    static final class Nether implements TerrainJobs.Blast.Pass {

        private static final BlockState NETHERRACK = Blocks.NETHERRACK.defaultBlockState();

        /**
         * Reference height passed to Ground.near to locate each column's surface.
         */
        private final double refY;
        /**
         * Radius of the affected area, compared against each column's d for the ragged rim.
         */
        private final double reach;

        Nether(double refY, double reach) {
            this.refY = refY;
            this.reach = reach;
        }

        @Override
        public boolean column(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z,
                              double d, int[] budget) {
            // Ragged rim: columns near the edge are increasingly skipped.
            if (d > reach * 0.82 && TerrainJobs.hash(x, 11, z)
                    < (d - reach * 0.82) / (reach * 0.18)) {
                return true;
            }

            // Starts one below the WORLD_SURFACE height found near refY.
            int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
            int minY = level.getMinY() + 1;
            // Hashing x >> 5 and z >> 5 picks warped or crimson per 32×32 cell, so whole patches
            // share one style.
            boolean warped = TerrainJobs.hash(x >> 5, 9, z >> 5) < 0.3;
            // Scans at most 40 blocks downward and stays above minY; the loop does not check the
            // budget, so each column is finished even if the budget drops below zero.
            for (int y = top; y > top - 40 && y > minY; y--) {
                budget[0]--;
                BlockState state = level.getBlockState(pos.set(x, y, z));
                if (state.isAir()) {
                    continue;
                }
                // Any fluid ends the scan; only non-solid, breakable water is replaced, becoming
                // magma when the hash is below 0.4 and basalt otherwise.
                if (!state.getFluidState().isEmpty()) {
                    if (state.getFluidState().is(Fluids.WATER)
                            || state.getFluidState().is(Fluids.FLOWING_WATER)) {
                        if (state.isSolid() || !TerrainJobs.canBreak(level, pos, state)) {
                            break;
                        }
                        TerrainJobs.put(level, pos, TerrainJobs.hash(x, y, z) < 0.4
                                ? Blocks.MAGMA_BLOCK.defaultBlockState()
                                : Blocks.BASALT.defaultBlockState(), FLAGS);
                        budget[1]--;
                    }
                    break;
                }
                // An unbreakable block stops the column without changing it.
                if (!TerrainJobs.canBreak(level, pos, state)) {
                    break;
                }
                double h = TerrainJobs.hash(x, y, z);
                // Logs become stems and the scan goes on, so the trunk below is converted too.
                if (state.is(BlockTags.LOGS)) {
                    TerrainJobs.put(level, pos, (warped ? Blocks.WARPED_STEM
                            : Blocks.CRIMSON_STEM).defaultBlockState(), FLAGS);
                    budget[1]--;
                } else if (state.is(BlockTags.LEAVES)) {
                    // About 20% of leaves (h < 0.2) become wart blocks; the rest are cleared.
                    TerrainJobs.put(level, pos, h < 0.2
                            ? (warped ? Blocks.WARPED_WART_BLOCK : Blocks.NETHER_WART_BLOCK).defaultBlockState()
                            : TerrainJobs.AIR, FLAGS);
                    budget[1]--;
                } else if (state.isSolid() && !state.is(BlockTags.ICE) && !state.is(BlockTags.SNOW)) {
                    ground(level, pos, x, y, z, warped, budget);
                    break;
                } else {
                    // Non-solid cover, ice and snow are cleared.
                    TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                    budget[1]--;
                }
            }
            return true;
        }

        private void ground(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z,
                            boolean warped, int[] budget) {
            // Sparse patches of lava.
            if (TerrainJobs.hash(x >> 2, 77, z >> 2) < 0.03
                    && TerrainJobs.hash(x, 78, z) < 0.85) {
                TerrainJobs.put(level, pos.set(x, y, z), Blocks.LAVA.defaultBlockState(), FLAGS);
                budget[1]--;
                return;
            }
            // p blends coarse 8×8 noise with fine 2×2 noise; for example, p = 0.55 selects soul
            // sand and p = 0.96 falls back to netherrack.
            double p = 0.7 * TerrainJobs.hash(x >> 3, 5, z >> 3)
                    + 0.3 * TerrainJobs.hash(x >> 1, 6, z >> 1);
            BlockState top;
            if (p < 0.3) {
                top = NETHERRACK;
            } else if (p < 0.50) {
                top = (warped ? Blocks.WARPED_NYLIUM : Blocks.CRIMSON_NYLIUM).defaultBlockState();
            } else if (p < 0.60) {
                top = Blocks.SOUL_SAND.defaultBlockState();
            } else if (p < 0.68) {
                top = Blocks.SOUL_SOIL.defaultBlockState();
            } else if (p < 0.78) {
                top = Blocks.BASALT.defaultBlockState();
            } else if (p < 0.88) {
                top = Blocks.BLACKSTONE.defaultBlockState();
            } else if (p < 0.94) {
                top = Blocks.MAGMA_BLOCK.defaultBlockState();
            } else {
                top = NETHERRACK;
            }
            TerrainJobs.put(level, pos.set(x, y, z), top, FLAGS);
            budget[1]--;
            // One or two blocks under the surface turn to netherrack, stopping at the first
            // non-solid, fluid-holding or unbreakable block; the swapped hash arguments give a
            // value separate from the surface roll.
            int under = TerrainJobs.hash(z, y, x) < 0.5 ? 1 : 2;
            for (int k = 1; k <= under; k++) {
                BlockState below = level.getBlockState(pos.set(x, y - k, z));
                if (!below.isSolid() || !below.getFluidState().isEmpty()
                        || !TerrainJobs.canBreak(level, pos, below)) {
                    break;
                }
                TerrainJobs.put(level, pos, NETHERRACK, FLAGS);
                budget[1]--;
            }

            // Guards against placing above the world's top.
            if (y + 1 > level.getMaxY()) {
                return;
            }
            pos.set(x, y + 1, z);
            // Plants and fire are only added where the block above is air.
            if (!level.getBlockState(pos).isAir()) {
                return;
            }
            // On nylium, g < 0.16 grows a plant: warped gives roots below 0.07, sprouts below 0.12
            // and fungus otherwise, while crimson gives roots below 0.09 and fungus otherwise.
            // Fire needs g > 0.975 on netherrack, soul sand, soul soil or magma.
            double g = TerrainJobs.hash(z, y + 1, x);
            boolean nylium = top.is(Blocks.CRIMSON_NYLIUM) || top.is(Blocks.WARPED_NYLIUM);
            if (nylium && g < 0.16) {
                BlockState plant = warped
                        ? (g < 0.07 ? Blocks.WARPED_ROOTS.defaultBlockState()
                                : g < 0.12 ? Blocks.NETHER_SPROUTS.defaultBlockState()
                                        : Blocks.WARPED_FUNGUS.defaultBlockState())
                        : (g < 0.09 ? Blocks.CRIMSON_ROOTS.defaultBlockState()
                                : Blocks.CRIMSON_FUNGUS.defaultBlockState());
                TerrainJobs.put(level, pos, plant, FLAGS);
                budget[1]--;
            } else if (g > 0.975 && (top.is(Blocks.NETHERRACK) || top.is(Blocks.SOUL_SAND)
                    || top.is(Blocks.SOUL_SOIL) || top.is(Blocks.MAGMA_BLOCK))) {
                TerrainJobs.put(level, pos, BaseFireBlock.getState(level, pos), FLAGS);
                budget[1]--;
            }
        }
    }

    /**
     * Fills the air in a disc of columns with lava, from the centre's height up to
     * the given height above it.
     */
    static final class LavaFloor extends TerrainJobs.Job {

        private static final BlockState LAVA = Blocks.LAVA.defaultBlockState();

        /**
         * Each entry holds {x, z}; all columns are built up front in the constructor.
         */
        private final List<int[]> columns = new ArrayList<>();
        private final int bottom;
        private final int top;
        /**
         * Cursor into columns that persists between step calls, so the job resumes where the last
         * budget ran out.
         */
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        LavaFloor(ServerLevel level, Vec3 c, double r, int height) {
            // The lowest layer is the floored centre height, clamped to at least minY + 1; top is
            // inclusive, so a height of 3 fills 4 layers.
            this.bottom = Math.max(level.getMinY() + 1, (int) Math.floor(c.y));
            this.top = bottom + height;
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    // Disc test on offsets; for r = 1.5, ir is 2, (1, 1) is inside (2 ≤ 2.25) and
                    // (2, 0) is outside, giving 9 columns.
                    if (dx * dx + dz * dz <= r * r) {
                        columns.add(new int[]{cx + dx, cz + dz});
                    }
                }
            }
            // Reorders the columns through TerrainJobs.chunkOrder, using the same constant key for
            // every column.
            TerrainJobs.chunkOrder(columns, col -> 0.0, 1.0);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Stops when either budget slot reaches zero or TerrainJobs.ready rejects the next
            // column; index is not advanced, so that column is retried on the next step.
            while (index < columns.size() && budget[0] > 0 && budget[1] > 0
                    && TerrainJobs.ready(level, columns, index)) {
                int[] col = columns.get(index++);
                for (int y = bottom; y <= top; y++) {
                    budget[0]--;
                    pos.set(col[0], y, col[1]);
                    // Only air is replaced; existing blocks and fluids stay, so lava pools around
                    // terrain.
                    if (level.getBlockState(pos).isAir()) {
                        TerrainJobs.put(level, pos, LAVA, FLAGS);
                        budget[1]--;
                    }
                }
            }
            // Reports the job finished once every column has been filled.
            return index >= columns.size();
        }
    }

}
