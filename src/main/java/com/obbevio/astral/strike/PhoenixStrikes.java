/*
 * Scripts a fire-bird attack on a timeline keyed on the strike's age. Each tick() call plays birth
 * sounds and flames, tracks the bird from PhoenixLayouts, and runs two bombing passes. It then
 * builds up to a large blast at the target at age 324 and ends with rebirth effects. Blast points,
 * counts and timings come from PhoenixLayouts, given the target, a heading flattened by
 * WarLayouts.flat, power and the pass index. The ground() helper drops each layout point onto the
 * local surface before it is hit.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.PhoenixLayouts;
import com.obbevio.astral.WarLayouts;
import com.obbevio.astral.WeaponType;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class PhoenixStrikes {

    private PhoenixStrikes() {}

    public static class Main extends Strike {
        private final Vec3 dh;
        Main(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.PHOENIX, target, dir, caster, seed, power);
            this.dh = WarLayouts.flat(dir);
        }

        private Vec3 bird() { return PhoenixLayouts.bird(target, dh, power, age); }

        private void ignite(Vec3 c, double r, int seconds) {
            // The box query is a cube, and the distance test trims it to a sphere, so only living
            // entities within r that are not immune catch fire.
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(r), Entity::isAlive))
                if (!immune(e) && e instanceof LivingEntity living && living.position().distanceTo(c) <= r)
                    living.igniteForSeconds(seconds);
        }

        @Override
        public void tick() {
            Vec3 birth = PhoenixLayouts.birth(target, dh, power);

            // ===== Birth =====
            if (age == 10) {
                sound(birth, SoundEvents.FIRECHARGE_USE, 192, 0.5F);
                sound(target, SoundEvents.BLAZE_AMBIENT, 192, 0.5F);
            }
            if (age == 42) {
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192, 0.5F);
                sound(target, SoundEvents.BLAZE_SHOOT, 192, 0.5F);
                particles(ParticleTypes.FLAME, birth, 300, 12 * power, 0.3);
            }

            if (age == 82) {
                sound(target, SoundEvents.PHANTOM_AMBIENT, 256, 0.5F);
                sound(target, SoundEvents.ENDER_DRAGON_GROWL, 256, 1.5F);
                sound(target, SoundEvents.PARROT_IMITATE_ENDER_DRAGON, 256, 0.6F);
            }

            // ===== The bird in flight =====
            Vec3 b = bird();
            // Flap and burn sounds play only while the layout gives a bird position. Flaps come
            // every 13 ages after 42.
            if (b != null && age > 42 && age % 13 == 0)
                sound(b, SoundEvents.ENDER_DRAGON_FLAP, 160, 0.6F);
            if (b != null && age > 96 && age < 324 && age % 9 == 0)
                sound(b, SoundEvents.BLAZE_BURN, 128, 0.6F);
            if (age == 116 || age == 194) {
                sound(target, SoundEvents.PHANTOM_SWOOP, 256, 0.5F);
                sound(target, SoundEvents.PHANTOM_AMBIENT, 256, 0.6F);
            }

            // Two bombing passes, each a line of blasts with a burn line laid between its ends.
            for (int pass = 0; pass < 2; pass++) {
                // Pass 0 starts at age 130 and pass 1 at 208.
                int from = pass == 0 ? 130 : 208;
                int n = PhoenixLayouts.blasts(pass);
                // At the start of a pass, one BurnLine is queued from the grounded first blast
                // point to the grounded last one.
                if (age == from) {
                    Vec3 a = ground(PhoenixLayouts.blast(target, dh, power, pass, 0));
                    Vec3 e = ground(PhoenixLayouts.blast(target, dh, power, pass, n - 1));
                    job(new TerrainJobs.BurnLine(a, e, 9 * power, 1, n * 2));
                }
                for (int k = 0; k < n; k++) {
                    // Each blast k fires on the exact age PhoenixLayouts.blastTick returns for it.
                    // Every third blast also melts, and even and odd blasts use different sounds.
                    if (age == PhoenixLayouts.blastTick(pass, k)) {
                        Vec3 p = ground(PhoenixLayouts.blast(target, dh, power, pass, k));
                        double r = 3.2 * power;
                        job(new TerrainJobs.Ellipsoid(level, p, r, r * 0.7, true));
                        if (k % 3 == 0) job(new TerrainJobs.Melt(p, 6 * power, 10));
                        // Damage reaches three times the crater radius and fire reaches four
                        // times. At power 1, r = 3.2, so hurt spans 9.6 and ignition spans 12.8.
                        hurtSphere(p, r * 3.0, 30f, 1.6, true);
                        ignite(p, r * 4.0, 8);
                        particles(ParticleTypes.EXPLOSION, p, 2, r * 0.5, 0);
                        particles(ParticleTypes.FLAME, p.add(0, 3, 0), 60, r, 0.15);
                        particles(ParticleTypes.LAVA, p, 8, r * 0.6, 0);
                        if (k % 2 == 0)
                            sound(p, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.7F + (k % 5) * 0.06F);
                        else
                            sound(p, SoundEvents.FIRECHARGE_USE, 128, 0.6F);
                        if (k % 4 == 0) sound(p, SoundEvents.BLAZE_SHOOT, 128, 0.5F);
                    }
                }
                int to = PhoenixLayouts.blastTick(pass, n - 1);
                // Every 10 ages from the pass start until 80 ages after its last blast, fires are
                // renewed at every third blast point. The loop stops at the first such blast whose
                // tick is still ahead.
                if (age > from && age < to + 80 && age % 10 == 0) {
                    for (int k = 0; k < n && PhoenixLayouts.blastTick(pass, k) <= age; k += 3) {
                        Vec3 p = ground(PhoenixLayouts.blast(target, dh, power, pass, k));
                        ignite(p, 5 * power, 5);
                        particles(ParticleTypes.FLAME, p.add(0, 1, 0), 12, 3 * power, 0.05);
                        particles(ParticleTypes.LARGE_SMOKE, p.add(0, 3, 0), 6, 3 * power, 0.03);
                    }
                }
            }

            // ===== Build-up to the final blast =====
            if (age == 292) {
                sound(target, SoundEvents.PHANTOM_AMBIENT, 256, 0.4F);
                sound(target, SoundEvents.ENDER_DRAGON_GROWL, 256, 1.2F);
            }
            if (age > 298 && age < 324 && age % 6 == 0)
                sound(target, SoundEvents.BLAZE_SHOOT, 192, 0.4F);

            // ===== Final blast =====
            if (age == 324) {
                // At power 1: a crater of 15 by 9.75, melt out to 30, surface work from 24 to 48,
                // damage out to 45 and fire out to 51.
                double r = 15.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.65, true));
                job(new TerrainJobs.Melt(target, r * 2.0, 30));
                job(new TerrainJobs.Surface(target, r * 1.6, r * 3.2, 50));
                hurtSphere(target, r * 3.0, 240f, 6.0, true);
                ignite(target, r * 3.4, 15);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 256, 0.35F);
                sound(target, AstralSounds.HEAVY_BLAST, 256, 0.5F);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 256, 0.5F);
                sound(target, SoundEvents.BLAZE_DEATH, 256, 0.4F);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 16, r * 0.5, 0);
                particles(ParticleTypes.FLAME, target.add(0, 4, 0), 600, r, 0.6);
                particles(ParticleTypes.LAVA, target, 120, r * 0.6, 0);
            }
            // Rumbles at ages 328, 336 and so on up to 368, each re-igniting a radius of
            // 37.5·power. The pitch varies as 0.3 plus 0.05 times age mod 3.
            if (age > 324 && age < 374 && age % 8 == 0) {
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 160, 0.3F + (age % 3) * 0.05F);
                ignite(target, 15.0 * power * 2.5, 6);
            }
            if (age > 364 && age < 384 && age % 12 == 0)
                particles(ParticleTypes.LARGE_SMOKE, target.add(0, 2, 0), 40, 6 * power, 0.04);

            // ===== Rebirth =====
            if (age == 384) {
                sound(target, SoundEvents.TOTEM_USE, 256, 0.6F);
                sound(target, SoundEvents.FIRECHARGE_USE, 256, 0.4F);
                particles(ParticleTypes.FLAME, target.add(0, 3, 0), 400, 5 * power, 0.5);
            }

            if (age == 418) {
                sound(target, SoundEvents.PHANTOM_AMBIENT, 256, 0.55F);
                sound(target, SoundEvents.PARROT_IMITATE_ENDER_DRAGON, 256, 0.7F);
            }
        }

        /** Sink a flat-map coordinate onto the local surface. */
        private Vec3 ground(Vec3 flat) {
            return new Vec3(flat.x, surfaceY(flat.x, flat.z), flat.z);
        }
    }

}
