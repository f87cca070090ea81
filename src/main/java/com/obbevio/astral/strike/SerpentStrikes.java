/*
 * Runs a scripted world-serpent attack: Main.tick is called per tick and compares age with fixed
 * tick numbers to fire sounds, particles, damage, entity pulls and terrain jobs, so each event
 * fires once at its tick or on a modulo schedule inside a window. Positions come from a
 * SerpentLayouts.Path built once at construction, which supplies the eruption point, the head's
 * position over time and body segments. Large ground changes go to job() as objects: ringCrack and
 * trench build column lists that Cut sorts by order and digs gradually, releasing columns as a
 * time-driven front passes them and pausing when the shared block budget runs out.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.SerpentLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The serpent strike in four acts, driven tick by tick.
 */
public final class SerpentStrikes {

    /**
     * Block-update flags handed to TerrainJobs.put for every block a Cut changes.
     */
    private static final int FLAGS = 50;

    private SerpentStrikes() {}

    /**
     * One serpent strike; besides the base class state it holds only the path, so tick() picks
     * every effect from age, with positions read from that fixed path.
     */
    public static class Main extends Strike {

        private final SerpentLayouts.Path path;

        Main(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.WORLD_SERPENT, target, dir, caster, seed, power);
            // The path depends only on target, direction and power, so it is built once and shared
            // by every tick and by both terrain jobs.
            this.path = new SerpentLayouts.Path(target, dir, power);
        }

        /**
         * Keeps x and z and replaces y with surfaceY there, so dirt spurts and blasts sit on the
         * terrain even where the path point lies above or below it.
         */
        private Vec3 onGround(Vec3 v) {
            return new Vec3(v.x, surfaceY(v.x, v.z), v.z);
        }

        @Override
        public void tick() {
            final double p = power;
            if (age == 0) {
                sound(target, SoundEvents.WARDEN_EMERGE, 192.0f, 0.5f);
            }

            // === ACT I: the swelling (0-3s). Dirt spurts where the
            // serpent will break through.
            if (age > 0 && age < 60 && age % 12 == 0) {
                // Fires at ages 12, 24, 36 and 48; the pitch climbs with age, from 0.46 at 12 to
                // 0.64 at 48.
                sound(path.erupt, SoundEvents.WARDEN_DIG, 160.0f, 0.4f + age / 200.0f);
                particles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.DIRT.defaultBlockState()),
                        onGround(path.erupt).add(0, 1, 0), 60, 6.0 * p, 0.2);
            }

            // === ACT II: the break (1.8-3s).
            if (age == 36) {
                sound(path.erupt, SoundEvents.WARDEN_EMERGE, 192.0f, 0.6f);
            }
            if (age >= 36 && age < 60 && age % 4 == 0) {
                particles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.DIRT.defaultBlockState()),
                        onGround(path.erupt).add(0, 2, 0), 40, 9.0 * p, 0.15);
                particles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        onGround(path.erupt).add(0, 1, 0), 6, 7.0 * p, 0.02);
            }
            // Uses the same head(age) and at() pair as Act III, so this sound plays where the head
            // is at tick 81.
            if (age == 81) {
                sound(path.at(path.head(age), age), SoundEvents.EVOKER_FANGS_ATTACK, 160.0f, 0.5f);
            }
            if (age == 397) {
                sound(target, SoundEvents.EVOKER_FANGS_ATTACK, 192.0f, 0.45f);
            }
            if (age == 60) {
                Vec3 e = onGround(path.erupt);
                // The crack is queued together with the crater, but its own front releases columns
                // gradually, so it spreads round the ring after this tick.
                job(ringCrack(target, path, p));
                job(new TerrainJobs.Ellipsoid(level, e, 9.0 * p, 8.0 * p, false));
                hurtSphere(e, 16.0 * p, 60.0f * (float) p, 3.0, true);
                sound(e, SoundEvents.GENERIC_EXPLODE.value(), 192.0f, 0.5f);
                sound(e, SoundEvents.RAVAGER_ROAR, 192.0f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, e, 4, 4.0 * p, 0.0);
                particles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.DIRT.defaultBlockState()),
                        e.add(0, 3, 0), 400, 8.0 * p, 0.6);
            }
            if (age == 104) {
                Vec3 h = path.at(path.head(age), age);
                sound(h, SoundEvents.ENDER_DRAGON_GROWL, 192.0f, 0.55f);
                sound(h, SoundEvents.RAVAGER_ROAR, 192.0f, 0.4f);
                sound(target, SoundEvents.WARDEN_ROAR, 192.0f, 0.5f);
            }

            // The trench carved along the body's track.
            if (age == 150) {
                job(trench(path, p));
                sound(target, SoundEvents.ENDER_DRAGON_GROWL, 192.0f, 0.45f);
            }

            // === ACT III: the crawl (7.5-18.6s).
            if (age > 150 && age < 372) {
                Vec3 h = path.at(path.head(age), age);
                // The head hurts whatever it passes.
                if (age % 4 == 0) {
                    // Every fourth tick between 151 and 371 gives 55 hits in all, each centred on
                    // the head's current position.
                    hurtSphere(h, 9.0 * p, 22.0f * (float) p, 2.2, false);
                }
                // Rumbling under the head, with dirt where it runs near ground level.
                if (age % 14 == 0) {
                    sound(h, SoundEvents.WARDEN_DIG, 160.0f, 0.5f);
                    sound(h, SoundEvents.GENERIC_EXPLODE.value(), 96.0f, 0.4f);
                    // Dirt appears only while the head is within 6p of the target's height, e.g. 6
                    // blocks at power 1, so none shows when the head runs high above or deep
                    // below.
                    if (Math.abs(h.y - target.y) < 6.0 * p) {
                        particles(new BlockParticleOption(ParticleTypes.BLOCK,
                                Blocks.DIRT.defaultBlockState()), h, 120, 5.0 * p, 0.4);
                    }
                }
            }

            // === ACT IV: the coil (16.5-20s) ===
            // The pull toward the aim point (330-399).
            if (age >= 330 && age < 400 && age % 2 == 0) {
                // Strength is 0.25 plus 0.35 times squeeze(age), e.g. 0.6 whenever squeeze returns
                // 1; the pull repeats on even ticks from 330 to 398.
                pull(target, 60.0 * p, 0.25 + 0.35 * SerpentLayouts.Path.squeeze(age));
            }
            if (age == 330) {
                sound(target, SoundEvents.ENDER_DRAGON_GROWL, 192.0f, 0.4f);
                sound(target, SoundEvents.WARDEN_ROAR, 192.0f, 0.45f);
            }
            // Blasts along the body's segments.
            for (int k = 0; k < 14; k++) {
                // Each of the 14 blasts fires on the tick blastTime(k) gives; segment
                // blastSegment(k) is looked up at the current age, so the blast lands where that
                // segment is at that moment.
                if (age == SerpentLayouts.blastTime(k)) {
                    Vec3 b = onGround(path.segment(age,
                            SerpentLayouts.blastSegment(k)));
                    // At power 1 the crater ellipsoid is 5 by 4 and hurtSphere is given 15.
                    double r = 5.0 * p;
                    job(new TerrainJobs.Ellipsoid(level, b, r, r * 0.8, true));
                    hurtSphere(b, r * 3.0, 45.0f * (float) p, 2.5, true);
                    particles(ParticleTypes.EXPLOSION_EMITTER, b, 1, r * 0.4, 0.0);
                    // Only even k play a sound, so 7 of the 14 blasts are heard, with pitch rising
                    // from 0.6 at k = 0 to 0.84 at k = 12.
                    if (k % 2 == 0) {
                        sound(b, SoundEvents.GENERIC_EXPLODE.value(), 160.0f, 0.6f + k * 0.02f);
                    }
                }
            }
            if (age == 372) {
                sound(target, SoundEvents.RAVAGER_ROAR, 192.0f, 0.6f);
            }
            // Collapse at the aim point.
            if (age == 400) {
                // At power 1 r is 22: the crater is 22 by 17.6 and the Surface job gets 48.4.
                double r = 22.0 * p;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.8, true));
                job(new TerrainJobs.Surface(target, r * 2.2, 30));
                hurtSphere(target, r * 2.8, 240.0f * (float) p, 6.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192.0f, 0.35f);
                sound(target, AstralSounds.HEAVY_BLAST, 192.0f, 0.45f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192.0f, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 18, r * 0.5, 0.0);
                particles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.DIRT.defaultBlockState()),
                        target.add(0, 4, 0), 600, r, 0.8);
            }
            // Echo booms at 410, 420, 430 and 440.
            if (age > 400 && age < 450 && age % 10 == 0) {
                // Deep collapses echoing under the ground for a few seconds.
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128.0f, 0.3f);
            }
            if (age == 420) {
                sound(target, SoundEvents.WARDEN_DIG, 192.0f, 0.35f);
            }
        }

        /** Drags living entities within the radius toward the centre. */
        private void pull(Vec3 c, double radius, double strength) {
            // The box reaches 40 blocks up and down but is trimmed horizontally by the distance
            // check below, so the pull acts on a vertical cylinder of the given radius.
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(c, c).inflate(radius, 40.0, radius), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity)) {
                    continue;
                }
                // Only the horizontal offset counts, so the pull moves entities sideways, apart
                // from the fixed 0.04 upward nudge.
                Vec3 to = new Vec3(c.x - e.getX(), 0, c.z - e.getZ());
                double d = to.length();
                // Entities under 1 block from the centre are skipped, which also keeps d away from
                // zero in the division below.
                if (d > radius || d < 1.0) {
                    continue;
                }
                // Dividing by d normalises the offset, so every entity gets a push of exactly
                // strength toward the centre, whatever its distance.
                Vec3 push = to.scale(strength / d);
                e.push(push.x, 0.04, push.z);
                syncMotion(e);
            }
        }
    }

    // ----- terrain jobs ----------------------------------------------

    /** The outer ring: a ragged crack around the target. */
    static Cut ringCrack(Vec3 target, SerpentLayouts.Path path, double p) {
        // Walks the whole circle of radius 46p in steps of 0.4 / r radians, about 0.4 blocks of
        // arc per step, and at each point lays a band of columns 3 blocks wide across the ring.
        List<int[]> cols = new ArrayList<>();
        // Packed x,z keys; a column reached from two angles or offsets is kept once, with the
        // order of its first visit.
        Set<Long> seen = new HashSet<>();
        double r = 46.0 * p;
        for (double a = 0; a < Math.PI * 2; a += 0.4 / r) {
            // Jitter is (hash − 0.5) × 3 of the bucketed angle a·40, which moves the ring in and
            // out by up to 1.5 blocks if the hash lies in 0..1.
            double jitter = (TerrainJobs.hash((int) (a * 40), 7, 3) - 0.5) * 3.0;
            Vec3 c = target.add(path.out(a).scale(r + jitter));
            Vec3 o = path.out(a);
            // IEEEremainder wraps a − a0 into −π..π, so dist is the angular distance from a0, 0 to
            // π; as the release order it starts the crack at a0 and runs it both ways round.
            double dist = Math.abs(Math.IEEEremainder(a - path.a0, Math.PI * 2));
            for (double off = -1.5; off <= 1.5; off += 0.5) {
                int x = (int) Math.floor(c.x + o.x * off);
                int z = (int) Math.floor(c.z + o.z * off);
                // x goes in the high 32 bits and z, masked to its low 32 bits, in the low half, so
                // negative coordinates pack into one distinct long.
                if (seen.add(((long) x << 32) ^ (z & 0xffffffffL))) {
                    // cols: x, z, order, depth, scatter
                    cols.add(new int[]{x, z, (int) (dist * 1000), 6, Math.abs(off) > 1 ? 1 : 0});
                }
            }
        }
        // The front 1000πt/24 is on the same scale as order = dist·1000, so at step 12 it is 500π
        // and releases columns up to π/2 from a0, and by step 24 every column is due.
        return new Cut(target.y, cols, t -> 1000 * Math.PI * t / 24.0);
    }

    /** The body's furrow along the track: deeper where the track runs low,
     *  with scattered edges and the odd magma block at the bottom. */
    static Cut trench(SerpentLayouts.Path path, double p) {
        List<int[]> cols = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        double half = 4.5 * p;
        // Steps the track parameter u by 0.5 from trackStart to trackEnd, laying a cross-section
        // 9p wide (±4.5p) at each step.
        for (double u = path.trackStart(); u <= path.trackEnd(); u += 0.5) {
            Vec3 c = path.trackAt(u);
            // The tangent is taken from points 0.5 on either side and flattened to horizontal;
            // across is that tangent turned 90 degrees in the x-z plane.
            Vec3 tan = path.trackAt(u + 0.5).subtract(path.trackAt(u - 0.5))
                    .multiply(1, 0, 1).normalize();
            Vec3 across = new Vec3(-tan.z, 0, tan.x);
            // True when the track lies less than 5p above the target height or anywhere below it;
            // such cross-sections dig up to 6 deep, the others up to 2.
            boolean under = c.y - path.target.y < 5.0 * p;
            for (double off = -half; off <= half; off += 0.5) {
                int x = (int) Math.floor(c.x + across.x * off);
                int z = (int) Math.floor(c.z + across.z * off);
                if (seen.add(((long) x << 32) ^ (z & 0xffffffffL))) {
                    // Depth falls linearly to half at the edges: with under at power 1, the centre
                    // gets 6, off ±2.25 gives round(4.5) = 5 and off ±4.5 gives 3.
                    int depth = (int) Math.round((under ? 6 : 2)
                            * (1 - 0.5 * Math.abs(off) / half));
                    cols.add(new int[]{x, z, (int) (u * 10), depth,
                            Math.abs(off) > half - 1 ? 1 : 0});
                }
            }
        }
        double startAge = 150;
        // The front head(150 + t)·10 is on the same scale as order u·10, so a column is dug once
        // the head's track position reaches its u; 150 matches the age at which tick() queues this
        // job.
        return new Cut(path.target.y, cols, t -> path.head(startAge + t) * 10);
    }

    /** Column excavation, releasing columns in order as the front advances. */
    static class Cut extends TerrainJobs.Job {

        /**
         * Reference height passed to Ground.near when finding each column's ground.
         */
        private final double refY;
        private final List<int[]> columns;
        /**
         * Maps the job's step count to the highest order that may be dug; since columns are sorted
         * by order, the released ones always form a prefix of the list.
         */
        private final IntToDoubleFunction front;
        private int tick;
        /**
         * Index of the first column not yet dug.
         */
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Cut(double refY, List<int[]> columns, IntToDoubleFunction front) {
            this.refY = refY;
            this.columns = columns;
            this.front = front;
            // Sorts the caller's list in place by order (element 2).
            columns.sort(Comparator.comparingInt(a -> a[2]));
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // The front advances on every call, even when the budget blocks all digging, so a
            // starved job later catches up by releasing several columns at once.
            double f = front.applyAsDouble(++tick);
            // budget[0] counts blocks examined and budget[1] blocks changed; a new column starts
            // only while both are positive and TerrainJobs.ready agrees, but a started column is
            // always finished, so either count can go below zero.
            while (index < columns.size() && columns.get(index)[2] <= f
                    && budget[0] > 0 && budget[1] > 0 && TerrainJobs.ready(level, columns, index)) {
                int[] col = columns.get(index++);
                int x = col[0];
                int z = col[1];
                int ground = Ground.near(level, x, z, refY,
                        Heightmap.Types.WORLD_SURFACE);
                // Digs from 4 above the ground down to col[3] below it, with the bottom kept at
                // least one above the world's minimum height and the top capped at its maximum.
                int bottom = Math.max(level.getMinY() + 1, ground - col[3]);
                for (int y = Math.min(level.getMaxY(), ground + 4); y >= bottom; y--) {
                    budget[0]--;
                    BlockState state = level.getBlockState(pos.set(x, y, z));
                    // Blocks canBreak rejects stay in place but still count against budget[0].
                    if (!TerrainJobs.canBreak(level, pos, state)) {
                        continue;
                    }
                    double h = TerrainJobs.hash(x, y, z);
                    // On scatter columns, solid blocks more than one below ground become coarse
                    // dirt (h < 0.25) or gravel (0.25 to 0.5) instead of air; elsewhere the lowest
                    // block turns to magma when h < 0.12, and everything else turns to air.
                    if (col[4] == 1 && state.isSolid() && y < ground - 1 && h < 0.5) {
                        TerrainJobs.put(level, pos, h < 0.25
                                ? Blocks.COARSE_DIRT.defaultBlockState()
                                : Blocks.GRAVEL.defaultBlockState(), FLAGS);
                    } else if (y == bottom && h < 0.12) {
                        TerrainJobs.put(level, pos, Blocks.MAGMA_BLOCK.defaultBlockState(),
                                FLAGS);
                    } else {
                        TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                    }
                    budget[1]--;
                }
            }
            // True once every column has been dug.
            return index >= columns.size();
        }
    }
}
