/*
 * Plays out a Valkyries strike as a timeline keyed on the strike's age: each tick() compares age
 * with fixed ticks and with ticks taken from ValkyrieLayouts to play sounds, land a volley of 24
 * spears, fire eight side blasts and set off a finale at tick 382. Each impact is placed on the
 * surface height under a layout point scaled by power. It queues terrain jobs, calls hurtSphere
 * and ignites nearby living entities. Gilding is one of those queued jobs: across repeated step
 * calls it walks a disc of columns, spending a shared block budget to swap top blocks for radiant
 * ones and sometimes set fire above them.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.ValkyrieLayouts;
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
 * Holds only nested strike types; the private constructor keeps it from being instantiated.
 */
public final class ValkyrieStrikes {

	private ValkyrieStrikes() {
	}

    public static class Main extends Strike {

        Main(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.VALKYRIES, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // Computed on every tick but read only by the closing sound at age 420.
            Vec3 gate = ValkyrieLayouts.gate(target, dir, power);

            // opening sounds
            if (age == 4) {
                sound(target, SoundEvents.BEACON_ACTIVATE, 192.0F, 0.6F);
                sound(target, SoundEvents.AMETHYST_BLOCK_RESONATE, 160.0F, 0.5F);
            }
            if (age == 34) {
                sound(target, SoundEvents.BELL_BLOCK, 192.0F, 0.5F);
            }

            // wingbeats, cycling through the eight positions
            if (age >= 40 && age < 292 && age % 14 == 0) {
                // Beats fall on multiples of 14 from 42 to 280, which is 18 beats; age 42 gives
                // position 3 and age 56 gives position 4, and the pitch steps through 1.1, 1.2 and
                // 1.3 by i % 3.
                int i = (age / 14) % 8;
                sound(ValkyrieLayouts.at(target, dir, seed, i, age, power), SoundEvents.ENDER_DRAGON_FLAP, 96.0F, 1.1F + (i % 3) * 0.1F);
            }

            // sonic pass overhead
            if (age == 60) {
                sound(target.add(0.0, 40.0 * power, 0.0), AstralSounds.SONIC_PASS, 160.0F, 0.8F);
            }

            // the volley
            for (int s = 0; s < 24; s++) {
                // Splits s into wave k (0 to 2) and position i (0 to 7); for example s = 13 gives
                // k = 1 and i = 5. Only even positions play the throw sound, so each wave has at
                // most four throw sounds.
                int k = s / 8;
                int i = s % 8;
                if (age == ValkyrieLayouts.throwTick(k, i) && i % 2 == 0) {
                    sound(ValkyrieLayouts.at(target, dir, seed, i, age, power), SoundEvents.BLAZE_SHOOT, 96.0F, 1.3F);
                }
                if (age == ValkyrieLayouts.spearTick(s)) {
                    spearLands(s);
                }
            }

            // charge-up
            if (age == 300) {
                sound(target, SoundEvents.BEACON_POWER_SELECT, 192.0F, 0.6F);
                sound(target, AstralSounds.COSMIC_DRONE, 192.0F, 0.7F);
            }
            if (age > 300 && age < 368 && age % 12 == 0) {
                // Fires at ages 312, 324, 336, 348 and 360, so the pitch climbs from about 0.586
                // to about 0.929.
                sound(target.add(0.0, 74.0 * power, 0.0), SoundEvents.RESPAWN_ANCHOR_CHARGE, 160.0F, 0.5F + (age - 300) / 140.0F);
            }

            // the finale
            if (age == 368) {
                sound(target, SoundEvents.TRIDENT_THUNDER.value(), 192.0F, 0.6F);
                sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 192.0F, 0.8F);
            }
            // The blast lands 14 ticks after the thunder cue at 368.
            if (age == 368 + 14) {
                finale();
            }

            // side blasts
            for (int j = 0; j < 8; j++) {
                if (age == ValkyrieLayouts.sideTick(seed, j)) {
                    sideBlast(j);
                }
            }

            // closing sounds
            if (age == 420) {
                sound(gate, SoundEvents.BEACON_DEACTIVATE, 192.0F, 0.6F);
                sound(target, SoundEvents.ENDER_DRAGON_FLAP, 160.0F, 0.8F);
            }
        }

        /**
         * Sound choice varies with the spear index: even s explode, multiples of 3 add a lightning
         * impact, and s % 4 == 1 adds a chime. With power 1 the crater radius is 2.6, gilding
         * reaches 3.64, hurtSphere reaches 8.32 and fire reaches 5.2.
         */
        private void spearLands(int s) {
            Vec3 xz = ValkyrieLayouts.spear(target, seed, s, power);
            Vec3 p = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            double r = 2.6 * power;

            job(new TerrainJobs.Ellipsoid(level, p, r, r * 0.7, true));
            job(new Gilding(p, r * 1.4, 0.15, 8));
            hurtSphere(p, r * 3.2, 40.0F, 2.2, true);
            ignite(p, r * 2.0, 4);

            particles(ParticleTypes.END_ROD, p.add(0.0, 2.0, 0.0), 40, r, 0.25);
            particles(ParticleTypes.EXPLOSION, p, 2, r * 0.4, 0.0);
            if (s % 2 == 0) {
                sound(p, SoundEvents.GENERIC_EXPLODE.value(), 112.0F, 0.9F + (s % 5) * 0.06F);
            }
            if (s % 3 == 0) {
                sound(p, SoundEvents.LIGHTNING_BOLT_IMPACT, 96.0F, 1.1F);
            }
            if (s % 4 == 1) {
                sound(p, SoundEvents.AMETHYST_BLOCK_CHIME, 128.0F, 0.6F);
            }
        }

        /**
         * With power 1 this carves a 12 by 8.4 ellipsoid, gilds 14.4 blocks out with 40 calls of
         * delay and calls hurtSphere out to 38.4 blocks.
         */
        private void finale() {
            double r = 12.0 * power;
            job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.7, true));
            job(new TerrainJobs.Surface(target, r * 0.9, r * 2.4, 30));
            job(new Gilding(target, r * 1.2, 0.3, 40));
            hurtSphere(target, r * 3.2, 240.0F, 7.0, true);
            ignite(target, r * 2.2, 8);

            sound(target, AstralSounds.HEAVY_BLAST, 192.0F, 0.5F);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192.0F, 0.45F);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 192.0F, 0.6F);
            sound(target, SoundEvents.TRIDENT_THUNDER.value(), 192.0F, 0.4F);

            particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.5, 0.0);
            particles(ParticleTypes.END_ROD, target.add(0.0, 4.0, 0.0), 500, r, 0.9);
            particles(ParticleTypes.CLOUD, target.add(0.0, 2.0, 0.0), 200, r, 0.4);
        }

        /**
         * Smaller than the finale: with power 1 the crater radius is 4, hurtSphere reaches 12, and
         * only even j play an explosion sound.
         */
        private void sideBlast(int j) {
            Vec3 xz = ValkyrieLayouts.sideBlast(target, seed, j, power);
            Vec3 p = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            double r = 4.0 * power;
            job(new TerrainJobs.Ellipsoid(level, p, r, r * 0.65, true));
            hurtSphere(p, r * 3.0, 60.0F, 3.0, true);
            particles(ParticleTypes.EXPLOSION_EMITTER, p, 1, 0.0, 0.0);
            particles(ParticleTypes.END_ROD, p.add(0.0, 2.0, 0.0), 60, r, 0.4);
            if (j % 2 == 0) {
                sound(p, SoundEvents.GENERIC_EXPLODE.value(), 128.0F, 0.8F);
            }
        }

        /**
         * The entity query covers a cube around c; the distance check then trims it to a sphere.
         * Immune entities and entities that are not living are skipped.
         */
        private void ignite(Vec3 c, double radius, int seconds) {
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(c, c).inflate(radius), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity living)) {
                    continue;
                }
                if (living.position().distanceTo(c) <= radius) {
                    living.igniteForSeconds(seconds);
                }
            }
        }
    }

    /** Scatters glowstone, gold and calcite over the surface, with some fire placed on top. */
    static class Gilding extends TerrainJobs.Job {

        /**
         * Passed to every TerrainJobs.put this job makes.
         */
        private static final int FLAGS = 2 | 16 | 32;

        private final Vec3 c;
        private final double r;
        private final double fire;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        /**
         * Number of calls to sit idle before the first block changes.
         */
        private int wait;
        private int row = Integer.MIN_VALUE;
        private int col;

        Gilding(Vec3 c, double r, double fire, int wait) {
            this.wait = wait;
            this.c = c;
            this.r = r;
            this.fire = fire;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // With wait 8, the first eight calls return false, and work starts on the ninth.
            if (wait-- > 0) {
                return false;
            }
            int cx = (int) Math.floor(c.x);
            int cz = (int) Math.floor(c.z);
            // Scans the square from -ir to ir on both axes and skips cells farther than r from the
            // centre, which leaves a disc.
            int ir = (int) Math.ceil(r);
            // MIN_VALUE marks a job that has not started; row and col are kept between calls so a
            // later call resumes where the last one stopped.
            if (row == Integer.MIN_VALUE) {
                row = -ir;
                col = -ir;
            }
            while (row <= ir) {
                int dx = row;
                for (; col <= ir; col++) {
                    int dz = col;
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d > r) {
                        continue;
                    }
                    // Out of budget means the job is unfinished; returning false with row and col
                    // intact resumes at this column on the next call.
                    if (budget[1] <= 0) {
                        return false;
                    }
                    int x = cx + dx;
                    int z = cz + dz;
                    // A column is kept only if its hash is no greater than a threshold that falls
                    // from 1.1 at the centre to 0.25 at the rim, so the scatter thins toward the
                    // edge.
                    if (TerrainJobs.hash(x, 11, z) > 1.1 - d / r * 0.85) {
                        continue;
                    }
                    // Returning here leaves row and col unchanged, so the next call starts at
                    // this column.
                    if (!TerrainJobs.ready(level, x, z)) {
                        return false;
                    }
                    // Taking one below the surface height targets the top block itself rather than
                    // the air above it.
                    int y = Ground.near(level, x, z, c.y, Heightmap.Types.MOTION_BLOCKING) - 1;
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isSolid() || !TerrainJobs.canBreak(level, pos, state)) {
                        continue;
                    }
                    double h = TerrainJobs.hash(x, y, z);
                    // the out is a handful of radiant blocks, not the ground's own palette
                    BlockState out = h < 0.3 ? Blocks.GLOWSTONE.defaultBlockState()
                            : h < 0.5 ? Blocks.RAW_GOLD_BLOCK.defaultBlockState()
                            : h < 0.62 ? Blocks.GOLD_BLOCK.defaultBlockState()
                            : Blocks.CALCITE.defaultBlockState();
                    TerrainJobs.put(level, pos, out, FLAGS);
                    budget[1]--;
                    // Swapping x and z in the hash decouples the fire roll from the palette roll.
                    // The chance threshold is fire * 0.4, which is 0.06 for spear gilding and 0.12
                    // for the finale. Fire goes only into air and costs a second unit of budget.
                    if (TerrainJobs.hash(z, y, x) < fire * 0.4) {
                        pos.set(x, y + 1, z);
                        if (level.getBlockState(pos).isAir()) {
                            TerrainJobs.put(level, pos, BaseFireBlock.getState(level, pos), FLAGS);
                            budget[1]--;
                        }
                    }
                }
                // Row and col advance only after a full row, so a return inside the loop never
                // skips a column.
                row++;
                col = -ir;
            }
            // True only once every row has been scanned, which marks the job as done.
            return true;
        }
    }
}
