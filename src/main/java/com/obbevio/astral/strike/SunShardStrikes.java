/*
 * Drives the Sun Shard weapon on the server, tick by tick. `Main.tick` keys every effect to the
 * strike's `age`: approach sounds, then ground heating from tick 160, then scheduled spot fires.
 * The main impact comes at tick 280, followed by a heat wave, falling chunks and a lava swell
 * until `endTick`. Terrain changes are queued as jobs for `StrikeManager`, which calls
 * `step(level, budget)` over later ticks. `Kindle` and `Lake` return false to be resumed and true
 * once finished, and both charge placed blocks to `budget[1]`.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.SunShardLayouts;
import com.obbevio.astral.WeaponType;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Sun Shard: a burning shard falls onto the target, scattering fires before it lands, then leaves a
 * lava-filled crater while smaller chunks come down around it.
 */
public final class SunShardStrikes {
    private SunShardStrikes() {
    }

    private static final double STORM_R = 130;
    private static final int STORM_TICKS = 60;

    private static final int FLAGS = 50;

    /** The main shard: its approach, impact and aftermath. */
    public static class Main extends Strike {
        /**
         * The damage multiplier is read by the `Strike` constructor from the config entry for
         * `WeaponType.SUN_SHARD`.
         */
        Main(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.SUN_SHARD, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // Where the approach sounds come from: a fifth of the way from the target to the shard.
            Vec3 guide = target.add(SunShardLayouts.shard(target, dir, power, age).subtract(target).scale(0.2));
            // Tick of the main impact; everything after it is timed by `t = age - detonate`, so
            // `t` is negative until then and the post-impact blocks stay idle.
            int detonate = 280;
            if (age == 2) {
                sound(guide, AstralSounds.COSMIC_DRONE, 192, 0.5f);
                sound(guide, SoundEvents.FIRECHARGE_USE, 192, 0.4f);
            }
            // Fires at ages 8, 22, 36, 50 and 64, with pitch rising by 0.003 per tick, e.g. 0.4 +
            // 64 * 0.003 = 0.592 at age 64.
            if (age < 70 && age % 14 == 8) sound(guide, SoundEvents.BLAZE_SHOOT, 160, 0.4f + age * 0.003f);
            if (age == 40) sound(guide, SoundEvents.LIGHTNING_BOLT_THUNDER, 192, 0.4f);
            if (age == 70) {
                sound(guide, SoundEvents.GENERIC_EXPLODE.value(), 192, 0.35f);
                sound(guide, AstralSounds.HEAVY_BLAST, 192, 0.7f);
                sound(guide, SoundEvents.BLAZE_SHOOT, 192, 0.3f);
            }
            if (age == 104) {
                sound(guide, SoundEvents.FIRECHARGE_USE, 192, 0.3f);
                sound(guide, AstralSounds.COSMIC_DRONE, 192, 0.4f);
            }
            // Roar of the approach, quickening as impact nears.
            if (age > 104 && age < detonate) {
                // The roar interval shortens in three stages: age 150 uses 14, age 200 uses 9, and
                // from age 231 onward uses 5.
                int gap = age > detonate - 50 ? 5 : age > 160 ? 9 : 14;
                // Pitch rises from 0.3 by a quarter of the layout's progress value for this age.
                if (age % gap == 0) sound(guide, SoundEvents.BLAZE_SHOOT, 192, 0.3f + 0.25f * (float) SunShardLayouts.progress(age));
                if (age % 40 == 10) sound(guide, SoundEvents.FIRECHARGE_USE, 192, 0.35f);
            }
            if (age == 160) {
                sound(target, AstralSounds.COSMIC_DRONE, 192, 0.35f);
            }
            // The ground heats up under the falling shard, over a widening radius.
            if (age >= 160 && age < detonate) {
                // `f` climbs from 0 at age 160 toward 1 just before impact; at age 220 it is 60 /
                // 120 = 0.5, giving a heating radius of (18 + 25) * power = 43 * power.
                double f = (age - 160) / (double) (detonate - 160);
                double warm = (18 + 50 * f) * power;
                if (age % 10 == 0) {
                    ignite(target, warm, 4);
                    sound(target, SoundEvents.FIRE_AMBIENT, 96, 0.5f + 0.4f * (float) f);
                    particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, target.add(0, 2, 0),
                            (int) (10 + 30 * f), warm * 0.45, 0.03);
                }
                // Scorching heat in the last moments before impact.
                if (age >= detonate - 30 && age % 6 == 0) {
                    // Runs at ages 252, 258, 264, 270 and 276: full damage to the whole sphere (no
                    // falloff) and no push, since knock is 0.
                    hurtSphere(target, 30 * power, 5f, 0, false);
                    particles(ParticleTypes.FLAME, target.add(0, 5, 0), 60, 16 * power, 0.12);
                }
            }
            // Scattered fires lit on the ground at their scheduled ticks.
            for (int k = 0; k < 56; k++) {
                // Each of the 56 kindle slots lights once, on the tick the layout assigns to it;
                // its spot is dropped onto the surface first.
                if (age == SunShardLayouts.kindleTick(k)) {
                    Vec3 spot = onGround(SunShardLayouts.kindle(target, dir, seed, k, power));
                    // The fires go through a queued job because `Kindle` waits until all its
                    // columns are ready, instead of touching the level now.
                    job(new Kindle(spot, 2.5, 4));
                    particles(ParticleTypes.FLAME, spot.add(0, 1, 0), 14, 1.2, 0.04);
                    particles(ParticleTypes.LARGE_SMOKE, spot.add(0, 2, 0), 5, 1.0, 0.02);
                    if (k % 3 == 0) sound(spot, SoundEvents.FIRECHARGE_USE, 64, 0.7f + (k % 4) * 0.1f);
                }
            }

            if (age == detonate) {
                lands();
            }

            final int t = age - detonate;
            // Aftershocks.
            if (t > 0 && t < 80 && t % 9 == 0) sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192, 0.3f + (t % 4) * 0.03f);
            // A heat wave spreads outward after impact, setting living entities on fire.
            if (t > 0 && t <= 60 && t % 5 == 0) {
                // The front grows linearly from 36 * power to 130 * power over 60 ticks, e.g. 83 *
                // power at t = 30.
                double front = (36 + 94 * t / 60.0) * power;
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(front, 60, front), Entity::isAlive)) {
                    if (!immune(e) && e instanceof LivingEntity hot) {
                        double dx = e.getX() - target.x, dz = e.getZ() - target.z;
                        // The query box is square with a fixed vertical reach of 60, so corners
                        // outside the horizontal circle are dropped here.
                        if (dx * dx + dz * dz > front * front) continue;
                        hot.igniteForSeconds(10);
                        // Goes through `harm`, so a wiping strike erases the entity instead of
                        // damaging it.
                        harm(hot, source(), 6f);
                    }
                }
            }
            // Falling chunks, each heralded 22 ticks before it lands.
            for (int i = 0; i < 10; i++) {
                // Only even-numbered chunks get a warning sound, 22 ticks before they land.
                if (age == SunShardLayouts.chunkTick(i) - 22 && i % 2 == 0) {
                    sound(target, SoundEvents.BLAZE_SHOOT, 160, 0.5f + i * 0.03f);
                }
                if (age == SunShardLayouts.chunkTick(i)) chunkLands(i);
            }

            // Starts from age 325 (`t` = 45) and stops before `endTick`.
            if (t > 44 && age < type.endTick) {        // lava swells up out of the ground
                // Placed one block above the pit depth handed to `Lake`, which starts its fill one
                // block further down.
                Vec3 molten = target.add(0, -11 * power + 1, 0);
                if (age % 13 == 0) { sound(molten, SoundEvents.LAVA_POP, 96, 0.5f + (age % 5) * 0.1f);
                    particles(ParticleTypes.LAVA, molten, 24, 26 * power * 0.5, 0); }
                if (age % 40 == 0) sound(molten, SoundEvents.LAVA_AMBIENT, 128, 0.6f);
                if (age % 26 == 0) {
                    sound(target, SoundEvents.FIRE_AMBIENT, 128, 0.6f);
                    particles(ParticleTypes.LARGE_SMOKE, molten.add(0, 6, 0), 30, 26 * power * 0.6, 0.04);
                }
                // Keeps living entities burning within 1.15 times the crater radius while the lava
                // lasts.
                if (age % 10 == 0) ignite(target, 36 * power * 1.15, 6);
            }
        }

        /**
         * The main impact: the crater and its lava lake, melting and blasting of the surroundings,
         * damage, fire, sounds and particles, then the fallout.
         */
        private void lands() {
            // `r` is the crater and lake radius; `pit` is the wider radius for melting and
            // blasting.
            double r = 36 * power;
            double pit = 64 * power;
            // Dig the crater first, then fill it with lava.
            job(new DevourStrikes.Then(new TerrainJobs.Ellipsoid(level, target, r, 16 * power, true),
                    new Lake(level, target, r, 11 * power, 19 * power)));
            job(new TerrainJobs.Melt(target, pit, 50));
            job(new TerrainJobs.Blast(target, pit, pit * 1.7, pit * 1.9, 90));
            // Damage and push fall off linearly to zero at three crater radii.
            hurtSphere(target, r * 3.0, 420f, 9.0, true);
            ignite(target, r * 3.4, 16);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 256, 0.30f);
            sound(target, AstralSounds.HEAVY_BLAST, 256, 0.4f);
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 256, 0.4f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 256, 0.45f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 26, r * 0.5, 0);
            particles(ParticleTypes.FLAME, target.add(0, 5, 0), 700, r, 0.7);
            particles(ParticleTypes.LAVA, target.add(0, 2, 0), 200, r * 0.6, 0);

            Fallout.start(this, target);
        }

        /**
         * One chunk comes down at its seeded spot: a crater scaled by its size, melting, fires,
         * damage, sounds and particles.
         */
        private void chunkLands(int i) {
            // Each chunk's spot and crater radius come from the seed and the chunk index, so the
            // same seed repeats the same layout.
            Vec3 spot = onGround(SunShardLayouts.chunk(target, seed, i, power));
            double pit = SunShardLayouts.chunkCrater(seed, i) * power;

            // The crater is three quarters as deep as it is wide.
            job(new TerrainJobs.Ellipsoid(level, spot, pit, pit * 0.75, true));
            job(new TerrainJobs.Melt(spot, pit * 2.3, 12));
            job(new Kindle(spot, pit * 2.6, 8));
            hurtSphere(spot, pit * 3.2, 70f, 2.2, true);
            ignite(spot, pit * 3.6, 8);
            sound(spot, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.6f + (i % 4) * 0.07f);
            sound(spot, SoundEvents.FIRECHARGE_USE, 128, 0.5f);
            if (i % 2 == 0) sound(spot, SoundEvents.LAVA_POP, 96, 0.5f);
            if (i % 3 == 0) sound(spot, AstralSounds.HEAVY_BLAST, 96, 1.1f);
            particles(ParticleTypes.EXPLOSION_EMITTER, spot, 2, pit * 0.4, 0);
            particles(ParticleTypes.FLAME, spot.add(0, 2, 0), 90, pit, 0.25);
            particles(ParticleTypes.LAVA, spot, 24, pit * 0.6, 0);
        }

        /**
         * Distance is measured from the entity's feet, not its body middle as in `hurtSphere`; the
         * box query is then trimmed to a sphere.
         */
        private void ignite(Vec3 c, double r, int seconds) {
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(r), Entity::isAlive)) {
                if (!immune(e) && e instanceof LivingEntity living && living.position().distanceTo(c) <= r)
                    living.igniteForSeconds(seconds);
            }
        }

        /** The point moved onto the surface height at its column. */
        private Vec3 onGround(Vec3 flat) {
            return new Vec3(flat.x, surfaceY(flat.x, flat.z), flat.z);
        }
    }

    /** Lights a few fires on the ground at hashed spots within {@code r} of a point. */
    static final class Kindle extends TerrainJobs.Job {
        private final Vec3 c;
        private final double r;
        private final int fires;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Kindle(Vec3 c, double r, int fires) {
            this.c = c;
            this.r = r;
            this.fires = fires;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Fire columns are offset from this origin column.
            int ox = (int) Math.floor(c.x), oz = (int) Math.floor(c.z);
            // Wait until every target column is ready, then place all fires in one go.
            boolean ready = TerrainJobs.ready(level, ox, oz);
            for (int j = 0; j < fires; j++) {
                // The second loop repeats exactly these hash expressions, so it visits the same
                // columns that were checked here.
                int x = ox + (int) Math.round((TerrainJobs.hash(ox, j, oz) - 0.5) * 2 * r);
                int z = oz + (int) Math.round((TerrainJobs.hash(oz, j + 31, ox) - 0.5) * 2 * r);
                if (!TerrainJobs.ready(level, x, z)) ready = false;
            }
            if (!ready) return false;

            for (int j = 0; j < fires; j++) {
                int x = ox + (int) Math.round((TerrainJobs.hash(ox, j, oz) - 0.5) * 2 * r);
                int z = oz + (int) Math.round((TerrainJobs.hash(oz, j + 31, ox) - 0.5) * 2 * r);
                int y = Ground.near(level, x, z, c.y, Heightmap.Types.MOTION_BLOCKING);
                // Skips surfaces at the world's vertical limits.
                if (y <= level.getMinY() + 1 || y >= level.getMaxY()) continue;
                // No fire is placed on top of a fluid.
                if (!level.getBlockState(pos.set(x, y - 1, z)).getFluidState().isEmpty()) continue;
                BlockState cur = level.getBlockState(pos.set(x, y, z));
                // A solid or fluid block at the spot blocks the fire; other non-air blocks are
                // replaced only if `canBreak` allows it.
                if (!cur.isAir() && (cur.isSolid() || !cur.getFluidState().isEmpty())) continue;
                if (!cur.isAir() && !TerrainJobs.canBreak(level, pos, cur)) continue;
                TerrainJobs.put(level, pos, BaseFireBlock.getState(level, pos), 50);
                // Each placed fire is charged to `budget[1]`, the counter that `Lake` checks
                // before placing lava.
                budget[1]--;
            }
            return true;
        }
    }

    /**
     * Pours lava into the main crater, column by column within the budget; each column fills
     * downward until it meets a solid or fluid block.
     */
    static final class Lake extends TerrainJobs.Job {
        private static final BlockState LAVA = Blocks.LAVA.defaultBlockState();
        private final int cx, cz, reach, top, bottom;
        private final double r;
        /**
         * The column cursor lives in fields, so a resumed step continues at the column where the
         * last one stopped.
         */
        private int dx, dz;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Lake(ServerLevel level, Vec3 c, double r, double pitDepth, double freeboard) {
            this.cx = (int) Math.floor(c.x);
            this.cz = (int) Math.floor(c.z);
            this.r = r;
            this.reach = (int) Math.ceil(r);
            // `top` is clamped to the world ceiling and `bottom` to one above the floor; if
            // `bottom` ends above `top`, no lava is placed.
            this.top = Math.min(level.getMaxY(), (int) Math.floor(c.y - pitDepth) - 1);
            this.bottom = Math.max(level.getMinY() + 1, (int) Math.floor(c.y - freeboard));
            this.dx = -reach;
            this.dz = -reach;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Walks the square of side 2 * reach + 1, with `dz` advancing fastest.
            while (dx <= reach) {
                // Yields with false when either budget is spent, leaving the cursor on this
                // column.
                if (budget[0] <= 0 || budget[1] <= 0) return false;
                final int x = cx + dx, z = cz + dz;
                // Only columns inside the circle of radius `r` get lava; the corners of the square
                // are just skipped.
                final boolean in = dx * dx + dz * dz <= r * r;
                // Only columns inside the circle wait for their chunk.
                if (in && !TerrainJobs.ready(level, x, z)) return false;
                // Every column visited costs one unit of `budget[0]`, and each block checked below
                // costs another. The budget is not rechecked inside a column, so one column can
                // run it below zero.
                budget[0]--;
                if (in) {
                    for (int y = top; y >= bottom; y--) {
                        budget[0]--;
                        BlockState s = level.getBlockState(pos.set(x, y, z));
                        // Filling stops at the first solid or fluid block, so lava already present
                        // also ends the column.
                        if (!s.isAir() && (s.isSolid() || !s.getFluidState().isEmpty())) break;
                        TerrainJobs.put(level, pos, LAVA, 50);
                        budget[1]--;
                    }
                }
                // Moves to the next column, wrapping `dz` and advancing `dx`.
                if (++dz > reach) { dz = -reach; dx++; }
            }
            // Finished once `dx` passes `reach`.
            return true;
        }
    }

}
