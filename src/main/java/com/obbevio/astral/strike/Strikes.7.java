package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The per-weapon strikes and their shared primitives. */
public final class Strikes {

    /** Colossal creeper: hurting steps as it walks in, then one large blast at the target. */
    public static class ColossalCreeper extends Strike {
        ColossalCreeper(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.COLOSSAL_CREEPER, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int detonation = type.impactTick;
            Vec3 lift = Layouts.creeperPos(target, dir, age);
            // The position is recomputed from age every tick, and the step sound and hurt follow
            // the surface under it.
            Vec3 sky = new Vec3(lift.x, surfaceY(lift.x, lift.z), lift.z);

            if (age == 4) sound(sky, SoundEvents.END_PORTAL_SPAWN, 40, 0.5F);

            // Heavy steps that hurt whatever stands at its feet.
            if (age > 30 && age < 88 && age % 9 == 0) {
                sound(sky, SoundEvents.RAVAGER_STEP, 48, 0.5F);
                hurtSphere(sky, 9 * power, 8F, 1.5, true);
            }

            // The fuse hiss before the blast.
            if (age == 88) sound(target, SoundEvents.CREEPER_PRIMED, 96, 0.5F);

            if (age == detonation) {
                // Reach scales linearly with power. At power 1 the crater is 30 wide and 21.6 deep
                // and the hurt sphere has radius 60.
                double reach = 30 * power;
                job(new TerrainJobs.Ellipsoid(level, target, reach, reach * 0.72, true));
                hurtSphere(target, reach * 2.0, 130F, 4.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96, 0.45F);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96, 0.7F);
                sound(target, AstralSounds.HEAVY_BLAST, 96, 0.8F);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, reach * 0.5, 0);
            }
        }
    }

    /** Ghast barrage: six fireballs warned and fired in turn, the last one larger. */
    public static class GhastBarrage extends Strike {
        GhastBarrage(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.GHAST_BARRAGE, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            Vec3 perch = Layouts.ghastPos(target, dir, age);
            if (age == 4) sound(perch, SoundEvents.END_PORTAL_SPAWN, 40, 0.6F);

            if (age == 30) sound(perch, SoundEvents.GHAST_SCREAM, 96, 0.5F);

            for (int i = 0; i < 6; i++) {
                int warn = Layouts.ghastShotTick(i);
                // Each shot lands 24 ticks after its shoot sound, and its warning plays 12 ticks
                // before that sound. Every shot fires once, on its exact tick.
                int vanish = warn + 24;

                if (age == warn - 12) sound(perch, SoundEvents.GHAST_WARN, 96, 0.55F);
                if (age == warn) sound(perch, SoundEvents.GHAST_SHOOT, 96, 0.5F);

                if (age == vanish) {
                    Vec3 spot = Layouts.ghastShot(target, seed, i, power);
                    Vec3 ground = new Vec3(spot.x, surfaceY(spot.x, spot.z), spot.z);
                    boolean last = i == 5;
                    // At power 1 the last shot's crater reach is 15 against 9, giving a hurt
                    // radius of 36 against 21.6.
                    double reach = (last ? 15 : 9) * power;

                    job(new TerrainJobs.Ellipsoid(level, ground, reach, reach * 0.8, true));
                    job(new TerrainJobs.Surface(ground, reach * 1.8, 6));
                    hurtSphere(ground, reach * 2.4, last ? 90F : 55F, 2.0, true);
                    // The ignition box is a cube of half-width reach × 2, so its corners reach
                    // farther than the hurt sphere. Only living entities that are not immune catch
                    // fire.
                    for (Entity e : level.getEntities((Entity) null, new AABB(ground, ground).inflate(reach * 2), Entity::isAlive)) {
                        if (!immune(e) && e instanceof LivingEntity liv) liv.igniteForSeconds(8);
                    }
                    sound(ground, SoundEvents.GENERIC_EXPLODE.value(), 48, last ? 0.5F : 0.8F);
                    particles(ParticleTypes.EXPLOSION_EMITTER, ground, 3, reach * 0.4, 0);
                    particles(ParticleTypes.LAVA, ground, 20, reach * 0.5, 0);
                }
            }

            // A last scream.
            if (age == 250) {
                sound(perch, SoundEvents.GHAST_SCREAM, 64, 0.6F);
            }
        }
    }

    /** Iron colossus: steps, then a stomp that craters, heaves clods and flings what stands near. */
    public static class IronColossus extends Strike {
        IronColossus(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.IRON_COLOSSUS, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int stomp = type.impactTick;
            Vec3 march = Layouts.golemPos(target, dir);
            Vec3 ground = new Vec3(march.x, surfaceY(march.x, march.z), march.z);

            if (age == 4) sound(ground, SoundEvents.END_PORTAL_SPAWN, 40, 0.5F);

            if (age > 20 && age < 60 && age % 12 == 0) {
                sound(ground, SoundEvents.IRON_GOLEM_STEP, 64, 0.5F);
            }

            if (age == 60) sound(ground, SoundEvents.IRON_GOLEM_HURT, 64, 0.5F);

            if (age == stomp) {
                double crater = 15 * power;
                double radius = 46 * power;
                job(new TerrainJobs.Ellipsoid(level, target, crater, crater * 0.45, false));
                heave(target, crater * 2.2, 60);

                DamageSource src = source();
                // The box reaches only 24 blocks up and down whatever the power, so an entity
                // inside the radius but more than 24 blocks above or below the target is never
                // hit. The distance check below trims the box to a sphere.
                for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(radius, 24, radius), Entity::isAlive)) {
                    if (immune(e)) continue;
                    double d = e.position().distanceTo(target);
                    if (d > radius) continue;
                    // Harder and lifted the closer to the boot.
                    double t = 1.0 - d / radius;
                    if (e instanceof LivingEntity liv) harm(liv, src, (float) (20 + 70 * t));
                    e.push(0, 1.2 + 1.6 * t, 0);
                    syncMotion(e);
                }
                sound(target, SoundEvents.IRON_GOLEM_ATTACK, 96, 0.5F);
                sound(target, SoundEvents.ANVIL_LAND, 64, 0.5F);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 64, 0.5F);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, crater * 0.5, 0);
            }

            // One more step afterwards.
            if (age == 180) {
                sound(ground, SoundEvents.IRON_GOLEM_STEP, 64, 0.5F);
            }
        }

        /** A ring of clods kicked up by the stomp, flung radially. */
        private void heave(Vec3 c, double radius, int clods) {
            // With terrain damage off no clods are made at all; the crater job above is queued
            // either way.
            if (!AstralConfig.INSTANCE.terrainDamage) return;
            List<int[]> ties = new ArrayList<>();
            for (int i = 0; i < clods; i++) {
                // Clod angles and speeds come from the level random, not the strike seed, so the
                // clod ring differs between runs while shot spots follow the seed.
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                // Clods land between 0.5 and 1.1 of the radius. At power 1 the radius is 33, so
                // from 16.5 to 36.3 blocks out, each flung 0.5 outward and 1.0 to 1.9 upward.
                double r = radius * (0.5 + level.getRandom().nextDouble() * 0.6);
                ties.add(clod(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r,
                        Math.cos(a) * 0.5, 1.0 + level.getRandom().nextDouble() * 0.9, Math.sin(a) * 0.5));
            }
            clods(this, ties, Heightmap.Types.WORLD_SURFACE);
        }
    }

    /** Wither: roars, then ten skulls loosed one at a time. */
    public static class Wither extends Strike {
        Wither(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.WITHER, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            Vec3 wraith = Layouts.witherPos(target, dir, age);
            if (age == 6) sound(wraith, SoundEvents.WITHER_SPAWN, 96, 1.0F);

            if (age == 60 || age == 170) {
                sound(wraith, SoundEvents.WITHER_AMBIENT, 96, 0.8F);
            }

            for (int i = 0; i < 10; i++) {
                int fire = Layouts.witherShotTick(i);
                // Each skull bursts 20 ticks after its shoot sound.
                int burst = fire + 20;

                // Shoot pitch cycles 0.8, 0.9, 1.0 across the skulls.
                if (age == fire) sound(wraith, SoundEvents.WITHER_SHOOT, 96, 0.8F + (i % 3) * 0.1F);

                if (age == burst) {
                    Vec3 spot = Layouts.witherShot(target, seed, i, power);
                    Vec3 ground = new Vec3(spot.x, surfaceY(spot.x, spot.z), spot.z);
                    // Only the tenth skull is large: reach 17 against 7, 110 damage against 50.
                    double reach = (i == 9 ? 17 : 7) * power;

                    job(new TerrainJobs.Ellipsoid(level, ground, reach, reach * 0.8, false));
                    hurtSphere(ground, reach * 2.4, i == 9 ? 110F : 50F, i == 9 ? 3.0 : 1.5, true);
                    sound(ground, SoundEvents.GENERIC_EXPLODE.value(), 48, i == 9 ? 0.5F : 0.8F);
                    sound(ground, SoundEvents.WITHER_BREAK_BLOCK, 32, 0.7F);
                    particles(ParticleTypes.EXPLOSION_EMITTER, ground, i == 9 ? 6 : 1, reach * 0.3, 0);
                    particles(ParticleTypes.LARGE_SMOKE, ground, 30, reach * 0.5, 0.02);
                }
            }

            if (age == 250) {
                sound(wraith, SoundEvents.WITHER_AMBIENT, 64, 0.6F);
            }
        }
    }

    /** Sonic boom: heartbeats and a charge-up, then one beam from the chest toward the target. */
    public static class SonicBoom extends Strike {
        SonicBoom(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.SONIC_BOOM, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int fire = type.impactTick;
            Vec3 base = Layouts.wardenPos(target, dir);
            Vec3 ground = new Vec3(base.x, surfaceY(base.x, base.z), base.z);

            if (age == 4) sound(ground, SoundEvents.WARDEN_EMERGE, 96, 0.6F);

            // Heartbeats run every 12 ticks and stop once the beam fires.
            if (age < fire && age % 12 == 0) {
                sound(ground, SoundEvents.WARDEN_HEARTBEAT, 48, 0.8F);
            }

            if (age == 56) sound(ground, SoundEvents.WARDEN_ROAR, 96, 0.7F);
            // The charge sound leads the beam by 34 ticks, so impactTick must be at least 34 for
            // it to play.
            if (age == fire - 34) sound(ground, SoundEvents.WARDEN_SONIC_CHARGE, 96, 0.8F);

            if (age == fire) {
                // The beam starts 31 × power above the ground under the warden and aims at the
                // target.
                Vec3 chest = ground.add(0, 31 * power, 0);
                // Minecraft's normalize gives a zero vector for a near-zero length, so a target at
                // the chest itself would put every hurt sphere on the chest.
                Vec3 axis = target.subtract(chest).normalize();
                Vec3 far = chest.add(axis.scale(10));

                job(new TerrainJobs.Tunnel(far, axis, 150, 5 * power, 14));
                // Beam spheres sit at 10, 18, …, 146 blocks from the chest, eighteen in all, 8
                // apart. With radius 9 × power they overlap only while power is above 4/9; below
                // that the beam leaves unhurt gaps between spheres.
                for (double s = 10; s < 150; s += 8) {
                    hurtSphere(chest.add(axis.scale(s)), 9 * power, 70F, 2.5, false);
                }
                sound(chest, SoundEvents.WARDEN_SONIC_BOOM, 96, 0.7F);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 48, 0.5F);
                particles(ParticleTypes.SONIC_BOOM, target, 6, 4 * power, 0);
            }

            if (age == 190) sound(ground, SoundEvents.WARDEN_DIG, 96, 0.6F);
        }
    }

    /** Borrowed land: a box carved out at the target, then a blast on the same spot. */
    public static class BorrowedLand extends Strike {
        BorrowedLand(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.BORROWED_LAND, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int carve = type.impactTick;
            Vec3 base = Layouts.endermanPos(target, dir);
            Vec3 ground = new Vec3(base.x, surfaceY(base.x, base.z), base.z);

            if (age == 6) sound(ground, SoundEvents.ENDERMAN_TELEPORT, 64, 0.5F);
            if (age == 40) sound(ground, SoundEvents.ENDERMAN_STARE, 64, 0.6F);

            if (age == carve) {
                double half = 9 * power;
                job(new TerrainJobs.Box(level, target, half, 12 * power, 6 * power));

                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(half, 12 * power, half), Entity::isAlive)) {
                    if (immune(e)) continue;
                    // Damage and lift here are flat: 20 and 1.6 for everything in the box, with no
                    // falloff and no scaling by power.
                    if (e instanceof LivingEntity liv) harm(liv, src, 20F);
                    e.push(0, 1.6, 0);
                    syncMotion(e);
                }
                sound(target, SoundEvents.ENDERMAN_SCREAM, 64, 0.5F);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32, 0.4F);
            }

            if (age == 130) sound(ground, SoundEvents.ENDERMAN_TELEPORT, 64, 0.5F);
            if (age == 150) sound(target.add(0, 120, 0), SoundEvents.ENDERMAN_TELEPORT, 96, 0.4F);

            // This blast is fixed at tick 180 while the carve follows type.impactTick. The
            // carve-then-blast order holds only while impactTick is below 180.
            if (age == 180) {
                double reach = 17 * power;
                job(new TerrainJobs.Ellipsoid(level, target, reach, reach * 0.65, false));
                hurtSphere(target, reach * 2.2, 110F, 3.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 64, 0.5F);
                sound(target, AstralSounds.HEAVY_BLAST, 64, 0.9F);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, reach * 0.4, 0);
            }
        }
    }

    /** Mega TNT: a landing thud, the main blast, then eight smaller blasts around it. */
    public static class MegaTnt extends Strike {
        MegaTnt(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.MEGA_TNT, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int boom = type.impactTick;

            if (age == 4) sound(target.add(0, 110, 0), SoundEvents.END_PORTAL_SPAWN, 40, 0.6F);

            if (age == 50) {
                sound(target, SoundEvents.ANVIL_LAND, 64, 0.4F);
                hurtSphere(target, 14 * power, 30F, 1.5, true);
            }

            // The fuse is lit.
            if (age == 53) sound(target, SoundEvents.TNT_PRIMED, 96, 0.5F);

            if (age == boom) {
                double reach = 34 * power;
                job(new TerrainJobs.Ellipsoid(level, target, reach, reach * 0.75, true));
                hurtSphere(target, reach * 2.0, 140F, 4.5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96, 0.45F);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96, 0.7F);
                sound(target, AstralSounds.HEAVY_BLAST, 96, 0.8F);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, reach * 0.5, 0);
            }

            // The ring of eight smaller blasts follows the main blast by 34 ticks, and its spots
            // follow the seed.
            int second = boom + 34;
            if (age == second) {
                for (int i = 0; i < 8; i++) {
                    Vec3 spot = Layouts.tntCluster(target, seed, i, power);
                    Vec3 ground = new Vec3(spot.x, surfaceY(spot.x, spot.z), spot.z);
                    double r = 8 * power;
                    job(new TerrainJobs.Ellipsoid(level, ground, r, r * 0.8, true));
                    hurtSphere(ground, r * 2.4, 55F, 2.0, true);
                    // Pitch steps 0.8, 0.86, 0.92, 0.98 and repeats, so neighbouring blasts sound
                    // apart.
                    sound(ground, SoundEvents.GENERIC_EXPLODE.value(), 32, 0.8F + (i % 4) * 0.06F);
                    particles(ParticleTypes.EXPLOSION_EMITTER, ground, 2, r * 0.4, 0);
                }
            }
        }
    }

    /** Ring saw: planet wind-up, then the saw cuts along the strike direction. */
    public static class RingSaw extends Strike {
        RingSaw(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.RING_SAW, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int begin = type.impactTick;
            // The cut runs from begin to end inclusive, 61 ticks.
            int end = begin + 60;
            Vec3 planet = Layouts.sawPlanet(target, dir);

            if (age == 4) sound(planet, SoundEvents.END_PORTAL_SPAWN, 64, 0.5F);
            if (age == 34) sound(planet, SoundEvents.BEACON_POWER_SELECT, 96, 0.5F);

            double reach = Layouts.sawAlong(begin, age);
            Vec3 ground = target.add(dir.scale(reach));
            // The cut point stays at the target's own height.
            Vec3 cut = new Vec3(ground.x, target.y, ground.z);

            // Lower whine before the cut starts, full pitch while cutting.
            if (age >= 54 && age < end + 20 && (age - 34) % 26 == 20) {
                sound(cut, AstralSounds.SAW_WHINE, 24, age < begin ? 0.8F : 1.0F);
            }

            if (age == begin) {
                job(new TerrainJobs.Saw(level, target, dir, 60.0,
                        3.4 * power, 24 * power, 2.0));
                sound(cut, SoundEvents.ANVIL_LAND, 64, 0.4F);
                sound(cut, SoundEvents.GENERIC_EXPLODE.value(), 48, 0.8F);
            }

            if (age >= begin && age <= end) {
                // Damage lands every second tick and particles and stone sounds every third, only
                // inside the cut window.
                if (age % 2 == 0) hurtSphere(cut, 9 * power, 34F, 1.6, false);
                if (age % 3 == 0) {
                    particles(ParticleTypes.CRIT, cut.add(0, 2, 0), 16, 2, 0.6);
                    particles(ParticleTypes.LARGE_SMOKE, cut, 6, 2, 0.05);
                    sound(cut, SoundEvents.STONE_BREAK, 32, 0.5F);
                }
            }

            if (age == end) sound(cut, SoundEvents.TRIDENT_HIT_GROUND, 64, 0.5F);
            if (age == 200) sound(planet, SoundEvents.BEACON_DEACTIVATE, 96, 0.5F);
        }
    }
}
