package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.Ground;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The concrete strikes. Each one schedules its sounds, particles, terrain jobs,
 * entity motion and damage by age in tick().
 */
public final class Strikes {

    /** Tectonic split: the crack front runs along the fissure line over 60 ticks. */
    public static class Fissure extends Strike {
        public static final double DEPTH = 42;

        Fissure(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.FISSURE, target, dir, owner, seed, power);
        }

        @Override public void tick() {
            int impact = type.impactTick;
            if (age < impact && age % 10 == 0) sound(target, SoundEvents.WARDEN_HEARTBEAT, 24, 0.5f);
            if (age == impact) {
                job(new TerrainJobs.Crack(target, dir, seed, power, DEPTH));
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.3f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32, 0.4f);
            }
            if (age > impact && age <= impact + 60) {
                // The front moves 2 blocks per tick, covering 0 to 120 along the fissure over 60
                // ticks. 30 ticks after impact it is at 60.
                double s = 120 * (age - impact) / 60.0;
                Vec3 c = Layouts.fissurePoint(target, dir, seed, s, power);
                Vec3 front = new Vec3(c.x, surfaceY(c.x, c.z), c.z);
                if (age % 3 == 0) {
                    sound(front, SoundEvents.GENERIC_EXPLODE.value(), 20, 0.4f + (float) level.getRandom().nextFloat() * 0.2f);
                    sound(front, SoundEvents.STONE_BREAK, 24, 0.5f);
                    particles(ParticleTypes.LAVA, front, 14, 3, 0);
                    particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, front, 10, 3, 0.05);
                }
                // Damage lands every other tick, so an entity that stays on the front can be hit
                // up to 30 times.
                if (age % 2 == 0) hurtSphere(front, 9 * power, 14f, 1.6, true);
            }
        }
    }

    /** Wave that sweeps forward from the target, pushing and drowning what it catches. */
    public static class Tsunami extends Strike {
        Tsunami(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.TSUNAMI, target, dir, owner, seed, power);
        }

        @Override public void tick() {
            int impact = type.impactTick;
            if (age == 4) sound(target, SoundEvents.AMBIENT_UNDERWATER_ENTER, 32, 0.5f);
            if (age < impact && age % 10 == 0) sound(target.subtract(dir.scale(30)), SoundEvents.GENERIC_SPLASH, 32, 0.4f);
            if (age == impact) job(new TerrainJobs.Wash(target, dir, power));

            double front = Layouts.tsunamiFront(age);
            // Nothing is pushed before impact, and the wave stops once its front is more than 150
            // blocks out.
            if (age < impact || front > 150) return;
            Vec3 at = target.add(dir.scale(front));
            if (age % 4 == 0) {
                sound(at, SoundEvents.GENERIC_SPLASH, 32, 0.5f);
                sound(at, SoundEvents.PLAYER_SWIM, 32, 0.4f);
            }
            if (age % 14 == 0) sound(at, SoundEvents.GENERIC_EXPLODE.value(), 16, 0.4f);
            // Push and damage run only on even ticks.
            if (age % 2 != 0) return;
            DamageSource src = level.damageSources().drown();
            double half = 50 * power;
            Vec3 sideways = Layouts.side(dir);
            for (Entity e : level.getEntities((Entity) null, new AABB(at, at).inflate(half + 8, 60, half + 8), Entity::isAlive)) {
                if (immune(e)) continue;
                double dx = e.getX() - target.x;
                double dz = e.getZ() - target.z;
                // along and across are the entity's offsets from the target, measured along dir
                // and along its sideways axis.
                double along = dx * dir.x + dz * dir.z;
                double across = dx * sideways.x + dz * sideways.z;
                // The catching band runs from 12 blocks behind the front to 3 ahead, and 50 *
                // power to either side. The search box around the front adds 8 blocks of margin on
                // those sides.
                if (Math.abs(across) > half || along > front + 3 || along < front - 12) continue;
                // Entities more than 36 blocks above the target are out of the wave's reach.
                if (e.getY() > target.y + 36) continue;
                e.clearFire();
                e.setDeltaMovement(dir.x * 1.5, 0.45, dir.z * 1.5);
                syncMotion(e);
                if (e instanceof LivingEntity alive) harm(alive, src, 7);
            }
        }
    }

    /** Wandering tornado: drags whatever it reaches up and around the spout. */
    public static class Tornado extends Strike {
        Tornado(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.TORNADO, target, dir, owner, seed, power);
        }

        @Override public void tick() {
            if (age == 2) sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32, 0.4f);
            // Active from impact through tick 260 inclusive.
            if (age < type.impactTick || age > 260) return;
            Vec3 xz = Layouts.tornadoPos(target, seed, age, power);
            Vec3 base = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age % 6 == 0) sound(base, SoundEvents.ELYTRA_FLYING, 32, 0.5f);
            if (age % 9 == 0) sound(base, SoundEvents.ENDER_DRAGON_FLAP, 24, 0.4f);

            double reach = 24 * power;
            DamageSource src = source();
            for (Entity e : level.getEntities((Entity) null, new AABB(base, base).inflate(reach, 70, reach), Entity::isAlive)) {
                if (immune(e) || e instanceof Player p && p.getAbilities().flying) continue;
                double dx = base.x - e.getX();
                double dz = base.z - e.getZ();
                double d = Math.sqrt(dx * dx + dz * dz);
                // The d < 0.01 check keeps the divisions by d below finite for an entity standing
                // on the spout axis.
                if (d > reach || d < 0.01) continue;
                // The pull grows linearly from 0.1 at the edge to 0.45 at the centre. With power 1
                // the reach is 24, so at d = 12 the pull is 0.275.
                double pull = 0.1 + 0.35 * (1 - d / reach);
                // The horizontal part is the inward pull plus a swirl along (-dz, dx), at right
                // angles to the pull. The swirl falls from 0.9 at the centre to 0 at the edge.
                // Entities inside 9 * power get a strong lift of 0.75, the rest only 0.12.
                Vec3 v = new Vec3(dx / d * pull - dz / d * 0.9 * (1 - d / reach), d < 9 * power ? 0.75 : 0.12, dz / d * pull + dx / d * 0.9 * (1 - d / reach));
                // Keeps 60% of the old motion and adds 80% of the new, so speed builds over
                // several ticks instead of snapping.
                e.setDeltaMovement(e.getDeltaMovement().scale(0.6).add(v.scale(0.8)));
                // Fall distance restarts from zero each tick the spout holds an entity, so only
                // the drop after it leaves counts.
                e.fallDistance = 0;
                syncMotion(e);
                // Damage comes only every 10 ticks and only inside the core radius 9 * power.
                if (age % 10 == 0 && d < 9 * power && e instanceof LivingEntity alive) harm(alive, src, 5);
            }

            if (!AstralConfig.INSTANCE.terrainDamage) return;
            // the spout takes surface blocks: up to two become flying debris, the rest are removed
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int thrown = 0;
            for (int i = 0; i < 46; i++) {
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                // The square root spreads samples evenly over the disc of radius 8 * power instead
                // of bunching them at the centre.
                double d = Math.sqrt(level.getRandom().nextDouble()) * 8 * power;
                int x = (int) Math.floor(base.x + Math.cos(a) * d);
                int z = (int) Math.floor(base.z + Math.sin(a) * d);
                // Columns in unloaded chunks are skipped before the ground search reads them; only
                // x and z matter to this check.
                if (!level.isLoaded(pos.set(x, 0, z))) continue;
                int floor = Ground.near(level, x, z, target.y, Heightmap.Types.WORLD_SURFACE);
                pos.set(x, floor - 1, z);
                BlockState state = level.getBlockState(pos);
                if (!TerrainJobs.canBreak(level, pos, state)) continue;
                // At most two falling blocks are thrown per tick. Fluids, non-solid blocks and
                // blocks with block entities are never thrown. The others are set to air with
                // flags 18, which sends the change to clients without notifying neighbours.
                if (thrown < 2 && state.isSolid() && state.getFluidState().isEmpty() && !state.hasBlockEntity()) {
                    FallingBlockEntity fb = FallingBlockEntity.fall(level, pos.immutable(), state);
                    fb.dropItem = false;
                    // Adding 1.6 radians turns the throw about a quarter turn from the outward
                    // direction, so debris flies roughly along the swirl.
                    fb.setDeltaMovement(Math.cos(a + 1.6) * 0.9, 1.1 + level.getRandom().nextDouble() * 0.7, Math.sin(a + 1.6) * 0.9);
                    thrown++;
                } else level.setBlock(pos, TerrainJobs.AIR, 18);
            }
        }
    }

    /** Lifts everything over it, holds it, then slams it down at once. */
    public static class GravityWell extends Strike {
        GravityWell(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.GRAVITY_WELL, target, dir, owner, seed, power);
        }

        @Override public void tick() {
            int impact = type.impactTick;
            int slam = Layouts.GRAVITY_SLAM;
            double r = 38 * power;
            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 16, 0.5f);
            if (age == impact) sound(target, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 32, 0.5f);

            // The square box only preselects. The column test below trims it to a circle of radius
            // r, from 20 below to 90 above the target.
            AABB box = new AABB(target.x - r, target.y - 20, target.z - r, target.x + r, target.y + 90, target.z + r);
            if (age >= impact && age < slam) {
                if (age % 12 == 0) sound(target.add(0, 30, 0), SoundEvents.BEACON_AMBIENT, 32, 0.6f + (age - impact) / 100f);
                for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                    if (immune(e)) continue;
                    double dx = e.getX() - target.x;
                    double dz = e.getZ() - target.z;
                    if (dx * dx + dz * dz > r * r) continue;
                    // rise until 34 blocks over the target, then drift up slowly
                    double want = e.getY() < target.y + 34 ? 0.42 : 0.02;
                    e.setDeltaMovement(e.getDeltaMovement().x * 0.8, want, e.getDeltaMovement().z * 0.8);
                    e.fallDistance = 0;
                    syncMotion(e);
                }
                // lift loose surface blocks into the air during the first 50 ticks
                if (AstralConfig.INSTANCE.terrainDamage && age < impact + 50) {
                    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                    // Up to three block lifts are tried per tick.
                    for (int i = 0; i < 3; i++) {
                        double a = level.getRandom().nextDouble() * Math.PI * 2;
                        double d = Math.sqrt(level.getRandom().nextDouble()) * r;
                        int x = (int) Math.floor(target.x + Math.cos(a) * d);
                        int z = (int) Math.floor(target.z + Math.sin(a) * d);
                        if (!level.isLoaded(pos.set(x, 0, z))) continue;
                        int floor = Ground.near(level, x, z, target.y, Heightmap.Types.WORLD_SURFACE);
                        pos.set(x, floor - 1, z);
                        BlockState state = level.getBlockState(pos);
                        if (!TerrainJobs.canBreak(level, pos, state) || !state.isSolid() || state.hasBlockEntity()) continue;
                        FallingBlockEntity fb = FallingBlockEntity.fall(level, pos.immutable(), state);
                        fb.dropItem = false;
                        // Lifted blocks hang in the air until the slam re-enables their gravity.
                        fb.setNoGravity(true);
                        fb.setDeltaMovement(0, 0.3 + level.getRandom().nextDouble() * 0.25, 0);
                    }
                }
            }

            if (age == slam) {
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                    if (immune(e)) continue;
                    double dx = e.getX() - target.x;
                    double dz = e.getZ() - target.z;
                    if (dx * dx + dz * dz > r * r) continue;
                    // Lifted falling blocks are caught by the same box, so this turns gravity back
                    // on for the blocks that floated during the lift, and they drop with
                    // everything else.
                    e.setNoGravity(false);
                    e.setDeltaMovement(0, -3.2, 0);
                    syncMotion(e);
                    if (e instanceof LivingEntity alive) harm(alive, src, 40);
                }
                // The crater is wide and shallow. With power 1 its horizontal radius is 22.8 and
                // its vertical radius 8.36.
                job(new TerrainJobs.Ellipsoid(level, target, r * 0.6, r * 0.22, false));
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.4f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 40, 0.6f);
                sound(target, SoundEvents.ANVIL_LAND, 40, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 10, r * 0.4, 0);
            }
        }
    }

    /** Drills a shaft, blasts a cavity at depth, then caves in the surface. */
    public static class BunkerBuster extends Strike {
        BunkerBuster(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.BUNKER_BUSTER, target, dir, owner, seed, power);
        }

        @Override public void tick() {
            int impact = type.impactTick;
            if (age < impact && age % 8 == 0) sound(Layouts.busterPos(target, dir, age), SoundEvents.FIREWORK_ROCKET_LAUNCH, 32, 0.4f);
            // The cavity centre sits 40 * power below the target, but never closer than 26 blocks
            // to the world bottom. With target y 64 and power 1 it is at y 24.
            double deep = Math.max(level.getMinY() + 26, target.y - 40 * power);
            Vec3 core = new Vec3(target.x, deep, target.z);
            if (age == impact) {
                // The shaft starts 3 blocks above the target and runs target.y - deep + 3 blocks
                // straight down, so it ends exactly at the cavity centre.
                job(new TerrainJobs.Tunnel(target.add(0, 3, 0), new Vec3(0, -1, 0), target.y - deep + 3, 2.6 * power, 4));
                hurtSphere(target, 6 * power, 80f, 1.0, false);
                sound(target, SoundEvents.ANVIL_LAND, 32, 0.5f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 16, 1.2f);
                particles(ParticleTypes.EXPLOSION, target, 6, 2, 0);
            }
            if (age > impact && age < Layouts.BUSTER_BLAST && age % 3 == 0) sound(target, SoundEvents.STONE_BREAK, 24, 0.5f);
            if (age == Layouts.BUSTER_BLAST) {
                job(new TerrainJobs.Ellipsoid(level, core, 22 * power, 22 * power, true));
                hurtSphere(core, 34 * power, 200f, 2.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.3f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 40, 0.4f);
            }
            // The surface caves in 12 ticks after the deep blast, as a flatter ellipsoid centred 8
            // * power below the target.
            if (age == Layouts.BUSTER_BLAST + 12) {
                job(new TerrainJobs.Ellipsoid(level, target.add(0, -8 * power, 0), 20 * power, 14 * power, false));
                hurtSphere(target, 34 * power, 90f, 3.2, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.5f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 12, 10 * power, 0);
                particles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, target, 60, 10 * power, 0.05);
            }
        }
    }

    /** Cuts a ring trench; a burning point sweeps around it and sets fire to what it passes. */
    public static class Halo extends Strike {
        Halo(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.HALO, target, dir, owner, seed, power);
        }

        @Override public void tick() {
            int impact = type.impactTick;
            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 16, 1.2f);
            // Pitch climbs from 0.6 toward 1.6 as age nears impact; the cast makes this a float
            // division.
            if (age < impact && age % 16 == 8) sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 24, 0.6f + (float) age / impact);
            if (age == impact) {
                job(new TerrainJobs.RingTrench(target, dir, power, 6 * power, 34));
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32, 0.8f);
            }
            // The burning point sweeps for 121 ticks, from impact through impact + 120 inclusive.
            if (age < impact || age > impact + 120) return;
            Vec3 xz = Layouts.haloPoint(target, dir, Layouts.haloAngle(age), power);
            Vec3 at = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age % 3 == 0) sound(at, SoundEvents.GENERIC_EXPLODE.value(), 16, 0.9f);
            if (age % 5 == 0) sound(at, SoundEvents.FIRECHARGE_USE, 24, 0.5f);
            particles(ParticleTypes.LAVA, at, 6, 2, 0);
            DamageSource src = source();
            for (Entity e : level.getEntities((Entity) null, new AABB(at, at).inflate(6 * power, 90, 6 * power), Entity::isAlive)) {
                if (immune(e)) continue;
                double dx = e.getX() - at.x;
                double dz = e.getZ() - at.z;
                // The burn radius is sqrt(30) * power, about 5.5 blocks at power 1, just inside
                // the 6 * power search box.
                if (dx * dx + dz * dz > 30 * power * power) continue;
                if (e instanceof LivingEntity alive) {
                    alive.igniteForSeconds(6);
                    harm(alive, src, 200);
                }
            }
        }
    }

    /** Erodes the terrain, withers living things and eats dropped items in a changing radius. */
    public static class GreySwarm extends Strike {
        GreySwarm(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.GREY_SWARM, target, dir, owner, seed, power);
        }

        @Override public void tick() {
            int impact = type.impactTick;
            if (age == 4) sound(target, SoundEvents.BEEHIVE_ENTER, 32, 0.4f);
            if (age == impact) job(new TerrainJobs.Erode(target, power, seed));
            if (age < impact || age > impact + 200) return;
            if (age % 6 == 0) sound(target, SoundEvents.BEE_LOOP_AGGRESSIVE, 32, 0.4f);
            if (age % 5 == 0) sound(target, SoundEvents.SAND_BREAK, 24, 0.5f + level.getRandom().nextFloat() * 0.4f);
            // Damage and item removal apply only on every 5th tick.
            if (age % 5 != 0) return;
            double r = Layouts.swarmRadius(age, power);
            DamageSource src = level.damageSources().wither();
            for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(r), Entity::isAlive)) {
                if (immune(e)) continue;
                // Distance is taken from the entity's mid-height, so the reach is a sphere of
                // radius r around the target. Non-living entities other than items are left alone.
                if (e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(target) > r) continue;
                if (e instanceof LivingEntity alive) harm(alive, src, 6);
                else if (e instanceof ItemEntity item) item.discard();
            }
        }
    }

    /** A giant stamp from a rift overhead: crushes what is in the print, plus a shockwave. */
    public static class TitanStomp extends Strike {
        TitanStomp(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.TITAN_STOMP, target, dir, owner, seed, power);
        }

        @Override public void tick() {
            int impact = type.impactTick;
            final Vec3 rift = target.add(0, 95, 0);
            if (age == 2) {
                sound(rift, SoundEvents.END_PORTAL_SPAWN, 32, 0.45f);
                sound(rift, SoundEvents.WITHER_SPAWN, 24, 0.4f);
            }
            if (age == 40) sound(rift, SoundEvents.RAVAGER_ROAR, 32, 0.4f);
            if (age >= 60 && age < impact - 8 && age % 12 == 0) {
                sound(rift, SoundEvents.RESPAWN_ANCHOR_CHARGE, 24, 0.4f + (age - 60) / 60f);
            }
            if (age == impact - 6) sound(target, SoundEvents.ENDER_DRAGON_FLAP, 32, 0.4f);
            if (age == impact) {
                job(new TerrainJobs.Stamp(level, target, dir, power, 9));
                DamageSource src = source();
                Vec3 sideways = Layouts.side(dir);
                for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(24 * power, 60, 24 * power), Entity::isAlive)) {
                    if (immune(e)) continue;
                    double dx = e.getX() - target.x;
                    double dz = e.getZ() - target.z;
                    // The print is tested in the strike's own frame, using the offset along dir
                    // and the offset across it.
                    if (!TerrainJobs.Stamp.inPrint(dx * dir.x + dz * dir.z, dx * sideways.x + dz * sideways.z, power)) continue;
                    if (e instanceof LivingEntity alive) harm(alive, src, 400);
                }
                // Entities in the print take the 400 damage and then this shockwave too, which
                // reaches 55 * power around the target.
                hurtSphere(target, 55 * power, 60f, 4.5, true);
                sound(target, SoundEvents.ANVIL_LAND, 40, 0.4f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.35f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 10, 10 * power, 0);
                particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, target, 80, 14 * power, 0.08);
            }
            if (age == 160) sound(rift, SoundEvents.RAVAGER_ROAR, 24, 0.55f);
        }
    }
}
