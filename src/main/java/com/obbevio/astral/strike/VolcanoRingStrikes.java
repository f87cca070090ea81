/*
 * Runs the Volcano Ring strike as a schedule keyed on the strike's age in ticks. Main decides when
 * each effect fires, and VolcanoRingLayouts supplies the positions and tick numbers. Terrain
 * changes are handed to jobs. RingCone builds the cones, River lays the lava channels, and
 * LavaLake fills the basin; each step call gets a shared budget array and returns true once the
 * job is finished. Main caches the seven ground-snapped cone origins so the rise, eruption,
 * fissure and river phases all use the same points.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.VolcanoRingLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Volcano Ring: cones rise and erupt around the target, lava rivers run out from them,
 * bombs rain down, then a central collapse, super-eruption and lava lake follow. All
 * pure geometry comes from {@link VolcanoRingLayouts}; this class schedules it. */
public final class VolcanoRingStrikes {
    private VolcanoRingStrikes() {}

    /** Block update flags used for every terrain write of this strike. */
    private static final int FLAGS = 50;

    /**
     * All timing is tested with exact age checks or age windows. Each event fires on the single
     * tick when age matches, and nothing here stops the strike.
     */
    public static class Main extends Strike {
        /** Per-cone origin (ground-snapped), computed once and reused by every phase. */
        private final Vec3[] cones = new Vec3[7];

        Main(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.VOLCANO_RING, target, dir, caster, seed, power);
        }

        /**
         * Computes the layout point once, then replaces its y with the surface height so later
         * phases reuse the first snapped value.
         */
        private Vec3 cone(int i) {
            if (cones[i] == null) {
                Vec3 c = VolcanoRingLayouts.cone(target, dir, i, power);
                cones[i] = new Vec3(c.x, surfaceY(c.x, c.z), c.z);
            }
            return cones[i];
        }

        /** Top of a cone: 24 blocks (scaled by power) above its base, as tall as the raised cone. */
        private Vec3 top(int i) {
            // Uses the same 24 * power that tick passes as the RingCone height, so eruption
            // effects sit at the peak of the raised cone.
            return cone(i).add(0, 24 * power, 0);
        }

        // ── bounded one-shot cues ──
        private void cue(Vec3 at, SoundEvent s, float v, float pitch, boolean key) {
            // At most CUES_PER_TICK cues per server tick; key cues always play.
            if (cueTick != age) { cueTick = age; cues = 0; }
            // Key cues skip the cap but still count, so two key cues early in a tick silence every
            // later non-key cue that tick.
            if (!key && cues >= CUES_PER_TICK) return;
            cues++;
            sound(at, s, v, pitch);
        }
        /**
         * With a cap of 2, if four cones hit non-key cues on the same tick, only the first two in
         * loop order play.
         */
        private static final int CUES_PER_TICK = 2;
        private int cueTick = -1;
        private int cues;

        /**
         * Layout points are only horizontal targets; this drops each one onto the current surface
         * at its x and z.
         */
        private Vec3 onGround(Vec3 p) {
            return new Vec3(p.x, surfaceY(p.x, p.z), p.z);
        }

        @Override
        public void tick() {
            // Must equal the length of cones.
            final int N = 7;

            // ── Opening: burning fissures linking neighbouring cones ──
            if (age == 12) {
                for (int i = 0; i < N; i++) {
                    // The (i + 1) % N wrap joins cone 6 back to cone 0, which gives seven fissures
                    // closing the ring.
                    Vec3 a = cone(i), b = cone((i + 1) % N);
                    job(new TerrainJobs.BurnLine(a, b, 2.5 * power, 2, 30));
                }
                cue(target, AstralSounds.VR_QUAKE, 24f, 1f, true);
            }

            // ── Per cone: rise → eruption → run down → lava flow ──
            for (int i = 0; i < N; i++) {
                Vec3 base = cone(i), top = top(i);
                // Both ticks come per cone from the layouts, so cones can rise and erupt at
                // staggered times.
                int t0 = VolcanoRingLayouts.rise(i), te = VolcanoRingLayouts.erupt(i);
                if (age == t0) {
                    // The 13 * power base radius matters here, because RingCone recovers power by
                    // dividing its base by 13.
                    job(new RingCone(base, 13 * power, 24 * power, 3.5 * power, 36));
                    hurtSphere(base.add(0, 2, 0), 13 * power, 10f, 2.2, true);
                    cue(base, AstralSounds.VR_RISE, 16f, 0.95f + 0.04f * (i % 3), true);
                    particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, base, 60, 13 * power * 0.5, 0.05);
                }
                if (age == te) {                          // eruption onset
                    hurtSphere(top, 14 * power, 34f, 3.0, true);
                    ignite(top, 16 * power, 8);
                    cue(top, AstralSounds.VR_ERUPT, 20f, 0.92f + 0.04f * (i % 4), true);
                    particles(ParticleTypes.EXPLOSION_EMITTER, top, 3, 3 * power, 0);
                    particles(ParticleTypes.LAVA, top, 80, 4 * power, 0.4);
                }
                // The continuing phase covers ages te + 1 to te + 71. The onset tick above handles
                // te itself.
                int ad = te + 72;                         // the eruption keeps running this long
                if (age > te && age < ad) {
                    if (age % 6 == 0) {
                        hurtSphere(top.add(0, 6 * power, 0), 10 * power, 10f, 1.2, true);
                        ignite(top.add(0, 4 * power, 0), 12 * power, 5);
                        particles(ParticleTypes.FLAME, top.add(0, 6 * power, 0), 40, 3 * power, 0.25);
                        particles(ParticleTypes.LARGE_SMOKE, top.add(0, 14 * power, 0), 30, 5 * power, 0.1);
                    }
                    if (age % 4 == 0) particles(ParticleTypes.LAVA, top, 16, 2 * power, 0.3);
                    if (age == te + 30) cue(top, SoundEvents.LAVA_POP, 3f, 0.6f, false);
                }

                // ── Bombs lobbed from each cone ──
                for (int k = 0; k < 5; k++) {
                    int tl = VolcanoRingLayouts.bombLand(i, k);
                    int tla = VolcanoRingLayouts.bombLaunch(i, k);
                    // Only bombs 0 and 4 play a launch cue. The bomb position is recomputed from
                    // the seed, so the launch cue and the impact refer to the same spot.
                    if (age == tla && k % 4 == 0) {
                        cue(onGround(VolcanoRingLayouts.bomb(target, dir, seed, i, k, power)),
                                AstralSounds.VR_BOMB, 6f, 0.97f + 0.015f * k, false);
                    }
                    if (age == tl) {
                        Vec3 spot = onGround(VolcanoRingLayouts.bomb(target, dir, seed, i, k, power));
                        bomb(spot, 1.0);
                        // Bombs 0, 2 and 4 play a thud on impact.
                        if (k % 2 == 0) cue(spot, AstralSounds.VR_THUD, 8f, 0.9f + 0.05f * (k % 3), false);
                    }
                }
                if (age == VolcanoRingLayouts.riverStart(i)) {
                    // Receives target and dir rather than the cone base; the river path comes from
                    // the layout for cone i, and target.y becomes its reference height.
                    job(new River(target, dir, seed, i, power, 72));
                    if (i % 2 == 0) cue(base, AstralSounds.VR_LAVA, 6f, 0.9f, false);
                }
            }

            // ── Collapse: a funnel opens at the centre ──
            if (age == 345) {
                cue(target, AstralSounds.VR_COLLAPSE, 24f, 1f, true);
                double r = 26 * power;
                // The last argument is r + 1, one block past the funnel radius.
                job(new TerrainJobs.Funnel(level, target, r, 12 * power, 40, 0, r + 1));
                hurtSphere(target, r, 20f, -1.5, false);
            }

            // ── Super-eruption at the centre ──
            if (age == 365) {
                double hb = 26 * power;
                hurtSphere(target.add(0, 10 * power, 0), hb * 1.6, 240f, 7.0, true);
                // Uses a wider radius than the first blast: at power 1 it is 58 * 1.4 = 81.2
                // blocks, against 26 * 1.6 = 41.6.
                hurtSphere(target, 58.0 * power * 1.4, 40f, 3.0, true);
                ignite(target, hb * 1.5, 40);
                // the growing surface scar ring
                job(new TerrainJobs.Surface(target, hb, hb * 2.1, 30));
                cue(target, AstralSounds.VR_SUPER, 32f, 1f, true);
                cue(target, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.5f, true);
                particles(ParticleTypes.EXPLOSION_EMITTER, target.add(0, 4, 0), 20, hb * 0.5, 0);
                particles(ParticleTypes.LAVA, target.add(0, 4, 0), 300, hb * 0.6, 0.6);
            }
            // the caldera keeps burning for a while afterwards
            if (age > 365 && age < 455 && age % 5 == 0) {
                hurtSphere(target.add(0, 20 * power, 0), 26 * power, 30f, 1.5, true);
                particles(ParticleTypes.FLAME, target.add(0, 10 * power, 0), 80, 10 * power, 0.4);
                particles(ParticleTypes.LARGE_SMOKE, target.add(0, 40 * power, 0), 60, 16 * power, 0.15);
            }

            // ── A lava lake at the centre ──
            if (age == 405) cue(target, AstralSounds.VR_ERUPT, 24f, 0.75f, true);
            if (age == 437) cue(target, AstralSounds.VR_QUAKE, 24f, 0.8f, true);
            // The lake starts 30 ticks after the super-eruption. Its radius is 78% of the 26 *
            // power funnel, so at power 1 that is 20.28 blocks.
            if (age == 395) {
                job(new LavaLake(level, target, 26 * power * 0.78, 12 * power, 60));
                cue(target, AstralSounds.VR_LAVA, 10f, 0.8f, true);
            }

            // ── Bomb rain around the centre ──
            for (int k = 0; k < 36; k++) {
                int tl = VolcanoRingLayouts.rainLand(k);
                // Each warning plays 34 ticks before impact and only for k = 0, 6, … 30, so 6 of
                // the 36 rain bombs are heard coming.
                if (age == tl - 34 && k % 6 == 0) {
                    cue(onGround(VolcanoRingLayouts.rain(target, seed, k, power)), AstralSounds.VR_BOMB,
                            6f, 0.97f + 0.015f * (k % 4), false);
                }
                if (age == tl) {
                    Vec3 spot = onGround(VolcanoRingLayouts.rain(target, seed, k, power));
                    bomb(spot, 1.3);
                    // Thuds play for k divisible by 3, which is 12 of the 36 impacts.
                    if (k % 3 == 0) cue(spot, AstralSounds.VR_THUD, 8f, 0.85f + 0.05f * (k % 4), false);
                }
            }
        }

        /** A bomb impact: a small crater, with damage and fire around it. */
        private void bomb(Vec3 spot, double scale) {
            // Example: power 1 and a rain scale of 1.3 give r = 3.38, so damage and fire reach
            // 8.788 blocks.
            double r = 2.6 * power * scale;
            job(new TerrainJobs.Ellipsoid(level, spot, r, r * 0.8, true));
            hurtSphere(spot, r * 2.6, 24f, 1.4, true);
            ignite(spot, r * 2.6, 4);
            particles(ParticleTypes.EXPLOSION, spot, 2, r * 0.5, 0);
            particles(ParticleTypes.LAVA, spot, 12, r * 0.5, 0.3);
        }

        /** Ignite living entities and start a number of fires within a radius. */
        private void ignite(Vec3 c, double r, int fires) {
            // The box query only narrows the search. The distance check below cuts it down to a
            // true sphere, and immune entities are skipped.
            for (var e : level.getEntities((Entity) null, new AABB(c, c).inflate(r), Entity::isAlive)) {
                if (!immune(e) && e instanceof LivingEntity le && e.position().distanceTo(c) <= r) le.igniteForSeconds(8f);
            }
            RandomSource rnd = level.getRandom();
            for (int k = 0; k < fires; k++) {
                // Angle and distance are both drawn uniformly, so fires cluster toward the centre
                // instead of spreading evenly over the disc.
                double a = rnd.nextDouble() * Math.PI * 2, d = rnd.nextDouble() * r;
                int x = (int) Math.floor(c.x + Math.cos(a) * d), z = (int) Math.floor(c.z + Math.sin(a) * d);
                // A column whose chunk is not loaded yet gets a deferred job that places the fire
                // later, so no fire is lost.
                if (TerrainJobs.loadedNow(level, x, z)) fire(level, x, z, c.y);
                else job(new TerrainJobs.Each(List.of(new int[]{x, z}),
                        (lv, p) -> fire(lv, p[0], p[1], c.y)));
            }
        }
        private static void fire(ServerLevel level, int x, int z, double refY) {
            // Looks for the ground near refY, not the absolute top, so fires land at the strike's
            // level even under overhangs.
            BlockPos p = new BlockPos(x, Ground.near(level, x, z, refY, Heightmap.Types.MOTION_BLOCKING), z);
            // A fire is placed only into air that rests on a solid block. Anything else silently
            // drops it.
            if (!level.getBlockState(p).isAir() || !level.getBlockState(p.below()).isSolid()) return;
            level.setBlock(p, BaseFireBlock.getState(level, p), 3);
        }
    }

    /** A cone raised layer by layer over riseTicks from mixed volcanic rock, with lava
     *  filling the top of its crater. */
    static class RingCone extends TerrainJobs.Job {
        /**
         * Each entry holds x, z, column height in layers, and a crater flag (1 for crater).
         */
        private final List<int[]> cols = new ArrayList<>();
        private final int baseY, maxLayer, riseTicks;
        private double allowed;
        private int layer, at;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        RingCone(Vec3 c, double base, double height, double crater, int riseTicks) {
            this.riseTicks = Math.max(1, riseTicks);
            // Layer 0 starts two blocks below the snapped base so the cone bites into the ground.
            this.baseY = (int) Math.floor(c.y) - 2;
            int hi = 0, reach = (int) Math.ceil(base);
            double power = base / 13;                    // strike power recovered from the base radius
            for (int dx = -reach; dx <= reach; dx++) for (int dz = -reach; dz <= reach; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > base) continue;
                int h;
                // Crater columns stop 4 below the full height. Example: a height of 24 gives 20
                // layers, leaving an open pit in the middle.
                if (d < crater) h = (int) (height - 4);              // the open crater
                else {                                  // highest level whose radius still reaches d
                    double f = 0;
                    // Searches s downward from 1 in 0.02 steps for the first level whose radius
                    // reaches d. If none matches, f stays 0 and the column gets 2 layers.
                    for (double s = 1; s >= 0; s -= 0.02) if (VolcanoRingLayouts.coneRadius(s, power) >= d) { f = s; break; }
                    h = (int) Math.round(height * f) + 2;
                }
                if (h < 1) continue;
                // Positions are floored from the centre, so dx and dz offsets line up with block
                // coordinates.
                cols.add(new int[]{(int) Math.floor(c.x) + dx, (int) Math.floor(c.z) + dz, h, d < crater ? 1 : 0});
                hi = Math.max(hi, h);
            }
            this.maxLayer = hi;
            TerrainJobs.chunkOrder(cols, cp -> 0, 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Raises the allowed layer by maxLayer / riseTicks each call. Example: 26 layers over
            // 36 ticks adds about 0.72 per step, so the last layer unlocks on step 36.
            allowed += (double) maxLayer / riseTicks;
            while (layer <= allowed && layer <= maxLayer) {
                int y = baseY + layer;
                // Layers at or above the world ceiling are skipped and still counted, so the job
                // can finish.
                if (y >= level.getMaxY()) { at = 0; layer++; continue; }
                while (at < cols.size()) {
                    int[] col = cols.get(at);
                    // Columns are kept in full for every layer, and columns shorter than the
                    // current layer are skipped over.
                    if (col[2] < layer) { at++; continue; }          // short of this layer
                    // Returning false while keeping layer and at lets the next step resume at this
                    // exact column once its chunk is ready.
                    if (!TerrainJobs.ready(level, cols, at)) return false;
                    pos.set(col[0], y, col[1]);
                    BlockState cur = level.getBlockState(pos);
                    // leave solid blocks that may not be broken
                    if (!cur.isAir() && cur.getFluidState().isEmpty() && !TerrainJobs.canBreak(level, pos, cur)) {
                        at++; continue;
                    }
                    BlockState put;
                    // Crater columns get lava in their top two layers; every other block is rock.
                    if (col[3] == 1 && layer >= col[2] - 1) put = Blocks.LAVA.defaultBlockState();
                    else {                                   // mixed volcanic rock
                        double h = TerrainJobs.hash(col[0], y, col[1]);
                        // The hash thresholds split rock as roughly 7% magma, 33% basalt, 30%
                        // blackstone and 30% stone. Because the hash is positional, the mix
                        // depends only on block position.
                        put = (h < 0.07 ? Blocks.MAGMA_BLOCK : h < 0.4 ? Blocks.BASALT
                                : h < 0.7 ? Blocks.BLACKSTONE : Blocks.STONE).defaultBlockState();
                    }
                    TerrainJobs.put(level, pos, put, FLAGS);
                    budget[1]--;
                    at++;
                }
                at = 0;
                layer++;
            }
            // Finished only when every layer up to maxLayer has been processed.
            return layer > maxLayer;
        }
    }

    /** A lava river: a channel laid into the ground along the cone's river path, advancing
     *  over ticksTotal ticks; lava in the middle, magma and blackstone at the banks. */
    static class River extends TerrainJobs.Job {
        private final List<int[]> cols = new ArrayList<>();   // x,z,pathIndex,isCenter
        private final double refY;
        private final int ticksTotal;
        private int idx, ticks;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        River(Vec3 origin, Vec3 axis, long seed, int i, double power, int ticksTotal) {
            this.refY = origin.y;
            this.ticksTotal = Math.max(1, ticksTotal);
            Set<Long> seen = new HashSet<>();
            // Sets the half-width of the channel. Example: at power 1, half = 2.1, and offsets run
            // from -2.1 to 1.9 in 0.5 steps, giving nine samples.
            double half = 1.6 * power + 0.5;
            for (int s = 0; s <= 400; s++) {
                double f = s / 400.0;
                // Samples the path at 401 evenly spaced fractions from head to mouth.
                Vec3 p = VolcanoRingLayouts.river(origin, axis, seed, i, f, power);
                // Takes a second point slightly ahead, clamped to the end, to estimate the local
                // direction.
                Vec3 q = VolcanoRingLayouts.river(origin, axis, seed, i, Math.min(1, f + 0.005), power);
                Vec3 t = q.subtract(p);
                // A zero-length direction would turn normalize into NaN, so it falls back to the x
                // axis.
                if (t.lengthSqr() < 1e-8) t = new Vec3(1, 0, 0);
                t = t.normalize();
                for (double off = -half; off <= half + 1e-6; off += 0.5) {
                    // (-t.z, t.x) is the horizontal perpendicular, so offsets step across the
                    // flow.
                    int x = (int) Math.floor(p.x - t.z * off), z = (int) Math.floor(p.z + t.x * off);
                    // Packs x and z into one long so overlapping samples at bends produce each
                    // column only once.
                    long k = ((long) x << 32) ^ (z & 0xffffffffL);
                    // The middle 45% of the half-width is marked as centre and gets lava. Example:
                    // with half 2.1, the offsets -0.6 to 0.9 are centre.
                    if (seen.add(k)) cols.add(new int[]{x, z, s, Math.abs(off) <= half * 0.45 ? 1 : 0});
                }
            }
            // The sort is stable, so within one path index columns keep their bank-to-bank order.
            cols.sort(Comparator.comparingInt(c -> c[2]));   // head → mouth in order
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            ticks++;
            // Maps elapsed ticks onto the 0–400 path index, so the head reaches the mouth at
            // ticksTotal.
            double reach = 400.0 * ticks / ticksTotal;
            // Stops early when either budget runs out. The remaining columns are then handled on
            // later steps, in order.
            while (idx < cols.size() && cols.get(idx)[2] <= reach && budget[0] > 0 && budget[1] > 0) {
                if (!TerrainJobs.ready(level, cols, idx)) return false;
                int[] c = cols.get(idx++);
                int x = c[0], z = c[1];
                // Uses one below the ground height near refY, so the surface block itself becomes
                // the channel.
                int y = Ground.near(level, x, z, refY, Heightmap.Types.MOTION_BLOCKING) - 1;
                // budget[0] counts every column examined; budget[1] counts each block written.
                budget[0]--;
                BlockState cur = level.getBlockState(pos.set(x, y, z));
                // Fluids and unbreakable blocks are left alone, but the column still counts as
                // done.
                if (!cur.getFluidState().isEmpty() || !TerrainJobs.canBreak(level, pos, cur)) continue;
                BlockState put = c[3] == 1 ? Blocks.LAVA.defaultBlockState()
                        : (TerrainJobs.hash(x, y, z) < 0.5 ? Blocks.MAGMA_BLOCK : Blocks.BLACKSTONE).defaultBlockState();
                TerrainJobs.put(level, pos, put, FLAGS);
                budget[1]--;
                BlockState above = level.getBlockState(pos.set(x, y + 1, z));
                // Clears non-solid, non-fluid blocks sitting on the new channel so they don't
                // float over the lava.
                if (!above.isAir() && !above.isSolid() && above.getFluidState().isEmpty()) {
                    TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                    budget[1]--;
                }
            }
            return idx >= cols.size();
        }
    }

    /** The basin filling with lava: a disc whose surface rises over its ticks. */
    static class LavaLake extends TerrainJobs.Job {
        private final List<int[]> cols = new ArrayList<>();
        private final int top, bottom, ticksTotal;
        private int layer, at, ticks;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        LavaLake(ServerLevel level, Vec3 c, double r, double depth, int ticksTotal) {
            // The surface stops 3 below the snapped centre, and the floor sits depth + 2 below it
            // but never lower than one above the world minimum.
            this.top = (int) Math.floor(c.y) - 3;
            // Example: a centre y of 64 with depth 12 gives top = 61 and bottom = 50.
            this.bottom = Math.max(level.getMinY() + 1, (int) Math.floor(c.y - depth - 2));
            this.layer = bottom;
            this.ticksTotal = Math.max(1, ticksTotal);
            int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z), ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) for (int dz = -ir; dz <= ir; dz++) {
                if (dx * dx + dz * dz <= r * r) cols.add(new int[]{cx + dx, cz + dz});
            }
            // The grid around the centre is filtered to a disc of radius r. Example: r = 20.28
            // gives ir = 21.
            TerrainJobs.chunkOrder(cols, p -> 0, 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            ticks++;
            // Interpolates the allowed surface linearly. Example: bottom 50, top 61, tick 30 of 60
            // gives 50 + round(5.5) = 56.
            int upTo = bottom + (int) Math.round((top - bottom) * Math.min(1, (double) ticks / ticksTotal));
            // The budget is checked only between layers. Once a layer starts, it is filled
            // completely, however far the budget drops.
            while (layer <= upTo && budget[1] > 0) {
                while (at < cols.size()) {
                    if (!TerrainJobs.ready(level, cols, at)) return false;
                    int[] c = cols.get(at);
                    pos.set(c[0], layer, c[1]);
                    // Only air is filled, so existing blocks and fluids in the basin stay as they
                    // are.
                    if (level.getBlockState(pos).isAir()) {
                        TerrainJobs.put(level, pos, Blocks.LAVA.defaultBlockState(), FLAGS);
                        budget[1]--;
                    }
                    at++;
                }
                at = 0;
                layer++;
            }
            // Finished once layer top has been filled.
            return layer > top;
        }
    }
}
