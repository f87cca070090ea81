package com.obbevio.astral.strike;

import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.WarLayouts;
import com.obbevio.astral.WeaponType;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

/**
 * War strikes. Each is a single Strike that drives its whole sequence from its age clock, with the
 * positions and timings taken from {@link WarLayouts}.
 */
public final class WarStrikes {

	private WarStrikes() {
	}

	/** A group of walking titans, each ticked from its own layout. */
	public static class WarTitan extends Strike {
		private final WarLayouts.Titan[] titans;

		WarTitan(ServerLevel level, WeaponType type, Vec3 target, Vec3 dir, UUID caster, long seed,
				 double power) {
			super(level, type, target, dir, caster, seed, power);
			this.titans = WarLayouts.titans(type);
		}

		/** Snaps a point to the surface height at its x/z. */
		private Vec3 onGround(Vec3 p) {
			return new Vec3(p.x, surfaceY(p.x, p.z), p.z);
		}

		@Override
		public void tick() {
			int fin = type.impactTick;
			Vec3 dh = WarLayouts.flat(dir);
			// war horns at fixed phases of the battle
			if (age == 2 || age == 30 || age == 100 || age == fin + 20) {
				// The horn sits 60 blocks past the target along the flattened direction. Pitch is
				// 1.0 for the calls at ages 2 and 30 and 1.1 for those at 100 and fin + 20.
				sound(target.add(dh.scale(60)), AstralSounds.TITAN_HORN, 96.0f, age < 40 ? 1.0f : 1.1f);
			}
			// Horns sound once per strike. Every titan then runs its own schedule off the shared
			// age.
			for (WarLayouts.Titan t : titans) tickTitan(t, fin, dh);
		}

		private void tickTitan(WarLayouts.Titan t, int fin, Vec3 dh) {
			// the hull rides its ground point
			Vec3 body = onGround(WarLayouts.titanAt(target, dir, t, type, power, age));
			if (WarLayouts.drops(type)) {
				int land = WarLayouts.dropLand(t);
				// each walker lands at its own tick
				if (age == land - 64) sound(body, AstralSounds.COMET_PASS, 128.0f, 0.5f);
				// Screams fall on multiples of 8 strictly between the comet pass and touchdown, so
				// neither end gets one.
				if (age > land - 64 && age < land && age % 8 == 0) {
					sound(body, SoundEvents.BLAZE_SHOOT, 128.0f, 0.4f); // the fall screams
				}
				if (age == land - 12) {
					sound(body, SoundEvents.FIRECHARGE_USE, 128.0f, 0.5f);
				}
				if (age == land) {
					double r = 15 * power;
					// landing: crater, damage, sounds and dust
					job(new TerrainJobs.Ellipsoid(level, body, r, r * 0.60, true));
					hurtSphere(body, r * 2.8, 140f, 5.0, true);
					sound(body, SoundEvents.GENERIC_EXPLODE.value(), 160.0f, 0.45f);
					sound(body, AstralSounds.HEAVY_BLAST, 128.0f, 0.55f);
					sound(body, SoundEvents.ANVIL_LAND, 128.0f, 0.30f);
					particles(ParticleTypes.EXPLOSION_EMITTER, body, 8, r * 0.40, 0.0);
					particles(ParticleTypes.LAVA, body, 60, r * 0.50, 0.0);
					particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, body, 80, r * 0.60, 0.05);
				}
				if (age == land + 10) { // the canopy opens
					sound(body, SoundEvents.PISTON_EXTEND, 160.0f, 0.3f);
					sound(body, SoundEvents.IRON_DOOR_OPEN, 160.0f, 0.4f);
				}
				if (age == land + 10 + 10) {
					sound(body, SoundEvents.ANVIL_LAND, 128.0f, 0.4f);
				}
				if (age == land + 10 + 34) {
					sound(body, AstralSounds.TITAN_HORN, 128.0f, 1.0f);
				}
				// Until a dropping walker lands, it neither steps, fires nor takes part in the
				// finale. The landing beats above still play because they come before this return.
				if (age < land) return; // no work aloft
			}
			// sound source high on the hull
			Vec3 high = body.add(0, 68 * power * 0.75, 0);
			// footfalls: stamp, damage and dust at each step
			int k = WarLayouts.titanFootfall(t, type, age);
			// k > 0 marks a step landing this tick, and k is passed on to place that foot.
			if (k > 0) {
				Vec3 foot = onGround(WarLayouts.titanFoot(target, dir, t, type, age, k, power));
				// per-step dig: turns the marcher's footprint into a real depression.
				job(new TerrainJobs.Stamp(level, foot, dh.scale(-1), 0.6 * power, 3));
				hurtSphere(foot, 10 * power, 24f, 2.5, true);
				sound(foot, SoundEvents.GENERIC_EXPLODE.value(), 48.0f, 0.4f);
				sound(foot, SoundEvents.ANVIL_LAND, 48.0f, 0.3f);
				sound(foot, SoundEvents.IRON_GOLEM_STEP, 64.0f, 0.3f);
				particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, foot, 30, 5 * power, 0.03);
				particles(ParticleTypes.EXPLOSION, foot, 6, 4 * power, 0.0);
			}
			// deploy rattle
			if (age == 102 + t.lag) {
				// "high" is 51 blocks above the hull at power 1 (68 × 0.75 × power). The rattle is
				// offset by each titan's lag, so a group deploys staggered.
				sound(high, SoundEvents.PISTON_EXTEND, 128.0f, 0.3f);
				sound(high, SoundEvents.IRON_DOOR_CLOSE, 128.0f, 0.4f);
			}
			WarLayouts.Loadout kind = t.kind;
			int w = WarLayouts.titanWindow(t, age);

			// ----- guns and lasers fire only inside a weapon window ---------------------------------
			if (w >= 0) {
				// Streams fire every 4 ticks, and the open-fire sound plays once per volley rather
				// than once per stream.
				if (kind.streams > 0 && age % 4 == 0) {
					sound(high, SoundEvents.BLAZE_SHOOT, 96.0f, 1.6f); // chin battery open-fire
					for (int s = 0; s < kind.streams; s++) {
						Vec3 p = onGround(WarLayouts.titanGun(target, seed, t, type, s, age, power));
						hurtSphere(p, 4 * power, 12f, 0.6, true);
						particles(ParticleTypes.CRIT, p, 12, 2 * power, 0.3);
						particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, p, 2, 1.5 * power, 0.02);
						// Each stream digs every 16 ticks, staggered by index. At age 8 (age / 4 =
						// 2), only streams 2, 6, … dig.
						if ((age / 4 + s) % 4 == 0) { // the guns shave a shallow pockmark
							job(new TerrainJobs.Ellipsoid(level, p, 1.8 * power, 1.2 * power, false));
						}
					}
				}
				// laser: burns along the ground, pitting it every other pulse
				if (kind.laser && age % 3 == 0) {
					Vec3 p = onGround(WarLayouts.titanLaser(target, seed, t, w, age, power));
					hurtSphere(p, 5 * power, 30f, 0.5, true);
					particles(ParticleTypes.FLAME, p, 10, 1.5 * power, 0.05);
					// Multiples of 6 are also multiples of 3, so every second laser pulse also
					// pits and zaps.
					if (age % 6 == 0) {
						job(new TerrainJobs.Ellipsoid(level, p, 2.4 * power, 1.4 * power, true));
						sound(p, AstralSounds.RAY_ZAP, 96.0f, 0.6f);
					}
				}
			}

			// ----- main cannon: bursts of 3 per window ----------------------------------------------
			// (shot 0 hits hardest)
			for (int win = 0; win < t.windowCount(); win++) {
				if (kind.cannon) {
					for (int i = 0; i < 3; i++) {
						int fire = WarLayouts.titanShotTick(t, win, i);
						if (age == fire) {
							sound(high, AstralSounds.HEAVY_BLAST, 64.0f, 0.5f);
							sound(high, SoundEvents.GENERIC_EXPLODE.value(), 128.0f, 0.40f);
						}
						if (age == fire + 6) { // the shell lands 6 ticks after firing
							Vec3 hit = onGround(WarLayouts.titanShot(target, seed, t, win, i, power));
							double r = WarLayouts.titanShotSize(i, power);
							job(new TerrainJobs.Ellipsoid(level, hit, r, r * 0.7, true));
							// The first shot of each burst deals 160 damage and throws 8 emitters.
							// The other two deal 110 and throw 5.
							hurtSphere(hit, r * 2.4, i == 0 ? 160f : 110f, 4.5, true);
							sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 128.0f, 0.45f);
							particles(ParticleTypes.EXPLOSION_EMITTER, hit, i == 0 ? 8 : 5, r * 0.5, 0.0);
						}
					}
				}

				// ----- rocket salvos: each rocket lands 34 ticks after launch ----------------------
				for (int i = 0; i < kind.rockets; i++) {
					int up = WarLayouts.titanRocketTick(t, win, i);
					// The salvo sound plays once per window, at rocket 0's launch.
					if (age == up && i == 0) {
						sound(high, AstralSounds.ROCKET_SALVO, 128.0f, 1.0f);
					}
					if (age == up && i % 6 == 3) { // ragged reports across the swarm
						sound(high, SoundEvents.FIREWORK_ROCKET_LAUNCH, 96.0f, 0.6f);
					}
					if (age == up + 34) {
						rocketHit(onGround(WarLayouts.titanRocket(target, seed, t, win, i, power)), i);
					}
				}
			}

			// ----- siege titans add a final rocket barrage -----------------------------------------
			if (kind == WarLayouts.Loadout.SIEGE) {
				for (int i = 0; i < 10; i++) {
					// Final rocket ticks depend only on the weapon type, so every siege titan
					// launches on the same ticks. Only the landing points differ per titan.
					int up = WarLayouts.titanFinalRocketTick(type, i);
					if (age == up && i == 0) sound(high, AstralSounds.ROCKET_SALVO, 160.0f, 0.9f);
					// Of the ten, only rockets 3 and 9 give a launch report.
					if (age == up && i % 6 == 3) {
						sound(high, SoundEvents.FIREWORK_ROCKET_LAUNCH, 128.0f, 0.5f);
					}
					if (age == up + 34) {
						rocketHit(onGround(WarLayouts.titanFinalRocket(target, seed, t, i, power)), i);
					}
				}
			}
			if (age == fin - 18 && kind.laser) {
				sound(high, SoundEvents.BEACON_ACTIVATE, 160.0f, 0.5f); // the one eye opens
			}
			// Every titan runs its finale on the same tick, each at its own point.
			if (age == fin) {
				Vec3 hit = onGround(WarLayouts.titanFinal(target, dir, t, type, power));
				double r = WarLayouts.titanFinalSize(type, power);
				job(new TerrainJobs.Ellipsoid(level, hit, r, r * 0.8, true));
				hurtSphere(hit, r * 2.8, 320f, 6.0, true);
				sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 192.0f, 0.3f);
				sound(hit, AstralSounds.HEAVY_BLAST, 96.0f, 0.4f);
				if (kind.laser) sound(hit, SoundEvents.WARDEN_SONIC_BOOM, 160.0f, 0.4f);
				particles(ParticleTypes.EXPLOSION_EMITTER, hit, 14, r * 0.6, 0.0);
				particles(ParticleTypes.CLOUD, hit, 200, r * 1.2, 0.4);
			}

			// laser titans scorch the surface after the finale
			if (age == fin + 10) {
				if (kind.laser) {
					// The burn is centred on the target, not the titan, so each laser titan in a
					// group queues its own burn over the same area.
					job(new TerrainJobs.Surface(target, 34 * power, 30));
				}
			}
		}

		/** A single rocket impact; only every other one plays an explosion sound. */
		private void rocketHit(Vec3 hit, int i) {
			double r = 3.4 * power;
			job(new TerrainJobs.Ellipsoid(level, hit, r, r * 0.75, true));
			hurtSphere(hit, 9 * power, 50f, 2.5, true);
			// pitch varies across the swarm
			if (i % 2 == 0) {
				// Only even-numbered rockets sound. Across them, i % 5 still cycles 0, 2, 4, 1, 3,
				// giving pitches from 0.70 to 0.94.
				sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 96.0f, 0.7f + (i % 5) * 0.06f);
			}
			particles(ParticleTypes.EXPLOSION, hit, 4, 2.5 * power, 0.0);
		}
	}

	/**
	 * SUNKILLER: a long charge-up of sounds over the target, then a central impact, nine branch impacts
	 * around it, a surface burn and lingering heat damage.
	 */
	public static class Sunkiller extends Strike {
		Sunkiller(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.SUNKILLER, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int impact = type.impactTick;
			Vec3 sky = target.add(0, 60, 0); // sound source high above the target
			if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 128.0f, 0.4f); // the perpetual howl wakes
			if (age == 2) sound(sky, SoundEvents.END_PORTAL_SPAWN, 192.0f, 0.35f); // breaches
			// beam 1: open splits the air, sustain, then out
			if (age == 76) sound(sky, SoundEvents.BEACON_DEACTIVATE, 192.0f, 0.4f);
			// The beam opens at 72 and closes at 76, although the closing line comes first. The
			// two never share a tick, so their order here does not matter.
			if (age == 72) sound(sky, SoundEvents.BEACON_ACTIVATE, 160.0f, 0.4f);
			// Breaths fall on ages 80, 100, 120, 140 and 160.
			if (age > 72 && age < 178 && age % 20 == 0) {
				sound(sky, AstralSounds.BREATH_BEAM, 128.0f, 0.35f); // the column keeps breathing
				sound(sky, SoundEvents.FIRECHARGE_USE, 128.0f, 0.4f);
			}
			// anticipation: the charge-up pitch rises toward the drop
			if (age >= 160 && age < 212 && age % 8 == 0) {
				// Seven charge notes play at 160, 168, …, 208. Pitch rises from 0.30 to about 0.99
				// at 208 (0.3 + 48 / 70).
				sound(sky, SoundEvents.RESPAWN_ANCHOR_CHARGE, 160.0f, 0.3f + (age - 160) / 70.0f);
			}
			if (age == 212) { // the last beat of the charge
				sound(sky, SoundEvents.WARDEN_SONIC_BOOM, 192.0f, 0.25f);
				sound(sky, AstralSounds.BREATH_BEAM, 192.0f, 0.35f);
				sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 192.0f, 0.5f); // the sky tears
			}
			// impact: central crater and blast
			if (age == impact) {
				double r = 30 * power;
				job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.90, true));
				// Damage reaches 90 blocks at power 1, which is three times the 30-block crater
				// radius.
				hurtSphere(target, r * 3.0, 400f, 6.0, true);
				sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192.0f, 0.25f);
				sound(target, AstralSounds.HEAVY_BLAST, 96.0f, 0.4f);
				particles(ParticleTypes.EXPLOSION_EMITTER, target, 24, r * 0.6, 0.0);
			}
			// the nine branch impacts, each at its own tick
			for (int i = 0; i < 9; i++) {
				if (age == WarLayouts.sunBranchTick(impact, i)) {
					Vec3 xz = WarLayouts.sunBranch(target, seed, i, power);
					// Only x and z of the branch point are used, and the height is taken from the
					// surface.
					Vec3 hit = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
					double r = 20 * power;
					job(new TerrainJobs.Ellipsoid(level, hit, r, r * 0.80, true));
					hurtSphere(hit, r * 2.6, 260f, 5.0, true);
					sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 160.0f, 0.3f + i * 0.04f);
					particles(ParticleTypes.EXPLOSION_EMITTER, hit, 12, r * 0.5, 0.0);
				}
			}
			// surface burn, then lingering heat damage
			if (age == impact + 33) {
				job(new TerrainJobs.Surface(target, 130 * power, 80));
				sound(target, AstralSounds.HEAVY_BLAST, 160.0f, 0.3f); // the plain takes it
			}
			// Heat pulses on multiples of 5 strictly after impact and before impact + 50. When
			// impact is a multiple of 5 that gives nine pulses; for example, impact 220 gives 225
			// to 265.
			if (age > impact && age < impact + 50 && age % 5 == 0) {
				hurtSphere(target, 82 * power, 30f, 1.0, false);
				// Lava spreads over 37.2 × power, well inside the 82 × power damage sphere.
				particles(ParticleTypes.LAVA, target, 40, 62 * power * 0.6, 0.0);
			}
		}
	}
}
