/*
 * Plays out a long scripted attack: each call to Main.tick compares the inherited age counter with
 * fixed tick numbers and with schedule values from VoidConquerorLayouts, then fires sounds,
 * particles, damage, pulls and terrain jobs for whatever event falls on that tick. Terrain edits
 * are queued as jobs, including the Boulder, Crystallize and Ashen jobs defined here, which work
 * through a precomputed list a little at a time against a shared budget array and return true once
 * finished. Some state lives across ticks. Terrain snapshots and the positions of nearby creatures
 * are taken when the hole opens and used again at the rewind. The list of creatures picked by snap
 * is consumed gradually over the ticks that follow it.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.VoidConquerorLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The Void Conqueror strike: footfalls, the gems' attacks one after another, the snap and the final collapse. */
public final class VoidConquerorStrikes {

	private VoidConquerorStrikes() {
	}

	public static final class Main extends Strike {
		public Main(ServerLevel level, Vec3 target, Vec3 dir, UUID casterId, long seed, double power) {
			super(level, WeaponType.VOID_CONQUEROR, target, dir, casterId, seed, power);
		}

		private final List<LivingEntity> doomed = new ArrayList<>();
		private int gone;

		/**
		 * Keeps only the horizontal position of xz and puts it on the surface height that surfaceY
		 * reports for that column; the input y is ignored.
		 */
		private Vec3 ground(Vec3 xz) {
			return new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
		}

		/**
		 * The entity query covers a cube of half-size r, so the distance test trims it to a
		 * sphere; only living, non-immune entities catch fire.
		 */
		private void ignite(Vec3 c, double r, int seconds) {
			for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(r), Entity::isAlive)) {
				if (!immune(e) && e instanceof LivingEntity living && e.position().distanceTo(c) <= r) {
					living.igniteForSeconds(seconds);
				}
			}
		}

		/**
		 * Adds a velocity toward c that falls linearly to zero at r. For example, with r = 10,
		 * strength 0.45 and d = 5, the offset is scaled by 0.45 * 0.5 / 5, which gives 0.225
		 * blocks per tick toward the centre. Old motion is kept at 60%, and the vertical part is
		 * halved with a 0.08 lift added. Entities closer than 0.5 are skipped, which also keeps
		 * the division by d away from zero.
		 */
		private void pull(Vec3 c, double r, double strength) {
			for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(r), Entity::isAlive)) {
				if (immune(e)) {
					continue;
				}
				Vec3 to = c.subtract(e.position());
				double d = to.length();
				if (d > r || d < 0.5) {
					continue;
				}
				Vec3 v = to.scale(strength * (1.0 - d / r) / d);
				e.setDeltaMovement(e.getDeltaMovement().scale(0.6).add(v.x, v.y * 0.5 + 0.08, v.z));
				syncMotion(e);
			}
		}

		/**
		 * The test is on a horizontal disc of radius r inside a box only 0.6r tall. Horizontal
		 * motion is zeroed, and vertical motion is kept only if it is downward, at 10%, so rising
		 * stops and falling slows.
		 */
		private void freeze(Vec3 c, double r) {
			for (Entity e : level.getEntities((Entity) null,
					new AABB(c, c).inflate(r, r * 0.6, r), Entity::isAlive)) {
				if (immune(e)) {
					continue;
				}
				double dx = e.getX() - c.x;
				double dz = e.getZ() - c.z;
				if (dx * dx + dz * dz > r * r) {
					continue;
				}
				e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y) * 0.1, 0);
				syncMotion(e);
			}
		}
		/**
		 * Terrain snapshots recorded when the hole opens; each one queues a restore job at the
		 * rewind.
		 */
		private final List<TerrainJobs.Snapshot> before = new ArrayList<>();
		/**
		 * Parallel to stood: caught.get(i) is sent back to stood.get(i) at the rewind, so both
		 * lists must grow together.
		 */
		private final List<Entity> caught = new ArrayList<>();
		private final List<Vec3> stood = new ArrayList<>();

		/**
		 * This ground point and the seatSpare radius are passed to every blast, raze, crack and
		 * rubble call so that the area around the seat is spared.
		 */
		private Vec3 seatSpot() {
			return ground(VoidConquerorLayouts.seat(target, dir, power));
		}

		private double seatSpare() {
			return 7.5 * power;
		}

		// crater, blast and rubble around g, sparing the seat
		private void blastAt(Vec3 g, double r, float damage, double knock, int fire) {
			job(new TerrainJobs.Ellipsoid(level, g, r, r * 0.78, true));
			job(new TerrainJobs.Blast(g, r * 0.9, r * 2.2, r * 2.6, 12, Wreckage.spare(seatSpot(), seatSpare()), 0, r * 2.6));
			// The rubble count grows with power but is capped at three times the base: power 2
			// gives 28 pieces, and power 5 gives 42.
			Wreckage.rubble(this, g, r * 1.05, r * 2.2, (int) (14 * Math.min(3.0, power)), level.getRandom(),
					seatSpot(), seatSpare());
			hurtSphere(g, r * 2.0, damage, knock, true);
			ignite(g, r * 1.5, fire);
			particles(ParticleTypes.EXPLOSION_EMITTER, g, 3, r * 0.4, 0);
			particles(ParticleTypes.LARGE_SMOKE, g.add(0, 2, 0), 60, r * 0.8, 0.12);
		}

		/**
		 * Every event is guarded by an equality or range test on age, so one-off effects fire on
		 * exactly one tick and ranged effects repeat on every tick of their window. Layout
		 * positions are recomputed on each call from target, dir and power.
		 */
		@Override
		public void tick() {
			// A float copy of power, used to scale the damage values.
			float k = (float) power;
			Vec3 gate = VoidConquerorLayouts.gate(target, dir, power);
			Vec3 stand = VoidConquerorLayouts.stand(target, dir, power);
			Vec3 ship = VoidConquerorLayouts.ship(target, dir, power);

			// opening sounds: the drone, the ship's horn, the emergence at the gate
			if (age == 12) {
				sound(target, SoundEvents.END_PORTAL_SPAWN, 192f, 0.45f);
				sound(target, AstralSounds.COSMIC_DRONE, 192f, 0.5f);
			}
			if (age == 24) {
				sound(ship, AstralSounds.TITAN_HORN, 192f, 0.5f);
			}
			if (age == 66) {
				sound(gate, AstralSounds.THANOS_EMERGE, 192f, 1f);
				sound(gate, SoundEvents.END_PORTAL_FRAME_FILL, 160f, 0.4f);
			}

			// Six footfalls, each denting and flattening the ground and hurting what stands there
			for (int s = 0; s < 6; s++) {
				// VoidConquerorLayouts.step(s) gives the tick of footfall s, so at most one
				// footfall matches a given age.
				if (age != VoidConquerorLayouts.step(s)) {
					continue;
				}
				Vec3 f = ground(VoidConquerorLayouts.footfall(target, dir, s, power));
				double r = 7.0 * power;
				job(new TerrainJobs.Ellipsoid(level, f, 3.4 * power, 2.4 * power, false));
				job(new TerrainJobs.Flatten(f, r * 1.4, 6));
				hurtSphere(f, r, 20f * k, 2.0, true);
				particles(ParticleTypes.CLOUD, f, 24, 2.5 * power, 0.08);
				particles(ParticleTypes.EXPLOSION, f, 2, 1.5 * power, 0);
				// The first footfall makes no stride sound; after that the pitch alternates
				// between 1.0 on even steps and 0.92 on odd ones.
				if (s > 0) {
					sound(f, AstralSounds.THANOS_STRIDE, 160f, (s % 2 == 0) ? 1.0f : 0.92f);
				}
			}

			// the six gems sound one by one
			if (age == 192) {
				sound(stand, SoundEvents.EVOKER_PREPARE_SUMMON, 192f, 0.5f);
			}
			for (int g = 0; g < 6; g++) {
				if (age == VoidConquerorLayouts.gem(g)) {
					sound(stand, AstralSounds.THANOS_SHARD, 192f, 0.8f + g * 0.08f);
				}
			}

			// A hole pulls things in and collapses; the terrain is snapshotted first so it can be restored
			int h0 = VoidConquerorLayouts.gemHit(0);
			Vec3 hole = ground(VoidConquerorLayouts.holeAt(target, dir, power));
			double hr = 10.0 * power;
			double pr = 7.0 * power;
			if (age == h0) {
				sound(hole, AstralSounds.EATER_SUCK, 192f, 0.6f);
				sound(hole, SoundEvents.PORTAL_TRIGGER, 160f, 0.5f);
				// The snapshots must be taken here, before the collapse at h0 + 20 carves the
				// hole, so that the rewind has the undamaged ground to bring back. One snapshot is
				// taken for the hole and one for each of the three portals.
				before.add(new TerrainJobs.Snapshot(level, hole, hr * 1.1, hr));
				for (int q = 0; q < 3; q++) {
					before.add(new TerrainJobs.Snapshot(level,
							ground(VoidConquerorLayouts.portalAt(target, dir, q, power)), pr * 1.1, pr));
				}
				// remember who stands around the hole and where, to put them back at the rewind
				Vec3 mid = hole.add(VoidConquerorLayouts.portalAt(target, dir, 1, power)
						.subtract(hole).scale(0.4));
				// The box is centred 40% of the way from the hole toward portal 1 and has a
				// half-size of 4 * hr. There is no distance test, so anything in the box corners
				// is recorded too.
				for (Entity e : level.getEntities((Entity) null,
						new AABB(mid, mid).inflate(hr * 4.0), Entity::isAlive)) {
					if (!immune(e) && e instanceof LivingEntity) {
						caught.add(e);
						stood.add(e.position());
					}
				}
			}
			// The pull runs from h0 + 6 through h0 + 21, one tick past the collapse at h0 + 20.
			if (age >= h0 + 6 && age < h0 + 20 + 2) {
				pull(hole.add(0, hr * 0.5, 0), hr * 3.0, 0.45);
				particles(ParticleTypes.REVERSE_PORTAL, hole.add(0, hr * 0.5, 0), 30, hr, 0.2);
			}
			if (age == h0 + 20) {
				job(new TerrainJobs.Ellipsoid(level, hole, hr, hr * 0.9, false));
				hurtSphere(hole.add(0, hr * 0.3, 0), hr * 1.4, 30f * k, -1.5, false);
				particles(ParticleTypes.PORTAL, hole, 200, hr, 0.6);
				sound(hole, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.4f);
			}

			// three portals open one after another, pull and collapse
			for (int q = 0; q < 3; q++) {
				// Each portal pulls for 14 ticks starting at its open tick o and collapses at o +
				// 14. Its position is recomputed every tick even when nothing happens.
				int o = VoidConquerorLayouts.portalOpen(q);
				Vec3 pa = ground(VoidConquerorLayouts.portalAt(target, dir, q, power));
				if (age == o) {
					sound(pa, AstralSounds.THANOS_PORTAL, 192f, 0.95f + q * 0.06f);
				}
				if (age >= o && age < o + 14) {
					pull(pa.add(0, pr * 0.4, 0), pr * 2.6, 0.4);
					particles(ParticleTypes.REVERSE_PORTAL, pa.add(0, pr * 0.4, 0), 20, pr, 0.2);
				}
				if (age == o + 14) {
					job(new TerrainJobs.Ellipsoid(level, pa, pr, pr * 0.9, false));
					hurtSphere(pa.add(0, pr * 0.3, 0), pr * 1.4, 26f * k, -1.2, false);
					particles(ParticleTypes.PORTAL, pa, 120, pr, 0.5);
				}
			}

			// A frost field holds entities still; at the rewind the terrain is restored and the caught are returned
			int h1 = VoidConquerorLayouts.gemHit(1);
			int rw = VoidConquerorLayouts.rewind();
			Vec3 frost = ground(VoidConquerorLayouts.frostAt(target, dir, power));
			double fr = 17.0 * power;
			if (age == h1) {
				job(new TerrainJobs.Frost(frost, fr, 14));
				hurtSphere(frost, fr, 6f * k, 0, true);
				sound(frost, AstralSounds.GLACIER_CRACKLE, 192f, 0.7f);
				particles(ParticleTypes.SNOWFLAKE, frost.add(0, 2, 0), 300, fr * 0.6, 0.02);
			}
			// Freezing lasts from h1 to rw + 21, so frozen creatures stay held through the rewind
			// until they are teleported back at rw + 22.
			if (age >= h1 && age < rw + 22) {
				freeze(frost, fr);
			}
			// a clock ticks until the rewind
			if (age >= h1 && age < rw && (age - h1) % 8 == 0) {
				sound(frost, AstralSounds.CLOCK_TICK, 128f, 0.5f);
			}
			if (age == rw) {
				sound(hole, AstralSounds.THANOS_REWIND, 192f, 1f);
				// Queues one restore job for each stored snapshot; before is never cleared
				// afterwards.
				for (TerrainJobs.Snapshot snap : before) {
					job(snap.restore(20));
				}
			}
			if (age > rw && age <= rw + 22) {
				particles(ParticleTypes.REVERSE_PORTAL, hole.add(0, 2, 0),
						20, hr, 0.1);
				if (age == rw + 22) {
					// Dead or removed entries are skipped, but i still walks both lists together,
					// so each surviving creature gets its own recorded spot back with its motion
					// cleared.
					for (int i = 0; i < caught.size(); i++) {
						Entity e = caught.get(i);
						if (e.isAlive() && !e.isRemoved()) {
							Vec3 p = stood.get(i);
							e.teleportTo(p.x, p.y, p.z);
							e.setDeltaMovement(Vec3.ZERO);
							syncMotion(e);
						}
					}
					job(new TerrainJobs.Frost(hole, hr * 1.5, 10));
					sound(hole, AstralSounds.GLACIER_CRACKLE, 160f, 0.9f);
					particles(ParticleTypes.SNOWFLAKE, hole.add(0, 2, 0), 200, hr, 0.02);
				}
			}

			// The moon: things are drawn toward the target until it hits
			int h2 = VoidConquerorLayouts.gemHit(2);
			if (age == h2) {
				sound(target, AstralSounds.THANOS_MOON, 256f, 1f);
			}
			// The moon pull runs strictly between h2 and moonHit, centred 6 * power above the
			// ground at the target.
			if (age > h2 && age < VoidConquerorLayouts.moonHit()) {
				pull(ground(target).add(0, 6.0 * power, 0), 40.0 * power, 0.12);
			}
			if (age == VoidConquerorLayouts.moonCrack()) {
				sound(target.add(0, 60.0 * power, 0), SoundEvents.GENERIC_EXPLODE.value(), 256f, 0.45f);
			}

			// seven chunks land; the first leaves a boulder, the rest blast the ground
			for (int c = 0; c < 7; c++) {
				if (age != VoidConquerorLayouts.chunkHit(c)) {
					continue;
				}
				Vec3 g = ground(VoidConquerorLayouts.chunkAt(target, dir, c, power));
				// Chunk 0 builds a Boulder from the seat block list at its landing point; chunks 1
				// to 6 each get a full blastAt with radius 8.5 * power.
				if (c == 0) {
					job(new Boulder(g, VoidConquerorLayouts.seatBlocks(power)));
					hurtSphere(g, 9.0 * power, 40f * k, 2.0, true);
					particles(ParticleTypes.EXPLOSION, g, 6, 3.0 * power, 0);
				} else {
					blastAt(g, 8.5 * power, 85f * k, 2.8, 6);
				}
				sound(g, AstralSounds.HEAVY_BLAST, 192f, 0.8f + c * 0.05f);
			}
			if (age == VoidConquerorLayouts.moonHit()) {
				Vec3 g = ground(target);
				// With power 1, the crater radius is 24, damage reaches 52.8 blocks, and fire
				// reaches 43.2 blocks.
				double r = 24.0 * power;
				job(new TerrainJobs.Ellipsoid(level, g, r, r * 0.78, true));
				job(new TerrainJobs.Blast(g, r * 0.9, r * 2.2, r * 2.6, 40, Wreckage.spare(seatSpot(), seatSpare()), 0, r * 2.6));
				job(new Wreckage.Raze(g, r * 2.2, 40).spare(seatSpot(), seatSpare()));
				Wreckage.cracks(this, g, r, 7, r * 1.3, 3.0 * Math.sqrt(power), 3, 22, level.getRandom(), seatSpot(), seatSpare());
				Wreckage.rubble(this, g, r * 1.05, r * 2.4, (int) (60 * Math.min(3.0, power)), level.getRandom(), seatSpot(), seatSpare());
				hurtSphere(g, r * 2.2, 190f * k, 5.5, true);
				ignite(g, r * 1.8, 8);
				sound(g, AstralSounds.HEAVY_BLAST, 256f, 0.5f);
				sound(g, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.35f);
				particles(ParticleTypes.EXPLOSION_EMITTER, g, 14, r * 0.5, 0);
				particles(ParticleTypes.LARGE_SMOKE, g.add(0, 3, 0), 200, r, 0.2);
			}

			// crystal spreads across the ground around the target
			int h3 = VoidConquerorLayouts.gemHit(3);
			if (age == h3) {
				double r = 30.0 * power;
				// The Crystallize job is built around target's own height (refY), not around the
				// ground point that the damage uses.
				job(new Crystallize(target, r, 30, seed));
				hurtSphere(ground(target), r, 18f * k, 0.6, true);
				sound(target, AstralSounds.CRYSTAL_RISE, 192f, 0.5f);
				sound(target, SoundEvents.AMETHYST_BLOCK_BREAK, 192f, 0.5f);
				particles(ParticleTypes.END_ROD, ground(target).add(0, 2, 0), 300, r * 0.5, 0.05);
			}

			// two beams sweep from end to end, burning and blasting along the way
			int h4 = VoidConquerorLayouts.gemHit(4);
			for (int s = 0; s < 2; s++) {
				// Beam s starts 24 ticks after the previous one and sweeps for 21 ticks, from b to
				// b + 20 inclusive.
				int b = h4 + s * 24;
				Vec3 b0 = ground(VoidConquerorLayouts.beamFrom(target, dir, s, power));
				Vec3 b1 = ground(VoidConquerorLayouts.beamTo(target, dir, s, power));
				if (age == b) {
					job(new TerrainJobs.BurnLine(b0, b1, 4.0 * power, 5, 20));
					sound(b0, AstralSounds.BREATH_BEAM, 192f, 0.6f + s * 0.1f);
				}
				if (age >= b && age <= b + 20) {
					// beamF(age, s) gives the fraction of the way from b0 to b1 for this tick, and
					// the point is dropped onto the surface there.
					Vec3 p = ground(b0.add(b1.subtract(b0).scale(VoidConquerorLayouts.beamF(age, s))));
					hurtSphere(p, 5.5 * power, 55f * k, 1.4, true);
					ignite(p, 4.0 * power, 6);
					particles(ParticleTypes.FLAME, p.add(0, 1, 0), 40, 1.5 * power, 0.1);
					// A crater is carved every 4 ticks of the sweep, and every second crater,
					// every 8 ticks, also makes an explosion sound.
					if ((age - b) % 4 == 0) {
						job(new TerrainJobs.Ellipsoid(level, p, 3.6 * power, 3.0 * power, true));
						particles(ParticleTypes.EXPLOSION, p, 2, power, 0);
						if ((age - b) % 8 == 0) {
							sound(p, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.7f);
						}
					}
				}
			}

			// a flattening blow, then a ring of soul fire spreads out from the target
			int h5 = VoidConquerorLayouts.gemHit(5);
			if (age == h5) {
				Vec3 g = ground(target);
				double r = 42.0 * power;
				hurtSphere(g, r, 32f * k, 1.8, true);
				job(new TerrainJobs.Flatten(g, r, 24));
				sound(g, AstralSounds.ABYSS_WAKE, 192f, 0.7f);
			}
			// The ring radius grows linearly over 24 ticks, for example to 21 * power at h5 + 12.
			// The test uses absolute age % 3, so which ticks draw depends on h5. Twelve points sit
			// 30 degrees apart and rotate 0.05 radians per tick of age.
			if (age >= h5 && age < h5 + 24 && age % 3 == 0) {
				double r = 42.0 * power * (age - h5) / 24.0;
				for (int q = 0; q < 12; q++) {
					double a = q * Math.PI / 6.0 + age * 0.05;
					Vec3 p = ground(target.add(Math.cos(a) * r, 0, Math.sin(a) * r)).add(0, 0.5, 0);
					particles(ParticleTypes.SOUL_FIRE_FLAME, p, 6, 0.6, 0.04);
					particles(ParticleTypes.SOUL, p, 2, 0.6, 0.06);
				}
			}

			if (age == 594) {
				sound(stand.add(0, 80.0 * power, 0), AstralSounds.THANOS_SPLIT, 256f, 1f);
			}

			// six bolts blast the ground; the seventh is only heard at the stand
			for (int b = 0; b < 7; b++) {
				if (age != VoidConquerorLayouts.bolt(b)) {
					continue;
				}
				// Bolt 6 only sounds at the stand; continue skips the ground blast for it.
				if (b == 6) {
					sound(stand, AstralSounds.THANOS_BOLT, 192f, 0.8f);
					continue;
				}
				Vec3 g = ground(VoidConquerorLayouts.boltAt(target, dir, b, power));
				double r = 6.0 * power;
				// The crater is sized from bh = 5.4 * power, while damage and fire use r = 6 *
				// power.
				double bh = 5.4 * power;
				job(new TerrainJobs.Ellipsoid(level, g, bh, bh * 0.75, true));
				job(new TerrainJobs.Blast(g, bh, bh * 2.4, bh * 3.0, 8, Wreckage.spare(seatSpot(), seatSpare()), 0, bh * 3.0));
				hurtSphere(g, r * 1.8, 60f * k, 2.5, true);
				ignite(g, r * 1.2, 6);
				particles(ParticleTypes.ELECTRIC_SPARK, g.add(0, 1, 0), 80, r * 0.6, 0.4);
				particles(ParticleTypes.EXPLOSION, g, 4, r * 0.4, 0);
				sound(g, AstralSounds.THANOS_BOLT, 192f, 0.9f + 0.05f * b);
			}
			if (age == 654) {
				sound(stand.add(0, 80.0 * power, 0), SoundEvents.LIGHTNING_BOLT_THUNDER, 256f, 0.6f);
				particles(ParticleTypes.END_ROD, stand.add(0, 30.0 * power, 0), 120, 10 * power, 0.3);
			}

			// the gems chime again, higher
			for (int g = 0; g < 6; g++) {
				if (age == VoidConquerorLayouts.light(g)) {
					sound(stand, AstralSounds.THANOS_SHARD, 96f, 1.5f + g * 0.1f);
				}
			}

			// The snap: half of the wipeable creatures are picked and turned to ash over the following ticks
			if (age == 700) {
				sound(stand, AstralSounds.THANOS_SNAP, 256f, 1f);
			}
			if (age == 714) {
				sound(ground(target), AstralSounds.THANOS_ASH, 192f, 1f);
			}
			// snap fills doomed at 710, four ticks before the ash removal window starts reading
			// it.
			if (age == 710) {
				snap();
			}
			// The window 714..750 spans 37 ticks, matching span, so upTo reaches doomed.size() on
			// the last tick. For example, with 10 doomed: at age 714, upTo = ceil(10/37) = 1; at
			// age 750, upTo = ceil(370/37) = 10.
			if (age >= 714 && age <= 750 && !doomed.isEmpty()) {
				int span = 37;
				int upTo = (int) Math.ceil((double) (doomed.size() * (age - 714 + 1)) / span);
				while (gone < upTo && gone < doomed.size()) {
					LivingEntity e = doomed.get(gone);
					// Dead or removed creatures still advance gone without effects, so the
					// schedule stays on time.
					if (e.isAlive() && !e.isRemoved()) {
						Vec3 p = e.position().add(0, e.getBbHeight() * 0.5, 0);
						particles(ParticleTypes.ASH, p, 40, e.getBbWidth() * 0.6 + 0.3, 0.02);
						particles(ParticleTypes.LARGE_SMOKE, p, 8, e.getBbWidth() * 0.5, 0.02);
						particles(ParticleTypes.CLOUD, p, 4, e.getBbWidth() * 0.5, 0.02);
						wipe(e);
						// The sand sound plays only for every tenth index that is actually wiped,
						// which keeps a large snap from stacking hundreds of sounds.
						if (gone % 10 == 0) {
							sound(p, SoundEvents.SAND_BREAK, 48f, 0.6f);
						}
					}
					gone++;
				}
			}
			// Ticks after the snap. Every 4 ticks up to 48, a ring of 16 ash points, 22.5 degrees
			// apart, expands linearly to 64 * power.
			int aw = age - 710;
			if (aw > 0 && aw <= 48 && aw % 4 == 0) {
				double r = 64.0 * power * aw / 48.0;
				for (int q = 0; q < 16; q++) {
					double a = q * Math.PI / 8.0 + aw * 0.1;
					Vec3 p = ground(target.add(Math.cos(a) * r, 0, Math.sin(a) * r)).add(0, 1, 0);
					particles(ParticleTypes.ASH, p, 30, 1.5 * power, 0.02);
					particles(ParticleTypes.LARGE_SMOKE, p, 3, power, 0.02);
				}
			}

			// The star collapses into a final crater, followed by a spreading shockwave
			Vec3 star = VoidConquerorLayouts.star(target, power);
			if (age == 764) {
				sound(star, AstralSounds.THANOS_COLLAPSE, 256f, 1f);
			}
			// A strong pull toward a point 8 * power above the target runs from 798 to 811, just
			// before the final blow.
			if (age >= 798 && age < 812) {
				pull(ground(target).add(0, 8.0 * power, 0), 60.0 * power, 0.25);
				particles(ParticleTypes.REVERSE_PORTAL, star, 40, 6 * power, 0.4);
			}
			if (age == 820) {
				Vec3 g = ground(target);
				double r = 24.0 * power;
				double cr = 37.0 * power;
				// The crater, blast, raze, cracks and rubble are centred on finalHole. The damage,
				// fire and particles stay centred on ground(target).
				Vec3 hc = ground(VoidConquerorLayouts.finalHole(target, dir, power));
				job(new TerrainJobs.Ellipsoid(level, hc, cr, cr * 0.8, true));
				job(new TerrainJobs.Blast(hc, cr * 0.85, cr * 2.1, cr * 2.6, 50, Wreckage.spare(seatSpot(), seatSpare()), 0, cr * 2.6));
				job(new Wreckage.Raze(hc, cr * 2.2, 50).spare(seatSpot(), seatSpare()));
				Wreckage.cracks(this, hc, cr, 8, cr * 1.3, 3.5 * Math.sqrt(power), 4, 26, level.getRandom(), seatSpot(), seatSpare());
				Wreckage.rubble(this, hc, cr * 1.05, cr * 2.4, (int) (100 * Math.min(3.0, power)), level.getRandom(), seatSpot(), seatSpare());
				hurtSphere(g, r * 2.8, 360f * k, 7.0, true);
				ignite(g, r * 2.0, 10);
				sound(g, AstralSounds.HEAVY_BLAST, 256f, 0.4f);
				sound(g, SoundEvents.GENERIC_EXPLODE.value(), 256f, 0.3f);
				particles(ParticleTypes.EXPLOSION_EMITTER, g, 24, r * 0.6, 0);
				particles(ParticleTypes.REVERSE_PORTAL, g.add(0, 6, 0), 400, r, 0.8);
				particles(ParticleTypes.LARGE_SMOKE, g.add(0, 4, 0), 300, r, 0.25);
			}
			if (age > 820 && age < 850 && age % 5 == 0) {
				// The shockwave radius grows from the base of 24 * power: 32 * power at 825, 56 *
				// power at 845, every 5 ticks.
				double r = 24.0 * power * (1 + (age - 820) / 15.0);
				hurtSphere(ground(target), r, 28f * k, 1.8, true);
			}

			// Closing: a last stride at the seat, ash sinking over it, and the gate closes
			if (age == 846) {
				sound(stand, AstralSounds.THANOS_DAWN, 192f, 1.0f);
			}
			if (age == 868) {
				sound(VoidConquerorLayouts.seat(target, dir, power),
						AstralSounds.THANOS_STRIDE, 128f, 0.8f);
			}
			if (age >= 900 && age < 928 && age % 2 == 0) {
				// f runs from 0 toward 26/28. The ash column starts 27.2 * power above the seat
				// and sinks steadily as f grows.
				double f = (age - 900) / 28.0;
				Vec3 p = ground(VoidConquerorLayouts.seat(target, dir, power))
						.add(0, 34.0 * power * (0.8 - 0.6 * f), 0);
				particles(ParticleTypes.ASH, p, 40, 4 * power, 0.03);
				particles(ParticleTypes.REVERSE_PORTAL, p, 20, 4 * power, 0.1);
			}
			if (age == 900) {
				sound(stand, AstralSounds.THANOS_ASH, 160f, 0.8f);
			}
			if (age == 928) {
				sound(gate, SoundEvents.BEACON_DEACTIVATE, 192f, 0.4f);
			}
		}

		/**
		 * Players and creatures that wipeable rejects are harmed for 80 * power instead of being
		 * listed. The rest are shuffled with a Random seeded from seed, so the same seed and
		 * entity order pick the same victims. The coin flip rounds odd counts: 5 eligible gives 3
		 * or 2. An even count always gives exactly half, for example (4 + 1) / 2 = 2.
		 */
		private void snap() {
			Vec3 g = ground(target);
			double r = 64.0 * power;
			sound(g, SoundEvents.LIGHTNING_BOLT_THUNDER, 192f, 0.5f);
			List<LivingEntity> eligible = new ArrayList<>();
			for (Entity e : level.getEntities((Entity) null, new AABB(g, g).inflate(r), Entity::isAlive)) {
				if (!(e instanceof LivingEntity living) || immune(e) || e.position().distanceTo(g) > r) {
					continue;
				}
				if (e instanceof Player || !wipeable(e)) {
					// players and entities that can't be wiped are hurt instead
					harm(living, source(), 80f * (float) power);
				} else {
					eligible.add(living);
				}
			}
			// Derived from seed, so different strikes shuffle differently while each strike stays
			// reproducible.
			Random rnd = new Random(seed * 31L + 77);
			Collections.shuffle(eligible, rnd);
			int half = (eligible.size() + (rnd.nextBoolean() ? 1 : 0)) / 2;
			doomed.addAll(eligible.subList(0, half));
			// Resets the consumption cursor that the removal loop in tick reads from doomed.
			gone = 0;
			job(new Ashen(target, 46.0 * power, 40));
			particles(ParticleTypes.END_ROD, g.add(0, 6, 0), 200, r * 0.4, 0.3);
		}
	}

	// =====================================================================================
	// Rock
	// =====================================================================================

	/** Builds a boulder from block offsets around a point, skipping blocks that can't be broken
	 * and fluids above the base. */
	static final class Boulder extends TerrainJobs.Job {
		/**
		 * Boulder entries select a stone by b[3] modulo this length, so any index is valid.
		 */
		private static final BlockState[] ROCK = {
				Blocks.TUFF.defaultBlockState(), Blocks.ANDESITE.defaultBlockState(),
				Blocks.STONE.defaultBlockState(), Blocks.COBBLED_DEEPSLATE.defaultBlockState()
		};

		private final Vec3 at;
		/**
		 * Offsets are relative to the floored position of at; the fourth value picks the stone.
		 */
		private final List<int[]> blocks; // dx, dy, dz, stone index
		private int index;
		private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		Boulder(Vec3 at, List<int[]> blocks) {
			this.at = at;
			this.blocks = blocks;
		}

		/**
		 * Returns false without advancing whenever TerrainJobs.ready fails for the centre column
		 * or the next entry's column, so a later call resumes at the same index. Only placed
		 * blocks take from budget[1].
		 */
		@Override
		public boolean step(ServerLevel level, int[] budget) {
			int x0 = (int) Math.floor(at.x);
			int z0 = (int) Math.floor(at.z);
			if (!TerrainJobs.ready(level, x0, z0)) {
				return false;
			}
			int y0 = (int) Math.floor(at.y);
			while (index < blocks.size() && budget[1] > 0) {
				int[] b = blocks.get(index);
				if (!TerrainJobs.ready(level, x0 + b[0], z0 + b[2])) {
					return false;
				}
				// index advances before the skip checks, so a skipped entry is never retried.
				index++;
				pos.set(x0 + b[0], y0 + b[1], z0 + b[2]);
				BlockState was = level.getBlockState(pos);
				// Air is always filled. Other blocks are filled only if they can be broken, and
				// blocks holding fluid are filled only at or below the base layer (b[1] <= 0).
				if (!was.isAir() && (!TerrainJobs.canBreak(level, pos, was)
						|| (!was.getFluidState().isEmpty() && b[1] > 0))) {
					continue;
				}
				TerrainJobs.put(level, pos, ROCK[b[3] % ROCK.length], 2);
				budget[1]--;
			}
			return index >= blocks.size();
		}
	}

	// =====================================================================================
	// Crystal
	// =====================================================================================

	/** Turns the ground of a disc into crystal, clearing loose non-solid blocks above it and
	 * raising a few amethyst spires. */
	static final class Crystallize extends TerrainJobs.Job {
		/**
		 * Amethyst fills three of the six slots, so it is picked for about half of the hashed
		 * positions.
		 */
		private static final BlockState[] CRYSTAL = {
				Blocks.AMETHYST_BLOCK.defaultBlockState(), Blocks.AMETHYST_BLOCK.defaultBlockState(),
				Blocks.CALCITE.defaultBlockState(), Blocks.QUARTZ_BLOCK.defaultBlockState(),
				Blocks.AMETHYST_BLOCK.defaultBlockState(), Blocks.GLASS.defaultBlockState()
		};

		/**
		 * Per column: world x, world z and squared distance from the centre. spreadOrder then
		 * reorders the list using the radius.
		 */
		private final List<int[]> columns = new ArrayList<>(); // x, z, distance squared
		private final int perTick;
		private final double refY;
		private int index;
		private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		Crystallize(Vec3 c, double r, int spreadTicks, long seed) {
			this.refY = c.y;
			int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z);
			int ir = (int) Math.ceil(r);
			for (int dx = -ir; dx <= ir; dx++) {
				for (int dz = -ir; dz <= ir; dz++) {
					if (dx * dx + dz * dz <= r * r) {
						columns.add(new int[]{cx + dx, cz + dz, dx * dx + dz * dz});
					}
				}
			}
			TerrainJobs.spreadOrder(columns, r);
			// Spreads the disc over roughly spreadTicks calls. For a radius of 30 there are
			// roughly 2800 columns, and 2800 / 30 + 1 gives about 94 columns per call. It is at
			// least 1 even for an empty disc or zero ticks.
			this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
		}

		@Override
		public boolean step(ServerLevel level, int[] budget) {
			int done = 0;
			// A call stops at perTick columns, at an exhausted budget, or when the next column's
			// chunk is not ready; index keeps the place for the next call.
			while (index < columns.size() && done < perTick && budget[1] > 0
					&& TerrainJobs.ready(level, columns, index)) {
				int[] col = columns.get(index++);
				done++;
				int x = col[0], z = col[1];
				// y is one below the height that Ground.near reports near refY, so it names the
				// top motion-blocking block of the column.
				int y = Ground.near(level, x, z, refY, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES) - 1;
				pos.set(x, y + 1, z);
				BlockState above = level.getBlockState(pos);
				// Clears loose, non-solid, fluid-free blocks sitting on the surface so that the
				// crystal is exposed.
				if (!above.isAir() && !above.isSolid() && above.getFluidState().isEmpty()) {
					TerrainJobs.put(level, pos, TerrainJobs.AIR, 2);
				}
				pos.set(x, y, z);
				BlockState was = level.getBlockState(pos);
				if (TerrainJobs.canBreak(level, pos, was) && was.getFluidState().isEmpty()) {
					double hsh = TerrainJobs.hash(x, y, z);
					TerrainJobs.put(level, pos, CRYSTAL[(int) (hsh * CRYSTAL.length) % CRYSTAL.length], 2);
					budget[1]--;
					// A rare hashed choice raises a spire, only more than 3 blocks from the centre
					// (squared distance over 9). The spire rises 2 plus a hashed amount, stops at
					// the first non-air block, and ends in an amethyst cluster.
					if (TerrainJobs.hash(z, x, 7) < 0.025 && col[2] > 9) {
						int tall = 2 + (int) (TerrainJobs.hash(x, z, 11) * 4);
						for (int k = 1; k <= tall; k++) {
							pos.set(x, y + k, z);
							if (!level.getBlockState(pos).isAir()) {
								break;
							}
							TerrainJobs.put(level, pos, k == tall
									? Blocks.AMETHYST_CLUSTER.defaultBlockState()
									: Blocks.AMETHYST_BLOCK.defaultBlockState(), 2);
							budget[1]--;
						}
					}
				}
			}
			return index >= columns.size();
		}
	}

	// =====================================================================================
	// Wipe: Ashen
	// =====================================================================================

	/** Greys the top solid block of each column in a disc and clears the loose blocks above it;
	 * logs, fluids and unbreakable blocks stop the column. */
	static final class Ashen extends TerrainJobs.Job {
		/**
		 * Tuff fills two of the six slots, so it comes up more often than the other greys.
		 */
		private static final BlockState[] GREY = {
				Blocks.TUFF.defaultBlockState(), Blocks.GRAVEL.defaultBlockState(),
				Blocks.ANDESITE.defaultBlockState(), Blocks.TUFF.defaultBlockState(),
				Blocks.COBBLED_DEEPSLATE.defaultBlockState(), Blocks.STONE.defaultBlockState()
		};

		private final List<int[]> columns = new ArrayList<>();
		private final int perTick;
		private final double refY;
		private int index;
		private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		Ashen(Vec3 c, double r, int spreadTicks) {
			this.refY = c.y;
			int cx = (int) Math.floor(c.x), cz = (int) Math.floor(c.z);
			int ir = (int) Math.ceil(r);
			for (int dx = -ir; dx <= ir; dx++) {
				for (int dz = -ir; dz <= ir; dz++) {
					if (dx * dx + dz * dz <= r * r) {
						columns.add(new int[]{cx + dx, cz + dz, dx * dx + dz * dz});
					}
				}
			}
			TerrainJobs.spreadOrder(columns, r);
			this.perTick = Math.max(1, columns.size() / Math.max(1, spreadTicks) + 1);
		}

		@Override
		public boolean step(ServerLevel level, int[] budget) {
			int done = 0;
			while (index < columns.size() && done < perTick && budget[1] > 0
					&& TerrainJobs.ready(level, columns, index)) {
				int[] col = columns.get(index++);
				done++;
				int x = col[0], z = col[1];
				// measured from the world surface, so leaves and loose blocks on top are reached too
				int top = Ground.near(level, x, z, refY, Heightmap.Types.WORLD_SURFACE) - 1;
				// Scans down at most 8 blocks from the top. Air is passed over, and fluid or
				// unbreakable blocks end the column untouched. Leaves and other non-solid blocks
				// are cleared and the scan continues. The first solid non-leaf block ends the
				// scan: logs are left as they are, and anything else is greyed.
				for (int y = top; y > top - 8 && y >= level.getMinY(); y--) {
					BlockState state = level.getBlockState(pos.set(x, y, z));
					if (state.isAir()) {
						continue;
					}
					if (!state.getFluidState().isEmpty() || !TerrainJobs.canBreak(level, pos, state)) {
						break;
					}
					if (state.isSolid() && !state.is(BlockTags.LEAVES)) {
						if (state.is(BlockTags.LOGS)) {
							break;
						}
						TerrainJobs.put(level, pos, GREY[(int) (TerrainJobs.hash(x, y, z) * GREY.length) % GREY.length], 2);
						budget[1]--;
						break;
					}
					TerrainJobs.put(level, pos, TerrainJobs.AIR, 2);
					budget[1]--;
				}
			}
			return index >= columns.size();
		}
	}
}
