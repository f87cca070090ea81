/*
 * Runs the World Tree strike on a per-tick counter `age`: Main.tick fires sounds, particles and
 * tremors, then each of the 24 limbs erupts, creaks and slams on exact ticks taken from
 * WorldTreeLayouts. At tick 300 it queues a Tree job, which then grows independently of tick. Limb
 * base and landing points are worked out from target, seed and power and snapped to the surface
 * once, so every later use of a limb shares the same points. Tree plans its blocks only after the
 * centre column is ready, then places them across many step calls within the shared two-slot
 * budget.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.WeaponType;
import com.obbevio.astral.WorldTreeLayouts;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The World Tree strike: limbs erupt from the ground and slam down around the target, then a
 *  tree is grown at the centre block by block. */
public final class WorldTreeStrikes {
	private WorldTreeStrikes() {}

	public static class Main extends Strike {
		/** Cached base and landing points per limb, snapped to the surface on first use. */
		private final Vec3[] base = new Vec3[24];
		/**
		 * Both arrays hold one entry per limb index k from 0 to 23, matching the loop in tick;
		 * null means not yet computed.
		 */
		private final Vec3[] land = new Vec3[24];

		Main(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.WORLD_TREE, target, dir, caster, seed, power);
		}

		/**
		 * surfaceY is read only on the first call for a limb, so the hole dug by erupt does not
		 * move the start of that limb's slam line later.
		 */
		private Vec3 base(int k) {
			if (base[k] == null) {
				Vec3 b = WorldTreeLayouts.base(target, seed, k, power);
				base[k] = new Vec3(b.x, surfaceY(b.x, b.z), b.z);
			}
			return base[k];
		}

		private Vec3 land(int k) {
			if (land[k] == null) {
				Vec3 l = WorldTreeLayouts.land(target, seed, k, power);
				land[k] = new Vec3(l.x, surfaceY(l.x, l.z), l.z);
			}
			return land[k];
		}

		@Override
		public void tick() {
			if (age == 0) {
				sound(target, SoundEvents.WARDEN_EMERGE, 192f, 0.5f);
				sound(target, AstralSounds.SEISMIC_CHARGE, 160f, 0.6f);
			}
			// The root veil rising out of the ground
			if (age < 70 && age % 8 == 0) {
				// The pitch rises with age, from 0.5 at tick 0 to 0.756 at tick 64.
				sound(target, SoundEvents.ROOTED_DIRT_BREAK, 96f, 0.5f + age * 0.004f);
				particles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
						target, 60, 10.0 * power, 0.1);
			}
			if (age == 36) sound(target, SoundEvents.WARDEN_EMERGE, 192f, 0.4f);
			// Growth tremor
			if (age > 10 && age < 70 && age % 10 == 0) {
				// Fires at ticks 20, 30, 40, 50 and 60; quake searches a box three times this
				// radius and has no distance check of its own.
				quake(28.0 * power, 0.25);
			}
			// Each event matches an exact tick, so each fires once per limb as long as tick runs
			// once per age value.
			for (int k = 0; k < 24; k++) {
				if (age == WorldTreeLayouts.erupt(k)) erupt(k);
				// Creak twelve ticks before each limb slams
				if (age == WorldTreeLayouts.slam(k) - 12) {
					sound(base(k), SoundEvents.STEM_BREAK, 96f, 0.4f);
				}
				if (age == WorldTreeLayouts.land(k)) slam(k);
			}
			// The World Tree starts growing at the centre
			if (age == 300) {
				sound(target, SoundEvents.WARDEN_EMERGE, 192f, 0.35f);
				sound(target, SoundEvents.BEACON_ACTIVATE, 192f, 0.5f);
				sound(target, SoundEvents.AZALEA_LEAVES_PLACE, 192f, 0.5f);
				sound(target, AstralSounds.HEAVY_BLAST, 192f, 0.5f);
				// The centre blast opens the growth stage; launch below lifts living entities
				// within the same radius.
				hurtSphere(target, 30.0 * power, 70f, 4.0, true);
				launch(target, 30.0 * power, 1.6);
				particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, 6.0 * power, 0.0);
				particles(ParticleTypes.HAPPY_VILLAGER, target.add(0, 6, 0), 300, 14.0 * power, 0.5);
				job(new Tree(target, seed, power));
			}
			// Growth sounds while the tree rises
			if (age > 300 && age < 380 && age % 10 == 0) {
				// Runs at ticks 310 to 370, with the pitch climbing from 0.44 to 0.68.
				sound(target, SoundEvents.WOOD_PLACE, 160f, 0.4f + (age - 300) * 0.004f);
				sound(target, SoundEvents.AZALEA_LEAVES_BREAK, 128f, 0.5f);
			}
			if (age == 343) {
				sound(target, SoundEvents.AZALEA_LEAVES_BREAK, 192f, 0.6f);
				sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 192f, 0.5f);
				hurtSphere(target, 90.0 * power, 20f, 2.2, true);
				particles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.OAK_LEAVES.defaultBlockState()),
						target.add(0, 3, 0), 400, 30.0 * power, 0.3);
			}
			if (age == 380) {
				sound(target, SoundEvents.AMETHYST_BLOCK_RESONATE, 192f, 0.5f);
			}
		}

		/** A limb bursts out of the ground at its base: a hole, damage, knock-up, dirt and a
		 *  loud crack. */
		private void erupt(int k) {
			Vec3 p = base(k);
			// At power 1 the hole has radius 5 and the damage and launch reach 15 blocks.
			double r = 5.0 * power;
			// A hole where the roots pushed through
			job(new TerrainJobs.Ellipsoid(level, p, r, r * 0.8, false));
			hurtSphere(p, r * 3.0, 40f, 1.2, true);
			launch(p, r * 3.0, 1.4);
			particles(ParticleTypes.EXPLOSION_EMITTER, p, 1, 0, 0);
			particles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
					p.add(0, 2, 0), 120, r, 0.3);
			// k % 4 steps the pitch through 0.6, 0.65, 0.7 and 0.75 so neighbouring limbs sound
			// different.
			sound(p, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.6f + (k % 4) * 0.05f);
			sound(p, SoundEvents.ROOTED_DIRT_BREAK, 96f, 0.5f);
			if (k % 2 == 0) {
				sound(p, SoundEvents.WOOD_BREAK, 96f, 0.4f);
			}
		}

		/** A limb slams down at its landing point: a hole, heavy damage there and lighter
		 *  damage along the line from its base. */
		private void slam(int k) {
			Vec3 b = base(k);
			Vec3 l = land(k);
			double r = 4.0 * power;
			job(new TerrainJobs.Ellipsoid(level, l, r, r * 0.7, false));
			hurtSphere(l, r * 3.2, 50f, 2.2, true);
			// Damage along the line between base and landing point
			for (int i = 1; i <= 4; ++i) {
				Vec3 m = b.add(l.subtract(b).scale(i / 5.0));
				hurtSphere(new Vec3(m.x, surfaceY(m.x, m.z), m.z), 6.0 * power, 22f, 1.2, true);
			}
			particles(ParticleTypes.EXPLOSION_EMITTER, l, 1, 0, 0);
			particles(ParticleTypes.EXPLOSION, l, 8, r, 0);
			sound(l, SoundEvents.GENERIC_EXPLODE.value(), 160f, 0.5f + (k % 3) * 0.06f);
			sound(l, SoundEvents.WOOD_BREAK, 128f, 0.35f);
			if (k % 3 == 0) sound(l, AstralSounds.HEAVY_BLAST, 160f, 0.7f);
		}

		private void launch(Vec3 c, double radius, double up) {
			// The box is a cube of half-width radius; the distance check below trims it to a
			// sphere.
			for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(radius), Entity::isAlive)) {
				if (immune(e) || !(e instanceof LivingEntity)) continue;
				double d = e.position().distanceTo(c);
				if (d > radius) continue;
				// The lift fades linearly to 0.2 at the rim: with up 1.4 an entity at the centre
				// gets 1.6, and one halfway out gets 0.9.
				e.push(0, up * (1.0 - d / radius) + 0.2, 0);
				syncMotion(e);
			}
		}

		/** Jolts grounded living entities around the target without damaging them. */
		private void quake(double radius, double up) {
			for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(radius * 3), Entity::isAlive)) {
				if (immune(e) || !(e instanceof LivingEntity)) continue;
				if (!e.onGround()) continue;
				// Adds a horizontal jitter of at most 0.1 in x and z on top of the upward push.
				e.push((level.getRandom().nextDouble() - 0.5) * 0.2, up, (level.getRandom().nextDouble() - 0.5) * 0.2);
				syncMotion(e);
			}
		}
	}

	/** Grows the planned tree block by block, each block placed once its settle tick has
	 *  passed, ordered by settle tick and then height. */
	static class Tree extends TerrainJobs.Job {
		private static final int FLAGS = 2 | 16 | 32;

		private final Vec3 c;
		private final long seed;
		private final double power;

		/**
		 * Integer.MIN_VALUE marks a tree that has not been planned yet; step plans on the first
		 * call after the centre column is ready.
		 */
		private int ground = Integer.MIN_VALUE;
		private int cx, cz, age, next;
		private WorldTreeLayouts.TreePlan plan;
		private int[] order;
		private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		Tree(Vec3 c, long seed, double power) {
			this.c = c;
			this.seed = seed;
			this.power = power;
		}

		/**
		 * Heightmap without leaves keeps the tree from starting on top of foliage; sorting boxed
		 * indices by settle tick, then y, lets the block loop in step stop at the first block that
		 * is not due and puts lower blocks in first within a tick.
		 */
		private void plan(ServerLevel level) {
			cx = (int) Math.floor(c.x);
			cz = (int) Math.floor(c.z);
			this.ground = Ground.near(level, c.x, c.z, c.y, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES);
			plan = WorldTreeLayouts.treeCached(seed, power);
			Integer[] idx = new Integer[plan.n];
			for (int i = 0; i < plan.n; ++i) idx[i] = i;
			WorldTreeLayouts.TreePlan p = plan;
			Arrays.sort(idx, (a, b) -> {
				int s = Integer.compare(p.settle(a), p.settle(b));
				return s != 0 ? s : Integer.compare(p.y[a], p.y[b]);
			});
			order = new int[plan.n];
			for (int i = 0; i < plan.n; ++i) order[i] = idx[i];
		}

		@Override
		public boolean step(ServerLevel level, int[] budget) {
			// Returning false keeps the job unfinished until the centre column is ready.
			if (ground == Integer.MIN_VALUE) {
				if (!TerrainJobs.ready(level, (int) Math.floor(c.x), (int) Math.floor(c.z))) return false;
				plan(level);
			}
			// age is counted from the first planned step, so a block with settle tick s is placed
			// once age reaches s + 1, and settle 0 goes in on that first step.
			++age;
			while (next < order.length && budget[0] > 0 && budget[1] > 0) {
				int i = order[next];
				if (plan.settle(i) + 1 > age) break; // not due yet
				pos.set(cx + plan.x[i], ground + plan.y[i], cz + plan.z[i]);
				// Breaking without advancing next retries the same block on a later step.
				if (!TerrainJobs.ready(level, pos.getX(), pos.getZ())) break;
				// next and budget[0] move on before the height and replaceability checks, so a
				// skipped block is dropped for good and still costs budget[0]; only real
				// placements cost budget[1].
				++next;
				--budget[0];
				if (pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) continue;
				BlockState was = level.getBlockState(pos);
				byte k = plan.kind[i];
				boolean log = plan.isLog(i);
				// A non-air block that canBreak refuses is never touched; non-log blocks also go
				// only into air, replaceable blocks or existing leaves, while logs may overwrite
				// any breakable block.
				if ((!was.isAir() && !TerrainJobs.canBreak(level, pos, was))
						|| (!log && !(was.isAir() || was.canBeReplaced() || was.getBlock() instanceof LeavesBlock))) {
					continue;
				}
				// Kind 1 is persistent leaves so they do not decay, 2 is shroomlight, and 3 and 4
				// are horizontal logs along X and Z.
				BlockState put = switch (k) {
					case 1 -> Blocks.OAK_LEAVES.defaultBlockState()
							.setValue(LeavesBlock.PERSISTENT, true);
					case 2 -> Blocks.SHROOMLIGHT.defaultBlockState();
					case 3 -> Blocks.OAK_LOG.defaultBlockState()
							.setValue(RotatedPillarBlock.AXIS, Direction.Axis.X);
					case 4 -> Blocks.OAK_LOG.defaultBlockState()
							.setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z);
					default -> Blocks.OAK_LOG.defaultBlockState(); // trunk
				};
				TerrainJobs.put(level, pos, put, FLAGS);
				--budget[1];
			}
			// Finished only when every planned block has been placed or skipped.
			return next >= order.length;
		}
	}
}
