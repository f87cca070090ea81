package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.phys.Vec3;

public final class Strikes {

    /* ------------------------------------------------------------------ THE VISITOR */

    /** A towering visitor fires three ray zaps in turn, the last one the strongest. */
    public static class Visitor extends Strike {
        Visitor(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.VISITOR, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            Vec3 f = Layouts.visitorPos(target, dir);
            Vec3 ground = new Vec3(f.x, surfaceY(f.x, f.z), f.z);
            Vec3 hull = ground.add(0, 46, 0);

            if (age == 8) sound(ground, AstralSounds.TRACTOR_BEAM, 24f, 1.4f);
            if (age == 34 || age == 66)
                sound(hull, AstralSounds.ALIEN_CHIRP, 32f, age == 34 ? 1.0f : 1.2f);

            for (int i = 0; i < 3; i++) {
                int ti = Layouts.visitorZapTick(t, i);
                boolean heavy = i == 2;
                // Each zap is heralded 3 ticks early, in a lower pitch for the heavy last one.
                if (age == ti - 3) sound(hull, AstralSounds.RAY_ZAP, 32f, heavy ? 0.7f : 1.0f);
                if (age == ti) {
                    Vec3 z = Layouts.visitorZap(target, dir, i, power);
                    Vec3 g = new Vec3(z.x, surfaceY(z.x, z.z), z.z);
                    // At power 1 the heavy zap carves 14 by 11.2, glazes out to 21 and hurts
                    // within 30.8. The light zaps use radius 8.
                    double pr = (heavy ? 14 : 8) * power;
                    job(new TerrainJobs.Ellipsoid(level, g, pr, pr * 0.8, false));
                    job(new TerrainJobs.Glaze(g, pr * 1.5, 8));
                    hurtSphere(g, pr * 2.2, heavy ? 130 : 60, 2.5, true);
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), 64f, heavy ? 0.7f : 1.1f);
                    sound(g, SoundEvents.GLASS_BREAK, 64f, 0.6f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, g, heavy ? 5 : 2, pr * 0.4, 0);
                    particles(ParticleTypes.HAPPY_VILLAGER, g, 80, pr, 0);
                }
            }
            if (age == 176) sound(hull, AstralSounds.ALIEN_CHIRP, 32f, 0.85f);
            if (age == 196) sound(ground, AstralSounds.TRACTOR_BEAM, 24f, 1.6f);
        }
    }

    /* ------------------------------------------------------------------ WAR MACHINE */

    /** The tripod walks in, sweeps a burning ray across the ground, and walks away again. */
    public static class Tripod extends Strike {
        Tripod(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.TRIPOD, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            Vec3 w = Layouts.tripodAt(target, dir, age);
            // The foot position moves with age, so the ground height is looked up again every
            // tick.
            Vec3 ground = new Vec3(w.x, surfaceY(w.x, w.z), w.z);

            if (age == 4) sound(ground, SoundEvents.END_PORTAL_SPAWN, 64f, 0.5f);

            boolean walkIn = age >= 20 && age < 20 + 64;
            boolean walkOut = age >= 196 && age < 296;
            // The walk-in lasts 64 ticks and gives footsteps at ages 20, 31, 42, 53, 64 and 75.
            // The 100-tick walk-out gives ten, from 196 to 295.
            if ((walkIn && (age - 20) % 11 == 0) || (walkOut && (age - 196) % 11 == 0)) {
                sound(ground, SoundEvents.ANVIL_LAND, 64f, 0.45f);
                sound(ground, SoundEvents.IRON_GOLEM_STEP, 64f, 0.5f);
            }
            if (age == 86) sound(ground.add(0, 50, 0), AstralSounds.TRIPOD_HORN, 48f, 1.0f);

            // The ray runs t to t + 80 inclusive. It carves and hurts on even ages and resurfaces
            // every fourth age.
            if (age >= t && age <= t + 80) {
                Vec3 b = Layouts.tripodRay(target, dir, t, age, power);
                Vec3 g = new Vec3(b.x, surfaceY(b.x, b.z), b.z);
                if ((age - t) % 20 == 0) sound(g, AstralSounds.BREATH_BEAM, 24f, 1.25f);
                if (age % 2 == 0) {
                    job(new TerrainJobs.Ellipsoid(level, g, 5 * power, 4 * power, true));
                    hurtSphere(g, 10 * power, 28, 1.2, true);
                    // Ignition uses the box itself, not a sphere, so creatures out near the box
                    // corners are set alight too.
                    for (Entity e : level.getEntities((Entity) null,
                            new net.minecraft.world.phys.AABB(g, g).inflate(9 * power), Entity::isAlive))
                        if (!immune(e) && e instanceof LivingEntity l) l.igniteForSeconds(8);
                }
                if (age % 4 == 0) {
                    job(new TerrainJobs.Surface(g, 11 * power, 4));
                    particles(ParticleTypes.LAVA, g, 8, 2 * power, 0);
                }
            }
            if (age == 196) {
                sound(ground.add(0, 50, 0), AstralSounds.TRIPOD_HORN, 48f, 0.8f);
                sound(target.add(Layouts.side(dir).scale(98)), SoundEvents.END_PORTAL_SPAWN, 64f, 0.5f);
            }
        }
    }

    /* ------------------------------------------------------------------ SAUCER SWARM */

    /** A swarm of saucers fires thirty rays; each blast sets nearby creatures alight. */
    public static class SaucerSwarm extends Strike {
        SaucerSwarm(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.SAUCER_SWARM, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            int cruiseEnd = t + 90;

            Vec3 s0 = Layouts.swarmShip(target, dir, t, 0, age);
            // The warble stops 40 ticks after the cruise ends, at t + 130.
            if (age < cruiseEnd + 40 && age % 44 == 2) sound(s0, AstralSounds.SAUCER_WARBLE, 32f, 1.3f);

            for (int i = 0; i < 30; i++) {
                int ti = Layouts.swarmShotTick(t, i);
                if (age == ti - 8)
                    sound(Layouts.swarmShip(target, dir, t, i % 7, age), AstralSounds.RAY_ZAP, 24f, 0.9f + (i % 5) * 0.07f);
                if (age == ti) {
                    Vec3 h = Layouts.swarmHit(target, dir, seed, i, power);
                    Vec3 g = new Vec3(h.x, surfaceY(h.x, h.z), h.z);
                    // At power 1 this gives a blast radius of 4.6, a hurt radius of 11.96 and an
                    // ignition box of half-width 9.2.
                    double r = 4.6 * power;
                    job(new TerrainJobs.Ellipsoid(level, g, r, r * 0.8, true));
                    hurtSphere(g, r * 2.6, 42, 1.6, true);
                    for (Entity e : level.getEntities((Entity) null,
                            new net.minecraft.world.phys.AABB(g, g).inflate(r * 2), Entity::isAlive))
                        if (!immune(e) && e instanceof LivingEntity l) l.igniteForSeconds(5);
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.9f + (i % 4) * 0.08f);
                    particles(ParticleTypes.EXPLOSION, g, 6, r * 0.4, 0);
                }
            }
        }
    }

    /* ------------------------------------------------------------------ CROP CIRCLE */

    /** A saucer draws a crop figure, then a flash hurts and launches everything in the ring. */
    public static class CropCircle extends Strike {
        CropCircle(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.CROP_CIRCLE, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            int bless = t + 40;
            Vec3 hull = target.add(0, 44, 0);
            double r = 38 * power;

            if (age < bless + 30 && age % 44 == 2) sound(hull, AstralSounds.SAUCER_WARBLE, 24f, 1.15f);
            if (age == 30) sound(target, SoundEvents.BEACON_ACTIVATE, 96f, 1.4f);
            // Pitch climbs from 0.6 toward 1.6 as age nears t. The age window is empty unless t >
            // 30, so the division never runs with a zero or negative divisor.
            if (age > 30 && age < t && age % 7 == 0)
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 96f, 0.6f + (float) (age - 30) / (t - 30));
            if (age == t) {
                job(new TerrainJobs.Figure(target, dir, power));
                sound(target, AstralSounds.TRACTOR_BEAM, 24f, 1.3f);
            }
            if (age == bless) {
                job(new TerrainJobs.Ellipsoid(level, target, 5 * power, 5 * power, false));
                DamageSource src = source();
                // Only entities within r horizontally are affected; the box's 40 up and down sets
                // the height limit. At power 1, r is 38.
                for (Entity e : level.getEntities((Entity) null,
                        new net.minecraft.world.phys.AABB(target, target).inflate(r, 40, r), Entity::isAlive)) {
                    double d = Math.hypot(e.getX() - target.x, e.getZ() - target.z);
                    if (immune(e) || d > r) continue;
                    // Every entity in the ring is launched, items included. Only living ones take
                    // the 70 damage.
                    if (e instanceof LivingEntity l) harm(l, src, 70f);
                    e.push(0, 1.3, 0);
                    syncMotion(e);
                }
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.9f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 96f, 1.4f);
                sound(target, AstralSounds.RAY_ZAP, 24f, 0.5f);
                particles(ParticleTypes.END_ROD, target.add(0, 3, 0), 300, r * 0.5, 0.3);
            }
        }
    }

    /* ------------------------------------------------------------------ XENOFORM */

    /** A seed lands, then alien growth spreads outward and poisons creatures behind its front. */
    public static class Xenoform extends Strike {
        Xenoform(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.XENOFORM, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            int grow = t + 20;
            // The damage window spans the same 150 ticks given to the growth job started at grow.
            int dead = grow + 150;

            if (age == 2) sound(target.add(0, 65, 0), AstralSounds.SAUCER_WARBLE, 32f, 1.2f);
            if (age == t - 22) sound(target, AstralSounds.COMET_PASS, 24f, 1.1f);
            if (age == t) {
                double r = 5 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.6, false));
                hurtSphere(target, 14 * power, 50, 2.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.9f);
                sound(target, SoundEvents.SLIME_SQUISH, 96f, 0.5f);
            }
            if (age == grow) {
                job(new TerrainJobs.Xenoform(target, 44 * power, 150));
                sound(target, AstralSounds.COSMIC_DRONE, 24f, 1.5f);
                sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 64f, 1.3f);
            }
            // Ticks run only on multiples of 20, strictly between grow and dead.
            if (age > grow && age < dead && age % 20 == 0) {
                double front = Layouts.xenoFront(t, age, power);
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new net.minecraft.world.phys.AABB(target, target).inflate(front, 30, front), Entity::isAlive)) {
                    if (immune(e)) continue;
                    // The front is checked horizontally, so everything inside the current front is
                    // hit each pulse.
                    if (Math.hypot(e.getX() - target.x, e.getZ() - target.z) > front) continue;
                    if (e instanceof LivingEntity l) {
                        harm(l, src, 7f);
                        // Amplifier 1 is Poison II, and 160 ticks is eight seconds. Each pulse 20
                        // ticks later renews it.
                        l.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 1));
                    }
                }
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 64f, 0.5f);
                particles(ParticleTypes.PORTAL, target.add(0, 2, 0), 120, front * 0.5, 0.4);
            }
        }
    }

    /* ------------------------------------------------------------------ BELT */

    /** Twenty-four rocks fall from an orbiting belt; the last one is by far the heaviest. */
    public static class AsteroidBelt extends Strike {
        AsteroidBelt(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.ASTEROID_BELT, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            if (age == 4) sound(target.add(0, 52, 0), SoundEvents.END_PORTAL_SPAWN, 64f, 0.6f);

            for (int i = 0; i < 24; i++) {
                int hit = Layouts.beltHitTick(t, i);
                // Only even-numbered rocks give a warning sound, 26 ticks before they land, which
                // halves the number of sounds.
                if (age == hit - 26 && i % 2 == 0)
                    sound(Layouts.beltOrbit(target, seed, i, age, power), SoundEvents.FIRECHARGE_USE, 64f, 0.7f + (i % 5) * 0.06f);
                if (age == hit) {
                    Vec3 h = Layouts.beltHit(target, seed, i, power);
                    Vec3 g = new Vec3(h.x, surfaceY(h.x, h.z), h.z);
                    // The last index of the 24 rocks is the heavy one.
                    boolean boss = i == 23;
                    double r = (boss ? 15 : 5.5) * power;
                    job(new TerrainJobs.Ellipsoid(level, g, r, r * 0.8, true));
                    hurtSphere(g, r * 2.4, boss ? 120 : 45, boss ? 3.5 : 1.8, true);
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), boss ? 96f : 48f, boss ? 0.5f : 0.75f + (i % 4) * 0.07f);
                    if (boss) sound(g, AstralSounds.HEAVY_BLAST, 24f, 0.9f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, g, boss ? 8 : 1, r * 0.3, 0);
                }
            }
        }
    }

    /* ------------------------------------------------------------------ MOTHERSHIP */

    /** A mothership drifts overhead and blasts a deep crater with a burning shaft beneath it. */
    public static class Mothership extends Strike {
        Mothership(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.MOTHERSHIP, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            Vec3 ship = Layouts.shipPos(target, dir, age);

            if (age == 0 || age == 110) sound(target, AstralSounds.COSMIC_DRONE, 32f, 0.5f);
            if (age < 266 && age % 50 == 6) sound(ship, AstralSounds.UFO_HUM, 48f, 0.5f);
            if (age == 100) {
                sound(ship, SoundEvents.BEACON_ACTIVATE, 128f, 0.5f);
                sound(ship, SoundEvents.RESPAWN_ANCHOR_CHARGE, 128f, 0.5f);
            }
            if (age == t - 22) sound(ship, AstralSounds.TRIPOD_HORN, 48f, 0.7f);
            if (age == t) {
                double r = 40 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.7, true));
                // The shaft starts 12 above target and its length is the depth to the world floor
                // plus 20, so it ends 8 below getMinY.
                job(new TerrainJobs.Tunnel(target.add(0, 12, 0), new Vec3(0, -1, 0),
                        target.y - level.getMinY() + 20, 11 * power, 14, true));
                job(new TerrainJobs.Surface(target, r * 2.2, 40));
                hurtSphere(target, r * 2.4, 240, 5.5, true);
                for (Entity e : level.getEntities((Entity) null,
                        new net.minecraft.world.phys.AABB(target, target).inflate(r * 2), Entity::isAlive))
                    if (!immune(e) && e instanceof LivingEntity l) l.igniteForSeconds(12);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 32f, 0.5f);
                sound(target, AstralSounds.BREATH_BEAM, 32f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 20, r * 0.5, 0);
            }
            // Thirty consecutive ages hold seven or eight multiples of 4, depending on t mod 4, so
            // the shaft hits that many times.
            if (age > t && age <= t + 30 && age % 4 == 0) {
                DamageSource src = source();
                double r = 14 * power;
                // The box reaches 200 up and down to cover the whole shaft. The squared-distance
                // test then trims it to a cylinder of radius 14 * power.
                for (Entity e : level.getEntities((Entity) null,
                        new net.minecraft.world.phys.AABB(target, target).inflate(r, 200, r), Entity::isAlive)) {
                    double dx = e.getX() - target.x, dz = e.getZ() - target.z;
                    if (!immune(e) && dx * dx + dz * dz < r * r && e instanceof LivingEntity l)
                        harm(l, src, 30f);
                }
            }
            if (age == 236) sound(ship, SoundEvents.BEACON_DEACTIVATE, 128f, 0.5f);
        }
    }

    /* ------------------------------------------------------------------ ABDUCTION */

    /** A saucer hovers overhead and lifts creatures and loose blocks up its tractor beam. */
    public static class Abduction extends Strike {
        Abduction(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.ABDUCTION, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int t = type.impactTick;
            int lift = t + 110;
            Vec3 ship = target.add(0, 44, 0);
            double r = 13 * power;

            if (age < 196 && age % 44 == 2) sound(ship, AstralSounds.SAUCER_WARBLE, 24f, 1.0f);
            if (age >= t && age < lift && (age - t) % 38 == 0)
                sound(target, AstralSounds.TRACTOR_BEAM, 24f, 1.0f);

            if (age >= t && age < lift) {
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new net.minecraft.world.phys.AABB(target, target).inflate(r, 52, r), Entity::isAlive)) {
                    // The offsets point from the entity toward the beam axis. Six percent of them
                    // per tick draws entities inward while they rise.
                    double dx = target.x - e.getX(), dz = target.z - e.getZ();
                    if (immune(e) || dx * dx + dz * dz > r * r) continue;
                    // Anything more than 14 below the target, such as creatures in caves, is
                    // ignored even though the box reaches 52 down.
                    if (e.getY() < target.y - 14) continue;
                    // Near the ship entities hover and get hurt; below it they are pulled up.
                    boolean held = e.getY() > ship.y - 9;
                    // Motion is overwritten every tick rather than added to, so gravity and
                    // earlier momentum never build up inside the beam.
                    e.setDeltaMovement(dx * 0.06, held ? 0.02 : 0.55, dz * 0.06);
                    syncMotion(e);
                    // Held entities take 6 damage every 10 ticks for as long as the beam runs,
                    // until lift.
                    if (held && age % 10 == 0 && e instanceof LivingEntity l) harm(l, src, 6f);
                }
                if (age % 2 == 0) pluck(r);
            }
            if (age == lift) {
                sound(ship, SoundEvents.BEACON_DEACTIVATE, 96f, 1.3f);
                particles(ParticleTypes.END_ROD, target.add(0, 22, 0), 80, r * 0.5, 0.05);
            }
            if (age == 196) sound(ship, AstralSounds.RAY_ZAP, 24f, 0.6f);
        }

        /**
         * Lifts up to four random surface blocks per call, and only when terrain damage is
         * enabled. Blocks with block entities, non-solid blocks and those canBreak rejects stay in
         * place.
         */
        private void pluck(double r) {
            if (!com.obbevio.astral.AstralConfig.INSTANCE.terrainDamage) return;
            var pos = new net.minecraft.core.BlockPos.MutableBlockPos();
            for (int i = 0; i < 4; i++) {
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                // The square root spreads picks evenly over the disc's area rather than bunching
                // them at the centre. Radius 13 picks land within 6.5 of the axis only a quarter
                // of the time.
                double d = r * Math.sqrt(level.getRandom().nextDouble());
                int x = (int) Math.floor(target.x + Math.cos(a) * d);
                int z = (int) Math.floor(target.z + Math.sin(a) * d);
                // The loaded check comes before any height lookup, so a pick in an unloaded chunk
                // is skipped instead of loading it.
                if (!level.isLoaded(pos.set(x, 0, z))) continue;
                // Ground.near gives the first air position, so subtracting one lands on the top
                // block itself.
                int y = Ground.near(level, x, z, target.y, net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE) - 1;
                pos.set(x, y, z);
                var state = level.getBlockState(pos);
                if (!TerrainJobs.canBreak(level, pos, state) || !state.isSolid() || state.hasBlockEntity()) continue;
                var fb = FallingBlockEntity.fall(level, pos.immutable(), state);
                // A lifted block that breaks when it comes down drops no item.
                fb.dropItem = false;
                fb.setDeltaMovement(0, 0.6, 0);
            }
        }
    }

}
