package com.obbevio.astral.strike;
import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Strikes {

    public static class StarColossus extends Strike {

        StarColossus(ServerLevel level, Vec3 target, Vec3 dir,
                     UUID caster, long seed, double power) {
            super(level, WeaponType.STAR_COLOSSUS, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            Vec3 xz = Layouts.colossusPos(target, dir);
            // Unlike the other figures, this one keeps target.y instead of sampling the surface.
            Vec3 feet = new Vec3(xz.x, target.y, xz.z);
            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 32f, 0.8f);
            // Every event is keyed on an exact age, so one whose tick is never reached, such as
            // impact - 26 when impact is below 26, never fires.
            if (age == impact - 26) sound(target, AstralSounds.SONIC_PASS, 32f, 0.6f);
            if (age == impact) {
                // At power 1 the crater is 34 blocks wide in radius and 21.08 deep, the surface
                // job covers 68, and damage reaches 81.6.
                double r = 34.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.62, true));
                job(new TerrainJobs.Surface(target, r * 2.0, 30));
                hurtSphere(target, r * 2.4, 220.0f, 6.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 32f, 0.5f);
                sound(target, SoundEvents.ANVIL_LAND, 128f, 0.3f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 18, r * 0.5, 0.0);
            }
            // These later events use fixed ages, independent of impact.
            if (age == 100) sound(feet, SoundEvents.IRON_GOLEM_STEP, 128f, 0.4f);
            if (age == 130) sound(feet.add(0, 100, 0), AstralSounds.BEHEMOTH_ROAR, 32f, 1.5f);
            if (age == 200) {
                hurtSphere(feet, 40.0 * power, 40.0f, 4.0, true);
                sound(feet, AstralSounds.SONIC_PASS, 32f, 0.8f);
                sound(feet, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.6f);
                particles(ParticleTypes.CLOUD, feet, 200, 14.0 * power, 0.5);
            }
        }
    }

    public static class Cinder extends Strike {
        Cinder(ServerLevel level, Vec3 target, Vec3 dir,
               UUID caster, long seed, double power) {
            super(level, WeaponType.CINDER, target, dir, caster, seed, power);
        }

        private void ignite(Vec3 c, double r, int seconds) {
            // The box is a cube, so corners reach r * sqrt(3) from c. Only living, non-immune
            // entities catch fire.
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(c, c).inflate(r), Entity::isAlive)) {
                if (!immune(e) && e instanceof LivingEntity living) {
                    living.igniteForSeconds(seconds);
                }
            }
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            // The wide fire wave comes 85 ticks after the first impact.
            int wave = impact + 85;
            Vec3 xz = Layouts.cinderPos(target, dir);
            // The figure stands on the terrain surface, re-read every tick as craters change it.
            Vec3 feet = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            Vec3 head = feet.add(0, 50, 0);
            if (age == 6) {
                sound(feet, SoundEvents.LAVA_AMBIENT, 96f, 0.5f);
                job(new TerrainJobs.Melt(feet, 9.0 * power, 20));
            }
            if (age == 40) sound(head, SoundEvents.BLAZE_AMBIENT, 96f, 0.4f);
            for (int k = 0; k < 3; k++) {
                int hit = Layouts.cinderHitTick(impact, k);
                boolean last = k == 2;
                if (age == hit - 12) sound(head, SoundEvents.BLAZE_SHOOT, 96f, 0.5f);
                if (age == hit) {
                    Vec3 z = Layouts.cinderHit(target, dir, k, power);
                    Vec3 c = new Vec3(z.x, surfaceY(z.x, z.z), z.z);
                    // The third hit is the larger one. At power 1 its damage radius is 31.2
                    // against 19.2 for the first two.
                    double r = (last ? 13 : 8) * power;
                    job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                    job(new TerrainJobs.Melt(c, r * 1.6, 16));
                    hurtSphere(c, r * 2.4, last ? 110.0f : 60.0f, 2.5, true);
                    ignite(c, r * 2.0, 8);
                    sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, last ? 0.6f : 0.85f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, c, last ? 5 : 2, r * 0.4, 0.0);
                    particles(ParticleTypes.LAVA, c, 40, r * 0.5, 0.0);
                }
            }
            if (age == wave - 20) sound(head, SoundEvents.BLAZE_AMBIENT, 96f, 0.3f);
            if (age == wave) {
                job(new TerrainJobs.Surface(target, 46.0 * power, 30));
                job(new TerrainJobs.Melt(target, 24.0 * power, 30));
                hurtSphere(target, 46.0 * power, 70.0f, 3.0, true);
                ignite(target, 46.0 * power, 12);
                sound(target, SoundEvents.FIRECHARGE_USE, 96f, 0.4f);
                sound(target, AstralSounds.BREATH_BEAM, 24f, 0.5f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.6f);
                particles(ParticleTypes.FLAME, target.add(0, 2, 0), 300, 16.0 * power, 0.3);
            }
            if (age == 215) sound(feet, SoundEvents.LAVA_AMBIENT, 96f, 0.5f);
        }
    }

    public static class QuadBrute extends Strike {
        QuadBrute(ServerLevel level, Vec3 target, Vec3 dir,
                  UUID caster, long seed, double power) {
            super(level, WeaponType.QUAD_BRUTE, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            Vec3 xz = Layouts.brutePos(target, dir);
            Vec3 feet = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age == 4 || age == 150) sound(feet, SoundEvents.END_PORTAL_SPAWN, 64f, 0.5f);
            // Footsteps sound every 9 ticks, only while walking in (ages 12..49) or out
            // (150..231).
            boolean in = age >= 12 && age < 50;
            boolean out = age >= 150 && age < 232;
            if ((in || out) && age % 9 == 0) sound(feet, SoundEvents.RAVAGER_STEP, 96f, 0.5f);
            if (age == 56) sound(feet.add(0, 40, 0), SoundEvents.RAVAGER_ROAR, 96f, 0.6f);
            if (age == impact) {
                double reach = 56.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, 10.0 * power, 6.0 * power, false));
                job(new TerrainJobs.Flatten(target, reach, 24));
                DamageSource src = source();
                // The box is 30 blocks tall; the d > reach check then makes the reach circular in
                // xz.
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(reach, 30, reach), Entity::isAlive)) {
                    double dx = e.getX() - target.x;
                    double dz = e.getZ() - target.z;
                    double d = Math.hypot(dx, dz);
                    if (immune(e) || d > reach) continue;
                    // Linear falloff: f is 1 at the centre and 0 at the rim. With reach 56 and d
                    // 28, f is 0.5, so damage is 62.5 and horizontal speed is 4.25.
                    double f = 1.0 - d / reach;
                    // Non-living entities are still pushed but not harmed.
                    if (e instanceof LivingEntity living) harm(living, src, (float) (25 + 75 * f));
                    // The 0.01 guard avoids dividing by zero for an entity at the centre; that
                    // entity gets no horizontal push, only the vertical 1.4.
                    double inv = d < 0.01 ? 0.0 : 1.0 / d;
                    e.push(dx * inv * (2.0 + 4.5 * f), 0.6 + 0.8 * f, dz * inv * (2.0 + 4.5 * f));
                    syncMotion(e);
                }
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 128f, 0.6f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.5f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 96f, 0.8f);
                particles(ParticleTypes.CLOUD, target.add(0, 3, 0), 300, 10.0 * power, 1.2);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 4, 4.0, 0.0);
            }
        }
    }

    public static class PrismKnight extends Strike {
        PrismKnight(ServerLevel level, Vec3 target, Vec3 dir,
                    UUID caster, long seed, double power) {
            super(level, WeaponType.PRISM_KNIGHT, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            Vec3 xz = Layouts.prismPos(target, dir);
            Vec3 feet = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age == 4 || age == 184) sound(feet, SoundEvents.END_PORTAL_SPAWN, 64f, 0.5f);
            boolean in = age >= 12 && age < 54;
            boolean out = age >= 184 && age < 264;
            // Chimes sound every 9 ticks while arriving (12..53) and leaving (184..263).
            if ((in || out) && age % 9 == 0) sound(feet, SoundEvents.AMETHYST_BLOCK_CHIME, 96f, 0.5f);
            if (age == impact) {
                job(new TerrainJobs.Spikes(target, seed, power));
                hurtSphere(target, 10.0 * power, 60.0f, 2.0, true);
                sound(target, SoundEvents.ANVIL_LAND, 96f, 0.5f);
                sound(target, SoundEvents.GLASS_BREAK, 96f, 0.4f);
            }
            // one spike per tick for the first 60 ticks after impact
            int k = age - impact;
            if (k >= 0 && k < 60) {
                Vec3 s = Layouts.prismSpike(target, seed, k, power);
                Vec3 c = new Vec3(s.x, surfaceY(s.x, s.z), s.z);
                DamageSource src = source();
                // Every spike tick checks its own box, so an entity under several spike boxes is
                // harmed and lifted by each of them.
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(c, c).inflate(4.0 * power, 8, 4.0 * power), Entity::isAlive)) {
                    if (immune(e)) continue;
                    if (e instanceof LivingEntity living) harm(living, src, 46.0f);
                    e.push(0, 1.1, 0);
                    syncMotion(e);
                }
                if (k % 3 == 0) {
                    // Pitch cycles through five steps, 0.80 to 1.12.
                    sound(c, AstralSounds.CRYSTAL_RISE, 16f, 0.8f + (k % 5) * 0.08f);
                }
                particles(ParticleTypes.END_ROD, c.add(0, 4, 0), 10, 1.5, 0.1);
            }
        }
    }

    public static class Blur extends Strike {
        Blur(ServerLevel level, Vec3 target, Vec3 dir,
             UUID caster, long seed, double power) {
            super(level, WeaponType.BLUR, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            for (int k = 0; k < 6; k++) {
                int at = Layouts.blurTick(impact, k);
                if (age == at - 4) sound(target, AstralSounds.COMET_PASS, 24f, 1.7f + k * 0.05f);
                if (age == at) {
                    Vec3 way = Layouts.blurDir(seed, k);
                    double half = 46.0 * power;
                    // A cut spans 2 * half; the last argument is that span divided by 8.
                    job(new TerrainJobs.Saw(level, target, way, half, 2.4 * power, 5.0 * power, 2.0 * half / 8.0));
                    DamageSource src = source();
                    for (Entity e : level.getEntities((Entity) null,
                            new AABB(target, target).inflate(half, 40, half), Entity::isAlive)) {
                        double dx = e.getX() - target.x;
                        double dz = e.getZ() - target.z;
                        // distance along the cut line and perpendicular to it
                        double along = dx * way.x + dz * way.z;
                        double off = Math.abs(-dx * way.z + dz * way.x);
                        // The hit zone is a strip 2 * half long and 7 * power wide. At power 1
                        // that is 92 by 7 blocks, inside a box that reaches 40 blocks up and down.
                        if (immune(e) || Math.abs(along) > half || off > 3.5 * power) continue;
                        if (e instanceof LivingEntity living) harm(living, src, 46.0f);
                        e.push(way.x * 1.6, 0.5, way.z * 1.6);
                        syncMotion(e);
                    }
                    sound(target, SoundEvents.LIGHTNING_BOLT_IMPACT, 64f, 1.6f);
                    particles(ParticleTypes.CLOUD, target.add(0, 1, 0), 40, half * 0.4, 0.1);
                }
            }
            // Index 6 is one past the last cut index (0..5) used in the loop.
            if (age == Layouts.blurTick(impact, 6) + 36) {
                sound(target, AstralSounds.COMET_PASS, 24f, 1.9f);
            }
        }
    }

    public static class Boulderback extends Strike {
        Boulderback(ServerLevel level, Vec3 target, Vec3 dir,
                    UUID caster, long seed, double power) {
            super(level, WeaponType.BOULDERBACK, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            if (age == impact - 24) sound(target, AstralSounds.BOMB_WHISTLE, 24f, 0.6f);
            for (int k = 0; k < 5; k++) {
                if (age != Layouts.bounceTick(impact, k)) continue;
                Vec3 xz = Layouts.bounceAt(target, dir, k, power);
                Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                boolean mid = k == 2;
                // The middle bounce, k == 2, is the largest.
                double r = (mid ? 13 : 9) * power;
                job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.6, false));
                hurtSphere(c, r * 2.2, mid ? 110.0f : 70.0f, 3.0, true);
                sound(c, SoundEvents.ANVIL_LAND, 96f, 0.4f);
                // Pitch repeats with k % 3: 0.70, 0.76, 0.82, 0.70, 0.76.
                sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.7f + (k % 3) * 0.06f);
                particles(ParticleTypes.EXPLOSION_EMITTER, c, 2, r * 0.4, 0.0);
                particles(ParticleTypes.CLOUD, c, 60, r * 0.6, 0.3);
            }
        }
    }

    public static class FrostMoth extends Strike {
        FrostMoth(ServerLevel level, Vec3 target, Vec3 dir,
                  UUID caster, long seed, double power) {
            super(level, WeaponType.FROST_MOTH, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            // The moth position is recomputed each tick from age, 28 blocks above the flight line.
            Vec3 moth = target.add(dir.scale(Layouts.mothAlong(impact, age))).add(0, 28, 0);
            if (age == 6) sound(moth, SoundEvents.PHANTOM_FLAP, 96f, 0.5f);
            // Flapping stops 100 ticks after impact.
            int snow = impact + 70 + 30;
            if (age > 6 && age < snow && age % 12 == 0) {
                sound(moth, SoundEvents.PHANTOM_FLAP, 96f, 0.6f);
            }
            for (int k = 0; k < 5; k++) {
                if (age != Layouts.mothBreathTick(impact, k)) continue;
                Vec3 xz = Layouts.mothBreath(target, dir, k, power);
                Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                double r = 15.0 * power;
                job(new TerrainJobs.Frost(c, r, 12));
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(c, c).inflate(r, 20, r), Entity::isAlive)) {
                    // Keeps only entities inside a vertical cylinder of radius r, 20 blocks up and
                    // down.
                    if (immune(e) || Math.hypot(e.getX() - c.x, e.getZ() - c.z) > r) continue;
                    if (e instanceof LivingEntity living) harm(living, src, 34.0f);
                    // Freezing and zeroed motion apply to every non-immune entity, living or not.
                    // Damage applies only to living ones.
                    e.setTicksFrozen(400);
                    e.setDeltaMovement(0, 0, 0);
                    // Pushes the zeroed velocity to clients so they see the stop at once.
                    syncMotion(e);
                }
                sound(c, AstralSounds.GLACIER_CRACKLE, 24f, 0.8f);
                sound(c, AstralSounds.GLACIER_IMPACT, 16f, 1.5f);
                particles(ParticleTypes.SNOWFLAKE, c.add(0, 6, 0), 160, r * 0.5, 0.15);
            }
        }
    }

    public static class Chorus extends Strike {
        Chorus(ServerLevel level, Vec3 target, Vec3 dir,
               UUID caster, long seed, double power) {
            super(level, WeaponType.CHORUS, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            int done = impact + 30;
            if (age == 10 || age == 25 || age == 40 || age == 55 || age == 70) {
                // Pitch rises with age, from 1.26 at age 10 to 1.62 at age 70.
                sound(target, SoundEvents.SLIME_SQUISH, 96f, 1.2f + age * 0.006f);
            }
            if (age == impact - 12) sound(target, AstralSounds.ALIEN_CHIRP, 32f, 1.4f);
            if (age == impact) {
                double r = 13.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.7, false));
                // No knockback for this blast.
                hurtSphere(target, 34.0 * power, 70.0f, 0.0, true);
                sound(target, AstralSounds.CHORUS_SCREAM, 32f, 1.0f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 96f, 1.2f);
                sound(target, SoundEvents.GLASS_BREAK, 96f, 0.5f);
            }
            // lingering damage pulses every 5 ticks until done
            if (age > impact && age < done && age % 5 == 0) {
                DamageSource src = source();
                double r = 26.0 * power;
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r, 20, r), Entity::isAlive)) {
                    if (immune(e) || Math.hypot(e.getX() - target.x, e.getZ() - target.z) > r) continue;
                    if (e instanceof LivingEntity living) harm(living, src, 12.0f);
                }
                particles(ParticleTypes.SONIC_BOOM, target.add(0, 3, 0), 3, r * 0.3, 0.0);
            }
            if (age == done + 10) sound(target, SoundEvents.SLIME_SQUISH, 96f, 0.8f);
        }
    }

    public static class MachineBloom extends Strike {
        MachineBloom(ServerLevel level, Vec3 target, Vec3 dir,
                     UUID caster, long seed, double power) {
            super(level, WeaponType.MACHINE_BLOOM, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            int fire = impact + 170;
            if (age == impact - 22) sound(target, AstralSounds.COMET_PASS, 24f, 1.2f);
            if (age == impact) {
                job(new TerrainJobs.Ellipsoid(level, target, 4.0 * power, 3.0 * power, false));
                hurtSphere(target, 12.0 * power, 40.0f, 2.0, true);
                sound(target, SoundEvents.ANVIL_LAND, 96f, 0.6f);
                sound(target, SoundEvents.BEACON_ACTIVATE, 96f, 0.7f);
            }
            if (age == impact + 10) {
                // The terrain job starts 10 ticks after impact and lasts 130, ending 30 ticks
                // before fire.
                job(new TerrainJobs.Assimilate(target, 40.0 * power, 130));
                sound(target, AstralSounds.TRACTOR_BEAM, 24f, 0.6f);
            }
            // Uses absolute age, so pulse timing relative to impact depends on impact modulo 24.
            if (age > impact + 10 && age < fire && age % 24 == 0) {
                // Pitch climbs with time since impact, for example 1.1 at 150 ticks after.
                sound(target, SoundEvents.BEACON_AMBIENT, 96f, 0.6f + (age - impact) / 300.0f);
            }
            if (age == fire - 30) sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 96f, 0.6f);
            if (age == fire) {
                double r = 40.0 * power;
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r, 40, r), Entity::isAlive)) {
                    // The box is only a coarse query; the hypot check trims it to a vertical
                    // cylinder of radius r.
                    if (immune(e) || Math.hypot(e.getX() - target.x, e.getZ() - target.z) > r) continue;
                    if (e instanceof LivingEntity living) harm(living, src, 90.0f);
                    e.push(0, 0.9, 0);
                    syncMotion(e);
                }
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 128f, 1.3f);
                sound(target, AstralSounds.RAY_ZAP, 32f, 0.5f);
                sound(target, SoundEvents.BEACON_DEACTIVATE, 96f, 0.6f);
                particles(ParticleTypes.ELECTRIC_SPARK, target.add(0, 4, 0), 400, r * 0.5, 0.4);
            }
        }
    }

}
