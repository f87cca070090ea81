package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.Spawns;
import com.obbevio.astral.WeaponType;
import java.util.Random;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Strike kinds, each driving its effects from tick() by comparing age with fixed ticks, so a step
 * tied to one age runs only on the tick that matches it.
 */
public final class Strikes {

	public static class Celestial extends Strike {
		Celestial(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.CELESTIAL, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			// Timeline: the hold starts at impact, the front starts at act = impact + 100, and the
			// front runs through act + 44 inclusive.
			int impact = type.impactTick;
			int act = impact + 100;
			double r = 96 * power;
			if (age == 0)
				sound(target, AstralSounds.COSMIC_DRONE, 32.0f, 0.6f);
			if (age == impact) {
				sound(target, SoundEvents.BEACON_ACTIVATE, 128.0f, 0.4f);
			}
			// everything in range is held still through the charge window
			if (age >= impact && age < act + 44) {
				// The box is a cube, so the distance test below narrows it to a sphere of 1.1 r;
				// with power 1 that is 105.6 blocks.
				for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(r * 1.1),
						Entity::isAlive)) {
					if (immune(e) || e.position().distanceTo(target) > r * 1.1)
						continue;
					e.setDeltaMovement(Vec3.ZERO);
					e.fallDistance = 0;
					syncMotion(e);
				}
				// The age > impact test skips the tick that already played the activate sound. The
				// pitch climbs 0.15 every 30 ticks: 0.65, 0.8, then 0.95 at impact + 90, the last
				// multiple before act.
				if (age < act && (age - impact) % 30 == 0 && age > impact) {
					sound(target, SoundEvents.BEACON_POWER_SELECT, 128.0f, 0.5f + (age - impact) / 30f * 0.15f);
				}
			}
			if (age == act) {
				job(new TerrainJobs.Starfield(level, target, r, r * 0.5));
				sound(target, SoundEvents.BEACON_DEACTIVATE, 128.0f, 0.4f);
				sound(target, AstralSounds.COSMIC_DRONE, 32.0f, 1.5f);
			}
			// expanding front; everything caught inside it is consumed
			if (age >= act && age <= act + 44) {
				// The hold ends one tick before the front's last tick, so on act + 44 the front
				// still runs but nothing is frozen.
				double front = Layouts.celestialFront(impact, age, power);
				DamageSource src = source();
				// The box is padded by 1 because the test below measures from the entity's
				// mid-height, not its feet.
				for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(front + 1),
						Entity::isAlive)) {
					if (immune(e))
						continue;
					Vec3 p = e.position().add(0, e.getBbHeight() * 0.5, 0);
					if (p.distanceTo(target) > front)
						continue;
					// Players take 300, other living entities 100000, and item or falling-block
					// entities are removed. Any other entity type is left alone.
					if (e instanceof Player)
						harm((LivingEntity) e, src, 300);
					else if (e instanceof LivingEntity)
						harm((LivingEntity) e, src, 100000);
					else if (e instanceof ItemEntity || e instanceof FallingBlockEntity)
						e.discard();
				}
			}
		}
	}

	public static class FinalCut extends Strike {
		FinalCut(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.FINAL_CUT, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int impact = type.impactTick;
			double half = 90 * power;
			// The slash sound leads the cut by 9 ticks.
			if (age == impact - 9)
				sound(target, AstralSounds.KATANA_SLASH, 48.0f, 1.0f);
			if (age == impact) {
				job(new TerrainJobs.Cleave(level, target, dir, half, 5 * power, 70));
				// Seven spheres along dir at half * i / 3.5. With power 1 the centres sit 25.7
				// apart, out to about ±77, so 16-radius spheres overlap into one band.
				for (int i = -3; i <= 3; i++)
					hurtSphere(target.add(dir.scale(half * i / 3.5)), 16 * power, 220, 3, true);
				sound(target, AstralSounds.ANIME_IMPACT, 48.0f, 1.2f);
				sound(target, AstralSounds.HEAVY_BLAST, 32.0f, 0.9f);
			}
		}
	}

	public static class FuseRings extends Strike {
		FuseRings(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.FUSE_RINGS, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			for (int k = 0; k <= 5; k++) {
				if (age != Layouts.fuseDrop(k))
					continue;
				// All drops share this height. Rings rise a further 4 per k.
				double y = target.y + 70 * power;
				if (k == 5) {
					// The last drop is a column of 10 TNT, 1.2 apart, with fuses 66 to 84.
					for (int j = 0; j < 10; j++)
						Spawns.tnt(level, target.x, y + j * 1.2, target.z, caster(), 66 + j * 2);
				} else {
					double r = Layouts.fuseRadius(k, power);
					int n = Layouts.fuseCount(k);
					for (int i = 0; i < n; i++) {
						// The k * 0.3 rad twist turns each ring so its charges do not line up with
						// the ring below.
						double a = i * Math.PI * 2 / n + k * 0.3;
						Spawns.tnt(level, target.x + Math.cos(a) * r, y + k * 4, target.z + Math.sin(a) * r,
								caster(), 62 + (i % 5));
					}
				}
				sound(target.add(0, 20, 0), SoundEvents.TNT_PRIMED, 64.0f, 0.6f + k * 0.1f);
			}
		}
	}

	public static class ArrowStorm extends Strike {
		ArrowStorm(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.ARROW_STORM, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			if (age == 10)
				sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 64.0f, 0.5f);
			if (age < 40 || age >= 110)
				return;
			// Seeded from seed and age, so a given tick's volley is the same every time for one
			// seed. The sound below draws from it after the arrows.
			Random rnd = new Random(seed * 31 + age);
			double r = 28 * power;
			double y = target.y + 60 * power;
			for (int i = 0; i < 9; i++) {
				// The square root spreads spawn points evenly over the disc's area instead of
				// bunching them at the centre.
				double a = rnd.nextDouble() * Math.PI * 2, d = Math.sqrt(rnd.nextDouble()) * r;
				Vec3 v = new Vec3((rnd.nextDouble() - 0.5) * 0.3, -2.4 - rnd.nextDouble(),
						(rnd.nextDouble() - 0.5) * 0.3);
				Spawns.arrow(level, target.x + Math.cos(a) * d, y + rnd.nextDouble() * 4,
						target.z + Math.sin(a) * d, caster(), v, 4.0);
			}
			if (age % 3 == 0)
				sound(target.add((rnd.nextDouble() - 0.5) * r, 10, (rnd.nextDouble() - 0.5) * r),
						SoundEvents.ARROW_SHOOT, 6.0f, 0.6f + rnd.nextFloat() * 0.6f);
		}
	}

	public static class Uproot extends Strike {
		Uproot(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.UPROOT, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int impact = type.impactTick;
			double r = 20 * power;
			double lift = 70 * power;
			// Rumbles every 15 ticks from age 15 until impact, rising in pitch by 0.05 each time.
			if (age > 10 && age < impact && age % 15 == 0) {
				sound(target, AstralSounds.HEAVY_BLAST, 24.0f, 0.4f + age / 300f);
			}
			if (age == impact) {
				if (AstralConfig.INSTANCE.terrainDamage) {
					job(new TerrainJobs.Uproot(level, target, r, 16 * power, lift));
				}
				sound(target, AstralSounds.ANIME_IMPACT, 48.0f, 0.7f);
				sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128.0f, 0.5f);
				sound(target.add(0, lift, 0), AstralSounds.HEAVY_BLAST, 48.0f, 0.6f);
			}
			// everything inside the lifted column rises with it
			if (age == impact + 6 && AstralConfig.INSTANCE.terrainDamage) {
				for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(r, 30, r),
						Entity::isAlive)) {
					// A vertical cylinder of radius r, ±30 high. Rounding the lift keeps the move
					// whole-block, 70 at power 1.
					if (Math.hypot(e.getX() - target.x, e.getZ() - target.z) <= r) {
						e.teleportTo(e.getX(), e.getY() + Math.round(lift), e.getZ());
						e.fallDistance = 0;
					}
				}
			}
		}
	}

	public static class WolfPack extends Strike {
		WolfPack(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.WOLF_PACK, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int land = type.impactTick;
			if (age == land - 30)
				sound(target, AstralSounds.SONIC_PASS, 32.0f, 1.4f);
			for (int i = 0; i < 24; i++) {
				// 24 wolves land in six waves two ticks apart (land to land + 10), four per wave.
				if (age != land + (i % 6) * 2)
					continue;
				Vec3 p = Layouts.wolfSpot(target, seed, i, power);
				double y = surfaceY(p.x, p.z);
				Monster monster = null;
				// 1024 is 32 squared, so only monsters within 32 blocks of the spot can be chosen,
				// though the box reaches its corners.
				double best = 1024;
				for (Monster m : level.getEntitiesOfClass(Monster.class, new AABB(p, p).inflate(32))) {
					double d2 = m.distanceToSqr(p);
					if (d2 < best) {
						best = d2;
						monster = m;
					}
				}
				// atan2 gives the angle from +X. Subtracting 90 turns it into Minecraft yaw, where
				// 0 faces +Z, so each wolf faces the target.
				float yaw = (float) (Math.atan2(target.z - p.z, target.x - p.x) * 180 / Math.PI) - 90;
				Spawns.wolf(level, p.x, y, p.z, yaw, caster(), monster);
				particles(ParticleTypes.CLOUD, new Vec3(p.x, y + 0.5, p.z), 12, 0.8, 0.05);
				// One burst sound per four wolves, six in all.
				if (i % 4 == 0)
					sound(new Vec3(p.x, y, p.z), SoundEvents.GENERIC_EXPLODE.value(), 16.0f, 1.4f);
			}
		}
	}

	public static class RedSky extends Strike {
		RedSky(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.RED_SKY, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int impact = type.impactTick;
			if (age == 0)
				sound(target, AstralSounds.COSMIC_DRONE, 32.0f, 0.5f);
			if (age == 56)
				sound(target, AstralSounds.BOMB_WHISTLE, 32.0f, 0.6f);
			if (age == impact) {
				// With power 1: crater 36 wide and 22.3 deep, surface ring 79.2, damage reaching
				// 93.6.
				double r = 36 * power;
				job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.62, true));
				job(new TerrainJobs.Surface(target, r * 2.2, 40));
				hurtSphere(target, r * 2.6, 320, 7, true);
				sound(target, AstralSounds.ANIME_IMPACT, 48.0f, 1.0f);
				sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128.0f, 0.4f);
				sound(target, AstralSounds.HEAVY_BLAST, 48.0f, 0.5f);
				particles(ParticleTypes.EXPLOSION_EMITTER, target, 20, r * 0.5, 0);
			}
		}
	}

	public static class HeavensDrum extends Strike {
		HeavensDrum(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.HEAVENS_DRUM, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int impact = type.impactTick;
			if (age == 0)
				sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 128.0f, 0.5f);
			for (int i = 0; i < 5; i++) {
				if (age != Layouts.drumTick(impact, i))
					continue;
				boolean last = i == 4;
				Vec3 p = Layouts.drumPoint(target, seed, i, power);
				Vec3 hit = new Vec3(p.x, surfaceY(p.x, p.z), p.z);
				// The fifth hit is the finale, with a wider crater, double damage and extra sound.
				double r = (last ? 15 : 8) * power;
				job(new TerrainJobs.Ellipsoid(level, hit, r, r * 0.8, true));
				hurtSphere(hit, r * 2.4, last ? 240 : 120, 4, true);
				sound(hit, AstralSounds.ANIME_IMPACT, 32.0f, last ? 0.8f : 1.3f);
				sound(hit, SoundEvents.LIGHTNING_BOLT_THUNDER, 128.0f, last ? 0.6f : 1.0f);
				sound(hit, SoundEvents.LIGHTNING_BOLT_IMPACT, 128.0f, 0.7f);
				if (last)
					sound(hit, AstralSounds.HEAVY_BLAST, 32.0f, 0.7f);
				particles(ParticleTypes.EXPLOSION_EMITTER, hit, last ? 8 : 3, r * 0.5, 0);
			}
		}
	}

	public static class BlueGiant extends Strike {
		BlueGiant(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.BLUE_GIANT, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int impact = type.impactTick;
			double r = 32 * power;
			Vec3 heart = target.add(0, 46 * power, 0);
			if (age == 6)
				sound(heart, SoundEvents.BEACON_ACTIVATE, 128.0f, 0.5f);
			// attraction field pulls entities toward the heart
			if (age > 6 && age < impact - 16) {
				if (age % 20 == 0)
					sound(heart, SoundEvents.BEACON_AMBIENT, 128.0f, 0.6f + age / 150f);
				for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(r * 1.5),
						Entity::isAlive)) {
					if (immune(e))
						continue;
					Vec3 pull = heart.subtract(e.position());
					double dist = pull.length();
					// Closer than 1 block is skipped, so the division by dist never uses a
					// near-zero length.
					if (dist > r * 1.5 || dist < 1)
						continue;
					// Horizontal pull is normalised to 0.05 per tick, and a constant 0.03 lifts
					// entities toward the raised heart.
					e.push(pull.x / dist * 0.05, 0.03, pull.z / dist * 0.05);
					syncMotion(e);
				}
			}
			if (age == impact - 16)
				sound(heart, AstralSounds.REWIND, 32.0f, 1.6f);
			if (age == impact) {
				job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.62, true));
				job(new TerrainJobs.Surface(target, r * 2.2, 40));
				hurtSphere(target, r * 2.6, 300, 7, true);
				sound(target, AstralSounds.ANIME_IMPACT, 48.0f, 0.9f);
				sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128.0f, 0.5f);
				sound(target, AstralSounds.HEAVY_BLAST, 48.0f, 0.6f);
				particles(ParticleTypes.EXPLOSION_EMITTER, target, 18, r * 0.5, 0);
				Fallout.start(this, target);
			}
		}
	}

	public static class VoidHerald extends Strike {
		VoidHerald(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.VOID_HERALD, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int fire0 = type.impactTick;
			if (age == 0)
				sound(target, AstralSounds.COSMIC_DRONE, 32.0f, 0.8f);
			if (age == 250)
				sound(target, AstralSounds.BEHEMOTH_ROAR, 48.0f, 1.3f);
			if (age == fire0)
				sound(target, AstralSounds.BREATH_BEAM, 48.0f, 0.8f);
			for (int i = 0; i < 7; i++) {
				if (age != Layouts.voidTick(fire0, i))
					continue;
				Vec3 p = Layouts.voidPoint(target, dir, i, power);
				Vec3 hit = new Vec3(p.x, surfaceY(p.x, p.z), p.z);
				job(new TerrainJobs.Ellipsoid(level, hit, 10 * power, 7 * power, true));
				hurtSphere(hit, 18 * power, 120, 3, true);
				sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 128.0f, 0.7f);
				particles(ParticleTypes.EXPLOSION_EMITTER, hit, 3, 4 * power, 0);
			}
		}
	}

	public static class EmberThrone extends Strike {
		EmberThrone(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.EMBER_THRONE, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int hit = type.impactTick;
			Vec3 gate = target.add(0, 110 * power, 0);
			if (age == 0)
				sound(target, AstralSounds.COSMIC_DRONE, 32.0f, 0.6f);
			if (age == 270)
				sound(gate, AstralSounds.SONIC_PASS, 48.0f, 0.6f);
			if (age == hit) {
				job(new TerrainJobs.Ellipsoid(level, target, 24 * power, 16 * power, true));
				job(new TerrainJobs.Melt(target, 46 * power, 50));
				hurtSphere(target, 60 * power, 260, 6, true);
				sound(target, AstralSounds.ANIME_IMPACT, 48.0f, 0.7f);
				sound(target, AstralSounds.HEAVY_BLAST, 48.0f, 0.5f);
				sound(target, SoundEvents.ANVIL_LAND, 128.0f, 0.3f);
				particles(ParticleTypes.EXPLOSION_EMITTER, target, 16, 12 * power, 0);
			}
		}
	}

	public static class Abyss extends Strike {
		Abyss(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.ABYSS, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int hit = type.impactTick;
			if (age == 0)
				sound(target, AstralSounds.COSMIC_DRONE, 32.0f, 0.45f);
			if (age == 250)
				sound(target, AstralSounds.BEHEMOTH_ROAR, 48.0f, 0.5f);
			// after the impact, entities in range are drawn toward the center
			if (age > hit && age < hit + 40) {
				for (Entity e : level.getEntities((Entity) null,
						new AABB(target, target).inflate(60 * power, 30, 60 * power), Entity::isAlive)) {
					if (immune(e))
						continue;
					Vec3 in = target.subtract(e.position());
					double d = in.length();
					// The box is ±30 high, but d also counts height, so the reach is a sphere of
					// 60 * power.
					if (d < 1 || d > 60 * power)
						continue;
					e.push(in.x / d * 0.25, 0.02, in.z / d * 0.25);
					syncMotion(e);
				}
			}
			// The flood lands at hit + 30, while the pull is still drawing entities inward.
			if (age == hit + 30 && AstralConfig.INSTANCE.terrainDamage) {
				job(new TerrainJobs.Flood(level, target, 20 * power, 14 * power));
			}
			if (age == hit) {
				job(new TerrainJobs.Ellipsoid(level, target, 22 * power, 14 * power, false));
				hurtSphere(target, 50 * power, 220, 6, true);
				sound(target, AstralSounds.ANIME_IMPACT, 48.0f, 0.8f);
				sound(target, AstralSounds.HEAVY_BLAST, 48.0f, 0.5f);
				sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128.0f, 0.4f);
				particles(ParticleTypes.EXPLOSION_EMITTER, target, 16, 12 * power, 0);
			}
		}
	}

}
