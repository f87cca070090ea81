/*
 * Runs a timed strike in which three wrecks fall one after another from a rift toward spots around
 * the target, crash into the ground, are rebuilt as block structures, and then the target
 * implodes. Main.tick reads the inherited age counter and fires each event on fixed ages or on the
 * per-wreck DROP, LAND and REW ages from TimeRiftLayouts. Each crash queues a crater job and a
 * blast job, each wrapped in Tracked, and stores them in crashJobs. Thirty ticks after landing, a
 * Wreck job receives those jobs and waits for them to finish before it builds. Wreck works through
 * its phases under a shared budget and resumes from saved cursors on each step call.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.TimeRiftLayouts;
import com.obbevio.astral.WeaponType;

import java.util.HashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the strike classes; the private constructor keeps it from being instantiated.
 */
public final class TimeRiftStrikes {
    private TimeRiftStrikes() {}

    /**
     * Every event below is keyed to an exact age value, so each one fires only on the call where
     * age matches it.
     */
    public static class Main extends Strike {
        /**
         * Horizontal direction taken from dir, reused for the rift, the spots and the cached
         * plans.
         */
        private final Vec3 dh;
        private final Vec3 rift;
        /**
         * Landing points one block above the ground top, used as centres for crash damage, effects
         * and the rewind.
         */
        private final Vec3[] spot = new Vec3[3];
        /**
         * Rest base Y per wreck, shared by the fall end point in falling and by the Wreck job that
         * builds it.
         */
        private final int[] baseY = new int[3];
        /**
         * UUID-to-position snapshot that remember refills and pullBack reads; one map serves all
         * three wrecks, so each rewind replaces the previous snapshot.
         */
        private final HashMap<UUID, Vec3> before = new HashMap<>();
        /**
         * Null for a wreck until crash runs at its LAND age; Wreck treats a null array as nothing
         * to wait for.
         */
        private final Tracked[][] crashJobs = new Tracked[3][];

        Main(ServerLevel level, Vec3 target, Vec3 dir, UUID caster,
                long seed, double power) {
            super(level, WeaponType.TIME_RIFT, target, dir, caster, seed, power);
            this.dh = TimeRiftLayouts.dirH(dir);
            this.rift = TimeRiftLayouts.rift(target, dh, power);
            for (int k = 0; k < 3; k++) {
                Vec3 s = TimeRiftLayouts.spot(target, dh, k, power);
                // Floors to the block column; Wreck floors the same spot the same way, so its bx
                // and bz match these columns.
                int x = (int) Math.floor(s.x), z = (int) Math.floor(s.z);
                spot[k] = new Vec3(s.x,
                        TimeRiftLayouts.groundTop(level, x, z, target.y) + 1,
                        s.z);
                baseY[k] = TimeRiftLayouts.restBase(level,
                        TimeRiftLayouts.planCached(k, seed, power, dh),
                        x, z, target.y);
            }
        }

        /** Position of wreck {@code k} at fall fraction f. */
        private Vec3 falling(int k, float f) {
            TimeRiftLayouts.WreckPlan p =
                    TimeRiftLayouts.planCached(k, seed, power, dh);
            // Recomputes the spot instead of using spot[k] and floors x and z the same way Wreck
            // does, so the fall ends exactly on the plan pivot over the built wreck.
            Vec3 s = TimeRiftLayouts.spot(target, dh, k, power);
            Vec3 end = new Vec3(Math.floor(s.x) + p.pivotX,
                    baseY[k] + p.pivotY, Math.floor(s.z) + p.pivotZ);
            // The fall starts four blocks out from the rift along its normal, not at the rift
            // itself.
            return TimeRiftLayouts.fallPos(
                    rift.add(TimeRiftLayouts.riftNormal(dh).scale(4.0)),
                    end, f, power);
        }

        @Override
        public void tick() {
            if (age == 0) {
                sound(rift, AstralSounds.TR_TEAR, 192f, 1.0f);
                sound(target, SoundEvents.BEACON_ACTIVATE, 160f, 0.5f);
            }
            if (age == 36) {
                sound(rift, AstralSounds.TR_CLOCK, 160f, 1.0f);
            }
            // clock ticking at the rift until the implosion
            if (age > 132 && age < 396 && age % 10 == 0) {
                // Fires at ages 140, 150 … 390; pitch is 0.8 on multiples of 20 and 1.0 between,
                // so the ticks alternate.
                sound(rift, AstralSounds.TR_TICK, 128f,
                        age % 20 == 0 ? 0.8f : 1.0f);
            }
            // the rift wound
            if (age > 4 && age < 36 && age % 4 == 0) {
                // Fires at ages 8, 12 … 32, seven bursts in all.
                particles(ParticleTypes.END_ROD, rift, 40, 10.0 * power, 0.1);
            }

            // Each wreck's windows are checked on every tick, so events of different wrecks that
            // overlap all run in the same tick.
            for (int k = 0; k < 3; k++) {
                int drop = TimeRiftLayouts.DROP[k];
                int land = TimeRiftLayouts.LAND[k];
                if (age == drop) {
                    sound(rift, AstralSounds.TR_FALL, 192f, 1.0f);
                    sound(rift, SoundEvents.WITHER_SHOOT, 160f, 0.5f);
                }
                if (age > drop && age < land) {
                    // t is 1 on the first tick after drop, so the fall fraction never starts at
                    // exactly zero.
                    fallingTick(k, age - drop);
                }
                if (age == land) {
                    // crash must run first so that crashJobs[k] is set before the Wreck is created
                    // at land + 30.
                    crash(k);
                }
                // hole appears, frame follows
                if (age == land + 30) {
                    // Passing the crash jobs makes the build start only after both have finished,
                    // or after Wreck's wait limit.
                    job(new Wreck(TimeRiftLayouts.spot(target, dh, k, power),
                            baseY[k],
                            TimeRiftLayouts.planCached(k, seed, power, dh),
                            crashJobs[k]));
                }
                // each wreck keeps smoking in its own way
                if (k == 1 && age > land && age < land + 120 && age % 10 == 0) {
                    particles(ParticleTypes.LARGE_SMOKE,
                            spot[k].add(0, 6, 0), 30, 8.0 * power, 0.05);
                    particles(ParticleTypes.FLAME,
                            spot[k].add(0, 4, 0), 20, 7.0 * power, 0.02);
                }
                if (k == 2 && age > land && age < land + 160 && age % 6 == 0) {
                    particles(ParticleTypes.ELECTRIC_SPARK,
                            spot[k].add(0, 5, 0), 30, 7.0 * power, 0.3);
                    // Any multiple of 24 is also a multiple of 6, so the zap comes with every
                    // fourth spark burst.
                    if (age % 24 == 0) {
                        sound(spot[k], AstralSounds.RAY_ZAP, 64f, 1.4f);
                    }
                }
                // ---- REWIND: remembered positions pull bodies back for eighteen ticks ----
                int rew = TimeRiftLayouts.REW[k];
                // The snapshot is taken 16 ticks before the rewind starts, so bodies hit by the
                // effects in between are pulled back toward where they stood.
                if (age == rew - 16) {
                    remember(spot[k]);
                }
                if (age == rew) {
                    sound(spot[k], AstralSounds.TR_REWIND, 192f, 1.0f);
                    particles(ParticleTypes.REVERSE_PORTAL,
                            spot[k].add(0, 4, 0), 300, 16.0 * power, 0.4);
                }
                // Covers ages rew + 1 through rew + 18, eighteen pullBack calls.
                if (age > rew && age <= rew + 18) {
                    pullBack();
                }
                if (age == rew + 18) {
                    sound(rift, AstralSounds.TR_CLOCK, 160f, 1.0f);
                }
            }

            // ---- final implosion at the target ----
            if (age == 396) {
                sound(rift, SoundEvents.BEACON_DEACTIVATE, 192f, 0.5f);
                sound(target, AstralSounds.TR_IMPLODE, 255f, 1.0f);
            }
            if (age > 396 && age < 420 && age > 406) {
                suck(36.0 * power, 0.12);
            }
            if (age == 420) {
                implode();
            }
            // Fires at ages 432, 444, 456 and 468 with radii 56.8, 73.6, 90.4 and 107.2 times
            // power; the tick pitch rises 0.696, 0.792, 0.888, 0.984.
            if (age > 420 && age < 480 && age % 12 == 0) {
                hurtSphere(target, (40 + (age - 420) * 1.4) * power,
                        6f, 0.8, true);
                sound(target, AstralSounds.TR_TICK, 160f, 0.6f + (age - 420) * 0.008f);
            }
        }

        private void fallingTick(int k, int t) {
            // Fall fraction grows by 1/38 per tick; for example t = 19 gives f = 0.5.
            float f = t / 38.0f;
            Vec3 p = falling(k, f);
            if (k == 1) {
                // wreck 1 fires its cannons as it comes
                if (t % 5 == 2) {
                    // Fires at t = 2, 7, 12 …; pitch cycles through 0.9, 1.0 and 1.1 by t % 3.
                    sound(p, AstralSounds.TR_CANNON, 128f, 0.9f + (t % 3) * 0.1f);
                    particles(ParticleTypes.EXPLOSION, p, 2, 6.0 * power, 0.0);
                }
                particles(ParticleTypes.FLAME, p, 20, 5.0 * power, 0.05);
                particles(ParticleTypes.LARGE_SMOKE, p, 10, 5.0 * power, 0.02);
            } else if (k == 2) {
                particles(ParticleTypes.ELECTRIC_SPARK, p, 30, 6.0 * power, 0.4);
                if (t % 6 == 0) {
                    // Pitch rises from 0.8 toward 1.2 as f approaches 1.
                    sound(p, AstralSounds.RAY_ZAP, 96f, 0.8f + f * 0.4f);
                }
            } else if (t % 8 == 0) {
                // Wreck 0 only makes a sound, every eighth tick of its fall.
                sound(p, SoundEvents.SKELETON_AMBIENT, 128f, 0.4f);
            }
        }

        private void crash(int k) {
            Vec3 s = spot[k];
            // every wreck punches its own little hole in the crust
            double r = 7.0 * power;
            Tracked crater = new Tracked(new TerrainJobs.Ellipsoid(
                    level, s, r, r * 0.6, true));
            // Wreck 1 gets a much larger blast than the other two.
            Tracked blast = new Tracked(k == 1
                    ? new TerrainJobs.Blast(s, 19.0 * power, 27.0 * power,
                            27.0 * power, 20)
                    : new TerrainJobs.Blast(s, 3.0 * power, 13.0 * power,
                            22.0 * power, 20));
            job(crater);
            job(blast);
            // Stores the same Tracked objects that job is stepping, so the later Wreck sees their
            // done flags change.
            crashJobs[k] = new Tracked[]{ crater, blast };
            // Two rings: a strong inner one at 16 × power and a weaker outer one at 32 × power.
            hurtSphere(s, 16.0 * power, 46f, 2.6, true);
            hurtSphere(s, 32.0 * power, 14f, 1.4, true);

            particles(ParticleTypes.EXPLOSION_EMITTER, s, 4, 4.0 * power, 0.0);
            particles(ParticleTypes.EXPLOSION, s.add(0, 3, 0), 30, 8.0 * power, 0.0);
            particles(ParticleTypes.CLOUD, s.add(0, 2, 0), 120, 12.0 * power, 0.2);
            sound(s, AstralSounds.TR_CRASH, 255f, 1.0f);
            sound(s, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.55f);

            switch (k) {
                case 0 -> {
                    sound(s, SoundEvents.BONE_BLOCK_BREAK, 160f, 0.5f);
                    sound(s, SoundEvents.SKELETON_DEATH, 160f, 0.4f);
                    particles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.BONE_BLOCK.defaultBlockState()), s.add(0, 4, 0),
                            200, 8.0 * power, 0.3);
                }
                case 1 -> {
                    sound(s, SoundEvents.WOOD_BREAK, 192f, 0.4f);
                    sound(s, SoundEvents.FIRECHARGE_USE, 160f, 0.5f);
                    particles(ParticleTypes.FLAME, s.add(0, 3, 0), 300,
                            12.0 * power, 0.15);
                    particles(ParticleTypes.LAVA, s.add(0, 3, 0), 60,
                            10.0 * power, 0.0);
                    particles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.SPRUCE_PLANKS.defaultBlockState()), s.add(0, 4, 0),
                            200, 9.0 * power, 0.3);
                    // Sets every living, non-immune body within 22 × power on fire for eight
                    // seconds.
                    burn(s, 22.0 * power, 8);
                }
                default -> {
                    sound(s, SoundEvents.ANVIL_LAND, 192f, 0.5f);
                    sound(s, SoundEvents.GLASS_BREAK, 192f, 0.6f);
                    sound(s, AstralSounds.RAY_ZAP, 160f, 0.6f);
                    particles(ParticleTypes.ELECTRIC_SPARK, s.add(0, 4, 0), 400,
                            12.0 * power, 0.6);
                    particles(new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.IRON_BLOCK.defaultBlockState()), s.add(0, 4, 0),
                            200, 9.0 * power, 0.3);
                }
            }
        }

        private void implode() {
            // Uses the surface height of the target column rather than target.y, so the final
            // crater is centred on the ground.
            Vec3 c = new Vec3(target.x, surfaceY(target.x, target.z), target.z);
            double r = 11.0 * power;
            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.6, true));
            job(new TerrainJobs.Blast(c, 4.0 * power, 12.0 * power,
                    15.0 * power, 25));
            // Inner ring at 40 × power, outer at 72 × power, the largest hits of the strike.
            hurtSphere(c, 40.0 * power, 90f, 4.0, true);
            hurtSphere(c, 72.0 * power, 26f, 2.0, true);
            particles(ParticleTypes.EXPLOSION_EMITTER, c, 10, 10.0 * power, 0.0);
            particles(ParticleTypes.END_ROD, c.add(0, 8, 0), 500,
                    30.0 * power, 0.6);
            particles(ParticleTypes.FLAME, c.add(0, 3, 0), 200,
                    16.0 * power, 0.2);
            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 255f, 0.45f);
            sound(c, AstralSounds.TR_CRASH, 255f, 0.8f);
            sound(c, SoundEvents.TRIDENT_THUNDER.value(), 255f, 0.6f);
            sound(c, SoundEvents.BELL_RESONATE, 192f, 0.6f);
        }

        private void burn(Vec3 c, double radius, int seconds) {
            // The query covers a cube, and the distance check below trims it to a sphere.
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(c, c).inflate(radius), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity le)) {
                    continue;
                }
                if (e.position().distanceTo(c) > radius) {
                    continue;
                }
                le.igniteForSeconds(seconds);
            }
        }

        /** Snapshot living bodies around c for the rewind. */
        private void remember(Vec3 c) {
            // Clearing first means only the latest wreck's snapshot is pulled back. The query is a
            // box with no distance trim, and at most 48 bodies are kept, chosen in the order
            // getEntities returns them.
            before.clear();
            double radius = 50.0 * power;
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(c, c).inflate(radius), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity)) {
                    continue;
                }
                before.put(e.getUUID(), e.position());
                if (before.size() >= 48) {
                    break;
                }
            }
        }

        private void pullBack() {
            // Entries whose body has vanished, died or become immune are skipped but left in the
            // map.
            for (var en : before.entrySet()) {
                Entity e = level.getEntity(en.getKey());
                if (e == null || !e.isAlive() || immune(e)) {
                    continue;
                }
                Vec3 d = en.getValue().subtract(e.position());
                double len = d.length();
                if (len < 0.3) {
                    continue;
                }
                // Speed is min(0.35, 0.25 × len): len 4 gives 0.35 and len 1 gives 0.25; bodies
                // closer than 0.3 are left alone.
                Vec3 v = d.scale(Math.min(0.35, len * 0.25) / len);
                // Replaces the motion rather than adding to it. Downward speed is floored at −0.1
                // and then lifted by 0.04, so a body never drops faster than 0.06 per tick.
                e.setDeltaMovement(v.x, Math.max(v.y, -0.1) + 0.04, v.z);
                syncMotion(e);
            }
        }

        private void suck(double radius, double pull) {
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(target, target).inflate(radius), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity)) {
                    continue;
                }
                // Only bodies between 1 block and radius from the target are pushed, which avoids
                // scaling by a tiny length.
                Vec3 d = target.subtract(e.position());
                double len = d.length();
                if (len < 1.0 || len > radius) {
                    continue;
                }
                Vec3 v = d.scale(pull / len);
                // Adds to current motion, unlike pullBack: a horizontal push of size pull toward
                // the target plus 0.02 upward.
                e.push(v.x, 0.02, v.z);
                syncMotion(e);
            }
        }
    }

    /** A TerrainJobs.Job with a finished flag, so a Wreck can wait for the crash jobs. */
    static final class Tracked extends TerrainJobs.Job {
        /**
         * Inner job; once it reports done it is never stepped again.
         */
        private final TerrainJobs.Job job;
        private boolean done;

        Tracked(TerrainJobs.Job job) {
            this.job = job;
        }

        boolean done() {
            return done;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            // After done latches, further calls return true at once and take nothing from the
            // budget.
            if (!done) {
                done = job.step(level, budget);
            }
            return done;
        }
    }

    /**
     * Lands a plan at its spot once the crash jobs are done (or after a
     * maximum wait): fills support columns down to the ground, places the
     * wreck blocks from low to high, then clears fire around the hull.
     */
    static class Wreck extends TerrainJobs.Job {
        private static final int FLAGS = 50;
        /**
         * Column fill reach: ground 1 to 11 blocks below a column top gets filled; ground 12 or
         * more below is skipped.
         */
        private static final int PROP = 12;
        /**
         * Horizontal margin of the fire-clearing box around the plan bounds.
         */
        private static final int FIRE_REACH = 6;
        /**
         * Number of step calls spent waiting on the crash jobs before building anyway.
         */
        private static final int WAIT_MAX = 600;

        private final TimeRiftLayouts.WreckPlan plan;
        private final int bx, by, bz;
        private final Tracked[] waitFor;
        /**
         * Counts step calls spent in phase 0 while the crash jobs were unfinished.
         */
        private int waited;
        /**
         * 0 waits and sorts, 1 fills support columns, 2 places wreck blocks, 3 clears fire; state
         * persists between calls.
         */
        private int phase;
        /**
         * Cursor shared by phases 1 and 2 and reset to 0 between them.
         */
        private int next;
        private int[] order;
        /**
         * Fire-scan cursor relative to by and bz; each loop pass handles one x row.
         */
        private int fy, fz;
        /**
         * Lazy cache for 12 materials by 3 axes, indexed m × 3 + axis.
         */
        private final BlockState[] states = new BlockState[12 * 3];
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Wreck(Vec3 spot, int baseY, TimeRiftLayouts.WreckPlan plan, Tracked[] waitFor) {
            this.plan = plan;
            // A wreck whose crash never ran passes null, so phase 0 sees an empty array and does
            // not wait.
            this.waitFor = waitFor == null ? new Tracked[0] : waitFor;
            this.bx = (int) Math.floor(spot.x);
            this.by = baseY;
            this.bz = (int) Math.floor(spot.z);
        }

        private static Block block(byte m) {
            // Codes 0 to 10 map to fixed blocks; any other value falls to quartz.
            return switch (m) {
                case 0 -> Blocks.BONE_BLOCK;
                case 1 -> Blocks.SPRUCE_PLANKS;
                case 2 -> Blocks.DARK_OAK_PLANKS;
                case 3 -> Blocks.SPRUCE_LOG;
                case 4 -> Blocks.WOOL.white();
                case 5 -> Blocks.COAL_BLOCK;
                case 6 -> Blocks.IRON_BLOCK;
                case 7 -> Blocks.GLASS;
                case 8 -> Blocks.LAPIS_BLOCK;
                case 9 -> Blocks.SEA_LANTERN;
                case 10 -> Blocks.MAGMA_BLOCK;
                default -> Blocks.QUARTZ_BLOCK;
            };
        }

        private BlockState state(byte m, byte axis) {
            // For example m = 3 and axis = 1 gives slot 10, a spruce log on the X axis; a block
            // without an axis property still uses a separate slot per axis.
            int k = m * 3 + axis;
            if (states[k] == null) {
                BlockState s = block(m).defaultBlockState();
                if (s.hasProperty(RotatedPillarBlock.AXIS)) {
                    s = s.setValue(RotatedPillarBlock.AXIS,
                            axis == 1 ? Direction.Axis.X
                                    : axis == 2 ? Direction.Axis.Z : Direction.Axis.Y);
                }
                states[k] = s;
            }
            return states[k];
        }

        private static boolean open(BlockState s) {
            // Water and other fluid blocks do not count as open, so the column scan stops on them
            // and the fluid check below then skips the column.
            return s.isAir() || (s.canBeReplaced() && s.getFluidState().isEmpty());
        }

        /** Fill block for a support column, matched to the ground it stands on. */
        private static BlockState prop(BlockState ground) {
            // Dirt-tagged ground gives dirt and sand gives sandstone; logs, leaves, block entities
            // and non-solid ground give coarse dirt; any other ground is copied.
            if (ground.is(net.minecraft.tags.BlockTags.DIRT)) {
                return Blocks.DIRT.defaultBlockState();
            }
            if (ground.is(net.minecraft.tags.BlockTags.SAND)) {
                return Blocks.SANDSTONE.defaultBlockState();
            }
            if (ground.is(net.minecraft.tags.BlockTags.LOGS)
                    || ground.is(net.minecraft.tags.BlockTags.LEAVES)
                    || ground.hasBlockEntity() || !ground.isSolid()) {
                return Blocks.COARSE_DIRT.defaultBlockState();
            }
            return ground;
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            if (phase == 0) {
                // Returns false while any crash job is unfinished, for up to 599 calls; the 600th
                // call goes on regardless.
                boolean ready = true;
                for (Tracked t : waitFor) {
                    ready &= t.done();
                }
                if (!ready && ++waited < WAIT_MAX) {
                    return false;
                }
                // Also requires the base column to be ready; returning here leaves phase at 0, so
                // the next call checks again.
                if (!TerrainJobs.ready(level, bx, bz)) {
                    return false;
                }
                // place blocks from lowest to highest
                Integer[] idx = new Integer[plan.n];
                for (int i = 0; i < plan.n; i++) {
                    idx[i] = i;
                }
                // Arrays.sort on objects is stable, so blocks at the same height keep their plan
                // order.
                java.util.Arrays.sort(idx,
                        (a, b) -> Integer.compare(plan.y[a], plan.y[b]));
                order = new int[plan.n];
                for (int i = 0; i < plan.n; i++) {
                    order[i] = idx[i];
                }
                phase = 1;
                next = 0;
            }
            if (phase == 1) {
                // fill each support column down to the ground, if the ground
                // lies within PROP blocks below it
                while (next < plan.cx.length && budget[0] > 0 && budget[1] > 0) {
                    int j = next;
                    int x = bx + plan.cx[j], z = bz + plan.cz[j];
                    // The top of a column is one block under the lowest wreck block in that
                    // column.
                    int top = by + plan.cLow[j] - 1;
                    if (!TerrainJobs.ready(level, x, z)) {
                        // Returns before next++, so the same column is tried again on the next
                        // call.
                        return false;
                    }
                    next++;
                    int y = top;
                    // Each column costs a flat 4 read units, however far the scan goes.
                    budget[0] -= 4;
                    while (y > top - PROP && y > level.getMinY()
                            && open(level.getBlockState(pos.set(x, y, z)))) {
                        y--;
                    }
                    // y == top means the spot under the wreck is already filled. Otherwise, for
                    // example, top 70 with ground at 66 fills 67 through 70.
                    if (y == top || y <= top - PROP || y <= level.getMinY()) {
                        continue; // nothing to fill, or no ground within reach
                    }
                    BlockState ground = level.getBlockState(pos.set(x, y, z));
                    if (!ground.getFluidState().isEmpty()) {
                        continue; // don't build on fluids
                    }
                    BlockState fill = prop(ground);
                    for (int yy = y + 1; yy <= top; yy++) {
                        TerrainJobs.put(level, pos.set(x, yy, z), fill, FLAGS);
                        budget[1]--;
                    }
                }
                if (next < plan.cx.length) {
                    return false;
                }
                phase = 2;
                next = 0;
            }
            if (phase == 2) {
                while (next < order.length && budget[0] > 0 && budget[1] > 0) {
                    int i = order[next];
                    // Blocks are placed in the sorted order, so lower layers go down before the
                    // ones above them.
                    pos.set(bx + plan.x[i], by + plan.y[i], bz + plan.z[i]);
                    if (!TerrainJobs.ready(level, pos.getX(), pos.getZ())) {
                        return false;
                    }
                    next++;
                    budget[0]--;
                    // Positions outside the world height cost one read unit but no write.
                    if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) {
                        continue;
                    }
                    BlockState was = level.getBlockState(pos);
                    // only replace air, replaceable blocks, or blocks that may be broken
                    if (!was.isAir() && !was.canBeReplaced()
                            && !TerrainJobs.canBreak(level, pos, was)) {
                        continue;
                    }
                    TerrainJobs.put(level, pos, state(plan.mat[i], plan.axis[i]), FLAGS);
                    budget[1]--;
                }
                if (next < order.length) {
                    return false;
                }
                phase = 3;
                // The fire scan covers y from plan.minY − 3 to plan.maxY + 4 and z from minZ − 6
                // to maxZ + 6, both relative to the base.
                fy = plan.minY - 3;
                fz = plan.minZ - FIRE_REACH;
            }
            // clear fire around the wreck
            while (budget[0] > 0 && budget[1] > 0) {
                if (fy > plan.maxY + 4) {
                    // Returning true marks the whole job finished, which is what a Tracked wrapper
                    // would latch.
                    return true;
                }
                int y = by + fy;
                // Rows outside the world height advance the cursor without using any budget.
                if (y < level.getMinY() || y > level.getMaxY()) {
                    if (++fz > plan.maxZ + FIRE_REACH) {
                        fz = plan.minZ - FIRE_REACH;
                        fy++;
                    }
                    continue;
                }
                // Checks that the whole row is ready; if not, it returns with the cursor unchanged
                // and the row is retried.
                if (!TerrainJobs.readyArea(level, bx + plan.minX - FIRE_REACH, bz + fz,
                        bx + plan.maxX + FIRE_REACH, bz + fz)) {
                    return false;
                }
                for (int x = plan.minX - FIRE_REACH; x <= plan.maxX + FIRE_REACH; x++) {
                    // Each x position in the row costs one read unit; each fire block removed also
                    // costs one write.
                    budget[0]--;
                    if (level.getBlockState(pos.set(bx + x, y, bz + fz))
                            .is(net.minecraft.tags.BlockTags.FIRE)) {
                        TerrainJobs.put(level, pos, Blocks.AIR.defaultBlockState(), FLAGS);
                        budget[1]--;
                    }
                }
                if (++fz > plan.maxZ + FIRE_REACH) {
                    fz = plan.minZ - FIRE_REACH;
                    fy++;
                }
            }
            // Budget ran out mid-scan; the next call resumes at fy and fz.
            return false;
        }
    }
}
