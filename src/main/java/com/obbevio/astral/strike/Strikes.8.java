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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Strikes {

    // Seven phases play out together over one long sequence: fire, lightning,
    // ice, wind, lava and gravity, closed by a single massive finale impact.
    public static class Alignment extends Strike {
        // Pitches of the seven arrival chimes, rising from one rift to the next.
        private static final float[] NOTES = {
                0.600F, 0.673F, 0.756F, 0.800F, 0.900F, 1.010F, 1.200F};

        Alignment(ServerLevel level, Vec3 target, Vec3 dir,
                  UUID caster, long seed, double power) {
            super(level, WeaponType.ALIGNMENT, target, dir, caster, seed, power);
        }

        /**
         * Horizontal part of the cast direction; a near-vertical cast (squared length under
         * 1.0E-4) falls back to +Z rather than normalising an almost-zero vector.
         */
        private Vec3 dirH() {
            Vec3 h = new Vec3(dir.x, 0, dir.z);
            return h.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : h.normalize();
        }

        /**
         * Keeps x and z and drops the point onto the surface height at that column.
         */
        private Vec3 onGround(Vec3 xz) {
            return new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
        }

        /**
         * The search box is a cube of half-side r, so entities in its corners past distance r are
         * still set alight.
         */
        private void ignite(Vec3 c, double r, int seconds) {
            for (Entity e : level.getEntities(
                    (Entity) null,
                    new AABB(c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r),
                    Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity le)) continue;
                le.igniteForSeconds(seconds);
            }
        }

        // Freezes living entities within a horizontal radius (12 blocks up and
        // down); a positive trickle also deals freeze damage to each of them.
        private void chill(Vec3 c, double r, int ticks, float trickle) {
            // Candidates come from a box 12 blocks up and down, then are cut to a circle of radius
            // r in x and z.
            var dmg = level.damageSources().freeze();
            for (Entity e : level.getEntities(
                    (Entity) null,
                    new AABB(c.x - r, c.y - 12, c.z - r, c.x + r, c.y + 12, c.z + r),
                    Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity le)) continue;
                double dx = e.getX() - c.x;
                double dz = e.getZ() - c.z;
                if (dx * dx + dz * dz > r * r) continue;
                // The larger value is kept so a longer freeze already running is never shortened.
                // The freeze is set `ticks` past the full-freeze threshold.
                le.setTicksFrozen(Math.max(
                        le.getTicksFrozen(),
                        le.getTicksRequiredToFreeze() + ticks));
                if (trickle > 0f) harm(le, dmg, trickle);
            }
        }

        @Override
        public void tick() {
            Vec3 dh = dirH();
            Vec3 sky = target.add(0, 40, 0);

            // A drone at the start, a rift opening in the sky for each of the
            // seven phases, and each arrival chiming up the scale.
            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 24f, 0.8f);
            for (int i = 0; i < 7; i++) {
                int rift = Layouts.alignRiftTick(i);
                if (age == rift) {
                    sound(sky, SoundEvents.END_PORTAL_SPAWN, 24f, 1.2f + i * 0.05f);
                }
                // Each chime sounds 46 ticks after its rift opens.
                if (age == rift + 12 + 34) {
                    sound(sky, SoundEvents.AMETHYST_BLOCK_CHIME, 64f, NOTES[i]);
                }
            }
            if (age == 92) {
                sound(target, SoundEvents.BEACON_ACTIVATE, 64f, 0.6f);
                sound(sky, SoundEvents.AMETHYST_BLOCK_CHIME, 64f, 0.5f);
            }
            // six beacon beats, their pitch climbing with each one
            for (int k = 0; k < 6; k++) {
                if (age == Layouts.alignBeat(k)) {
                    sound(sky, SoundEvents.BEACON_POWER_SELECT, 48f, 0.6f + 0.12f * k);
                }
            }

            // Every phase runs on every tick and tests age itself, so the phases can overlap
            // freely.
            fire();
            lightning();
            ice();
            wind(dh);
            lava();
            gravity();
            finale();
        }

        // Fourteen rock impacts around the target; each one leaves a burning
        // crater.
        private void fire() {
            for (int k = 0; k < 14; k++) {
                int hit = Layouts.alignRockTick(k);
                // Only rocks 0, 3, 6, 9 and 12 get the whoosh, 10 ticks before they land.
                if (age == hit - 10 && k % 3 == 0) {
                    sound(target.add(0, 30, 0), SoundEvents.FIRECHARGE_USE,
                            48f, 0.6f + k * 0.03f);
                }
                if (age == hit) {
                    Vec3 c = onGround(Layouts.alignSpot(target, seed, 0, k, power));
                    double r = 2.6 * power;
                    // flattened crater with its surface reworked around it
                    job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                    job(new TerrainJobs.Surface(c, r, r * 2.4, 6));
                    hurtSphere(c, 6 * power, 26f, 1.2, true);
                    ignite(c, 5 * power, 6);
                    sound(c, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.8f + (k % 4) * 0.08f);
                    particles(ParticleTypes.EXPLOSION, c, 3, r * 0.5, 0);
                    particles(ParticleTypes.FLAME, c.add(0, 1, 0), 30, r, 0.08);
                    particles(ParticleTypes.LAVA, c, 6, r * 0.5, 0);
                }
            }
        }

        // A thunderclap over the target, then twelve bolts striking the ground
        // around it.
        private void lightning() {
            int strike = Layouts.alignStrike(1);
            if (age == strike) sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 64f, 0.5f);
            for (int k = 0; k < 12; k++) {
                if (age != Layouts.alignBoltTick(k)) continue;
                Vec3 c = onGround(Layouts.alignSpot(target, seed, 1, k, power));
                double r = 1.8 * power;
                job(new TerrainJobs.Ellipsoid(level, c, r, r, true));
                hurtSphere(c, 7 * power, 32f, 0.8, true);
                ignite(c, 4 * power, 4);
                sound(c, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.8f + (k % 5) * 0.1f);
                sound(c, SoundEvents.LIGHTNING_BOLT_IMPACT, 24f, 0.9f);
                particles(ParticleTypes.ELECTRIC_SPARK, c.add(0, 1, 0), 50, r * 1.5, 0.4);
                particles(ParticleTypes.EXPLOSION, c, 2, r * 0.4, 0);
            }
        }

        // Eighteen ice shards strike around the target, then a wide frost
        // spreads out from it, freezing everything it reaches.
        private void ice() {
            int strike = Layouts.alignStrike(2);
            for (int k = 0; k < 18; k++) {
                if (age != Layouts.alignShardTick(k)) continue;
                Vec3 c = onGround(Layouts.alignSpot(target, seed, 2, k, power));
                hurtSphere(c, 3.5 * power, 14f, 0.4, true);
                chill(c, 4 * power, 120, 0);
                if (k % 3 == 0) sound(c, SoundEvents.GLASS_BREAK, 32f, 0.7f + (k % 6) * 0.1f);
                particles(ParticleTypes.SNOWFLAKE, c.add(0, 1, 0), 20, 1.5, 0.15);
            }
            if (age == strike + 6) {
                job(new TerrainJobs.Frost(target, 30 * power, 24));
                sound(target, AstralSounds.GLACIER_IMPACT, 48f, 1.2f);
            }
            // for 1.5s the cold spreads: each pulse chills everything in a
            // growing radius.
            int frost = strike + 6;
            // Pulses run on ticks after frost + 0 and before frost + 30 that are multiples of 5.
            // That is five or six pulses, depending on how frost falls against the multiples of 5.
            if (age > frost && age < frost + 30 && age % 5 == 0) {
                // The radius grows linearly to full size 24 ticks after frost, then stays there.
                // With power 1, twelve ticks in gives 30 * 0.5 = 15 blocks.
                double now = 30 * power * Math.min(1.0, (age - frost) / 24.0);
                chill(target, now, 160, 2f);
                sound(target, AstralSounds.GLACIER_CRACKLE, 24f,
                        0.8f + level.getRandom().nextFloat() * 0.4f);
                particles(ParticleTypes.SNOWFLAKE, target.add(0, 2, 0), 60, now * 0.5, 0.05);
            }
        }

        // A moving vortex flattens the ground beneath it, pulls entities in and
        // spins them upward, and hurts those close to its centre.
        private void wind(Vec3 dh) {
            int strike = Layouts.alignStrike(3);
            // Active from strike to strike + 26 inclusive, which is 27 ticks.
            if (age < strike || age > strike + 26) return;
            Vec3 base = onGround(Layouts.alignWind(target, dh, seed, Layouts.alignWindF(age), power));
            if (age % 6 == 0) sound(base, SoundEvents.ELYTRA_FLYING, 48f, 0.6f);
            if (age % 9 == 0) sound(base, SoundEvents.ENDER_DRAGON_FLAP, 32f, 0.5f);
            if (age % 4 == 0) {
                job(new TerrainJobs.Flatten(base, 9 * power, 4));
            }
            double reach = 16 * power;
            DamageSource dmg = source();
            for (Entity e : level.getEntities(
                    (Entity) null,
                    new AABB(base.x - reach, base.y - 50, base.z - reach,
                            base.x + reach, base.y + 50, base.z + reach),
                    Entity::isAlive)) {
                if (immune(e)) continue;
                if (e instanceof Player p && p.getAbilities().flying) continue;
                double dx = base.x - e.getX(), dz = base.z - e.getZ();
                double d = Math.sqrt(dx * dx + dz * dz);
                // Entities beyond the reach are skipped. So are those almost exactly at the
                // centre, where dividing by d would blow up.
                if (d > reach || d < 0.01) continue;
                // Example with power 1 (reach 16) at d = 8: near = 0.5, pull = 0.23 toward the
                // centre, swirl = 0.4 sideways and lift = 0.15, since 8 is not under 7.
                double near = 1 - d / reach;
                double pull = 0.3 * near + 0.08;
                // The x/z terms add an inward pull along (dx, dz) and a swirl along the
                // perpendicular (-dz, dx). Entities within 7 * power get the stronger lift.
                Vec3 v = new Vec3(
                        dx / d * pull - dz / d * 0.8 * near,
                        d < 7 * power ? 0.7 : 0.15,
                        dz / d * pull + dx / d * 0.8 * near);
                // Keeps 60% of the old motion so the vortex steers entities instead of overwriting
                // them outright.
                e.setDeltaMovement(
                        e.getDeltaMovement().scale(0.6).add(v.scale(0.8)));
                // Fall distance is reset every tick an entity is carried, so height gained inside
                // the vortex does not count toward fall damage.
                e.fallDistance = 0;
                syncMotion(e);
                if (age % 8 == 0 && d < 7 * power && e instanceof LivingEntity le) {
                    harm(le, dmg, 6f);
                }
            }
            particles(ParticleTypes.CLOUD, base.add(0, 2, 0), 16, 4 * power, 0.2);
        }

        // Lava drops melt small patches around the target, then three vents
        // erupt.
        private void lava() {
            for (int k = 0; k < 12; k++) {
                if (age == Layouts.alignDropTick(k)) {
                    Vec3 c = onGround(Layouts.alignSpot(target, seed, 4, k, power));
                    job(new TerrainJobs.Melt(c, 3.2 * power, 4));
                    hurtSphere(c, 4 * power, 18f, 0.5, true);
                    ignite(c, 4 * power, 8);
                    if (k % 2 == 0) sound(c, SoundEvents.LAVA_POP, 32f, 0.6f);
                    particles(ParticleTypes.LAVA, c, 12, 1.5, 0);
                }
            }
            // three vents: each erupts at its tick, then keeps spitting lava
            // for a second.
            for (int k = 0; k < 3; k++) {
                int at = Layouts.alignEruptTick(k);
                // The position is computed every tick, not just at eruption, because the trailing
                // lava particles on later ticks need it too.
                Vec3 c = onGround(Layouts.alignVent(target, seed, k, power));
                if (age == at) {
                    double r = 7 * power;
                    job(new TerrainJobs.Ellipsoid(level, c, r * 0.6, r * 0.5, true));
                    job(new TerrainJobs.Melt(c, r, 12));
                    hurtSphere(c, r * 1.6, 40f, 2.0, true);
                    ignite(c, r * 1.6, 10);
                    sound(c, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.6f);
                    sound(c, SoundEvents.LAVA_AMBIENT, 48f, 0.6f);
                    particles(ParticleTypes.LAVA, c.add(0, 1, 0), 80, r * 0.5, 0);
                    particles(ParticleTypes.LARGE_SMOKE, c.add(0, 3, 0), 30, r * 0.4, 0.05);
                }
                // Trailing lava appears on ticks after the eruption and before at + 20 that are
                // multiples of 4.
                if (age > at && age < at + 20 && age % 4 == 0) {
                    particles(ParticleTypes.LAVA, c.add(0, 1, 0), 10, 2, 0);
                }
            }
        }

        // Everything in reach is dragged toward the target with growing
        // strength, then a crushing impact lands on it.
        private void gravity() {
            int strike = Layouts.alignStrike(5);
            int crush = Layouts.alignCrushTick();
            // With power 1 this is 46.8 blocks.
            double reach = 36.0 * power * 1.3;
            if (age == strike) sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 48f, 0.5f);
            if (age >= strike && age < crush && age % 2 == 0) {
                // f climbs by 0.05 per tick. Twenty ticks after strike, strength is 0.05 + 0.12 =
                // 0.17.
                float f = (age - strike) / 20.0F;
                double strength = 0.05 + 0.12 * f;
                for (Entity e : level.getEntities(
                        (Entity) null,
                        new AABB(target.x - reach, target.y - 40, target.z - reach,
                                target.x + reach, target.y + 40, target.z + reach),
                        Entity::isAlive)) {
                    if (immune(e)) continue;
                    if (e instanceof Player p && p.getAbilities().flying) continue;
                    Vec3 to = target.subtract(e.position());
                    double d = Math.sqrt(to.x * to.x + to.z * to.z);
                    // Entities within 1.5 blocks of the centre are left alone, which avoids
                    // dividing by a near-zero distance and jittering at the centre.
                    if (d > reach || d < 1.5) continue;
                    e.setDeltaMovement(e.getDeltaMovement().add(
                            to.x / d * strength, -0.02, to.z / d * strength));
                    syncMotion(e);
                }
                if (age % 6 == 0) {
                    sound(target, SoundEvents.BEACON_AMBIENT, 32f, 0.5f + f);
                }
            }
            if (age == crush) {
                double r = 13 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.55, true));
                hurtSphere(target, r * 1.9, 70f, -1.2, true);
                sound(target, SoundEvents.ANVIL_LAND, 64f, 0.4f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 64f, 0.5f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, r * 0.4, 0);
                particles(ParticleTypes.REVERSE_PORTAL, target.add(0, 3, 0), 300, r * 0.6, 0.4);
            }
        }

        // The closing build-up in the sky: rising beacon tones, a charging
        // groan and a comet pass, then the final impact and its rumbling
        // aftershocks.
        private void finale() {
            Vec3 sky = target.add(0, 40, 0);
            // Six tones, at ages 316, 319, and so on up to 331.
            for (int i = 0; i < 6; i++) {
                if (age == 316 + i * 3) {
                    sound(sky, SoundEvents.BEACON_POWER_SELECT, 48f, 0.8f + i * 0.1f);
                }
            }
            // Only ages 336 and 342 pass this test. Their pitches are 0.5 + 20/32 = 1.125 and 0.5
            // + 26/32 = 1.3125.
            if (age > 334 && age < 348 && age % 6 == 0) {
                float f = (age - 316) / 32f;
                sound(sky, SoundEvents.RESPAWN_ANCHOR_CHARGE, 48f, 0.5f + f);
            }
            if (age == 336) {
                sound(sky, SoundEvents.WARDEN_SONIC_CHARGE, 64f, 0.6f);
            }
            if (age == 348) {
                sound(sky, SoundEvents.BEACON_ACTIVATE, 64f, 0.5f);
                sound(sky, AstralSounds.COMET_PASS, 48f, 0.7f);
            }
            // The final impact. The ignite radius is 70% of the damage radius.
            if (age == 354) {
                double r = 22 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.6, true));
                job(new TerrainJobs.Surface(target, r, 56 * power, 50));
                hurtSphere(target, 56 * power, 220f, 4.5, true);
                ignite(target, 56 * power * 0.7, 10);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.3f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 96f, 0.5f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 96f, 0.5f);
                sound(target, AstralSounds.HEAVY_BLAST, 96f, 0.7f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 24, r * 0.5, 0);
                particles(ParticleTypes.FLAME, target.add(0, 3, 0), 300, r * 0.8, 0.3);
                particles(ParticleTypes.SNOWFLAKE, target.add(0, 3, 0), 200, r * 0.8, 0.4);
                particles(ParticleTypes.ELECTRIC_SPARK, target.add(0, 3, 0), 200, r * 0.8, 0.6);
            }
            // Aftershocks fall on multiples of 8 from 360 to 400, giving six rumbles.
            if (age > 354 && age < 402 && age % 8 == 0) {
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.35f);
            }
        }
    }
}
