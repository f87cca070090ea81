package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.KrakenLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Kraken: a bowl is carved and flooded around the target, a maelstrom swirls entities around
 * the eye, eight arms rise and slam along their lines, everything is pulled inward, and a final
 * blast sends out a wave that knocks entities back and scours the land behind it.
 */
public final class KrakenStrikes {
    private KrakenStrikes() {}

    private static final int FLAGS = 50;
    private static final BlockState WATER = Blocks.WATER.defaultBlockState();

    // ── Main ─────────────────────────────────────────────────────────────────────────────

    /** The Kraken's core: a maelstrom with rising arms, slams, a pull into the eye and a final blast. */
    public static class Main extends Strike {
        /** Entities already hit by the outward wave; each is hit only once. */
        private final java.util.Set<java.util.UUID> waveHit = new java.util.HashSet<>();

        /** The cast direction flattened to the horizontal; the arm lines are laid out from it. */
        private final Vec3 dh;

        Main(ServerLevel level, Vec3 target, Vec3 dir, java.util.UUID caster, long seed, double power) {
            super(level, WeaponType.KRAKEN, target, dir, caster, seed, power);
            // Computed once; every arm position is laid out from it.
            this.dh = KrakenLayouts.flat(dir);
        }

        /** The same point moved onto the ground surface. */
        private Vec3 onGround(Vec3 v) {
            return new Vec3(v.x, surfaceY(v.x, v.z), v.z);
        }

        private BlockParticleOption dirt() {
            return new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DIRT.defaultBlockState());
        }

        @Override
        public void tick() {
            double p = power;
            float fp = (float) p;
            Vec3 mid = target.add(0, 2, 0);

            // ── the omen: an abyssal curse, then thunder from shifting points overhead
            if (age == 0) {
                sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 160f, 0.5f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 192f, 0.6f);
            }
            // Fires on ticks 11, 48, 85 and onward through 451.
            if (age > 0 && age < 452 && age % 37 == 11) {
                // The thunder source jumps between x offsets of -40, 0 and 40 and z offsets from
                // -40 to 40, times power, 30 blocks up, with pitch from 0.6 to 0.75.
                sound(target.add((age % 3 - 1) * 40 * p, 30, (age % 5 - 2) * 20 * p),
                        SoundEvents.LIGHTNING_BOLT_THUNDER, 192f, 0.6f + (age % 4) * 0.05f);
            }

            // ── Phase 1: a great bowl is carved out (inner part first, then the outer ring) and
            // flooded, with a blast at the center; the maelstrom then spins up.
            if (age == 24) {
                double r = 36 * p, depth = 14 * p;
                // The bowls split at 0.45r. The outer one runs to r + 2, covering everything
                // block() accepts up to r + 1, and the flood is 1 wider and 2 deeper than the
                // bowl.
                job(new DevourStrikes.Then(new Bowl(level, target, r, depth, 0, r * 0.45),
                        new DevourStrikes.Then(new Bowl(level, target, r, depth, r * 0.45, r + 2),
                                new TerrainJobs.Flood(level, target, r + 1, depth + 2))));
                hurtSphere(target, 16 * p, 30 * fp, 1.5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 160f, 0.5f);
                sound(target, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 160f, 0.6f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 4, 6 * p, 0);
                particles(dirt(), mid, 300, 10 * p, 0.4);
            }
            if (age > 24 && age < 92 && age % 10 == 0) {
                sound(target, SoundEvents.WARDEN_DIG, 160f, 0.5f);
                sound(target, SoundEvents.GENERIC_SPLASH, 160f, 0.5f + 0.4f * age / 92f);
                particles(ParticleTypes.CLOUD, mid, 30, 24 * p * 0.6, 0.05);
            }
            if (age > 24 && age < 384 && age % 2 == 0) {
                // spinUp climbs from 0 at tick 24 to 1 at tick 92 and then holds. Over that span
                // the spin grows from 0.12 to 0.34 and the inward draw from 0.05 to 0.11.
                double spinUp = Math.min(1, (age - 24) / 68.0);
                swirl(44 * p * 1.15, 0.12 + 0.22 * spinUp, 0.05 + 0.06 * spinUp);
            }
            if (age >= 92 && age < 452 && age % 20 == 0) {
                hurtSphere(target.add(0, -3, 0), 24 * p, 6 * fp, 0, false);
                sound(target, SoundEvents.GENERIC_SPLASH, 128f, 0.6f);
            }

            // ── Phase 2: the eight arms rise one by one near the center, hitting whatever is there.
            for (int arm = 0; arm < 8; arm++) {
                if (age == KrakenLayouts.riseTick(arm)) {
                    Vec3 root = onGround(KrakenLayouts.slamPoint(target, dh, arm, 21, p));
                    hurtSphere(root, 9 * p, 30 * fp, 2.5, true);
                    sound(root, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 160f, 0.6f + arm * 0.03f);
                    sound(root, SoundEvents.GUARDIAN_ATTACK, 128f, 0.5f);
                    particles(ParticleTypes.CLOUD, root.add(0, 2, 0), 60, 4 * p, 0.25);
                    particles(ParticleTypes.SQUID_INK, root.add(0, 1, 0), 40, 3 * p, 0.1);
                }
            }

            // ── Phase 3: a heavy blast erupts from the eye, followed by a roar.
            if (age == 154) {
                hurtSphere(mid, 20 * p, 80 * fp, 4, true);
                sound(target, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 192f, 0.5f);
                sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 192f, 0.6f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 160f, 0.6f);
                particles(ParticleTypes.CLOUD, mid.add(0, 4, 0), 200, 10 * p, 0.4);
                particles(ParticleTypes.SQUID_INK, mid, 120, 8 * p, 0.2);
            }
            if (age == 180) sound(target, SoundEvents.WARDEN_ROAR, 192f, 0.5f);

            // ── Phase 4: each arm slams down along its own line on its own tick (warned 17 ticks
            // ahead); at tick 384 all arms strike again in a weaker grip.
            for (int arm = 0; arm < 8; arm++) {
                int slam = KrakenLayouts.slamTick(arm);
                // A warning sounds 17 ticks before each arm's slam, placed 40 along its line.
                if (age == slam - 17) {
                    sound(KrakenLayouts.slamPoint(target, dh, arm, 40, p), SoundEvents.GUARDIAN_ATTACK,
                            160f, 0.45f);
                }
                if (age == slam) slam(arm, false); // the full slam — each carves its own scar
                // Fires for every arm on tick 384, regardless of each arm's own slam tick.
                if (age == 384) slam(arm, true);   // the grip — a weaker strike by every arm at once
            }

            // ── Phase 5: roars, then repeated upward blasts over the center.
            if (age == 322) {
                sound(target, SoundEvents.WARDEN_ROAR, 192f, 0.45f);
                sound(target, SoundEvents.ENDER_DRAGON_GROWL, 192f, 0.5f);
                sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 192f, 0.4f);
                sound(target, AstralSounds.ABYSS_ROAR, 96f, 0.6f);
            }
            if (age == 344) sound(target, SoundEvents.RAVAGER_ROAR, 192f, 0.45f);
            if (age >= 324 && age < 364 && age % 8 == 0) {
                hurtSphere(mid.add(0, 10 * p, 0), 70 * p, 6 * fp, 2.2, true); // the geyser strike
                particles(ParticleTypes.CLOUD, mid.add(0, 14 * p, 0), 80, 14 * p, 0.6);
            }

            // ── Phase 6: for two and a half seconds living entities are pulled toward the eye,
            // with dust thrown up along the arm lines; then a short pinning pull.
            if (age > 384 && age < 434 && age % 2 == 0) {
                // The strength ramps from about 0.169 at tick 386 to about 0.371 at tick 432.
                pull(110 * p, 0.16 + 0.22 * (age - 384) / 50.0, 0.03);
                if (age % 12 == 0) {
                    sound(target, SoundEvents.WARDEN_DIG, 192f, 0.45f);
                    // Dust rises only along the four even arms.
                    for (int arm = 0; arm < 8; arm += 2) {
                        particles(dirt(), onGround(KrakenLayouts.slamPoint(target, dh, arm, 60, p))
                                .add(0, 1, 0), 60, 6 * p, 0.2);
                    }
                }
            }
            if (age == 434) {
                sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 192f, 0.45f);
                sound(target, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 192f, 0.45f);
            }
            if (age > 434 && age < 452) {
                // The radius is 66 blocks at power 1. The negative lift pushes entities down.
                pull(44 * p * 1.5, 0.3, -0.08);
                if (age % 4 == 0) particles(ParticleTypes.CLOUD, mid, 40, 24 * p * 0.5, 0.1);
            }

            // ── Phase 7: the final blast — a flooded pit at the center, a scour of the land
            // outside the bowl, and the outward wave.
            if (age == 452) {
                double r = 13 * p;
                // The pit is centred 8.4 × power below the target, and the flood reaches 2 beyond
                // its radius.
                job(new DevourStrikes.Then(new TerrainJobs.Ellipsoid(level, target.add(0, -14 * p * 0.6, 0), r, r * 0.7, false),
                        new TerrainJobs.Flood(level, target, r + 2, 14 * p + r)));
                // The scour covers the ring from the bowl's radius of 36 out to 105, times power.
                job(new Scour(target, 36 * p, 105 * p, power));
                hurtSphere(mid, 34 * p, 200 * fp, 6, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.35f);
                sound(target, AstralSounds.HEAVY_BLAST, 192f, 0.45f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192f, 0.4f);
                sound(target, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 192f, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, mid, 16, 10 * p, 0);
                particles(ParticleTypes.CLOUD, mid.add(0, 10, 0), 400, 18 * p, 0.8);
            }
            double wr = KrakenLayouts.waveR(age);
            if (wr > 0) {
                wave(wr * p, KrakenLayouts.waveForce(wr));
                if (age % 6 == 0) for (int k = 0; k < 6; k++) {
                    // Six points sit 60° apart, with the set rotated by 0.37 × 60° per tick;
                    // sounds play only at every other point.
                    double a = (k + age * 0.37) * Math.PI / 3;
                    Vec3 at = onGround(target.add(Math.cos(a) * wr * p, 0, Math.sin(a) * wr * p));
                    if (k % 2 == 0) sound(at, SoundEvents.GENERIC_SPLASH, 128f, 0.5f);
                    particles(ParticleTypes.CLOUD, at.add(0, 3, 0), 30, 4 * p, 0.2);
                }
                if (age % 18 == 0) sound(target, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 192f, 0.5f);
            }
        }

        /**
         * An arm strikes along its line out to distance 94, with the heaviest hit at the tip. The
         * full slam also gouges a valley and a crater; the grip is weaker and leaves a small crater.
         */
        private void slam(int arm, boolean grip) {
            double p = power;
            float fp = (float) p;
            // At power 1 the grip gives 33 damage along the line and 66 at the tip, against 55 and
            // 110 for the full slam.
            double scale = grip ? 0.6 : 1.0;
            Vec3 tip = onGround(KrakenLayouts.slamPoint(target, dh, arm, 94, p));
            // Spheres sit at 26, 34, … 90, nine in all, each with a radius of about 7.5 × power,
            // so neighbours overlap at power 1.
            for (double r = 26; r < 94; r += 8) {
                Vec3 c = onGround(KrakenLayouts.slamPoint(target, dh, arm, r, p)).add(0, 1, 0);
                hurtSphere(c, 3.4 * p * 2.2, 55 * fp * (float) scale, 2.4 * scale, false);
            }
            hurtSphere(tip.add(0, 1, 0), 16 * p * scale, 110 * fp * (float) scale, 4.5 * scale, true);
            if (!grip) {
                // carve this arm's own valley along its line, plus the crater at the tip
                Vec3 a = KrakenLayouts.slamPoint(target, dh, arm, 38, p);
                Vec3 b = KrakenLayouts.slamPoint(target, dh, arm, 94, p);
                // The valley runs from 38 to 94 along the line, 6.8 × power wide and 2 + 2 × power
                // deep, drawn over 6 ticks.
                job(new Gouge(a, b, 6.8 * p, 2 + 2 * p, 6));
                job(new TerrainJobs.Ellipsoid(level, tip, 8 * p, 5.5 * p, false));
                sound(tip, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.5f + arm * 0.02f);
                sound(tip, AstralSounds.HEAVY_BLAST, 160f, 0.6f);
                sound(KrakenLayouts.slamPoint(target, dh, arm, 50, p), SoundEvents.PLAYER_SPLASH_HIGH_SPEED,
                        160f, 0.7f);
                particles(ParticleTypes.EXPLOSION_EMITTER, tip, 3, 4 * p, 0);
                for (double r = 40; r < 94; r += 14) {
                    particles(ParticleTypes.EXPLOSION, onGround(
                            KrakenLayouts.slamPoint(target, dh, arm, r, p)).add(0, 1, 0), 3, 2 * p, 0);
                }
                particles(dirt(), tip.add(0, 3, 0), 300, 8 * p, 0.6);
                particles(ParticleTypes.CLOUD, KrakenLayouts.slamPoint(target, dh, arm, 30, p)
                        .add(0, 3, 0), 80, 6 * p, 0.3);
            } else {
                job(new TerrainJobs.Ellipsoid(level, tip, 5 * p, 3.5 * p, false));
                particles(ParticleTypes.EXPLOSION, tip.add(0, 1, 0), 4, 3 * p, 0);
                particles(dirt(), tip.add(0, 2, 0), 120, 5 * p, 0.4);
                if (arm % 2 == 0) sound(tip, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.45f);
            }
        }

        /** The maelstrom — spin around the eye and draw inward, weaker toward the edge. */
        private void swirl(double radius, double round, double in) {
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(target, target).inflate(radius, 30, radius), Entity::isAlive)) {
                if (immune(e)) continue;
                double dx = target.x - e.getX(), dz = target.z - e.getZ(), d = Math.sqrt(dx * dx + dz * dz);
                // Entities within a block of the eye are skipped, which also keeps d well away
                // from zero in the divisions below.
                if (d > radius || d < 1) continue;
                // The weight is 1 at the eye and falls linearly to 0.4 at the rim.
                double f = 1 - d / radius * 0.6;
                // (-dz, dx)/d is perpendicular to the line to the eye and gives the spin; (dx,
                // dz)/d points at the eye and gives the inward draw. There is no vertical push.
                e.push((-dz / d * round + dx / d * in) * f, 0,
                        (dx / d * round + dz / d * in) * f);
                syncMotion(e);
            }
        }

        /** The closing vortex — hard pull toward the eye, with a small {@code lift} (negative to pin). */
        private void pull(double radius, double strength, double lift) {
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(target, target).inflate(radius, 40, radius), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity)) continue;
                double dx = target.x - e.getX(), dz = target.z - e.getZ(), d = Math.sqrt(dx * dx + dz * dz);
                // Entities within 1.5 blocks of the eye are left in place, and d never nears zero.
                if (d > radius || d < 1.5) continue;
                e.push(dx / d * strength, lift, dz / d * strength);
                syncMotion(e);
            }
        }

        /** The outward wave: a ring that hits and knocks back each entity once as it passes, putting out fire. */
        private void wave(double r, double force) {
            if (force <= 0) return;
            // The band reaches 5 × power ahead of the ring and twice that behind it. waveHit is
            // never cleared, so an entity is struck at most once per strike however long it stays
            // in the band.
            double band = 5 * power;
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(target, target).inflate(r + band, 40, r + band), Entity::isAlive)) {
                if (immune(e) || waveHit.contains(e.getUUID())) continue;
                double dx = e.getX() - target.x, dz = e.getZ() - target.z, d = Math.sqrt(dx * dx + dz * dz);
                if (d > r + band || d < r - band * 2 || d < 1) continue;
                waveHit.add(e.getUUID());
                if (e instanceof LivingEntity le) {
                    // At power 1 and force 1 this is 45 damage, with a horizontal push of 2.6 and
                    // 0.7 upward.
                    harm(le, source(), (float) (45 * power * force));
                    if (le.isOnFire()) le.clearFire();
                }
                double k = 2.6 * force;
                e.push(dx / d * k, 0.7 * force, dz / d * k);
                syncMotion(e);
            }
        }
    }

    // ── The Kraken's own terrain jobs ────────────────────────────────────────────────────

    /** A bowl-shaped pit carved in a ring between {@code rIn} and {@code rOut}, lined with seabed blocks. */
    static final class Bowl extends TerrainJobs.SectionCarve {
        private static final BlockState[] SEABED = {
                Blocks.SAND.defaultBlockState(), Blocks.GRAVEL.defaultBlockState(),
                Blocks.SAND.defaultBlockState(), Blocks.CLAY.defaultBlockState(),
                Blocks.MUD.defaultBlockState(), Blocks.GRAVEL.defaultBlockState(),
                Blocks.PRISMARINE.defaultBlockState(), Blocks.SAND.defaultBlockState(),
        };
        private final double cx, cy, cz, r, depth, rIn, rOut;

        Bowl(ServerLevel level, Vec3 c, double r, double depth, double rIn, double rOut) {
            // Bounds reach 3 blocks past rOut sideways, and from 3 below the deepest floor to 24
            // above the centre, clamped to the world's height.
            super((int) Math.floor(c.x - rOut - 3), (int) Math.ceil(c.x + rOut + 3),
                    Math.max(level.getMinY() + 1, (int) Math.floor(c.y - depth - 3)),
                    Math.min(level.getMaxY(), (int) Math.ceil(c.y + 24)),
                    (int) Math.floor(c.z - rOut - 3), (int) Math.ceil(c.z + rOut + 3));
            this.cx = c.x;
            this.cy = c.y;
            this.cz = c.z;
            this.r = r;
            this.depth = depth;
            this.rIn = rIn;
            this.rOut = rOut;
        }

        private double floor(double d) {
            // With f = 1 - d/r, sqrt(f(2 - f)) equals sqrt(1 - (d/r)²), so the floor follows a
            // half-ellipse: full depth at the centre, cy - 1 at radius r and beyond. For r = 36
            // and depth = 14, d = 18 puts it about 12.1 below cy - 1.
            double f = Math.max(0, 1 - d / r);
            return cy - 1 - depth * Math.sqrt(f * (2 - f));
        }

        @Override
        boolean touches(int x0, int y0, int z0) {
            // near is the point of this 16-wide column of sections closest to the centre; far is
            // its farthest corner.
            double nx = Math.max(x0, Math.min(x0 + 16, cx)), nz = Math.max(z0, Math.min(z0 + 16, cz));
            double near = Math.sqrt((nx - cx) * (nx - cx) + (nz - cz) * (nz - cz));
            double fx = Math.max(Math.abs(x0 - cx), Math.abs(x0 + 16 - cx));
            double fz = Math.max(Math.abs(z0 - cz), Math.abs(z0 + 16 - cz));
            double far = Math.sqrt(fx * fx + fz * fz);
            // Skips sections wholly outside the ring: all beyond rOut + 1, or all inside rIn.
            if (near > rOut + 1 || far < rIn) return false;
            // The floor is deepest at the nearest point, so a section whose top is more than 3
            // blocks below that floor has nothing to carve or line.
            return y0 + 16 >= floor(near) - 3;
        }

        @Override
        void block(ServerLevel level, int x, int y, int z, BlockState state, int[] budget) {
            if (state.isAir()) return;
            double dx = x + 0.5 - cx, dz = z + 0.5 - cz, d = Math.sqrt(dx * dx + dz * dz);
            // The ring bounds are half-open, so the two bowls meeting at 0.45r never both handle
            // the same block.
            if (d < rIn || d >= rOut || d > r + 1) return;
            double rim = r - 2 * TerrainJobs.hash(x, 0, z); // ragged rim, never an exact circle
            if (d > rim) return;
            double f = floor(d);
            pos.set(x, y, z);
            // Blocks above the floor are cleared, and solid blocks in the two layers just below it
            // are relined with seabed.
            if (y + 0.5 > f) {
                if (TerrainJobs.canBreak(level, pos, state)) {
                    TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                    budget[1]--;
                }
            } else if (y + 0.5 > f - 2 && state.isSolid() && TerrainJobs.canBreak(level, pos, state)) {
                TerrainJobs.put(level, pos,
                        SEABED[(int) (TerrainJobs.hash(z, y, x) * SEABED.length) % SEABED.length],
                        FLAGS);
                budget[1]--;
            }
        }
    }

    /** A GOUGE — a valley dragged through the land along an arm's line from {@code a} to {@code b},
     *  drawn over {@code drawTicks} ticks and growing broader and deeper toward {@code b}, with a
     *  churned floor.
     */
    static final class Gouge extends TerrainJobs.Job {
        private static final BlockState[] CHURNED = {
                Blocks.COARSE_DIRT.defaultBlockState(), Blocks.GRAVEL.defaultBlockState(),
                Blocks.MUD.defaultBlockState(), Blocks.COARSE_DIRT.defaultBlockState(),
                Blocks.ROOTED_DIRT.defaultBlockState(), Blocks.COBBLESTONE.defaultBlockState(),
        };
        private final List<int[]> columns = new ArrayList<>(); // x, z, quantised along, off-axis %
        private final double refA, refB, length, depth;
        private final int drawTicks;
        private int index, ticks;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Gouge(Vec3 a, Vec3 b, double width, double depth, int drawTicks) {
            this.refA = a.y;
            this.refB = b.y;
            this.depth = depth;
            this.drawTicks = Math.max(1, drawTicks);
            double dx = b.x - a.x, dz = b.z - a.z;
            // Held at 1 so that a and b coinciding on the horizontal never divides by zero.
            this.length = Math.max(1, Math.sqrt(dx * dx + dz * dz));
            double ux = dx / length, uz = dz / length;
            Set<Long> seen = new HashSet<>();
            for (double s = 0; s <= length; s += 0.5) {
                // The half-width runs from 0.7 to 1.2 times width/2 between a and b.
                double half = width / 2 * (0.7 + 0.5 * s / length); // broadens toward the far end
                for (double off = -half; off <= half + 1e-6; off += 0.5) {
                    int x = (int) Math.floor(a.x + ux * s - uz * off);
                    int z = (int) Math.floor(a.z + uz * s + ux * off);
                    // Packs the column into one long, x in the high 32 bits and z masked to its
                    // low 32 bits so a negative z cannot sign-extend over x. The half-block
                    // sampling hits most columns several times, and only the first hit is kept.
                    if (seen.add((long) x << 32 ^ (z & 0xFFFFFFFFL))) {
                        // Stores the distance along the line in sixteenths of a block, and the
                        // distance off the axis as a percentage of the local half-width (0 on the
                        // axis, 100 at the bank).
                        columns.add(new int[]{x, z, (int) (s * 16), (int) (Math.abs(off) / half * 100)});
                    }
                }
            }
            // Sorting by distance along lets step release columns from a toward b as reach grows.
            columns.sort((p, q) -> Integer.compare(p[2], q[2]));
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            ticks++;
            // Reach uses the same sixteenths and covers the full length at tick drawTicks. A
            // 56-block line over 6 ticks advances about 149 units, roughly 9 blocks, per tick.
            double reach = length * 16 * ticks / drawTicks;
            // Stops when either budget runs out or a column is not ready. The index is kept, so
            // the rest continues next tick and the valley can take longer than drawTicks.
            while (index < columns.size() && columns.get(index)[2] <= reach && budget[0] > 0 && budget[1] > 0
                    && TerrainJobs.ready(level, columns, index)) {
                int[] col = columns.get(index++);
                // f is the fraction of the way from a to b; the search height is interpolated
                // between the two endpoints' heights.
                double f = col[2] / (length * 16), edge = col[3] / 100.0;
                dig(level, col[0], col[1], refA + (refB - refA) * f, edge, f, budget);
            }
            return index >= columns.size();
        }

        private void dig(ServerLevel level, int x, int z, double refY, double edge,
                double along, int[] budget) {
            // Columns in the outer fifth of the bank are skipped when their hash falls under 0.45.
            if (edge > 0.8 && TerrainJobs.hash(x, 3, z) < 0.45) return; // ragged bank, not a stamped strip
            int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
            int minY = level.getMinY() + 1, y = top;
            // clear leaves, logs, snow and non-solid cover down to the first solid ground
            while (y > top - 24 && y > minY) {
                // budget[0] counts blocks read and budget[1] blocks written.
                budget[0]--;
                var state = level.getBlockState(pos.set(x, y, z));
                if (state.isAir()) { y--; continue; }
                // Any fluid or unbreakable block ends the column, leaving everything below it as
                // it is.
                if (!state.getFluidState().isEmpty() || !TerrainJobs.canBreak(level, pos, state)) return;
                if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || !state.isSolid() || state.is(BlockTags.SNOW)) {
                    TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                    budget[1]--;
                    y--;
                } else {
                    break; // solid ground reached
                }
            }
            // Depth shrinks with the square of the off-axis fraction and grows along the line. At
            // depth 4, the axis at b gives 4.8 plus the hash term; edge 0.5 halfway along gives
            // 2.7 plus it.
            int d = (int) Math.round(depth * (1 - edge * edge) * (0.6 + 0.6 * along)
                    + TerrainJobs.hash(x, 7, z) * 1.5);
            // Clamped so the cut never reaches the bottom row of the world.
            int floor = Math.max(minY, y - d);
            for (int yy = y; yy > floor; yy--) {
                var state = level.getBlockState(pos.set(x, yy, z));
                if (!state.getFluidState().isEmpty() || !TerrainJobs.canBreak(level, pos, state)) break;
                TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                budget[1]--;
            }
            // The floor block itself stays, and when solid and breakable it is sometimes replaced
            // with churned earth.
            var under = level.getBlockState(pos.set(x, floor, z));
            if (under.isSolid() && TerrainJobs.canBreak(level, pos, under)
                    && TerrainJobs.hash(x, floor, z) < 0.75) {
                TerrainJobs.put(level, pos,
                        CHURNED[(int) (TerrainJobs.hash(z, floor, x) * CHURNED.length) % CHURNED.length],
                        FLAGS);
                budget[1]--;
            }
        }
    }

    /** The land scoured by the final wave: columns in a ring between {@code inner} and {@code outer}
     *  are processed as the wave front passes them, stripping cover and turning soil and sand
     *  into mud, gravel, sand or water.
     */
    static final class Scour extends TerrainJobs.Job {
        private final List<int[]> columns = new ArrayList<>(); // x, z, quantised distance
        private final double refY, inner, outer, power, cx, cz;
        private int index, ticks;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Scour(Vec3 c, double inner, double outer, double power) {
            this.refY = c.y;
            this.cx = c.x;
            this.cz = c.z;
            this.inner = inner;
            this.outer = outer;
            this.power = power;
            int x0 = (int) Math.floor(c.x), z0 = (int) Math.floor(c.z);
            int ir = (int) Math.ceil(outer);
            for (int dx = -ir; dx <= ir; dx++) {
                for (int dz = -ir; dz <= ir; dz++) {
                    double d = Math.sqrt(dx * dx + dz * dz);
                    if (d < inner || d > outer) continue;
                    columns.add(new int[]{x0 + dx, z0 + dz, (int) (d * 10)});
                }
            }
            TerrainJobs.chunkOrder(columns, a -> a[2], 160);
        }

        @Override
        public boolean step(ServerLevel level, int[] budget) {
            ticks++;
            // the wave front position, in the same tenths-of-a-block units as the columns
            double front = (KrakenLayouts.waveR(452 + ticks) < 0 ? 1e9
                    : KrakenLayouts.waveR(452 + ticks) * power + 16) * 10;
            while (index < columns.size() && budget[0] > 0 && budget[1] > 0) {
                int[] col = columns.get(index);
                // A column is due once it lies no more than 16 blocks past that front, 32 past the
                // wave itself. The loop halts at the first column that is not yet due or not
                // ready.
                if (col[2] > front + 160 || !TerrainJobs.ready(level, columns, index)) break;
                index++;
                scour(level, col[0], col[1],
                        (col[2] / 10.0 - inner) / (outer - inner), budget); // 0 at the inner radius, 1 at the outer
            }
            return index >= columns.size();
        }

        private void scour(ServerLevel level, int x, int z, double far, int[] budget) {
            int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
            for (int y = top; y > top - 24 && y > level.getMinY(); y--) {
                budget[0]--;
                var state = level.getBlockState(pos.set(x, y, z));
                if (state.isAir()) continue;
                if (!state.getFluidState().isEmpty() || !TerrainJobs.canBreak(level, pos, state)) return;
                boolean tree = state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS);
                // Tree blocks are cleared when their hash exceeds 0.8 × far, so trees near the
                // bowl are stripped more often than those at the outer edge. Other non-solid cover
                // and snow always go.
                if ((tree ? TerrainJobs.hash(x, 11, z) > far * 0.8
                        : !state.isSolid()) || state.is(BlockTags.SNOW)) {
                    TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                    budget[1]--;
                } else {
                    // A standing tree block ends the column, leaving the ground under it as it is.
                    if (tree) return;
                    double h = TerrainJobs.hash(x, y, z);
                    // wet runs from 0.85 at the inner radius to 0.25 at the outer.
                    double wet = 0.85 - 0.6 * far; // wetter near the crater, drier farther out
                    // Only the first solid block is converted. At far = 0, a hash under 0.068
                    // gives water, under 0.51 mud, under 0.68 gravel and under 0.85 sand; above
                    // that the block stays. Water appears only in the inner half.
                    if (state.is(BlockTags.DIRT) || state.is(Blocks.SAND)) {
                        if (h < wet * 0.08 && far < 0.5) {
                            TerrainJobs.put(level, pos, WATER, FLAGS);
                            budget[1]--;
                        } else if (h < wet * 0.6) {
                            TerrainJobs.put(level, pos, Blocks.MUD.defaultBlockState(), FLAGS);
                            budget[1]--;
                        } else if (h < wet * 0.8) {
                            TerrainJobs.put(level, pos, Blocks.GRAVEL.defaultBlockState(), FLAGS);
                            budget[1]--;
                        } else if (h < wet) {
                            TerrainJobs.put(level, pos, Blocks.SAND.defaultBlockState(), FLAGS);
                            budget[1]--;
                        }
                    }
                    return;
                }
            }
        }
    }
}
