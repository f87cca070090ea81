/*
 * Runs two timed cosmic strikes. Each is a Strike subclass whose tick() compares its age with
 * fixed tick numbers to fire sounds, particles, damage and terrain jobs. GalaxyCollision lands a
 * row of impacts placed by CosmicLayouts, then a core blast at age 356 followed by a widening
 * damage ring and a long burn. BlackHoleJet builds up, bores a shaft at its impact tick along the
 * line from its source point, then blasts at age 252. That blast starts Fallout and hands the
 * Irradiate pass to its Blast job, and radiate() then poisons the living things around the target
 * again and again.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.CosmicLayouts;
import com.obbevio.astral.Ground;
import com.obbevio.astral.WeaponType;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Cosmic strikes: galaxy collision and black-hole jet. */
public final class CosmicStrikes {
    private static final int FLAGS = 50;

    private CosmicStrikes() {
    }

    /** Dust for the radiation haze after the black-hole blast. */
    private static final DustParticleOptions RAD_DUST = new DustParticleOptions(0x73FFB3, 2.2f);

    /**
     * Galaxy collision: a series of impacts along the approach, then a final core blast at
     * the target with a spreading shockwave and lingering fire. All radii scale with {@code power}.
     */
    public static class GalaxyCollision extends Strike {
        GalaxyCollision(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.GALAXY_COLLISION, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The flattened aim direction, which gcHit uses to place each approach impact relative
            // to the target.
            Vec3 dh = CosmicLayouts.flat(dir);
            // Every event here is keyed to an exact age, so it fires only on the tick whose age
            // equals that number.
            if (age == 0) sound(target, AstralSounds.COSMIC_COLLIDE, 24, 1f);
            if (age == 104) {
                sound(target, AstralSounds.GALAXY_CRASH, 32, 0.7f);
                sound(target, SoundEvents.WARDEN_HEARTBEAT, 32, 0.5f);
            }
            if (age == 196) {
                sound(target, SoundEvents.BEACON_ACTIVATE, 48, 0.5f);
                sound(target, AstralSounds.COSMIC_COLLIDE, 32, 1.2f);
            }

            // Each approach hit sounds a warning 26 ticks before it lands. The pitch rises by 0.1
            // per index, so hit 0 plays at 0.7 and hit 2 at 0.9.
            for (int i = 0; i < CosmicLayouts.GC_HITS.length; i++) {
                int hit = CosmicLayouts.GC_HITS[i];
                if (age == hit - 26) sound(target, AstralSounds.COMET_PASS, 32, 0.7f + i * 0.1f);
                if (age != hit) continue;
                Vec3 xz = CosmicLayouts.gcHit(target, dh, i, power);
                // gcHit only supplies the horizontal spot. The height is replaced with the surface
                // height so the crater starts on the ground.
                Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                // Every size comes from this radius. If a GC_HIT_R entry were 10 and power 1.5, r
                // would be 15, the Blast would get 16.7, 33 and 39, and the damage sphere would
                // reach 39.
                double r = CosmicLayouts.GC_HIT_R[i] * power;
                job(new TerrainJobs.Blast(c, r + 1.7, r * 2.2, r * 2.6, 50));
                job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.6, true));
                hurtSphere(c, r * 2.6, 160f, 3.5, true);
                sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64, 0.6f + i * 0.08f);
                sound(c, AstralSounds.HEAVY_BLAST, 32, 0.9f);
                particles(ParticleTypes.EXPLOSION_EMITTER, c, 12,r * 0.4, 0);
                particles(ParticleTypes.LAVA, c, 60,r * 0.6, 0.2);
            }

            // The final core impact at the target.
            final int fin = 356;
            // Warning cue at age 306, 50 ticks before the core impact.
            if (age == fin - 50) {
                sound(target, AstralSounds.COMET_PASS, 48, 0.4f);
                sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 48, 0.4f);
            }
            // Pre-impact heat pulses land on ages 330, 335, 340, 345, 350 and 355: six pulses
            // within 90 blocks per unit of power.
            if (age >= fin - 30 && age < fin && age % 5 == 0) {
                hurtSphere(target, 90.0 * power, 6f, 0, false);
                particles(ParticleTypes.FLAME,target.add(0, 6, 0), 90,50.0 * power, 0.1);
            }
            // At power 1 the core calls Blast(target, 111.7, 280, 280, 180) and carves an
            // ellipsoid 110 wide and 84 tall.
            if (age == fin) {
                double r = 110.0 * power;
                job(new TerrainJobs.Blast(target, r + 1.7, 280.0 * power, 280.0 * power, 180));
                job(new TerrainJobs.Ellipsoid(level, target, r, 84.0 * power, true));
                hurtSphere(target, 250.0 * power, 420f, 6, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.3f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 128, 0.4f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 128, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 64, 0.5f);
                sound(target, AstralSounds.GALAXY_CRASH, 128, 0.85f);
                particles(ParticleTypes.EXPLOSION_EMITTER,target,60, r * 0.5, 0);
                particles(ParticleTypes.LAVA, target, 300,r * 0.7, 0.4);
            }
            // t is negative before the core impact, so every aftermath branch below is guarded by
            // t > 0.
            int t = age - fin;
            if (t > 0 && t < 60 && t % 8 == 0) {
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 48, 0.35f);
            }
            // Shockwave front runs from 110 to 250 blocks per unit of power over 44 ticks and
            // pulses 11 times. At power 1 and t = 22 it is at 180, hurting the band from 162 to
            // 182.
            if (t > 0 && t <= 44 && t % 4 == 0) {
                double front = 110.0 * power + 140.0 * power * t / 44;
                PlanetStrikes.hurtRing(this, target, front - 18 * power, front + 2, 12f, 1.8);
            }
            // Lingering burn every 10 ticks for 240 ticks, out to 143 blocks per unit of power.
            if (t > 0 && t < 240 && t % 10 == 0) hurtSphere(target, 110.0 * power * 1.3, 14f, 0.2, false);
            if (t > 0 && t < 240 && t % 6 == 0) {
                particles(ParticleTypes.FLAME,target.add(0, 3, 0), 40,280.0 * power * 0.45, 0.04);
                particles(ParticleTypes.FLAME, target.add(0, 4, 0), 40,110.0 * power, 0.06);
                particles(ParticleTypes.LARGE_SMOKE,target.add(0, 10, 0), 30,110 * power * 0.7, 0.05);
            }
        }
    }

    /**
     * Black-hole jet: a build-up, a jet that bores a shaft at the target, then a blast that
     * irradiates the surrounding land and the living things on it.
     */
    public static class BlackHoleJet extends Strike {
        BlackHoleJet(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.BLACK_HOLE_JET, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The jet phase runs from impactTick up to the fixed boom at 252. It only happens if
            // the weapon's impactTick is below 252.
            int impact = type.impactTick;
            int boom = 252;
            Vec3 dh = CosmicLayouts.flat(dir);
            // Shaft radius. At power 1 it is 26, so the Surface job gets 31.2 and 104.
            double shaft = 26.0 * power;

            if (age == 0) sound(target, AstralSounds.BH_HUM, 24, 1f);
            if (age == 92) {
                sound(target, SoundEvents.BEACON_DEACTIVATE, 32, 0.5f);
                sound(target, SoundEvents.WARDEN_HEARTBEAT, 32, 0.5f);
                sound(target, AstralSounds.BH_HUM, 32, 1.15f);
            }
            // Charge ramp on ages 100, 110, 120 and 130. near goes from 0.17 to 0.79, so volume
            // rises from 20 to about 35 and pitch from about 0.57 to 1.19.
            if (age > 92 && age < 140 && age % 10 == 0) {
                float near = (age - 92) / 48f;
                sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 16 + 24 * near, 0.4f + near);
            }
            if (age == 140) {
                sound(target, SoundEvents.BEACON_POWER_SELECT, 48, 0.5f);
                sound(target, AstralSounds.BH_JET, 48, 1f);
            }
            if (age == 168) {
                sound(target, AstralSounds.BH_JET, 48, 0.8f);
                sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 48, 0.4f);
            }

            if (age == impact) {
                // Unit vector from the jet's source point toward the target. The tunnel starts 4
                // blocks back along it and runs 140 blocks per unit of power with the shaft as its
                // radius.
                Vec3 along = target.subtract(CosmicLayouts.bhjSource(target, dh,power)).normalize();
                job(new TerrainJobs.Surface(target, shaft * 1.2, shaft * 4.0, 40));
                job(new TerrainJobs.Tunnel(target.subtract(along.scale(4)), along,
                        56.0 * power *2.5, shaft, 3));
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 64, 0.4f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 64, 0.5f);
                sound(target, AstralSounds.HEAVY_BLAST, 48, 1f);
            }
            // While the jet runs, every fourth tick hits hard within 1.6 shaft radii and lightly
            // within 4.5.
            if (age >= impact && age < boom && age % 4 == 0) {
                hurtSphere(target, shaft * 1.6, 70f, 0, false);
                hurtSphere(target, shaft * 4.5, 12f, -0.4, true);
                sound(target, SoundEvents.BEACON_AMBIENT, 48, 0.4f);
                particles(ParticleTypes.END_ROD,target.add(0, 3, 0), 60, shaft,0.6);
                particles(ParticleTypes.SOUL_FIRE_FLAME,target.add(0, 1, 0), 40, shaft * 1.5, 0.08);
            }

            // The blast radius is 90 and the irradiated reach 260 per unit of power. Irradiate
            // gets the target's height as its reference and the reach as its radius.
            if (age == boom) {
                double r = 90.0 * power;
                double rad = 260.0 * power;
                job(new TerrainJobs.Blast(target, r + 1.7, 220.0 * power, 220.0 * power, 220,
                        new Irradiate(target.y, rad), r + 1.7, rad));
                job(new TerrainJobs.Ellipsoid(level, target, r, 56.0 * power, true));
                hurtSphere(target, 220.0 * power, 360f, 6, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(),128, 0.3f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM,128, 0.35f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 128, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 64, 0.55f);
                particles(ParticleTypes.EXPLOSION_EMITTER,target, 60,r * 0.5, 0);
                particles(ParticleTypes.END_ROD,target.add(0, 6, 0), 900,r * 0.8, 1.4);
                Fallout.start(this, target);
            }

            // Ticks since the boom. Like the galaxy aftermath, every branch below waits for t > 0.
            int t = age - boom;
            if (t > 0 && t < 50 && t % 8 == 0) {
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.35f);
            }
            // Front grows from 90 to 220 blocks per unit of power over 40 ticks, with a band 16
            // per power deep behind it.
            if (t > 0 && t <= 40 && t % 4 == 0) {
                double front = 90.0 * power + 130.0 * power * t / 40;
                PlanetStrikes.hurtRing(this, target, front - 16 * power, front + 2, 12f, 1.8);
            }
            // Radiation pulses every 10 ticks from t = 20 on, with no end tick of their own here.
            if (t > 10 && t % 10 == 0) radiate();
            if (t > 0 && t % 4 == 0) {
                // Radioactive haze scattered over the irradiated area
                double reach = 260.0 * power;
                for (int k = 0; k < 10; k++) {
                    // The golden-angle step keeps successive haze points from lining up. The
                    // distance is reach times the square root of a value from 0 to 96/97, which
                    // spreads points evenly by area. At age 100, k = 0 and power 1: 700 % 97 = 21,
                    // so d ≈ 260 × 0.465 ≈ 121.
                    double a = (age * 0.61 + k) * 2.39996; // golden angle
                    double d = reach * Math.sqrt(((age * 7 + k * 13) % 97) / 97.0);
                    Vec3 p = target.add(Math.cos(a) * d, 0, Math.sin(a) * d);
                    // Each point sits 1.5 blocks above the surface at its own column, not at the
                    // target's height.
                    Vec3 at = new Vec3(p.x, surfaceY(p.x, p.z) + 1.5, p.z);
                    particles(RAD_DUST,at,14,4.0, 0.02);
                    particles(ParticleTypes.GLOW,at,4, 3.0, 0.03);
                }
                // 60 is a multiple of 4, so the buzz plays every 60 ticks.
                if (t % 60 == 0) sound(target, AstralSounds.RADIATION_BUZZ, 32, 1f);
            }
        }

        /**
         * Gives wither, poison and, near the centre, nausea plus magic damage to living things
         * within reach; the effects grow stronger toward the centre.
         */
        private void radiate() {
            // The box spans 50 blocks up and down. The horizontal check below trims its corners to
            // a circle.
            double reach = 260.0 * power;
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(target, target).inflate(reach, 50, reach), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity living)) continue;
                double dx = e.getX() - target.x;
                double dz = e.getZ() - target.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > reach) continue;
                // core is 1 at the centre and 0 at the edge. At d = 65 with reach 260, core is
                // 0.75: wither level 1, nausea, damage 4.125. At d = 200, core is 0.23: wither
                // level 0, no nausea, damage about 2.31.
                double core = 1.0 - d / reach;
                living.addEffect(new MobEffectInstance(MobEffects.WITHER, 70, core > 0.5 ? 1 : 0));
                living.addEffect(new MobEffectInstance(MobEffects.POISON, 70, 0));
                if (core > 0.3) living.addEffect(new MobEffectInstance(MobEffects.NAUSEA, 120, 0));
                harm(living, level.damageSources().magic(), (float) (1.5 + 3.5 * core));
            }
        }
    }

    /**
     * Blast pass that turns patches of surface into sculk and warped growth, with the odd
     * glow lichen on top.
     */
    static class Irradiate implements TerrainJobs.Blast.Pass {
        /**
         * Height passed to Ground.near to find each column's surface.
         */
        private final double refY;
        private final double r;

        Irradiate(double refY, double r) {
            this.refY = refY;
            this.r = r;
        }

        /**
         * Lichen placed with its down face set, so it clings to the block it is put on.
         */
        private static final BlockState LICHEN = Blocks.GLOW_LICHEN.defaultBlockState()
                .setValue(MultifaceBlock.getFaceProperty(Direction.DOWN), true);

        /**
         * Returns true only when a solid block was rewritten. Each block changed takes one from
         * budget[1].
         */
        @Override
        public boolean column(ServerLevel level, BlockPos.MutableBlockPos pos,
                              int x, int z, double d, int[] budget) {
            // 1 at the centre, falling to 0 at radius r.
            double heat = 1.0 - d / r;
            // A hotzone is a shape, not a thinning crowd: each column either bakes or doesn't
            double blot = TerrainJobs.hash(x >> 2, 7, z >> 2) * 0.6 + TerrainJobs.hash(x, 3, z) * 0.4;
            // The bake threshold is 0.12 at the edge and 0.57 at the centre, for example 0.345 at
            // heat 0.5. The coarse hash term is shared by each 4-by-4 block cell, so baked areas
            // form patches.
            boolean hit = blot < 0.12 + 0.45 * heat;

            // Scans at most 8 blocks down from just below the surface, never below the world
            // floor.
            int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
            for (int y = top; y > top - 8 && y >= level.getMinY(); y--) {
                BlockState state = level.getBlockState(pos.set(x, y, z));
                if (state.isAir()) continue;
                // A column holding fluid, leaves or logs is abandoned. Nothing at or under that
                // block changes, though cover already cleared above stays cleared.
                if (!state.getFluidState().isEmpty() || state.is(BlockTags.LEAVES)
                        || state.is(BlockTags.LOGS)) return false; // fluids and trees are left alone
                if (!TerrainJobs.canBreak(level, pos, state)) return false;
                // The first solid block that is not snow decides the column. A column that is not
                // hit stops here, but any non-solid cover above it has already been cleared.
                if (state.isSolid() && !state.is(BlockTags.SNOW)) {
                    if (!hit) return false;
                    double h = TerrainJobs.hash(z, y, x);
                    // Per-block hash picks the block: below 0.55 sculk, below 0.9 warped nylium,
                    // otherwise warped wart.
                    BlockState out = h < 0.55 ? Blocks.SCULK.defaultBlockState()
                            : h < 0.9 ? Blocks.WARPED_NYLIUM.defaultBlockState()
                                      : Blocks.WARPED_WART_BLOCK.defaultBlockState();
                    TerrainJobs.put(level, pos, out, 50);
                    budget[1]--;
                    // Lichen is added on about a 0.06 hash chance, only where the block above is
                    // air and within the world's height.
                    if (TerrainJobs.hash(x, y + 5, z) < 0.06 && y + 1 <= level.getMaxY()) {
                        pos.set(x, y + 1, z);
                        if (level.getBlockState(pos).isAir()) {
                            TerrainJobs.put(level, pos, LICHEN, 50);
                            budget[1]--;
                        }
                    }
                    return true;
                }
                // Non-solid cover and snow are turned to air whether or not the column bakes,
                // since hit is checked only at the solid block.
                TerrainJobs.put(level, pos, TerrainJobs.AIR, 50); // clear non-solid cover and snow
                budget[1]--;
            }
            // Reached when the 8-block scan finds no solid block.
            return false;
        }
    }
}
