/*
 * Runs the Magnetar strike as a per-tick script in which Main.tick compares the strike's age
 * against MagnetarLayouts phase constants and a few fixed ticks, then plays sounds, spawns
 * particles, moves and damages entities, and queues terrain jobs. Positions come from
 * MagnetarLayouts, built from the target, the horizontal heading dh and power. Random spots, radii
 * and pitches come from one RandomSource seeded with the strike seed, so the order of draws
 * decides the layout. The iron helper scores entities for the magnetic pull, its damage and the
 * polarity flip. Magnetize is a budgeted terrain job that turns metal blocks in a disc of columns
 * to air.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.MagnetarLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Magnetar strike: a scripted, tick-driven sequence of magnetic pulls,
 * terrain jobs, blasts, sounds and particles around the target.
 */
public final class MagnetarStrikes {

    /**
     * Not instantiated; the class only groups the iron helpers, the Magnetize job and the Main
     * strike.
     */
    private MagnetarStrikes() {}

    /**
     * Blocks Magnetize turns to air; the match is on the block alone, so every state of these
     * blocks counts, such as a rail in any orientation.
     */
    static final Set<Block> METAL = Set.of(
            Blocks.IRON_ORE, Blocks.DEEPSLATE_IRON_ORE, Blocks.COPPER_ORE,
            Blocks.DEEPSLATE_COPPER_ORE, Blocks.GOLD_ORE, Blocks.DEEPSLATE_GOLD_ORE,
            Blocks.RAW_IRON_BLOCK, Blocks.RAW_COPPER_BLOCK, Blocks.RAW_GOLD_BLOCK,
            Blocks.IRON_BLOCK, Blocks.RAIL, Blocks.POWERED_RAIL,
            Blocks.DETECTOR_RAIL, Blocks.ACTIVATOR_RAIL, Blocks.ANVIL,
            Blocks.CHIPPED_ANVIL, Blocks.DAMAGED_ANVIL, Blocks.IRON_CHAIN,
            Blocks.IRON_BARS, Blocks.IRON_DOOR, Blocks.IRON_TRAPDOOR, Blocks.CAULDRON,
            Blocks.HOPPER, Blocks.LANTERN, Blocks.HEAVY_WEIGHTED_PRESSURE_PLATE);

    /**
     * Items that iron counts; the match is on item identity only, so damage or enchantments make
     * no difference.
     */
    static final Item[] IRON_GEAR = {
            Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS,
            Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE, Items.CHAINMAIL_LEGGINGS,
            Items.CHAINMAIL_BOOTS, Items.IRON_SWORD, Items.IRON_AXE, Items.SHIELD};

    /**
     * The six slots iron inspects, which caps a living entity's score at 6.
     */
    static final EquipmentSlot[] SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND};

    /** Number of iron pieces worn or held; iron golems and minecarts count as 4. */
    static int iron(Entity e) {
        // Golems and minecarts get a fixed 4 without any equipment check; a minecart is not a
        // LivingEntity, so pull and the flip move it by this score but never harm it.
        if (e instanceof IronGolem || e instanceof AbstractMinecart) return 4;
        if (e instanceof LivingEntity l) {
            int n = 0;
            // Each slot adds at most one because of the break; a zombie with a chainmail helmet,
            // an iron chestplate and an iron sword scores 3.
            for (EquipmentSlot s : SLOTS) {
                Item it = l.getItemBySlot(s).getItem();
                for (Item g : IRON_GEAR) {
                    if (it == g) {
                        n++;
                        break;
                    }
                }
            }
            return n;
        }
        // Dropped items and every other non-living entity score 0.
        return 0;
    }

    /**
     * Removes metal blocks from every column within the radius, from the
     * surface down to the given depth.
     */
    static final class Magnetize extends TerrainJobs.Job {
        private static final BlockState AIR = Blocks.AIR.defaultBlockState();
        /**
         * One entry per column as {x, z, squared horizontal distance}, filled once by the
         * constructor and consumed in order through index.
         */
        private final List<int[]> cols = new ArrayList<>();
        /**
         * topY caps where each column starts scanning at 24 blocks above the centre; a centre at y
         * 64.3 gives 88, so taller terrain is scanned only from there down.
         */
        private final int depth, topY;
        /**
         * Next column to process; it persists across step calls so work resumes where the budget
         * ran out.
         */
        private int index;
        /**
         * Reused for every block read instead of allocating a position per block.
         */
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Magnetize(Vec3 c, double r, int depth) {
            this.depth = depth;
            // floor rather than a cast so negative coordinates land in the right column, e.g. x
            // -0.5 gives -1 instead of 0.
            int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z);
            // Scans a square of half-width ceil(r) and keeps points with d2 <= r*r; for r 30 the
            // corner (30, 30) has d2 1800 > 900 and is dropped.
            int ir = (int) Math.ceil(r);
            this.topY = (int) Math.floor(c.y) + 24;
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    int d2 = dx * dx + dz * dz;
                    if (d2 <= r * r) cols.add(new int[] {cx + dx, cz + dz, d2});
                }
            }
            // Reordered only after every column is collected; step consumes them in the resulting
            // order.
            TerrainJobs.spreadOrder(cols, r);
        }

        /**
         * Works through whole columns while both budget counters are positive, returning true once
         * every column is done and false when it must be called again. budget[0] pays one per
         * block read; budget[1] pays one per block removed plus one per column. The counters are
         * checked only between columns, so a started column always finishes and either counter can
         * end below zero.
         */
        @Override
        public boolean step(ServerLevel level, int[] budget) {
            while (index < cols.size() && budget[0] > 0 && budget[1] > 0) {
                // Checked before index advances, so a column that is not ready is retried on the
                // next call instead of being skipped.
                if (!TerrainJobs.ready(level, cols, index)) return false;
                int[] col = cols.get(index++);
                int surface = Math.min(topY, level.getHeight(Heightmap.Types.MOTION_BLOCKING, col[0], col[1]));
                // Inclusive range, so depth 14 reads 15 blocks per column, from the capped surface
                // down.
                for (int y = surface; y >= surface - depth; y--) {
                    pos.set(col[0], y, col[1]);
                    budget[0]--;
                    BlockState state = level.getBlockState(pos);
                    if (METAL.contains(state.getBlock())) {
                        TerrainJobs.put(level, pos, AIR, 50);
                        budget[1]--;
                    }
                }
                // Per-column charge, so columns without any metal still consume budget[1].
                budget[1]--;
            }
            return index >= cols.size();
        }
    }

    // ===== the magnetar ===================================================

    public static final class Main extends Strike {
        /**
         * Horizontal unit heading that every MagnetarLayouts position is built from.
         */
        private final Vec3 dh;
        /**
         * Seeded from the strike seed, so the same seed and draw order reproduce the same spots,
         * radii and pitches; adding, removing or moving any draw in tick or strew shifts every
         * later value.
         */
        private final RandomSource rnd;

        public Main(ServerLevel level, Vec3 target, Vec3 dir, UUID casterId, long seed, double power) {
            super(level, WeaponType.MAGNETAR, target, dir, casterId, seed, power);
            Vec3 h = new Vec3(dir.x, 0, dir.z);
            // Falls back to +Z when the aim is nearly vertical: a squared horizontal length below
            // 1e-4 means a horizontal length under 0.01, which gives no usable heading.
            this.dh = h.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : h.normalize();
            this.rnd = RandomSource.create(seed);
        }

        private Vec3 onGround(Vec3 v) {
            // Keeps x and z and takes y from surfaceY, so the input height is ignored.
            return new Vec3(v.x, surfaceY(v.x, v.z), v.z);
        }

        /**
         * Picks a ground point in the ring between rIn and r around c from two rnd draws; the
         * square root pushes distances outward so points spread over the ring's area instead of
         * crowding the inner edge, e.g. rIn 2, r 30 and a draw of 0.25 give d = 2 + 0.5 * 28 = 16.
         */
        private Vec3 spot(Vec3 c, double rIn, double r) {
            double a = rnd.nextDouble() * Math.PI * 2;
            double d = rIn + Math.sqrt(rnd.nextDouble()) * (r - rIn);
            return onGround(c.add(Math.cos(a) * d, 0, Math.sin(a) * d));
        }

        /** A magnetic field — iron is dragged in, with a vortex curl. */
        private void pull(Vec3 heart, double reach, double strength) {
            // The box is a cube of half-side reach; the distance test below trims it to a sphere.
            for (Entity e : level.getEntities((Entity) null, new AABB(heart, heart).inflate(reach), Entity::isAlive)) {
                if (immune(e)) continue;
                int iron = iron(e);
                boolean light = e instanceof ItemEntity;
                // Only living entities, dropped items and minecarts are moved; anything else in
                // range is left alone.
                if (!(e instanceof LivingEntity) && !light && !(e instanceof AbstractMinecart)) continue;
                Vec3 to = heart.subtract(e.position());
                double d = to.length();
                // Entities within 0.01 of the heart are skipped so dividing by d stays well
                // defined.
                if (d > reach || d < 0.01) continue;
                // The force grows by 0.35 per iron piece over 1, is 1.0 for items and 0.25 for
                // living entities without iron, then falls linearly from full at the heart to half
                // at reach; strength 0.55 on a golem halfway out gives 0.55 * 2.4 * 0.75 = 0.99.
                double k = strength * (iron > 0 ? 1.0 + iron * 0.35 : light ? 1.0 : 0.25)
                        * (1.0 - 0.5 * d / reach);
                Vec3 v;
                // Inside a core of 8.4 * power blocks the push turns tangential: (-to.z, to.x) is
                // the inward vector rotated a quarter turn in the horizontal plane, with a lift
                // growing with d, so entities circle the heart instead of piling into it.
                if (d < 14.0 * power * 0.6) {
                    v = new Vec3(-to.z, 0.05 * d, to.x).normalize().scale(0.6 * k);
                } else v = to.scale(1.0 / d).scale(k);
                // Old motion is kept at 60% before the pull is added, which bounds the build-up:
                // repeated alone, this step settles at 2.5 times a constant push.
                e.setDeltaMovement(e.getDeltaMovement().scale(0.6).add(v));
                syncMotion(e);
                // Clearing fall distance on every pulled tick means height gained while held by
                // the field does not count toward fall damage.
                e.fallDistance = 0;
                // Damage falls only on ticks where age is a multiple of 10, and only on living
                // entities carrying iron: 1.5 per piece times power, so full iron armour and a
                // shield at power 1 deal 7.5.
                if (iron > 0 && e instanceof LivingEntity l && age % 10 == 0)
                    harm(l, source(), (float) (1.5 * iron * power));
            }
        }

        /** Pushes entities radially away from the centre, weaker toward the edge. */
        private void fling(Vec3 c, double r, double knock) {
            // Same cube-then-sphere filter as pull, but every alive entity that is not immune is
            // pushed, whatever its type.
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(r), Entity::isAlive)) {
                if (immune(e)) continue;
                Vec3 d = e.position().subtract(c);
                double len = d.length();
                if (len > r || len < 0.01) continue;
                // f falls from 1 at the centre to 0 at r; with r 10 and knock 1.4, an entity 5
                // blocks out gets 0.7 outward and 0.35 upward, while a negative knock drags inward
                // and down.
                double f = 1.0 - len / r;
                e.push(d.x / len * knock * f, 0.5 * knock * f, d.z / len * knock * f);
                syncMotion(e);
            }
        }

        /**
         * Each block below fires either on one exact age or across a window, often thinned with
         * age % n, and blocks are independent, so several can fire on one tick. me, heart and home
         * are computed every tick from MagnetarLayouts whether or not any block uses them. Terrain
         * work is handed to job, while damage, knockback, sounds and particles happen on the tick
         * itself.
         */
        @Override
        public void tick() {
            double p = power;
            Vec3 me = MagnetarLayouts.at(target, dh, power, age);
            Vec3 heart = MagnetarLayouts.heart(target, dh, power, age);
            Vec3 home = onGround(MagnetarLayouts.home(target, dh, power));

            if (age == 0)
                sound(target, AstralSounds.MAGNETO_FIELD, 256, 1.0f);
            if (age < MagnetarLayouts.RISE_0 && age % 4 == 0)
                particles(ParticleTypes.ELECTRIC_SPARK, target.add(0, 6 * p, 0), 20, 8 * p, 0.05);

            if (age == MagnetarLayouts.RISE_0) {
                sound(home, AstralSounds.VR_RISE, 320, 0.8f);
                sound(home, AstralSounds.MAGNETO_TEAR, 320, 0.8f);

                particles(ParticleTypes.EXPLOSION, home.add(0, 1, 0), 6, 3 * p, 0);
                particles(ParticleTypes.LARGE_SMOKE, home.add(0, 1, 0), 60, 4 * p, 0.05);
                fling(home, 10 * p, 1.4);
                job(new TerrainJobs.Ellipsoid(level, home, 5 * p, 4 * p, true));
                job(new TerrainJobs.Blast(home, 4 * p, 11 * p, 16 * p, 10));
                hurtSphere(home, 9 * p, (float) (14 * p), 1.6, true);
            }
            if (age > MagnetarLayouts.RISE_0 && age < MagnetarLayouts.RISE_1 && age % 3 == 0)
                particles(ParticleTypes.ELECTRIC_SPARK, me.add(0, 6.5 * p, 0), 24, 2.5 * p, 0.1);
            if (age == MagnetarLayouts.RISE_1)
                sound(heart, SoundEvents.BEACON_POWER_SELECT, 256, 0.5f);

            if (age == MagnetarLayouts.RIP_0) {
                // Metal is stripped from a 30 * power disc around the ground below the target, 15
                // blocks deep per column.
                job(new Magnetize(onGround(target), 30 * p, 14));
                sound(target, AstralSounds.VR_QUAKE, 384, 0.9f);
                sound(target, AstralSounds.TRACTOR_BEAM, 320, 0.6f);
            }
            // Random craters around the target every third tick.
            if (age >= MagnetarLayouts.RIP_0 && age < MagnetarLayouts.RIP_1 && age % 3 == 0) {
                Vec3 s = spot(target, 2, 30 * p);
                // Radius drawn between 2.6 and 5.2, then scaled by sqrt(power), so power 4 gives
                // 5.2 to 10.4.
                double r = (2.6 + rnd.nextDouble() * 2.6) * Math.sqrt(p);
                // Since this window runs only on ticks divisible by 3, age / 3 % 2 alternates the
                // Ellipsoid's last argument between consecutive craters.
                job(new TerrainJobs.Ellipsoid(level, s, r, r * 0.85, age / 3 % 2 == 0));
                hurtSphere(s, r * 2, (float) (14 * p), -1.2, true);

                particles(ParticleTypes.EXPLOSION, s.add(0, 1, 0), 2, r, 0);
                particles(ParticleTypes.CRIT, s.add(0, 1, 0), 30, r, 0.4);

                // Ticks since RIP_0 modulo 12: beat 0 plays the tear and beat 6 the explosion, and
                // only those ticks draw a pitch from rnd.
                int beat = (age - MagnetarLayouts.RIP_0) % 12;
                if (beat == 0)
                    sound(s, AstralSounds.MAGNETO_TEAR, 256, 0.85f + rnd.nextFloat() * 0.25f);
                else if (beat == 6)
                    sound(s, SoundEvents.GENERIC_EXPLODE.value(), 160, 0.6f + rnd.nextFloat() * 0.2f);
            }

            // A hum every 40 ticks counted from RIP_0, stopping before RING_0.
            if (age >= MagnetarLayouts.RIP_0 && age < MagnetarLayouts.RING_0 && (age - MagnetarLayouts.RIP_0) % 40 == 0)
                sound(heart, AstralSounds.SHREDDER_HUM, 320, 0.6f);
            // Fixed ages rather than MagnetarLayouts constants, so shifting the phase constants
            // does not move this blast or the cracks that follow.
            if (age == 126)
                job(new TerrainJobs.Blast(onGround(target), 0, 30 * p, 39 * p, 60));
            if (age == 146)
                Wreckage.cracks(this, onGround(target), 6 * p, 5, 21 * p, 2 * Math.sqrt(p), 2, 30, rnd);

            // The field pulls in three separate windows, from RIP_0 to SLAB_THROW, STORM_0 to FLIP
            // and COMET_0 to DRIVE, always toward heart as recomputed from age; at power 1 it
            // reaches 48 blocks.
            if ((age >= MagnetarLayouts.RIP_0 && age < MagnetarLayouts.SLAB_THROW) || (age >= MagnetarLayouts.STORM_0 && age < MagnetarLayouts.FLIP) || (age >= MagnetarLayouts.COMET_0 && age < MagnetarLayouts.DRIVE))
                pull(heart, 48 * p, 0.55);

            if (age >= MagnetarLayouts.RIP_0 && age < MagnetarLayouts.COMET_1 && age % 2 == 0)
                particles(ParticleTypes.ELECTRIC_SPARK, heart, 20, 14 * p * 0.7, 0.3);
            if (age == MagnetarLayouts.RING_0)
                sound(heart, AstralSounds.SHREDDER_GRIND, 320, 0.7f);

            if (age >= MagnetarLayouts.RING_0 && age < MagnetarLayouts.COMET_0 && (age - MagnetarLayouts.RING_0) % 40 == 0)
                sound(heart, AstralSounds.MAGNETO_RING, 320, age < MagnetarLayouts.RAIL_0 ? 1.0f : 0.6f);
            // The rail runs from point 0 to point RAIL_N - 1 of railFrom; the cleave sits 4.5
            // blocks above their midpoint, is oriented by Layouts.side(dh), and the sound plays at
            // point 18.
            if (age == MagnetarLayouts.RAIL_0) {
                Vec3 a = onGround(MagnetarLayouts.railFrom(target, dh, p, 0));
                Vec3 b = onGround(MagnetarLayouts.railFrom(target, dh, p, MagnetarLayouts.RAIL_N - 1));

                sound(onGround(MagnetarLayouts.railFrom(target, dh, p, 18)), AstralSounds.MAGNETO_RAIL, 384, 1.0f);
                Vec3 mid = a.add(b).scale(0.5);
                job(new TerrainJobs.Cleave(level, mid.add(0, 4.5, 0), Layouts.side(dh), 36 * p, 3.0, 1.5));
            }
            // Damage travels along the rail over 24 ticks.
            if (age >= MagnetarLayouts.RAIL_0 && age < MagnetarLayouts.RAIL_UP && age % 2 == 0) {
                // Maps the 24 ticks after RAIL_0 onto rail points, e.g. 12 ticks in gives RAIL_N /
                // 2 truncated; the guard stops the walk once it passes the last point, and since
                // only even ticks run, each of the 12 hits covers RAIL_N / 12 points' worth of
                // rail.
                int k = (int) (((age - MagnetarLayouts.RAIL_0) / 24.0) * MagnetarLayouts.RAIL_N);
                if (k < MagnetarLayouts.RAIL_N) {
                    Vec3 g = onGround(MagnetarLayouts.railFrom(target, dh, p, k));
                    hurtSphere(g, 3 * p, (float) (8 * p), -1.4, true);
                    particles(ParticleTypes.CRIT, g.add(0, 1, 0), 24, 1.5 * p, 0.4);
                    particles(ParticleTypes.LARGE_SMOKE, g.add(0, 0.5, 0), 6, 1.5 * p, 0.03);
                }
            }
            if (age == MagnetarLayouts.RAIL_WHIP)
                sound(heart, AstralSounds.MAGNETO_LASH, 384, 1.0f);
            // The lash sweeps back along the rail from its far end.
            if (age >= 324 && age <= MagnetarLayouts.RAIL_HIT) {
                // k walks from RAIL_N - 1 down to 0 over the 8 ticks starting 6 after RAIL_WHIP,
                // along railTo instead of railFrom; Math.max pins it at point 0, so later ticks
                // through RAIL_HIT keep striking the near end.
                int k = MagnetarLayouts.RAIL_N - 1 - (int) (((age - MagnetarLayouts.RAIL_WHIP - 6) / 8.0) * (MagnetarLayouts.RAIL_N - 1));
                Vec3 g = onGround(MagnetarLayouts.railTo(target, dh, p, Math.max(0, k)));
                hurtSphere(g, 6 * p, (float) (40 * p), 2.4, true);
                particles(ParticleTypes.EXPLOSION, g.add(0, 1, 0), 2, 2 * p, 0);
            }
            if (age == MagnetarLayouts.RAIL_HIT) {
                Vec3 g = onGround(target);
                job(new TerrainJobs.Cleave(level, g.add(0, 3, 0), MagnetarLayouts.whipDir(dh), 36 * p,
                        6.0 * Math.sqrt(p), 8 * p));
                // Craters at rail points 6, 18, 30 and so on below RAIL_N, every 12th starting
                // halfway into the first span; the particle loop below marks every 6th point from
                // 0.
                for (int k = 6; k < MagnetarLayouts.RAIL_N; k += 12) {
                    job(new TerrainJobs.Ellipsoid(level, onGround(MagnetarLayouts.railTo(target, dh, p, k)),
                            4 * p, 3 * p, true));
                }
                job(new TerrainJobs.Blast(g, 3 * p, 14 * p, 36 * p, 24));
                sound(g, AstralSounds.HEAVY_BLAST, 384, 0.7f);
                for (int k = 0; k < MagnetarLayouts.RAIL_N; k += 6) {
                    Vec3 s = onGround(MagnetarLayouts.railTo(target, dh, p, k));
                    particles(ParticleTypes.EXPLOSION_EMITTER, s, 1, 1, 0);
                    particles(ParticleTypes.LARGE_SMOKE, s.add(0, 1, 0), 20, 2 * p, 0.06);
                }
            }
            if (age == MagnetarLayouts.SLAB_0) {
                Vec3 g = onGround(MagnetarLayouts.slabFrom(target, dh, power));
                job(new TerrainJobs.Ellipsoid(level, g, 7 * p, 6.5 * p, true));
                // Damage reaches 1.5 times the 7 * power crater radius and the fling 2.4 times it,
                // i.e. 10.5 and 16.8 blocks at power 1.
                hurtSphere(g, 7 * p * 1.5, (float) (20 * p), 2.4, true);
                fling(g, 7 * p * 2.4, 1.6);

                sound(g, AstralSounds.VR_QUAKE, 384, 0.7f);
                sound(g, AstralSounds.MAGNETO_HURL, 384, 1.0f);

                particles(ParticleTypes.EXPLOSION_EMITTER, g, 3, 7 * p * 0.5, 0);
                particles(ParticleTypes.LARGE_SMOKE, g.add(0, 2, 0), 120, 7 * p, 0.08);
            }
            // Smoke under the slab's position for this age every fifth tick, lowered by 3 * power.
            if (age > MagnetarLayouts.SLAB_0 && age < MagnetarLayouts.SLAB_THROW && age % 5 == 0)
                particles(ParticleTypes.LARGE_SMOKE, MagnetarLayouts.slab(target, dh, power, age).add(0, -3 * p, 0), 30, 7 * p * 0.7, 0.05);
            // The rubble count 40 * min(3, power) stops growing past power 3, capping it at 120
            // pieces.
            if (age == MagnetarLayouts.SLAB_HIT) {
                Vec3 g = onGround(MagnetarLayouts.slabTo(target, dh, power));
                double r = 13 * p;

                job(new TerrainJobs.Ellipsoid(level, g, r, r * 0.75, true));
                job(new TerrainJobs.Blast(g, r * 0.9, r * 2.2, r * 2.8, 24));
                Wreckage.cracks(this, g, r, 5, r * 1.3, 2.5 * Math.sqrt(p), 3, 18, rnd);
                Wreckage.rubble(this, g, r * 1.05, r * 2.4, (int) (40 * Math.min(3, p)), rnd);
                hurtSphere(g, r * 2.4, (float) (90 * p), 4.5, true);

                sound(g, AstralSounds.HEAVY_BLAST, 384, 0.8f);
                sound(g, AstralSounds.MAGNETO_TEAR, 384, 0.7f);

                particles(ParticleTypes.EXPLOSION_EMITTER, g, 6, r * 0.5, 0);
                particles(ParticleTypes.CLOUD, g.add(0, 2, 0), 200, r, 0.4);
            }

            if (age == MagnetarLayouts.STORM_0) {
                sound(onGround(target), AstralSounds.VR_QUAKE, 384, 0.6f);
                particles(ParticleTypes.LARGE_SMOKE, onGround(target).add(0, 1, 0), 150, 30 * p * 0.7, 0.08);
            }

            // Storm sound every 50 ticks from STORM_0, placed 19.2 * power above the ground at the
            // target.
            if (age >= MagnetarLayouts.STORM_0 && age < MagnetarLayouts.STORM_1 && (age - MagnetarLayouts.STORM_0) % 50 == 0)
                sound(onGround(target).add(0, 32 * p * 0.6, 0), AstralSounds.MAGNETO_STORM, 384, 1.0f);

            if (age > MagnetarLayouts.STORM_0 && age < MagnetarLayouts.STORM_FULL && age % 3 == 0)
                particles(ParticleTypes.ELECTRIC_SPARK, target.add(0, 32 * p, 0), 40, 30 * p * 0.7, 0.3);
            // Storm impacts, each landing on its own seeded tick and spot.
            if (age >= MagnetarLayouts.STORM_DROP && age < MagnetarLayouts.STORM_1) {
                // Every tick in the window checks all STORM_N impacts; each fires on the single
                // age equal to its seeded drop tick plus STORM_FALL. Timing, spot and radius take
                // seed and i rather than rnd, so changes to rnd draws elsewhere do not move the
                // storm.
                for (int i = 0; i < MagnetarLayouts.STORM_N; i++) {
                    if (MagnetarLayouts.stormDrop(seed, i) + MagnetarLayouts.STORM_FALL == age) {
                        Vec3 g = onGround(MagnetarLayouts.stormSpot(target, seed, p, i));
                        double r = (2.4 + 1.8 * MagnetarLayouts.hash(seed, i, 204)) * Math.sqrt(p);

                        job(new TerrainJobs.Ellipsoid(level, g, r, r * 0.85, true));
                        // Impacts whose index is divisible by 3 also get a blast; even indices
                        // play the anvil sound, with pitch from another hash of the same seed and
                        // index.
                        if (i % 3 == 0)
                            job(new TerrainJobs.Blast(g, r, r * 2.4, r * 3.0, 6));

                        hurtSphere(g, r * 2.2, (float) (30 * p), 1.8, true);

                        particles(ParticleTypes.EXPLOSION, g.add(0, 1, 0), 2, r, 0);
                        particles(ParticleTypes.CRIT, g.add(0, 1, 0), 30, r, 0.5);
                        if (i % 2 == 0)
                            sound(g, AstralSounds.MAGNETO_ANVIL, 256, 0.8f + 0.4f * (float) MagnetarLayouts.hash(seed, i, 205));
                    }
                }
            }
            if (age == MagnetarLayouts.FLIP_0)
                sound(target.add(0, 10 * p, 0), AstralSounds.MAGNETO_FLIP, 512, 1.0f);

            // Polarity flip: everything nearby is thrown outward, iron hardest.
            if (age == MagnetarLayouts.FLIP) {
                // Unlike pull, the flip throws every alive entity that is not immune within 56 *
                // power, not just living entities, items and minecarts.
                for (Entity e : level.getEntities((Entity) null, new AABB(heart, heart).inflate(56 * p), Entity::isAlive)) {
                    if (immune(e)) continue;
                    Vec3 d = e.position().subtract(heart);
                    double len = d.length();
                    if (len < 0.01 || len > 56 * p) continue;
                    // k is 0.8 plus 0.5 per iron piece, times a falloff from 1 at the heart to 0.5
                    // at the edge; a bare mob at the heart gets 1.6 outward and 0.84 up, a golem
                    // 5.6 outward and 1.44 up, added to its current motion.
                    double k = (0.8 + 0.5 * iron(e)) * (1.0 - 0.5 * len / (56 * p));
                    e.setDeltaMovement(e.getDeltaMovement().add(d.x / len * k * 2.0, 0.6 + 0.3 * k, d.z / len * k * 2.0));
                    syncMotion(e);
                    // Only living entities carrying iron are hurt, 4 per piece times power.
                    if (iron(e) > 0 && e instanceof LivingEntity l)
                        harm(l, source(), (float) (4 * iron(e) * p));
                }
                particles(ParticleTypes.ELECTRIC_SPARK, heart, 200, 20 * p, 0.8);
                sound(heart, SoundEvents.LIGHTNING_BOLT_THUNDER, 384, 0.6f);
            }
            if (age == MagnetarLayouts.SAT_0)
                sound(onGround(MagnetarLayouts.satLand(target, dh, p)), AstralSounds.MAGNETO_SATELLITE, 512, 1.0f);

            // Flame and smoke trail the satellite's position for this age every third tick until
            // SAT_HIT.
            if (age > 642 && age < MagnetarLayouts.SAT_HIT && age % 3 == 0) {
                Vec3 s = MagnetarLayouts.sat(target, dh, p, age);
                particles(ParticleTypes.FLAME, s, 30, 3 * p, 0.1);
                particles(ParticleTypes.LARGE_SMOKE, s, 20, 3 * p, 0.05);
            }
            if (age == MagnetarLayouts.SAT_HIT) {
                Vec3 g = onGround(MagnetarLayouts.satLand(target, dh, p));
                double r = 17 * p;

                job(new TerrainJobs.Ellipsoid(level, g, r, r * 0.75, true));
                job(new TerrainJobs.Blast(g, r * 0.9, r * 2.4, r * 3.0, 30));
                job(new Wreckage.Raze(g, r * 2.2, 30));
                Wreckage.cracks(this, g, r, 6, r * 1.4, 3 * Math.sqrt(p), 3, 20, rnd);
                Wreckage.rubble(this, g, r * 1.05, r * 2.6, (int) (60 * Math.min(3, p)), rnd);

                hurtSphere(g, r * 2.6, (float) (130 * p), 5.0, true);

                sound(g, AstralSounds.HEAVY_BLAST, 512, 0.7f);
                particles(ParticleTypes.EXPLOSION_EMITTER, g, 8, r * 0.5, 0);
                particles(ParticleTypes.LARGE_SMOKE, g.add(0, 4, 0), 200, r, 0.12);
                particles(ParticleTypes.LAVA, g.add(0, 2, 0), 60, r * 0.6, 0.4);

                // The ignition box is a cube of half-side 1.6r with no sphere trim, so its corners
                // reach about 2.77r from the impact.
                for (LivingEntity l : level.getEntitiesOfClass(LivingEntity.class, new AABB(g, g).inflate(r * 1.6), Entity::isAlive))
                    if (!immune(l)) l.igniteForSeconds(8);
            }

            if (age == MagnetarLayouts.COMET_0) {
                sound(heart, AstralSounds.SHREDDER_SLAM, 384, 0.6f);
                sound(onGround(target), AstralSounds.MAGNETO_CRUSH, 512, 1.0f);
            }

            if (age > MagnetarLayouts.COMET_0 && age < MagnetarLayouts.DRIVE && age % 10 == 0) {
                Vec3 c = MagnetarLayouts.comet(target, dh, power, age);
                // Grind every 20 ticks inside the 10-tick spark cadence, pitch rising by 1/240 per
                // tick from 0.5, so it reaches 1.0 at 120 ticks after COMET_0.
                if (age % 20 == 0)
                    sound(c, AstralSounds.SHREDDER_GRIND, 320, 0.5f + (age - MagnetarLayouts.COMET_0) / 240f);

                particles(ParticleTypes.ELECTRIC_SPARK, c, 60, MagnetarLayouts.cometR(power, age), 0.4);
            }

            if (age == MagnetarLayouts.DRIVE) {
                Vec3 c = MagnetarLayouts.comet(target, dh, power, age);

                sound(c, AstralSounds.COMET_PASS, 512, 0.6f);
                sound(target, AstralSounds.SEISMIC_CHARGE, 384, 0.7f);
            }
            if (age > MagnetarLayouts.DRIVE && age < MagnetarLayouts.FINAL && age % 3 == 0) {
                Vec3 c = MagnetarLayouts.comet(target, dh, power, age);
                particles(ParticleTypes.LARGE_SMOKE, c, 40, 11 * p * 0.6, 0.05);
                particles(ParticleTypes.ELECTRIC_SPARK, c, 40, 11 * p, 0.4);
                // A negative knock over 36 * power drags entities toward the target and downward
                // every third tick between DRIVE and FINAL.
                fling(onGround(target), 36 * p, -0.4);
            }
            if (age == MagnetarLayouts.FINAL) {
                Vec3 g = onGround(target);
                // This 46 * power radius is reused later: the aftershock sphere is 1.4 times it
                // and strew places its ring just outside it.
                double r = 46 * p;

                job(new TerrainJobs.Ellipsoid(level, g, r, r * 0.8, true));
                job(new TerrainJobs.Blast(g, r * 0.85, r * 2.1, r * 2.6, 50));
                job(new Wreckage.Raze(g, r * 2.2, 50));
                Wreckage.cracks(this, g, r, 8, r * 1.3, 3.5 * Math.sqrt(p), 4, 26, rnd);
                Wreckage.rubble(this, g, r * 1.05, r * 2.4, (int) (110 * Math.min(3, p)), rnd);
                hurtSphere(g, r * 2.2, (float) (380 * p), 8.5, true);

                // As with the satellite, the cube is not trimmed to a sphere, so corners reach
                // about 3.1r.
                for (LivingEntity l : level.getEntitiesOfClass(LivingEntity.class, new AABB(g, g).inflate(r * 1.8), Entity::isAlive))
                    if (!immune(l)) l.igniteForSeconds(10);

                sound(g, AstralSounds.HEAVY_BLAST, 512, 0.5f);
                sound(g, SoundEvents.LIGHTNING_BOLT_THUNDER, 512, 0.5f);

                particles(ParticleTypes.EXPLOSION_EMITTER, g, 16, r * 0.6, 0);
                particles(ParticleTypes.LARGE_SMOKE, g.add(0, 6, 0), 200, r * 0.8, 0.15);
                particles(ParticleTypes.ELECTRIC_SPARK, g.add(0, 4, 0), 200, r, 0.8);
            }
            // Aftershocks every sixth tick after FINAL through age 849, over 64.4 * power.
            if (age > MagnetarLayouts.FINAL && age < 850 && age % 6 == 0)
                hurtSphere(onGround(target), 46 * p * 1.4, (float) (35 * p), 1.8, true);

            if (age >= MagnetarLayouts.RAIN_0 && age < MagnetarLayouts.RAIN_1 && age % 4 == 0) {
                // Craters and anvil sounds only on ticks divisible by 8, half of the four-tick
                // cadence; a sound tick draws two more values from rnd, and one time in three it
                // is ANVIL_LAND.
                boolean loud = age % 8 == 0;
                Vec3 s = spot(target, 6, 52 * p);
                hurtSphere(s, 2.5 * p, (float) (16 * p), 0.7, true);
                if (age % 8 == 0)
                    job(new TerrainJobs.Ellipsoid(level, s, 1.8 * Math.sqrt(p), 1.5 * Math.sqrt(p), true));
                particles(ParticleTypes.CRIT, s.add(0, 0.5, 0), 20, 1.5, 0.3);
                particles(ParticleTypes.LARGE_SMOKE, s.add(0, 0.5, 0), 6, 1.2, 0.02);
                if (loud)
                    sound(s, rnd.nextInt(3) == 0 ? SoundEvents.ANVIL_LAND : SoundEvents.ANVIL_PLACE,
                            128, 0.5f + rnd.nextFloat() * 0.35f);
            }
            // Runs once; every random value strew needs is drawn here, not later in the job.
            if (age == 836)
                strew();

            if (age == MagnetarLayouts.LEAVE) {
                sound(me, AstralSounds.CRYSTAL_RISE, 320, 0.6f);
                sound(me, SoundEvents.BEACON_DEACTIVATE, 320, 0.5f);
            }
        }

        /**
         * Scatters anvils, iron bars and chains on dry, solid ground in a ring
         * just outside the final crater.
         */
        private void strew() {
            double p = power;
            // Count scales with power but min(4, p) caps it: power 1 gives 18, power 4 or more
            // gives 72.
            int n = (int) Math.round(18 * Math.min(4, p));
            List<int[]> cols = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Distance runs from 48.3 * p, just beyond the final crater's 46 * p, out to 70.3
                // * p.
                double d = 46 * p * 1.05 + rnd.nextDouble() * 22 * p;
                // Each entry is {x, z, kind} with kind 0 to 5, fixed now so the deferred lambda
                // needs no rnd.
                cols.add(new int[] {(int) Math.floor(target.x + Math.cos(a) * d),
                        (int) Math.floor(target.z + Math.sin(a) * d), rnd.nextInt(6)});
            }
            // The surface height is read when the job handles each column, not when strew runs.
            job(new TerrainJobs.Each(cols, (lvl, c) -> {
                int y = lvl.getHeight(Heightmap.Types.MOTION_BLOCKING, c[0], c[1]);
                BlockPos at = new BlockPos(c[0], y, c[1]);
                // Skips spots where the heightmap position is not air or the block below is air or
                // holds fluid, so nothing replaces existing blocks or lands in water.
                if (!lvl.getBlockState(at).isAir()
                        || lvl.getBlockState(at.below()).isAir()
                        || !lvl.getBlockState(at.below()).getFluidState().isEmpty()) return;
                // Kinds 0 and 1 give one anvil type each, a 1 in 6 chance apiece; 2 and 3 give
                // iron bars and 4 and 5 chains, a 1 in 3 chance each.
                var state = switch (c[2]) {
                    case 0 -> Blocks.CHIPPED_ANVIL.defaultBlockState();
                    case 1 -> Blocks.DAMAGED_ANVIL.defaultBlockState();
                    case 2, 3 -> Blocks.IRON_BARS.defaultBlockState();
                    default -> Blocks.IRON_CHAIN.defaultBlockState();
                };
                // Flag 3 both updates neighbouring blocks and sends the change to clients.
                lvl.setBlock(at, state, 3);
                // Chains are two blocks tall when there is room.
                if (c[2] >= 4 && lvl.getBlockState(at.above()).isAir())
                    lvl.setBlock(at.above(), state, 3);
            }));
        }
    }
}
