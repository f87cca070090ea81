/*
 * Runs the sky-father strike: Main.tick compares age with fixed ticks to play a thunder and charge
 * build-up, land the spear at tick 192 and fire 74 bolts at ticks SkyFatherLayouts derives from
 * the seed. Each landing queues a crater Ellipsoid, a Surface job and a Fulgurite through job(),
 * then deals damage, sets nearby living entities alight and adds sound and particles. Fulgurite
 * waits a set number of steps, then fuses a patchy disc of surface blocks into glass, magma and
 * blackstone, keeping its row and column between calls so a disc cut short by the budget or an
 * unready column resumes where it stopped.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.SkyFatherLayouts;
import com.obbevio.astral.WeaponType;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The sky-father strike: thunder build-up, the spear landing at the
 * target, then a scatter of bolts around it.
 */
public final class SkyFatherStrikes {

    private SkyFatherStrikes() {}

    public static class Main extends Strike {

        Main(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.SKY_FATHER, target, dir, caster, seed, power);
        }

        /**
         * Thunder plays at 6, 40, 74, 108 and 142; its volume rises from 67.6 to 149.2 and its
         * pitch from 0.512 to 0.784.
         */
        @Override
        public void tick() {
            // === ACT I: the thunder (0-8.8s) ===
            if (age < 176 && age % 34 == 6) {
                // Thunder above the target, growing louder.
                sound(target.add(0, 40, 0), SoundEvents.LIGHTNING_BOLT_THUNDER,
                        64.0f + age * 0.6f, 0.5f + age * 0.002f);
            }

            // === ACT II: the raising (4-8.8s) ===
            if (age == 80) {
                sound(target, SoundEvents.BEACON_ACTIVATE, 192.0f, 0.5f);
                sound(target, AstralSounds.COSMIC_DRONE, 192.0f, 0.6f);
            }
            // Charge sounds at 84, 96, ... 168; pitch 0.5 + (age − 80)/120 climbs from about 0.53
            // at 84 to about 1.23 at 168.
            if (age > 80 && age < 176 && age % 12 == 0) {
                // Rising charge pitch.
                sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 160.0f,
                        0.5f + (age - 80) / 120.0f);
            }

            // === ACT III: the spear arrives (8.8s) ===
            if (age == 176) {
                sound(target, SoundEvents.TRIDENT_THUNDER.value(), 192.0f, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 192.0f, 0.7f);
            }
            if (age == 192) {
                // The impact comes 16 ticks after the arrival sounds at 176.
                spearLands();
            }

            // === ACT IV: after the impact (9.6-11.6s) ===
            if (age > 192 && age < 232 && age % 8 == 0) {
                // Rolling thunder after the spear.
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 192.0f,
                        0.4f + (age - 192) * 0.004f);
            }
            // All 74 bolt indices are checked on every tick; a bolt lands when boltTick(seed, i)
            // equals age, and bolts that share a tick all land on it.
            for (int i = 0; i < 74; i++) {
                // === ACT V: the bolts ===
                if (age == SkyFatherLayouts.boltTick(seed, i)) {
                    boltLands(i);
                }
            }

            // === ACT VI: the finale (21s) ===
            if (age == 420) {
                sound(target, SoundEvents.TRIDENT_THUNDER.value(), 192.0f, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 192.0f, 0.6f);
            }
            if (age == 428) {
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192.0f, 0.4f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 192.0f, 0.35f);
            }
        }

        private void spearLands() {
            // At power 1 r is 13: the crater is 13 by 9.75, the fulgurite disc has radius 14.95
            // after a 40-step wait, and living entities within 31.2 burn for 10 seconds.
            double r = 13.0 * power;
            job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.75, true));
            job(new TerrainJobs.Surface(target, r * 0.9, r * 2.6, 30));
            job(new Fulgurite(target, r * 1.15, 0.35, 40));
            hurtSphere(target, r * 3.2, 220.0f, 6.0, true);
            ignite(target, r * 2.4, 10);
            sound(target, SoundEvents.LIGHTNING_BOLT_IMPACT, 192.0f, 0.5f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 192.0f, 0.6f);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192.0f, 0.4f);
            sound(target, AstralSounds.HEAVY_BLAST, 192.0f, 0.5f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.5, 0.0);
            particles(ParticleTypes.ELECTRIC_SPARK, target.add(0, 3, 0), 400, r, 1.4);
            particles(ParticleTypes.END_ROD, target.add(0, 2, 0), 3, 1.0, 0.0);
        }

        private void boltLands(int i) {
            // The layout gives only x and z for bolt i; y comes from surfaceY so the bolt lands on
            // the ground.
            Vec3 xz = SkyFatherLayouts.bolt(target, seed, i, power);
            Vec3 p = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            // At power 1 r is 2.4: the crater is 2.4 by 1.68 and the fulgurite disc has radius 3.6
            // with fire factor 0.5 after a 12-step wait.
            double r = 2.4 * power;
            job(new TerrainJobs.Ellipsoid(level, p, r, r * 0.7, true));
            job(new TerrainJobs.Surface(p, r * 0.8, r * 2.6, 6));
            job(new Fulgurite(p, r * 1.5, 0.5, 12));
            hurtSphere(p, r * 3.0, 36.0f, 1.4, true);
            ignite(p, r * 2.5, 5);
            particles(ParticleTypes.ELECTRIC_SPARK, p.add(0, 1, 0), 40, r, 0.6);
            particles(ParticleTypes.EXPLOSION, p, 2, r * 0.4, 0.0);
            // Impact sounds play on even bolts and on every bolt from 56 on, thunder on every
            // third and an explosion when i % 4 == 1; bolt 6, for example, gets impact at pitch
            // 0.88 and thunder at 0.9 but no explosion.
            if (i % 2 == 0 || i >= 56) {
                sound(p, SoundEvents.LIGHTNING_BOLT_IMPACT, 96.0f, 0.8f + (i % 5) * 0.08f);
            }
            if (i % 3 == 0) {
                sound(p, SoundEvents.LIGHTNING_BOLT_THUNDER, 128.0f, 0.7f + (i % 4) * 0.1f);
            }
            if (i % 4 == 1) {
                sound(p, SoundEvents.GENERIC_EXPLODE.value(), 80.0f, 0.9f);
            }
        }

        /**
         * The AABB is a cube, so the distance check trims it to a sphere; only living entities
         * that immune() does not exclude catch fire.
         */
        private void ignite(Vec3 c, double radius, int seconds) {
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(radius),
                    Entity::isAlive)) {
                if (!immune(e) && e instanceof LivingEntity living
                        && living.position().distanceTo(c) <= radius) {
                    living.igniteForSeconds(seconds);
                }
            }
        }
    }

    /**
     * Fulgurite: a patchy disc of glass, magma and blackstone fused into
     * the ground after a short wait, with some fire left on top.
     */
    static class Fulgurite extends TerrainJobs.Job {

        /**
         * Block-update flags for every put this job makes.
         */
        private static final int FLAGS = 50;

        private final Vec3 c;
        private final double r;
        /**
         * Scales the fire chance: a fused block gets fire above it when a second hash is below
         * fire × 0.4, e.g. 0.14 for the spear and 0.2 for bolts.
         */
        private final double fire;
        /**
         * Steps left before fusing starts, counted down on each call.
         */
        private int wait;
        /**
         * MIN_VALUE marks a disc not yet started. After that, row and col persist across steps so
         * the disc resumes where it stopped.
         */
        private int row = Integer.MIN_VALUE;
        private int col;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Fulgurite(Vec3 c, double r, double fire, int wait) {
            this.c = c;
            this.r = r;
            this.fire = fire;
            this.wait = wait;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Post-decrement means a wait of 40 returns false on 40 calls and starts fusing on the
            // 41st.
            if (wait-- > 0) {
                return false;
            }
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            // Scans the square from −ir to ir around the floored centre and keeps cells within r;
            // with r 3.6, ir is 4 and the square is 9 by 9.
            int ir = (int) Math.ceil(r);
            if (row == Integer.MIN_VALUE) {
                row = -ir;
                col = -ir;
            }
            while (row <= ir) {
                int dx = row;
                for (; col <= ir; col++) {
                    int dz = col;
                    double d = Math.sqrt((double) dx * dx + (double) dz * dz);
                    // Cells outside the circle are skipped without touching the budget.
                    if (d > r) {
                        continue;
                    }
                    // Returning here leaves row and col on this cell, so the next step retries it
                    // once budget is available again.
                    if (budget[1] <= 0) {
                        return false;
                    }
                    int x = cx + dx;
                    int z = cz + dz;
                    // The fusing threshold 1.1 − 0.8·d/r is 1.1 at the centre and 0.3 at the rim,
                    // so the disc thins toward its edge if hash lies in 0..1.
                    if (TerrainJobs.hash(x, 7, z) > 1.1 - d / r * 0.8) {
                        continue;
                    }
                    // Returning here leaves row and col unchanged, so the next step starts at
                    // this column.
                    if (!TerrainJobs.ready(level, x, z)) {
                        return false;
                    }
                    int y = Ground.near(level, x, z, c.y,
                            Heightmap.Types.MOTION_BLOCKING) - 1;
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isSolid() || !TerrainJobs.canBreak(level, pos, state)) {
                        continue;
                    }
                    double h = TerrainJobs.hash(x, y, z);
                    // Hash bands: below 0.3 glass, 0.3 to 0.62 magma, 0.62 to 0.8 blackstone,
                    // above that light blue stained glass.
                    BlockState out = h < 0.3 ? Blocks.GLASS.defaultBlockState()
                            : h < 0.62 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                            : h < 0.8 ? Blocks.BLACKSTONE.defaultBlockState()
                            : ((Block) Blocks.STAINED_GLASS.lightBlue()).defaultBlockState();
                    TerrainJobs.put(level, pos, out, FLAGS);
                    budget[1]--;
                    // The hash with swapped arguments decides fire separately from the block
                    // choice; fire is placed only where the block above is air.
                    if (TerrainJobs.hash(z, y, x) < fire * 0.4) {
                        pos.set(x, y + 1, z);
                        if (level.getBlockState(pos).isAir()) {
                            TerrainJobs.put(level, pos,
                                    BaseFireBlock.getState(level, pos), FLAGS);
                            budget[1]--;
                        }
                    }
                }
                // Moving to the next row resets col; once row passes ir the whole disc is done and
                // the job returns true.
                row++;
                col = -ir;
            }
            return true;
        }
    }
}
