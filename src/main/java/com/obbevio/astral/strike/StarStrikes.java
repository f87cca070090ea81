/*
 * Four timed star attacks, each a Strike subclass whose tick() checks the inherited age counter
 * against fixed tick numbers and, on matching ticks, plays sounds, spawns particles, queues
 * terrain jobs and hurts spheres around impact points. Impact positions come from StarLayouts,
 * scaled by power and snapped to the ground with surfaceY. Skyrail and SevenStars build their
 * layouts from the flattened aim direction given by the shared flat helper. Galaxy and
 * GalacticBeam work around the target itself, pulling entities in before their impact tick.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.StarLayouts;
import com.obbevio.astral.WeaponType;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The core star attacks: Skyrail, Seven Stars, and the two cosmic blasts. */
public final class StarStrikes {
    /**
     * Only a holder for the nested strike classes, so it is never instantiated.
     */
    private StarStrikes() {
    }

    /**
     * Drops the vertical part of the aim and normalizes the rest; for example (3,5,4) becomes
     * (0.6,0,0.8). When the horizontal length squared is below 1.0E-4, as with an aim of (0,1,0),
     * it falls back to +Z so callers never normalize a near-zero vector.
     */
    private static Vec3 flat(Vec3 dir) {
        Vec3 h = new Vec3(dir.x, 0, dir.z);
        return h.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : h.normalize();
    }

    /** Orbital shots landing along a track that follows the horizontal aim direction. */
    public static class Skyrail extends Strike {
        Skyrail(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.SKYRAIL, target, dir, caster, seed, power);
        }

        /**
         * Recomputes the flattened direction on every tick. Charge-up sounds play every 10 ticks
         * after tick 30 until the first shot, with pitch rising linearly toward 1.5; at half of
         * RAIL_SHOTS[0] the pitch is 1.0.
         */
        @Override
        public void tick() {
            Vec3 dh = flat(dir);
            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 8f, 0.6f);
            if (age > 30 && age < StarLayouts.RAIL_SHOTS[0] && age % 10 == 0) {
                sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 10f, 0.5f + age / (float) StarLayouts.RAIL_SHOTS[0]);
            }
            // Every shot is checked on every tick, and its ground height is sampled again each
            // time, so the warning, landing and echo sounds each use the surface as it stands on
            // that tick.
            for (int i = 0; i < StarLayouts.RAIL_SHOTS.length; i++) {
                int hitTick = StarLayouts.RAIL_SHOTS[i];
                Vec3 at = StarLayouts.railHit(target, dh, i, power);
                Vec3 hit = new Vec3(at.x, surfaceY(at.x, at.z), at.z);
                if (age == hitTick - 6) sound(hit, AstralSounds.SONIC_PASS, 24f, 1.4f);
                // The first shot lands at full weight 1.0 and every later one at 0.75.
                if (age == hitTick) land(hit, i == 0 ? 1.0 : 0.75);
                if (age == hitTick + 4) {
                    sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 30f, 0.45f);
                }
            }
        }

        /**
         * Sizes are derived from power and the weight k. With power 1 and k 0.75, the shaft radius
         * is 2.4, the tunnel is 82.5 long, the ellipsoid is 6 by 3.75, and the surface ring runs
         * from 6 to 34.5.
         */
        private void land(Vec3 hit, double k) {
            double shaft = 3.2 * power * k;
            // Bore a shaft straight down from just above the hit point
            job(new TerrainJobs.Tunnel(hit.add(0, 4, 0), new Vec3(0, -1, 0), 110 * k, shaft, 8));
            // The cavity around the hit is sized independently of the shaft radius.
            job(new TerrainJobs.Ellipsoid(level, hit, 8 * power * k, 5 * power * k, true));
            // Surface shockwave around the hit
            job(new TerrainJobs.Surface(hit, 8 * power * k, 46 * power * k, 24));
            sound(hit, SoundEvents.WARDEN_SONIC_BOOM, 32f, 0.5f);
            sound(hit, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.6f);
            sound(hit, AstralSounds.HEAVY_BLAST, 32f, 0.9f);
            particles(ParticleTypes.EXPLOSION_EMITTER, hit, 8, shaft * 2, 0);
            particles(ParticleTypes.END_ROD, hit.add(0, 3, 0), 120, shaft * 1.5, 0.6);
            particles(ParticleTypes.ELECTRIC_SPARK, hit.add(0, 2, 0), 160, 8 * power, 0.4);
            // A close lethal sphere reaches 2.5 shaft radii (6 in the example above); the wider
            // sphere matches the outer surface radius and passes the extra 3.2 and true arguments.
            hurtSphere(hit, shaft * 2.5, 1000f, 0, false);
            hurtSphere(hit, 46 * power * k, 45f, 3.2, true);
        }
    }

    /** One shot per dipper star; linked stars are then joined by a line of fire. */
    public static class SevenStars extends Strike {
        /**
         * One chime pitch per dipper star, indexed by star number, so DIPPER must have no more
         * than seven entries or NOTES[i] throws.
         */
        private static final float[] NOTES = {0.60f, 0.673f, 0.756f, 0.80f, 0.90f, 1.01f, 1.133f};
        /**
         * Lazily filled cache of each star's ground point, sized to the dipper.
         */
        private final Vec3[] hits = new Vec3[StarLayouts.DIPPER.length];

        SevenStars(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.SEVEN_STARS, target, dir, caster, seed, power);
        }

        /**
         * The first call computes and surface-snaps the point, and later calls return the cached
         * value. A star's landing spot is therefore fixed at its first use, normally its warning
         * sound, and later craters do not move it.
         */
        private Vec3 hit(int i) {
            if (hits[i] == null) {
                Vec3 at = StarLayouts.starGround(target, flat(dir), i, power);
                hits[i] = new Vec3(at.x, surfaceY(at.x, at.z), at.z);
            }
            return hits[i];
        }

        /**
         * The timeline runs as follows: a drone at 0, one chime per star, one hum per link, a
         * chord at 152, the star shots at STARS_SHOTS, fire lines from tick 328, then a finale.
         */
        @Override
        public void tick() {
            int n = StarLayouts.DIPPER.length;
            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 24f, 0.7f);

            // -- Channel: each star in the dipper chimes in, low to high ---
            for (int i = 0; i < n; i++) {
                // Chimes are 9 ticks apart, so star 0 sounds at tick 34 and star 6 at tick 88.
                if (age == 34 + i * 9) sound(target.add(0, 40, 0), SoundEvents.AMETHYST_BLOCK_CHIME, 48f, NOTES[i]);
            }
            for (int k = 0; k < StarLayouts.DIPPER_LINKS.length; k++) {
                if (age == 98 + k * 7) {
                    sound(target.add(0, 40, 0), SoundEvents.BEACON_AMBIENT, 24f, 1.2f + k * 0.05f);
                }
            }
            if (age == 152) {
                sound(target, SoundEvents.BEACON_ACTIVATE, 48f, 1.2f);
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 48f, 0.5f);
            }

            // -- Star shots --------------------------------------------------
            for (int i = 0; i < n; i++) {
                int shot = StarLayouts.STARS_SHOTS[i];
                if (age == shot - 12) sound(hit(i), SoundEvents.BEACON_POWER_SELECT, 32f, 1.4f);
                if (age == shot - 5) sound(hit(i), AstralSounds.SONIC_PASS, 32f, 1.2f);
                if (age == shot) land(i);
                if (age == shot + 4) sound(hit(i), SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.5f);
            }

            // -- Fire lines between linked stars ----------------------------
            for (int k = 0; k < StarLayouts.DIPPER_LINKS.length; k++) {
                // Each link burns for a 14-tick window that starts 9 ticks after the previous one.
                // Windows therefore overlap by 5 ticks: link 0 covers 328 to 341 and link 1 covers
                // 337 to 350.
                int start = 328 + k * 9;
                if (age < start || age >= start + 14) continue;
                int ia = StarLayouts.DIPPER_LINKS[k][0], ib = StarLayouts.DIPPER_LINKS[k][1];
                Vec3 a = hit(ia), b = hit(ib);
                if (age == start) {
                    // Each end is trimmed by 80% of that star's crater radius so the burn line
                    // stays outside both craters. With power 1 and weights of 1, ra and rb are
                    // 5.2, so the stars must be more than 11.4 blocks apart horizontally or no
                    // line is queued.
                    double ra = 6.5 * power * StarLayouts.starWeight(ia) * 0.8;
                    double rb = 6.5 * power * StarLayouts.starWeight(ib) * 0.8;
                    Vec3 u = new Vec3(b.x - a.x, 0, b.z - a.z);
                    double len = u.length();
                    if (len > ra + rb + 1.0) {
                        u = u.scale(1.0 / len);
                        job(new TerrainJobs.BurnLine(a.add(u.scale(ra)), b.subtract(u.scale(rb)),
                                3.0 * Math.max(0.7, power), 2, 14));
                    }
                    sound(a, SoundEvents.FIRECHARGE_USE, 32f, 0.6f);
                    sound(b, SoundEvents.BLAZE_SHOOT, 32f, 0.5f);
                }
                // On even offsets a fire point travels from a toward b with f = offset/14. Offsets
                // 0 to 12 give f from 0 to about 0.857, so the point never quite reaches b.
                if ((age - start) % 2 == 0) {
                    double f = (age - start) / 14.0;
                    Vec3 p = a.add(b.subtract(a).scale(f));
                    particles(ParticleTypes.FLAME, p.add(0, 0.6, 0), 30, 1.2, 0.04);
                    particles(ParticleTypes.LAVA, p.add(0, 0.4, 0), 4, 1.0, 0.0);
                    hurtSphere(p, 3.0 * power, 8f, 0, false);
                }
            }
            // The finale tick is the end of the last link's window; with six links it would be 328
            // + 45 + 14 = 387. Glitter then repeats every 6 ticks for the next 59 ticks.
            int last = 328 + (StarLayouts.DIPPER_LINKS.length - 1) * 9 + 14;
            if (age == last) {
                sound(target, SoundEvents.BEACON_ACTIVATE, 48f, 0.6f);
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 64f, 0.6f);
            }
            if (age > last && age < last + 60 && age % 6 == 0) {
                for (int i = 0; i < n; i++) {
                    particles(ParticleTypes.END_ROD, hit(i).add(0, 2, 0), 6, 2.0, 0.05);
                }
            }
        }

        /**
         * The crater scales with power times starWeight. At power 1 and weight 1, the ellipsoid is
         * 6.5 by 4.5, the ring runs out to 14, the strong sphere reaches 8.45 and the weak one
         * 22.4. Thunder pitch rises by 0.05 per star index.
         */
        private void land(int i) {
            Vec3 hit = hit(i);
            double k = StarLayouts.starWeight(i);
            double crater = 6.5 * power * k;
            job(new TerrainJobs.Ellipsoid(level, hit, crater, 4.5 * power * k, true));
            job(new TerrainJobs.Surface(hit, crater, 14 * power * k, 12));
            sound(hit, SoundEvents.WARDEN_SONIC_BOOM, 40f, 0.7f);
            sound(hit, SoundEvents.LIGHTNING_BOLT_THUNDER, 40f, 0.8f + i * 0.05f);
            sound(hit, AstralSounds.HEAVY_BLAST, 40f, 1.0f);
            particles(ParticleTypes.EXPLOSION_EMITTER, hit, 6, crater * 0.5, 0);
            particles(ParticleTypes.END_ROD, hit.add(0, 3, 0), 120, crater, 0.6);
            particles(ParticleTypes.FLAME, hit.add(0, 1, 0), 80, crater, 0.1);
            hurtSphere(hit, crater * 1.3, 220f, 0, false);
            hurtSphere(hit, 14 * power * k * 1.6, 36f, 2.4, true);
        }
    }

    /** Pulls living entities toward the galaxy core, then craters the target. */
    public static class Galaxy extends Strike {
        Galaxy(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.GALAXY, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The impact tick comes from the weapon type, while the charge schedule below uses
            // fixed ticks.
            int impact = type.impactTick;
            Vec3 core = StarLayouts.galaxyCore(target, power);
            double r = 34 * power;

            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 24f, 0.8f);
            if (age == 50) sound(target, AstralSounds.COSMIC_DRONE, 24f, 1.0f);

            // -- Rising charge-up hum ----------------------------------------
            if (age > 70 && age < 162 && age % 10 == 0) {
                float near = (age - 70) / 92f;
                sound(target, SoundEvents.BEACON_AMBIENT, 16 + 20 * near, 0.5f + near);
                sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 16 + 20 * near, 0.4f + near);
            }
            if (age == 130) sound(target, SoundEvents.END_PORTAL_SPAWN, 24f, 0.6f);
            if (age == 162) sound(target, AstralSounds.COMET_PASS, 24f, 1.2f);

            // -- Drag living, non-immune entities toward the core ------------
            if (age > 130 && age < 162 && age % 2 == 0) {
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r * 1.6, 40, r * 1.6), Entity::isAlive)) {
                    if (immune(e) || !(e instanceof LivingEntity)) continue;
                    Vec3 pull = core.subtract(e.position()).normalize().scale(0.12);
                    e.push(pull.x, pull.y, pull.z);
                    syncMotion(e);
                }
            }

            // -- Catastrophic impact ----------------------------------------
            if (age == impact) {
                job(new TerrainJobs.Ellipsoid(level, target.add(0, r * 0.1, 0), r, r * 0.5, true));
                job(new TerrainJobs.Surface(target, r, r * 2.6, 50));
                hurtSphere(target, r * 2.2, 220f, 4.5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.3f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 48f, 0.5f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 48f, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 48f, 0.7f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 24, r * 0.5, 0);
                particles(ParticleTypes.END_ROD, target.add(0, 6, 0), 400, r * 0.8, 1.2);
                particles(PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f),
                        target.add(0, 4, 0), 300, r * 0.7, 0.3);
            }
            // Aftershock explosions play every 8 ticks for 39 ticks; the particle drizzle below
            // lasts 119 ticks.
            if (age > impact && age < impact + 40 && age % 8 == 0) {
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 36f, 0.35f);
            }
            if (age > impact && age < impact + 120 && age % 5 == 0) {
                particles(ParticleTypes.END_ROD, target.add(0, 10, 0), 30, r, 0.15);
            }
        }
    }

    /** A sustained beam on the target, ending in a final crater. */
    public static class GalacticBeam extends Strike {
        GalacticBeam(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.GALACTIC_BEAM, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            // The beam column's radius, used for the tunnel, the ring and both damage spheres.
            double shaft = 7 * power;

            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 24f, 0.7f);
            if (age == 60) sound(target, AstralSounds.COSMIC_DRONE, 24f, 0.9f);
            if (age == 104) {
                sound(target, SoundEvents.BEACON_DEACTIVATE, 32f, 0.5f);
                sound(target, SoundEvents.WARDEN_HEARTBEAT, 32f, 0.5f);
            }

            // -- Crescendo hums and a slow pull toward the column ------------
            if (age > 104 && age < 192 && age % 8 == 0) {
                float near = (age - 104) / 88f;
                sound(target, SoundEvents.BEACON_AMBIENT, 16 + 24 * near, 0.5f + near);
                sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 16 + 24 * near, 0.4f + near);
            }
            // On even ticks from 106 to 190, the pull strength handed to lean grows from 2/88 to
            // 86/88.
            if (age > 104 && age < 192 && age % 2 == 0) {
                lean((age - 104) / 88f);
            }
            if (age == 180) sound(target, SoundEvents.BEACON_ACTIVATE, 48f, 1.4f);

            // -- Charge before firing ----------------------------------------
            if (age == 180) sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 48f, 0.5f);
            if (age == 192) {
                sound(target, SoundEvents.BEACON_POWER_SELECT, 48f, 0.5f);
                sound(target, AstralSounds.COMET_PASS, 32f, 0.6f);
            }

            // -- The beam: bore down, then keep damaging until the final crater
            if (age == impact) {
                // The tunnel is bored 50 times power deep from 4 blocks above the target, with the
                // shaft as its radius.
                job(new TerrainJobs.Tunnel(target.add(0, 4, 0), new Vec3(0, -1, 0),
                        20 * power * 2.5, shaft, 3));
                job(new TerrainJobs.Surface(target, shaft * 1.6, shaft * 4.0, 20));
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 64f, 0.5f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 64f, 0.5f);
                sound(target, AstralSounds.HEAVY_BLAST, 48f, 1.1f);
            }
            // Damage pulses every 4 ticks from impactTick up to tick 235. If impactTick were 200,
            // that gives nine pulses (200 to 232); an impactTick of 236 or later gives none.
            if (age >= impact && age < 236 && age % 4 == 0) {
                hurtSphere(target, shaft * 1.5, 60f, 0, false);
                hurtSphere(target, shaft * 4.0, 8f, -0.4, true);
                sound(target, SoundEvents.BEACON_AMBIENT, 48f, 0.4f);
                particles(ParticleTypes.END_ROD, target.add(0, 3, 0), 60, shaft, 0.5);
                particles(ParticleTypes.FLAME, target.add(0, 1, 0), 40, shaft * 1.5, 0.08);
            }

            // -- Terminal crater --------------------------------------------
            if (age == 236) {
                double r = 28 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, 20 * power, true));
                job(new TerrainJobs.Surface(target, r, 80 * power, 50));
                hurtSphere(target, 80 * power, 280f, 5.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.3f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 64f, 0.4f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 64f, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 64f, 0.6f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 30, r * 0.5, 0);
                particles(ParticleTypes.END_ROD, target.add(0, 6, 0), 500, r * 0.8, 1.4);
            }
            if (age > 236 && age < 284 && age % 8 == 0) {
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.35f);
            }
            // Lingering particles fall every 5 ticks until tick 355.
            if (age > 236 && age < 356 && age % 5 == 0) {
                particles(ParticleTypes.END_ROD, target.add(0, 12, 0), 30, 28 * power, 0.15);
            }
        }

        /** Nudges nearby entities horizontally toward the column; skips the caster and flying players. */
        private void lean(float near) {
            // Strength runs from 0.012 to 0.042 as near goes from 0 to 1, and falls linearly with
            // horizontal distance to half at the edge. At power 1 with near 0.5, an entity 40
            // blocks out gets 0.027 × 0.75 ≈ 0.020 per tick.
            double reach = 80 * power;
            double strength = 0.012 + 0.030 * near;
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(target, target).inflate(reach), Entity::isAlive)) {
                // The query box is a cube of side 2·reach; the horizontal distance check below
                // trims it to a cylinder.
                if (immune(e) || e.getUUID().equals(casterId)) continue;
                if (e instanceof Player p && p.getAbilities().flying) continue;
                Vec3 to = target.subtract(e.position());
                double d = Math.sqrt(to.x * to.x + to.z * to.z);
                // Entities within 2 blocks are left alone, which keeps the division by d away from
                // zero and leaves anyone already at the column undisturbed.
                if (d > reach || d < 2.0) continue;
                double f = strength * (1.0 - (d / reach) * 0.5);
                // Only horizontal velocity is added; the vertical component is left as it was.
                e.setDeltaMovement(e.getDeltaMovement().add(to.x / d * f, 0, to.z / d * f));
                syncMotion(e);
            }
        }
    }
}
