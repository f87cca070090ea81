package com.obbevio.astral.strike;
import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Weapon strikes, each scheduling its effects by tick. */
public final class Strikes {

    /** A root cage that pulls entities towards its centre, then crushes them. */
    public static class Thornroot extends Strike {

        Thornroot(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.THORNROOT, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            // The pull lasts 50 ticks, from t to t + 49, and the crush lands on t + 50.
            int strike = t + 50;
            double r = 13 * power;

            if (age == t - 30) sound(target, SoundEvents.WARDEN_DIG, 96, 0.6f);

            if (age == t) {
                job(new TerrainJobs.RootCage(target, seed, power));
                sound(target, SoundEvents.WARDEN_EMERGE, 96, 0.8f);
            }

            if (age >= t && age < strike) {
                // The cage pulls everything towards its axis as it closes.
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r, 17 * power, r), Entity::isAlive)) {
                    double dx = target.x - e.getX();
                    double dz = target.z - e.getZ();
                    // The box is square, so this circle test limits the pull to radius r around
                    // the axis.
                    if (immune(e) || dx * dx + dz * dz > r * r) continue;
                    // Each tick the pull is 0.12 of the horizontal offset, so an entity 10 blocks
                    // out moves 1.2 blocks per tick. Upward motion is clamped to 0 so nothing
                    // rises out of the cage, while falling is left alone.
                    e.setDeltaMovement(dx * 0.12, Math.min(0, e.getDeltaMovement().y), dz * 0.12);
                    syncMotion(e);
                }
                if (age % 6 == 0) sound(target, SoundEvents.WOOD_HIT, 96, 0.5f);
            }

            if (age == strike) {
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r, 17 * power, r), Entity::isAlive)) {
                    // This is the same circle as the pull, so only entities still inside the cage
                    // are crushed.
                    if (!immune(e) && Math.hypot(e.getX() - target.x, e.getZ() - target.z) <= r
                            && e instanceof LivingEntity living) {
                        harm(living, src, 120);
                    }
                }
                sound(target, SoundEvents.WOOD_FALL, 128, 0.4f);
                sound(target, SoundEvents.RAVAGER_ROAR, 96, 0.5f);
                particles(ParticleTypes.HAPPY_VILLAGER, target.add(0, 6, 0), 200, r * 0.6, 0);
            }
        }
    }

    /** A meteor impact followed by a smaller aftershock. */
    public static class MeteorPunch extends Strike {

        MeteorPunch(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.METEOR_PUNCH, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;

            if (age == t - 28) sound(target, AstralSounds.SONIC_PASS, 32, 1.0f);

            if (age == t) {
                double r = 28 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.58, true));
                // At power 1 the crater is 28 by 16.24, and the damage sphere reaches 67.2.
                hurtSphere(target, r * 2.4, 200, 6, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.45f);
                sound(target, AstralSounds.HEAVY_BLAST, 32, 0.7f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 128, 0.7f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.5, 0);
            }

            // This fires at absolute tick 150, not at an offset from impactTick.
            if (age == 150) {
                hurtSphere(target, 20 * power, 20, 3, true);
                sound(target, AstralSounds.SONIC_PASS, 32, 1.3f);
                particles(ParticleTypes.CLOUD, target, 120, 8 * power, 0.6);
            }
        }
    }

    /** Drills a shaft down through the world, then bursts out again nearby. */
    public static class WorldPiercer extends Strike {

        WorldPiercer(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.WORLD_PIERCER, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            int exitT = t + 56;
            // For a target at y 64 with min Y -64, depth is 144.
            double depth = target.y - level.getMinY() + 16;

            // Its scream is heard high above before it lands.
            if (age == t - 15) sound(target.add(0, 90, 0), AstralSounds.SONIC_PASS, 32, 1.2f);

            if (age == t) {
                job(new TerrainJobs.Ellipsoid(level, target, 12 * power, 7 * power, true));
                // This starts 8 above the target and runs depth + 8 down, which ends 16 blocks
                // below the world's min Y.
                job(new TerrainJobs.Tunnel(target.add(0, 8, 0), new Vec3(0, -1, 0), depth + 8, 5.5 * power, 18, true));
                hurtSphere(target, 26 * power, 150, 4.5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 128, 0.8f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, 5, 0);
            }

            if (age == exitT - 10) {
                Vec3 xz = Layouts.pierceExit(target, dir, power);
                // This starts 6 below min Y and runs depth + 30 up, ending 40 above target.y. For
                // target y 64 and min Y -64 it goes from -70 to 104. It is queued 10 ticks before
                // the exit blast.
                job(new TerrainJobs.Tunnel(new Vec3(xz.x, level.getMinY() - 6, xz.z),
                        new Vec3(0, 1, 0), depth + 30, 5.5 * power, 18, true));
            }

            if (age == exitT) {
                Vec3 xz = Layouts.pierceExit(target, dir, power);
                // The exit keeps the target's height, not the surface height at the exit column.
                Vec3 exit = new Vec3(xz.x, target.y, xz.z);
                job(new TerrainJobs.Ellipsoid(level, exit, 10 * power, 6 * power, true));
                hurtSphere(exit, 24 * power, 110, 5, true);
                sound(exit, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.6f);
                sound(exit, AstralSounds.SONIC_PASS, 32, 1.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, exit, 5, 5, 0);
            }

            // This fires at absolute tick 180, not at an offset from impactTick.
            if (age == 180) {
                sound(target.add(0, 60, 0), AstralSounds.SONIC_PASS, 32, 1.1f);
            }
        }
    }

    /** Three clashes in the air, then a slam on the ground. */
    public static class Clash extends Strike {

        Clash(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.CLASH, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            int blast = Layouts.clashSlamTick(t);

            Vec3 above = target.add(0, 50, 0);

            if (age == t - 30) sound(above, AstralSounds.SONIC_PASS, 32, 1.0f);

            for (int k = 0; k < 3; k++) {
                if (age != Layouts.clashTick(t, k)) continue;
                // Each clash hurts within 70 * power of a point 50 above the target. The thunder
                // pitch rises by 0.1 per clash, from 1.2 to 1.4.
                hurtSphere(above, 70 * power, 16, 2.5, true);
                sound(above, SoundEvents.LIGHTNING_BOLT_THUNDER, 128, 1.2f + k * 0.1f);
                sound(above, SoundEvents.WARDEN_SONIC_BOOM, 128, 1.0f);
                sound(above, SoundEvents.ANVIL_LAND, 128, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, above, 3, 3, 0);
            }

            if (age == blast) {
                double r = 18 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.62, true));
                hurtSphere(target, r * 2.4, 140, 4.5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.5f);
                sound(target, AstralSounds.HEAVY_BLAST, 32, 0.8f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 8, r * 0.4, 0);
            }

            if (age == t + 125) {
                hurtSphere(target, 20 * power, 20, 3, true);
                sound(target, AstralSounds.SONIC_PASS, 32, 1.3f);
            }

            if (age == t + 142) {
                sound(above.add(0, 40, 0), SoundEvents.LIGHTNING_BOLT_THUNDER, 128, 1.5f);
                sound(above.add(0, 40, 0), SoundEvents.WARDEN_SONIC_BOOM, 128, 1.1f);
            }
        }
    }

    /** Records caught entities, rewinds them and the terrain, then detonates. */
    public static class TimeBomb extends Strike {

        private TerrainJobs.Snapshot before;
        private final List<Entity> caught = new ArrayList<>();
        private final List<List<Vec3>> paths = new ArrayList<>();
        private final List<Float> health = new ArrayList<>();

        TimeBomb(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.TIME_BOMB, target, dir, caster, seed, power);
        }

        private void blast(double r, float damage, double knock) {
            job(new TerrainJobs.Ellipsoid(level, target, r * 0.8, r * 0.5, true));
            hurtSphere(target, r * 1.3, damage, knock, true);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.5f);
            sound(target, AstralSounds.HEAVY_BLAST, 32, 0.7f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.4, 0);
        }

        private void still(Entity e) {
            e.setDeltaMovement(Vec3.ZERO);
            e.fallDistance = 0;
            syncMotion(e);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            int rewindT = t + 50;
            int backT = t + 90;
            int boomT = t + 110;
            double r = 30 * power;

            if (age == t - 22) sound(target, AstralSounds.COMET_PASS, 24, 1.3f);

            if (age == t) {
                // The snapshot is taken on the impact tick before blast() queues its crater. It
                // uses the same r * 0.8 by r * 0.5 size as that crater.
                before = new TerrainJobs.Snapshot(level, target, r * 0.8, r * 0.5);
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r * 1.3), Entity::isAlive)) {
                    if (immune(e)) continue;
                    // caught, paths and health are parallel lists filled together here. They must
                    // stay the same length, because later steps index all three by i.
                    caught.add(e);
                    paths.add(new ArrayList<>());
                    // Non-living entities get a placeholder of 0. It is only read back for
                    // LivingEntity.
                    health.add(e instanceof LivingEntity living ? living.getHealth() : 0f);
                }
                blast(r, 30, 3);
            }

            // Record each caught entity's path until the rewind.
            if (age >= t && age <= rewindT) {
                // This runs after the capture on the impact tick, so every path starts with the
                // position at age t. Recording runs through rewindT inclusive, giving 51 points.
                for (int i = 0; i < caught.size(); i++) paths.get(i).add(caught.get(i).position());
            }

            if (age == rewindT) {
                sound(target, AstralSounds.REWIND, 32, 1.0f);
                // The terrain restore is given 38 ticks, two fewer than the 40-tick entity rewind
                // that ends at backT.
                if (before != null) job(before.restore(backT - rewindT - 2));
            }

            if (age > rewindT && age < boomT) {
                // f falls from 1 to 0 over the 40 ticks between rewindT and backT and is then held
                // at 0 until boomT. Each entity walks its recorded path backwards and stays pinned
                // at its first position. With 51 recorded points, age rewindT + 20 gives f = 0.5
                // and index round(0.5 * 50) = 25.
                double f = Math.max(0, 1 - (age - rewindT) / (double) (backT - rewindT));
                for (int i = 0; i < caught.size(); i++) {
                    Entity e = caught.get(i);
                    List<Vec3> path = paths.get(i);
                    if (!e.isAlive() || path.isEmpty()) continue;
                    Vec3 p = path.get((int) Math.round(f * (path.size() - 1)));
                    e.teleportTo(p.x, p.y, p.z);
                    // Clearing motion and fall distance keeps the teleport-driven rewind from
                    // building up momentum or fall damage.
                    still(e);
                    // Health is put back only once, on the tick the rewind reaches the start of
                    // the path.
                    if (age == backT && e instanceof LivingEntity living) {
                        living.setHealth(health.get(i));
                    }
                }
                // This window runs from backT up to boomT - 1, so the clock ticks at backT, +6,
                // +12 and +18.
                if (age >= backT && (age - backT) % 6 == 0) {
                    sound(target, AstralSounds.CLOCK_TICK, 24, 1.0f);
                }
            }

            if (age == boomT) {
                blast(r, 200, 5);
                Fallout.start(this, target);
            }
        }
    }

    /** Lands beside the target, then fires four plasma shots around it. */
    public static class Jaeger extends Strike {

        Jaeger(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.JAEGER, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            Vec3 feet = Layouts.jaegerPos(target, dir);
            // Only the horizontal part of jaegerPos is kept; the height is the target's.
            feet = new Vec3(feet.x, target.y, feet.z);
            Vec3 eye = feet.add(0, 60 * power, 0);

            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 32, 1.1f);
            if (age == t - 26) sound(feet, AstralSounds.SONIC_PASS, 32, 0.7f);

            if (age == t) {
                job(new TerrainJobs.Ellipsoid(level, feet, 12 * power, 5 * power, false));
                hurtSphere(feet, 26 * power, 80, 4, true);
                sound(feet, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.5f);
                sound(feet, AstralSounds.HEAVY_BLAST, 32, 0.7f);
                sound(feet, SoundEvents.ANVIL_LAND, 128, 0.3f);
                particles(ParticleTypes.EXPLOSION_EMITTER, feet, 8, 6 * power, 0);
            }

            if (age == t + 24) {
                sound(feet, SoundEvents.IRON_GOLEM_STEP, 128, 0.4f);
                sound(eye, SoundEvents.PISTON_EXTEND, 128, 0.4f);
            }
            if (age == t + 64) {
                sound(eye, SoundEvents.PISTON_EXTEND, 128, 0.5f);
                sound(eye, SoundEvents.RESPAWN_ANCHOR_CHARGE, 128, 0.5f);
            }

            for (int i = 0; i < 4; i++) {
                int shotT = Layouts.jaegerShotTick(t, i);
                boolean finale = i == 3;
                if (age == shotT) {
                    sound(eye, AstralSounds.PLASMA_SHOT, 32, finale ? 0.8f : 1.0f);
                }
                // The impact lands 6 ticks after the shot sound.
                if (age == shotT + 6) {
                    Vec3 hit = Layouts.jaegerShot(target, seed, i, power);
                    // Each shot's height is snapped to the surface at its column, so the crater
                    // sits on the ground.
                    hit = new Vec3(hit.x, surfaceY(hit.x, hit.z), hit.z);
                    double r = (finale ? 17 : 10) * power;
                    job(new TerrainJobs.Ellipsoid(level, hit, r, r * 0.7, true));
                    hurtSphere(hit, r * 2.2, finale ? 180 : 90, 4, true);
                    sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 128, finale ? 0.5f : 0.8f);
                    if (finale) sound(hit, AstralSounds.HEAVY_BLAST, 32, 0.6f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, hit, finale ? 10 : 4, r * 0.5, 0);
                }
            }

            if (age == t + 190) {
                hurtSphere(feet, 30 * power, 30, 4, true);
                sound(feet, AstralSounds.SONIC_PASS, 32, 0.8f);
                sound(feet, SoundEvents.GENERIC_EXPLODE.value(), 96, 0.6f);
                particles(ParticleTypes.CLOUD, feet, 200, 12 * power, 0.5);
            }
        }
    }

    /** A charge whose shockwave cuts a thin layer of ground outwards from the target. */
    public static class SeismicCharge extends Strike {

        SeismicCharge(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.SEISMIC_CHARGE, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            int drop = t + 16;

            if (age == t - 22) sound(target, AstralSounds.COMET_PASS, 24, 1.4f);

            if (age == t) sound(target, AstralSounds.SEISMIC_CHARGE, 48, 1.0f);

            if (age == drop) {
                int y = (int) Math.floor(target.y);
                // The cut slab spans one block below to one block above the floored target height.
                job(new TerrainJobs.Slab(level, target, 64 * power, y - 1, y + 1, 14));
            }

            // The shockwave runs for 15 ticks, drop through drop + 14 inclusive.
            if (age >= drop && age <= drop + 14) {
                double front = Layouts.seismicFront(t, age, power);
                // Only entities in the ring between the previous tick's front and the current one
                // are hit. This ties each hit to the moment the expanding front passes.
                double before = Layouts.seismicFront(t, age - 1, power);
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(front + 2, 6, front + 2), Entity::isAlive)) {
                    if (immune(e)) continue;
                    double d = Math.hypot(e.getX() - target.x, e.getZ() - target.z);
                    if (d > front || d < before) continue;
                    // Only entities whose body overlaps a band from 1.5 below to 2.5 above the
                    // target height are caught.
                    if (e.getY() > target.y + 2.5 || e.getY() + e.getBbHeight() < target.y - 1.5) continue;
                    if (e instanceof LivingEntity living) harm(living, src, 140);
                    e.push(0, 0.5, 0);
                    syncMotion(e);
                }
            }
        }
    }

    /** A glitch field that damages and scrambles living entities, then ends with a final hit. */
    public static class BlueScreen extends Strike {

        BlueScreen(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.BLUE_SCREEN, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            int end = t + 130;
            double r = 34 * power;

            if (age == 0) sound(target, AstralSounds.ARAZ_GLITCH, 24, 1.3f);

            if (age == t) job(new TerrainJobs.Glitch(target, r, 130, seed));

            if (age >= t && age < end) {
                if ((age - t) % 26 == 0) {
                    // The pitch cycles 0.8, 1.0, 1.2 every 26 ticks, giving 0.8, 1.0, 1.2, 0.8,
                    // 1.0 across the 130-tick field.
                    sound(target, AstralSounds.ARAZ_GLITCH, 24, 0.8f + ((age - t) / 26) % 3 * 0.2f);
                }
                // This cadence uses absolute age, while the sound above counts from t.
                if (age % 8 == 0) {
                    // Seeding with seed + age makes the scramble repeat for the same seed and
                    // tick. One Random is shared by all entities in iteration order.
                    Random rnd = new Random(seed + age);
                    DamageSource src = source();
                    for (Entity e : level.getEntities((Entity) null,
                            new AABB(target, target).inflate(r, 40, r), Entity::isAlive)) {
                        if (immune(e) || Math.hypot(e.getX() - target.x, e.getZ() - target.z) > r
                                || !(e instanceof LivingEntity living)) continue;
                        harm(living, src, 8);
                        // Each jump is up to 3 blocks either way horizontally and 0 to 2 blocks
                        // up.
                        e.teleportTo(e.getX() + (rnd.nextDouble() - 0.5) * 6,
                                e.getY() + rnd.nextInt(3),
                                e.getZ() + (rnd.nextDouble() - 0.5) * 6);
                    }
                }
            }

            if (age == end) {
                sound(target, AstralSounds.ERROR_BEEP, 32, 1.0f);
                hurtSphere(target, r, 90, 0, false);
            }
        }
    }

    /** Charges up nearby, then detonates, leaving poison and fallout. */
    public static class Fission extends Strike {

        Fission(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.FISSION, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            int bloom = t + 90;
            // The hit lands 10 ticks after the bloom sound.
            int hit = t + 90 + 10;

            Vec3 feet = Layouts.fissionPos(target, dir);
            // The core hangs 40 * power above the target's height, over the fissionPos column.
            Vec3 core = new Vec3(feet.x, target.y + 40 * power, feet.z);

            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 32, 1.2f);
            if (age == t - 20) sound(core, AstralSounds.SONIC_PASS, 32, 0.9f);

            // The charge-up hum rises in pitch until the shot.
            if (age == t + 30) {
                sound(core, SoundEvents.RESPAWN_ANCHOR_CHARGE, 128, 0.5f);
                sound(core, SoundEvents.BEACON_ACTIVATE, 128, 0.6f);
            }
            if (age > t + 30 && age < bloom && age % 20 == 0) {
                // The pitch climbs with time since t. At t + 40 it is about 0.93, and at t + 80
                // about 1.27. The checks use absolute age % 20, inside the open interval from t +
                // 30 to bloom.
                sound(core, SoundEvents.BEACON_AMBIENT, 128, 0.6f + (age - t) / 120f);
            }

            if (age == bloom) sound(core, AstralSounds.PLASMA_SHOT, 32, 0.6f);

            if (age == hit) {
                double r = 30 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.66, true));
                job(new TerrainJobs.Surface(target, r * 2.0, 30));
                // Damage reaches 2.5r, and the poison below reaches further, out to 3r.
                hurtSphere(target, r * 2.5, 260, 6, true);
                // Survivors nearby are poisoned.
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r * 3.0), Entity::isAlive)) {
                    if (immune(e) || !(e instanceof LivingEntity living)) continue;
                    // 300 ticks at amplifier 1, which is Poison II.
                    living.addEffect(new MobEffectInstance(MobEffects.POISON, 300, 1));
                }
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 32, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 20, r * 0.5, 0);
                Fallout.start(this, target);
            }

            if (age == t + 165) {
                sound(core, AstralSounds.SONIC_PASS, 32, 0.9f);
            }
        }
    }
}
