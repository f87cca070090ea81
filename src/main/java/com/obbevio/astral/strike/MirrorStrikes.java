/*
 * Runs the mirror-world strike. Main.tick is called once per tick and triggers every event by
 * comparing age with fixed ticks or MirrorLayouts timings: sounds and particles, a single plane
 * collision at tick 200 that damages and pushes entities, glass rain, ten big shard landings, and
 * a glass field queued at tick 240. Lasting block changes are handed to job() as TerrainJobs.Job
 * subclasses. GlassField and Spire place blocks a few at a time in step, keep their progress in
 * their own fields, and return true when finished. Both take a shared budget array, reduce
 * budget[1] for each block they place, and place blocks with FLAGS.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.MirrorLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MirrorStrikes {
    /**
     * Holds only nested classes and constants, so it is never instantiated.
     */
    private MirrorStrikes() {
    }

    // ── MIRROR WORLD ───────────────────────────────────────────────
    // A mirror plane descends over the target and hits at tick 200,
    // hurting and throwing everything in range. Glass rain and big
    // glass spires follow, then the ground itself turns to glass.
    public static class Main extends Strike {
        Main(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.MIRROR_WORLD, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // Plane height, the sky point and mid are all recomputed each tick from target and
            // power. mid, the plane's centre, anchors the descent cues.
            double plane = MirrorLayouts.planeY(target, power);
            Vec3 sky = new Vec3(target.x, MirrorLayouts.skyY(target, power), target.z);
            Vec3 mid = new Vec3(target.x, plane, target.z);

            // The sky cracks
            if (age == 10) {
                sound(target, SoundEvents.GLASS_BREAK, 192, 0.5f);
                sound(target, SoundEvents.AMETHYST_BLOCK_BREAK, 192, 0.5f);
            }
            // Fires at ages 18, 27, …, 63. Pitch rises by 0.006 per tick, from 0.508 at age 18 to
            // 0.778 at age 63.
            if (age > 10 && age < 70 && age % 9 == 0)
                sound(target, SoundEvents.AMETHYST_CLUSTER_BREAK, 160, 0.4f + age * 0.006f);

            // The tear opens
            if (age == 55) {
                sound(target, AstralSounds.COSMIC_DRONE, 192, 0.5f);
                sound(target, SoundEvents.BEACON_ACTIVATE, 192, 0.4f);
            }
            if (age == 95) sound(mid, SoundEvents.BEACON_POWER_SELECT, 192, 0.6f);
            // Fires at ages 100, 120, 140 and 160.
            if (age > 95 && age < 168 && age % 20 == 0)
                sound(mid, SoundEvents.AMETHYST_BLOCK_CHIME, 160, 0.5f);

            // The mirror accelerates
            if (age >= 168 && age < 200 && age % 4 == 0) {
                // Fires at ages 168, 172, …, 196. Pitch climbs 0.02 per tick, from 0.6 up to 1.16
                // at age 196.
                sound(mid, SoundEvents.GLASS_BREAK, 160, 0.6f + (age - 168) * 0.02f);
                particles(ParticleTypes.END_ROD, mid, 30, 58 * power, 0.05);
            }

            // Plane strikes ground
            if (age == 200) collide(plane);
            if (age == 206) sound(mid, SoundEvents.GLASS_BREAK, 192, 0.4f);

            // Aftershocks
            if (age > 200 && age < 240 && age % 8 == 0)
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.4f);

            // Glass rain
            if (age >= 218 && age < 320 && age % 2 == 0) rain();

            // Big shards land on their layout ticks
            for (int k = 0; k < 10; k++) if (age == MirrorLayouts.bigLand(k)) bigShard(k);

            // The ground glazes over
            if (age == 240) job(new GlassField(target, 62 * power, 60, seed));

            // Last fixed-age cue in tick. Big-shard landings follow MirrorLayouts.bigLand and have
            // no bound here.
            if (age == 400) sound(sky, SoundEvents.AMETHYST_BLOCK_CHIME, 192, 0.5f);
        }

        /**
         * The search box has half-width r = 72.5·power and spans from 4 below the ground under the
         * target to 12·power above the plane. Entities in it are then cut down to a horizontal
         * circle of radius r, and damage and push scale with f = 1 − d/r. Entities within 10·power
         * of the plane's height take the heavier hit and are driven down; the rest take less and
         * are thrown up. At power 1, d = 36.25 gives f = 0.5, so an entity at plane level takes
         * 140·0.675 = 94.5.
         */
        private void collide(double plane) {
            double r = 72.5 * power;
            double ground = surfaceY(target.x, target.z);
            AABB box = new AABB(target.x - r, ground - 4, target.z - r,
                    target.x + r, plane + 12 * power, target.z + r);
            for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                if (immune(e)) continue;
                double dx = e.getX() - target.x, dz = e.getZ() - target.z;
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d > r) continue;
                double f = 1 - d / r;
                boolean atPlane = Math.abs(e.getY() - plane) < 10 * power;
                float dmg = (float) ((atPlane ? 140 : 60) * (0.35 + 0.65 * f));
                if (e instanceof LivingEntity living) harm(living, source(), dmg);
                // This is the unit outward direction. Within 0.01 of the centre axis there is no
                // horizontal push, which avoids dividing by a near-zero distance.
                double nx = d > 0.01 ? dx / d : 0, nz = d > 0.01 ? dz / d : 0;
                double k = (atPlane ? 4.5 : 2.6) * (0.4 + 0.6 * f);
                // Vertical push is a fixed −0.8 near the plane, otherwise 0.36·k. At the centre (f
                // = 1) off the plane, k = 2.6, giving 0.936 upward.
                e.setDeltaMovement(e.getDeltaMovement().add(nx * k, atPlane ? -0.8 : 0.9 * k * 0.4, nz * k));
                syncMotion(e);
            }
            // A second blast of radius 22·power at ground level under the target, added on top of
            // the per-entity plane hits above.
            hurtSphere(new Vec3(target.x, ground, target.z), 22 * power, 80f, 3.0, true);

            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192, 0.35f);
            sound(target, AstralSounds.HEAVY_BLAST, 192, 0.5f);
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192, 0.5f);
            sound(new Vec3(target.x, plane, target.z), SoundEvents.GLASS_BREAK, 192, 0.3f);
            sound(target, SoundEvents.TRIDENT_THUNDER.value(), 192, 0.6f);
            // Twelve emitters, 30° apart, sit on a ring of radius 46.4·power at plane height.
            for (int i = 0; i < 12; i++) {
                double a = i * Math.PI * 2 / 12;
                double rr = 58 * power * 0.8;
                particles(ParticleTypes.EXPLOSION_EMITTER,
                        new Vec3(target.x + Math.cos(a) * rr, plane, target.z + Math.sin(a) * rr),
                        1, 2, 0);
            }
            particles(ParticleTypes.EXPLOSION_EMITTER, new Vec3(target.x, ground + 1, target.z),
                    8, 8 * power, 0);
            particles(ParticleTypes.END_ROD, new Vec3(target.x, plane, target.z), 600, 58 * power, 0.4);
            particles(ParticleTypes.SNOWFLAKE, new Vec3(target.x, plane, target.z), 300, 58 * power, 0.2);
        }

        /**
         * Makes one random impact per call, on even ages from 218 to 318. Taking the square root
         * of a uniform value spreads points evenly over the disc of radius 70·power instead of
         * bunching them at the centre. Each point is dropped to the surface before it hurts a
         * 3·power sphere.
         */
        private void rain() {
            RandomSource rnd = level.getRandom();
            double a = rnd.nextDouble() * Math.PI * 2;
            double d = Math.sqrt(rnd.nextDouble()) * 70 * power;
            double x = target.x + Math.cos(a) * d, z = target.z + Math.sin(a) * d;
            Vec3 p = new Vec3(x, surfaceY(x, z), z);
            hurtSphere(p, 3 * power, 12f, 0.5, true);
            particles(ParticleTypes.CRIT, p.add(0, 0.5, 0), 6, 1.0, 0.2);
            particles(ParticleTypes.END_ROD, p.add(0, 0.5, 0), 3, 0.6, 0.05);
            // Within the even rain ticks, only ages divisible by 6 (222, 228, …) play a sound, so
            // every third impact is heard.
            if (age % 6 == 0) {
                sound(p, SoundEvents.GLASS_BREAK, 64, 0.8f + rnd.nextFloat() * 0.5f);
            }
        }

        /**
         * Shard k's ground point and lean come from MirrorLayouts with the strike's seed. The same
         * point gets an Ellipsoid job of radius r and vertical radius 0.7·r, a Spire job, and a
         * hurt sphere 3.2 times r.
         */
        private void bigShard(int k) {
            Vec3 xz = MirrorLayouts.bigLandXZ(target, seed, k, power);
            Vec3 p = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            double r = 3.5 * power;
            job(new TerrainJobs.Ellipsoid(level, p, r, r * 0.7, false));
            job(new Spire(p, seed, k, power,
                    MirrorLayouts.spireLean(target, seed, k, power)));
            hurtSphere(p, r * 3.2, 70f, 2.5, true);
            particles(ParticleTypes.EXPLOSION_EMITTER, p, 2, r * 0.4, 0);
            particles(ParticleTypes.END_ROD, p.add(0, 2, 0), 60, r, 0.3);
            // Pitch cycles 0.6, 0.7, 0.8 with k mod 3.
            sound(p, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.6f + (k % 3) * 0.1f);
            sound(p, SoundEvents.GLASS_BREAK, 128, 0.5f);
        }
    }

    private static final BlockState GLASS = Blocks.GLASS.defaultBlockState();
    private static final BlockState TINTED = Blocks.TINTED_GLASS.defaultBlockState();
    private static final BlockState BLUE = Blocks.STAINED_GLASS.lightBlue().defaultBlockState();
    private static final BlockState PANE = Blocks.GLASS_PANE.defaultBlockState();
    /**
     * Flags passed to every TerrainJobs.put call in this file.
     */
    private static final int FLAGS = 50;

    // ── Glass field: the ground glazes itself ──────────────────────
    // Surface blocks inside a radius turn to glass in noise-shaped
    // pools and scattered spots, with the odd small pillar capped in
    // blue or a lone pane on top. Fewer changes toward the edge.
    static class GlassField extends TerrainJobs.Job {
        /**
         * Each entry is {x, z, squared distance from centre}. Entries are consumed in order
         * starting at index, which lets work resume across steps.
         */
        private final List<int[]> columns = new ArrayList<>();
        private final int perTick;
        private int index;
        /**
         * refY is the target's height, handed to Ground.near to choose the surface near the
         * strike. radius turns distances into a 0–1 edge value.
         */
        private final double refY, radius;
        private final long salt;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        GlassField(Vec3 c, double r, int spreadTicks, long seed) {
            this.refY = c.y;
            this.radius = r;
            // Keeps the low 16 bits of the seed, which shift the phase of the pool noise.
            this.salt = seed & 0xFFFF;
            int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(r);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    // Only columns inside the circle are kept. For r = 62, ir = 63, so a 127-wide
                    // square is scanned.
                    if (dx * dx + dz * dz > r * r) continue;
                    columns.add(new int[]{cx + dx, cz + dz, dx * dx + dz * dz});
                }
            }
            // Reorders the list in place before the first step.
            TerrainJobs.spreadOrder(columns, r);
            // The +1 rounds the quota up so all columns fit within spreadTicks. At r = 62 there
            // are about 12,000 columns, and dividing by 60 gives roughly 202 per tick.
            perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            int done = 0;
            // Stops when the quota is met, the block budget runs out, or the column at index is
            // not ready yet. index stays on that column, so the next step retries it.
            while (index < columns.size() && done < perTick && budget[1] > 0
                    && TerrainJobs.ready(level, columns, index)) {
                int[] col = columns.get(index++);
                done++;
                // Edge runs from 0 at the centre to 1 at the rim.
                column(level, col[0], col[1], Math.sqrt(col[2]) / radius, budget);
            }
            return index >= columns.size();
        }

        private void put(ServerLevel level, int x, int y, int z, BlockState state, int[] budget) {
            // Placements outside the world's height are skipped and not charged to the budget.
            if (y < level.getMinY() || y > level.getMaxY()) return;
            TerrainJobs.put(level, pos.set(x, y, z), state, FLAGS);
            budget[1]--;
        }

        private void column(ServerLevel level, int x, int z, double edge, int[] budget) {
            // The block one below Ground.near's result is taken as the surface block to glaze.
            int top = Ground.near(level, x, z, refY,
                    Heightmap.Types.MOTION_BLOCKING) - 1;
            BlockState state = level.getBlockState(pos.set(x, top, z));
            // Air, fluid, unbreakable and already-glass tops are left alone, so glass placed
            // earlier is not redone.
            if (state.isAir() || !state.getFluidState().isEmpty()) return;
            if (!TerrainJobs.canBreak(level, pos, state)) return;
            if (state.is(Blocks.GLASS) || state.is(Blocks.TINTED_GLASS)
                    || state.is(Blocks.STAINED_GLASS.lightBlue())) return;

            // A sum of sinusoids forms pools wherever it exceeds 0.35 + 0.6·edge. That threshold
            // is 0.35 at the centre and 0.95 at the rim, so pools thin out toward the edge.
            double patch = Math.sin(x * 0.21 + salt) * Math.cos(z * 0.19 - salt * 0.5)
                    + Math.sin((x + z) * 0.09 + salt * 0.3) * 0.6;
            double h = TerrainJobs.hash(x, top, z);
            // keep falls from 1 at the centre to 0.3 at the rim. It scales the scatter chances:
            // spots need h below 0.08 at the centre but below 0.024 at the rim.
            double keep = 1 - edge * 0.7;
            boolean pool = patch > 0.35 + edge * 0.6;

            // Turn the floor
            if (pool || h < 0.08 * keep) {
                // g below 0.18 gives tinted glass and below 0.26 gives blue, otherwise clear
                // glass. Inside pools, g below 0.45 also glazes the block underneath.
                double g = TerrainJobs.hash(z, top, x);
                put(level, x, top, z,
                        g < 0.18 ? TINTED : g < 0.26 ? BLUE : GLASS, budget);
                if (pool && g < 0.45) put(level, x, top - 1, z, GLASS, budget);
            }
            // Pillars and panes need air directly above the top block.
            if (!level.getBlockState(pos.set(x, top + 1, z)).isAir()) return;
            double s = TerrainJobs.hash(x + 7, top, z - 3);
            // s below 0.012·keep builds a pillar; s from there up to 0.07·keep places a pane
            // instead.
            if (s < 0.012 * keep) {
                // A glass column with a blue cap
                int n = 1 + (int) (TerrainJobs.hash(x, z, top) * 3);
                for (int i = 1; i <= n; i++)
                    put(level, x, top + i, z, i == n ? BLUE : GLASS, budget);
            } else if (s < 0.07 * keep) {
                // A lone pane on the surface
                put(level, x, top + 1, z, PANE, budget);
            }
        }
    }

    // ── Glass spire: a big shard rising where it landed ────────────
    // Built layer by layer with a layout-chosen width and lean; the
    // core is tinted, the skin is clear glass and the top layers
    // are light blue.
    static class Spire extends TerrainJobs.Job {
        /**
         * These are the block coordinates of the base. height comes from MirrorLayouts for this
         * shard.
         */
        private final int bx, by, bz, height;
        private final long seed;
        private final int k;
        private final double power, leanX, leanZ;
        /**
         * Starts two layers below the base. Those layers use max(0, dy), so they get no lean and
         * the width of layer 0.
         */
        private int dy = -2;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Spire(Vec3 base, long seed, int k, double power, double[] lean) {
            this.bx = (int) Math.floor(base.x);
            this.by = (int) Math.floor(base.y);
            this.bz = (int) Math.floor(base.z);
            this.seed = seed;
            this.k = k;
            this.power = power;
            this.height = MirrorLayouts.spireHeight(seed, k, power);
            this.leanX = lean[0];
            this.leanZ = lean[1];
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // Builds one whole layer per pass, checking the budget only between layers, so a
            // single layer can take budget[1] below zero. If the layer's area is not ready, it
            // returns false without advancing dy, and that layer is retried on the next step.
            while (dy < height && budget[1] > 0) {
                int half = MirrorLayouts.spireHalf(seed, k, Math.max(0, dy), power);
                // The lean shifts each layer by the rounded dy·lean. For example, leanX 0.25 at dy
                // = 10 gives round(2.5) = 3 blocks.
                int ox = (int) Math.round(Math.max(0, dy) * leanX);
                int oz = (int) Math.round(Math.max(0, dy) * leanZ);
                int y = by + dy;
                if (!TerrainJobs.readyArea(level, bx + ox - half, bz + oz - half,
                        bx + ox + half, bz + oz + half)) return false;
                // Layers outside the world's height are skipped, but dy still advances past them.
                if (y >= level.getMinY() && y <= level.getMaxY()) {
                    for (int dx = -half; dx <= half; dx++) {
                        for (int dz = -half; dz <= half; dz++) {
                            // Corners are randomly left out for a rough outline
                            if (half > 0 && Math.abs(dx) == half && Math.abs(dz) == half
                                    && TerrainJobs.hash(dx + bx, y, dz + bz) < 0.6) continue;
                            pos.set(bx + ox + dx, y, bz + oz + dz);
                            BlockState there = level.getBlockState(pos);
                            // Only solid, unbreakable blocks are kept. Air and non-solid blocks
                            // are overwritten.
                            if (!there.isAir() && there.isSolid()
                                    && !TerrainJobs.canBreak(level, pos, there)) continue;
                            // Blue cap on the last two layers
                            boolean core = Math.abs(dx) < half && Math.abs(dz) < half;
                            // Layers height − 2 and height − 1 are blue. Inside that, blocks
                            // strictly within the outer ring are tinted and the ring is clear
                            // glass. A half of 0 has no core, so it is clear glass.
                            BlockState s = dy >= height - 2 ? BLUE
                                    : core ? TINTED : GLASS;
                            TerrainJobs.put(level, pos, s, FLAGS);
                            budget[1]--;
                        }
                    }
                }
                dy++;
            }
            // Completion comes only once every layer up to height has been passed.
            return dy >= height;
        }
    }
}
