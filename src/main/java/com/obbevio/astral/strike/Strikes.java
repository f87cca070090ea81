/*
 * Holds the strike catalogue: each nested subclass of Strike is one weapon whose tick() reads the
 * inherited age counter and, at chosen ages, plays sounds, spawns particles, damages or moves
 * entities and queues terrain work through job(). Most timings come from type.impactTick, fixed
 * ages or schedule helpers in Layouts, and most sizes are a base figure multiplied by the
 * inherited power. Random values that must repeat come from java.util.Random instances seeded from
 * the strike's seed, so for the same seed they give the same sequence on every tick. A few static
 * helpers are shared by several weapons: titanSounds plays a cue sheet for the two titan strikes,
 * scatterFire and fires turn a disc of random columns into one queued fire job, and clod packs a
 * column with a velocity that clods later unpacks into a thrown falling block. Extra terrain
 * effects beyond the main crater are mostly skipped when AstralConfig.INSTANCE.terrainDamage is
 * off.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.Spawns;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The weapons. Each {@link Strike} subclass is ONE weapon: it decides where the
 * blasts go (wired through {@link Layouts}), when their flash and sound land,
 * and which terrain change it queues as a {@link TerrainJobs} job.
 */
public final class Strikes {

   /**
    * The private constructor keeps the class from being instantiated from outside; it only groups
    * the nested strikes and the static helpers they share.
    */
   private Strikes() {
   }

   // ---------------------------------------------------------------- orbital lance

   /** A pillar of killing light from orbit. */
   public static class OrbitalLance extends Strike {
      /**
       * Column radius at power 1.0; tick() multiplies it by power, so power 1.5 gives a 21-block
       * column, and the impact damage sphere is four times that radius.
       */
      public static final double RADIUS = 14.0;
      /** <b>FX</b> - how long the pillar stands before it lifts. */
      public static final int BEAM_TICKS = 60;

      /**
       * Package-private like every constructor here, so strikes are built from inside
       * com.obbevio.astral.strike; the weapon type is fixed in each constructor and all other
       * arguments pass straight to Strike.
       */
      OrbitalLance(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.ORBITAL_LANCE, target, dir, caster, seed, power);
      }

      /**
       * Runs in three stages keyed on age: a charge-up before type.impactTick, a single impact
       * tick that queues the column and plays the blast, and a BEAM_TICKS window in which the
       * column kills everything inside it on every tick.
       */
      @Override
      public void tick() {
         double r = RADIUS * power;
         // Read from the weapon type on every tick, so the charge hum, the impact and the beam
         // window all shift together when the type's impactTick changes.
         int impact = type.impactTick;
         if (age == 0) {
            sound(target, SoundEvents.BEACON_ACTIVATE, 8f, 0.6f);
         }
         // The hum plays at ages 10, 30, 50 and so on while age is below impact; its pitch is 0.5
         // + age / impact, so with an impactTick of 100 the age-50 hum sounds at pitch 1.0 and the
         // last one approaches 1.5.
         if (age < impact && age % 20 == 10) {
            sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 8f, 0.5f + (float) age / impact);
         }
         if (age == impact) {
            // Only the target's x and z go to the Column job, with the power-scaled radius; the
            // strike itself supplies no height.
            job(new TerrainJobs.Column(level, target.x, target.z, r));
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 24f, 0.5f);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.5f);
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 24f, 0.6f);
            // Six emitter bursts spread over 0.6r, about 8.4 blocks at power 1.0.
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, r * 0.6, 0.0);
            // The blast sphere reaches four column radii, 56 blocks at power 1.0, so the area
            // around the pillar is hit once while only the column itself keeps killing.
            hurtSphere(target, r * 4.0, 30f, 2.4, true);
         }
         // while the beam stands, every living thing inside the column burns and dies;
         // other non-player entities in it are removed
         if (age >= impact && age < impact + BEAM_TICKS) {
            // Counting from impact, the rumble plays at offsets 0, 6, 12 and so on, so one sounds
            // on the impact tick as well.
            if ((age - impact) % 6 == 0) {
               sound(target, SoundEvents.GENERIC_EXPLODE.value(), 16f, 0.4f);
            }
            DamageSource src = source();
            // The box runs from 16 below the world's lowest build height to 128 above its highest,
            // so nothing standing, flying or buried inside the column escapes the query; the
            // square is trimmed to a circle below.
            AABB box = new AABB(target.x - r, level.getMinY() - 16, target.z - r,
                  target.x + r, level.getMaxY() + 128, target.z + r);
            // A null excluded entity means no entity is left out of the query, and the isAlive
            // filter drops already dead or removed entities.
            for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
               if (immune(e)) {
                  continue;
               }
               double dx = e.getX() - target.x, dz = e.getZ() - target.z;
               // Comparing squared horizontal distances avoids a square root; an entity exactly on
               // the rim (distance equal to r) is still inside.
               if (dx * dx + dz * dz > r * r) {
                  continue;
               }
               // Living entities are set alight and take 1000 damage on every tick of the beam
               // window, so one that survives a hit is hit again the next tick; non-living ones
               // such as dropped items are discarded outright.
               if (e instanceof LivingEntity living) {
                  living.igniteForSeconds(6f);
                  harm(living, src, 1000f);
               } else if (!(e instanceof Player)) {
                  e.discard();
               }
            }
         }
      }
   }

   // ---------------------------------------------------------------- rift barrage

   /** A rack of craters opened along a line. */
   public static class RiftBarrage extends Strike {
      RiftBarrage(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.RIFT_BARRAGE, target, dir, caster, seed, power);
      }

      /**
       * Handles 28 shots, each keyed by its index k: a launch sound at
       * Layouts.barrageLaunchTick(k) and an impact exactly 30 ticks later; several shots may fall
       * on the same tick.
       */
      @Override
      public void tick() {
         // The portal sound comes from portal index 3, the one used whatever the seed.
         if (age == 10) {
            sound(Layouts.barragePortal(target, dir, 3), SoundEvents.END_PORTAL_SPAWN, 12f, 1.3f);
         }
         // Rebuilt every tick from the same seed XOR a fixed constant, so the size draws start
         // from the same value sequence each tick; a shot that lands on the tick also takes a
         // float for its pitch from the same sequence.
         Random rnd = new Random(seed ^ 0x5DEECE66DL);
         for (int k = 0; k < 28; k++) {
            // At power 1.0 each crater radius falls between 4.5 and 6.7 blocks.
            double size = 4.5 + rnd.nextDouble() * 2.2;
            int launch = Layouts.barrageLaunchTick(k);
            if (age == launch) {
               // Which portal a shot leaves from comes from Layouts.barragePortalOf for this seed
               // and index, so both launch sounds of a shot share one position.
               Vec3 portal = Layouts.barragePortal(target, dir, Layouts.barragePortalOf(seed, k));
               sound(portal, SoundEvents.FIREWORK_ROCKET_LAUNCH, 10f, 0.5f);
               sound(portal, SoundEvents.BLAZE_SHOOT, 10f, 0.6f);
            }
            // Landing point x and z come from Layouts.barrageImpact; the height is taken from
            // surfaceY at that spot, so craters sit on the ground wherever it is.
            if (age == launch + 30) {
               Vec3 xz = Layouts.barrageImpact(target, seed, k, power);
               Vec3 hit = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
               double r = size * power;
               // The crater gets the same value for both radius arguments.
               job(new TerrainJobs.Ellipsoid(level, hit, r, r, true));
               // The damage sphere reaches 2.6 times the crater radius; a size-5.0 shot at power
               // 1.0 hurts out to 13 blocks.
               hurtSphere(hit, r * 2.6, 34f, 1.3, true);
               sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 12f, 0.7f + rnd.nextFloat() * 0.3f);
               particles(ParticleTypes.EXPLOSION_EMITTER, hit, 1, 0.0, 0.0);
               particles(ParticleTypes.LAVA, hit, 12, r * 0.5, 0.0);
            }
         }
      }
   }

   // ---------------------------------------------------------------- singularity

   /** A point mass. Holds, inhales, eats, collapses. */
   public static class Singularity extends Strike {
      /**
       * Radius of the final crater at power 1.0; power 0.5 gives 12 blocks.
       */
      public static final double COLLAPSE_RADIUS = 24.0;

      Singularity(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.SINGULARITY, target, dir, caster, seed, power);
      }

      /**
       * The well grows from type.impactTick, pulls entities and tears blocks loose until the fixed
       * collapse age of 200, then blows one crater; if impactTick were 200 or more, the pull stage
       * would never run.
       */
      @Override
      public void tick() {
         // The centre is taken from Layouts rather than the raw target, and every stage below uses
         // it.
         Vec3 c = Layouts.singularityCenter(target);
         int grow = type.impactTick;
         int collapse = 200;
         if (age == 0) {
            sound(c, SoundEvents.END_PORTAL_SPAWN, 12f, 0.5f);
         }
         // The window is half-open: age 200 itself belongs to the collapse and not to the pull.
         if (age >= grow && age < collapse) {
            if (age % 25 == 0) {
               sound(c, SoundEvents.RESPAWN_ANCHOR_CHARGE, 10f, 0.5f);
            }
            // while it grows it pulls entities in and tears blocks loose
            pull(c);
            // Only the block tearing obeys the terrain switch; the pull on entities always runs.
            if (AstralConfig.INSTANCE.terrainDamage) {
               // The tear reach starts at 7 blocks (the 7.0 is not scaled) and grows by 0.12 ×
               // power per tick, capped at 22 × power; at power 1.0 it reaches the cap 125 ticks
               // after grow.
               peel(c, Math.min(22.0 * power, 7.0 + (age - grow) * 0.12 * power));
            }
         }
         if (age == collapse) {
            // At power 1.0 the crater radius is 24 and the damage sphere 1.9 times that, 45.6
            // blocks.
            double r = COLLAPSE_RADIUS * power;
            job(new TerrainJobs.Ellipsoid(level, c, r, r, true));
            hurtSphere(c, r * 1.9, 60f, 2.6, true);
            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.4f);
            sound(c, SoundEvents.WARDEN_SONIC_BOOM, 24f, 0.5f);
            sound(c, SoundEvents.WITHER_SPAWN, 20f, 0.5f);
            particles(ParticleTypes.EXPLOSION_EMITTER, c, 8, r * 0.4, 0.0);
         }
      }

      /**
       * The gravitational well. Draws nearby entities toward the center; flying
       * players are left alone. Living entities at the core are hurt, falling
       * blocks and items there are removed.
       */
      private void pull(Vec3 c) {
         // Reach is 52 blocks at power 1.0; the query box is a cube of that half-size and the
         // exact distance test below trims it to a sphere.
         double reach = 52.0 * power;
         DamageSource src = source();
         for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(reach), Entity::isAlive)) {
            if (immune(e)) {
               continue;
            }
            // Players who are flying through their abilities are skipped entirely, neither pulled
            // nor hurt.
            if (e instanceof Player p && p.getAbilities().flying) {
               continue;
            }
            // Measured from the entity's mid-height, so a tall entity is pulled by its middle and
            // not its feet.
            Vec3 to = c.subtract(e.position().add(0, e.getBbHeight() * 0.5, 0));
            double d = to.length();
            if (d > reach) {
               continue;
            }
            // Inside 4.5 blocks of the centre, living entities take 7 damage on every tick of the
            // pull, and falling blocks and items are discarded, which also removes debris that
            // peel() sent toward the core.
            if (d < 4.5) {
               if (e instanceof LivingEntity living) {
                  harm(living, src, 7f);
               } else if (e instanceof FallingBlockEntity || e instanceof ItemEntity) {
                  e.discard();
               }
            }
            // Below half a block the pull direction would be unreliable, and dividing by d below
            // would blow up as d nears zero.
            if (d < 0.5) {
               continue; // at the center - no direction to pull in
            }
            // damp the current motion and add a pull that weakens with distance
            double strength = Math.min(0.5, 3.4 / (d + 2.0));
            // Strength is min(0.5, 3.4 / (d + 2)): 0.5 for anything within 4.8 blocks, about 0.155
            // at 20 blocks; to.scale(strength / d) makes a vector of exactly that length, added to
            // 90% of the previous motion.
            e.setDeltaMovement(e.getDeltaMovement().scale(0.9).add(to.scale(strength / d)));
            // Clearing the fall distance each tick keeps an entity dragged through the air from
            // taking fall damage for the height it built up.
            e.fallDistance = 0.0;
            syncMotion(e);
         }
      }

      /**
       * Accretion: tears random blocks within reach loose. A few become falling
       * debris drawn toward the center, the rest are removed.
       */
      private void peel(Vec3 c, double reach) {
         // Counts blocks thrown in this call, so the five-block limit resets on every tick.
         int debris = 0;
         BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
         // Ninety random points are tried per tick; points that fail a test are skipped rather
         // than retried.
         for (int i = 0; i < 90; i++) {
            // uniform random point inside the sphere of the given reach
            double a = level.getRandom().nextDouble() * Math.PI * 2.0;
            // A uniform y on [-1, 1] with a uniform angle gives directions spread evenly over the
            // sphere.
            double yy = level.getRandom().nextDouble() * 2.0 - 1.0;
            // The cube root of a uniform number spreads points evenly through the volume rather
            // than bunching them at the centre; a draw of 0.125 lands at half the reach.
            double rad = reach * Math.cbrt(level.getRandom().nextDouble());
            // h is the horizontal share of the unit direction, so (cos a · h, yy, sin a · h) has
            // length 1.
            double h = Math.sqrt(1.0 - yy * yy);
            pos.set(c.x + Math.cos(a) * h * rad, c.y + yy * rad, c.z + Math.sin(a) * h * rad);
            // Unloaded positions are skipped so the strike never touches chunks that are not
            // loaded, and positions outside the build height are skipped too.
            if (!level.isLoaded(pos) || pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) {
               continue;
            }
            BlockState state = level.getBlockState(pos);
            // Blocks that TerrainJobs.canBreak rejects are left in place.
            if (!TerrainJobs.canBreak(level, pos, state)) {
               continue;
            }
            // Only solid, fluid-free blocks without a block entity are thrown; liquids, non-solid
            // blocks, containers and every block past the fifth thrown one are removed instead.
            if (debris < 5 && state.isSolid() && state.getFluidState().isEmpty() && !state.hasBlockEntity()) {
               // at most five flying blocks per tick
               FallingBlockEntity fb = FallingBlockEntity.fall(level, pos.immutable(), state);
               // With dropItem off, a thrown block that lands or breaks leaves no item behind.
               fb.dropItem = false;
               // Without gravity the block keeps a straight line toward the centre until the pull
               // removes it at the core.
               fb.setNoGravity(true);
               // The direction runs from the block's centre to the well centre, scaled to a speed
               // of 0.6 per tick.
               Vec3 to = c.subtract(Vec3.atCenterOf(pos)).normalize().scale(0.6);
               fb.setDeltaMovement(to);
               debris++;
            } else {
               // Flags 18 combine 2 (send the change to clients) and 16 (skip shape updates to
               // neighbours), leaving out the neighbour block update of flag 1.
               level.setBlock(pos, TerrainJobs.AIR, 18);
            }
         }
      }
   }

   // ---------------------------------------------------------------- starfall

   /** An asteroid. */
   public static class Starfall extends Strike {
      /**
       * Horizontal crater radius at power 1.0; tick() multiplies it by power.
       */
      public static final double CRATER_RADIUS = 30.0;

      Starfall(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.STARFALL, target, dir, caster, seed, power);
      }

      /**
       * Plays an approach from age 80 (portal at the start point, a growl at 100, then whooshes
       * along the path every 8 ticks), lands at type.impactTick and scatters fires 30 ticks after
       * the impact.
       */
      @Override
      public void tick() {
         int impact = type.impactTick;
         double r = CRATER_RADIUS * power;
         if (age == 80) {
            sound(Layouts.starfallStart(target, dir), SoundEvents.END_PORTAL_SPAWN, 24f, 0.6f);
         }
         if (age == 100) {
            sound(target, SoundEvents.ENDER_DRAGON_GROWL, 24f, 0.5f);
         }
         if (age > 100 && age < impact && age % 8 == 0) {
            // The whoosh position comes from Layouts.starfallPos for the current age, so the sound
            // follows the falling body between start and target.
            sound(Layouts.starfallPos(target, dir, age), SoundEvents.FIRECHARGE_USE, 24f, 0.4f);
         }
         if (age == impact) {
            // The ellipsoid is centred 0.12r above the target with radius arguments r and 0.62r;
            // at power 1.0 that is 3.6 blocks up, 30 and 18.6.
            job(new TerrainJobs.Ellipsoid(level, target.add(0, r * 0.12, 0), r, r * 0.62, true));
            // The damage sphere is 2.4 crater radii, 72 blocks at power 1.0, with 80 damage.
            hurtSphere(target, r * 2.4, 80f, 3.0, true);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.35f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.4f);
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 32f, 0.5f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.5, 0.0);
            particles(ParticleTypes.LAVA, target, 80, r * 0.6, 0.0);
         }
         // scatter fires around the crater
         if (age == impact + 30 && AstralConfig.INSTANCE.terrainDamage) {
            // Runs 30 ticks after impact, and only when terrain damage is on.
            scatterFire(r);
         }
      }

      private void scatterFire(double r) {
         // Seeded with the strike seed, so the same seed always picks the same 70 fire columns.
         Random rnd = new Random(seed);
         List<int[]> cols = new ArrayList<>();
         for (int i = 0; i < 70; i++) {
            // Distance ranges from 0.3r to 1.5r, so fires land both inside the crater and well
            // past its rim; at power 1.0 that is 9 to 45 blocks.
            double a = rnd.nextDouble() * Math.PI * 2, d = r * (0.3 + rnd.nextDouble() * 1.2);
            // Math.floor turns each point into a block column and rounds negative coordinates
            // down, so -0.5 becomes -1.
            cols.add(new int[]{(int) Math.floor(target.x + Math.cos(a) * d),
                  (int) Math.floor(target.z + Math.sin(a) * d)});
         }
         fires(this, cols);
      }
   }

   // ---------------------------------------------------------------- void rail

   /** A very fast thing through a hole it just made. */
   public static class VoidRail extends Strike {
      /**
       * Radius of the bored shaft and, plus one block, of the damage test around the beam axis,
       * both at power 1.0.
       */
      public static final double RADIUS = 6.0;
      /** <b>FX</b> - how long the shaft stands. */
      public static final int BEAM_TICKS = 40;
      /**
       * The shaft and the damage sweep both start this many blocks along dir from the target.
       */
      public static final double MUZZLE = 9.0;

      VoidRail(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.VOID_RAIL, target, dir, caster, seed, power);
      }

      /**
       * Charges from age 5, fires at type.impactTick, then for BEAM_TICKS sweeps the beam on every
       * second tick with a front that moves 20 blocks per tick.
       */
      @Override
      public void tick() {
         int impact = type.impactTick;
         double r = RADIUS * power;
         if (age == 5) {
            sound(target, SoundEvents.END_PORTAL_SPAWN, 10f, 1.4f);
         }
         // Hum at ages 20, 30, 40 and so on below impact, with pitch 0.6 + age / impact.
         if (age >= 20 && age < impact && age % 10 == 0) {
            sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 10f, 0.6f + (float) age / impact);
         }
         if (age == impact) {
            // The tunnel is 300 blocks long, matching the longest reach of the damage sweep below.
            job(new TerrainJobs.Tunnel(target.add(dir.scale(MUZZLE)), dir, 300.0, r, 20));
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 24f, 0.7f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 24f, 1.2f);
            sound(target, SoundEvents.TRIDENT_THUNDER.value(), 24f, 0.6f);
         }
         // the bolt flies the shaft at ~20 blocks/tick for as long as it stands
         if (age >= impact && age < impact + BEAM_TICKS && (age - impact) % 2 == 0) {
            // The front starts 20 blocks out on the impact tick and grows 20 per tick: 60 two
            // ticks later, and the 300-block cap is reached 14 ticks after impact.
            double reached = Math.min(300.0, (age - impact + 1) * 20.0);
            DamageSource src = source();
            // sweep the reached part of the beam in 30-block segments
            Vec3 start = target.add(dir.scale(MUZZLE));
            // The reached part of the beam is split into 30-block pieces so each query box stays
            // close to the line; one box around a long diagonal would cover far more space.
            for (double s = 0; s < reached; s += 30.0) {
               Vec3 a = start.add(dir.scale(s)), b = start.add(dir.scale(Math.min(reached, s + 30.0)));
               for (Entity e : level.getEntities((Entity) null, new AABB(a, b).inflate(r + 2.0),
                     Entity::isAlive)) {
                  // Besides immune entities, the caster is always spared by the beam.
                  if (immune(e) || e.getUUID().equals(casterId)) {
                     continue;
                  }
                  // The offset runs from the muzzle to the entity's mid-height; its dot product
                  // with dir is the distance along the beam when dir has length 1.
                  Vec3 p = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(start);
                  double along = p.dot(dir);
                  // Entities behind the muzzle, past the current front or more than r + 1 from the
                  // axis are skipped; at power 1.0 that is 7 blocks.
                  if (along < 0 || along > reached
                        || p.subtract(dir.scale(along)).length() > r + 1.0) {
                     continue;
                  }
                  // Living entities take 40 damage on each sweep they are caught in; other
                  // non-living entities are discarded.
                  if (e instanceof LivingEntity living) {
                     harm(living, src, 40f);
                  } else if (!(e instanceof Player)) {
                     e.discard();
                  }
               }
            }
         }
      }
   }

   // ---------------------------------------------------------------- sunfire

   /** Everything alight, for long enough to mean it. */
   public static class Sunfire extends Strike {
      /**
       * Full burn radius at power 1.0; it is reached gradually after impact.
       */
      public static final double RADIUS = 45.0;

      Sunfire(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.SUNFIRE, target, dir, caster, seed, power);
      }

      /**
       * Queues one Surface job at impact, then for 100 ticks ignites and hurts living entities
       * inside a circle that widens to full size over 80 ticks.
       */
      @Override
      public void tick() {
         int impact = type.impactTick;
         double r = RADIUS * power;
         if (age == 0) {
            sound(target, SoundEvents.BEACON_ACTIVATE, 8f, 1.4f);
         }
         if (age == impact) {
            // The Surface job receives the full power-scaled radius at once, while the entity burn
            // below catches up over 80 ticks.
            job(new TerrainJobs.Surface(target, r, 80));
            sound(target, SoundEvents.BLAZE_SHOOT, 24f, 0.4f);
            sound(target, SoundEvents.FIRECHARGE_USE, 24f, 0.4f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 20f, 1.6f);
         }
         // The burn window lasts 100 ticks from impact, inclusive of the impact tick.
         if (age >= impact && age < impact + 100) {
            if (age % 10 == 0) {
               sound(target, SoundEvents.FIRE_AMBIENT, 20f, 0.5f);
            }
            if (age % 5 == 0) {
               // the burning radius grows outward from the point of origin
               double now = r * Math.min(1.0, (age - impact + 1) / 80.0);
               // The burn uses the level's plain fire damage source rather than source().
               DamageSource src = level.damageSources().inFire();
               // The box spans 40 below to 120 above the target; the horizontal circle test below
               // trims the square corners.
               AABB box = new AABB(target.x - now, target.y - 40, target.z - now,
                     target.x + now, target.y + 120, target.z + now);
               for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                  if (immune(e)) {
                     continue;
                  }
                  double dx = e.getX() - target.x, dz = e.getZ() - target.z;
                  // One test handles both the circle and the type: non-living entities are
                  // skipped, never discarded.
                  if (dx * dx + dz * dz > now * now || !(e instanceof LivingEntity living)) {
                     continue;
                  }
                  // Each pulse sets fire for 10 seconds and deals 5 damage; pulses come every 5
                  // ticks, so an entity inside for the whole window is hit 20 times.
                  living.igniteForSeconds(10f);
                  harm(living, src, 5f);
               }
            }
         }
      }
   }

   // ---------------------------------------------------------------- black moon

   /** The rod from god, and what it does next. */
   public static class BlackMoon extends Strike {
      /**
       * Horizontal crater radius at power 1.0.
       */
      public static final double CRATER_RADIUS = 58.0;
      /**
       * Radius of the bore driven down to the bottom of the world, at power 1.0.
       */
      public static final double BORE_RADIUS = 18.0;
      /** <b>FX</b> - how long the bore stands after impact. */
      public static final int BEAM_TICKS = 70;
      /**
       * Fixed age at which the body arrives; it does not move with type.impactTick.
       */
      public static final int ARRIVE = 110;

      BlackMoon(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.BLACK_MOON, target, dir, caster, seed, power);
      }

      /** The point it fires from: behind the target and high above it. */
      public static Vec3 station(Vec3 target, Vec3 dirH) {
         // With a horizontal unit dirH the station is 520 blocks back and 680 blocks up, so the
         // line from it to the target runs about 856 blocks.
         return target.add(dirH.scale(-520.0)).add(0, 680.0, 0);
      }

      /**
       * Charges from age 0, arrives at ARRIVE, hits at type.impactTick with a crater and a slanted
       * bore, then keeps killing inside the crater radius for BEAM_TICKS.
       */
      @Override
      public void tick() {
         int impact = type.impactTick;
         double r = CRATER_RADIUS * power;
         if (age == 0) {
            sound(target, SoundEvents.BEACON_ACTIVATE, 8f, 0.4f);
         }
         if (age == ARRIVE) {
            sound(target, SoundEvents.WITHER_SPAWN, 32f, 0.4f);
            sound(target, SoundEvents.END_PORTAL_SPAWN, 32f, 0.4f);
         }
         // Pitch rises from 0.4 toward 1.2 between ARRIVE and impact, sampled every 16 ticks.
         if (age > ARRIVE && age < impact && age % 16 == 0) {
            sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 24f,
                  0.4f + (float) (age - ARRIVE) / (impact - ARRIVE) * 0.8f);
         }
         if (age == impact) {
            // The crater is centred 0.1r above the target, with radius arguments r and 0.75r: 58
            // and 43.5 at power 1.0.
            job(new TerrainJobs.Ellipsoid(level, target.add(0, r * 0.1, 0), r, r * 0.75, true));
            // and the line it drilled continues on down through the bottom
            Vec3 aim = target.subtract(station(target, dir)).normalize();
            // Dividing the height above the world bottom by the downward part of aim gives the
            // slant length to reach it; the 0.2 floor caps a shallow line at five times the
            // height. With a level aim.y of about -0.794, a target at y 64 and a bottom at -64
            // give 128 / 0.794 + 40, about 201 blocks.
            double depth = (target.y - level.getMinY()) / Math.max(0.2, -aim.y) + 40.0;
            // The bore starts 20 blocks back up the line so it opens above the crater, and its
            // length grows by the same 20 to still reach the bottom.
            job(new TerrainJobs.Tunnel(target.subtract(aim.scale(20.0)), aim, depth + 20.0,
                  BORE_RADIUS * power, 16, true));
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.3f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 40f, 0.3f);
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 40f, 0.4f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 20, r * 0.5, 0.0);
            // The impact sphere reaches 2.6 crater radii, about 151 blocks at power 1.0, with 250
            // damage and the largest knock in this weapon.
            hurtSphere(target, r * 2.6, 250f, 4.5, true);
         }
         // while the bore stands, everything within the crater radius keeps taking damage
         if (age >= impact && age < impact + BEAM_TICKS) {
            if ((age - impact) % 6 == 0) {
               sound(target, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.35f);
            }
            if ((age - impact) % 4 == 0) {
               // A pulse every 4 ticks for 70 ticks means 18 hits of 1000 damage with zero knock
               // inside the crater radius.
               hurtSphere(target, r, 1000f, 0.0, false);
            }
         }
      }
   }

   // ---------------------------------------------------------------- titan hammer

   /** A hammer blow from above that throws up clods of earth. */
   public static class TitanHammer extends Strike {
      /**
       * Crater radius at power 1.0.
       */
      public static final double RADIUS = 26.0;

      TitanHammer(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.TITAN_HAMMER, target, dir, caster, seed, power);
      }

      /**
       * Shares the titan cue sheet with TitanBlade, then does all of its own work on the single
       * impact tick.
       */
      @Override
      public void tick() {
         // Called on every tick before the impact check; titanSounds picks its own moments from
         // the age.
         titanSounds(this);
         int impact = type.impactTick;
         double r = RADIUS * power;
         if (age == impact) {
            // Radius arguments r and 0.6r: 26 and 15.6 at power 1.0.
            job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.6, true));
            sound(target, SoundEvents.ANVIL_LAND, 32f, 0.4f);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.4f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.5f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 12, r * 0.5, 0.0);
            // The damage sphere is three crater radii, 78 blocks at power 1.0, with 130 damage.
            hurtSphere(target, r * 3.0, 130f, 4.5, true);
            if (AstralConfig.INSTANCE.terrainDamage) {
               debris(r);
            }
         }
      }

      private void debris(double r) {
         // Seeded from the strike seed, so the same seed always throws the same 28 clods.
         Random rnd = new Random(seed);
         List<int[]> cols = new ArrayList<>();
         for (int i = 0; i < 28; i++) {
            // Clods come from just outside the rim, between 1.05r and 1.55r: 27.3 to 40.3 blocks
            // at power 1.0.
            double a = rnd.nextDouble() * Math.PI * 2, d = r * (1.05 + rnd.nextDouble() * 0.5);
            // Each clod flies outward at 0.5 per tick horizontally and 1.0 to 1.6 upward, stored
            // in thousandths by clod().
            cols.add(clod(target.x + Math.cos(a) * d, target.z + Math.sin(a) * d,
                  Math.cos(a) * 0.5, 1.0 + rnd.nextDouble() * 0.6, Math.sin(a) * 0.5));
         }
         // MOTION_BLOCKING is the heightmap this weapon passes for finding each clod's ground.
         clods(this, cols, Heightmap.Types.MOTION_BLOCKING);
      }
   }

/**
 * The weapon roster: concrete strike kinds and the shared helpers they use.
 */

    /**
     * Titan's Blade — a rift opens above and a blade comes down, cleaving the land along its path
     * and hurting everything along the blade's body.
     */
    public static class TitanBlade extends Strike {
        /**
         * Full blade width at power 1.0; the damage test uses half of it plus 1.5 blocks.
         */
        public static final double WIDTH = 6;
        /**
         * Cut depth passed to the Cleave job; it is not multiplied by power.
         */
        public static final double DEPTH = 70;

        TitanBlade(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.TITAN_BLADE, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The cue sheet runs every tick; the return right after makes every other effect
            // happen on the impact tick alone.
            titanSounds(this);
            if (age != type.impactTick) return;
            // The blade spans twice this, 92 blocks at power 1.0, centred on the target.
            double halfLen = 46.0 * power;
            job(new TerrainJobs.Cleave(level, target, dir, halfLen, WIDTH * power, DEPTH));
            sound(target, SoundEvents.ANVIL_LAND, 32f, 1.4f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 1.3f);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.6f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, 4, 0);
            // A blast sphere of 34 × power at the centre comes on top of the line damage below.
            hurtSphere(target, 34 * power, 70f, 2.5, true);
            // Hurt everything along the blade body.
            DamageSource src = source();
            // The blade's two ends, halfLen back and forward along dir from the target.
            Vec3 a = target.subtract(dir.scale(halfLen)), b = target.add(dir.scale(halfLen));
            // The query box surrounds the whole blade, widened by the half-width plus two sideways
            // and 120 blocks up and down; the exact test below trims it.
            for (Entity e : level.getEntities((Entity) null,
                    new net.minecraft.world.phys.AABB(a, b).inflate(WIDTH * power + 2, 120, WIDTH * power + 2),
                    Entity::isAlive)) {
                if (immune(e)) continue;
                // Offsets are horizontal only; the vertical extent is left to the query box.
                double lx = e.getX() - target.x, lz = e.getZ() - target.z;
                // The first term is the distance along the blade and the second, using (-dir.z,
                // dir.x), the distance across it; at power 1.0 an entity within 46 along and 4.5
                // across takes the hit.
                if (Math.abs(lx * dir.x + lz * dir.z) <= halfLen
                        && Math.abs(-lx * dir.z + lz * dir.x) <= WIDTH * power * 0.5 + 1.5
                        && e instanceof LivingEntity le) {
                    // 400 damage, applied only on the one impact tick.
                    harm(le, src, 400f);
                }
            }
        }
    }

    /** The titan blade's choreography — purely cosmetic, read straight off the clock. */
    static void titanSounds(Strike s) {
        // The rift hangs 80 blocks along dir from the target and 42 up; every cue except the
        // contact plays there.
        Vec3 rift = s.target.add(s.dir.scale(80)).add(0, 42.0, 0);
        // The whole cue sheet is read from the strike's age, so it needs no state of its own and
        // works for any Strike passed in.
        int a = s.age;
        if (a == 2) {
            s.sound(rift, SoundEvents.END_PORTAL_SPAWN, 32f, 0.45f);
            s.sound(rift, SoundEvents.WITHER_SPAWN, 24f, 0.4f);
        }
        // Swell at ages 5, 15 and 25.
        if (a < 30 && a % 10 == 5) s.sound(rift, SoundEvents.BEACON_AMBIENT, 24f, 0.5f);   // swell
        if (a == 34) s.sound(rift, SoundEvents.RAVAGER_ROAR, 32f, 0.4f);                    // the rip
        if (a == 40) s.sound(rift, SoundEvents.WARDEN_ROAR, 32f, 0.5f);
        // Between 31 and 71 the tears sound at ages 40, 50, 60 and 70.
        if (a > 30 && a < 72 && a % 10 == 0) {                                              // tears widen
            s.sound(rift, SoundEvents.WARDEN_STEP, 32f, 0.4f);
            s.sound(rift, SoundEvents.GENERIC_EXPLODE.value(), 10f, 0.3f);
        }
        // Descent hum at 72, 84, 96 and 108; pitch is 0.4 + (a - 72) / 60, so it climbs from 0.4
        // to 1.0.
        if (a >= 72 && a < 110 && a % 12 == 0)                                              // descent hum
            s.sound(rift, SoundEvents.RESPAWN_ANCHOR_CHARGE, 24f, 0.4f + (a - 72) / 60f);
        if (a == 76) s.sound(rift, SoundEvents.ENDER_DRAGON_GROWL, 32f, 0.45f);
        if (a == 108) s.sound(rift, SoundEvents.WARDEN_HEARTBEAT, 32f, 0.5f);
        // Contact plays at the target at the fixed age 116, whatever the caller's impactTick is.
        if (a == 116) {                                                                     // contact
            s.sound(s.target, SoundEvents.ENDER_DRAGON_FLAP, 32f, 0.4f);
            s.sound(s.target, SoundEvents.WARDEN_SONIC_BOOM, 16f, 1.5f);
        }
        if (a == 176) s.sound(rift, SoundEvents.RAVAGER_ROAR, 24f, 0.55f);
        if (a == 210) s.sound(rift, SoundEvents.BEACON_DEACTIVATE, 24f, 0.5f);
    }

    /**
     * Hellgate — 44 hellbombs launch from a portal and rain down around the target, then a large
     * fiery crater opens and the nether spreads out beneath it.
     */
    public static class Hellgate extends Strike {
        Hellgate(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.HELLGATE, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // Computed every tick from the target; all launch sounds come from this point.
            Vec3 portal = Layouts.hellPortal(target);
            if (age == 5)  sound(portal, SoundEvents.END_PORTAL_SPAWN, 24f, 0.4f);
            if (age == 30) sound(portal, SoundEvents.WITHER_SPAWN, 24f, 0.5f);
            // Fire ambience plays every 12 ticks from age 48 up to 252.
            if (age > 40 && age < 262 && age % 12 == 0)
                sound(target, SoundEvents.FIRE_AMBIENT, 24f, 0.4f);

            // Each of the 44 bombs launches at Layouts.hellLaunchTick(k) and lands 26 ticks later;
            // launches and landings of different bombs may share a tick.
            for (int k = 0; k < 44; k++) {
                int launch = Layouts.hellLaunchTick(k);
                if (age == launch) sound(portal, SoundEvents.BLAZE_SHOOT, 24f, 0.5f);
                if (age == launch + 26) {
                    // Landing x and z come from Layouts.hellImpact and the height from surfaceY.
                    Vec3 xz = Layouts.hellImpact(target, seed, k, power);
                    Vec3 hit = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                    // Crater size per bomb comes from Layouts.hellSize for this seed and index,
                    // times power.
                    double r = Layouts.hellSize(seed, k) * power;
                    // Crater, with damage and burning out to three times its radius.
                    job(new TerrainJobs.Ellipsoid(level, hit, r, r, true));
                    // Damage and burning both reach three crater radii.
                    hurtSphere(hit, r * 3, 32f, 1.2, true);
                    burn(hit, r * 3);
                    sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 12f, 0.6f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, hit, 1, 0, 0);
                    particles(ParticleTypes.LAVA, hit, 14, r * 0.5, 0);
                }
            }
            // The main crater opens at the fixed age 262, not at type.impactTick; after it the ash
            // window runs and 20 ticks later, at age 282, scattered fires are set when terrain
            // damage is on.
            if (age == 262) {
                // Radius arguments 16 and 12 at power 1.0; damage and burning reach four radii, 64
                // blocks.
                double r = 16.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.75, true));
                hurtSphere(target, r * 4, 110f, 3.2, true);
                burn(target, r * 4);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.35f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.6, 0);
                // The nether itself, spreading out under the crater.
                double nether = 120.0 * power;
                // A TerrainJobs.Blast carries a MatterStrikes.Nether built from the target height
                // and this 120 × power radius, which it also gets as its own radius argument.
                job(new TerrainJobs.Blast(target, 0, 0, 0, 120,
                        new MatterStrikes.Nether(target.y, nether), 0, nether));
            }
            // Counts ticks since the crater; ash and spores fall every 5 ticks for the 179 ticks
            // that follow it.
            int since = age - 262;
            if (since > 0 && since < 180) {
                if (since % 5 == 0) {
                    double nether = 120.0 * power;
                    // Both clouds spread over a large share of the nether radius, 72 and 60 blocks
                    // at power 1.0.
                    particles(ParticleTypes.ASH, target.add(0, 20, 0), 50, nether * 0.6, 0.02);
                    particles(ParticleTypes.CRIMSON_SPORE, target.add(0, 10, 0), 30, nether * 0.5, 0.02);
                }
            }
            // Scattered fires over the struck area.
            if (age == 282 && AstralConfig.INSTANCE.terrainDamage) scatterFire();
        }

        /** Sets living targets alight around a point — used by both the impacts and the crater. */
        private void burn(Vec3 c, double radius) {
            // The query box is an axis-aligned cube with no distance test, so entities in its
            // corners, up to √3 times the radius away, are set alight too.
            for (Entity e : level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(c, c).inflate(radius),
                    Entity::isAlive)) {
                // Only non-immune living entities burn; nothing is damaged here.
                if (immune(e) || !(e instanceof LivingEntity le)) continue;
                le.igniteForSeconds(8f);
            }
        }

        /** Scatter burning columns over a disc around the target, at ground level. */
        private void scatterFire() {
            // Seeded with the strike seed, so the same 90 columns burn every time for the same
            // seed.
            java.util.Random rnd = new java.util.Random(seed);
            java.util.List<int[]> cols = new java.util.ArrayList<>();
            for (int i = 0; i < 90; i++) {
                double a = rnd.nextDouble() * Math.PI * 2;
                // Taking the square root of the uniform draw spreads points evenly over the disc's
                // area; a draw of 0.25 lands halfway out, 25 blocks at power 1.0.
                double d = Math.sqrt(rnd.nextDouble()) * 50.0 * power;
                cols.add(new int[]{(int) Math.floor(target.x + Math.cos(a) * d),
                        (int) Math.floor(target.z + Math.sin(a) * d)});
            }
            // The columns are handed to the shared helper, which queues them as one job.
            Strikes.fires(this, cols);
        }
    }

    /**
     * Nova Orb — an orb descends toward the target, zapping living things within its reach, then
     * collapses into a spherical crater with a heavy shockwave.
     */
    public static class NovaOrb extends Strike {
        /**
         * Crater radius at power 1.0.
         */
        public static final double RADIUS = 20;

        NovaOrb(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.NOVA_ORB, target, dir, caster, seed, power);
        }

        /**
         * Reach of the orb's zaps at power 1.0, measured from the orb's current position.
         */
        public static final double ZAP_RANGE = 28;

        @Override
        public void tick() {
            int impact = type.impactTick;
            // The orb's position comes from Layouts for the current age, so it moves along its
            // descent and the zaps follow it.
            Vec3 orb = Layouts.orbPos(target, dir, age);
            if (age == 20) {
                sound(orb, SoundEvents.BEACON_ACTIVATE, 16f, 1.6f);
            } else if (age > 20 && age < impact) {
                // While the orb descends, its hum repeats every 10 ticks.
                if (age % 10 == 0) {
                    sound(orb, SoundEvents.BEACON_AMBIENT, 16f, 1.8f);
                }
                // Electrocute whatever stands within reach of the orb, every four ticks.
                if (age > 40 && age % 4 == 0) {
                    // Zaps start after age 40 and repeat every 4 ticks until impact; reach is 28
                    // blocks at power 1.0.
                    double reach = ZAP_RANGE * power;
                    DamageSource src = source();
                    // Records whether this pulse hit anything, so the zap sound plays at most once
                    // per pulse and only when something was hurt.
                    boolean any = false;
                    for (Entity e : level.getEntities((Entity) null,
                            new net.minecraft.world.phys.AABB(orb, orb).inflate(reach), Entity::isAlive)) {
                        // Immune entities, the caster and every non-living entity are skipped.
                        if (immune(e) || e.getUUID().equals(casterId) || !(e instanceof LivingEntity le)) continue;
                        // A true 3D distance from the entity's mid-height to the orb, so the zap
                        // reach is a sphere around the moving orb.
                        if (e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(orb) > reach) continue;
                        harm(le, src, 12f);
                        any = true;
                    }
                    if (any) {
                        sound(orb, SoundEvents.LIGHTNING_BOLT_IMPACT, 10f, 1.6f);
                    }
                }
            }
            if (age == impact) {
                double r = RADIUS * power;
                // Spherical crater.
                job(new TerrainJobs.Ellipsoid(level, target, r, r, true));
                // The blast sphere is 2.8 crater radii, 56 blocks at power 1.0, with 150 damage.
                hurtSphere(target, r * 2.8, 150f, 3.2, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 32f, 0.8f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 1.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 12, r * 0.5, 0);
                // Fallout begins on the same tick as the crater.
                Fallout.start(this, target);
            }
        }
    }

    /**
     * Tempest — a storm over the target: 36 bolts strike around it, each blasting a small crater
     * and setting nearby living things alight.
     */
    public static class Tempest extends Strike {
        Tempest(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.TEMPEST, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The cloud point 72 blocks above the target carries only the two opening
            // thunderclaps.
            Vec3 cloud = target.add(0, 72.0, 0);
            if (age == 4 || age == 30) sound(cloud, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.4f);
            for (int k = 0; k < 36; k++) {
                // Each of the 36 bolts acts only on its own tick from Layouts.tempestTick; the
                // rest of the loop body is skipped otherwise.
                if (age != Layouts.tempestTick(k)) continue;
                // A separate Random per bolt, seeded with seed + k × 7717, fixes each bolt's
                // crater size and pitches whatever other bolts share its tick.
                java.util.Random rnd = new java.util.Random(seed + (long) k * 7717);
                Vec3 xz = Layouts.tempestImpact(target, seed, k, power);
                Vec3 hit = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                // Crater radius between 2.4 and 4.0 blocks at power 1.0.
                double r = (2.4 + rnd.nextDouble() * 1.6) * power;
                job(new TerrainJobs.Ellipsoid(level, hit, r, r, true));
                // The damage sphere, 12 × power, does not depend on the crater size drawn above.
                hurtSphere(hit, 12 * power, 45f, 1.2, true);
                // The ignite box is a cube of half-size 6 × power with no distance test; living
                // entities in it burn for 5 seconds.
                for (Entity e : level.getEntities((Entity) null,
                        new net.minecraft.world.phys.AABB(hit, hit).inflate(6 * power), Entity::isAlive)) {
                    if (!immune(e) && e instanceof LivingEntity le) le.igniteForSeconds(5f);
                }
                sound(hit, SoundEvents.LIGHTNING_BOLT_THUNDER, 24f, 0.8f + rnd.nextFloat() * 0.5f);
                sound(hit, SoundEvents.LIGHTNING_BOLT_IMPACT, 16f, 0.8f + rnd.nextFloat() * 0.4f);
                particles(ParticleTypes.ELECTRIC_SPARK, hit, 40, r, 0.3);
                particles(ParticleTypes.EXPLOSION, hit, 3, r * 0.4, 0);
            }
        }
    }

    /**
     * Glacier — a chime-heralded impact that digs a small crater, spreads frost, and freezes every
     * living thing as the cold creeps outward from the target.
     */
    public static class Glacier extends Strike {
        /**
         * Full frost radius at power 1.0.
         */
        public static final double RADIUS = 42;

        Glacier(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.GLACIER, target, dir, caster, seed, power);
        }

        /**
         * Chimes during the approach, hits at type.impactTick with a small crater and a frost job,
         * then for 100 ticks freezes and hurts living entities inside a ring that widens over 60
         * ticks and then holds.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            double r = RADIUS * power;

            // Approach chimes play at ages 6, 18, 30, 42 and 54 with pitch 0.5 + age / 120, rising
            // from 0.55 to 0.95.
            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 8f, 1.8f);

            // rising chimes during the approach
            if (age < 60 && age % 12 == 6)
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 16f, 0.5f + age / 120f);
            if (age == 60) sound(target, AstralSounds.GLACIER_INCOMING, 28f, 1f);

            if (age == impact) {
                // The crater is small and fixed in proportion, radius arguments 7 and 5 at power
                // 1.0, while the Frost job gets the full radius.
                job(new TerrainJobs.Ellipsoid(level, target, 7 * power, 5 * power, false));
                job(new TerrainJobs.Frost(target, r, 60));
                // The impact damage reaches only 0.6 of the frost radius, about 25 blocks at power
                // 1.0.
                hurtSphere(target, r * 0.6, 60f, 2.5, true);
                sound(target, AstralSounds.GLACIER_IMPACT, 40f, 1f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.5f);
                particles(ParticleTypes.SNOWFLAKE, target, 300, r * 0.35, 0.25);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 4, 4, 0);
            }

            // The window covers 100 ticks, every fifth one; the ring grows for the first 60 and
            // holds its full size for the last 40.
            if (age >= impact && age < impact + 60 + 40 && age % 5 == 0) {
                // the freezing ring grows to its full radius over 60 ticks
                double now = r * Math.min(1, (age - impact + 1) / 60.0);
                // At impact the ring is r / 60 wide, 0.7 blocks at power 1.0; 29 ticks later it is
                // 21 blocks and it reaches 42 after 59.
                DamageSource src = level.damageSources().freeze();
                // The box spans 30 below to 60 above the target; the circle test below trims the
                // corners.
                net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                        target.x - now, target.y - 30, target.z - now,
                        target.x + now, target.y + 60, target.z + now);
                for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                    if (immune(e) || !(e instanceof LivingEntity le)) continue;
                    double dx = e.getX() - target.x, dz = e.getZ() - target.z;
                    if (dx * dx + dz * dz > now * now) continue;
                    // The frozen ticks are set 260 above the amount needed to freeze, so the
                    // entity counts as fully frozen; each pulse overwrites the value instead of
                    // adding to it.
                    le.setTicksFrozen(le.getTicksRequiredToFreeze() + 260);
                    harm(le, src, 4f);
                }
                // One crackle per pulse with a random pitch between 0.8 and 1.3.
                sound(target, AstralSounds.GLACIER_CRACKLE, 20f, 0.8f + level.getRandom().nextFloat() * 0.5f);
            }
        }
    }

    /**
     * Kinetic Rods — nine rods fall one after another around the target, each punching a column
     * down through the ground.
     */
    public static class KineticRods extends Strike {
        /**
         * Radius of each rod's column at power 1.0.
         */
        public static final double RADIUS = 3.2;
        KineticRods(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.KINETIC_RODS, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // A charge hum also plays at ages 10, 30, 50 and so on before impact, its pitch 0.5 +
            // age / impactTick.
            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 8f, 0.8f);
            // charge-up hum, rising in pitch until impact
            if (age < type.impactTick && age % 20 == 10)
                sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 8f, 0.5f + (float) age / type.impactTick);
            // Nine rods, each acting only on its own tick from Layouts.rodTick.
            for (int i = 0; i < 9; i++) {
                if (age != Layouts.rodTick(i)) continue;
                Vec3 p = Layouts.rodPos(target, i, power);
                // The surface point is used for damage, sound and particles; the Column job below
                // only receives x and z.
                Vec3 hit = new Vec3(p.x, surfaceY(p.x, p.z), p.z);
                // punch a column down where the rod lands
                job(new TerrainJobs.Column(level, p.x, p.z, RADIUS * power));
                // Each rod's damage sphere, 16 × power, is much wider than its 3.2-block column.
                hurtSphere(hit, 16 * power, 90f, 2.4, true);
                sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.9f);
                sound(hit, SoundEvents.ANVIL_LAND, 24f, 0.5f);
                // The first rod alone adds a sonic boom.
                if (i == 0) sound(hit, SoundEvents.WARDEN_SONIC_BOOM, 32f, 1.3f);
                particles(ParticleTypes.EXPLOSION_EMITTER, hit, 2, 2, 0);
            }
        }
    }

    /**
     * Supernova — a long, rising charge, then one enormous blast: a wide, flattened crater, a huge
     * damage sphere, aftershocks and scattered fires.
     */
    public static class Supernova extends Strike {
        /**
         * Crater radius at power 1.0.
         */
        public static final double RADIUS = 80;
        Supernova(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.SUPERNOVA, target, dir, caster, seed, power);
        }

        /**
         * Charges quietly, swells over the last 70 ticks, hits at type.impactTick, rumbles for 50
         * ticks and scatters fires 45 ticks after impact.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            double r = RADIUS * power;

            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 8f, 0.5f);
            // the last 70 ticks: the hum grows louder and higher as impact nears
            if (age > impact - 70 && age < impact && age % 8 == 0) {
                float near = (age - (impact - 70)) / 70f;   // 0 → 1 as it closes
                // Both volume and pitch grow with near: 70 ticks out the hum is at volume 12 and
                // pitch 0.4 (0.5 for the beacon); just before impact it reaches almost 42 and 1.4.
                sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 12 + 30 * near, 0.4f + near);
                sound(target, SoundEvents.BEACON_AMBIENT, 12 + 30 * near, 0.5f + near);
            }
            if (age == impact) {
                // a wide, flattened crater centred just above the target
                job(new TerrainJobs.Ellipsoid(level, target.add(0, r * 0.05, 0), r, r * 0.38, true));
                // The sphere reaches 1.8 crater radii, 144 blocks at power 1.0, with 300 damage;
                // the crater itself uses radius arguments r and 0.38r, centred 0.05r above the
                // target.
                hurtSphere(target, r * 1.8, 300f, 5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.3f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 48f, 0.3f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 48f, 0.4f);
                sound(target, SoundEvents.WITHER_DEATH, 40f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 30, r * 0.5, 0);
                particles(ParticleTypes.LAVA, target, 160, r * 0.6, 0);
                Fallout.start(this, target);
            }
            // Aftershocks play on multiples of 7 between impact and impact + 50; at impact + 45
            // the fires go out to 1.3r, 104 blocks at power 1.0, with 170 columns, when terrain
            // damage is on.
            if (age > impact && age < impact + 50 && age % 7 == 0)
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.35f);   // aftershocks
            // fires scattered out past the crater's edge
            if (age == impact + 45 && AstralConfig.INSTANCE.terrainDamage) scatterFire(this, r * 1.3, 170);
        }
    }

    /** Burning columns scattered over a disc around the strike's target. */
    static void scatterFire(Strike s, double radius, int count) {
        // Seeded with the strike's seed, so any strike using this helper gets the same columns for
        // the same seed, radius and count.
        java.util.Random rnd = new java.util.Random(s.seed);
        java.util.List<int[]> cols = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            double a = rnd.nextDouble() * Math.PI * 2;
            // The square root spreads the columns evenly over the disc's area rather than bunching
            // them near the centre.
            double d = Math.sqrt(rnd.nextDouble()) * radius;
            cols.add(new int[]{(int) Math.floor(s.target.x + Math.cos(a) * d),
                    (int) Math.floor(s.target.z + Math.sin(a) * d)});
        }
        // The whole set goes out as one job from fires().
        fires(s, cols);
    }

    /**
     * Sets fire on the ground of each column where there is air, queued as one job.
     */
    static void fires(Strike s, java.util.List<int[]> cols) {
        // The strike's target height is captured once and passed to Ground.near for every column,
        // so each column's ground is looked up near the strike height.
        double refY = s.target.y;
        // The lambda runs later, when the TerrainJobs.Each job gets to each column, and reads that
        // column's x and z from the first two entries.
        s.job(new TerrainJobs.Each(cols, (l, c) -> {
            BlockPos at = new BlockPos(c[0],
                    Ground.near(l, c[0], c[1], refY, Heightmap.Types.MOTION_BLOCKING), c[1]);
            // Columns whose found height is above the world's top are skipped, as are those where
            // the block is not air, so nothing is overwritten.
            if (at.getY() > l.getMaxY() || !l.getBlockState(at).isAir()) return;
            // BaseFireBlock.getState picks the fire block that fits the spot, and flag 3 both
            // updates neighbours and sends the change to clients.
            l.setBlock(at, BaseFireBlock.getState(l, at), 3);
        }));
    }

    /**
     * Knocks the top solid block of each column loose as a falling block, flying with the
     * velocity encoded in the column entry. Queued as one job.
     */
    static void clods(Strike s, java.util.List<int[]> out, Heightmap.Types ground) {
        // Same captured reference height as fires(); the heightmap type comes from the caller,
        // MOTION_BLOCKING for TitanHammer and WORLD_SURFACE for the others here.
        double refY = s.target.y;
        s.job(new TerrainJobs.Each(out, (l, c) -> {
            // One below the height Ground.near returns, i.e. the block the clod is cut from.
            BlockPos at = new BlockPos(c[0],
                    Ground.near(l, c[0], c[1], refY, ground) - 1, c[1]);
            BlockState st = l.getBlockState(at);
            // Blocks that canBreak rejects, non-solid blocks and blocks with a block entity stay
            // in place.
            if (!TerrainJobs.canBreak(l, at, st) || !st.isSolid() || st.hasBlockEntity()) return;
            FallingBlockEntity fb = FallingBlockEntity.fall(l, at, st);  // consumes the source block
            fb.dropItem = false;
            // Each entry's last three integers are the velocity in thousandths, so 500 becomes 0.5
            // blocks per tick.
            fb.setDeltaMovement(c[2] / 1000.0, c[3] / 1000.0, c[4] / 1000.0);
        }));
    }

    /** One clod's column and velocity, the velocity stored in thousandths. */
    static int[] clod(double x, double z, double vx, double vy, double vz) {
        // Packs block x and z plus a velocity rounded to thousandths: a vertical speed of 1.23456
        // is stored as 1235 and read back as 1.235; coordinates are floored, so -0.5 becomes -1.
        return new int[]{(int) Math.floor(x), (int) Math.floor(z),
                (int) Math.round(vx * 1000), (int) Math.round(vy * 1000), (int) Math.round(vz * 1000)};
    }

/** The weapon catalogue — each strike's timed sounds, effects and finale. */

    /** White Eyes: a gaze hangs over the target; at impact a box of the world is cleared and
     *  everything standing in it is destroyed. */
    public static class WhiteEyes extends Strike {
        /**
         * Half-width of the cleared box and how far it reaches below and above the target, all at
         * power 1.0 and multiplied by power at impact.
         */
        public static final double HALF = 30.0, BELOW = 20.0, ABOVE = 40.0;

        WhiteEyes(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.WHITE_EYES, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            // Everything else in the strike, sounds and gaze, waits for this tick.
            int impact = type.impactTick;
            // the eyes hang beyond the target along the strike direction, high above it
            Vec3 eye = target.add(dir.scale(HALF * power + 14.0)).add(0, 24, 0);

            // The eyes sit HALF × power + 14 along dir and 24 up; at power 1.0 that is 44 blocks
            // out, 14 past the box edge.
            if (age == 6) {
                sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 24f, 0.6f);   // the eyes awaken
            }
            if (age == 30) {
                sound(eye, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.5f);    // the gaze opens
                sound(eye, SoundEvents.ENDERMAN_TELEPORT,      32f, 0.4f);
            }
            // held breath: a slow heartbeat in the dark
            if (age > 36 && age < impact) {
                // Heartbeats land on multiples of 20 and stares on multiples of 34 after age 36,
                // so the first are at 40 and 68.
                if (age % 20 == 0) sound(target, SoundEvents.WARDEN_HEARTBEAT, 24f, 0.5f);
                if (age % 34 == 0) sound(eye,    SoundEvents.ENDERMAN_STARE,   24f, 0.5f);
            }
            if (age == 90) sound(eye, SoundEvents.BEACON_POWER_SELECT, 24f, 0.4f);  // it sees us

            if (age == impact) {
                // Half-width at power 1.0 is 30, so the box is 60 blocks square, 20 deep and 40
                // high.
                double h = HALF * power;
                job(new TerrainJobs.Box(level, target, h, BELOW * power, ABOVE * power));
                // and everything that stood on it is destroyed
                DamageSource src = source();
                // The entity box matches the terrain box exactly, so anything standing in the
                // cleared space is caught.
                AABB box = new AABB(target.x - h, target.y - BELOW * power, target.z - h,
                                    target.x + h, target.y + ABOVE * power, target.z + h);
                for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                    if (immune(e)) continue;
                    // Living entities take 1000 damage; non-living ones other than players are
                    // discarded.
                    if (e instanceof LivingEntity le) Strike.harm(le, src, 1000f);
                    else if (!(e instanceof Player)) e.discard();
                }
                sound(target, SoundEvents.GLASS_BREAK,          32f, 0.4f);
                sound(target, SoundEvents.ENDERMAN_TELEPORT,    32f, 0.4f);
                sound(target, SoundEvents.WITHER_DEATH,         24f, 0.6f);
            }
        }
    }

    /** All-Seeing Eye: the eye opens, scrambles the ground and skitters twenty-eight detonations
     *  around the target, then lets go a final blast. Shot timing and placement come from Layouts. */
    public static class AllSeeingEye extends Strike {
        AllSeeingEye(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.ALL_SEEING_EYE, t, d, c, s, pw);
        }

        /**
         * Opens at age 2, gathers through 50 and 86, scrambles the ground at type.impactTick,
         * fires 28 lesser shots on Layouts ticks, then a final blast at Layouts.EYE_FINAL.
         */
        @Override
        public void tick() {
            // the eye floats where Layouts places it
            Vec3 eye = Layouts.eyePos(target, dir);
            if (age == 2) sound(eye, SoundEvents.END_PORTAL_SPAWN, 24f, 1.5f);    // it watches
            if (age == 50) sound(eye, SoundEvents.EVOKER_PREPARE_WOLOLO, 32f, 0.6f);
            if (age == 86) sound(eye, SoundEvents.WITCH_CELEBRATE, 32f, 0.5f);

            // The Scramble job covers 40 × power around the target and is given 140 as its last
            // argument.
            if (age == type.impactTick) {
                // the target earth scrambles under the eye's stare
                job(new TerrainJobs.Scramble(target, 40.0 * power, 140));
            }

            // the twenty-eight lesser strikes — timed and placed by Layouts
            for (int k = 0; k < 28; k++) {
                if (age == Layouts.eyeShotTick(k)) {
                    // Positions come from Layouts.eyeShot for the shot index and power; the seed
                    // is not passed.
                    Vec3 at = Layouts.eyeShot(target, k, power);
                    Vec3 g = new Vec3(at.x, surfaceY(at.x, at.z), at.z);
                    // Radius cycles with k % 3 through 3.6, 4.3 and 5.0 at power 1.0.
                    double rr = (3.6 + (k % 3) * 0.7) * power;
                    // These shots and the final blast pass false as the last Ellipsoid argument,
                    // unlike most craters in this file.
                    job(new TerrainJobs.Ellipsoid(level, g, rr, rr, false));
                    hurtSphere(g, rr * 3.0, 40f, 1.4, true);
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), 12f, 1.1f);
                    // The eye's reply pitch cycles with k % 4 through 1.4, 1.55, 1.7 and 1.85.
                    sound(eye, SoundEvents.BEACON_POWER_SELECT, 16f, 1.4f + (k % 4) * 0.15f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, g, 1, 0, 0);
                    particles(ParticleTypes.END_ROD, g, 30, rr, 0.3);
                }
            }
            // and the eye itself lets go
            if (age == Layouts.EYE_FINAL) {
                // Final crater radius arguments are 13 and 9.75 at power 1.0, while its damage
                // sphere reaches 50 × power.
                double re = 13.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, re, re * 0.75, false));
                hurtSphere(target, 50.0 * power, 120f, 3.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM,       32f, 1.2f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 10, re * 0.5, 0);
            }
            // The eye celebrates 12 ticks after its final blast.
            if (age == Layouts.EYE_FINAL + 12) {
                sound(eye, SoundEvents.WITCH_CELEBRATE, 32f, 0.4f);
            }
        }
    }

    /** Dreadnought: a hovering ship looses sixty shots onto the area, charges up, and ends with
     *  one large blast at the target. Shot timing, placement and size come from Layouts. */
    public static class Dreadnought extends Strike {
        Dreadnought(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.DREADNOUGHT, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            // Every hull sound comes from the hover point Layouts gives for the target and strike
            // direction.
            Vec3 hull = Layouts.dreadHover(target, dir);
            if (age == 46)  {
                sound(hull, SoundEvents.WARDEN_SONIC_BOOM, 48f, 0.4f);
                sound(hull, SoundEvents.LIGHTNING_BOLT_THUNDER, 48f, 0.4f);
            }
            // The hull hums every 20 ticks from age 60 until 10 ticks after the final blast.
            if (age > 50 && age < Layouts.DREAD_FINAL + 10 && age % 20 == 0) {
                sound(hull, SoundEvents.BEACON_AMBIENT, 40f, 0.5f);   // hull hums
            }

            // sixty shots — timed and placed by Layouts, landing 12 ticks after launch
            for (int k = 0; k < 60; k++) {
                int shot = Layouts.dreadShotTick(k);
                // Only even-indexed shots play a launch sound, so 30 of the 60 are heard; pitch
                // cycles with k % 5 from 0.45 to 0.65.
                if (age == shot && k % 2 == 0) {
                    sound(hull, SoundEvents.BLAZE_SHOOT, 40f, 0.45f + (k % 5) * 0.05f);
                }
                // Every shot lands 12 ticks after its launch tick, whether or not its launch was
                // heard.
                if (age == shot + 12) {
                    Vec3 impact = Layouts.dreadImpact(target, seed, k, power);
                    Vec3 g = new Vec3(impact.x, surfaceY(impact.x, impact.z), impact.z);
                    // Shot size comes from Layouts.dreadSize for this seed and index, times power.
                    double rr = Layouts.dreadSize(seed, k) * power;
                    job(new TerrainJobs.Ellipsoid(level, g, rr, rr, true));
                    // Damage reaches 2.8 crater radii with 36 damage.
                    hurtSphere(g, rr * 2.8, 36f, 1.3, true);
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), 12f, 0.8f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, g, 1, 0, 0);
                }
            }

            // the hull charges up, rising in pitch, just before the final blast
            if (age >= Layouts.DREAD_FINAL - 34 && age < Layouts.DREAD_FINAL && age % 8 == 0) {
                // Charges at every eighth tick in the last 34 before DREAD_FINAL; pitch is 0.5 +
                // offset / 40, so it climbs from 0.5 toward about 1.3.
                sound(hull, SoundEvents.RESPAWN_ANCHOR_CHARGE, 40f,
                        0.5f + (age - (Layouts.DREAD_FINAL - 34)) / 40f);
            }
            if (age == Layouts.DREAD_FINAL) {
                // Final crater radius arguments 16 and 12 at power 1.0; damage reaches four radii,
                // 64 blocks.
                double r = 16.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.75, true));
                hurtSphere(target, r * 4.0, 160f, 3.5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.35f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 40f, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM,      40f, 0.6f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.5, 0);
            }
            // A last boom from the hull 14 ticks after the final blast.
            if (age == Layouts.DREAD_FINAL + 14) {
                sound(hull, SoundEvents.WARDEN_SONIC_BOOM, 48f, 0.7f);
            }
        }
    }

    /** Mushroom Cloud: a charging build-up, a huge blast with fallout, then a fire front that
     *  creeps outward and finally sets real flames. */
    public static class MushroomCloud extends Strike {
        /**
         * Crater radius and fire-front reach at power 1.0.
         */
        public static final double RADIUS = 50.0, FIRE_RADIUS = 110.0;
        /**
         * Ticks the fire front takes to cross from the centre to FIRE_RADIUS × power.
         */
        public static final int FIRE_TICKS = 70;

        MushroomCloud(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.MUSHROOM_CLOUD, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            // Charges until type.impactTick, blasts, rumbles for 110 ticks, pushes a fire front
            // out over FIRE_TICKS, and 10 ticks after the front stops sets real fires.
            int impact = type.impactTick;
            double r = RADIUS * power;

            // The charge pitch runs from 1.2 at age 0 toward 2.0 just before impact, every 10
            // ticks.
            if (age < impact && age % 10 == 0) {                 // rising charge before the blast
                sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 24f,
                        1.2f + (float) age / impact * 0.8f);
            }
            if (age == impact) {
                // A wide, shallow crater: radius arguments 50 and 20 at power 1.0, centred 2.5
                // blocks above the target.
                job(new TerrainJobs.Ellipsoid(level, target.add(0, r * 0.05, 0), r, r * 0.4, true));
                // The Surface job gets the full fire radius at once, while the entity fire front
                // below widens over FIRE_TICKS.
                job(new TerrainJobs.Surface(target, FIRE_RADIUS * power, FIRE_TICKS));
                // The blast sphere reaches 2.4 crater radii, 120 blocks at power 1.0, with 400
                // damage.
                hurtSphere(target, r * 2.4, 400f, 6.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.25f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER,    64f, 0.25f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM,         64f, 0.35f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 40, r * 0.5, 0);
                Fallout.start(this, target);
            }
            // the rising column's groan, low and far away
            if (age > impact && age < impact + 110 && age % 12 == 0) {
                // The groan repeats every 12 ticks for 110 ticks after impact.
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.3f);
            }
            // fire creeping outward
            if (age > impact && age <= impact + FIRE_TICKS && age % 5 == 0) {
                // The front grows linearly: 35 ticks after impact it is halfway, 55 blocks at
                // power 1.0, and it reaches 110 at impact + FIRE_TICKS.
                double front = FIRE_RADIUS * power * (age - impact) / FIRE_TICKS;
                // Uses the level's plain fire damage source rather than source().
                DamageSource fire = level.damageSources().inFire();
                // The box spans 40 below to 80 above the target; the circle test below trims it.
                AABB box = new AABB(target.x - front, target.y - 40, target.z - front,
                                    target.x + front, target.y + 80, target.z + front);
                for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                    if (immune(e) || !(e instanceof LivingEntity le)) continue;
                    double dx = e.getX() - target.x, dz = e.getZ() - target.z;
                    if (dx * dx + dz * dz > front * front) continue;
                    // Each pulse sets fire for 12 seconds and deals 8 damage; pulses come every 5
                    // ticks.
                    le.igniteForSeconds(12);
                    Strike.harm(le, fire, 8f);
                }
            }
            // and real flames finally catch across the plain
            if (age == impact + FIRE_TICKS + 10 && AstralConfig.INSTANCE.terrainDamage) {
                // Fires cover the whole fire radius with 240 columns, 80 ticks after impact.
                scatterFire(this, FIRE_RADIUS * power, 240);
            }
        }
    }

    /** Annihilation: a hole grows at the target in five steps, dissolving everything inside its
     *  radius, and collapses with a final blast. */
    public static class Annihilation extends Strike {
        Annihilation(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.ANNIHILATION, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            // The hole grows over these 80 ticks and then collapses 14 ticks after they end.
            int hold = 80;           // duration of the burning hole

            if (age == 0)     sound(target, SoundEvents.BEACON_ACTIVATE, 16f, 0.4f);   // the beam wakes
            if (age == impact) sound(target, SoundEvents.BEACON_POWER_SELECT, 32f, 0.4f);
            // the grind, in five growing bites
            for (int i = 1; i <= 5; i++) {
                // Integer steps land at impact + 16, 32, 48, 64 and 80, each queuing a larger
                // sphere: 9, 18, 27, 36 and 45 blocks at power 1.0.
                if (age == impact + i * hold / 5) {
                    double r = 45.0 * power * i / 5.0;
                    // Each step queues a full new sphere rather than a ring, with false as the
                    // last argument.
                    job(new TerrainJobs.Ellipsoid(level, target, r, r, false));
                }
            }
            // the burning crater dissolves everything caught inside its current radius
            if (age > impact && age <= impact + hold + 4) {
                // The dissolving window runs from just after impact to hold + 4 ticks past it,
                // with a heartbeat every 14 ticks.
                if (age % 14 == 0) sound(target, SoundEvents.WARDEN_HEARTBEAT, 32f, 0.5f);
                if (age % 4 == 0) {
                    // The current radius comes from Layouts.anniRadius, sampled every fourth tick.
                    double r = Layouts.anniRadius(age, power);
                    DamageSource src = source();
                    for (Entity e : level.getEntities((Entity) null,
                            new AABB(target, target).inflate(r), Entity::isAlive)) {
                        if (immune(e)) continue;
                        // A true 3D distance from the entity's mid-height, so the hole acts as a
                        // sphere.
                        if (e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(target) > r) continue;
                        // Living entities take 1000 damage; non-living ones other than players are
                        // discarded.
                        if (e instanceof LivingEntity le) Strike.harm(le, src, 1000f);
                        else if (!(e instanceof Player)) e.discard();
                    }
                }
            }
            if (age == impact + hold + 14) {
                sound(target, SoundEvents.WARDEN_SONIC_BOOM,     40f, 0.5f);   // collapsing inward
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.4f);
                // The collapse uses 2.2 times the final 45 × power radius, 99 blocks at power 1.0,
                // with a light 40 damage.
                hurtSphere(target, 45.0 * power * 2.2, 40f, 3.0, true);
            }
        }
    }

    /** Carpet Bombing: a plane crosses the sky and drops forty-two bombs along its line, then
     *  fires are set at random spots along that line. */
    public static class CarpetBombing extends Strike {
        CarpetBombing(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.CARPET_BOMBING, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            // The drone plays every 30 ticks from age 30 until 79 ticks past impact, from the
            // plane position Layouts gives for the age.
            if (age > 20 && age < impact + 80 && age % 30 == 0) {
                sound(Layouts.planePos(target, dir, 0, age, power), AstralSounds.PLANE_DRONE, 64f, 1.0f);
            }
            // the drop — each whistle sounds 16 ticks before its bomb lands
            for (int i = 0; i < 42; i++) {
                // Each of the 42 bombs lands on its own Layouts.carpetTick.
                int t0 = Layouts.carpetTick(i);
                // Only every third bomb whistles, 16 ticks before it lands: 14 whistles for 42
                // bombs.
                if (age == t0 - 16 && i % 3 == 0) {
                    sound(Layouts.carpetImpact(target, dir, i, power), AstralSounds.BOMB_WHISTLE,
                            48f, 0.9f + (i % 5) * 0.05f);
                }
                // Landing x and z come from Layouts.carpetImpact along the strike line, the height
                // from surfaceY.
                if (age == t0) {
                    Vec3 at = Layouts.carpetImpact(target, dir, i, power);
                    Vec3 g = new Vec3(at.x, surfaceY(at.x, at.z), at.z);
                    // The same width for every bomb; radius arguments 5.5 and 4.4 at power 1.0.
                    double w = 5.5 * power;
                    job(new TerrainJobs.Ellipsoid(level, g, w, w * 0.8, true));
                    // Damage reaches 2.8 widths, 15.4 blocks at power 1.0.
                    hurtSphere(g, w * 2.8, 45f, 1.5, true);
                    // The burn box is a cube of half-size 2w with no distance test, so its corners
                    // burn too.
                    AABB ring = new AABB(g, g).inflate(w * 2.0);
                    for (Entity e : level.getEntities((Entity) null, ring, Entity::isAlive)) {
                        if (immune(e)) continue;
                        if (e instanceof LivingEntity le) le.igniteForSeconds(8);
                    }
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), 16f, 0.7f + (i % 4) * 0.08f);
                    // Even bombs add a heavy blast, with pitch cycling by i % 3.
                    if (i % 2 == 0) sound(g, AstralSounds.HEAVY_BLAST, 48f, 0.9f + (i % 3) * 0.1f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, g, 1, 0, 0);
                    particles(ParticleTypes.LAVA, g, 16, w * 0.5, 0);
                }
            }
            // after the last bomb, fires catch at seeded random spots along the line
            if (age == Layouts.carpetTick(41) + 20
                    && AstralConfig.INSTANCE.terrainDamage) {
                // Runs once, 20 ticks after the last bomb's tick, when terrain damage is on; the
                // seeded Random gives the same 160 spots for the same seed.
                Random rng = new Random(seed);
                List<int[]> spots = new ArrayList<>();
                // The sideways axis for spreading fires comes from Layouts.side.
                Vec3 across = Layouts.side(dir);
                for (int k = 0; k < 160; k++) {
                    // Along-line offsets range from -26 to 146 blocks and are not scaled by power,
                    // while the sideways spread of ±22 × power is.
                    double along = -26.0 + rng.nextDouble() * 172.0;
                    Vec3 p = target.add(dir.scale(along))
                            .add(across.scale((rng.nextDouble() - 0.5) * 44.0 * power));
                    spots.add(new int[]{ (int) Math.floor(p.x), (int) Math.floor(p.z) });
                }
                // All 160 spots go out as one fires() job.
                fires(this, spots);
            }
        }
    }

    /** Decimate: after a build-up, half of the living non-player entities inside the radius are
     *  erased. Which half is chosen deterministically from the strike's seed, in stable entity order. */
    public static class Decimate extends Strike {
        /**
         * Radius of the sphere searched for victims at power 1.0.
         */
        public static final double RADIUS = 90.0;

        Decimate(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.DECIMATE, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            // Both opening sounds come from 46 blocks along dir and 58 up.
            if (age == 2)  sound(target.add(dir.scale(46)).add(0, 58, 0), SoundEvents.END_PORTAL_SPAWN, 32f, 0.6f);
            if (age == 40) sound(target.add(dir.scale(46)).add(0, 58, 0), SoundEvents.WARDEN_HEARTBEAT, 32f, 0.5f);
            // Chimes at ages 6, 18, 30 and on, with pitch 0.5 + age / impact rising toward 1.5.
            if (age < impact && age % 12 == 6) {
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 24f, 0.5f + (float) age / impact);  // closing...
            }
            // Everything after this line happens on the impact tick alone.
            if (age != impact) return;

            sound(target, SoundEvents.STONE_BUTTON_CLICK_ON, 48f, 0.5f);   // irreversible
            sound(target, SoundEvents.BEACON_DEACTIVATE,     48f, 0.6f);
            double r = RADIUS * power;
            List<Entity> pool = new ArrayList<>();
            // The pool holds every alive, non-player living entity whose feet lie within r of the
            // target; immunity is not checked here.
            for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(r),
                    e -> e.isAlive() && e instanceof LivingEntity && !(e instanceof Player)
                            && e.position().distanceTo(target) <= r)) pool.add(e);
            // The order getEntities returns is not fixed, so sorting by entity id first gives the
            // shuffle the same input for the same set of entities, and thus the same choice for
            // the same seed.
            pool.sort(Comparator.comparingInt(Entity::getId));             // stable, then shuffled by seed
            // Collections.shuffle with a Random seeded from the strike seed gives the same
            // permutation for the same seed and input.
            Collections.shuffle(pool, new Random(seed));
            DamageSource src = source();
            // Integer division halves the pool rounding down: with 7 entities 3 are erased, with 1
            // none.
            for (int i = 0; i < pool.size() / 2; i++) {                    // the chosen half is erased
                Entity e = pool.get(i);
                Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
                particles(ParticleTypes.WHITE_ASH, at, 60, e.getBbWidth() * 0.6, 0.02);
                particles(ParticleTypes.LARGE_SMOKE, at, 12, e.getBbWidth() * 0.4, 0.01);
                // Anything still alive after the 100000 damage is discarded outright, so every
                // chosen entity is gone by the end of the tick.
                Strike.harm((LivingEntity) e, src, 100000f);
                if (e.isAlive()) e.discard();
            }
        }
    }

    /** Blade Rain: thirty blades land around the target; each one lands first, then bursts
     *  STAND ticks later. */
    public static class BladeRain extends Strike {
        /**
         * Each blade bursts this many ticks after it lands.
         */
        public static final int STAND = 26;     // ticks a blade stands before it bursts

        BladeRain(ServerLevel lvl, Vec3 t, Vec3 d, UUID c, long s, double pw) {
            super(lvl, WeaponType.BLADE_RAIN, t, d, c, s, pw);
        }

        @Override
        public void tick() {
            // The sword is heard 70 blocks above the target.
            if (age == 10) sound(target.add(0, 70, 0), SoundEvents.BEACON_POWER_SELECT, 32f, 1.4f);  // sword seen
            // The descent chimes every 7 ticks from age 21 until impact.
            if (age > 20 && age < type.impactTick && age % 7 == 0) {                                   // walking down
                sound(target.add(0, 70, 0), SoundEvents.AMETHYST_BLOCK_CHIME, 32f, 1.2f);
            }

            for (int k = 0; k < 30; k++) {
                // Each blade lands at Layouts.bladeTick(k) and bursts STAND ticks later at the
                // same spot, since its position comes from the same Layouts call both times.
                int shellTick = Layouts.bladeTick(k);
                if (age == shellTick || age == shellTick + STAND) {
                    Vec3 at = Layouts.bladeImpact(target, seed, k, power);
                    Vec3 g = new Vec3(at.x, surfaceY(at.x, at.z), at.z);
                    // Landing hits a small 4 × power sphere with false as the last argument and
                    // leaves the ground alone; the burst later digs the crater.
                    if (age == shellTick) {
                        // the blade lands in the ground
                        hurtSphere(g, 4.0 * power, 60f, 0.6, false);
                        sound(g, SoundEvents.ANVIL_LAND, 16f, 1.5f + (k % 4) * 0.1f);
                        sound(g, SoundEvents.TRIDENT_HIT_GROUND, 16f, 0.6f);
                        particles(ParticleTypes.CRIT, g, 30, 1.5, 0.4);
                    } else {
                        // the standing blade bursts
                        double rr = (3.6 + (k % 3) * 0.6) * power;
                        // Burst radius cycles with k % 3 through 3.6, 4.2 and 4.8 at power 1.0.
                        job(new TerrainJobs.Ellipsoid(level, g, rr, rr, true));
                        // The burst damage reaches three burst radii.
                        hurtSphere(g, rr * 3.0, 40f, 1.4, true);
                        sound(g, SoundEvents.GENERIC_EXPLODE.value(), 14f, 1.1f);
                        particles(ParticleTypes.EXPLOSION_EMITTER, g, 1, 0, 0);
                    }
                }
            }
        }
    }

/**
 * The concrete strikes. Each one schedules its sounds, particles, terrain jobs,
 * entity motion and damage by age in tick().
 */

    /** Tectonic split: the crack front runs along the fissure line over 60 ticks. */
    public static class Fissure extends Strike {
        /**
         * Crack depth passed to the Crack job; not scaled by power.
         */
        public static final double DEPTH = 42;

        Fissure(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.FISSURE, target, dir, owner, seed, power);
        }

        /**
         * Heartbeats until impact, the Crack job at impact, then for 60 ticks a front that runs
         * 120 blocks along the fissure with sounds, particles and damage.
         */
        @Override public void tick() {
            int impact = type.impactTick;
            if (age < impact && age % 10 == 0) sound(target, SoundEvents.WARDEN_HEARTBEAT, 24, 0.5f);
            if (age == impact) {
                // The Crack job gets the seed and power, so its path is tied to the same values
                // the front position below uses.
                job(new TerrainJobs.Crack(target, dir, seed, power, DEPTH));
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.3f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32, 0.4f);
            }
            if (age > impact && age <= impact + 60) {
                // The front advances 2 blocks per tick: 2 at impact + 1 and 120 at impact + 60.
                double s = 120 * (age - impact) / 60.0;
                // Layouts.fissurePoint gives the point at that distance along the seeded crack
                // path, so damage follows the crack.
                Vec3 c = Layouts.fissurePoint(target, dir, seed, s, power);
                Vec3 front = new Vec3(c.x, surfaceY(c.x, c.z), c.z);
                // Sounds and particles come every third tick.
                if (age % 3 == 0) {
                    sound(front, SoundEvents.GENERIC_EXPLODE.value(), 20, 0.4f + level.getRandom().nextFloat() * 0.2f);
                    sound(front, SoundEvents.STONE_BREAK, 24, 0.5f);
                    particles(ParticleTypes.LAVA, front, 14, 3, 0);
                    particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, front, 10, 3, 0.05);
                }
                // The front hurts every second tick within 9 × power, 14 damage each time.
                if (age % 2 == 0) hurtSphere(front, 9 * power, 14f, 1.6, true);
            }
        }
    }

    /** Wave that sweeps forward from the target, pushing and drowning what it catches. */
    public static class Tsunami extends Strike {
        Tsunami(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.TSUNAMI, target, dir, owner, seed, power);
        }

        /**
         * Rumbles from 30 blocks behind the target until impact, queues a Wash job at impact, then
         * pushes and drowns entities in a band around the wave front until the front passes 150
         * blocks.
         */
        @Override public void tick() {
            int impact = type.impactTick;
            if (age == 4) sound(target, SoundEvents.AMBIENT_UNDERWATER_ENTER, 32, 0.5f);
            if (age < impact && age % 10 == 0) sound(target.subtract(dir.scale(30)), SoundEvents.GENERIC_SPLASH, 32, 0.4f);
            if (age == impact) job(new TerrainJobs.Wash(target, dir, power));

            // The front's distance along dir comes from Layouts.tsunamiFront for this age.
            double front = Layouts.tsunamiFront(age);
            // Before impact and once the front passes 150 blocks nothing more happens; the sounds
            // below follow the front point.
            if (age < impact || front > 150) return;
            Vec3 at = target.add(dir.scale(front));
            if (age % 4 == 0) {
                sound(at, SoundEvents.GENERIC_SPLASH, 32, 0.5f);
                sound(at, SoundEvents.PLAYER_SWIM, 32, 0.4f);
            }
            if (age % 14 == 0) sound(at, SoundEvents.GENERIC_EXPLODE.value(), 16, 0.4f);
            // Damage and pushes run only on even ticks.
            if (age % 2 != 0) return;
            DamageSource src = level.damageSources().drown();
            // The wave reaches 50 × power to each side of the strike line.
            double half = 50 * power;
            Vec3 sideways = Layouts.side(dir);
            // The box centres on the front point, widened by 8 past the half-width and 60 up and
            // down; the band test below trims it.
            for (Entity e : level.getEntities((Entity) null, new AABB(at, at).inflate(half + 8, 60, half + 8), Entity::isAlive)) {
                if (immune(e)) continue;
                double dx = e.getX() - target.x;
                double dz = e.getZ() - target.z;
                // Distance along dir and across it from the target, in the horizontal plane.
                double along = dx * dir.x + dz * dir.z;
                double across = dx * sideways.x + dz * sideways.z;
                // The band runs from 12 blocks behind the front to 3 ahead; with the front at 40,
                // entities between 28 and 43 along the line are caught.
                if (Math.abs(across) > half || along > front + 3 || along < front - 12) continue;
                // Entities more than 36 blocks above the target ride over the wave untouched.
                if (e.getY() > target.y + 36) continue;
                e.clearFire();
                // Velocity is replaced, not added: 1.5 along dir and 0.45 up, so caught entities
                // are carried with the wave.
                e.setDeltaMovement(dir.x * 1.5, 0.45, dir.z * 1.5);
                syncMotion(e);
                // Only living entities take the 7 drowning damage; others are just pushed.
                if (e instanceof LivingEntity alive) harm(alive, src, 7);
            }
        }
    }

    /** Wandering tornado: drags whatever it reaches up and around the spout. */
    public static class Tornado extends Strike {
        Tornado(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.TORNADO, target, dir, owner, seed, power);
        }

        /**
         * After a thunderclap at age 2 the spout is active from type.impactTick to age 260, moving
         * along Layouts.tornadoPos and pulling entities and surface blocks around it.
         */
        @Override public void tick() {
            if (age == 2) sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32, 0.4f);
            if (age < type.impactTick || age > 260) return;
            // Position depends on seed and age, so the path is the same for the same seed.
            Vec3 xz = Layouts.tornadoPos(target, seed, age, power);
            Vec3 base = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age % 6 == 0) sound(base, SoundEvents.ELYTRA_FLYING, 32, 0.5f);
            if (age % 9 == 0) sound(base, SoundEvents.ENDER_DRAGON_FLAP, 24, 0.4f);

            // Horizontal reach at power 1.0 is 24; the box also reaches 70 blocks up and down.
            double reach = 24 * power;
            DamageSource src = source();
            for (Entity e : level.getEntities((Entity) null, new AABB(base, base).inflate(reach, 70, reach), Entity::isAlive)) {
                // Flying players are skipped, like in the singularity's pull.
                if (immune(e) || e instanceof Player p && p.getAbilities().flying) continue;
                double dx = base.x - e.getX();
                double dz = base.z - e.getZ();
                double d = Math.sqrt(dx * dx + dz * dz);
                // Entities almost exactly at the axis are skipped so the division by d below stays
                // finite.
                if (d > reach || d < 0.01) continue;
                // Pull strength is 0.1 at the edge and 0.45 at the axis.
                double pull = 0.1 + 0.35 * (1 - d / reach);
                // The first terms pull inward and the second turn at right angles, swirling at up
                // to 0.9 near the axis; lift is 0.75 within 9 × power and 0.12 outside. At d = 12
                // of 24 the pull is 0.275 and the swirl 0.45.
                Vec3 v = new Vec3(dx / d * pull - dz / d * 0.9 * (1 - d / reach), d < 9 * power ? 0.75 : 0.12, dz / d * pull + dx / d * 0.9 * (1 - d / reach));
                // Keeps 60% of the old motion and adds 80% of the new, so entities spiral rather
                // than snap to a set speed.
                e.setDeltaMovement(e.getDeltaMovement().scale(0.6).add(v.scale(0.8)));
                e.fallDistance = 0;
                syncMotion(e);
                // Inside the 9 × power core, living entities take 5 damage every 10 ticks.
                if (age % 10 == 0 && d < 9 * power && e instanceof LivingEntity alive) harm(alive, src, 5);
            }

            // Only the block stripping below obeys the terrain switch.
            if (!AstralConfig.INSTANCE.terrainDamage) return;
            // the spout takes surface blocks: up to two become flying debris, the rest are removed
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            int thrown = 0;
            // 46 samples per tick, spread evenly over a disc of radius 8 × power by the square
            // root.
            for (int i = 0; i < 46; i++) {
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                double d = Math.sqrt(level.getRandom().nextDouble()) * 8 * power;
                int x = (int) Math.floor(base.x + Math.cos(a) * d);
                int z = (int) Math.floor(base.z + Math.sin(a) * d);
                // Only x and z matter for whether the chunk is loaded, so y is set to 0 for this
                // test.
                if (!level.isLoaded(pos.set(x, 0, z))) continue;
                // Ground.near searches near the target height; one below its result is the block
                // taken.
                int floor = Ground.near(level, x, z, target.y, Heightmap.Types.WORLD_SURFACE);
                pos.set(x, floor - 1, z);
                BlockState state = level.getBlockState(pos);
                if (!TerrainJobs.canBreak(level, pos, state)) continue;
                // Up to two blocks per tick are thrown; the rest of the breakable blocks are set
                // to air with flags 18, as in peel().
                if (thrown < 2 && state.isSolid() && state.getFluidState().isEmpty() && !state.hasBlockEntity()) {
                    FallingBlockEntity fb = FallingBlockEntity.fall(level, pos.immutable(), state);
                    fb.dropItem = false;
                    // The throw angle is a + 1.6 radians, about 92 degrees round from the outward
                    // direction, so debris is flung around the spout rather than straight out.
                    fb.setDeltaMovement(Math.cos(a + 1.6) * 0.9, 1.1 + level.getRandom().nextDouble() * 0.7, Math.sin(a + 1.6) * 0.9);
                    thrown++;
                } else level.setBlock(pos, TerrainJobs.AIR, 18);
            }
        }
    }

    /** Lifts everything over it, holds it, then slams it down at once. */
    public static class GravityWell extends Strike {
        GravityWell(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.GRAVITY_WELL, target, dir, owner, seed, power);
        }

        /**
         * From type.impactTick until Layouts.GRAVITY_SLAM entities inside the circle rise and
         * hover, and loose blocks float up for 50 ticks; at the slam they are hurled down and a
         * shallow crater opens.
         */
        @Override public void tick() {
            int impact = type.impactTick;
            int slam = Layouts.GRAVITY_SLAM;
            // Radius 38 at power 1.0, used for both the lift circle and the slam.
            double r = 38 * power;
            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 16, 0.5f);
            if (age == impact) sound(target, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, 32, 0.5f);

            // The box spans 20 below to 90 above the target; lifted entities stay inside it for
            // the slam.
            AABB box = new AABB(target.x - r, target.y - 20, target.z - r, target.x + r, target.y + 90, target.z + r);
            if (age >= impact && age < slam) {
                // The hum pitch rises by 0.01 per tick after impact.
                if (age % 12 == 0) sound(target.add(0, 30, 0), SoundEvents.BEACON_AMBIENT, 32, 0.6f + (age - impact) / 100f);
                for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                    if (immune(e)) continue;
                    double dx = e.getX() - target.x;
                    double dz = e.getZ() - target.z;
                    if (dx * dx + dz * dz > r * r) continue;
                    // rise until 34 blocks over the target, then drift up slowly
                    double want = e.getY() < target.y + 34 ? 0.42 : 0.02;
                    // Entities rise at 0.42 per tick until they are 34 blocks above the target,
                    // then drift at 0.02; horizontal motion is damped by 20% each tick.
                    e.setDeltaMovement(e.getDeltaMovement().x * 0.8, want, e.getDeltaMovement().z * 0.8);
                    e.fallDistance = 0;
                    syncMotion(e);
                }
                // lift loose surface blocks into the air during the first 50 ticks
                if (AstralConfig.INSTANCE.terrainDamage && age < impact + 50) {
                    // Three tries per tick for 50 ticks, so up to 150 blocks float up.
                    BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
                    for (int i = 0; i < 3; i++) {
                        double a = level.getRandom().nextDouble() * Math.PI * 2;
                        // The square root spreads the tries evenly over the whole circle.
                        double d = Math.sqrt(level.getRandom().nextDouble()) * r;
                        int x = (int) Math.floor(target.x + Math.cos(a) * d);
                        int z = (int) Math.floor(target.z + Math.sin(a) * d);
                        if (!level.isLoaded(pos.set(x, 0, z))) continue;
                        int floor = Ground.near(level, x, z, target.y, Heightmap.Types.WORLD_SURFACE);
                        pos.set(x, floor - 1, z);
                        BlockState state = level.getBlockState(pos);
                        // Only breakable, solid blocks without a block entity float.
                        if (!TerrainJobs.canBreak(level, pos, state) || !state.isSolid() || state.hasBlockEntity()) continue;
                        FallingBlockEntity fb = FallingBlockEntity.fall(level, pos.immutable(), state);
                        fb.dropItem = false;
                        // Without gravity each block keeps rising at its start speed of 0.3 to
                        // 0.55 per tick.
                        fb.setNoGravity(true);
                        fb.setDeltaMovement(0, 0.3 + level.getRandom().nextDouble() * 0.25, 0);
                    }
                }
            }

            if (age == slam) {
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                    if (immune(e)) continue;
                    double dx = e.getX() - target.x;
                    double dz = e.getZ() - target.z;
                    if (dx * dx + dz * dz > r * r) continue;
                    // Gravity is switched back on for each caught entity before it is thrown down
                    // at 3.2 blocks per tick.
                    e.setNoGravity(false);
                    e.setDeltaMovement(0, -3.2, 0);
                    syncMotion(e);
                    // Living entities also take 40 damage at the slam.
                    if (e instanceof LivingEntity alive) harm(alive, src, 40);
                }
                // A shallow bowl: radius arguments 0.6r and 0.22r, 22.8 and 8.36 at power 1.0.
                job(new TerrainJobs.Ellipsoid(level, target, r * 0.6, r * 0.22, false));
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.4f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 40, 0.6f);
                sound(target, SoundEvents.ANVIL_LAND, 40, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 10, r * 0.4, 0);
            }
        }
    }

    /** Drills a shaft, blasts a cavity at depth, then caves in the surface. */
    public static class BunkerBuster extends Strike {
        BunkerBuster(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.BUNKER_BUSTER, target, dir, owner, seed, power);
        }

        /**
         * Rockets in while falling, drills a shaft at type.impactTick, blasts a cavity at depth at
         * Layouts.BUSTER_BLAST, and caves in the surface 12 ticks later.
         */
        @Override public void tick() {
            int impact = type.impactTick;
            // The rocket sound follows Layouts.busterPos for the age, every 8 ticks.
            if (age < impact && age % 8 == 0) sound(Layouts.busterPos(target, dir, age), SoundEvents.FIREWORK_ROCKET_LAUNCH, 32, 0.4f);
            // The cavity sits 40 × power under the target but never closer than 26 above the world
            // bottom; a target at y 64 with power 1.0 puts it at y 24.
            double deep = Math.max(level.getMinY() + 26, target.y - 40 * power);
            Vec3 core = new Vec3(target.x, deep, target.z);
            if (age == impact) {
                // The shaft starts 3 above the target and runs straight down just far enough to
                // reach the cavity: from y 67 to y 24 in the example, 43 blocks.
                job(new TerrainJobs.Tunnel(target.add(0, 3, 0), new Vec3(0, -1, 0), target.y - deep + 3, 2.6 * power, 4));
                // The surface hit is small, 6 × power, with false as the last argument.
                hurtSphere(target, 6 * power, 80f, 1.0, false);
                sound(target, SoundEvents.ANVIL_LAND, 32, 0.5f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 16, 1.2f);
                particles(ParticleTypes.EXPLOSION, target, 6, 2, 0);
            }
            // Stone breaks every third tick while the charge sinks.
            if (age > impact && age < Layouts.BUSTER_BLAST && age % 3 == 0) sound(target, SoundEvents.STONE_BREAK, 24, 0.5f);
            if (age == Layouts.BUSTER_BLAST) {
                // A sphere of radius 22 × power at the cavity depth.
                job(new TerrainJobs.Ellipsoid(level, core, 22 * power, 22 * power, true));
                // The deep blast hurts within 34 × power of the cavity, with 200 damage.
                hurtSphere(core, 34 * power, 200f, 2.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.3f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 40, 0.4f);
            }
            if (age == Layouts.BUSTER_BLAST + 12) {
                // The cave-in crater is centred 8 × power below the target with radius arguments
                // 20 × power and 14 × power.
                job(new TerrainJobs.Ellipsoid(level, target.add(0, -8 * power, 0), 20 * power, 14 * power, false));
                hurtSphere(target, 34 * power, 90f, 3.2, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.5f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 12, 10 * power, 0);
                particles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, target, 60, 10 * power, 0.05);
            }
        }
    }

    /** Cuts a ring trench; a burning point sweeps around it and sets fire to what it passes. */
    public static class Halo extends Strike {
        Halo(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.HALO, target, dir, owner, seed, power);
        }

        /**
         * Charges until type.impactTick, cuts a RingTrench at impact, then for 121 ticks moves a
         * burning point around the ring that sets alight and hurts what it passes.
         */
        @Override public void tick() {
            int impact = type.impactTick;
            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 16, 1.2f);
            // Charge at ages 8, 24, 40 and on, pitch 0.6 + age / impact.
            if (age < impact && age % 16 == 8) sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 24, 0.6f + (float) age / impact);
            if (age == impact) {
                job(new TerrainJobs.RingTrench(target, dir, power, 6 * power, 34));
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32, 0.8f);
            }
            // The burning point runs from impact to 120 ticks after it, inclusive.
            if (age < impact || age > impact + 120) return;
            // The angle for this age comes from Layouts.haloAngle, and Layouts.haloPoint places it
            // on the ring.
            Vec3 xz = Layouts.haloPoint(target, dir, Layouts.haloAngle(age), power);
            Vec3 at = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age % 3 == 0) sound(at, SoundEvents.GENERIC_EXPLODE.value(), 16, 0.9f);
            if (age % 5 == 0) sound(at, SoundEvents.FIRECHARGE_USE, 24, 0.5f);
            particles(ParticleTypes.LAVA, at, 6, 2, 0);
            DamageSource src = source();
            // A box of half-width 6 × power and 90 blocks up and down around the point.
            for (Entity e : level.getEntities((Entity) null, new AABB(at, at).inflate(6 * power, 90, 6 * power), Entity::isAlive)) {
                if (immune(e)) continue;
                double dx = e.getX() - at.x;
                double dz = e.getZ() - at.z;
                // 30 × power² is the square of about 5.48 × power, so only entities within that
                // horizontal distance of the point are hit.
                if (dx * dx + dz * dz > 30 * power * power) continue;
                if (e instanceof LivingEntity alive) {
                    alive.igniteForSeconds(6);
                    // Living entities caught by the point burn for 6 seconds and take 200 damage
                    // on each tick they stay in range.
                    harm(alive, src, 200);
                }
            }
        }
    }

    /** Erodes the terrain, withers living things and eats dropped items in a changing radius. */
    public static class GreySwarm extends Strike {
        GreySwarm(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.GREY_SWARM, target, dir, owner, seed, power);
        }

        /**
         * Queues an Erode job at impact, then for 201 ticks buzzes and, every fifth tick, withers
         * living entities and eats dropped items inside a radius from Layouts.swarmRadius.
         */
        @Override public void tick() {
            int impact = type.impactTick;
            if (age == 4) sound(target, SoundEvents.BEEHIVE_ENTER, 32, 0.4f);
            if (age == impact) job(new TerrainJobs.Erode(target, power, seed));
            // Nothing runs before impact or after 200 ticks past it.
            if (age < impact || age > impact + 200) return;
            if (age % 6 == 0) sound(target, SoundEvents.BEE_LOOP_AGGRESSIVE, 32, 0.4f);
            if (age % 5 == 0) sound(target, SoundEvents.SAND_BREAK, 24, 0.5f + level.getRandom().nextFloat() * 0.4f);
            // Only sounds run on other ticks; the damage pass is every fifth.
            if (age % 5 != 0) return;
            double r = Layouts.swarmRadius(age, power);
            // Uses the level's wither damage source.
            DamageSource src = level.damageSources().wither();
            for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(r), Entity::isAlive)) {
                if (immune(e)) continue;
                // A true 3D distance from the entity's mid-height.
                if (e.position().add(0, e.getBbHeight() * 0.5, 0).distanceTo(target) > r) continue;
                // Living entities take 6 damage; item entities are discarded; other non-living
                // entities are left alone.
                if (e instanceof LivingEntity alive) harm(alive, src, 6);
                else if (e instanceof ItemEntity item) item.discard();
            }
        }
    }

    /** A giant stamp from a rift overhead: crushes what is in the print, plus a shockwave. */
    public static class TitanStomp extends Strike {
        TitanStomp(ServerLevel level, Vec3 target, Vec3 dir, UUID owner, long seed, double power) {
            super(level, WeaponType.TITAN_STOMP, target, dir, owner, seed, power);
        }

        /**
         * Rift sounds build from age 2, the foot lands at type.impactTick with a Stamp job and a
         * crushing print, a wide shockwave follows on the same tick, and a last roar comes at 160.
         */
        @Override public void tick() {
            int impact = type.impactTick;
            // Every rift sound plays 95 blocks above the target.
            final Vec3 rift = target.add(0, 95, 0);
            if (age == 2) {
                sound(rift, SoundEvents.END_PORTAL_SPAWN, 32, 0.45f);
                sound(rift, SoundEvents.WITHER_SPAWN, 24, 0.4f);
            }
            if (age == 40) sound(rift, SoundEvents.RAVAGER_ROAR, 32, 0.4f);
            // Hum every 12 ticks from 60 until 8 before impact, pitch rising by 1 per 60 ticks.
            if (age >= 60 && age < impact - 8 && age % 12 == 0) {
                sound(rift, SoundEvents.RESPAWN_ANCHOR_CHARGE, 24, 0.4f + (age - 60) / 60f);
            }
            if (age == impact - 6) sound(target, SoundEvents.ENDER_DRAGON_FLAP, 32, 0.4f);
            if (age == impact) {
                job(new TerrainJobs.Stamp(level, target, dir, power, 9));
                DamageSource src = source();
                // Sideways axis for the print test, from Layouts.side.
                Vec3 sideways = Layouts.side(dir);
                for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(24 * power, 60, 24 * power), Entity::isAlive)) {
                    if (immune(e)) continue;
                    double dx = e.getX() - target.x;
                    double dz = e.getZ() - target.z;
                    // The print test is the Stamp job class's own inPrint, given distance along
                    // dir and across it, so the crushing follows that shape.
                    if (!TerrainJobs.Stamp.inPrint(dx * dir.x + dz * dir.z, dx * sideways.x + dz * sideways.z, power)) continue;
                    // Living entities in the print take 400 damage.
                    if (e instanceof LivingEntity alive) harm(alive, src, 400);
                }
                // Then a 55 × power shockwave with 60 damage hits everything around it, whether in
                // the print or not.
                hurtSphere(target, 55 * power, 60f, 4.5, true);
                sound(target, SoundEvents.ANVIL_LAND, 40, 0.4f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.35f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 10, 10 * power, 0);
                particles(ParticleTypes.CAMPFIRE_COSY_SMOKE, target, 80, 14 * power, 0.08);
            }
            if (age == 160) sound(rift, SoundEvents.RAVAGER_ROAR, 24, 0.55f);
        }
    }

/*
 * Nested strike types that run their timed effects (sounds, terrain changes,
 * damage and particles) on each tick.
 */

    /** A dragon flies along the strike line, burning a weaving strip of ground beneath it. */
    public static class Wyrm extends Strike {
        /**
         * Forwards the short-named arguments to Strike with the WYRM type.
         */
        Wyrm(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.WYRM, t, d, c, s, p); }

        /**
         * The dragon passes between ages 50 and 230; while it is within 70 blocks of the target
         * along the line, it burns and craters a weaving strip and burns living entities near the
         * strip.
         */
        @Override public void tick() {
            // The arrival portal opens 130 blocks back along the line.
            if (age == 4) sound(Layouts.wyrmPoint(target, dir, -130.0), SoundEvents.END_PORTAL_SPAWN, 40f, 0.5f);
            if (age < 50 || age > 230) return;
            // Layouts.wyrmAlong gives the dragon's distance along dir for this age.
            double f = Layouts.wyrmAlong(age);
            Vec3 dragon = Layouts.wyrmPoint(target, dir, f);
            // Growls at age 54 and on multiples of 60 inside the window: 60, 120 and 180.
            if (age == 54 || age % 60 == 0)
                sound(dragon, SoundEvents.ENDER_DRAGON_GROWL, 48f, 0.6f);
            if (age % 12 == 0) sound(dragon, SoundEvents.ENDER_DRAGON_FLAP, 40f, 0.6f);
            // Past 70 blocks from the target only the sounds play; the burn stops.
            if (Math.abs(f) > 70.0) return;
            // The burn point runs 14 blocks ahead of the dragon and swings 14 blocks to either
            // side with sin(f × 0.045); at f = 35 it is at its full sideways offset, and one full
            // weave takes about 140 blocks.
            Vec3 p = target.add(dir.scale(f + 14.0)).add(Layouts.side(dir).scale(14.0 * Math.sin(f * 0.045)));
            Vec3 ground = new Vec3(p.x, surfaceY(p.x, p.z), p.z);
            if (age % 4 == 0) {
                sound(ground, SoundEvents.BLAZE_SHOOT, 32f, 0.5f);
                sound(ground, SoundEvents.FIRE_AMBIENT, 32f, 0.6f);
                // Every 4 ticks a Surface job of radius 9 × power covers the point.
                job(new TerrainJobs.Surface(ground, 9.0 * power, 3));
                particles(ParticleTypes.FLAME, ground, 40, 4.0 * power, 0.1);
            }
            if (age % 8 == 0) {
                // Every 8 ticks a crater of radius 3.6 × power is dug at the point.
                job(new TerrainJobs.Ellipsoid(level, ground, 3.6 * power, 3.6 * power, true));
                sound(ground, SoundEvents.GENERIC_EXPLODE.value(), 16f, 0.8f);
            }
            // Uses the level's plain fire damage source.
            DamageSource fire = level.damageSources().inFire();
            // Living entities in a box of half-width 10 × power and 30 up and down burn for 10
            // seconds and take 12 damage every tick.
            for (Entity e : level.getEntities((Entity) null, new AABB(ground, ground).inflate(10.0 * power, 30, 10.0 * power), Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity liv)) continue;
                liv.igniteForSeconds(10f);
                harm(liv, fire, 12f);
            }
        }
    }

    /** The lattice charges up with rising notes, then shatters the terrain in a box around the target. */
    public static class Lattice extends Strike {
        /**
         * Forwards the short-named arguments to Strike with the LATTICE type.
         */
        Lattice(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.LATTICE, t, d, c, s, p); }

        /**
         * Charges with rising notes, then at type.impactTick dices the terrain in a box and hurts
         * every living entity in the same box once.
         */
        @Override public void tick() {
            int impact = type.impactTick;
            if (age == 0) sound(target, SoundEvents.BEACON_ACTIVATE, 16f, 1.8f);
            // Notes every 8 ticks with pitch 0.5 + 1.2 × age / impact, rising toward 1.7.
            if (age < impact && age % 8 == 0)
                sound(target, SoundEvents.NOTE_BLOCK_BIT.value(), 24f, 0.5f + (float) age / impact * 1.2f);
            if (age != impact) return;
            // The cast truncates: power 1.3 gives 31.2 and then 31.
            int r = (int) (24 * power);
            // The Dice job gets the integer half-size with 16 below and 32 above; the entity box
            // below uses the same figures.
            job(new TerrainJobs.Dice(level, target, r, 16, 32, 8));
            DamageSource src = source();
            AABB box = new AABB(target.x - r, target.y - 16, target.z - r, target.x + r, target.y + 32, target.z + r);
            for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity liv)) continue;
                // Every living entity in the box takes 60 damage, with no distance test.
                harm(liv, src, 60f);
            }
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 32f, 1.6f);
            sound(target, SoundEvents.GLASS_BREAK, 32f, 0.5f);
            sound(target, SoundEvents.TRIDENT_THUNDER.value(), 24f, 1.4f);
        }
    }

    /** A stone cone rises at the target, the vent erupts, then lava bombs land
        around it with fire and small craters. */
    public static class Volcano extends Strike {
        Volcano(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.VOLCANO, t, d, c, s, p); }

        /**
         * Heartbeats to impact, raises a Cone at impact, rumbles and pushes entities up for 60
         * ticks, erupts at impact + 60 and then lobs 30 bombs on their own Layouts ticks.
         */
        @Override public void tick() {
            int impact = type.impactTick;
            if (age < impact && age % 10 == 0) sound(target, SoundEvents.WARDEN_HEARTBEAT, 32f, 0.5f);
            if (age == impact) {
                job(new TerrainJobs.Cone(target, power));
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.3f);
            }
            // Nothing below runs before impact.
            if (age < impact) return;
            // The vent position comes from Layouts.volcanoTop for the target and power.
            Vec3 vent = Layouts.volcanoTop(target, power);
            // During the 60-tick rumble the method returns early, so the eruption and bomb code
            // waits until it ends; a bomb whose launch or landing falls before then is skipped.
            if (age < impact + 60) {
                // The cone keeps rumbling: everything nearby is pushed up and the floor burns
                if (age % 4 == 0) sound(target, SoundEvents.STONE_BREAK, 32f, 0.4f);
                // A deeper boom every 9 ticks alongside stone breaks every 4.
                if (age % 9 == 0) sound(target, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.4f);
                // A box of half-width 26 × power and 40 up and down, with no distance test.
                for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(26 * power, 40, 26 * power), Entity::isAlive)) {
                    if (immune(e)) continue;
                    // Vertical speed is set to 0.5 every tick while horizontal speed is kept, so
                    // entities are held up over the cone.
                    e.setDeltaMovement(e.getDeltaMovement().x, 0.5, e.getDeltaMovement().z);
                    syncMotion(e);
                    // Living entities take 4 hot-floor damage every 10 ticks.
                    if (age % 10 == 0 && e instanceof LivingEntity liv) harm(liv, level.damageSources().hotFloor(), 4f);
                }
                return;
            }
            if (age == impact + 60) {
                sound(vent, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.3f);
                sound(vent, SoundEvents.LIGHTNING_BOLT_THUNDER, 48f, 0.3f);
                // The eruption hurts within 30 × power of the vent with 80 damage.
                hurtSphere(vent, 30 * power, 80f, 3.0, true);
                particles(ParticleTypes.EXPLOSION_EMITTER, vent, 10, 5, 0);
            }
            // Sustained eruption: smoke plume and lava from the vent
            if (age % 10 == 0 && age < type.endTick - 30) {
                // The plume repeats every 10 ticks and stops 30 ticks before type.endTick.
                sound(vent, SoundEvents.LAVA_POP, 40f, 0.4f);
                sound(vent, SoundEvents.FIRE_AMBIENT, 40f, 0.4f);
                particles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, vent.add(0, 6, 0), 20, 4, 0.08);
                particles(ParticleTypes.LAVA, vent, 20, 4, 0);
            }
            // Individual bombs: tell-tale pop at the launch, then they land on their own clock
            for (int k = 0; k < 30; k++) {
                // Each bomb pops at its launch tick from Layouts.volcanoBombTick and lands 34
                // ticks later.
                int launch = Layouts.volcanoBombTick(k);
                if (age == launch) sound(vent, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.6f);
                if (age == launch + 34) {
                    Vec3 land2 = Layouts.volcanoBomb(target, seed, k, power);
                    Vec3 ground = new Vec3(land2.x, surfaceY(land2.x, land2.z), land2.z);
                    // Each bomb digs 3.4 × power, hurts within three times that and ignites in a
                    // cube of 2.5 times that.
                    double bombR = 3.4 * power;
                    job(new TerrainJobs.Ellipsoid(level, ground, bombR, bombR, true));
                    hurtSphere(ground, bombR * 3.0, 40f, 1.4, true);
                    for (Entity e : level.getEntities((Entity) null, new AABB(ground, ground).inflate(bombR * 2.5), Entity::isAlive)) {
                        if (!immune(e) && e instanceof LivingEntity liv) liv.igniteForSeconds(8f);
                    }
                    sound(ground, SoundEvents.GENERIC_EXPLODE.value(), 14f, 0.8f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, ground, 1, 0, 0);
                    particles(ParticleTypes.LAVA, ground, 14, bombR * 0.5, 0);
                }
            }
        }
    }

    /** A sling set up beside the target lobs three shots onto it, each larger than the last. */
    public static class Slingshot extends Strike {
        Slingshot(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.SLINGSHOT, t, d, c, s, p); }

        /**
         * Sets up beside the target, crashes down at 48, then fires three shots on Layouts ticks,
         * each with a wind-up, launch and landing 30 ticks later on the target itself, and packs
         * up at 262.
         */
        @Override public void tick() {
            // The sling's spot comes from Layouts.slingPos and is snapped to the ground; all sling
            // sounds play there.
            Vec3 cityAt = Layouts.slingPos(target, dir);
            Vec3 cityPoint = new Vec3(cityAt.x, surfaceY(cityAt.x, cityAt.z), cityAt.z);
            if (age == 30) sound(cityPoint, SoundEvents.PHANTOM_FLAP, 24f, 0.5f);
            // The sling's arrival hurts within 8 × power of it with 20 damage.
            if (age == 48) {
                sound(cityPoint, SoundEvents.WOOD_FALL, 32f, 0.4f);
                sound(cityPoint, SoundEvents.GENERIC_EXPLODE.value(), 16f, 0.6f);
                hurtSphere(cityPoint, 8.0 * power, 20f, 1.5, true);
                particles(ParticleTypes.CLOUD, cityPoint, 30, 3, 0.1);
            }
            for (int i = 0; i < 3; i++) {
                int launch = Layouts.slingLaunchTick(i);
                // 20 ticks before each launch a flap plays, then wool sounds every third tick from
                // 18 ticks out, pitch rising from 0.5 toward 1.4.
                if (age == launch - 20) sound(cityPoint, SoundEvents.PARROT_FLY, 24f, 0.8f + i * 0.1f);
                if (age >= launch - 18 && age < launch && age % 3 == 0)
                    sound(cityPoint, SoundEvents.WOOL_PLACE, 16f, 0.5f + (age - (launch - 18)) / 20f);
                if (age == launch) {
                    sound(cityPoint, SoundEvents.CROSSBOW_SHOOT, 32f, 0.5f);
                    sound(cityPoint, SoundEvents.BAT_TAKEOFF, 24f, 0.6f + i * 0.1f);
                }
                // Each shot lands exactly 30 ticks after its launch.
                if (age == launch + 30) {
                    // Radius grows with the shot: 2.5, 5.1 and 7.7 at power 1.0.
                    double r = (2.5 + i * 2.6) * power;
                    // Only the third shot passes true as the last Ellipsoid argument.
                    job(new TerrainJobs.Ellipsoid(level, target, r, r, i == 2));
                    // Damage rises 30, 60, 90 and knock 1.5, 2.0, 2.5 across the three shots.
                    hurtSphere(target, r * 3.0, 30 + i * 30, 1.5 + i * 0.5, true);
                    sound(target, SoundEvents.GENERIC_EXPLODE.value(), 24f, 1.1f - i * 0.2f);
                    sound(target, SoundEvents.SLIME_SQUISH, 24f, 0.6f);
                    particles(ParticleTypes.CLOUD, target, 40 + i * 30, r * 0.6, 0.15);
                    particles(ParticleTypes.EXPLOSION_EMITTER, target, 1 + i, r * 0.3, 0);
                }
            }
            // A last flap at the fixed age 262.
            if (age == 262) sound(cityPoint, SoundEvents.PHANTOM_FLAP, 24f, 0.6f);
        }
    }

    /** An idol rises beside the target; its gaze then spreads outward, petrifying ground and hurting creatures it reaches. */
    public static class StoneIdol extends Strike {
        StoneIdol(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.STONE_IDOL, t, d, c, s, p); }

        /**
         * The idol rises beside the target from age 20 to type.impactTick, hurting lightly at its
         * foot; at impact a Petrify job starts and for 150 ticks a widening gaze circle around the
         * target hurts living entities every fifth tick.
         */
        @Override public void tick() {
            int impact = type.impactTick;
            // The idol's spot comes from Layouts.idolPos and is snapped to the ground.
            Vec3 gr = Layouts.idolPos(target, dir);
            Vec3 idolBase = new Vec3(gr.x, surfaceY(gr.x, gr.z), gr.z);
            if (age == 20) sound(idolBase, SoundEvents.WARDEN_HEARTBEAT, 32f, 0.4f);
            // Rising: rumble and dust, light damage around the idol's foot
            if (age > 20 && age < impact) {
                // Rumbles every 5 ticks with random pitch, booms every 15 and dust every 3.
                if (age % 5 == 0) sound(idolBase, SoundEvents.DEEPSLATE_BREAK, 32f, 0.4f + level.getRandom().nextFloat() * 0.2f);
                if (age % 15 == 0) sound(idolBase, SoundEvents.GENERIC_EXPLODE.value(), 16f, 0.3f);
                if (age % 3 == 0) particles(ParticleTypes.CLOUD, idolBase, 12, 7 * power, 0.05);
                // Applied every tick of the rise: 2 damage within 12 × power of the foot.
                hurtSphere(idolBase, 12 * power, 2f, 1.2, true);
            }
            if (age == impact) {
                sound(idolBase, SoundEvents.ELDER_GUARDIAN_HURT, 32f, 0.4f);
                sound(idolBase, SoundEvents.BELL_BLOCK, 32f, 0.3f);
                // The Petrify job covers 44 × power for 150 ticks, the same reach and length as
                // the gaze below.
                job(new TerrainJobs.Petrify(target, 44 * power, 150));
            }
            // Gaze: a circle growing from the target, hurting everything inside it
            if (age > impact && age <= impact + 150) {
                if (age % 6 == 0) {
                    // A stone sound marks the gaze point Layouts.idolGaze gives for this age,
                    // every 6 ticks.
                    Vec3 ray = Layouts.idolGaze(target, age, power);
                    sound(ray, SoundEvents.STONE_PLACE, 20f, 0.6f);
                }
                if (age % 30 == 0) sound(idolBase, SoundEvents.BELL_BLOCK, 24f, 0.35f);
                if (age % 5 == 0) {
                    // The square root makes the circle's area, not its radius, grow steadily: 37.5
                    // ticks in the radius is 22 at power 1.0, and after 150 ticks it is 44.
                    double rad = 44 * power * Math.sqrt((age - impact) / 150.0);
                    DamageSource gaze = source();
                    for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(rad, 40, rad), Entity::isAlive)) {
                        if (immune(e) || !(e instanceof LivingEntity liv)) continue;
                        double dx2 = e.getX() - target.x, dz2 = e.getZ() - target.z;
                        // The box is square; this circle test trims its corners.
                        if (dx2 * dx2 + dz2 * dz2 > rad * rad) continue;
                        // Caught entities take 15 damage per pulse and show white ash at
                        // mid-height.
                        harm(liv, gaze, 15f);
                        particles(ParticleTypes.WHITE_ASH, e.position().add(0, e.getBbHeight() * 0.5, 0), 20, e.getBbWidth() * 0.5, 0.02);
                    }
                }
            }
            if (age == impact + 150 + 20) sound(idolBase, SoundEvents.WARDEN_HEARTBEAT, 24f, 0.4f);
        }
    }

    /** A gunship flies over the target and strafes the ground with light and heavy shots. */
    public static class Gunship extends Strike {
        Gunship(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.GUNSHIP, t, d, c, s, p); }

        /**
         * From age 20 to 302 the plane drones overhead; from type.impactTick to 242 it fires one
         * shot on every tick, a heavy shell every 40 ticks.
         */
        @Override public void tick() {
            int impact = type.impactTick;
            if (age >= 20 && age <= 302) {
                Vec3 planePos = Layouts.gunshipPos(target, dir, age);
                if (age % 30 == 0) sound(planePos, AstralSounds.PLANE_DRONE, 96f, 0.9f);
                // One shot per tick across this window, so dozens of small craters appear.
                if (age >= impact && age <= 242) {
                    // The hit position comes from Layouts.gunshipHit for this seed and age.
                    Vec3 b = Layouts.gunshipHit(target, seed, age, power);
                    Vec3 gr = new Vec3(b.x, surfaceY(b.x, b.z), b.z);
                    // Heavy shells land on multiples of 40.
                    boolean heavy = age % 40 == 0; // every 40 ticks a heavy shell
                    // Heavy shells dig 5 × power and light ones 1.7; the Ellipsoid's last argument
                    // is true only for heavy shells.
                    double r = (heavy ? 5.0 : 1.7) * power;
                    job(new TerrainJobs.Ellipsoid(level, gr, r, r, heavy));
                    // Damage reaches three radii: 60 damage with knock 1.6 for heavy shells, 14
                    // with 0.5 for light ones.
                    hurtSphere(gr, r * 3.0, heavy ? 60f : 14f, heavy ? 1.6 : 0.5, true);
                    if (heavy) {
                        sound(gr, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.6f);
                        sound(planePos, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.4f);
                        particles(ParticleTypes.EXPLOSION_EMITTER, gr, 2, 1.0, 0);
                    } else {
                        // Light shots make sound and particles only on even ticks.
                        if (age % 2 == 0) {
                            sound(gr, SoundEvents.GENERIC_EXPLODE.value(), 12f, 1.5f + level.getRandom().nextFloat() * 0.3f);
                            particles(ParticleTypes.EXPLOSION, gr, 1, 0, 0);
                        }
                    }
                    // The cannon itself sounds every 6 ticks, from the plane's position.
                    if (age % 6 == 0) sound(planePos, SoundEvents.FIREWORK_ROCKET_BLAST, 48f, 0.4f);
                }
            }
        }
    }

    /** A beast surfaces at the target, circles it, then dives back down, throwing up ground each time. */
    public static class Leviathan extends Strike {
        Leviathan(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.LEVIATHAN, t, d, c, s, p); }

        /**
         * The beast rises under the target until type.impactTick, bursts out, circles with rumbles
         * until 150, then dives at a Layouts point, throwing clods of ground both times.
         */
        @Override public void tick() {
            int impact = type.impactTick;
            // Ambient every 8 ticks with pitch rising from 0.4 to 0.8 until impact.
            if (age < impact && age % 8 == 0) {
                sound(target, SoundEvents.ELDER_GUARDIAN_AMBIENT, 32f, 0.4f + (float) age / impact * 0.4f);
                // Clouds appear only in the last 30 ticks before impact.
                if (age > impact - 30) particles(ParticleTypes.CLOUD, target, 8, 6 * power, 0.05);
            }
            // In the last 24 ticks before impact the ground shakes every 4 ticks: 2 damage within
            // 14 × power.
            if (age > impact - 24 && age < impact && age % 4 == 0) hurtSphere(target, 14 * power, 2f, 0.8, true);
            if (age == impact) {
                double r = 14.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r, false));
                // 36 clods are thrown from a ring 1.6 crater radii wide.
                throwGround(target, r * 1.6, 36);
                hurtSphere(target, r * 2.2, 70f, 3.2, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.4f);
                sound(target, SoundEvents.ELDER_GUARDIAN_HURT, 48f, 0.5f);
                sound(target, SoundEvents.DOLPHIN_SPLASH, 48f, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 8, r * 0.5, 0);
            }
            // Orbit: rumble from the beast circling the target
            if (age > impact && age < 150 && age % 20 == 0) {
                // The rumble's position on the orbit comes from Layouts.levParam and levArc for
                // this age.
                double th = Layouts.levParam(age);
                sound(Layouts.levArc(target, dir, th), SoundEvents.ELDER_GUARDIAN_AMBIENT, 48f, 0.35f);
            }
            // The dive happens at the fixed age 150.
            if (age == 150) {
                Vec3 dive = Layouts.levDive(target, dir);
                Vec3 diveG = new Vec3(dive.x, surfaceY(dive.x, dive.z), dive.z);
                double r = 16.0 * power;
                // Dive crater radius arguments 16 and 12.8 at power 1.0.
                job(new TerrainJobs.Ellipsoid(level, diveG, r, r * 0.8, false));
                throwGround(diveG, r * 1.4, 24);
                hurtSphere(diveG, r * 2.4, 90f, 3.5, true);
                sound(diveG, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.35f);
                sound(diveG, SoundEvents.DOLPHIN_SPLASH, 48f, 0.3f);
                particles(ParticleTypes.EXPLOSION_EMITTER, diveG, 10, r * 0.5, 0);
            }
        }

        /** Throws count clods of ground outward from c at a random distance around arc,
            when terrain damage is enabled. */
        private void throwGround(Vec3 c, double arc, int count) {
            // Nothing is thrown when terrain damage is off.
            if (!AstralConfig.INSTANCE.terrainDamage) return;
            List<int[]> drops = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                // Clods come from 0.6 to 1.2 times the given arc.
                double radius = arc * (0.6 + level.getRandom().nextDouble() * 0.6);
                // Uses the level's random source, not the seed, so the clods differ each time.
                drops.add(clod(c.x + Math.cos(a) * radius, c.z + Math.sin(a) * radius,
                        Math.cos(a) * 0.7, 0.9 + level.getRandom().nextDouble() * 0.8, Math.sin(a) * 0.7));
            }
            // WORLD_SURFACE is the heightmap passed for finding each clod's ground.
            clods(this, drops, Heightmap.Types.WORLD_SURFACE);
        }
    }

    /** Anvils fall from the sky around the target as falling blocks; afterwards a sweep job runs over the area. */
    public static class AnvilRain extends Strike {
        AnvilRain(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) { super(l, WeaponType.ANVIL_RAIN, t, d, c, s, p); }

        // Spawns a falling anvil at p unless the block there is occupied
        private static void anvil(ServerLevel lv, BlockPos p) {
            // If the spawn spot is not air, no anvil is made.
            if (!lv.getBlockState(p).isAir()) return;
            FallingBlockEntity fb = FallingBlockEntity.fall(lv, p, Blocks.ANVIL.defaultBlockState());
            // The anvil hurts what it lands on, scaled by 2.5 per block fallen and capped at 60,
            // the same hurt settings vanilla anvils use.
            fb.setHurtsEntities(2.5f, 60);
            // Without item drops, anvils that break on landing leave nothing behind.
            fb.dropItem = false;
        }

        /**
         * A portal opens 64 above the target at age 10, 48 anvils drop on Layouts ticks with a
         * landing sound 24 ticks after each, and a Sweep job runs at 210.
         */
        @Override public void tick() {
            if (age == 10) sound(target.add(0, 64.0, 0), SoundEvents.END_PORTAL_SPAWN, 32f, 0.8f);
            for (int i = 0; i < 48; i++) {
                int drop = Layouts.anvilTick(i);
                if (age == drop) {
                    Vec3 aim = Layouts.anvilSpot(target, seed, i, power);
                    // Anvils appear 64 blocks above the target's height at the aimed x and z.
                    BlockPos at = new BlockPos((int) Math.floor(aim.x), (int) Math.floor(target.y + 64.0),
                            (int) Math.floor(aim.z));
                    // When the column is loaded now the anvil spawns at once; otherwise a
                    // single-column Each job is queued and its lambda spawns at the captured
                    // position, ignoring the column it is given.
                    if (TerrainJobs.loadedNow(level, at.getX(), at.getZ())) anvil(level, at);
                    else job(new TerrainJobs.Each(List.of(new int[]{at.getX(), at.getZ()}), (lv, cc) -> anvil(lv, at)));
                    // The drop sound plays at the spawn height.
                    sound(aim.add(0, 64.0, 0), SoundEvents.ITEM_BREAK.value(), 16f, 0.5f);
                }
                // The landing sound plays 24 ticks after the drop at the ground below the aim,
                // whether or not an anvil spawned.
                if (age == drop + 24) {
                    Vec3 aim = Layouts.anvilSpot(target, seed, i, power);
                    sound(new Vec3(aim.x, surfaceY(aim.x, aim.z), aim.z), SoundEvents.ANVIL_LAND, 24f, 0.8f + level.getRandom().nextFloat() * 0.4f);
                }
            }
            if (age == 210) {
                // The Sweep job covers 34 × power around the target.
                job(new TerrainJobs.Sweep(target, 34 * power));
                sound(target, SoundEvents.ENDERMAN_TELEPORT, 24f, 0.7f);
            }
        }
    }

/** The weapon table: one small class per weapon. */

    // --- Little Sun: a miniature sun that burns the area ------------------

    public static class LittleSun extends Strike {
        LittleSun(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) {
            super(l, WeaponType.LITTLE_SUN, t, d, c, s, p);
        }

        @Override
        public void tick() {
            // The sun hums until type.impactTick, then melts the area, starts fallout and burns
            // living entities in a circle every fifth tick until age 280; the sun's height follows
            // Layouts.sunHeight for the age.
            int impact = type.impactTick;
            Vec3 sun = target.add(0, Layouts.sunHeight(age), 0);
            if (age == 0) {
                sound(target, SoundEvents.BEACON_ACTIVATE, 16, 0.6f);
            }
            if (age < impact && age % 10 == 0) {
                sound(sun, SoundEvents.BLAZE_AMBIENT, 48, 0.4f);
            }
            // The impact queues a Melt of 34 × power for 180, and fallout begins.
            if (age == impact) {
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32, 1.5f);
                job(new TerrainJobs.Melt(target, 34 * power, 180));
                Fallout.start(this, target);
            }
            // The burn window ends at the fixed age 280, not at a time after impact.
            if (age >= impact && age < 280) {
                if (age % 12 == 0) {
                    sound(sun, SoundEvents.LAVA_AMBIENT, 48, 0.5f);
                }
                if (age % 20 == 0) {
                    sound(sun, SoundEvents.BLAZE_AMBIENT, 48, 0.5f);
                }
                // Heat damage every 5 ticks within the burn circle.
                if (age % 5 == 0) {
                    // The burn radius is 1.4 times the melt radius, 47.6 blocks at power 1.0; the
                    // box also spans 70 up and down.
                    double r = 34 * power * 1.4;
                    var fire = level.damageSources().inFire();
                    for (Entity e : level.getEntities((Entity) null,
                            new AABB(target, target).inflate(r, 70, r), Entity::isAlive)) {
                        if (immune(e) || !(e instanceof LivingEntity le)) {
                            continue;
                        }
                        double dx = e.getX() - target.x;
                        double dz = e.getZ() - target.z;
                        // Only living entities within the horizontal circle burn for 8 seconds and
                        // take 6 damage.
                        if (dx * dx + dz * dz <= r * r) {
                            le.igniteForSeconds(8);
                            harm(le, fire, 6);
                        }
                    }
                }
                // Once, fire is scattered over the ground around the impact.
                if (age == impact + 200 && AstralConfig.INSTANCE.terrainDamage) {
                    // Being nested in the age < 280 window, this runs only when impact + 200 falls
                    // below 280; then 140 fire columns spread over 1.3 times the melt radius.
                    scatterFire(this, 34 * power * 1.3, 140);
                }
            }
            // The sun sets at age 280.
            if (age == 280) {
                sound(sun, SoundEvents.BEACON_DEACTIVATE, 32, 0.6f);
            }
        }
    }

    // --- Ghost Train: a phantom locomotive that drives through ------------

    public static class GhostTrain extends Strike {
        GhostTrain(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) {
            super(l, WeaponType.GHOST_TRAIN, t, d, c, s, p);
        }

        @Override
        public void tick() {
            // A gate opens 70 blocks behind the target; whistles come 16 and 10 ticks before
            // impact; from impact to age 200 the train's front moves along dir, carving a Corridor
            // and flinging entities near its nose.
            int impact = type.impactTick;
            Vec3 gate = target.add(dir.scale(-70)).add(0, 6, 0);
            if (age == 4) {
                sound(gate, SoundEvents.END_PORTAL_SPAWN, 32, 0.6f);
            }
            // First whistle, 16 ticks before the train appears.
            if (age == impact - 16) {
                sound(gate, SoundEvents.NOTE_BLOCK_FLUTE.value(), 64, 0.5f);
            }
            if (age == impact - 10) {
                sound(gate, SoundEvents.NOTE_BLOCK_FLUTE.value(), 64, 0.6f);
            }
            if (age == impact) {
                // The corridor's last argument is -70 + 1.5 × (200 - impact); with an impactTick
                // of 100 that gives 80.
                job(new TerrainJobs.Corridor(level, target, dir, 4.5 * power, -70 + 1.5 * (200 - impact)));
            }
            // The train runs until the fixed age 200.
            if (age >= impact && age <= 200) {
                // The front's distance along dir comes from Layouts.trainFront for this age.
                double front = Layouts.trainFront(age);
                // Sounds play from the nose, 3 blocks above the front.
                Vec3 nose = target.add(dir.scale(front)).add(0, 3, 0);
                if (age % 6 == 0) {
                    sound(nose, SoundEvents.MINECART_RIDING, 48, 0.6f);
                }
                if (age % 40 == 20) {
                    sound(nose, SoundEvents.NOTE_BLOCK_FLUTE.value(), 64, 0.55f);
                }
                if (age % 10 == 0) {
                    sound(nose, SoundEvents.STONE_BREAK, 32, 0.5f);
                }
                var src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(nose, nose).inflate(7 * power, 10, 7 * power), Entity::isAlive)) {
                    if (immune(e)) {
                        continue;
                    }
                    double dx = e.getX() - target.x, dz = e.getZ() - target.z;
                    // Distance along the line from the target, using dir's x and z.
                    double along = dx * dir.x + dz * dir.z;
                    // Only entities from 4 blocks behind the front to 7 ahead are hit.
                    if (along < front - 4 || along > front + 7) {
                        continue;
                    }
                    // Velocity is replaced: 2.4 along dir with up to ±0.5 random jitter on each
                    // horizontal axis, and 1.3 up.
                    e.setDeltaMovement(dir.x * 2.4 + (level.getRandom().nextDouble() - 0.5),
                            1.3, dir.z * 2.4 + (level.getRandom().nextDouble() - 0.5));
                    syncMotion(e);
                    if (e instanceof LivingEntity le) {
                        // Living entities take 60 damage on every tick they stay in the band.
                        harm(le, src, 60);
                    }
                }
            }
        }
    }

    // --- Chaos die: a tumbling die that picks the next weapon -------------

    public static class ChaosDie extends Strike {
        ChaosDie(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) {
            super(l, WeaponType.CHAOS_DIE, t, d, c, s, p);
        }

        @Override
        public void tick() {
            // The die bounces at fixed ages, settles at Layouts.DIE_SETTLE and then starts a
            // different weapon for the same caster at the same target.
            if (age == 0) {
                sound(target.add(0, 40, 0), SoundEvents.BAT_TAKEOFF, 24, 0.5f);
            }
            // Four bounces at 28, 48, 58 and 66, with pitch 0.5 + (b - 28) / 80 giving 0.5, 0.75,
            // 0.875 and 0.975.
            for (int b : new int[] {28, 48, 58, 66}) {
                if (age == b) {
                    sound(target, SoundEvents.WOOD_HIT, 32, 0.5f + (b - 28) / 80f);
                    // Each bounce hurts within 10 × power with 10 damage.
                    hurtSphere(target, 10 * power, 10, 1.5, true);
                    particles(ParticleTypes.CLOUD, target, 12, 3 * power, 0.05);
                }
            }
            if (age == Layouts.DIE_SETTLE) {
                sound(target, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 32, 1f);
                // caster() yields the casting player; when it is null no follow-up strike starts.
                ServerPlayer cp = caster();
                if (cp == null) {
                    return;
                }
                // Builds the list of every weapon type but CHAOS_DIE itself, so the die never
                // rolls another die.
                List<WeaponType> choices = new ArrayList<>();
                for (WeaponType t : WeaponType.values()) {
                    if (t != type) {
                        choices.add(t);
                    }
                }
                // A Random seeded with the strike seed picks the index, so the same seed always
                // picks the same weapon.
                WeaponType chosen = choices.get(new Random(seed).nextInt(choices.size()));
                // The chosen weapon starts through StrikeManager with the same target and
                // direction.
                StrikeManager.start(level, cp, chosen, target, dir);
            }
        }
    }

    // --- Behemoth: a ghostly beast whose breath tears the ground ----------

    public static class Behemoth extends Strike {
        Behemoth(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) {
            super(l, WeaponType.BEHEMOTH, t, d, c, s, p);
        }

        @Override
        public void tick() {
            // The beast walks in with hurting steps, roars 46 ticks before impact, charges for 40
            // ticks, then breathes for 111 ticks along a beam path from Layouts, burning and
            // cratering the ground, and roars again at 250.
            int impact = type.impactTick;
            // Where the beast stands comes from Layouts.behemothPos, snapped to the ground.
            Vec3 xz = Layouts.behemothPos(target, dir);
            Vec3 feet = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age == 4) {
                sound(feet, SoundEvents.END_PORTAL_SPAWN, 48, 0.4f);
            }
            // Steps every 14 ticks from 28 until 45 ticks before impact, each hurting within 20 ×
            // power for 6 damage.
            if (age > 24 && age < impact - 44 && age % 14 == 0) {
                sound(feet, SoundEvents.RAVAGER_STEP, 64, 0.4f);
                hurtSphere(feet, 20 * power, 6, 1.2, true);
            }
            if (age == impact - 46) {
                sound(feet, AstralSounds.BEHEMOTH_ROAR, 96, 1f);
            }
            if (age > impact - 40 && age < impact && age % 5 == 0) {
                // The charge pitch rises from 0.5 to 1.5 over the last 40 ticks, every 5 ticks.
                sound(feet, SoundEvents.RESPAWN_ANCHOR_CHARGE, 48, 0.5f + (age - (impact - 40)) / 40f);
            }
            // Breath runs from impact to 110 ticks after it, inclusive.
            if (age >= impact && age <= impact + 110) {
                // The breath's ground point comes from Layouts.behemothBeam for this age.
                Vec3 b = Layouts.behemothBeam(target, dir, age, power);
                Vec3 burn = new Vec3(b.x, surfaceY(b.x, b.z), b.z);
                // The breath sound, every 20 ticks.
                if ((age - impact) % 20 == 0) {
                    sound(burn, AstralSounds.BREATH_BEAM, 64, 1f);
                }
                // The rear blast, every 22 ticks.
                if ((age - impact) % 22 == 0) {
                    sound(feet, AstralSounds.REAR_BLAST, 96, 1f);
                }
                // A crater of 6 by 5 × power every 3 ticks.
                if (age % 3 == 0) {
                    job(new TerrainJobs.Ellipsoid(level, burn, 6 * power, 5 * power, true));
                    particles(ParticleTypes.SOUL_FIRE_FLAME, burn, 30, 4 * power, 0.2);
                }
                // A Surface job of 12 × power every 6 ticks.
                if (age % 6 == 0) {
                    job(new TerrainJobs.Surface(burn, 12 * power, 4));
                    sound(burn, SoundEvents.GENERIC_EXPLODE.value(), 24, 0.6f);
                }
                var src = source();
                // Living entities in a box of half-width 9 × power and 40 up and down burn for 8
                // seconds and take 30 damage every tick.
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(burn, burn).inflate(9 * power, 40, 9 * power), Entity::isAlive)) {
                    if (immune(e) || !(e instanceof LivingEntity le)) {
                        continue;
                    }
                    le.igniteForSeconds(8);
                    harm(le, src, 30);
                }
            }
            if (age == 250) {
                sound(feet, AstralSounds.BEHEMOTH_ROAR, 96, 0.85f);
            }
        }
    }

    // --- Araz: the black worm, anger by degrees ---------------------------

    public static class Araz extends Strike {
        Araz(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) {
            super(l, WeaponType.ARAZ, t, d, c, s, p);
        }

        @Override
        public void tick() {
            // Works on the horizontal part of dir only.
            Vec3 dh = new Vec3(dir.x, 0, dir.z);
            // Falls back to +Z when dir has almost no horizontal part; a squared length under
            // 1.0e-4 means under 0.01 blocks.
            dh = dh.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : dh.normalize();
            // Where Araz stands comes from Layouts.arazPos for that direction and is snapped to
            // the ground.
            Vec3 xz = Layouts.arazPos(target, dh);
            Vec3 feet = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age == 0) {
                sound(feet, AstralSounds.ARAZ_GLITCH, 24, 1f);
            }
            if (age == 14) {
                sound(feet, AstralSounds.ARAZ_STARE, 24, 1f);
            }
            if (age == 40) {
                sound(feet, AstralSounds.ARAZ_MURMUR, 24, 1f);
            }
            // The heartbeat quickens as it drifts near
            boolean close = age >= 32;
            // Beats every 20 ticks before age 32 and every 10 from then on: ages 0, 20, 40, 50 and
            // 60; close also raises the pitch from 0.7 to 1.0.
            if (age < 62 && age % (close ? 10 : 20) == 0) {
                sound(target, SoundEvents.WARDEN_HEARTBEAT, 48, close ? 1.0f : 0.7f);
            }
            if (age == 50) {
                sound(feet, AstralSounds.ARAZ_HUNT, 24, 1f);
            }
            if (age == 62) {
                sound(feet, AstralSounds.ARAZ_SCREAM, 24, 1f);
                sound(feet, SoundEvents.WARDEN_EMERGE, 48, 0.6f);
                particles(ParticleTypes.SQUID_INK, feet.add(0, 44 * power, 0), 160, 6 * power, 0.25);
            }
            // Each slam in Layouts.ARAZ_SLAMS is preceded by a swoop 6 ticks earlier.
            for (int i = 0; i < Layouts.ARAZ_SLAMS.length; i++) {
                if (age == Layouts.ARAZ_SLAMS[i] - 6) {
                    sound(target, SoundEvents.PHANTOM_SWOOP, 32, 0.5f);
                }
                if (age == Layouts.ARAZ_SLAMS[i]) {
                    // The slam point comes from Layouts.arazSlam; the feet position sets which way
                    // the faults run.
                    slam(Layouts.arazSlam(target, dh, i, power), feet, i);
                }
            }
            // Six shafts strike at the fixed age 160.
            if (age == 160) {
                plunge(dh);
            }
            // Between 161 and 189 the heartbeat grows, louder and higher every 6 ticks, with ink
            // spreading over 0.6 of 30 × power.
            if (age > 160 && age < 190 && age % 6 == 0) {
                // near runs from 0 at age 160 toward 1 at 190.
                float near = (age - 160) / 30f;
                sound(target, SoundEvents.WARDEN_HEARTBEAT, 32 + 32 * near, 0.5f + 0.3f * near);
                particles(ParticleTypes.SQUID_INK, target.add(0, 0.5, 0), 30, 30 * power * 0.6, 0.02);
            }
            if (age == 180) {
                sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 48, 0.6f);
            }
            if (age == 190) {
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 64, 0.6f);
                sound(feet, AstralSounds.ARAZ_SCREAM, 24, 0.8f);
                // Three cleave lines through the target, 60 degrees apart, so they form six
                // spokes; each line's half-length is 28.5 × power.
                for (int r = 0; r < 3; r++) {
                    // Math.floorMod keeps the seed's share non-negative, so a seed of -3 gives 4
                    // and turns the spokes by 0.8 radians.
                    double a = r * Math.PI / 3 + Math.floorMod(seed, 7) * 0.2;
                    Vec3 along = new Vec3(Math.cos(a), 0, Math.sin(a));
                    job(new TerrainJobs.Cleave(level, target, along, 30 * power * 0.95, 1.6 * power, 7));
                }
                // The Spikes: cylinders of darkness erupt in sequence.
                job(new TerrainJobs.ArazSpikes(target, seed, power));
            }
            // The spike window runs from 190 to 219 inclusive.
            if (age >= 190 && age <= 219) {
                for (int k = 0; k < 46; k++) {
                    // Each of the 46 entries holds x, z, a box height, a radius and the tick the
                    // spike rises, in that order of use.
                    double[] sp = Layouts.arazSpike(target, seed, k, power);
                    // The tick is stored as a double and cast back for this comparison.
                    if (age == (int) sp[4]) {
                        spike(sp, k);
                    }
                }
            }
            if (age == 234) {
                sound(feet, AstralSounds.ARAZ_GIGGLE, 24, 1f);
            }
            if (age == 270) {
                sound(feet, AstralSounds.ARAZ_VANISH, 24, 1f);
                particles(ParticleTypes.LARGE_SMOKE, feet.add(0, 30, 0), 120, 8, 0.02);
            }
        }

        /**
         * One slam: a crater at the ground under the slam point, two faults crossing there, damage
         * and a lift around it.
         */
        private void slam(Vec3 at, Vec3 feet, int i) {
            Vec3 hit = new Vec3(at.x, surfaceY(at.x, at.z), at.z);
            // Crater radius arguments 5 and 3 at power 1.0.
            double r = 5 * power;
            job(new TerrainJobs.Ellipsoid(level, hit, r, r * 0.6, true));
            // The fault runs outward, away from where it stands.
            Vec3 out = new Vec3(hit.x - feet.x, 0, hit.z - feet.z);
            // If the slam lands right under Araz there is no outward direction, so +X is used
            // instead.
            out = out.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : out.normalize();
            // The main fault runs outward, 11 × power long, with a second shorter one across it.
            job(new TerrainJobs.Cleave(level, hit, out, 11 * power, 1.1 * power, 3));
            job(new TerrainJobs.Cleave(level, hit, new Vec3(-out.z, 0, out.x), 7 * power, 0.9 * power, 2));
            // Zero knock here; the lift comes from knockUp just after.
            hurtSphere(hit, 10 * power, 45, 0.0, true);
            knockUp(hit, 11 * power, 1.1); // Lifts the entities around the hit.
            sound(hit, SoundEvents.WARDEN_ATTACK_IMPACT, 48, 0.5f);
            sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 40, 0.6f + 0.05f * i);
            particles(ParticleTypes.EXPLOSION, hit.add(0, 1, 0), 6, r * 0.6, 0.0);
            particles(ParticleTypes.SQUID_INK, hit.add(0, 1, 0), 60, r * 0.6, 0.15);
            particles(ParticleTypes.LARGE_SMOKE, hit.add(0, 1, 0), 30, r, 0.05);
        }

        private void plunge(Vec3 dh) {
            // Six shafts strike the ground along the sprint line.
            for (int j = 0; j < 6; j++) {
                // Shaft positions come from Layouts.arazPlunge along the sprint line.
                Vec3 p = Layouts.arazPlunge(target, dh, j, power);
                Vec3 hit = new Vec3(p.x, surfaceY(p.x, p.z), p.z);
                job(new TerrainJobs.Ellipsoid(level, hit, 2.2 * power, 4 * power, true));
                particles(ParticleTypes.SQUID_INK, hit.add(0, 1, 0), 40, 2 * power, 0.1);
            }
            // The damage and sounds for all six shafts are centred on the first shaft's point
            // only.
            Vec3 mid = Layouts.arazPlunge(target, dh, 0, power);
            hurtSphere(mid, 9 * power, 30, 1.5, true);
            sound(mid, SoundEvents.WARDEN_DIG, 64, 0.5f);
            sound(mid, SoundEvents.GENERIC_EXPLODE.value(), 48, 0.4f);
        }

        private void spike(double[] sp, int k) {
            Vec3 base = new Vec3(sp[0], surfaceY(sp[0], sp[1]), sp[1]);
            // The pillar's reach is its own radius plus 1.8 × power.
            double reach = sp[3] + 1.8 * this.power; // The pillar widens with its strength.
            // The box reaches the stored box height up and down, with the radius sideways.
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(base, base).inflate(reach, sp[2], reach), Entity::isAlive)) {
                if (immune(e)) {
                    continue;
                }
                double dx = e.getX() - base.x, dz = e.getZ() - base.z;
                // The circle test trims the box to the pillar.
                if (dx * dx + dz * dz > reach * reach) {
                    continue;
                }
                if (e instanceof LivingEntity le) {
                    harm(le, source(), 34);
                }
                // Every caught entity, living or not, is pushed outward by 8% of its offset and
                // 1.25 up; push adds to the existing motion.
                e.push(dx * 0.08, 1.25, dz * 0.08);
                syncMotion(e);
            }
            // Even spikes play an impact and every third one a dripstone sound.
            if (k % 2 == 0) {
                sound(base, SoundEvents.WARDEN_ATTACK_IMPACT, 32, 0.7f + (k % 5) * 0.08f);
            }
            if (k % 3 == 0) {
                sound(base, SoundEvents.POINTED_DRIPSTONE_LAND, 32, 0.5f);
            }
            particles(ParticleTypes.SQUID_INK, base.add(0, 1, 0), 14, sp[3], 0.12);
            particles(ParticleTypes.LARGE_SMOKE, base.add(0, 1, 0), 6, sp[3], 0.03);
            // A few spikes only push; the rest tear the ground as they rise.
            if (k % 3 != 0) {
                job(new TerrainJobs.Ellipsoid(level, base, sp[3] * 1.5, sp[3], true));
            }
        }

        /**
         * Lifts every non-immune entity within a sphere, harder near the centre.
         */
        private void knockUp(Vec3 c, double radius, double lift) {
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(radius),
                    Entity::isAlive)) {
                if (immune(e)) {
                    continue;
                }
                // Measured from the entity's feet.
                double d = e.position().distanceTo(c);
                if (d > radius) {
                    continue;
                }
                // f is 1 at the centre and 0 at the edge.
                double f = 1.0 - d / radius;
                // The push adds lift × (0.4 + 0.6f) upward: 1.1 at the centre and 0.44 at the edge
                // for a lift of 1.1.
                e.push(0, lift * (0.4 + 0.6 * f), 0);
                syncMotion(e);
            }
        }
    }

    // --- Trade Offer: the deal that arrives bearing gifts -----------------

    public static class TradeOffer extends Strike {
        TradeOffer(ServerLevel l, Vec3 t, Vec3 d, UUID c, long s, double p) {
            super(l, WeaponType.TRADE_OFFER, t, d, c, s, p);
        }

        @Override
        public void tick() {
            // A villager arrives, trades and agrees, then a shot falls for 50 ticks onto the
            // target, blows a crater, pays in emerald blocks 60 ticks later and refuses at age
            // 200.
            int impact = type.impactTick;
            // The falling stage begins 50 ticks before impact.
            int fall = impact - 50;
            // The villager's spot comes from Layouts.villagerPos, snapped to the ground.
            Vec3 xz = Layouts.villagerPos(target, dir);
            Vec3 feet = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age == 4) {
                sound(feet, SoundEvents.END_PORTAL_SPAWN, 40, 0.5f);
            }
            if (age == 34) {
                sound(feet, SoundEvents.VILLAGER_AMBIENT, 96, 0.5f);
            }
            // The trade sound comes 16 ticks before the fall begins.
            if (age == fall - 16) {
                sound(feet, SoundEvents.VILLAGER_TRADE, 96, 0.5f);
            }
            if (age == fall) {
                sound(feet, SoundEvents.VILLAGER_YES, 96, 0.5f);
            }
            // Chimes every 6 ticks during the fall, pitch rising from about 0.6 to 1.6.
            if (age > fall && age < impact && age % 6 == 0) {
                sound(target, SoundEvents.NOTE_BLOCK_CHIME.value(), 32, 0.6f + (age - fall) / 50f);
            }
            if (age == impact) {
                // Crater radius arguments 20 and 14 at power 1.0, false as the last argument;
                // damage reaches 44 blocks.
                double r = 20 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.7, false));
                hurtSphere(target, r * 2.2, 95, 3.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 48, 0.5f);
                sound(target, SoundEvents.GLASS_BREAK, 48, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, r * 0.4, 0.0);
                particles(ParticleTypes.HAPPY_VILLAGER, target, 120, r, 0.0);
            }
            if (age == impact + 60) { // The payment arrives some time after the impact
                payment();
                sound(target, SoundEvents.PLAYER_LEVELUP, 32, 0.6f);
            }
            if (age == 200) {
                sound(feet, SoundEvents.VILLAGER_NO, 96, 0.5f);
            }
        }

        private void payment() {
            // No payment when terrain damage is off.
            if (!AstralConfig.INSTANCE.terrainDamage) {
                return;
            }
            // Seeded from the strike seed, so the same 18 columns get paid for the same seed.
            Random rnd = new Random(seed);
            List<int[]> cols = new ArrayList<>();
            for (int i = 0; i < 18; i++) {
                // Columns fall within 9 × power of the target; the plain uniform distance bunches
                // them toward the centre.
                double a = rnd.nextDouble() * Math.PI * 2, d = rnd.nextDouble() * 9 * power;
                cols.add(new int[] {(int) Math.floor(target.x + Math.cos(a) * d),
                        (int) Math.floor(target.z + Math.sin(a) * d)});
            }
            // Ground.near gets a reference height 14 × power below the target rather than the
            // target height fires() uses.
            final double refY = target.y - 14 * power;
            job(new TerrainJobs.Each(cols, (lv, c) -> {
                var top = new BlockPos(c[0], Ground.near(lv, c[0], c[1], refY,
                        Heightmap.Types.MOTION_BLOCKING), c[1]);
                // Emerald blocks go only where the found block is air, set with flag 3.
                if (lv.getBlockState(top).isAir()) {
                    lv.setBlock(top, Blocks.EMERALD_BLOCK.defaultBlockState(), 3);
                }
            }));
        }
    }

/** The per-weapon strikes and their shared primitives. */

    /** Colossal creeper: hurting steps as it walks in, then one large blast at the target. */
    public static class ColossalCreeper extends Strike {
        ColossalCreeper(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.COLOSSAL_CREEPER, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The creeper walks in with hurting steps from 36 to 81, hisses at 88 and explodes at
            // type.impactTick.
            int detonation = type.impactTick;
            // Its position moves with age along Layouts.creeperPos, snapped to the ground below.
            Vec3 lift = Layouts.creeperPos(target, dir, age);
            Vec3 sky = new Vec3(lift.x, surfaceY(lift.x, lift.z), lift.z);

            if (age == 4) sound(sky, SoundEvents.END_PORTAL_SPAWN, 40, 0.5F);

            // Heavy steps that hurt whatever stands at its feet.
            if (age > 30 && age < 88 && age % 9 == 0) {
                // Steps on multiples of 9 between 31 and 87, each hurting within 9 × power with 8
                // damage.
                sound(sky, SoundEvents.RAVAGER_STEP, 48, 0.5F);
                hurtSphere(sky, 9 * power, 8F, 1.5, true);
            }

            // The fuse hiss before the blast.
            if (age == 88) sound(target, SoundEvents.CREEPER_PRIMED, 96, 0.5F);

            if (age == detonation) {
                // Reach 30 at power 1.0; crater radius arguments 30 and 21.6, damage to twice the
                // reach.
                double reach = 30 * power;
                job(new TerrainJobs.Ellipsoid(level, target, reach, reach * 0.72, true));
                hurtSphere(target, reach * 2.0, 130F, 4.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96, 0.45F);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96, 0.7F);
                sound(target, AstralSounds.HEAVY_BLAST, 96, 0.8F);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, reach * 0.5, 0);
            }
        }
    }

    /** Ghast barrage: six fireballs warned and fired in turn, the last one larger. */
    public static class GhastBarrage extends Strike {
        GhastBarrage(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.GHAST_BARRAGE, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The ghast's perch moves with age along Layouts.ghastPos; all ghast sounds come from
            // it.
            Vec3 perch = Layouts.ghastPos(target, dir, age);
            if (age == 4) sound(perch, SoundEvents.END_PORTAL_SPAWN, 40, 0.6F);

            if (age == 30) sound(perch, SoundEvents.GHAST_SCREAM, 96, 0.5F);

            for (int i = 0; i < 6; i++) {
                // Each of six shots warns 12 ticks before its Layouts tick, shoots on it and lands
                // 24 ticks later.
                int warn = Layouts.ghastShotTick(i);
                int vanish = warn + 24;

                if (age == warn - 12) sound(perch, SoundEvents.GHAST_WARN, 96, 0.55F);
                if (age == warn) sound(perch, SoundEvents.GHAST_SHOOT, 96, 0.5F);

                if (age == vanish) {
                    Vec3 spot = Layouts.ghastShot(target, seed, i, power);
                    Vec3 ground = new Vec3(spot.x, surfaceY(spot.x, spot.z), spot.z);
                    boolean last = i == 5;
                    // The sixth shot is larger: reach 15 against 9 at power 1.0.
                    double reach = (last ? 15 : 9) * power;

                    job(new TerrainJobs.Ellipsoid(level, ground, reach, reach * 0.8, true));
                    // A Surface job 1.8 times the reach surrounds each crater.
                    job(new TerrainJobs.Surface(ground, reach * 1.8, 6));
                    // Damage reaches 2.4 times the reach: 90 for the last shot, 55 for the others.
                    hurtSphere(ground, reach * 2.4, last ? 90F : 55F, 2.0, true);
                    // The burn box is a cube of twice the reach with no distance test.
                    for (Entity e : level.getEntities((Entity) null, new AABB(ground, ground).inflate(reach * 2), Entity::isAlive)) {
                        if (!immune(e) && e instanceof LivingEntity liv) liv.igniteForSeconds(8);
                    }
                    sound(ground, SoundEvents.GENERIC_EXPLODE.value(), 48, last ? 0.5F : 0.8F);
                    particles(ParticleTypes.EXPLOSION_EMITTER, ground, 3, reach * 0.4, 0);
                    particles(ParticleTypes.LAVA, ground, 20, reach * 0.5, 0);
                }
            }

            // A last scream.
            if (age == 250) {
                sound(perch, SoundEvents.GHAST_SCREAM, 64, 0.6F);
            }
        }
    }

    /** Iron colossus: steps, then a stomp that craters, heaves clods and flings what stands near. */
    public static class IronColossus extends Strike {
        IronColossus(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.IRON_COLOSSUS, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The colossus walks in with steps at 24, 36 and 48, groans at 60, stomps at
            // type.impactTick and takes a last step at 180.
            int stomp = type.impactTick;
            // Its spot comes from Layouts.golemPos, snapped to the ground.
            Vec3 march = Layouts.golemPos(target, dir);
            Vec3 ground = new Vec3(march.x, surfaceY(march.x, march.z), march.z);

            if (age == 4) sound(ground, SoundEvents.END_PORTAL_SPAWN, 40, 0.5F);

            if (age > 20 && age < 60 && age % 12 == 0) {
                sound(ground, SoundEvents.IRON_GOLEM_STEP, 64, 0.5F);
            }

            if (age == 60) sound(ground, SoundEvents.IRON_GOLEM_HURT, 64, 0.5F);

            if (age == stomp) {
                // Crater radius 15 and fling radius 46 at power 1.0.
                double crater = 15 * power;
                double radius = 46 * power;
                // A shallow crater: radius arguments 15 and 6.75 at power 1.0, false as the last
                // argument.
                job(new TerrainJobs.Ellipsoid(level, target, crater, crater * 0.45, false));
                // 60 clods thrown from a ring 2.2 crater radii wide.
                heave(target, crater * 2.2, 60);

                DamageSource src = source();
                // The box reaches 24 up and down; the distance test below trims it to a sphere.
                for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(radius, 24, radius), Entity::isAlive)) {
                    if (immune(e)) continue;
                    // Measured from the entity's feet.
                    double d = e.position().distanceTo(target);
                    if (d > radius) continue;
                    // Harder and lifted the closer to the boot.
                    double t = 1.0 - d / radius;
                    // Damage goes from 20 at the edge to 90 at the centre; 23 blocks out of 46, t
                    // is 0.5, giving 55.
                    if (e instanceof LivingEntity liv) harm(liv, src, (float) (20 + 70 * t));
                    // The push adds 1.2 upward at the edge and 2.8 at the centre, 2.0 in the
                    // example.
                    e.push(0, 1.2 + 1.6 * t, 0);
                    syncMotion(e);
                }
                sound(target, SoundEvents.IRON_GOLEM_ATTACK, 96, 0.5F);
                sound(target, SoundEvents.ANVIL_LAND, 64, 0.5F);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 64, 0.5F);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, crater * 0.5, 0);
            }

            // One more step afterwards.
            if (age == 180) {
                sound(ground, SoundEvents.IRON_GOLEM_STEP, 64, 0.5F);
            }
        }

        /** A ring of clods kicked up by the stomp, flung radially. */
        private void heave(Vec3 c, double radius, int clods) {
            // No clods when terrain damage is off.
            if (!AstralConfig.INSTANCE.terrainDamage) return;
            List<int[]> ties = new ArrayList<>();
            for (int i = 0; i < clods; i++) {
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                // Clods come from 0.5 to 1.1 times the given radius.
                double r = radius * (0.5 + level.getRandom().nextDouble() * 0.6);
                // Each flies out at 0.5 horizontally and 1.0 to 1.9 upward, using the level
                // random, so the pattern changes every time.
                ties.add(clod(c.x + Math.cos(a) * r, c.z + Math.sin(a) * r,
                        Math.cos(a) * 0.5, 1.0 + level.getRandom().nextDouble() * 0.9, Math.sin(a) * 0.5));
            }
            clods(this, ties, Heightmap.Types.WORLD_SURFACE);
        }
    }

    /** Wither: roars, then ten skulls loosed one at a time. */
    public static class Wither extends Strike {
        Wither(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.WITHER, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The wither's position moves with age along Layouts.witherPos; shooting sounds come
            // from there.
            Vec3 wraith = Layouts.witherPos(target, dir, age);
            if (age == 6) sound(wraith, SoundEvents.WITHER_SPAWN, 96, 1.0F);

            // Ambient calls at the fixed ages 60 and 170.
            if (age == 60 || age == 170) {
                sound(wraith, SoundEvents.WITHER_AMBIENT, 96, 0.8F);
            }

            for (int i = 0; i < 10; i++) {
                // Each of ten shots fires on its Layouts tick and bursts 20 ticks later.
                int fire = Layouts.witherShotTick(i);
                int burst = fire + 20;

                if (age == fire) sound(wraith, SoundEvents.WITHER_SHOOT, 96, 0.8F + (i % 3) * 0.1F);

                if (age == burst) {
                    Vec3 spot = Layouts.witherShot(target, seed, i, power);
                    Vec3 ground = new Vec3(spot.x, surfaceY(spot.x, spot.z), spot.z);
                    // The tenth skull is far larger: reach 17 against 7 at power 1.0.
                    double reach = (i == 9 ? 17 : 7) * power;

                    // Craters pass false as the last argument.
                    job(new TerrainJobs.Ellipsoid(level, ground, reach, reach * 0.8, false));
                    // Damage reaches 2.4 times the reach: 110 with knock 3.0 for the last, 50 with
                    // 1.5 for the others.
                    hurtSphere(ground, reach * 2.4, i == 9 ? 110F : 50F, i == 9 ? 3.0 : 1.5, true);
                    sound(ground, SoundEvents.GENERIC_EXPLODE.value(), 48, i == 9 ? 0.5F : 0.8F);
                    sound(ground, SoundEvents.WITHER_BREAK_BLOCK, 32, 0.7F);
                    particles(ParticleTypes.EXPLOSION_EMITTER, ground, i == 9 ? 6 : 1, reach * 0.3, 0);
                    particles(ParticleTypes.LARGE_SMOKE, ground, 30, reach * 0.5, 0.02);
                }
            }

            if (age == 250) {
                sound(wraith, SoundEvents.WITHER_AMBIENT, 64, 0.6F);
            }
        }
    }

    /** Sonic boom: heartbeats and a charge-up, then one beam from the chest toward the target. */
    public static class SonicBoom extends Strike {
        SonicBoom(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.SONIC_BOOM, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The warden emerges, beats its heart every 12 ticks until the shot, roars at 56,
            // charges 34 ticks before type.impactTick, then fires one beam and digs away at 190.
            int fire = type.impactTick;
            // The warden's spot comes from Layouts.wardenPos, snapped to the ground.
            Vec3 base = Layouts.wardenPos(target, dir);
            Vec3 ground = new Vec3(base.x, surfaceY(base.x, base.z), base.z);

            if (age == 4) sound(ground, SoundEvents.WARDEN_EMERGE, 96, 0.6F);

            if (age < fire && age % 12 == 0) {
                sound(ground, SoundEvents.WARDEN_HEARTBEAT, 48, 0.8F);
            }

            if (age == 56) sound(ground, SoundEvents.WARDEN_ROAR, 96, 0.7F);
            if (age == fire - 34) sound(ground, SoundEvents.WARDEN_SONIC_CHARGE, 96, 0.8F);

            if (age == fire) {
                // The beam starts at chest height, 31 × power above the ground.
                Vec3 chest = ground.add(0, 31 * power, 0);
                // The beam aims from the chest to the target, so it slopes downward.
                Vec3 axis = target.subtract(chest).normalize();
                // The tunnel begins 10 blocks out from the chest.
                Vec3 far = chest.add(axis.scale(10));

                // The tunnel is 150 long with radius 5 × power, the same span as the damage
                // spheres below.
                job(new TerrainJobs.Tunnel(far, axis, 150, 5 * power, 14));
                // Spheres are spaced 8 blocks apart from 10 to 146 along the beam, 18 in all; with
                // radius 9 × power they overlap, so the line is covered without gaps.
                for (double s = 10; s < 150; s += 8) {
                    hurtSphere(chest.add(axis.scale(s)), 9 * power, 70F, 2.5, false);
                }
                sound(chest, SoundEvents.WARDEN_SONIC_BOOM, 96, 0.7F);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 48, 0.5F);
                particles(ParticleTypes.SONIC_BOOM, target, 6, 4 * power, 0);
            }

            if (age == 190) sound(ground, SoundEvents.WARDEN_DIG, 96, 0.6F);
        }
    }

    /** Borrowed land: a box carved out at the target, then a blast on the same spot. */
    public static class BorrowedLand extends Strike {
        BorrowedLand(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.BORROWED_LAND, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The enderman appears at 6, stares at 40, carves a box at type.impactTick that hurts
            // and lifts what stands in it, leaves at 130, returns high above at 150 and brings
            // down a blast at 180.
            int carve = type.impactTick;
            // Its spot comes from Layouts.endermanPos, snapped to the ground.
            Vec3 base = Layouts.endermanPos(target, dir);
            Vec3 ground = new Vec3(base.x, surfaceY(base.x, base.z), base.z);

            if (age == 6) sound(ground, SoundEvents.ENDERMAN_TELEPORT, 64, 0.5F);
            if (age == 40) sound(ground, SoundEvents.ENDERMAN_STARE, 64, 0.6F);

            if (age == carve) {
                // Half-width 9 at power 1.0; the Box job gets 12 × power and 6 × power as its
                // other two sizes.
                double half = 9 * power;
                job(new TerrainJobs.Box(level, target, half, 12 * power, 6 * power));

                DamageSource src = source();
                // The entity box reaches 12 × power above and below the target.
                for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(half, 12 * power, half), Entity::isAlive)) {
                    if (immune(e)) continue;
                    // Living entities take 20 damage, and every caught entity, living or not, gets
                    // 1.6 upward added.
                    if (e instanceof LivingEntity liv) harm(liv, src, 20F);
                    e.push(0, 1.6, 0);
                    syncMotion(e);
                }
                sound(target, SoundEvents.ENDERMAN_SCREAM, 64, 0.5F);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32, 0.4F);
            }

            if (age == 130) sound(ground, SoundEvents.ENDERMAN_TELEPORT, 64, 0.5F);
            if (age == 150) sound(target.add(0, 120, 0), SoundEvents.ENDERMAN_TELEPORT, 96, 0.4F);

            if (age == 180) {
                // Final blast radius arguments 17 and 11.05, damage to 2.2 times that.
                double reach = 17 * power;
                job(new TerrainJobs.Ellipsoid(level, target, reach, reach * 0.65, false));
                hurtSphere(target, reach * 2.2, 110F, 3.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 64, 0.5F);
                sound(target, AstralSounds.HEAVY_BLAST, 64, 0.9F);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, reach * 0.4, 0);
            }
        }
    }

    /** Mega TNT: a landing thud, the main blast, then eight smaller blasts around it. */
    public static class MegaTnt extends Strike {
        MegaTnt(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.MEGA_TNT, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The crate lands at 50 with a thud that hurts, the fuse is lit at 53, the main blast
            // comes at type.impactTick and eight smaller blasts 34 ticks later.
            int boom = type.impactTick;

            if (age == 4) sound(target.add(0, 110, 0), SoundEvents.END_PORTAL_SPAWN, 40, 0.6F);

            // The landing hurts within 14 × power with 30 damage.
            if (age == 50) {
                sound(target, SoundEvents.ANVIL_LAND, 64, 0.4F);
                hurtSphere(target, 14 * power, 30F, 1.5, true);
            }

            // The fuse is lit.
            if (age == 53) sound(target, SoundEvents.TNT_PRIMED, 96, 0.5F);

            if (age == boom) {
                // Main reach 34 at power 1.0: crater radius arguments 34 and 25.5, damage to 68
                // blocks.
                double reach = 34 * power;
                job(new TerrainJobs.Ellipsoid(level, target, reach, reach * 0.75, true));
                hurtSphere(target, reach * 2.0, 140F, 4.5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96, 0.45F);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96, 0.7F);
                sound(target, AstralSounds.HEAVY_BLAST, 96, 0.8F);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, reach * 0.5, 0);
            }

            // The cluster goes off 34 ticks after the main blast.
            int second = boom + 34;
            if (age == second) {
                for (int i = 0; i < 8; i++) {
                    // Each cluster spot comes from Layouts.tntCluster for this seed and index,
                    // snapped to the ground.
                    Vec3 spot = Layouts.tntCluster(target, seed, i, power);
                    Vec3 ground = new Vec3(spot.x, surfaceY(spot.x, spot.z), spot.z);
                    // Each cluster blast digs 8 × power and hurts within 2.4 times that.
                    double r = 8 * power;
                    job(new TerrainJobs.Ellipsoid(level, ground, r, r * 0.8, true));
                    hurtSphere(ground, r * 2.4, 55F, 2.0, true);
                    sound(ground, SoundEvents.GENERIC_EXPLODE.value(), 32, 0.8F + (i % 4) * 0.06F);
                    particles(ParticleTypes.EXPLOSION_EMITTER, ground, 2, r * 0.4, 0);
                }
            }
        }
    }

    /** Ring saw: planet wind-up, then the saw cuts along the strike direction. */
    public static class RingSaw extends Strike {
        RingSaw(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.RING_SAW, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The cut lasts 60 ticks from type.impactTick.
            int begin = type.impactTick;
            int end = begin + 60;
            // All planet sounds come from Layouts.sawPlanet.
            Vec3 planet = Layouts.sawPlanet(target, dir);

            if (age == 4) sound(planet, SoundEvents.END_PORTAL_SPAWN, 64, 0.5F);
            if (age == 34) sound(planet, SoundEvents.BEACON_POWER_SELECT, 96, 0.5F);

            // How far along dir the cut point is, from Layouts.sawAlong for this age.
            double reach = Layouts.sawAlong(begin, age);
            Vec3 ground = target.add(dir.scale(reach));
            // The cut point stays at the target's own height.
            Vec3 cut = new Vec3(ground.x, target.y, ground.z);

            // Lower whine before the cut starts, full pitch while cutting.
            if (age >= 54 && age < end + 20 && (age - 34) % 26 == 20) {
                // Whines at ages 54, 80, 106 and on, every 26 ticks, until 20 after the cut ends;
                // before the cut starts the pitch is 0.8.
                sound(cut, AstralSounds.SAW_WHINE, 24, age < begin ? 0.8F : 1.0F);
            }

            if (age == begin) {
                // The Saw job covers 60 blocks along dir with 3.4 × power, 24 × power and 2.0 as
                // its other sizes.
                job(new TerrainJobs.Saw(level, target, dir, 60.0,
                        3.4 * power, 24 * power, 2.0));
                sound(cut, SoundEvents.ANVIL_LAND, 64, 0.4F);
                sound(cut, SoundEvents.GENERIC_EXPLODE.value(), 48, 0.8F);
            }

            // During the cut the point hurts within 9 × power every second tick, with false as the
            // last argument.
            if (age >= begin && age <= end) {
                if (age % 2 == 0) hurtSphere(cut, 9 * power, 34F, 1.6, false);
                if (age % 3 == 0) {
                    particles(ParticleTypes.CRIT, cut.add(0, 2, 0), 16, 2, 0.6);
                    particles(ParticleTypes.LARGE_SMOKE, cut, 6, 2, 0.05);
                    sound(cut, SoundEvents.STONE_BREAK, 32, 0.5F);
                }
            }

            // The end of the cut is marked on its last tick.
            if (age == end) sound(cut, SoundEvents.TRIDENT_HIT_GROUND, 64, 0.5F);
            if (age == 200) sound(planet, SoundEvents.BEACON_DEACTIVATE, 96, 0.5F);
        }
    }

    // Seven phases play out together over one long sequence: fire, lightning,
    // ice, wind, lava and gravity, closed by a single massive finale impact.
    public static class Alignment extends Strike {
        // Pitches of the seven arrival chimes, rising from one rift to the next.
        private static final float[] NOTES = {
                0.600F, 0.673F, 0.756F, 0.800F, 0.900F, 1.010F, 1.200F};

        /**
         * Builds the strike with the ALIGNMENT type.
         */
        Alignment(ServerLevel level, Vec3 target, Vec3 dir,
                  UUID caster, long seed, double power) {
            super(level, WeaponType.ALIGNMENT, target, dir, caster, seed, power);
        }

        /**
         * Horizontal unit direction, with +Z as the fallback when dir has almost no horizontal
         * part.
         */
        private Vec3 dirH() {
            Vec3 h = new Vec3(dir.x, 0, dir.z);
            return h.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : h.normalize();
        }

        /**
         * Keeps x and z and takes the height from surfaceY.
         */
        private Vec3 onGround(Vec3 xz) {
            return new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
        }

        /**
         * Sets living, non-immune entities in a cube around c alight; there is no distance test,
         * so the cube's corners count.
         */
        private void ignite(Vec3 c, double r, int seconds) {
            for (Entity e : level.getEntities(
                    (Entity) null,
                    new AABB(c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r),
                    Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity le)) continue;
                le.igniteForSeconds(seconds);
            }
        }

        // Freezes living entities within a horizontal radius (12 blocks up and
        // down); a positive trickle also deals freeze damage to each of them.
        private void chill(Vec3 c, double r, int ticks, float trickle) {
            // Uses the level's freeze damage source.
            var dmg = level.damageSources().freeze();
            for (Entity e : level.getEntities(
                    (Entity) null,
                    new AABB(c.x - r, c.y - 12, c.z - r, c.x + r, c.y + 12, c.z + r),
                    Entity::isAlive)) {
                if (immune(e) || !(e instanceof LivingEntity le)) continue;
                double dx = e.getX() - c.x;
                double dz = e.getZ() - c.z;
                if (dx * dx + dz * dz > r * r) continue;
                // Takes the larger of the current frozen ticks and the threshold plus ticks, so a
                // longer freeze already on an entity is never shortened.
                le.setTicksFrozen(Math.max(
                        le.getTicksFrozen(),
                        le.getTicksRequiredToFreeze() + ticks));
                // A trickle of zero only freezes; a positive one also hurts.
                if (trickle > 0f) harm(le, dmg, trickle);
            }
        }

        /**
         * Plays the opening sounds, the seven rift arrivals and six beacon beats, then calls every
         * phase method on every tick; each phase checks the age itself and does nothing outside
         * its own window.
         */
        @Override
        public void tick() {
            Vec3 dh = dirH();
            Vec3 sky = target.add(0, 40, 0);

            // A drone at the start, a rift opening in the sky for each of the
            // seven phases, and each arrival chiming up the scale.
            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 24f, 0.8f);
            for (int i = 0; i < 7; i++) {
                // Each rift opens at Layouts.alignRiftTick(i) and chimes its NOTES pitch 46 ticks
                // later.
                int rift = Layouts.alignRiftTick(i);
                if (age == rift) {
                    sound(sky, SoundEvents.END_PORTAL_SPAWN, 24f, 1.2f + i * 0.05f);
                }
                if (age == rift + 12 + 34) {
                    sound(sky, SoundEvents.AMETHYST_BLOCK_CHIME, 64f, NOTES[i]);
                }
            }
            // The beacon wakes at the fixed age 92.
            if (age == 92) {
                sound(target, SoundEvents.BEACON_ACTIVATE, 64f, 0.6f);
                sound(sky, SoundEvents.AMETHYST_BLOCK_CHIME, 64f, 0.5f);
            }
            // six beacon beats, their pitch climbing with each one
            for (int k = 0; k < 6; k++) {
                // Six beats from Layouts.alignBeat, pitch 0.6 + 0.12k: 0.6, 0.72 and on up to 1.2.
                if (age == Layouts.alignBeat(k)) {
                    sound(sky, SoundEvents.BEACON_POWER_SELECT, 48f, 0.6f + 0.12f * k);
                }
            }

            // The phases are called in a fixed order, so on a shared tick their jobs are queued
            // fire first and finale last.
            fire();
            lightning();
            ice();
            wind(dh);
            lava();
            gravity();
            finale();
        }

        // Fourteen rock impacts around the target; each one leaves a burning
        // crater.
        private void fire() {
            for (int k = 0; k < 14; k++) {
                // Each of 14 rocks lands on its Layouts.alignRockTick.
                int hit = Layouts.alignRockTick(k);
                // Rocks with index divisible by 3 whoosh 10 ticks before landing: 0, 3, 6, 9 and
                // 12.
                if (age == hit - 10 && k % 3 == 0) {
                    sound(target.add(0, 30, 0), SoundEvents.FIRECHARGE_USE,
                            48f, 0.6f + k * 0.03f);
                }
                if (age == hit) {
                    // Spot index 0 for this phase; Layouts.alignSpot gets phase and rock index
                    // together with the seed.
                    Vec3 c = onGround(Layouts.alignSpot(target, seed, 0, k, power));
                    // Crater radius 2.6 × power with radius arguments r and 0.8r.
                    double r = 2.6 * power;
                    // flattened crater with its surface reworked around it
                    job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                    // This Surface call gets two radii, r and 2.4r, plus 6.
                    job(new TerrainJobs.Surface(c, r, r * 2.4, 6));
                    // Each rock hurts within 6 × power with 26 damage and sets alight within a
                    // cube of 5 × power.
                    hurtSphere(c, 6 * power, 26f, 1.2, true);
                    ignite(c, 5 * power, 6);
                    sound(c, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.8f + (k % 4) * 0.08f);
                    particles(ParticleTypes.EXPLOSION, c, 3, r * 0.5, 0);
                    particles(ParticleTypes.FLAME, c.add(0, 1, 0), 30, r, 0.08);
                    particles(ParticleTypes.LAVA, c, 6, r * 0.5, 0);
                }
            }
        }

        // A thunderclap over the target, then twelve bolts striking the ground
        // around it.
        private void lightning() {
            // The thunderclap plays on Layouts.alignStrike(1).
            int strike = Layouts.alignStrike(1);
            if (age == strike) sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 64f, 0.5f);
            for (int k = 0; k < 12; k++) {
                // Each of 12 bolts acts only on its Layouts.alignBoltTick.
                if (age != Layouts.alignBoltTick(k)) continue;
                Vec3 c = onGround(Layouts.alignSpot(target, seed, 1, k, power));
                // Crater radius 1.8 × power; damage reaches 7 × power.
                double r = 1.8 * power;
                job(new TerrainJobs.Ellipsoid(level, c, r, r, true));
                hurtSphere(c, 7 * power, 32f, 0.8, true);
                ignite(c, 4 * power, 4);
                sound(c, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.8f + (k % 5) * 0.1f);
                sound(c, SoundEvents.LIGHTNING_BOLT_IMPACT, 24f, 0.9f);
                particles(ParticleTypes.ELECTRIC_SPARK, c.add(0, 1, 0), 50, r * 1.5, 0.4);
                particles(ParticleTypes.EXPLOSION, c, 2, r * 0.4, 0);
            }
        }

        // Eighteen ice shards strike around the target, then a wide frost
        // spreads out from it, freezing everything it reaches.
        private void ice() {
            // The frost spreads 6 ticks after Layouts.alignStrike(2).
            int strike = Layouts.alignStrike(2);
            for (int k = 0; k < 18; k++) {
                // Each of 18 shards acts only on its Layouts.alignShardTick.
                if (age != Layouts.alignShardTick(k)) continue;
                Vec3 c = onGround(Layouts.alignSpot(target, seed, 2, k, power));
                hurtSphere(c, 3.5 * power, 14f, 0.4, true);
                // Shards freeze within 4 × power for 120 extra ticks without damage.
                chill(c, 4 * power, 120, 0);
                if (k % 3 == 0) sound(c, SoundEvents.GLASS_BREAK, 32f, 0.7f + (k % 6) * 0.1f);
                particles(ParticleTypes.SNOWFLAKE, c.add(0, 1, 0), 20, 1.5, 0.15);
            }
            // The Frost job covers 30 × power.
            if (age == strike + 6) {
                job(new TerrainJobs.Frost(target, 30 * power, 24));
                sound(target, AstralSounds.GLACIER_IMPACT, 48f, 1.2f);
            }
            // for 1.5s the cold spreads: each pulse chills everything in a
            // growing radius.
            int frost = strike + 6;
            // Pulses every 5 ticks for the 29 ticks after the frost starts.
            if (age > frost && age < frost + 30 && age % 5 == 0) {
                // The radius reaches its full 30 × power after 24 ticks; 12 ticks in it is 15 at
                // power 1.0.
                double now = 30 * power * Math.min(1.0, (age - frost) / 24.0);
                // Each pulse freezes for 160 extra ticks and deals 2 damage.
                chill(target, now, 160, 2f);
                sound(target, AstralSounds.GLACIER_CRACKLE, 24f,
                        0.8f + level.getRandom().nextFloat() * 0.4f);
                particles(ParticleTypes.SNOWFLAKE, target.add(0, 2, 0), 60, now * 0.5, 0.05);
            }
        }

        // A moving vortex flattens the ground beneath it, pulls entities in and
        // spins them upward, and hurts those close to its centre.
        private void wind(Vec3 dh) {
            // The vortex runs for 27 ticks from Layouts.alignStrike(3).
            int strike = Layouts.alignStrike(3);
            if (age < strike || age > strike + 26) return;
            // Its centre comes from Layouts.alignWind at the along-distance alignWindF gives for
            // the age, snapped to the ground.
            Vec3 base = onGround(Layouts.alignWind(target, dh, seed, Layouts.alignWindF(age), power));
            if (age % 6 == 0) sound(base, SoundEvents.ELYTRA_FLYING, 48f, 0.6f);
            if (age % 9 == 0) sound(base, SoundEvents.ENDER_DRAGON_FLAP, 32f, 0.5f);
            if (age % 4 == 0) {
                // The ground is flattened within 9 × power every fourth tick.
                job(new TerrainJobs.Flatten(base, 9 * power, 4));
            }
            // Reach 16 × power sideways; the box also spans 50 up and down.
            double reach = 16 * power;
            DamageSource dmg = source();
            for (Entity e : level.getEntities(
                    (Entity) null,
                    new AABB(base.x - reach, base.y - 50, base.z - reach,
                            base.x + reach, base.y + 50, base.z + reach),
                    Entity::isAlive)) {
                if (immune(e)) continue;
                // Flying players are left alone.
                if (e instanceof Player p && p.getAbilities().flying) continue;
                double dx = base.x - e.getX(), dz = base.z - e.getZ();
                double d = Math.sqrt(dx * dx + dz * dz);
                // Entities at the axis are skipped so the division by d stays finite.
                if (d > reach || d < 0.01) continue;
                double near = 1 - d / reach;
                // Pull grows from 0.08 at the edge to 0.38 at the axis.
                double pull = 0.3 * near + 0.08;
                // Inward pull plus a swirl at right angles of up to 0.8; lift 0.7 inside 7 × power
                // and 0.15 outside.
                Vec3 v = new Vec3(
                        dx / d * pull - dz / d * 0.8 * near,
                        d < 7 * power ? 0.7 : 0.15,
                        dz / d * pull + dx / d * 0.8 * near);
                // Keeps 60% of the old motion and adds 80% of the new.
                e.setDeltaMovement(
                        e.getDeltaMovement().scale(0.6).add(v.scale(0.8)));
                e.fallDistance = 0;
                syncMotion(e);
                // Inside 7 × power, living entities take 6 damage every 8 ticks.
                if (age % 8 == 0 && d < 7 * power && e instanceof LivingEntity le) {
                    harm(le, dmg, 6f);
                }
            }
            particles(ParticleTypes.CLOUD, base.add(0, 2, 0), 16, 4 * power, 0.2);
        }

        // Lava drops melt small patches around the target, then three vents
        // erupt.
        private void lava() {
            // Each of 12 drops acts on its Layouts.alignDropTick at a spot with phase index 4.
            for (int k = 0; k < 12; k++) {
                if (age == Layouts.alignDropTick(k)) {
                    Vec3 c = onGround(Layouts.alignSpot(target, seed, 4, k, power));
                    // Each drop melts 3.2 × power, hurts within 4 × power and burns within a cube
                    // of the same size.
                    job(new TerrainJobs.Melt(c, 3.2 * power, 4));
                    hurtSphere(c, 4 * power, 18f, 0.5, true);
                    ignite(c, 4 * power, 8);
                    if (k % 2 == 0) sound(c, SoundEvents.LAVA_POP, 32f, 0.6f);
                    particles(ParticleTypes.LAVA, c, 12, 1.5, 0);
                }
            }
            // three vents: each erupts at its tick, then keeps spitting lava
            // for a second.
            for (int k = 0; k < 3; k++) {
                // Each vent's eruption tick and position come from Layouts.
                int at = Layouts.alignEruptTick(k);
                // The vent's ground point is looked up on every tick, whether or not the vent is
                // active.
                Vec3 c = onGround(Layouts.alignVent(target, seed, k, power));
                if (age == at) {
                    double r = 7 * power;
                    // The vent's crater uses 0.6 and 0.5 of the 7 × power radius, while its melt
                    // covers the full radius.
                    job(new TerrainJobs.Ellipsoid(level, c, r * 0.6, r * 0.5, true));
                    job(new TerrainJobs.Melt(c, r, 12));
                    hurtSphere(c, r * 1.6, 40f, 2.0, true);
                    ignite(c, r * 1.6, 10);
                    sound(c, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.6f);
                    sound(c, SoundEvents.LAVA_AMBIENT, 48f, 0.6f);
                    particles(ParticleTypes.LAVA, c.add(0, 1, 0), 80, r * 0.5, 0);
                    particles(ParticleTypes.LARGE_SMOKE, c.add(0, 3, 0), 30, r * 0.4, 0.05);
                }
                // For 19 ticks after eruption the vent spits lava every fourth tick.
                if (age > at && age < at + 20 && age % 4 == 0) {
                    particles(ParticleTypes.LAVA, c.add(0, 1, 0), 10, 2, 0);
                }
            }
        }

        // Everything in reach is dragged toward the target with growing
        // strength, then a crushing impact lands on it.
        private void gravity() {
            // The pull starts at Layouts.alignStrike(5) and ends at the crush tick.
            int strike = Layouts.alignStrike(5);
            int crush = Layouts.alignCrushTick();
            // Reach 36 × 1.3 × power, 46.8 blocks at power 1.0.
            double reach = 36.0 * power * 1.3;
            if (age == strike) sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 48f, 0.5f);
            // The pull runs on even ticks only.
            if (age >= strike && age < crush && age % 2 == 0) {
                // f counts twentieths of the phase; it is not capped at 1.
                float f = (age - strike) / 20.0F;
                // Strength is 0.05 at the start and 0.17 after 20 ticks, growing on from there.
                double strength = 0.05 + 0.12 * f;
                for (Entity e : level.getEntities(
                        (Entity) null,
                        new AABB(target.x - reach, target.y - 40, target.z - reach,
                                target.x + reach, target.y + 40, target.z + reach),
                        Entity::isAlive)) {
                    if (immune(e)) continue;
                    if (e instanceof Player p && p.getAbilities().flying) continue;
                    // Direction from the entity's feet to the target; only its horizontal part is
                    // used.
                    Vec3 to = target.subtract(e.position());
                    double d = Math.sqrt(to.x * to.x + to.z * to.z);
                    // Entities within 1.5 blocks of the centre are no longer pulled.
                    if (d > reach || d < 1.5) continue;
                    // The pull adds to the current motion, together with a small downward nudge of
                    // 0.02.
                    e.setDeltaMovement(e.getDeltaMovement().add(
                            to.x / d * strength, -0.02, to.z / d * strength));
                    syncMotion(e);
                }
                if (age % 6 == 0) {
                    sound(target, SoundEvents.BEACON_AMBIENT, 32f, 0.5f + f);
                }
            }
            // The crush lands on the Layouts crush tick.
            if (age == crush) {
                double r = 13 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.55, true));
                // Crater radius arguments 13 and 7.15 at power 1.0; the knock argument here is
                // -1.2.
                hurtSphere(target, r * 1.9, 70f, -1.2, true);
                sound(target, SoundEvents.ANVIL_LAND, 64f, 0.4f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 64f, 0.5f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, r * 0.4, 0);
                particles(ParticleTypes.REVERSE_PORTAL, target.add(0, 3, 0), 300, r * 0.6, 0.4);
            }
        }

        // The closing build-up in the sky: rising beacon tones, a charging
        // groan and a comet pass, then the final impact and its rumbling
        // aftershocks.
        private void finale() {
            // The finale runs at fixed ages 316 to 400, independent of type.impactTick.
            Vec3 sky = target.add(0, 40, 0);
            for (int i = 0; i < 6; i++) {
                // Six beacon tones at 316, 319, 322, 325, 328 and 331, pitch 0.8 to 1.3.
                if (age == 316 + i * 3) {
                    sound(sky, SoundEvents.BEACON_POWER_SELECT, 48f, 0.8f + i * 0.1f);
                }
            }
            // Charges at 336 and 342.
            if (age > 334 && age < 348 && age % 6 == 0) {
                // f is 0.625 at 336 and 0.8125 at 342, so pitch is 1.125 and 1.3125.
                float f = (age - 316) / 32f;
                sound(sky, SoundEvents.RESPAWN_ANCHOR_CHARGE, 48f, 0.5f + f);
            }
            if (age == 336) {
                sound(sky, SoundEvents.WARDEN_SONIC_CHARGE, 64f, 0.6f);
            }
            if (age == 348) {
                sound(sky, SoundEvents.BEACON_ACTIVATE, 64f, 0.5f);
                sound(sky, AstralSounds.COMET_PASS, 48f, 0.7f);
            }
            // The final impact comes at age 354.
            if (age == 354) {
                double r = 22 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.6, true));
                // The Surface job gets two radii, 22 × power and 56 × power, plus 50.
                job(new TerrainJobs.Surface(target, r, 56 * power, 50));
                // Damage reaches 56 × power with 220 damage.
                hurtSphere(target, 56 * power, 220f, 4.5, true);
                // Burning reaches 0.7 of that, 39.2 blocks at power 1.0.
                ignite(target, 56 * power * 0.7, 10);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.3f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 96f, 0.5f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 96f, 0.5f);
                sound(target, AstralSounds.HEAVY_BLAST, 96f, 0.7f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 24, r * 0.5, 0);
                particles(ParticleTypes.FLAME, target.add(0, 3, 0), 300, r * 0.8, 0.3);
                particles(ParticleTypes.SNOWFLAKE, target.add(0, 3, 0), 200, r * 0.8, 0.4);
                particles(ParticleTypes.ELECTRIC_SPARK, target.add(0, 3, 0), 200, r * 0.8, 0.6);
            }
            // Aftershocks at 360, 368 and on to 400.
            if (age > 354 && age < 402 && age % 8 == 0) {
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.35f);
            }
        }
    }

/*
 * Nested strike types whose tick logic schedules terrain jobs, area damage,
 * fire, sound and particle effects over time.
 */

    // ---------------------------------------------------------------- BREAKER
    public static class WorldBreaker extends Strike {
        WorldBreaker(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.WORLD_BREAKER, target, dir, caster, seed, power);
        }

        /**
         * Cracks the sky from age 4 to 90, then eight hits on Layouts ticks along a line, and a
         * final molten crater 50 ticks after type.impactTick.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            // Sky sounds play 140 blocks above the target.
            Vec3 sky = target.add(0, 140, 0);
            if (age == 4) sound(sky, SoundEvents.END_PORTAL_SPAWN, 64f, 0.5f);
            if (age == 40) sound(sky, SoundEvents.LIGHTNING_BOLT_THUNDER, 96f, 0.4f);
            // Deepslate breaks at 44, 55, 66, 77 and 88.
            if (age > 40 && age < 90 && age % 11 == 0) sound(sky, SoundEvents.DEEPSLATE_BREAK, 96f, 0.4f);
            if (age == 90) {
                sound(sky, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.4f);
                sound(sky, AstralSounds.HEAVY_BLAST, 24f, 0.6f);
            }
            for (int k = 0; k < 8; k++) {
                // Each of eight hits lands on Layouts.breakHitTick(impact, k) at a point from
                // Layouts.breakHit.
                if (age == Layouts.breakHitTick(impact, k)) {
                    Vec3 xz = Layouts.breakHit(target, dir, k, power);
                    Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                    // Each hit digs 11 × power and hurts within 2.4 times that.
                    double r = 11 * power;
                    job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                    hurtSphere(c, r * 2.4, 75f, 2.5, true);
                    sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.6f + (k % 4) * 0.06f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, c, 3, r * 0.4, 0);
                }
            }
            if (age == impact + 50) {
                double r = 24 * power;
                // Final crater radius arguments 24 and 19.2 at power 1.0.
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.8, true));
                // The Melt covers 40 × power, wider than the crater.
                job(new TerrainJobs.Melt(target, 40 * power, 30));
                hurtSphere(target, r * 2.4, 170f, 4.5, true);
                // Burning reaches a cube of twice the crater radius, with no distance test.
                for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(r * 2.0), Entity::isAlive)) {
                    if (!immune(e) && e instanceof LivingEntity living) living.igniteForSeconds(12);
                }
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.45f);
                sound(target, AstralSounds.HEAVY_BLAST, 24f, 0.7f);
                sound(target, SoundEvents.LAVA_AMBIENT, 96f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 12, r * 0.4, 0);
                particles(ParticleTypes.LAVA, target, 120, r * 0.5, 0);
            }
        }
    }

    // ----------------------------------------------------------------- COMET
    public static class Comet extends Strike {
        Comet(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.COMET, target, dir, caster, seed, power);
        }

        /**
         * Keeps x and z and takes the height from surfaceY.
         */
        private Vec3 onGround(Vec3 xz) {
            return new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
        }

        /**
         * The comet strikes 40 blocks back along dir at type.impactTick, ploughs a trench for 30
         * ticks along its path and ends in a frozen crater 40 blocks past the target.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            // The ploughing lasts 30 ticks.
            int stop = impact + 30;
            // The comet's position comes from Layouts.cometPos for this age.
            Vec3 at = Layouts.cometPos(target, dir, impact, age);
            // Its pass is heard 24 ticks before it lands.
            if (age == impact - 24) sound(target, AstralSounds.COMET_PASS, 24f, 1.0f);
            if (age == impact) {
                // The entry point is 40 blocks back along dir, snapped to the ground.
                Vec3 start = onGround(target.add(dir.scale(-40)));
                // The tunnel starts 1.5 × power above the ground and runs 80 blocks along dir,
                // reaching the exit point.
                job(new TerrainJobs.Tunnel(start.add(0, 1.5 * power, 0), dir, 80, 5.5 * power, 3));
                hurtSphere(start, 16 * power, 60f, 2.5, true);
                sound(start, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.7f);
                particles(ParticleTypes.EXPLOSION_EMITTER, start, 3, 3, 0);
            }
            // While ploughing, every second tick hurts within 9 × power of the comet.
            if (age > impact && age <= stop && age % 2 == 0) {
                hurtSphere(at, 9 * power, 40f, 2.0, false);
                particles(ParticleTypes.SNOWFLAKE, at.add(0, 3, 0), 30, 4.0 * power, 0.2);
                particles(ParticleTypes.CLOUD, at.add(0, 2, 0), 8, 3.0 * power, 0.1);
                if (age % 6 == 0) sound(at, AstralSounds.GLACIER_CRACKLE, 16f, 0.8f);
            }
            if (age == stop) {
                // The exit point is 40 blocks ahead of the target, snapped to the ground.
                Vec3 end = onGround(target.add(dir.scale(40)));
                double r = 13 * power;
                // Exit crater radius arguments 13 and 9.1, with false as the last argument.
                job(new TerrainJobs.Ellipsoid(level, end, r, r * 0.7, false));
                // Frost spreads 34 × power around the exit.
                job(new TerrainJobs.Frost(end, 34 * power, 40));
                hurtSphere(end, r * 2.4, 110f, 3.5, true);
                sound(end, AstralSounds.GLACIER_IMPACT, 24f, 1.0f);
                sound(end, SoundEvents.GLASS_BREAK, 96f, 0.5f);
                sound(end, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.6f);
                particles(ParticleTypes.EXPLOSION_EMITTER, end, 5, r * 0.4, 0);
                particles(ParticleTypes.SNOWFLAKE, end, 200, r, 0.3);
            }
        }
    }

    // ---------------------------------------------------------------- ORRERY
    public static class Orrery extends Strike {
        Orrery(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.ORRERY, target, dir, caster, seed, power);
        }

        /**
         * Sets living, non-immune entities in a cube around c alight; there is no distance test.
         */
        private void ignite(Vec3 c, double r, int seconds) {
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(c, c).inflate(r), Entity::isAlive)) {
                if (!immune(e) && e instanceof LivingEntity living) living.igniteForSeconds(seconds);
            }
        }

        /**
         * Eight bodies arrive and strike in turn, each with its own kind of crater, then a sun
         * strikes the target with a heat build-up, and ten shards follow on their own ticks.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            // The hub hangs 330 blocks above the target.
            Vec3 hub = target.add(0, 330, 0);
            if (age == 4) sound(hub, SoundEvents.END_PORTAL_SPAWN, 64f, 0.7f);
            if (age == 12) sound(hub, AstralSounds.COSMIC_DRONE, 24f, 1.3f);
            for (int k = 0; k < 8; k++) {
                if (age == Layouts.orreryArriveTick(k)) {
                    // Arrival chimes fall in pitch from 1.6 to 0.76 across the eight bodies.
                    sound(hub, SoundEvents.AMETHYST_BLOCK_CHIME, 64f, 1.6f - k * 0.12f);
                }
                // Each body's hit tick comes from Layouts.orreryHitTick and its whoosh plays 72
                // ticks before.
                int hit = Layouts.orreryHitTick(impact, k);
                if (age == hit - 72) sound(hub, SoundEvents.FIRECHARGE_USE, 96f, 0.6f + k * 0.1f);
                if (age == hit) {
                    Vec3 xz = Layouts.orreryHit(target, seed, k, impact, power);
                    Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                    // Bodies 0 to 5 each have their own case; 6 and 7 share the frost default.
                    switch (k) {
                        case 0 -> {
                            double r = 15 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                            hurtSphere(c, r * 2.4, 80f, 3.0, true);
                            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.9f);
                            particles(ParticleTypes.EXPLOSION_EMITTER, c, 2, r * 0.4, 0);
                        }
                        case 1 -> {
                            double r = 19 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                            // Body 1 melts 34 × power around its crater and sets the same reach
                            // alight.
                            job(new TerrainJobs.Melt(c, 34 * power, 24));
                            hurtSphere(c, r * 2.6, 95f, 3.0, true);
                            ignite(c, 34 * power, 10);
                            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.75f);
                            sound(c, SoundEvents.LAVA_AMBIENT, 64f, 0.6f);
                            particles(ParticleTypes.LAVA, c, 60, r * 0.6, 0);
                        }
                        case 2 -> {
                            double r = 20 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.75, true));
                            // Body 2 flattens 50 × power around its crater.
                            job(new TerrainJobs.Flatten(c, 50 * power, 20));
                            hurtSphere(c, r * 2.6, 110f, 4.0, true);
                            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.7f);
                            sound(c, SoundEvents.GENERIC_SPLASH, 64f, 0.5f);
                            particles(ParticleTypes.SPLASH, c, 200, r, 0.4);
                        }
                        case 3 -> {
                            double r = 17 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, false));
                            // Body 3 queues a PlanetStrikes.Redden job of 42 × power.
                            job(new PlanetStrikes.Redden(c, 42 * power, 24));
                            hurtSphere(c, r * 2.4, 95f, 3.5, true);
                            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.8f);
                            particles(ParticleTypes.EXPLOSION_EMITTER, c, 2, r * 0.4, 0);
                        }
                        case 4 -> {
                            double r = 22 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.6, false));
                            // Body 4 flattens 80 × power.
                            job(new TerrainJobs.Flatten(c, 80 * power, 24));
                            // Body 4's blast reaches 90 × power with knock 9, the widest of the
                            // eight.
                            hurtSphere(c, 90 * power, 90f, 9, true);
                            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 96f, 1.2f);
                            sound(c, SoundEvents.ENDER_DRAGON_FLAP, 96f, 0.4f);
                            particles(ParticleTypes.CLOUD, c, 240, r * 0.5, 0.5);
                        }
                        case 5 -> {
                            double r = 21 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.75, true));
                            // Body 5 queues a PlanetStrikes.RingCut with radius 34 × power and
                            // width 4 × power.
                            job(new PlanetStrikes.RingCut(c, 34 * power, 4 * power, 5, 20));
                            hurtSphere(c, r * 2.6, 105f, 4.0, true);
                            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.65f);
                            sound(c, SoundEvents.GLASS_BREAK, 64f, 0.6f);
                            particles(ParticleTypes.EXPLOSION_EMITTER, c, 3, r * 0.4, 0);
                        }
                        default -> {
                            double r = 17 * power;
                            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.7, false));
                            job(new TerrainJobs.Frost(c, 48 * power, 24));
                            hurtSphere(c, r * 3.0, 95f, 3.5, true);
                            // Body 6 sounds at pitch 1.3, body 7 at 1.1.
                            sound(c, AstralSounds.GLACIER_IMPACT, 24f, k == 6 ? 1.3f : 1.1f);
                            sound(c, SoundEvents.GLASS_BREAK, 64f, 0.6f);
                            particles(ParticleTypes.SNOWFLAKE, c, 140, r, 0.1);
                        }
                    }
                }
            }
            // The sun's tick comes from Layouts.orrerySunTick for this impactTick.
            int sun = Layouts.orrerySunTick(impact);
            // The sun is launched 240 ticks before it lands.
            if (age == sun - 240) sound(hub, SoundEvents.BLAZE_SHOOT, 96f, 0.4f);
            if (age == sun - 120) sound(target, AstralSounds.COSMIC_DRONE, 32f, 0.5f);
            // Fire ambience every 20 ticks while the sun approaches.
            if (age > sun - 240 && age < sun && age % 20 == 0) {
                sound(target, SoundEvents.FIRE_AMBIENT, 64f, 0.5f);
            }
            // In the last 60 ticks heat pulses every 6: 5 damage within 50 × power and burning
            // within 44 × power.
            if (age >= sun - 60 && age < sun && age % 6 == 0) {
                hurtSphere(target, 50 * power, 5f, 0, false);
                ignite(target, 44 * power, 4);
                particles(ParticleTypes.FLAME, target.add(0, 6, 0), 60, 30 * power, 0.1);
            }
            if (age == sun) {
                double r = 56 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.72, true));
                // The Surface job covers 2.4 sun radii and the Melt 1.4.
                job(new TerrainJobs.Surface(target, r * 2.4, 36));
                job(new TerrainJobs.Melt(target, r * 1.4, 40));
                // Damage reaches 2.8 sun radii, about 157 blocks at power 1.0, with 400 damage.
                hurtSphere(target, r * 2.8, 400f, 8.0, true);
                ignite(target, r * 2.3, 14);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.4f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.6f);
                sound(target, AstralSounds.HEAVY_BLAST, 32f, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 128f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 26, r * 0.5, 0);
                particles(ParticleTypes.LAVA, target, 160, r * 0.5, 0);
            }
            // Ten shard impacts around the target.
            for (int i = 0; i < 10; i++) {
                // Each of ten shards acts only on its Layouts.orreryShardTick.
                if (age != Layouts.orreryShardTick(impact, i)) continue;
                Vec3 xz = Layouts.orreryShard(target, seed, i, power);
                Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                // Java evaluates i % 3 * 2 left to right, so radii cycle 8, 10, 12 × power.
                double r = (8 + i % 3 * 2) * power;
                job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                job(new TerrainJobs.Melt(c, r * 1.8, 20));
                hurtSphere(c, r * 2.5, 120f, 3.0, true);
                ignite(c, r * 2.2, 8);
                sound(c, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.6f + (i % 3) * 0.1f);
                if (i % 3 == 0) sound(c, AstralSounds.HEAVY_BLAST, 32f, 0.8f);
                particles(ParticleTypes.EXPLOSION_EMITTER, c, 3, r * 0.4, 0);
                particles(ParticleTypes.LAVA, c, 40, r * 0.5, 0);
            }
        }
    }

    // --------------------------------------------------------------- ECLIPSE
    public static class Eclipse extends Strike {
        Eclipse(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.ECLIPSE, target, dir, caster, seed, power);
        }

        /**
         * Opens with drones, sets a Surface ring at type.impactTick, then for 100 ticks burns the
         * ring between an inner radius and a front that advances outward.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            // The burning stops 100 ticks after impact.
            int done = impact + 100;
            if (age == 20) sound(target, AstralSounds.COSMIC_DRONE, 24f, 0.7f);
            // A curse plays 44 ticks before impact.
            if (age == impact - 44) sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 64f, 0.5f);
            if (age == impact) {
                // The Surface job gets 12 × power and 46 × power as its radii, plus 80.
                job(new TerrainJobs.Surface(target, 12 * power, 23 * power * 2.0, 80));
                sound(target, SoundEvents.FIRECHARGE_USE, 96f, 0.4f);
                sound(target, SoundEvents.BLAZE_SHOOT, 96f, 0.4f);
                sound(target, AstralSounds.COSMIC_DRONE, 24f, 1.4f);
            }
            if (age >= impact && age < done) {
                // Burning ring between the inner radius and the advancing front.
                double inner = 12 * power;
                // The front's radius comes from Layouts.eclipseFront for this age.
                double front = Layouts.eclipseFront(impact, age, power);
                // Damage pulses every 8 ticks.
                if (age % 8 == 0) {
                    DamageSource src = source();
                    for (Entity e : level.getEntities((Entity) null,
                            new AABB(target, target).inflate(front, 60, front), Entity::isAlive)) {
                        // Horizontal distance from the target.
                        double d = Math.hypot(e.getX() - target.x, e.getZ() - target.z);
                        // Entities inside the inner radius or beyond the front are spared.
                        if (immune(e) || d < inner || d > front) continue;
                        if (e instanceof LivingEntity living) {
                            Strike.harm(living, src, 14f);
                            living.igniteForSeconds(8);
                        }
                    }
                }
                if (age % 25 == 0) sound(target, SoundEvents.FIRE_AMBIENT, 96f, 0.6f);
                // One flame puff every third tick at a random point in the ring.
                if (age % 3 == 0) {
                    double a = level.getRandom().nextDouble() * Math.PI * 2.0;
                    // The distance is uniform across the ring's width, so puffs fall more densely
                    // near the inner edge.
                    double d = inner + level.getRandom().nextDouble() * (front - inner);
                    double x = target.x + Math.cos(a) * d;
                    double z = target.z + Math.sin(a) * d;
                    // Puffs rise one block above the ground at their spot.
                    particles(ParticleTypes.FLAME, new Vec3(x, surfaceY(x, z) + 1, z), 14, 1.5, 0.05);
                }
            }
            if (age == done) sound(target, SoundEvents.BEACON_DEACTIVATE, 96f, 0.5f);
        }
    }

    // --------------------------------------------------------------- MOONFALL
    public static class Moonfall extends Strike {
        Moonfall(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.MOONFALL, target, dir, caster, seed, power);
        }

        /**
         * Drones at 0 and 70, an incoming sound 62 ticks before impact, heat in the last 30 ticks,
         * the moon lands at type.impactTick and six debris strikes follow on Layouts ticks.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 24f, 0.6f);
            if (age == 70) sound(target, AstralSounds.COSMIC_DRONE, 24f, 0.5f);
            if (age == impact - 62) sound(target, AstralSounds.GLACIER_INCOMING, 24f, 0.6f);
            // Heat pulses every 6 ticks: 5 damage within 34 × power.
            if (age >= impact - 30 && age < impact && age % 6 == 0) {
                hurtSphere(target, 34 * power, 5f, 0, false);
                particles(ParticleTypes.FLAME, target.add(0, 6, 0), 40, 14 * power, 0.1);
            }
            if (age == impact) {
                // Crater radius arguments 46 and 28.52 at power 1.0.
                double r = 46 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.62, true));
                // The Surface job covers 1.8 crater radii.
                job(new TerrainJobs.Surface(target, r * 1.8, 30));
                // Damage reaches 2.4 crater radii, about 110 blocks, with 260 damage.
                hurtSphere(target, r * 2.4, 260f, 6.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 32f, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 128f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 24, r * 0.5, 0);
            }
            for (int i = 0; i < 6; i++) {
                // Each of six debris strikes acts on its Layouts.moonDebrisTick.
                if (age != Layouts.moonDebrisTick(impact, i)) continue;
                Vec3 xz = Layouts.moonDebris(target, seed, i, power);
                Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                double r = 8 * power;
                job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                hurtSphere(c, r * 2.4, 60f, 2.5, true);
                sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.7f + (i % 3) * 0.08f);
                particles(ParticleTypes.EXPLOSION_EMITTER, c, 2, r * 0.4, 0);
            }
        }
    }

    /* ------------------------------------------------------------------ THE VISITOR */

    /** A towering visitor fires three ray zaps in turn, the last one the strongest. */
    public static class Visitor extends Strike {
        Visitor(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.VISITOR, target, dir, caster, seed, power);
        }

        /**
         * The visitor lands beside the target, chirps at 34 and 66, fires three zaps on Layouts
         * ticks with the last one heavy, chirps at 176 and leaves at 196.
         */
        @Override
        public void tick() {
            int t = type.impactTick;
            // The visitor's spot comes from Layouts.visitorPos and is snapped to the ground.
            Vec3 f = Layouts.visitorPos(target, dir);
            Vec3 ground = new Vec3(f.x, surfaceY(f.x, f.z), f.z);
            // The hull is 46 blocks above that ground point.
            Vec3 hull = ground.add(0, 46, 0);

            if (age == 8) sound(ground, AstralSounds.TRACTOR_BEAM, 24f, 1.4f);
            if (age == 34 || age == 66)
                sound(hull, AstralSounds.ALIEN_CHIRP, 32f, age == 34 ? 1.0f : 1.2f);

            for (int i = 0; i < 3; i++) {
                // Each zap's tick comes from Layouts.visitorZapTick; its warning plays 3 ticks
                // earlier.
                int ti = Layouts.visitorZapTick(t, i);
                boolean heavy = i == 2;
                if (age == ti - 3) sound(hull, AstralSounds.RAY_ZAP, 32f, heavy ? 0.7f : 1.0f);
                if (age == ti) {
                    Vec3 z = Layouts.visitorZap(target, dir, i, power);
                    Vec3 g = new Vec3(z.x, surfaceY(z.x, z.z), z.z);
                    // The last zap digs 14 × power, the others 8.
                    double pr = (heavy ? 14 : 8) * power;
                    job(new TerrainJobs.Ellipsoid(level, g, pr, pr * 0.8, false));
                    // A Glaze job covers 1.5 times the zap radius.
                    job(new TerrainJobs.Glaze(g, pr * 1.5, 8));
                    // Damage reaches 2.2 zap radii: 130 for the heavy zap and 60 for the others.
                    hurtSphere(g, pr * 2.2, heavy ? 130 : 60, 2.5, true);
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), 64f, heavy ? 0.7f : 1.1f);
                    sound(g, SoundEvents.GLASS_BREAK, 64f, 0.6f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, g, heavy ? 5 : 2, pr * 0.4, 0);
                    particles(ParticleTypes.HAPPY_VILLAGER, g, 80, pr, 0);
                }
            }
            if (age == 176) sound(hull, AstralSounds.ALIEN_CHIRP, 32f, 0.85f);
            if (age == 196) sound(ground, AstralSounds.TRACTOR_BEAM, 24f, 1.6f);
        }
    }

    /* ------------------------------------------------------------------ WAR MACHINE */

    /** The tripod walks in, sweeps a burning ray across the ground, and walks away again. */
    public static class Tripod extends Strike {
        Tripod(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.TRIPOD, target, dir, caster, seed, power);
        }

        /**
         * The tripod walks in, sounds its horn at 86, sweeps a burning ray from type.impactTick
         * for TRIPOD_RAY_TICKS, turns and walks away.
         */
        @Override
        public void tick() {
            int t = type.impactTick;
            // Its position comes from Layouts.tripodAt for this age, snapped to the ground.
            Vec3 w = Layouts.tripodAt(target, dir, age);
            Vec3 ground = new Vec3(w.x, surfaceY(w.x, w.z), w.z);

            if (age == 4) sound(ground, SoundEvents.END_PORTAL_SPAWN, 64f, 0.5f);

            // Steps play every 11 ticks, counted from the start of each walk window.
            boolean walkIn = age >= Layouts.TRIPOD_WALK_START && age < Layouts.TRIPOD_WALK_END;
            boolean walkOut = age >= Layouts.TRIPOD_TURN && age < Layouts.TRIPOD_GONE;
            if ((walkIn && (age - Layouts.TRIPOD_WALK_START) % 11 == 0)
                    || (walkOut && (age - Layouts.TRIPOD_TURN) % 11 == 0)) {
                sound(ground, SoundEvents.ANVIL_LAND, 64f, 0.45f);
                sound(ground, SoundEvents.IRON_GOLEM_STEP, 64f, 0.5f);
            }
            if (age == 86) sound(ground.add(0, 50, 0), AstralSounds.TRIPOD_HORN, 48f, 1.0f);

            // The ray window includes both its first and its last tick.
            if (age >= t && age <= t + Layouts.TRIPOD_RAY_TICKS) {
                // The ray's ground point comes from Layouts.tripodRay for this age.
                Vec3 b = Layouts.tripodRay(target, dir, t, age, power);
                Vec3 g = new Vec3(b.x, surfaceY(b.x, b.z), b.z);
                if ((age - t) % 20 == 0) sound(g, AstralSounds.BREATH_BEAM, 24f, 1.25f);
                // Every second tick a crater, a 10 × power damage sphere and burning within a 9 ×
                // power cube.
                if (age % 2 == 0) {
                    job(new TerrainJobs.Ellipsoid(level, g, 5 * power, 4 * power, true));
                    hurtSphere(g, 10 * power, 28, 1.2, true);
                    for (Entity e : level.getEntities((Entity) null,
                            new net.minecraft.world.phys.AABB(g, g).inflate(9 * power), Entity::isAlive))
                        if (!immune(e) && e instanceof LivingEntity l) l.igniteForSeconds(8);
                }
                // Every fourth tick a Surface job of 11 × power covers the point.
                if (age % 4 == 0) {
                    job(new TerrainJobs.Surface(g, 11 * power, 4));
                    particles(ParticleTypes.LAVA, g, 8, 2 * power, 0);
                }
            }
            // On the turn, a portal sound plays at the gate, TRIPOD_GATE blocks to the side of the
            // target.
            if (age == Layouts.TRIPOD_TURN) {
                sound(ground.add(0, 50, 0), AstralSounds.TRIPOD_HORN, 48f, 0.8f);
                sound(target.add(Layouts.side(dir).scale(Layouts.TRIPOD_GATE)),
                        SoundEvents.END_PORTAL_SPAWN, 64f, 0.5f);
            }
        }
    }

    /* ------------------------------------------------------------------ SAUCER SWARM */

    /** A swarm of saucers fires thirty rays; each blast sets nearby creatures alight. */
    public static class SaucerSwarm extends Strike {
        SaucerSwarm(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.SAUCER_SWARM, target, dir, caster, seed, power);
        }

        /**
         * Saucers warble overhead while thirty shots fall on Layouts ticks, each digging a crater
         * and setting living entities around it alight.
         */
        @Override
        public void tick() {
            int t = type.impactTick;
            // Warbling continues until 130 ticks after impact.
            int cruiseEnd = t + 90;

            // The first ship's position is used for the warble.
            Vec3 s0 = Layouts.swarmShip(target, dir, t, 0, age);
            // Warbles on ages 2, 46, 90 and so on, every 44 ticks.
            if (age < cruiseEnd + 40 && age % 44 == 2) sound(s0, AstralSounds.SAUCER_WARBLE, 32f, 1.3f);

            for (int i = 0; i < 30; i++) {
                int ti = Layouts.swarmShotTick(t, i);
                // Each shot's zap plays 8 ticks before it lands, from one of seven ship positions
                // chosen by i % 7.
                if (age == ti - 8)
                    sound(Layouts.swarmShip(target, dir, t, i % 7, age), AstralSounds.RAY_ZAP, 24f, 0.9f + (i % 5) * 0.07f);
                if (age == ti) {
                    Vec3 h = Layouts.swarmHit(target, dir, seed, i, power);
                    Vec3 g = new Vec3(h.x, surfaceY(h.x, h.z), h.z);
                    // Every shot digs 4.6 × power with radius arguments r and 0.8r.
                    double r = 4.6 * power;
                    job(new TerrainJobs.Ellipsoid(level, g, r, r * 0.8, true));
                    hurtSphere(g, r * 2.6, 42, 1.6, true);
                    // The burn box is a cube of twice the radius, with no distance test.
                    for (Entity e : level.getEntities((Entity) null,
                            new net.minecraft.world.phys.AABB(g, g).inflate(r * 2), Entity::isAlive))
                        if (!immune(e) && e instanceof LivingEntity l) l.igniteForSeconds(5);
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), 48f, 0.9f + (i % 4) * 0.08f);
                    particles(ParticleTypes.EXPLOSION, g, 6, r * 0.4, 0);
                }
            }
        }
    }

    /* ------------------------------------------------------------------ CROP CIRCLE */

    /** A saucer draws a crop figure, then a flash hurts and launches everything in the ring. */
    public static class CropCircle extends Strike {
        CropCircle(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.CROP_CIRCLE, target, dir, caster, seed, power);
        }

        /**
         * Chimes build up to type.impactTick, the Figure job is queued, and 40 ticks later a blast
         * hurts and lifts everything inside the ring.
         */
        @Override
        public void tick() {
            int t = type.impactTick;
            // The blessing comes 40 ticks after impact.
            int bless = t + 40;
            Vec3 hull = target.add(0, 44, 0);
            // Ring radius 38 at power 1.0.
            double r = 38 * power;

            // Warbles every 44 ticks until 30 after the blessing.
            if (age < bless + 30 && age % 44 == 2) sound(hull, AstralSounds.SAUCER_WARBLE, 24f, 1.15f);
            // The beacon wakes at age 30; after it chimes rise every 7 ticks until impact.
            if (age == 30) sound(target, SoundEvents.BEACON_ACTIVATE, 96f, 1.4f);
            if (age > 30 && age < t && age % 7 == 0)
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 96f, 0.6f + (float) (age - 30) / (t - 30));
            if (age == t) {
                job(new TerrainJobs.Figure(target, dir, power));
                sound(target, AstralSounds.TRACTOR_BEAM, 24f, 1.3f);
            }
            // The blessing digs a small 5 × power crater at the centre.
            if (age == bless) {
                job(new TerrainJobs.Ellipsoid(level, target, 5 * power, 5 * power, false));
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new net.minecraft.world.phys.AABB(target, target).inflate(r, 40, r), Entity::isAlive)) {
                    // Horizontal distance from the target.
                    double d = Math.hypot(e.getX() - target.x, e.getZ() - target.z);
                    if (immune(e) || d > r) continue;
                    // Living entities take 70 damage.
                    if (e instanceof LivingEntity l) harm(l, src, 70f);
                    // Every caught entity, living or not, gets 1.3 upward added.
                    e.push(0, 1.3, 0);
                    syncMotion(e);
                }
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.9f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 96f, 1.4f);
                sound(target, AstralSounds.RAY_ZAP, 24f, 0.5f);
                particles(ParticleTypes.END_ROD, target.add(0, 3, 0), 300, r * 0.5, 0.3);
            }
        }
    }

    /* ------------------------------------------------------------------ XENOFORM */

    /** A seed lands, then alien growth spreads outward and poisons creatures behind its front. */
    public static class Xenoform extends Strike {
        Xenoform(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.XENOFORM, target, dir, caster, seed, power);
        }

        /**
         * A seed lands at type.impactTick, the growth spreads from 20 ticks later for 150 ticks,
         * and every 20 ticks living entities behind the front are hurt and poisoned.
         */
        @Override
        public void tick() {
            int t = type.impactTick;
            // Growth starts 20 ticks after the landing.
            int grow = t + 20;
            // The growth stops 150 ticks later.
            int dead = grow + 150;

            if (age == 2) sound(target.add(0, 65, 0), AstralSounds.SAUCER_WARBLE, 32f, 1.2f);
            if (age == t - 22) sound(target, AstralSounds.COMET_PASS, 24f, 1.1f);
            // The seed's crater uses radius arguments 5 and 3, with false as the last argument.
            if (age == t) {
                double r = 5 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.6, false));
                hurtSphere(target, 14 * power, 50, 2.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.9f);
                sound(target, SoundEvents.SLIME_SQUISH, 96f, 0.5f);
            }
            // The Xenoform job covers 44 × power for 150, matching the growth window.
            if (age == grow) {
                job(new TerrainJobs.Xenoform(target, 44 * power, 150));
                sound(target, AstralSounds.COSMIC_DRONE, 24f, 1.5f);
                sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 64f, 1.3f);
            }
            if (age > grow && age < dead && age % 20 == 0) {
                // The front's radius comes from Layouts.xenoFront for this age.
                double front = Layouts.xenoFront(t, age, power);
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new net.minecraft.world.phys.AABB(target, target).inflate(front, 30, front), Entity::isAlive)) {
                    if (immune(e)) continue;
                    // Horizontal distance from the target.
                    if (Math.hypot(e.getX() - target.x, e.getZ() - target.z) > front) continue;
                    if (e instanceof LivingEntity l) {
                        harm(l, src, 7f);
                        // Poison amplifier 1 is Poison II, lasting 160 ticks (8 seconds).
                        l.addEffect(new MobEffectInstance(MobEffects.POISON, 160, 1));
                    }
                }
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 64f, 0.5f);
                particles(ParticleTypes.PORTAL, target.add(0, 2, 0), 120, front * 0.5, 0.4);
            }
        }
    }

    /* ------------------------------------------------------------------ BELT */

    /** Twenty-four rocks fall from an orbiting belt; the last one is by far the heaviest. */
    public static class AsteroidBelt extends Strike {
        AsteroidBelt(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.ASTEROID_BELT, target, dir, caster, seed, power);
        }

        /**
         * Twenty-four rocks fall on Layouts ticks, the last one much heavier.
         */
        @Override
        public void tick() {
            int t = type.impactTick;
            if (age == 4) sound(target.add(0, 52, 0), SoundEvents.END_PORTAL_SPAWN, 64f, 0.6f);

            for (int i = 0; i < 24; i++) {
                // Each rock's hit tick comes from Layouts.beltHitTick.
                int hit = Layouts.beltHitTick(t, i);
                // Even rocks whoosh 26 ticks before landing, from their orbit position at that
                // age.
                if (age == hit - 26 && i % 2 == 0)
                    sound(Layouts.beltOrbit(target, seed, i, age, power), SoundEvents.FIRECHARGE_USE, 64f, 0.7f + (i % 5) * 0.06f);
                if (age == hit) {
                    Vec3 h = Layouts.beltHit(target, seed, i, power);
                    Vec3 g = new Vec3(h.x, surfaceY(h.x, h.z), h.z);
                    // Rock 23, the last, is the boss rock.
                    boolean boss = i == 23;
                    // The boss digs 15 × power, the others 5.5.
                    double r = (boss ? 15 : 5.5) * power;
                    job(new TerrainJobs.Ellipsoid(level, g, r, r * 0.8, true));
                    hurtSphere(g, r * 2.4, boss ? 120 : 45, boss ? 3.5 : 1.8, true);
                    sound(g, SoundEvents.GENERIC_EXPLODE.value(), boss ? 96f : 48f, boss ? 0.5f : 0.75f + (i % 4) * 0.07f);
                    if (boss) sound(g, AstralSounds.HEAVY_BLAST, 24f, 0.9f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, g, boss ? 8 : 1, r * 0.3, 0);
                }
            }
        }
    }

    /* ------------------------------------------------------------------ MOTHERSHIP */

    /** A mothership drifts overhead and blasts a deep crater with a burning shaft beneath it. */
    public static class Mothership extends Strike {
        Mothership(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.MOTHERSHIP, target, dir, caster, seed, power);
        }

        /**
         * The ship drifts overhead with a hum, charges at 100, blasts a deep crater with a shaft
         * through the world at type.impactTick, and for 30 ticks after burns a column around the
         * target.
         */
        @Override
        public void tick() {
            int t = type.impactTick;
            // The ship's position comes from Layouts.shipPos for this age.
            Vec3 ship = Layouts.shipPos(target, dir, age);

            // Drones at ages 0 and 110.
            if (age == 0 || age == 110) sound(target, AstralSounds.COSMIC_DRONE, 32f, 0.5f);
            // Hum at 6, 56, 106, 156, 206 and 256.
            if (age < 266 && age % 50 == 6) sound(ship, AstralSounds.UFO_HUM, 48f, 0.5f);
            if (age == 100) {
                sound(ship, SoundEvents.BEACON_ACTIVATE, 128f, 0.5f);
                sound(ship, SoundEvents.RESPAWN_ANCHOR_CHARGE, 128f, 0.5f);
            }
            if (age == t - 22) sound(ship, AstralSounds.TRIPOD_HORN, 48f, 0.7f);
            // Crater radius arguments 40 and 28 at power 1.0.
            if (age == t) {
                double r = 40 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.7, true));
                // The shaft starts 12 above the target and runs 20 blocks past the world bottom,
                // with radius 11 × power.
                job(new TerrainJobs.Tunnel(target.add(0, 12, 0), new Vec3(0, -1, 0),
                        target.y - level.getMinY() + 20, 11 * power, 14, true));
                // The Surface job covers 2.2 crater radii.
                job(new TerrainJobs.Surface(target, r * 2.2, 40));
                hurtSphere(target, r * 2.4, 240, 5.5, true);
                // Burning reaches a cube of twice the crater radius, with no distance test.
                for (Entity e : level.getEntities((Entity) null,
                        new net.minecraft.world.phys.AABB(target, target).inflate(r * 2), Entity::isAlive))
                    if (!immune(e) && e instanceof LivingEntity l) l.igniteForSeconds(12);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 32f, 0.5f);
                sound(target, AstralSounds.BREATH_BEAM, 32f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 20, r * 0.5, 0);
            }
            // Every 4 ticks for 30 ticks after impact.
            if (age > t && age <= t + 30 && age % 4 == 0) {
                DamageSource src = source();
                double r = 14 * power;
                for (Entity e : level.getEntities((Entity) null,
                        new net.minecraft.world.phys.AABB(target, target).inflate(r, 200, r), Entity::isAlive)) {
                    double dx = e.getX() - target.x, dz = e.getZ() - target.z;
                    // Entities exactly on the 14 × power rim are spared, since the test is
                    // strictly less-than.
                    if (!immune(e) && dx * dx + dz * dz < r * r && e instanceof LivingEntity l)
                        harm(l, src, 30f);
                }
            }
            // The ship shuts down at 236.
            if (age == 236) sound(ship, SoundEvents.BEACON_DEACTIVATE, 128f, 0.5f);
        }
    }

    /* ------------------------------------------------------------------ ABDUCTION */

    /** A saucer hovers overhead and lifts creatures and loose blocks up its tractor beam. */
    public static class Abduction extends Strike {
        Abduction(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.ABDUCTION, target, dir, caster, seed, power);
        }

        /**
         * From type.impactTick for 110 ticks the beam lifts entities and blocks toward the ship,
         * holding and hurting those near it.
         */
        @Override
        public void tick() {
            int t = type.impactTick;
            // The beam shuts off 110 ticks after impact.
            int lift = t + 110;
            Vec3 ship = target.add(0, 44, 0);
            // Beam radius 13 at power 1.0.
            double r = 13 * power;

            // Warbles every 44 ticks until 196.
            if (age < 196 && age % 44 == 2) sound(ship, AstralSounds.SAUCER_WARBLE, 24f, 1.0f);
            // The beam hums every 38 ticks from impact.
            if (age >= t && age < lift && (age - t) % 38 == 0)
                sound(target, AstralSounds.TRACTOR_BEAM, 24f, 1.0f);

            if (age >= t && age < lift) {
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new net.minecraft.world.phys.AABB(target, target).inflate(r, 52, r), Entity::isAlive)) {
                    double dx = target.x - e.getX(), dz = target.z - e.getZ();
                    if (immune(e) || dx * dx + dz * dz > r * r) continue;
                    // Entities more than 14 blocks below the target are out of the beam.
                    if (e.getY() < target.y - 14) continue;
                    // Near the ship entities hover and get hurt; below it they are pulled up.
                    boolean held = e.getY() > ship.y - 9;
                    // Velocity is replaced: 6% of the offset toward the axis each tick, so 10
                    // blocks off the axis pulls at 0.6; 0.55 up below the ship and 0.02 near it.
                    e.setDeltaMovement(dx * 0.06, held ? 0.02 : 0.55, dz * 0.06);
                    syncMotion(e);
                    // Held living entities take 6 damage every 10 ticks.
                    if (held && age % 10 == 0 && e instanceof LivingEntity l) harm(l, src, 6f);
                }
                // Blocks are plucked every second tick.
                if (age % 2 == 0) pluck(r);
            }
            if (age == lift) {
                sound(ship, SoundEvents.BEACON_DEACTIVATE, 96f, 1.3f);
                particles(ParticleTypes.END_ROD, target.add(0, 22, 0), 80, r * 0.5, 0.05);
            }
            if (age == 196) sound(ship, AstralSounds.RAY_ZAP, 24f, 0.6f);
        }

        private void pluck(double r) {
            // No blocks are plucked when terrain damage is off.
            if (!com.obbevio.astral.AstralConfig.INSTANCE.terrainDamage) return;
            var pos = new net.minecraft.core.BlockPos.MutableBlockPos();
            // Four tries per call, spread evenly over the beam's disc.
            for (int i = 0; i < 4; i++) {
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                double d = r * Math.sqrt(level.getRandom().nextDouble());
                int x = (int) Math.floor(target.x + Math.cos(a) * d);
                int z = (int) Math.floor(target.z + Math.sin(a) * d);
                if (!level.isLoaded(pos.set(x, 0, z))) continue;
                // Ground.near with WORLD_SURFACE finds the top; one below it is the block taken.
                int y = Ground.near(level, x, z, target.y, net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE) - 1;
                pos.set(x, y, z);
                var state = level.getBlockState(pos);
                // Only breakable, solid blocks without a block entity rise.
                if (!TerrainJobs.canBreak(level, pos, state) || !state.isSolid() || state.hasBlockEntity()) continue;
                var fb = FallingBlockEntity.fall(level, pos.immutable(), state);
                fb.dropItem = false;
                // These blocks keep gravity, so they rise at 0.6 and fall back.
                fb.setDeltaMovement(0, 0.6, 0);
            }
        }
    }

    /**
     * A colossus strike: a crater and shockwave at type.impactTick, then footsteps, a roar high
     * above and a second shockwave at its feet at age 200.
     */
    public static class StarColossus extends Strike {

        StarColossus(ServerLevel level, Vec3 target, Vec3 dir,
                     UUID caster, long seed, double power) {
            super(level, WeaponType.STAR_COLOSSUS, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            Vec3 xz = Layouts.colossusPos(target, dir);
            // Its feet are set at the target's height rather than the surface height at that spot.
            Vec3 feet = new Vec3(xz.x, target.y, xz.z);
            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 32f, 0.8f);
            if (age == impact - 26) sound(target, AstralSounds.SONIC_PASS, 32f, 0.6f);
            // Crater radius arguments 34 and 21.08; damage reaches 81.6 blocks at power 1.0.
            if (age == impact) {
                double r = 34.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.62, true));
                job(new TerrainJobs.Surface(target, r * 2.0, 30));
                hurtSphere(target, r * 2.4, 220.0f, 6.0, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 32f, 0.5f);
                sound(target, SoundEvents.ANVIL_LAND, 128f, 0.3f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 18, r * 0.5, 0.0);
            }
            // The step at 100 and the roar 100 blocks above at 130 play from the feet position.
            if (age == 100) sound(feet, SoundEvents.IRON_GOLEM_STEP, 128f, 0.4f);
            if (age == 130) sound(feet.add(0, 100, 0), AstralSounds.BEHEMOTH_ROAR, 32f, 1.5f);
            // The second shockwave hurts within 40 × power of the feet.
            if (age == 200) {
                hurtSphere(feet, 40.0 * power, 40.0f, 4.0, true);
                sound(feet, AstralSounds.SONIC_PASS, 32f, 0.8f);
                sound(feet, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.6f);
                particles(ParticleTypes.CLOUD, feet, 200, 14.0 * power, 0.5);
            }
        }
    }

    /**
     * A strike that melts the ground at its feet, fires three blasts on Layouts ticks with the
     * last larger, then sends a fire wave over the target 85 ticks after type.impactTick.
     */
    public static class Cinder extends Strike {
        Cinder(ServerLevel level, Vec3 target, Vec3 dir,
               UUID caster, long seed, double power) {
            super(level, WeaponType.CINDER, target, dir, caster, seed, power);
        }

        /**
         * Sets living, non-immune entities in a cube around c alight; there is no distance test.
         */
        private void ignite(Vec3 c, double r, int seconds) {
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(c, c).inflate(r), Entity::isAlive)) {
                if (!immune(e) && e instanceof LivingEntity living) {
                    living.igniteForSeconds(seconds);
                }
            }
        }

        /**
         * Sounds come from its head, 50 blocks above its feet; the fire wave lands on the target.
         */
        @Override
        public void tick() {
            int impact = type.impactTick;
            // The wave comes 85 ticks after impact.
            int wave = impact + 85;
            // Its spot comes from Layouts.cinderPos and is snapped to the ground.
            Vec3 xz = Layouts.cinderPos(target, dir);
            Vec3 feet = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            Vec3 head = feet.add(0, 50, 0);
            // At age 6 the ground at its feet melts within 9 × power.
            if (age == 6) {
                sound(feet, SoundEvents.LAVA_AMBIENT, 96f, 0.5f);
                job(new TerrainJobs.Melt(feet, 9.0 * power, 20));
            }
            if (age == 40) sound(head, SoundEvents.BLAZE_AMBIENT, 96f, 0.4f);
            for (int k = 0; k < 3; k++) {
                // Each blast's tick comes from Layouts.cinderHitTick; a blaze shot plays 12 ticks
                // before.
                int hit = Layouts.cinderHitTick(impact, k);
                boolean last = k == 2;
                if (age == hit - 12) sound(head, SoundEvents.BLAZE_SHOOT, 96f, 0.5f);
                if (age == hit) {
                    Vec3 z = Layouts.cinderHit(target, dir, k, power);
                    Vec3 c = new Vec3(z.x, surfaceY(z.x, z.z), z.z);
                    // The last blast digs 13 × power, the others 8; each also melts 1.6 times
                    // that.
                    double r = (last ? 13 : 8) * power;
                    job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.8, true));
                    job(new TerrainJobs.Melt(c, r * 1.6, 16));
                    hurtSphere(c, r * 2.4, last ? 110.0f : 60.0f, 2.5, true);
                    ignite(c, r * 2.0, 8);
                    sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, last ? 0.6f : 0.85f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, c, last ? 5 : 2, r * 0.4, 0.0);
                    particles(ParticleTypes.LAVA, c, 40, r * 0.5, 0.0);
                }
            }
            if (age == wave - 20) sound(head, SoundEvents.BLAZE_AMBIENT, 96f, 0.3f);
            // The wave covers 46 × power with Surface, damage and burning, and melts 24 × power.
            if (age == wave) {
                job(new TerrainJobs.Surface(target, 46.0 * power, 30));
                job(new TerrainJobs.Melt(target, 24.0 * power, 30));
                hurtSphere(target, 46.0 * power, 70.0f, 3.0, true);
                ignite(target, 46.0 * power, 12);
                sound(target, SoundEvents.FIRECHARGE_USE, 96f, 0.4f);
                sound(target, AstralSounds.BREATH_BEAM, 24f, 0.5f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.6f);
                particles(ParticleTypes.FLAME, target.add(0, 2, 0), 300, 16.0 * power, 0.3);
            }
            if (age == 215) sound(feet, SoundEvents.LAVA_AMBIENT, 96f, 0.5f);
        }
    }

    /**
     * A brute walks in from 12 to 49, roars at 56, slams at type.impactTick with a shockwave that
     * hurts and flings entities outward, and walks out from 150 to 231.
     */
    public static class QuadBrute extends Strike {
        QuadBrute(ServerLevel level, Vec3 target, Vec3 dir,
                  UUID caster, long seed, double power) {
            super(level, WeaponType.QUAD_BRUTE, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            Vec3 xz = Layouts.brutePos(target, dir);
            Vec3 feet = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age == 4 || age == 150) sound(feet, SoundEvents.END_PORTAL_SPAWN, 64f, 0.5f);
            // Steps on multiples of 9 inside the walk-in window.
            boolean in = age >= 12 && age < 50;
            // And again in the walk-out window.
            boolean out = age >= 150 && age < 232;
            if ((in || out) && age % 9 == 0) sound(feet, SoundEvents.RAVAGER_STEP, 96f, 0.5f);
            if (age == 56) sound(feet.add(0, 40, 0), SoundEvents.RAVAGER_ROAR, 96f, 0.6f);
            // Reach 56 at power 1.0.
            if (age == impact) {
                double reach = 56.0 * power;
                // A small crater of 10 by 6, with false as the last argument.
                job(new TerrainJobs.Ellipsoid(level, target, 10.0 * power, 6.0 * power, false));
                // The ground is flattened across the whole reach.
                job(new TerrainJobs.Flatten(target, reach, 24));
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(reach, 30, reach), Entity::isAlive)) {
                    double dx = e.getX() - target.x;
                    double dz = e.getZ() - target.z;
                    double d = Math.hypot(dx, dz);
                    if (immune(e) || d > reach) continue;
                    // f is 1 at the centre and 0 at the edge.
                    double f = 1.0 - d / reach;
                    // Damage runs from 25 at the edge to 100 at the centre; 28 blocks out of 56
                    // gives 62.5.
                    if (e instanceof LivingEntity living) harm(living, src, (float) (25 + 75 * f));
                    // An entity right at the centre gets no sideways push, since it has no outward
                    // direction.
                    double inv = d < 0.01 ? 0.0 : 1.0 / d;
                    // The push adds outward speed from 2.0 at the edge to 6.5 at the centre and
                    // upward from 0.6 to 1.4; 28 blocks out that is 4.25 and 1.0.
                    e.push(dx * inv * (2.0 + 4.5 * f), 0.6 + 0.8 * f, dz * inv * (2.0 + 4.5 * f));
                    syncMotion(e);
                }
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 128f, 0.6f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.5f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 96f, 0.8f);
                particles(ParticleTypes.CLOUD, target.add(0, 3, 0), 300, 10.0 * power, 1.2);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 4, 4.0, 0.0);
            }
        }
    }

    /**
     * A knight that walks in, raises a Spikes job at type.impactTick, and for 60 ticks hits
     * entities over each spike in turn.
     */
    public static class PrismKnight extends Strike {
        PrismKnight(ServerLevel level, Vec3 target, Vec3 dir,
                    UUID caster, long seed, double power) {
            super(level, WeaponType.PRISM_KNIGHT, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            Vec3 xz = Layouts.prismPos(target, dir);
            Vec3 feet = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
            if (age == 4 || age == 184) sound(feet, SoundEvents.END_PORTAL_SPAWN, 64f, 0.5f);
            // Walk-in window 12 to 53 and walk-out 184 to 263, with chimes on multiples of 9.
            boolean in = age >= 12 && age < 54;
            boolean out = age >= 184 && age < 264;
            if ((in || out) && age % 9 == 0) sound(feet, SoundEvents.AMETHYST_BLOCK_CHIME, 96f, 0.5f);
            if (age == impact) {
                // The Spikes job gets the seed and power.
                job(new TerrainJobs.Spikes(target, seed, power));
                hurtSphere(target, 10.0 * power, 60.0f, 2.0, true);
                sound(target, SoundEvents.ANVIL_LAND, 96f, 0.5f);
                sound(target, SoundEvents.GLASS_BREAK, 96f, 0.4f);
            }
            // one spike per tick for the first 60 ticks after impact
            int k = age - impact;
            // k counts ticks since impact; negative before it.
            if (k >= 0 && k < 60) {
                // Each tick's spike position comes from Layouts.prismSpike for that index.
                Vec3 s = Layouts.prismSpike(target, seed, k, power);
                Vec3 c = new Vec3(s.x, surfaceY(s.x, s.z), s.z);
                DamageSource src = source();
                // A box of half-width 4 × power and 8 up and down around the spike.
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(c, c).inflate(4.0 * power, 8, 4.0 * power), Entity::isAlive)) {
                    if (immune(e)) continue;
                    if (e instanceof LivingEntity living) harm(living, src, 46.0f);
                    // Every caught entity gets 1.1 upward added; living ones also take 46 damage.
                    e.push(0, 1.1, 0);
                    syncMotion(e);
                }
                // A rise sound every third spike.
                if (k % 3 == 0) {
                    sound(c, AstralSounds.CRYSTAL_RISE, 16f, 0.8f + (k % 5) * 0.08f);
                }
                particles(ParticleTypes.END_ROD, c.add(0, 4, 0), 10, 1.5, 0.1);
            }
        }
    }

    /**
     * Six cuts sweep through the target along seeded directions, each on its own Layouts tick,
     * with a last pass sound after a seventh tick.
     */
    public static class Blur extends Strike {
        Blur(ServerLevel level, Vec3 target, Vec3 dir,
             UUID caster, long seed, double power) {
            super(level, WeaponType.BLUR, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            for (int k = 0; k < 6; k++) {
                // Each cut's tick comes from Layouts.blurTick; its pass sound plays 4 ticks
                // before.
                int at = Layouts.blurTick(impact, k);
                if (age == at - 4) sound(target, AstralSounds.COMET_PASS, 24f, 1.7f + k * 0.05f);
                if (age == at) {
                    // The cut direction comes from Layouts.blurDir for this seed and index.
                    Vec3 way = Layouts.blurDir(seed, k);
                    double half = 46.0 * power;
                    // The Saw job gets the 46 × power half-length, 2.4 × power, 5 × power and a
                    // quarter of the half-length, 11.5 at power 1.0.
                    job(new TerrainJobs.Saw(level, target, way, half, 2.4 * power, 5.0 * power, 2.0 * half / 8.0));
                    DamageSource src = source();
                    for (Entity e : level.getEntities((Entity) null,
                            new AABB(target, target).inflate(half, 40, half), Entity::isAlive)) {
                        double dx = e.getX() - target.x;
                        double dz = e.getZ() - target.z;
                        // distance along the cut line and perpendicular to it
                        double along = dx * way.x + dz * way.z;
                        double off = Math.abs(-dx * way.z + dz * way.x);
                        // Entities past either end or more than 3.5 × power across the line are
                        // spared.
                        if (immune(e) || Math.abs(along) > half || off > 3.5 * power) continue;
                        if (e instanceof LivingEntity living) harm(living, src, 46.0f);
                        // Every caught entity, living or not, is pushed 1.6 along the cut and 0.5
                        // up.
                        e.push(way.x * 1.6, 0.5, way.z * 1.6);
                        syncMotion(e);
                    }
                    sound(target, SoundEvents.LIGHTNING_BOLT_IMPACT, 64f, 1.6f);
                    particles(ParticleTypes.CLOUD, target.add(0, 1, 0), 40, half * 0.4, 0.1);
                }
            }
            // Uses index 6, one past the loop's last cut, to time the final pass sound.
            if (age == Layouts.blurTick(impact, 6) + 36) {
                sound(target, AstralSounds.COMET_PASS, 24f, 1.9f);
            }
        }
    }

    /**
     * A boulder bounces five times on Layouts ticks, the middle bounce the heaviest.
     */
    public static class Boulderback extends Strike {
        Boulderback(ServerLevel level, Vec3 target, Vec3 dir,
                    UUID caster, long seed, double power) {
            super(level, WeaponType.BOULDERBACK, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            // A whistle warns 24 ticks before impact.
            if (age == impact - 24) sound(target, AstralSounds.BOMB_WHISTLE, 24f, 0.6f);
            // Each bounce acts on its Layouts.bounceTick at a point from Layouts.bounceAt.
            for (int k = 0; k < 5; k++) {
                if (age != Layouts.bounceTick(impact, k)) continue;
                Vec3 xz = Layouts.bounceAt(target, dir, k, power);
                Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                boolean mid = k == 2;
                // The middle bounce digs 13 × power, the others 9.
                double r = (mid ? 13 : 9) * power;
                // Craters pass false as the last argument.
                job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.6, false));
                hurtSphere(c, r * 2.2, mid ? 110.0f : 70.0f, 3.0, true);
                sound(c, SoundEvents.ANVIL_LAND, 96f, 0.4f);
                sound(c, SoundEvents.GENERIC_EXPLODE.value(), 64f, 0.7f + (k % 3) * 0.06f);
                particles(ParticleTypes.EXPLOSION_EMITTER, c, 2, r * 0.4, 0.0);
                particles(ParticleTypes.CLOUD, c, 60, r * 0.6, 0.3);
            }
        }
    }

    /**
     * A moth flies along the strike line, flapping until 100 ticks after impact, and breathes
     * frost five times on Layouts ticks.
     */
    public static class FrostMoth extends Strike {
        FrostMoth(ServerLevel level, Vec3 target, Vec3 dir,
                  UUID caster, long seed, double power) {
            super(level, WeaponType.FROST_MOTH, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            // The moth flies 28 blocks up at the along-distance from Layouts.mothAlong for this
            // age.
            Vec3 moth = target.add(dir.scale(Layouts.mothAlong(impact, age))).add(0, 28, 0);
            if (age == 6) sound(moth, SoundEvents.PHANTOM_FLAP, 96f, 0.5f);
            // Flapping stops 100 ticks after impact.
            int snow = impact + 70 + 30;
            if (age > 6 && age < snow && age % 12 == 0) {
                sound(moth, SoundEvents.PHANTOM_FLAP, 96f, 0.6f);
            }
            // Each breath acts on its Layouts.mothBreathTick.
            for (int k = 0; k < 5; k++) {
                if (age != Layouts.mothBreathTick(impact, k)) continue;
                Vec3 xz = Layouts.mothBreath(target, dir, k, power);
                Vec3 c = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
                double r = 15.0 * power;
                // Each breath spreads Frost within 15 × power.
                job(new TerrainJobs.Frost(c, r, 12));
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(c, c).inflate(r, 20, r), Entity::isAlive)) {
                    // Horizontal distance from the breath's centre.
                    if (immune(e) || Math.hypot(e.getX() - c.x, e.getZ() - c.z) > r) continue;
                    if (e instanceof LivingEntity living) harm(living, src, 34.0f);
                    // 400 frozen ticks are set on every caught entity, living or not.
                    e.setTicksFrozen(400);
                    // Each caught entity's motion is stopped.
                    e.setDeltaMovement(0, 0, 0);
                    syncMotion(e);
                }
                sound(c, AstralSounds.GLACIER_CRACKLE, 24f, 0.8f);
                sound(c, AstralSounds.GLACIER_IMPACT, 16f, 1.5f);
                particles(ParticleTypes.SNOWFLAKE, c.add(0, 6, 0), 160, r * 0.5, 0.15);
            }
        }
    }

    /**
     * Squishes build up, a scream blasts at type.impactTick, and damage pulses every 5 ticks for
     * 30 ticks after.
     */
    public static class Chorus extends Strike {
        Chorus(ServerLevel level, Vec3 target, Vec3 dir,
               UUID caster, long seed, double power) {
            super(level, WeaponType.CHORUS, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            // Lingering damage stops 30 ticks after impact.
            int done = impact + 30;
            // Squishes at 10, 25, 40, 55 and 70, pitch from 1.26 to 1.62.
            if (age == 10 || age == 25 || age == 40 || age == 55 || age == 70) {
                sound(target, SoundEvents.SLIME_SQUISH, 96f, 1.2f + age * 0.006f);
            }
            if (age == impact - 12) sound(target, AstralSounds.ALIEN_CHIRP, 32f, 1.4f);
            // A crater of 13 by 9.1, with false as the last argument.
            if (age == impact) {
                double r = 13.0 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.7, false));
                // The blast hurts within 34 × power with zero knock.
                hurtSphere(target, 34.0 * power, 70.0f, 0.0, true);
                sound(target, AstralSounds.CHORUS_SCREAM, 32f, 1.0f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 96f, 1.2f);
                sound(target, SoundEvents.GLASS_BREAK, 96f, 0.5f);
            }
            // lingering damage pulses every 5 ticks until done
            if (age > impact && age < done && age % 5 == 0) {
                // Pulses every 5 ticks until done.
                DamageSource src = source();
                // Radius 26 at power 1.0.
                double r = 26.0 * power;
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r, 20, r), Entity::isAlive)) {
                    if (immune(e) || Math.hypot(e.getX() - target.x, e.getZ() - target.z) > r) continue;
                    if (e instanceof LivingEntity living) harm(living, src, 12.0f);
                }
                particles(ParticleTypes.SONIC_BOOM, target.add(0, 3, 0), 3, r * 0.3, 0.0);
            }
            // A last squish 10 ticks after the pulses end.
            if (age == done + 10) sound(target, SoundEvents.SLIME_SQUISH, 96f, 0.8f);
        }
    }

    /**
     * A pod lands at type.impactTick, starts an Assimilate job 10 ticks later, hums while it
     * grows, charges and then fires a discharge 170 ticks after impact.
     */
    public static class MachineBloom extends Strike {
        MachineBloom(ServerLevel level, Vec3 target, Vec3 dir,
                     UUID caster, long seed, double power) {
            super(level, WeaponType.MACHINE_BLOOM, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            int impact = type.impactTick;
            // The discharge fires 170 ticks after impact.
            int fire = impact + 170;
            if (age == impact - 22) sound(target, AstralSounds.COMET_PASS, 24f, 1.2f);
            if (age == impact) {
                // A small crater of 4 by 3, with false as the last argument.
                job(new TerrainJobs.Ellipsoid(level, target, 4.0 * power, 3.0 * power, false));
                hurtSphere(target, 12.0 * power, 40.0f, 2.0, true);
                sound(target, SoundEvents.ANVIL_LAND, 96f, 0.6f);
                sound(target, SoundEvents.BEACON_ACTIVATE, 96f, 0.7f);
            }
            if (age == impact + 10) {
                // The Assimilate job covers 40 × power for 130.
                job(new TerrainJobs.Assimilate(target, 40.0 * power, 130));
                sound(target, AstralSounds.TRACTOR_BEAM, 24f, 0.6f);
            }
            // Hum every 24 ticks, pitch rising by 1 per 300 ticks since impact.
            if (age > impact + 10 && age < fire && age % 24 == 0) {
                sound(target, SoundEvents.BEACON_AMBIENT, 96f, 0.6f + (age - impact) / 300.0f);
            }
            // A charge sound 30 ticks before the discharge.
            if (age == fire - 30) sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 96f, 0.6f);
            // The discharge reaches 40 × power horizontally and 40 up and down.
            if (age == fire) {
                double r = 40.0 * power;
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r, 40, r), Entity::isAlive)) {
                    if (immune(e) || Math.hypot(e.getX() - target.x, e.getZ() - target.z) > r) continue;
                    if (e instanceof LivingEntity living) harm(living, src, 90.0f);
                    // Every caught entity, living or not, gets 0.9 upward added; living ones also
                    // take 90 damage.
                    e.push(0, 0.9, 0);
                    syncMotion(e);
                }
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 128f, 1.3f);
                sound(target, AstralSounds.RAY_ZAP, 32f, 0.5f);
                sound(target, SoundEvents.BEACON_DEACTIVATE, 96f, 0.6f);
                particles(ParticleTypes.ELECTRIC_SPARK, target.add(0, 4, 0), 400, r * 0.5, 0.4);
            }
        }
    }

/** Weapon strikes, each scheduling its effects by tick. */

    /** A root cage that pulls entities towards its centre, then crushes them. */
    public static class Thornroot extends Strike {

        Thornroot(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.THORNROOT, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // Roots rise at type.impactTick, pull entities toward the axis for 50 ticks and then
            // crush.
            int t = type.impactTick;
            // The crush comes 50 ticks after impact.
            int strike = t + 50;
            // Cage radius 13 at power 1.0.
            double r = 13 * power;

            // The roots dig 30 ticks before they rise.
            if (age == t - 30) sound(target, SoundEvents.WARDEN_DIG, 96, 0.6f);

            // The RootCage job gets the seed and power.
            if (age == t) {
                job(new TerrainJobs.RootCage(target, seed, power));
                sound(target, SoundEvents.WARDEN_EMERGE, 96, 0.8f);
            }

            // The pull runs every tick from impact until the crush.
            if (age >= t && age < strike) {
                // The cage pulls everything towards its axis as it closes.
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r, 17 * power, r), Entity::isAlive)) {
                    // Offsets point from the entity toward the axis.
                    double dx = target.x - e.getX();
                    double dz = target.z - e.getZ();
                    if (immune(e) || dx * dx + dz * dz > r * r) continue;
                    // Velocity is replaced: 12% of the offset toward the axis, and any upward
                    // speed is cut to zero, so caught entities cannot jump out.
                    e.setDeltaMovement(dx * 0.12, Math.min(0, e.getDeltaMovement().y), dz * 0.12);
                    syncMotion(e);
                }
                if (age % 6 == 0) sound(target, SoundEvents.WOOD_HIT, 96, 0.5f);
            }

            // The crush hits once.
            if (age == strike) {
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r, 17 * power, r), Entity::isAlive)) {
                    if (!immune(e) && Math.hypot(e.getX() - target.x, e.getZ() - target.z) <= r
                            && e instanceof LivingEntity living) {
                        // Living entities inside the cage take 120 damage.
                        harm(living, src, 120);
                    }
                }
                sound(target, SoundEvents.WOOD_FALL, 128, 0.4f);
                sound(target, SoundEvents.RAVAGER_ROAR, 96, 0.5f);
                particles(ParticleTypes.HAPPY_VILLAGER, target.add(0, 6, 0), 200, r * 0.6, 0);
            }
        }
    }

    /** A meteor impact followed by a smaller aftershock. */
    public static class MeteorPunch extends Strike {

        MeteorPunch(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.METEOR_PUNCH, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // A meteor whooshes 28 ticks before type.impactTick, strikes, and an aftershock
            // follows at the fixed age 150.
            int t = type.impactTick;

            if (age == t - 28) sound(target, AstralSounds.SONIC_PASS, 32, 1.0f);

            if (age == t) {
                // Crater radius arguments 28 and 16.24; damage reaches 67.2 blocks at power 1.0.
                double r = 28 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.58, true));
                hurtSphere(target, r * 2.4, 200, 6, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.45f);
                sound(target, AstralSounds.HEAVY_BLAST, 32, 0.7f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 128, 0.7f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.5, 0);
            }

            // The aftershock hurts within 20 × power.
            if (age == 150) {
                hurtSphere(target, 20 * power, 20, 3, true);
                sound(target, AstralSounds.SONIC_PASS, 32, 1.3f);
                particles(ParticleTypes.CLOUD, target, 120, 8 * power, 0.6);
            }
        }
    }

    /** Drills a shaft down through the world, then bursts out again nearby. */
    public static class WorldPiercer extends Strike {

        WorldPiercer(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.WORLD_PIERCER, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // Strikes at type.impactTick and drills straight down through the world, then 46 ticks
            // later drills back up at an exit point and bursts out 10 ticks after that.
            int t = type.impactTick;
            // The exit blast comes 56 ticks after impact.
            int exitT = t + 56;
            // The drill depth runs 16 blocks past the world bottom.
            double depth = target.y - level.getMinY() + 16;

            // Its scream is heard high above before it lands.
            if (age == t - 15) sound(target.add(0, 90, 0), AstralSounds.SONIC_PASS, 32, 1.2f);

            // A crater of 12 by 7 at the entry.
            if (age == t) {
                job(new TerrainJobs.Ellipsoid(level, target, 12 * power, 7 * power, true));
                // The down shaft starts 8 above the target and is 8 longer than depth, so it ends
                // 16 below the world bottom.
                job(new TerrainJobs.Tunnel(target.add(0, 8, 0), new Vec3(0, -1, 0), depth + 8, 5.5 * power, 18, true));
                hurtSphere(target, 26 * power, 150, 4.5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.5f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 128, 0.8f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, 5, 0);
            }

            // The up shaft is queued 10 ticks before the exit blast.
            if (age == exitT - 10) {
                Vec3 xz = Layouts.pierceExit(target, dir, power);
                // It starts 6 below the world bottom and runs depth + 30 up, reaching 40 blocks
                // above the target's height.
                job(new TerrainJobs.Tunnel(new Vec3(xz.x, level.getMinY() - 6, xz.z),
                        new Vec3(0, 1, 0), depth + 30, 5.5 * power, 18, true));
            }

            // The exit position comes from Layouts.pierceExit.
            if (age == exitT) {
                Vec3 xz = Layouts.pierceExit(target, dir, power);
                // The exit blast is at the target's height rather than the surface height there.
                Vec3 exit = new Vec3(xz.x, target.y, xz.z);
                job(new TerrainJobs.Ellipsoid(level, exit, 10 * power, 6 * power, true));
                hurtSphere(exit, 24 * power, 110, 5, true);
                sound(exit, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.6f);
                sound(exit, AstralSounds.SONIC_PASS, 32, 1.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, exit, 5, 5, 0);
            }

            if (age == 180) {
                sound(target.add(0, 60, 0), AstralSounds.SONIC_PASS, 32, 1.1f);
            }
        }
    }

    /** Three clashes in the air, then a slam on the ground. */
    public static class Clash extends Strike {

        Clash(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.CLASH, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // Three clashes sound 50 blocks above the target on Layouts ticks, then a slam lands
            // on Layouts.clashSlamTick, with an aftershock at impact + 125 and a last thunder at
            // impact + 142.
            int t = type.impactTick;
            int blast = Layouts.clashSlamTick(t);

            // The clashes happen 50 blocks above the target.
            Vec3 above = target.add(0, 50, 0);

            if (age == t - 30) sound(above, AstralSounds.SONIC_PASS, 32, 1.0f);

            // Each clash acts on its Layouts.clashTick.
            for (int k = 0; k < 3; k++) {
                if (age != Layouts.clashTick(t, k)) continue;
                // Each clash's sphere reaches 70 × power from the point 50 blocks up, so it also
                // reaches the ground when power is high enough.
                hurtSphere(above, 70 * power, 16, 2.5, true);
                sound(above, SoundEvents.LIGHTNING_BOLT_THUNDER, 128, 1.2f + k * 0.1f);
                sound(above, SoundEvents.WARDEN_SONIC_BOOM, 128, 1.0f);
                sound(above, SoundEvents.ANVIL_LAND, 128, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, above, 3, 3, 0);
            }

            // The slam digs 18 × power and hurts within 2.4 times that.
            if (age == blast) {
                double r = 18 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.62, true));
                hurtSphere(target, r * 2.4, 140, 4.5, true);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.5f);
                sound(target, AstralSounds.HEAVY_BLAST, 32, 0.8f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 8, r * 0.4, 0);
            }

            // The aftershock hurts within 20 × power.
            if (age == t + 125) {
                hurtSphere(target, 20 * power, 20, 3, true);
                sound(target, AstralSounds.SONIC_PASS, 32, 1.3f);
            }

            // The last thunder comes 90 blocks above the target.
            if (age == t + 142) {
                sound(above.add(0, 40, 0), SoundEvents.LIGHTNING_BOLT_THUNDER, 128, 1.5f);
                sound(above.add(0, 40, 0), SoundEvents.WARDEN_SONIC_BOOM, 128, 1.1f);
            }
        }
    }

    /** Records caught entities, rewinds them and the terrain, then detonates. */
    public static class TimeBomb extends Strike {

        /**
         * Taken at impact; it covers the same 0.8r by 0.5r ellipsoid the first blast digs, and its
         * restore job is queued at the rewind.
         */
        private TerrainJobs.Snapshot before;
        /**
         * Entities caught at impact; the three lists are parallel, one entry per caught entity in
         * the same order.
         */
        private final List<Entity> caught = new ArrayList<>();
        /**
         * Positions recorded for each caught entity, one per tick from impact to the rewind.
         */
        private final List<List<Vec3>> paths = new ArrayList<>();
        /**
         * Health at impact for each caught entity; 0 for non-living entities.
         */
        private final List<Float> health = new ArrayList<>();

        TimeBomb(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.TIME_BOMB, target, dir, caster, seed, power);
        }

        /**
         * One blast: a crater of radius arguments 0.8r and 0.5r, damage within 1.3r and the blast
         * sounds.
         */
        private void blast(double r, float damage, double knock) {
            job(new TerrainJobs.Ellipsoid(level, target, r * 0.8, r * 0.5, true));
            hurtSphere(target, r * 1.3, damage, knock, true);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.5f);
            sound(target, AstralSounds.HEAVY_BLAST, 32, 0.7f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.4, 0);
        }

        /**
         * Stops an entity in place and clears its fall distance, so it does not take fall damage
         * after being moved.
         */
        private void still(Entity e) {
            e.setDeltaMovement(Vec3.ZERO);
            e.fallDistance = 0;
            syncMotion(e);
        }

        /**
         * At impact it snapshots the ground, records who is caught and blows a crater; until the
         * rewind it records their paths; it then restores the ground and plays their paths
         * backward for 40 ticks, holds them for 20 more and detonates for real.
         */
        @Override
        public void tick() {
            int t = type.impactTick;
            // Recording lasts 50 ticks.
            int rewindT = t + 50;
            // The rewind plays for 40 ticks.
            int backT = t + 90;
            // The real blast comes 20 ticks after the rewind ends.
            int boomT = t + 110;
            double r = 30 * power;

            if (age == t - 22) sound(target, AstralSounds.COMET_PASS, 24, 1.3f);

            if (age == t) {
                // The snapshot is taken before the blast on the same tick.
                before = new TerrainJobs.Snapshot(level, target, r * 0.8, r * 0.5);
                // Everything within 1.3r is caught, the same reach as the blast's damage.
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r * 1.3), Entity::isAlive)) {
                    if (immune(e)) continue;
                    caught.add(e);
                    paths.add(new ArrayList<>());
                    // Only living entities have health to restore.
                    health.add(e instanceof LivingEntity living ? living.getHealth() : 0f);
                }
                // The first blast deals 30 damage with knock 3.
                blast(r, 30, 3);
            }

            // Record each caught entity's path until the rewind.
            if (age >= t && age <= rewindT) {
                // Recording includes both the impact tick and the rewind tick, 51 positions per
                // entity.
                for (int i = 0; i < caught.size(); i++) paths.get(i).add(caught.get(i).position());
            }

            if (age == rewindT) {
                sound(target, AstralSounds.REWIND, 32, 1.0f);
                // The restore job is given 38 ticks, two less than the rewind.
                if (before != null) job(before.restore(backT - rewindT - 2));
            }

            // The rewind and hold both run inside this window.
            if (age > rewindT && age < boomT) {
                // f runs from 1 at the rewind down to 0 at backT and stays 0 afterwards.
                double f = Math.max(0, 1 - (age - rewindT) / (double) (backT - rewindT));
                for (int i = 0; i < caught.size(); i++) {
                    Entity e = caught.get(i);
                    List<Vec3> path = paths.get(i);
                    // Entities that died or were removed are left out.
                    if (!e.isAlive() || path.isEmpty()) continue;
                    // With 51 positions, 10 ticks into the rewind f is 0.75 and the index is
                    // round(37.5) = 38; at backT it reaches index 0, the position at impact.
                    Vec3 p = path.get((int) Math.round(f * (path.size() - 1)));
                    // After backT every entity is held at its impact position until the real
                    // blast.
                    e.teleportTo(p.x, p.y, p.z);
                    still(e);
                    // Health is restored to its value at impact, once, at backT.
                    if (age == backT && e instanceof LivingEntity living) {
                        living.setHealth(health.get(i));
                    }
                }
                // Clock ticks at backT, backT + 6, 12 and 18.
                if (age >= backT && (age - backT) % 6 == 0) {
                    sound(target, AstralSounds.CLOCK_TICK, 24, 1.0f);
                }
            }

            // The real blast deals 200 damage with knock 5, and fallout begins.
            if (age == boomT) {
                blast(r, 200, 5);
                Fallout.start(this, target);
            }
        }
    }

    /** Lands beside the target, then fires four plasma shots around it. */
    public static class Jaeger extends Strike {

        Jaeger(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.JAEGER, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // The jaeger lands beside the target, powers up, fires four plasma shots on Layouts
            // ticks with the last one heavy, and leaves with a shockwave at impact + 190.
            int t = type.impactTick;
            // Its spot comes from Layouts.jaegerPos.
            Vec3 feet = Layouts.jaegerPos(target, dir);
            // The feet are set at the target's height.
            feet = new Vec3(feet.x, target.y, feet.z);
            // The eye is 60 × power above the feet.
            Vec3 eye = feet.add(0, 60 * power, 0);

            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 32, 1.1f);
            if (age == t - 26) sound(feet, AstralSounds.SONIC_PASS, 32, 0.7f);

            if (age == t) {
                // Landing crater 12 by 5, with false as the last argument.
                job(new TerrainJobs.Ellipsoid(level, feet, 12 * power, 5 * power, false));
                hurtSphere(feet, 26 * power, 80, 4, true);
                sound(feet, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.5f);
                sound(feet, AstralSounds.HEAVY_BLAST, 32, 0.7f);
                sound(feet, SoundEvents.ANVIL_LAND, 128, 0.3f);
                particles(ParticleTypes.EXPLOSION_EMITTER, feet, 8, 6 * power, 0);
            }

            // Steps and power-up sounds at impact + 24 and + 64.
            if (age == t + 24) {
                sound(feet, SoundEvents.IRON_GOLEM_STEP, 128, 0.4f);
                sound(eye, SoundEvents.PISTON_EXTEND, 128, 0.4f);
            }
            if (age == t + 64) {
                sound(eye, SoundEvents.PISTON_EXTEND, 128, 0.5f);
                sound(eye, SoundEvents.RESPAWN_ANCHOR_CHARGE, 128, 0.5f);
            }

            for (int i = 0; i < 4; i++) {
                // Each shot fires at its Layouts tick and lands 6 ticks later.
                int shotT = Layouts.jaegerShotTick(t, i);
                boolean finale = i == 3;
                if (age == shotT) {
                    sound(eye, AstralSounds.PLASMA_SHOT, 32, finale ? 0.8f : 1.0f);
                }
                // The landing point comes from Layouts.jaegerShot for this seed and index.
                if (age == shotT + 6) {
                    Vec3 hit = Layouts.jaegerShot(target, seed, i, power);
                    hit = new Vec3(hit.x, surfaceY(hit.x, hit.z), hit.z);
                    // The fourth shot digs 17 × power, the others 10.
                    double r = (finale ? 17 : 10) * power;
                    job(new TerrainJobs.Ellipsoid(level, hit, r, r * 0.7, true));
                    hurtSphere(hit, r * 2.2, finale ? 180 : 90, 4, true);
                    sound(hit, SoundEvents.GENERIC_EXPLODE.value(), 128, finale ? 0.5f : 0.8f);
                    if (finale) sound(hit, AstralSounds.HEAVY_BLAST, 32, 0.6f);
                    particles(ParticleTypes.EXPLOSION_EMITTER, hit, finale ? 10 : 4, r * 0.5, 0);
                }
            }

            // The departure shockwave hurts within 30 × power of the feet.
            if (age == t + 190) {
                hurtSphere(feet, 30 * power, 30, 4, true);
                sound(feet, AstralSounds.SONIC_PASS, 32, 0.8f);
                sound(feet, SoundEvents.GENERIC_EXPLODE.value(), 96, 0.6f);
                particles(ParticleTypes.CLOUD, feet, 200, 12 * power, 0.5);
            }
        }
    }

    /** A charge whose shockwave cuts a thin layer of ground outwards from the target. */
    public static class SeismicCharge extends Strike {

        SeismicCharge(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.SEISMIC_CHARGE, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // A charge lands at type.impactTick, cuts a thin slab 16 ticks later, and for 15 ticks
            // a shockwave front hits each entity near ground level once as it passes.
            int t = type.impactTick;
            // The slab cut comes 16 ticks after landing.
            int drop = t + 16;

            if (age == t - 22) sound(target, AstralSounds.COMET_PASS, 24, 1.4f);

            if (age == t) sound(target, AstralSounds.SEISMIC_CHARGE, 48, 1.0f);

            if (age == drop) {
                int y = (int) Math.floor(target.y);
                // The Slab job covers 64 × power between one block below and one above the
                // target's height.
                job(new TerrainJobs.Slab(level, target, 64 * power, y - 1, y + 1, 14));
            }

            // The front runs for 15 ticks.
            if (age >= drop && age <= drop + 14) {
                // The front's radius this tick from Layouts.seismicFront.
                double front = Layouts.seismicFront(t, age, power);
                // The front's radius last tick; only entities between the two are hit, so each is
                // hit once as the front passes.
                double before = Layouts.seismicFront(t, age - 1, power);
                DamageSource src = source();
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(front + 2, 6, front + 2), Entity::isAlive)) {
                    if (immune(e)) continue;
                    double d = Math.hypot(e.getX() - target.x, e.getZ() - target.z);
                    if (d > front || d < before) continue;
                    // Only entities whose body overlaps the band from 1.5 below to 2.5 above the
                    // target's height are hit.
                    if (e.getY() > target.y + 2.5 || e.getY() + e.getBbHeight() < target.y - 1.5) continue;
                    // Living entities take 140 damage; every caught entity gets 0.5 upward added.
                    if (e instanceof LivingEntity living) harm(living, src, 140);
                    e.push(0, 0.5, 0);
                    syncMotion(e);
                }
            }
        }
    }

    /** A glitch field that damages and scrambles living entities, then ends with a final hit. */
    public static class BlueScreen extends Strike {

        BlueScreen(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.BLUE_SCREEN, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // A Glitch job starts at type.impactTick, and for 130 ticks living entities inside the
            // field are hurt and scrambled every 8 ticks; at the end a final hit covers the field.
            int t = type.impactTick;
            // The field lasts 130 ticks.
            int end = t + 130;
            double r = 34 * power;

            if (age == 0) sound(target, AstralSounds.ARAZ_GLITCH, 24, 1.3f);

            // The Glitch job gets the field radius, the duration and the seed.
            if (age == t) job(new TerrainJobs.Glitch(target, r, 130, seed));

            if (age >= t && age < end) {
                if ((age - t) % 26 == 0) {
                    // Glitch sounds every 26 ticks with pitch cycling 0.8, 1.0, 1.2.
                    sound(target, AstralSounds.ARAZ_GLITCH, 24, 0.8f + ((age - t) / 26) % 3 * 0.2f);
                }
                if (age % 8 == 0) {
                    // A Random seeded with seed + age makes each pulse's jumps the same for the
                    // same seed and tick.
                    Random rnd = new Random(seed + age);
                    DamageSource src = source();
                    for (Entity e : level.getEntities((Entity) null,
                            new AABB(target, target).inflate(r, 40, r), Entity::isAlive)) {
                        // Horizontal distance from the target; non-living entities are skipped.
                        if (immune(e) || Math.hypot(e.getX() - target.x, e.getZ() - target.z) > r
                                || !(e instanceof LivingEntity living)) continue;
                        harm(living, src, 8);
                        // Each caught entity takes 8 damage and jumps up to 3 blocks on each
                        // horizontal axis and 0 to 2 upward.
                        e.teleportTo(e.getX() + (rnd.nextDouble() - 0.5) * 6,
                                e.getY() + rnd.nextInt(3),
                                e.getZ() + (rnd.nextDouble() - 0.5) * 6);
                    }
                }
            }

            if (age == end) {
                sound(target, AstralSounds.ERROR_BEEP, 32, 1.0f);
                // The final hit covers the whole field radius with 90 damage and zero knock.
                hurtSphere(target, r, 90, 0, false);
            }
        }
    }

    /** Charges up nearby, then detonates, leaving poison and fallout. */
    public static class Fission extends Strike {

        Fission(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.FISSION, target, dir, caster, seed, power);
        }

        @Override
        public void tick() {
            // A core charges above the strike's site for 90 ticks after type.impactTick, fires,
            // and the shot lands 10 ticks later with a large crater, poison for survivors and
            // fallout.
            int t = type.impactTick;
            // The shot fires 90 ticks after impact.
            int bloom = t + 90;
            // It lands 10 ticks after it fires.
            int hit = t + 90 + 10;

            // The site comes from Layouts.fissionPos.
            Vec3 feet = Layouts.fissionPos(target, dir);
            // The core hangs 40 × power above the target's height at that site.
            Vec3 core = new Vec3(feet.x, target.y + 40 * power, feet.z);

            if (age == 0) sound(target, AstralSounds.COSMIC_DRONE, 32, 1.2f);
            if (age == t - 20) sound(core, AstralSounds.SONIC_PASS, 32, 0.9f);

            // The charge-up hum rises in pitch until the shot.
            if (age == t + 30) {
                // The charge starts 30 ticks after impact.
                sound(core, SoundEvents.RESPAWN_ANCHOR_CHARGE, 128, 0.5f);
                sound(core, SoundEvents.BEACON_ACTIVATE, 128, 0.6f);
            }
            if (age > t + 30 && age < bloom && age % 20 == 0) {
                // Hum every 20 ticks, pitch 0.6 + (age - t) / 120.
                sound(core, SoundEvents.BEACON_AMBIENT, 128, 0.6f + (age - t) / 120f);
            }

            if (age == bloom) sound(core, AstralSounds.PLASMA_SHOT, 32, 0.6f);

            if (age == hit) {
                double r = 30 * power;
                // Crater radius arguments 30 and 19.8 at power 1.0.
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.66, true));
                job(new TerrainJobs.Surface(target, r * 2.0, 30));
                hurtSphere(target, r * 2.5, 260, 6, true);
                // Survivors nearby are poisoned.
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r * 3.0), Entity::isAlive)) {
                    if (immune(e) || !(e instanceof LivingEntity living)) continue;
                    // Poison amplifier 1 is Poison II, for 300 ticks (15 seconds), in a cube of
                    // three crater radii.
                    living.addEffect(new MobEffectInstance(MobEffects.POISON, 300, 1));
                }
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 32, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 20, r * 0.5, 0);
                // Fallout begins after the shot lands.
                Fallout.start(this, target);
            }

            if (age == t + 165) {
                sound(core, AstralSounds.SONIC_PASS, 32, 0.9f);
            }
        }
    }


	/**
	 * A celestial strike: at type.impactTick it holds everything in range still for 144 ticks, and
	 * from 100 ticks after impact a Starfield job runs while an expanding front consumes whatever
	 * it catches.
	 */
	public static class Celestial extends Strike {
		Celestial(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.CELESTIAL, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int impact = type.impactTick;
			// The front starts 100 ticks after impact.
			int act = impact + 100;
			// Radius 96 at power 1.0.
			double r = 96 * power;
			if (age == 0)
				sound(target, AstralSounds.COSMIC_DRONE, 32.0f, 0.6f);
			if (age == impact) {
				sound(target, SoundEvents.BEACON_ACTIVATE, 128.0f, 0.4f);
			}
			// everything in range is held still through the charge window
			if (age >= impact && age < act + 44) {
				// Entities within 1.1r of the target are held, whether living or not.
				for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(r * 1.1),
						Entity::isAlive)) {
					// Measured from the entity's feet.
					if (immune(e) || e.position().distanceTo(target) > r * 1.1)
						continue;
					// Motion is zeroed every tick of the hold.
					e.setDeltaMovement(Vec3.ZERO);
					e.fallDistance = 0;
					syncMotion(e);
				}
				// A tone every 30 ticks during the charge, pitch rising by 0.15 each time.
				if (age < act && (age - impact) % 30 == 0 && age > impact) {
					sound(target, SoundEvents.BEACON_POWER_SELECT, 128.0f, 0.5f + (age - impact) / 30f * 0.15f);
				}
			}
			if (age == act) {
				// The Starfield job gets the radius and half of it.
				job(new TerrainJobs.Starfield(level, target, r, r * 0.5));
				sound(target, SoundEvents.BEACON_DEACTIVATE, 128.0f, 0.4f);
				sound(target, AstralSounds.COSMIC_DRONE, 32.0f, 1.5f);
			}
			// expanding front; everything caught inside it is consumed
			if (age >= act && age <= act + 44) {
				// The front's radius from Layouts.celestialFront for this age.
				double front = Layouts.celestialFront(impact, age, power);
				DamageSource src = source();
				// The query box is the front plus one block.
				for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(front + 1),
						Entity::isAlive)) {
					if (immune(e))
						continue;
					Vec3 p = e.position().add(0, e.getBbHeight() * 0.5, 0);
					// Measured from the entity's mid-height.
					if (p.distanceTo(target) > front)
						continue;
					// Players take 300 damage, other living entities 100000, and items and falling
					// blocks are discarded; other non-living entities are left alone.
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

	/**
	 * A single cut along dir: a cleave of 180 × power length at type.impactTick with seven damage
	 * spheres along it.
	 */
	public static class FinalCut extends Strike {
		FinalCut(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.FINAL_CUT, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int impact = type.impactTick;
			// Half-length 90 at power 1.0.
			double half = 90 * power;
			// The slash sound plays 9 ticks before the cut.
			if (age == impact - 9)
				sound(target, AstralSounds.KATANA_SLASH, 48.0f, 1.0f);
			if (age == impact) {
				// The Cleave job gets the half-length, 5 × power width and a depth of 70.
				job(new TerrainJobs.Cleave(level, target, dir, half, 5 * power, 70));
				// Seven spheres at offsets half × i / 3.5: about 0, ±25.7, ±51.4 and ±77.1 blocks
				// at power 1.0; with radius 16 × power the spheres overlap.
				for (int i = -3; i <= 3; i++)
					hurtSphere(target.add(dir.scale(half * i / 3.5)), 16 * power, 220, 3, true);
				sound(target, AstralSounds.ANIME_IMPACT, 48.0f, 1.2f);
				sound(target, AstralSounds.HEAVY_BLAST, 32.0f, 0.9f);
			}
		}
	}

	/**
	 * Drops rings of primed TNT around the target on Layouts ticks, then a stack of ten at the
	 * centre.
	 */
	public static class FuseRings extends Strike {
		FuseRings(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.FUSE_RINGS, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			// Six drops, indexes 0 to 5, each on its Layouts.fuseDrop tick.
			for (int k = 0; k <= 5; k++) {
				if (age != Layouts.fuseDrop(k))
					continue;
				// The drop height is 70 × power above the target.
				double y = target.y + 70 * power;
				// The last drop stacks ten TNT on the target, 1.2 blocks apart, with fuse figures
				// 66 to 84.
				if (k == 5) {
					for (int j = 0; j < 10; j++)
						Spawns.tnt(level, target.x, y + j * 1.2, target.z, caster(), 66 + j * 2);
				} else {
					// Ring radius and count come from Layouts for this index.
					double r = Layouts.fuseRadius(k, power);
					int n = Layouts.fuseCount(k);
					for (int i = 0; i < n; i++) {
						// Each ring's TNT is spaced evenly, turned by k × 0.3 radians, and raised
						// 4 blocks per ring index.
						double a = i * Math.PI * 2 / n + k * 0.3;
						// Fuse figures cycle 62 to 66.
						Spawns.tnt(level, target.x + Math.cos(a) * r, y + k * 4, target.z + Math.sin(a) * r,
								caster(), 62 + (i % 5));
					}
				}
				// One primed sound per drop, pitch rising with the index.
				sound(target.add(0, 20, 0), SoundEvents.TNT_PRIMED, 64.0f, 0.6f + k * 0.1f);
			}
		}
	}

	/**
	 * From age 40 to 109, nine arrows fall each tick over a disc around the target.
	 */
	public static class ArrowStorm extends Strike {
		ArrowStorm(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.ARROW_STORM, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			if (age == 10)
				sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 64.0f, 0.5f);
			// The storm runs for 70 ticks, 630 arrows in all.
			if (age < 40 || age >= 110)
				return;
			// A Random seeded with seed × 31 + age makes each tick's arrows the same for the same
			// seed.
			Random rnd = new Random(seed * 31 + age);
			double r = 28 * power;
			double y = target.y + 60 * power;
			// Nine arrows per tick.
			for (int i = 0; i < 9; i++) {
				// The square root spreads arrows evenly over the disc of radius 28 × power.
				double a = rnd.nextDouble() * Math.PI * 2, d = Math.sqrt(rnd.nextDouble()) * r;
				// Downward speed is 2.4 to 3.4 with up to ±0.15 sideways.
				Vec3 v = new Vec3((rnd.nextDouble() - 0.5) * 0.3, -2.4 - rnd.nextDouble(),
						(rnd.nextDouble() - 0.5) * 0.3);
				// Arrows start 60 × power above the target, plus up to 4 blocks.
				Spawns.arrow(level, target.x + Math.cos(a) * d, y + rnd.nextDouble() * 4,
						target.z + Math.sin(a) * d, caster(), v, 4.0);
			}
			// A shoot sound every third tick at a random point within the square around the
			// target.
			if (age % 3 == 0)
				sound(target.add((rnd.nextDouble() - 0.5) * r, 10, (rnd.nextDouble() - 0.5) * r),
						SoundEvents.ARROW_SHOOT, 6.0f, 0.6f + rnd.nextFloat() * 0.6f);
		}
	}

	/**
	 * Rumbles build to type.impactTick, then the ground around the target is lifted by an Uproot
	 * job and, 6 ticks later, everything standing inside it is lifted by the same height.
	 */
	public static class Uproot extends Strike {
		Uproot(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.UPROOT, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int impact = type.impactTick;
			// Column radius 20 at power 1.0.
			double r = 20 * power;
			// Lift height 70 at power 1.0.
			double lift = 70 * power;
			// Rumbles every 15 ticks from 15 until impact, pitch 0.4 + age / 300.
			if (age > 10 && age < impact && age % 15 == 0) {
				sound(target, AstralSounds.HEAVY_BLAST, 24.0f, 0.4f + age / 300f);
			}
			if (age == impact) {
				// The Uproot job runs only when terrain damage is on.
				if (AstralConfig.INSTANCE.terrainDamage) {
					job(new TerrainJobs.Uproot(level, target, r, 16 * power, lift));
				}
				sound(target, AstralSounds.ANIME_IMPACT, 48.0f, 0.7f);
				sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128.0f, 0.5f);
				sound(target.add(0, lift, 0), AstralSounds.HEAVY_BLAST, 48.0f, 0.6f);
			}
			// everything inside the lifted column rises with it
			if (age == impact + 6 && AstralConfig.INSTANCE.terrainDamage) {
				// Entities are lifted 6 ticks after the job is queued, and only when terrain
				// damage is on.
				for (Entity e : level.getEntities((Entity) null, new AABB(target, target).inflate(r, 30, r),
						Entity::isAlive)) {
					// Horizontal distance from the target.
					if (Math.hypot(e.getX() - target.x, e.getZ() - target.z) <= r) {
						// The lift is rounded to whole blocks, and fall distance is cleared.
						e.teleportTo(e.getX(), e.getY() + Math.round(lift), e.getZ());
						e.fallDistance = 0;
					}
				}
			}
		}
	}

	/**
	 * Twenty-four wolves arrive in six waves around the target, each set on the nearest monster to
	 * it.
	 */
	public static class WolfPack extends Strike {
		WolfPack(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
			super(level, WeaponType.WOLF_PACK, target, dir, caster, seed, power);
		}

		@Override
		public void tick() {
			int land = type.impactTick;
			if (age == land - 30)
				sound(target, AstralSounds.SONIC_PASS, 32.0f, 1.4f);
			// Wolf i lands on land + 2 × (i % 6), so the 24 wolves arrive in six waves of four.
			for (int i = 0; i < 24; i++) {
				if (age != land + (i % 6) * 2)
					continue;
				Vec3 p = Layouts.wolfSpot(target, seed, i, power);
				double y = surfaceY(p.x, p.z);
				Monster monster = null;
				double best = 1024;
				for (Monster m : level.getEntitiesOfClass(Monster.class, new AABB(p, p).inflate(32))) {
					double d2 = m.distanceToSqr(p);
					if (d2 < best) {
						best = d2;
						monster = m;
					}
				}
				float yaw = (float) (Math.atan2(target.z - p.z, target.x - p.x) * 180 / Math.PI) - 90;
				Spawns.wolf(level, p.x, y, p.z, yaw, caster(), monster);
				particles(ParticleTypes.CLOUD, new Vec3(p.x, y + 0.5, p.z), 12, 0.8, 0.05);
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
					if (dist > r * 1.5 || dist < 1)
						continue;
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
					if (d < 1 || d > 60 * power)
						continue;
					e.push(in.x / d * 0.25, 0.02, in.z / d * 0.25);
					syncMotion(e);
				}
			}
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
