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

/*
 * Nested strike types whose tick logic schedules terrain jobs, area damage,
 * fire, sound and particle effects over time.
 */
public final class Strikes {

    // ---------------------------------------------------------------- BREAKER
    public static class WorldBreaker extends Strike {
        WorldBreaker(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.WORLD_BREAKER, target, dir, caster, seed, power);
        }

        /**
         * WorldBreaker timeline: sounds play from a point 140 blocks above the target, eight
         * staggered hits land along the schedule given by Layouts, and the main blow lands 50
         * ticks after the type's impact tick. Every event is keyed on an exact age, so an age that
         * is never reached means that event never fires.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            Vec3 sky = target.add(0, 140, 0);
            if (age == 4) sound(sky, SoundEvents.END_PORTAL_SPAWN, 64f, 0.5f);
            if (age == 40) sound(sky, SoundEvents.LIGHTNING_BOLT_THUNDER, 96f, 0.4f);
            // The ages strictly between 40 and 90 that divide by 11 are 44, 55, 66, 77 and 88,
            // which gives five break sounds.
            if (age > 40 && age < 90 && age % 11 == 0) sound(sky, SoundEvents.DEEPSLATE_BREAK, 96f, 0.4f);
            if (age == 90) {
                sound(sky, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.4f);
                sound(sky, AstralSounds.HEAVY_BLAST, 24f, 0.6f);
            }
            for (int k = 0; k < 8; k++) {
                // All eight k are tested on every tick. Each hit fires only on the tick whose age
                // equals its scheduled tick, and hits that share a tick all fire together.
                if (age == Layouts.breakHitTick(impact, k)) {
                    Vec3 xz = Layouts.breakHit(target, dir, k, power);
                    // The layout supplies only x and z, so the centre is dropped onto the terrain
                    // surface at that column.
                    Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                    double r = 11 * power;
                    job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                    hurtSphere(c, r * 2.4, 75f, 2.5, true);
                    // k % 4 cycles the pitch through 0.6, 0.66, 0.72 and 0.78.
                    sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.6f + (k % 4) * 0.06f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, c, 3, r * 0.4, 0);
                }
            }
            if (age == impact + 50) {
                double r = 24 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.8, true));
                job(new TerrainJobs.Melt(target, 40 * power, 30));
                hurtSphere(target, r * 2.4, 170f, 4.5, true);
                // The ignite query is an axis-aligned box, not a sphere. Its half-side is 2r (48
                // at power 1), while the damage sphere radius is 2.4r (57.6), so corner entities
                // can burn outside the damage sphere.
                for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(r * 2.0), Entity::isAlive)) {
                    if (!immune(e) && e instanceof LivingEntity living) living.igniteForSeconds(12);
                }
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.45f);
                sound(target, AstralSounds.HEAVY_BLAST, 24f, 0.7f);
                sound(target, SoundEvents.LAVA_AMBIENT, 96f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 12, r * 0.4, 0);
                particles(ParticleTypes.LAVA, target, 120, r * 0.5, 0);
            }
        }
    }

    // ----------------------------------------------------------------- COMET
    public static class Comet extends Strike {
        Comet(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.COMET, target, dir, caster, seed, power);
        }

        /**
         * Keeps x and z and replaces y with the surface height there.
         */
        private Vec3 onGround(Vec3 xz) {
            return new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
        }

        /**
         * Comet timeline: at the impact tick a tunnel opens at a point behind the target. A
         * damaging trail then follows cometPos until impact + 30, when the far end takes the frost
         * impact.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            int stop = impact + 30;
            // This position is computed every tick but only used inside the trail window.
            Vec3 at = Layouts.cometPos(target, dir, impact, age);
            if (age == impact - 24) sound(target, AstralSounds.COMET_PASS, 24f, 1.0f);
            if (age == impact) {
                // Start and end sit at -40 and +40 multiples of dir from the target, so they are
                // symmetric about it.
                Vec3 start = onGround(target.add(dir.scale(-40)));
                job(new TerrainJobs.Tunnel(start.add(0, 1.5 * power, 0), dir, 80, 5.5 * power, 3));
                hurtSphere(start, 16 * power, 60f, 2.5, true);
                sound(start, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.7f);
                particles(ParticleTypes.EXPLOSION_EMITTER, start, 3, 3, 0);
            }
            // Even ages from impact + 2 to impact + 30 give 15 trail pulses. The crackle sound
            // only plays on the pulses whose age also divides by 6.
            if (age > impact && age <= stop && age % 2 == 0) {
                hurtSphere(at, 9 * power, 40f, 2.0, false);
                particles(ParticleTypes.SNOWFLAKE, at.add(0, 3, 0), 30, 4.0 * power, 0.2);
                particles(ParticleTypes.CLOUD, at.add(0, 2, 0), 8, 3.0 * power, 0.1);
                if (age % 6 == 0) sound(at, AstralSounds.GLACIER_CRACKLE, 16f, 0.8f);
            }
            if (age == stop) {
                Vec3 end = onGround(target.add(dir.scale(40)));
                double r = 13 * power;
                job(new TerrainJobs.Ellipsoid(level, end, r, r * 0.7, false));
                job(new TerrainJobs.Frost(end, 34 * power, 40));
                hurtSphere(end, r * 2.4, 110f, 3.5, true);
                sound(end, AstralSounds.GLACIER_IMPACT, 24f, 1.0f);
                sound(end, SoundEvents.GLASS_BREAK, 96f, 0.5f);
                sound(end, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.6f);
                particles(ParticleTypes.EXPLOSION_EMITTER, end, 5, r * 0.4, 0);
                particles(ParticleTypes.SNOWFLAKE, end, 200, r, 0.3);
            }
        }
    }

    // ---------------------------------------------------------------- ORRERY
    public static class Orrery extends Strike {
        Orrery(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.ORRERY, target, dir, caster, seed, power);
        }

        /**
         * Sets living, non-immune entities on fire inside a box of half-side r around c.
         * Non-living entities are skipped.
         */
        private void ignite(Vec3 c, double r, int seconds) {
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(c, c).inflate(r), Entity::isAlive)) {
                if (!immune(e) && e instanceof LivingEntity living) living.igniteForSeconds(seconds);
            }
        }

        /**
         * Orrery timeline: chimes and warnings play from a hub 330 blocks above the target. Eight
         * bodies then hit on their own ticks, ten shard impacts follow on the shard schedule, and
         * a sun blow comes after a burning build-up.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            Vec3 hub = target.add(0, 330, 0);
            if (age == 4) sound(hub, SoundEvents.END_PORTAL_SPAWN, 64f, 0.7f);
            if (age == 12) sound(hub, AstralSounds.COSMIC_DRONE, 24f, 1.3f);
            for (int k = 0; k < 8; k++) {
                if (age == Layouts.orreryArriveTick(k)) {
                    // The pitch falls by 0.12 per body, from 1.6 at k = 0 to 0.76 at k = 7.
                    sound(hub, SoundEvents.AMETHYST_BLOCK_CHIME, 64f, 1.6f - k * 0.12f);
                }
                int hit = Layouts.orreryHitTick(impact, k);
                // The warning plays 72 ticks before each body's hit, with pitch rising from 0.6 to
                // 1.3 across k.
                if (age == hit - 72) sound(hub, SoundEvents.FIRECHARGE_USE, 96f, 0.6f + k * 0.1f);
                if (age == hit) {
                    Vec3 xz = Layouts.orreryHit(target, seed, k, impact, power);
                    Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                    // Cases 0 to 5 each have their own effect. The default branch serves both k =
                    // 6 and k = 7, which are told apart only by pitch.
                    switch (k) {
                        case 0 -> {
                            double r = 15 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                            hurtSphere(c, r * 2.4, 80f, 3.0, true);
                            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.9f);
                            particles(ParticleTypes.EXPLOSION_EMITTER, c, 2, r * 0.4, 0);
                        }
                        case 1 -> {
                            double r = 19 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                            job(new TerrainJobs.Melt(c, 34 * power, 24));
                            hurtSphere(c, r * 2.6, 95f, 3.0, true);
                            ignite(c, 34 * power, 10);
                            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.75f);
                            sound(c, SoundEvents.LAVA_AMBIENT, 64f, 0.6f);
                            particles(ParticleTypes.LAVA, c, 60, r * 0.6, 0);
                        }
                        case 2 -> {
                            double r = 20 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.75, true));
                            job(new TerrainJobs.Flatten(c, 50 * power, 20));
                            hurtSphere(c, r * 2.6, 110f, 4.0, true);
                            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.7f);
                            sound(c, SoundEvents.GENERIC_SPLASH, 64f, 0.5f);
                            particles(ParticleTypes.SPLASH, c, 200, r, 0.4);
                        }
                        case 3 -> {
                            double r = 17 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, false));
                            job(new PlanetStrikes.Redden(c, 42 * power, 24));
                            hurtSphere(c, r * 2.4, 95f, 3.5, true);
                            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.8f);
                            particles(ParticleTypes.EXPLOSION_EMITTER, c, 2, r * 0.4, 0);
                        }
                        case 4 -> {
                            double r = 22 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.6, false));
                            job(new TerrainJobs.Flatten(c, 80 * power, 24));
                            // This radius is set directly rather than from r: 90 at power 1,
                            // against r = 22.
                            hurtSphere(c, 90 * power, 90f, 9, true);
                            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 96f, 1.2f);
                            sound(c, SoundEvents.ENDER_DRAGON_FLAP, 96f, 0.4f);
                            particles(ParticleTypes.CLOUD, c, 240, r * 0.5, 0.5);
                        }
                        case 5 -> {
                            double r = 21 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.75, true));
                            job(new PlanetStrikes.RingCut(c, 34 * power, 4 * power, 5, 20));
                            hurtSphere(c, r * 2.6, 105f, 4.0, true);
                            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.65f);
                            sound(c, SoundEvents.GLASS_BREAK, 64f, 0.6f);
                            particles(ParticleTypes.EXPLOSION_EMITTER, c, 3, r * 0.4, 0);
                        }
                        default -> {
                            double r = 17 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.7, false));
                            job(new TerrainJobs.Frost(c, 48 * power, 24));
                            hurtSphere(c, r * 3.0, 95f, 3.5, true);
                            sound(c, AstralSounds.GLACIER_IMPACT, 24f, k == 6 ? 1.3f : 1.1f);
                            sound(c, SoundEvents.GLASS_BREAK, 64f, 0.6f);
                            particles(ParticleTypes.SNOWFLAKE, c, 140, r, 0.1);
                        }
                    }
                }
            }
            // Warnings, ambient fire and burn pulses are all timed backwards from the sun tick.
            int sun = Layouts.orrerySunTick(impact);
            if (age == sun - 240) sound(hub, SoundEvents.BLAZE_SHOOT, 96f, 0.4f);
            if (age == sun - 120) sound(target, AstralSounds.COSMIC_DRONE, 32f, 0.5f);
            // The open interval holds 239 ages, so the fire sound plays 11 or 12 times depending
            // on how sun aligns with 20.
            if (age > sun - 240 && age < sun && age % 20 == 0) {
                sound(target, SoundEvents.FIRE_AMBIENT, 64f, 0.5f);
            }
            // The window is 60 ticks long and 60 is a multiple of 6, so there are always exactly
            // 10 burn pulses.
            if (age >= sun - 60 && age < sun && age % 6 == 0) {
                hurtSphere(target, 50 * power, 5f, 0, false);
                ignite(target, 44 * power, 4);
                particles(ParticleTypes.FLAME, target.add(0, 6, 0), 60, 30 * power, 0.1);
            }
            if (age == sun) {
                // At power 1: crater radius 56 and depth 40.32, damage radius 156.8, ignite
                // half-side 128.8.
                double r = 56 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.72, true));
                job(new TerrainJobs.Surface(target, r * 2.4, 36));
                job(new TerrainJobs.Melt(target, r * 1.4, 40));
                hurtSphere(target, r * 2.8, 400f, 8.0, true);
                ignite(target, r * 2.3, 14);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.4f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.6f);
                sound(target, AstralSounds.HEAVY_BLAST, 32f, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 128f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 26, r * 0.5, 0);
                particles(ParticleTypes.LAVA, target, 160, r * 0.5, 0);
            }
            // Ten shard impacts around the target.
            for (int i = 0; i < 10; i++) {
                if (age != Layouts.orreryShardTick(impact, i)) continue;
                Vec3 xz = Layouts.orreryShard(target, seed, i, power);
                Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                // % binds before *, so radii cycle through 8, 10 and 12 times power for i % 3 = 0,
                // 1, 2.
                double r = (8 + i % 3 * 2) * power;
                job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                job(new TerrainJobs.Melt(c, r * 1.8, 20));
                hurtSphere(c, r * 2.5, 120f, 3.0, true);
                ignite(c, r * 2.2, 8);
                sound(c, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.6f + (i % 3) * 0.1f);
                // The extra blast sound plays only for shards 0, 3, 6 and 9.
                if (i % 3 == 0) sound(c, AstralSounds.HEAVY_BLAST, 32f, 0.8f);
                particles(ParticleTypes.EXPLOSION_EMITTER, c, 3, r * 0.4, 0);
                particles(ParticleTypes.LAVA, c, 40, r * 0.5, 0);
            }
        }
    }

    // --------------------------------------------------------------- ECLIPSE
    public static class Eclipse extends Strike {
        Eclipse(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.ECLIPSE, target, dir, caster, seed, power);
        }

        /**
         * Eclipse timeline: a burning ring spreads from the target for 100 ticks, starting at the
         * impact tick.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            int done = impact + 100;
            if (age == 20) sound(target, AstralSounds.COSMIC_DRONE, 24f, 0.7f);
            if (age == impact - 44) sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 64f, 0.5f);
            if (age == impact) {
                job(new TerrainJobs.Surface(target, 12 * power, 23 * power * 2.0, 80));
                sound(target, SoundEvents.FIRECHARGE_USE, 96f, 0.4f);
                sound(target, SoundEvents.BLAZE_SHOOT, 96f, 0.4f);
                sound(target, AstralSounds.COSMIC_DRONE, 24f, 1.4f);
            }
            // The window covers impact up to done - 1. Damage comes every 8 ticks, which gives 12
            // or 13 pulses depending on alignment.
            if (age >= impact && age < done) {
                // Burning ring between the inner radius and the advancing front.
                double inner = 12 * power;
                double front = Layouts.eclipseFront(impact, age, power);
                if (age % 8 == 0) {
                    DamageSource src = source();
                    for (Entity e : level.getEntities((Entity) null,
                            new AABB(target, target).inflate(front, 60, front), Entity::isAlive)) {
                        double d = Math.hypot(e.getX() - target.x, e.getZ() - target.z);
                        // An entity is hit only when inner ≤ d ≤ front, so nothing is damaged
                        // until the front has reached 12 × power.
                        if (immune(e) || d < inner || d > front) continue;
                        if (e instanceof LivingEntity living) {
                            Strike.harm(living, src, 14f);
                            living.igniteForSeconds(8);
                        }
                    }
                }
                if (age % 25 == 0) sound(target, SoundEvents.FIRE_AMBIENT, 96f, 0.6f);
                if (age % 3 == 0) {
                    double a = level.getRandom().nextDouble() * Math.PI * 2.0;
                    // The distance is uniform rather than area-weighted, so flames are denser per
                    // area near the inner edge.
                    double d = inner + level.getRandom().nextDouble() * (front - inner);
                    double x = target.x + Math.cos(a) * d;
                    double z = target.z + Math.sin(a) * d;
                    // Flames spawn one block above the surface at the chosen column.
                    particles(ParticleTypes.FLAME, new Vec3(x, surfaceY(x, z) + 1, z), 14, 1.5, 0.05);
                }
            }
            if (age == done) sound(target, SoundEvents.BEACON_DEACTIVATE, 96f, 0.5f);
        }
    }

    // --------------------------------------------------------------- MOONFALL
    public static class Moonfall extends Strike {
        Moonfall(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.MOONFALL, target, dir, caster, seed, power);
        }

        /**
         * Moonfall timeline: drone sounds, then a burn build-up, then the main impact, plus six
         * debris hits on their own schedule.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 24f, 0.6f);
            if (age == 70) sound(target, AstralSounds.COSMIC_DRONE, 24f, 0.5f);
            if (age == impact - 62) sound(target, AstralSounds.GLACIER_INCOMING, 24f, 0.6f);
            // The window is 30 ticks long and 30 divides by 6, so there are always exactly five
            // pulses.
            if (age >= impact - 30 && age < impact && age % 6 == 0) {
                hurtSphere(target, 34 * power, 5f, 0, false);
                particles(ParticleTypes.FLAME, target.add(0, 6, 0), 40, 14 * power, 0.1);
            }
            if (age == impact) {
                // At power 1: crater radius 46 and depth 28.52, damage radius 110.4.
                double r = 46 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.62, true));
                job(new TerrainJobs.Surface(target, r * 1.8, 30));
                hurtSphere(target, r * 2.4, 260f, 6.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 32f, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 128f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 24, r * 0.5, 0);
            }
            for (int i = 0; i < 6; i++) {
                if (age != Layouts.moonDebrisTick(impact, i)) continue;
                Vec3 xz = Layouts.moonDebris(target, seed, i, power);
                Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                double r = 8 * power;
                job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                hurtSphere(c, r * 2.4, 60f, 2.5, true);
                // i % 3 cycles the pitch through 0.7, 0.78 and 0.86.
                sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.7f + (i % 3) * 0.08f);
                particles(ParticleTypes.EXPLOSION_EMITTER, c, 2, r * 0.4, 0);
            }
        }
    }

}
