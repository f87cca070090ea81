/*
 * Defines two timed strikes and the terrain jobs they queue. Each strike's tick runs against a
 * rising age and fires sounds, particles, entity pushes, damage and terrain jobs at fixed ages or
 * within age windows. The main blast lands at the weapon type's impact tick, and the aftermath is
 * timed from that tick. Both strikes open by queuing a Devour job that hollows a disc of columns
 * over a set number of ticks. The shredder's impact chains an Ellipsoid cut and then a Lump of
 * dense stone through Then. Each job keeps its own cursor across step calls and spends a shared
 * two-slot budget: the first slot once per block visited, the second once per block changed.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.DevourLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Strikes that eat away terrain before they hit: the {@link PlanetEater} and
 * the {@link GravityShredder}.
 */
public final class DevourStrikes {
    // Block update flags used for terrain edits.
    private static final int FLAGS = 50;

    /**
     * No instances; only the nested strike and job classes are used.
     */
    private DevourStrikes() {}

    // ------------------------------------------------------------------
    // Matter eater
    // ------------------------------------------------------------------

    public static class PlanetEater extends Strike {

        PlanetEater(ServerLevel level, Vec3 target, Vec3 dir,
                    UUID caster, long seed, double power) {
            super(level, WeaponType.PLANET_EATER, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // Every ordered event below is keyed to age, so moving one age value can reorder it
            // relative to the swallow, bite and impact phases.
            final int impact = type.impactTick;
            final Vec3 high = target.add(0, 40, 0);
            // Mouth radius: 70 blocks at power 1. It sizes the Devour disc, the smoke spread and
            // the draw-up radius of 87.5.
            final double r = 70 * power;

            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 160, 0.35f);
            if (age > 4 && age < 72 && age % 18 == 0)
                sound(high, AstralSounds.HEAVY_BLAST, 96, 0.3f + age / 400f);
            if (age == 66) {
                sound(high, AstralSounds.EATER_ROAR, 192, 1.0f);
                sound(high, SoundEvents.PISTON_CONTRACT, 192, 0.3f);
                sound(high, SoundEvents.IRON_DOOR_OPEN, 192, 0.3f);
            }
            // ~4.2s: the swallow; the terrain itself is eaten by the Devour job.
            if (age == 84) {
                // At power 1 this hollows columns within 70 blocks, down to about 34 below the
                // target. It spreads them evenly over 102 ticks in the centre-out order, because
                // swallow is false.
                job(new Devour(level, target, r, 34 * power, 102, false));
                sound(target, AstralSounds.EATER_SUCK, 160, 1.0f);
            }
            if (age > 84 && age < 196) {
                if (age % 14 == 0) {
                    sound(target, SoundEvents.GRAVEL_BREAK, 96, 0.5f);
                    sound(target, SoundEvents.STONE_BREAK, 96, 0.4f);
                }
                // Within the 85 to 195 window this matches only at age 160, so a second suck plays
                // mid-swallow.
                if ((age - 84) % 76 == 0)
                    sound(target, AstralSounds.EATER_SUCK, 160, 0.9f);
                // Smoke every third tick keeps the particle count down while still reading as
                // continuous.
                if (age % 3 == 0)
                    particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, target, 12, r * 0.5, 0.08);
                // Living things near the mouth are drawn up and around; loose items are removed.
                drawUp(r * 1.25, age % 10 == 0);
            }

            if (age == 164) sound(high, SoundEvents.BEACON_ACTIVATE, 192, 0.4f);
            if (age == 178) sound(high, SoundEvents.END_PORTAL_SPAWN, 192, 0.5f);
            // Each portal pitch plays three ticks after the previous one, starting at age 178.
            for (int i = 0; i < AstralSounds.PORTAL_PITCHES.length; i++)
                if (age == 178 + i * 3)
                    sound(high, AstralSounds.EATER_PORTAL, 192, AstralSounds.PORTAL_PITCHES[i]);
            if (age >= 178 && age < 202 && age % 6 == 0)
                sound(high, SoundEvents.RESPAWN_ANCHOR_CHARGE, 160, 0.4f + (age - 178) / 40f);
            if (age == 202) {
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192, 0.35f);
                sound(target, AstralSounds.BREATH_BEAM, 192, 0.5f);
            }
            // Beam phase from age 202 to 229. Damage lands on even ticks, 14 times in all.
            if (age >= 202 && age < 230) {
                if (age % 2 == 0)
                    hurtSphere(target, 18 * power, 40, 0.6, true);
                particles(ParticleTypes.FLAME, target, 60, 8 * power, 0.12);
                if (age % 8 == 0) {
                    sound(target, AstralSounds.RAY_ZAP, 128, 0.5f);
                    // The carve widens as the beam runs. At power 1 it fires at ages 208, 216 and
                    // 224 with horizontal radii of about 12, 14.7 and 17.3.
                    job(new TerrainJobs.Ellipsoid(level, target,
                            10 * power * (1 + (age - 202) / 30.0), 10 * power, true));
                }
            }

            // The bite point comes from the layout helper, using target, direction and power. It
            // is used only from age 256 on.
            Vec3 bite = DevourLayouts.biteAt(target, dir, power);
            if (age == 234) {
                sound(high, AstralSounds.EATER_ROAR, 192, 0.8f);
                sound(high, SoundEvents.RAVAGER_ROAR, 192, 0.3f);
            }
            if (age == 256) {
                double br = 50 * power;
                // The crater is centred on the terrain surface at the bite's x and z, not at the
                // bite's own height.
                Vec3 bc = new Vec3(bite.x, surfaceY(bite.x, bite.z), bite.z);
                // At power 1 the flatten radius is 110, and the damage sphere reaches 80.
                job(new TerrainJobs.Flatten(bc, br * 2.2, 30));
                job(new TerrainJobs.Ellipsoid(level, bc, br, 40 * power, true));
                hurtSphere(bc, br * 1.6, 220, 3.5, true);
                sound(bc, SoundEvents.ANVIL_LAND, 192, 0.3f);
                sound(bc, SoundEvents.GENERIC_EXPLODE.value(), 192, 0.4f);
                sound(bc, AstralSounds.HEAVY_BLAST, 192, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, bc, 14, br * 0.5, 0);
                particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, bc, 200, br * 0.8, 0.12);
            }
            // Smoke from the bite crater; everything above it is thrown upward.
            if (age > 256 && age < 288) {
                if (age % 6 == 0)
                    sound(bite, SoundEvents.STONE_BREAK, 128, 0.3f + age % 4 * 0.1f);
                if (age % 3 == 0)
                    particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, bite, 20, 50 * power * 0.6, 0.1);
                // The search box is 50×power wide and 60 tall. Each tick, velocity is halved and
                // 0.9 upward is added, so entities keep climbing for the whole window.
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(bite, bite).inflate(50 * power, 60, 50 * power), Entity::isAlive)) {
                    if (immune(e)) continue;
                    e.setDeltaMovement(e.getDeltaMovement().scale(0.5).add(0, 0.9, 0));
                    syncMotion(e);
                }
            }

            if (age >= 282 && age < 318 && age % 8 == 0)
                sound(high, SoundEvents.ANVIL_LAND, 128, 0.3f + (age - 282) / 60f);
            if (age == 318) {
                sound(high, SoundEvents.WITHER_SHOOT, 96, 0.3f);
                sound(high, AstralSounds.EATER_LAUNCH, 192, 1.0f);
            }
            // The main blast. cr is 90 blocks at power 1.
            if (age == impact) {
                double cr = 90 * power;
                job(new TerrainJobs.Blast(target, cr + 1.7, 220 * power, 250 * power, 180));
                job(new TerrainJobs.Ellipsoid(level, target, cr, 62 * power, true));
                hurtSphere(target, 200 * power, 600, 6, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192, 0.25f);
                sound(target, AstralSounds.HEAVY_BLAST, 192, 0.35f);
                sound(target, AstralSounds.ANIME_IMPACT, 128, 0.5f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 192, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 60, cr * 0.6, 0);
                particles(ParticleTypes.CLOUD, target, 500, cr * 1.4, 0.6);
            }
            int t = age - impact;
            if (t > 0 && t <= 40 && t % 4 == 0) {
                double cr = 90 * power;
                // The damage ring's front moves linearly from cr out to 250×power over 40 ticks,
                // updated every 4 ticks. At power 1 and t=20 the front is 90 + 160×0.5 = 170, so
                // the band hit spans 154 to 172.
                double front = cr + (250 * power - cr) * t / 40.0;
                PlanetStrikes.hurtRing(this, target, front - 16 * power, front + 2, 14f, 1.8);
                if (t % 8 == 0)
                    sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192, 0.3f + t / 100f);
            }
            // The aftermath lasts 259 ticks after impact, with weak damage and fire and smoke
            // every fifth tick.
            if (t > 0 && t < 260 && t % 5 == 0) {
                double cr = 90 * power;
                hurtSphere(target, cr * 1.3, 18, 0.3, false);
                particles(ParticleTypes.LAVA, target, 30, cr * 0.6, 0);
                particles(ParticleTypes.LARGE_SMOKE, target.add(0, 10, 0), 40, cr, 0.05);
                particles(ParticleTypes.FLAME, target.add(0, 3, 0), 40, 220 * power * 0.5, 0.04);
            }
            if (age == 560) sound(high, AstralSounds.COSMIC_DRONE, 192, 0.3f);
        }

        /** Pulls entities within {@code radius} of the target up and around it;
         *  loose items and falling blocks are removed. Living entities are
         *  damaged when {@code bite} is set. */
        private void drawUp(double radius, boolean bite) {
            // The box query is square, so the horizontal distance check below trims it to a
            // circle.
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(target, target).inflate(radius, 48, radius), Entity::isAlive)) {
                if (immune(e)) continue;
                double dx = target.x - e.getX(), dz = target.z - e.getZ();
                // Horizontal distance only; height is handled separately.
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > radius) continue;
                // Items and falling blocks are removed instead of pushed.
                if (e instanceof ItemEntity || e instanceof FallingBlockEntity) {
                    e.discard();
                    continue;
                }
                // Inward pull plus a sideways swirl; the lift stops well above the mouth.
                double height = e.getY() - target.y;
                // Entities more than 36 blocks above the target get only a small lift, so they
                // hover instead of rising forever.
                double up = height < 36 ? 0.28 : 0.02;
                // dx and dz point toward the target, so the first terms pull inward and the second
                // terms form the perpendicular swirl. Clamping d to 1 avoids dividing by zero at
                // the centre. Example: an entity 10 blocks east has dx=-10, dz=0, d=10, giving x
                // velocity -0.12 (inward) and z velocity -0.18.
                Vec3 v = new Vec3(dx / Math.max(1, d) * 0.12 - dz / Math.max(1, d) * 0.18,
                        up, dz / Math.max(1, d) * 0.12 + dx / Math.max(1, d) * 0.18);
                // Velocity is replaced, not added, so the pattern overrides the entity's own
                // motion every tick.
                e.setDeltaMovement(v);
                syncMotion(e);
                if (bite && e instanceof LivingEntity le) {
                    // Called with bite true every tenth tick, so each drawn creature takes 3
                    // damage at that rate.
                    harm(le, source(), 3f);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Gravity shredder
    // ------------------------------------------------------------------

    public static class GravityShredder extends Strike {

        GravityShredder(ServerLevel level, Vec3 target, Vec3 dir,
                        UUID caster, long seed, double power) {
            super(level, WeaponType.GRAVITY_SHREDDER, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            final int impact = type.impactTick;
            // The vortex centre comes from the layout helper, and most effects follow it rather
            // than the target.
            final Vec3 orbit = DevourLayouts.orbitAt(target);
            final double r = 70 * power;

            if (age == 0) sound(target, AstralSounds.SHREDDER_HUM, 160, 1.0f);
            if (age > 4 && age < 46 && age % 24 == 0)
                sound(orbit, SoundEvents.WARDEN_HEARTBEAT, 192, 0.5f);
            if (age == 46) sound(orbit, SoundEvents.BEACON_POWER_SELECT, 192, 0.3f);
            // ~2.5s: the ground is eaten from the outside in.
            if (age == 50) {
                // Swallow mode: the 70-block disc at power 1 is eaten ring by ring from the rim
                // inward, only about 10 deep, over 100 ticks.
                job(new Devour(level, target, r, 10 * power, 100, true));
                sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 192, 0.4f);
            }
            if (age >= 50 && age < 168) {
                if (age % 10 == 0)
                    sound(target, SoundEvents.STONE_BREAK, 128, 0.4f + age % 3 * 0.1f);
                // Within the 50 to 167 window this matches at ages 50 and 126.
                if ((age - 50) % 76 == 0)
                    sound(orbit, AstralSounds.SHREDDER_GRIND, 192, 1.0f);
                if (age % 3 == 0)
                    particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, orbit, 10, 80 * power * 0.6, 0.05);
                // Whatever is in the vortex is spun around the orbit point.
                spin(orbit, r * 1.3, 80 * power * 0.55, age % 10 == 0 ? 3f : 0f);
            }

            if (age == 168) {
                sound(orbit, SoundEvents.WARDEN_SONIC_CHARGE, 192, 0.3f);
                sound(orbit, SoundEvents.ANVIL_LAND, 192, 0.3f);
                sound(orbit, AstralSounds.SHREDDER_HUM, 192, 0.8f);
            }
            if (age >= 168 && age < 210) {
                if (age % 6 == 0)
                    sound(orbit, SoundEvents.ANVIL_LAND, 128, 0.4f + (age - 168) / 80f);
                particles(ParticleTypes.CRIT, orbit, 12, 3 * power, 0.4);
                // The ring shrinks to 1.5 blocks and the reach grows to 1.6r, drawing everything
                // into a tight column with 4 damage every fifth tick.
                spin(orbit, r * 1.6, 1.5, age % 5 == 0 ? 4f : 0f);
            }
            // ~10.5s: everything around the orbit point is driven straight down.
            if (age == 210) sound(orbit, SoundEvents.WARDEN_SONIC_BOOM, 192, 0.3f);
            if (age >= 210 && age < impact) {
                // Square box, 98 blocks tall, with no circular trim. Every entity inside falls
                // straight down at 3.5 blocks per tick until impact.
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(orbit, orbit).inflate(r, 98, r), Entity::isAlive)) {
                    if (immune(e)) continue;
                    e.setDeltaMovement(0.0, -3.5, 0.0);
                    syncMotion(e);
                }
            }
            if (age == impact) {
                double cr = 60 * power;
                // The depth is capped by the room above the world bottom (less 4), then raised to
                // at least 0.6×cr. Example: power 1, target y 64, bottom -64 gives min(150, 124) =
                // 124, and max(36, 124) = 124.
                double depth = Math.min(150 * power, target.y - level.getMinY() - 4);
                depth = Math.max(cr * 0.6, depth);
                // With depth 124 and target y 64: mid is 33, and bottom is 64 - 31 - 93 + 10 =
                // -50.
                Vec3 mid = target.add(0, -depth * 0.25, 0);
                Vec3 bottom = target.add(0, -depth * 0.25 - depth * 0.75
                        + 20 * power * 0.5, 0);
                job(new TerrainJobs.Blast(target, cr * 0.95, cr * 1.9, 160 * power, 120));
                // Then makes the Lump wait until the Ellipsoid cut is finished, so the stone is
                // placed after the cavity is cut rather than being overwritten by it.
                job(new Then(
                        new TerrainJobs.Ellipsoid(level, mid, cr, depth * 0.75, true),
                        new Lump(level, bottom, 20 * power)));
                hurtSphere(target, 160 * power, 520, 5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192, 0.2f);
                sound(target, AstralSounds.HEAVY_BLAST, 192, 0.3f);
                sound(target, AstralSounds.SHREDDER_SLAM, 192, 1.0f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 192, 0.35f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 50, cr * 0.6, 0);
                particles(ParticleTypes.REVERSE_PORTAL, target, 600, cr * 1.2, 0.6);
            }
            int t = age - impact;
            if (t > 0 && t <= 30 && t % 3 == 0) {
                double cr = 60 * power;
                // The front moves from cr to 160×power over 30 ticks, every 3 ticks. At power 1
                // and t=15 it is 60 + 100×0.5 = 110.
                double front = cr + (160 * power - cr) * t / 30.0;
                PlanetStrikes.hurtRing(this, target, front - 14 * power, front + 2, 12f, 2.0);
            }
            if (t > 0 && t < 200 && t % 6 == 0) {
                particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, target, 30, 60 * power, 0.06);
                particles(ParticleTypes.LARGE_SMOKE, target.add(0, 8, 0), 30, 60 * power * 1.4, 0.04);
            }
            if (age == 420) sound(orbit, SoundEvents.BEACON_DEACTIVATE, 192, 0.3f);
        }

        /** Swirls entities around a centre, pulling them toward the given ring
         *  radius; loose items and falling blocks are removed. */
        private void spin(Vec3 c, double radius, double ring, float hurt) {
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(c, c).inflate(radius, 100, radius), Entity::isAlive)) {
                if (immune(e)) continue;
                // The distance check trims the square box to a circle in the horizontal plane.
                if (Math.hypot(e.getX() - c.x, e.getZ() - c.z) > radius) continue;
                if (e instanceof ItemEntity || e instanceof FallingBlockEntity) {
                    e.discard();
                    continue;
                }
                Vec3 off = e.position().subtract(c);
                Vec3 flat = new Vec3(off.x, 0, off.z);
                // The 0.5 floor keeps the division below finite for an entity directly over the
                // centre.
                double d = Math.max(0.5, flat.length());
                Vec3 out = flat.scale(1 / d);
                // The outward unit vector rotated a quarter turn in the horizontal plane gives the
                // sideways swirl.
                Vec3 round = new Vec3(-out.z, 0, out.x);
                // The radial term pushes out inside the ring and pulls in outside it. Example:
                // ring 44 gives +1.2 at d=34 and -1.2 at d=54. The vertical term eases entities
                // toward the centre's height, capped at ±0.6; one 10 blocks above gets -1.0,
                // clamped to -0.6.
                Vec3 v = out.scale((ring - d) * 0.12).add(round.scale(0.7))
                        .add(0, Math.max(-0.6, Math.min(0.6, -off.y * 0.1)), 0);
                e.setDeltaMovement(v);
                syncMotion(e);
                // The spin moves entities through the air every tick, so fall distance is cleared
                // to stop it piling up.
                e.fallDistance = 0;
                if (hurt > 0 && e instanceof LivingEntity le)
                    harm(le, source(), hurt);
            }
        }
    }

    /** A terrain job that runs only once another has finished. */
    static final class Then extends TerrainJobs.Job {
        private final TerrainJobs.Job first, second;
        /**
         * Stays true once set, so a finished first job is never stepped again.
         */
        private boolean firstDone;

        Then(TerrainJobs.Job first, TerrainJobs.Job second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            if (!firstDone) firstDone = first.step(level, budget);
            // The second job starts on the same call the first one finishes, provided both budget
            // counters still have room. The short circuit skips it otherwise. The result is true
            // only when the second job reports done.
            return firstDone && budget[0] > 0 && budget[1] > 0 && second.step(level, budget);
        }
    }

    /** An irregular lump of dense stone placed around a centre, layer by layer
     *  from the top; it waits while the chunks it needs are not ready. */
    static final class Lump extends TerrainJobs.Job {
        /**
         * Blackstone appears twice, so it is picked from two of the eight slots.
         */
        private static final BlockState[] CRUSHED = {
                Blocks.DEEPSLATE.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState(),
                Blocks.OBSIDIAN.defaultBlockState(), Blocks.COBBLED_DEEPSLATE.defaultBlockState(),
                Blocks.TUFF.defaultBlockState(), Blocks.BLACKSTONE.defaultBlockState(),
                Blocks.CRYING_OBSIDIAN.defaultBlockState(), Blocks.MAGMA_BLOCK.defaultBlockState()
        };

        private final double cx, cy, cz, r;
        private final int minX, maxX, minZ, maxZ, minY;
        private int x, y, z;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Lump(ServerLevel level, Vec3 c, double r) {
            this.cx = c.x;
            this.cy = c.y;
            this.cz = c.z;
            this.r = r;
            this.minX = (int) Math.floor(cx - r);
            this.maxX = (int) Math.ceil(cx + r);
            this.minZ = (int) Math.floor(cz - r);
            this.maxZ = (int) Math.ceil(cz + r);
            // Both ends of the vertical scan are clamped to the world. The floor stays one above
            // the minimum.
            this.minY = Math.max(level.getMinY() + 1, (int) Math.floor(cy - r));
            this.x = minX;
            this.z = minZ;
            this.y = Math.min(level.getMaxY(), (int) Math.ceil(cy + r));
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Scan order is x fastest, then z, then y downward from the top. The cursor fields
            // keep their place when the budget runs out, so the next call resumes there.
            while (budget[0] > 0 && budget[1] > 0) {
                if (y < minY) return true;
                double dx = x + 0.5 - cx, dy = y + 0.5 - cy, dz = z + 0.5 - cz;
                // A per-position hash varies the radius, making the surface bumpy instead of a
                // clean sphere.
                double lumpy = r * (0.85 + 0.25 * TerrainJobs.hash(x, y * 3, z));
                boolean in = dx * dx + dy * dy + dz * dz <= lumpy * lumpy;
                // Returning before spending budget or moving the cursor means the same position is
                // retried on the next call once its chunk is ready. Only positions inside the
                // shape wait.
                if (in && !TerrainJobs.ready(level, x, z)) return false;
                // The visit counter is spent for every position scanned, including those outside
                // the shape.
                budget[0]--;
                if (in) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Only air or blocks TerrainJobs allows breaking are replaced. Anything else
                    // is left in place and spends no edit budget.
                    if (state.isAir() || TerrainJobs.canBreak(level, pos, state)) {
                        // A second hash picks the material. The modulo folds the scaled value back
                        // into the array range.
                        TerrainJobs.put(level, pos, CRUSHED[(int)
                                (TerrainJobs.hash(z, x, y) * CRUSHED.length) % CRUSHED.length], FLAGS);
                        budget[1]--;
                    }
                }
                if (++x > maxX) {
                    x = minX;
                    if (++z > maxZ) {
                        z = minZ;
                        y--;
                    }
                }
            }
            // Budget exhausted before the scan ended; the job is not yet done.
            return false;
        }
    }

    /**
     * Eats a roughly round area column by column, from a fixed top down to a
     * ragged floor, admitting columns evenly over the given duration.
     */
    static final class Devour extends TerrainJobs.Job {
        private final List<int[]> columns = new ArrayList<>(); // {x, z, floorY, order}
        private final int top, duration;
        /**
         * y holds MIN_VALUE while no column is in progress. chunk remembers the last chunk
         * claimed, so consecutive columns in one chunk claim only once.
         */
        private int ticks, index, y = Integer.MIN_VALUE;
        private long chunk = Long.MIN_VALUE;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        /**
         * @param duration eaten over this many ticks, columns admitted linearly
         * @param swallow  eat ring by ring from the outside in, with a sharper floor
         */
        Devour(ServerLevel level, Vec3 c, double r, double depth, int duration, boolean swallow) {
            // Clamped so step never divides by zero.
            this.duration = Math.max(1, duration);
            int cx = (int) Math.floor(c.x), cy = (int) Math.floor(c.y), cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            // Every column is eaten from 30 blocks above the centre down to its own floor, clamped
            // to the world top.
            top = Math.min(level.getMaxY(), cy + 30);
            List<double[]> keyed = new ArrayList<>();
            for (int dx = -ir; dx <= ir; dx++)
                for (int dz = -ir; dz <= ir; dz++) {
                    // f is the squared distance as a fraction of r squared: 0 at the centre and 1
                    // on the rim. Columns outside the circle are skipped. At r=70 that leaves
                    // roughly 15,400 columns.
                    double f = (dx * dx + dz * dz) / (r * r);
                    if (f > 1) continue;
                    // Ragged floor, deepest at the centre.
                    double rag = TerrainJobs.hash(cx + dx, 7, cz + dz);
                    // Floor depth is depth × (1-f)^exponent × (0.85 + 0.3×hash), held above the
                    // world bottom. Example: depth 34, hash 0.5, exponent 0.6: at the centre 34
                    // blocks deep; at f=0.75, 0.25^0.6 ≈ 0.435 gives about 15. The swallow
                    // exponent of 0.35 keeps the walls steeper.
                    int floor = Math.max(level.getMinY() + 1,
                            cy - (int) Math.round(depth * Math.pow(1 - f, swallow ? 0.35 : 0.6) * (0.85 + rag * 0.3)));
                    // Eating order: outside-in ring by ring, sweeping around each
                    // ring; otherwise roughly centre-out with some noise.
                    double key;
                    if (swallow) {
                        // The rim gives ring 0 and the centre floor(r/3), 23 at r=70, so rings
                        // about 3 blocks wide are eaten from the outside in.
                        double ring = Math.floor((1 - Math.sqrt(f)) * r / 3.0);
                        // The angle maps to 0–1 and is scaled by 0.98, so each ring's keys stay
                        // below the next ring's.
                        key = ring + (Math.atan2(dz, dx) / (2 * Math.PI) + 0.5) * 0.98;
                    } else {
                        // Mostly distance from the centre, with the column hash mixed in so the
                        // edge of the eaten area is uneven.
                        key = Math.sqrt(f) * 0.65 + rag * 0.35;
                    }
                    keyed.add(new double[]{key, cx + dx, cz + dz, floor});
                }
            keyed.sort(Comparator.comparingDouble(k -> k[0]));
            for (int i = 0; i < keyed.size(); i++) {
                double[] k = keyed.get(i);
                // The fourth slot keeps each column's position in the sorted order after
                // chunkOrder regroups the list.
                columns.add(new int[]{(int) k[1], (int) k[2], (int) k[3], i});
            }
            // Group columns by chunk within bands of the eating order.
            int waves = swallow ? Math.max(4, (int) (r / 6)) : 6;
            TerrainJobs.chunkOrder(columns, col -> col[3], Math.max(1.0, (double) columns.size() / waves));
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            ticks++;
            // Columns are admitted in proportion to elapsed ticks. Example: 15,400 columns over
            // 102 ticks allows 151 on the first call and all of them by tick 102. ticks rises on
            // every call, so columns held back by a short budget carry over.
            int allow = (int) Math.min(columns.size(), Math.ceil((double) (columns.size() * ticks) / duration));
            while (index < allow && budget[0] > 0 && budget[1] > 0
                    && TerrainJobs.ready(level, columns, index)) {
                int[] col = columns.get(index);
                if (y == Integer.MIN_VALUE) {
                    long ch = TerrainJobs.chunkOf(col[0], col[1]);
                    if (ch != chunk) {
                        // A column in a new chunk needs a section claim. If the claim fails, the
                        // loop stops and the column is retried on a later call.
                        if (!TerrainJobs.claimSection()) break;
                        chunk = ch;
                    }
                    y = top;
                }
                // Each column runs from top down to its floor, inclusive. y survives between
                // calls, so a half-eaten column resumes where it stopped.
                while (y >= col[2] && budget[0] > 0 && budget[1] > 0) {
                    budget[0]--;
                    pos.set(col[0], y, col[1]);
                    BlockState state = level.getBlockState(pos);
                    if (TerrainJobs.canBreak(level, pos, state)) {
                        TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                        budget[1]--;
                    }
                    y--;
                }
                if (y < col[2]) {
                    index++;
                    y = Integer.MIN_VALUE;
                }
            }
            // Done once every column has been eaten to its floor.
            return index >= columns.size();
        }
    }
}
