package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.Layouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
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

   private Strikes() {
   }

   // ---------------------------------------------------------------- orbital lance

   /** A pillar of killing light from orbit. */
   public static class OrbitalLance extends Strike {
      public static final double RADIUS = 14.0;
      /** <b>FX</b> - how long the pillar stands before it lifts. */
      public static final int BEAM_TICKS = 60;

      OrbitalLance(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.ORBITAL_LANCE, target, dir, caster, seed, power);
      }

      @Override
      public void tick() {
         double r = RADIUS * power;
         int impact = type.impactTick;
         if (age == 0) {
            sound(target, SoundEvents.BEACON_ACTIVATE, 8f, 0.6f);
         }
         // The charge sound plays once a second, and its pitch climbs from 0.5 toward 1.5 as
         // impact nears.
         if (age < impact && age % 20 == 10) {
            sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 8f, 0.5f + (float) age / impact);
         }
         if (age == impact) {
            job(new TerrainJobs.Column(level, target.x, target.z, r));
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 24f, 0.5f);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.5f);
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 24f, 0.6f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 6, r * 0.6, 0.0);
            hurtSphere(target, r * 4.0, 30f, 2.4, true);
         }
         // while the beam stands, every living thing inside the column burns and dies;
         // other non-player entities in it are removed
         if (age >= impact && age < impact + BEAM_TICKS) {
            // The blast sound repeats every 6 ticks, 10 times over the 60-tick beam.
            if ((age - impact) % 6 == 0) {
               sound(target, SoundEvents.GENERIC_EXPLODE.value(), 16f, 0.4f);
            }
            DamageSource src = source();
            // The box spans from below the world bottom to well above its top, so the whole column
            // is swept. The radius test below then cuts the square down to a circle.
            AABB box = new AABB(target.x - r, level.getMinY() - 16, target.z - r,
                  target.x + r, level.getMaxY() + 128, target.z + r);
            for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
               if (immune(e)) {
                  continue;
               }
               double dx = e.getX() - target.x, dz = e.getZ() - target.z;
               if (dx * dx + dz * dz > r * r) {
                  continue;
               }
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

      @Override
      public void tick() {
         if (age == 10) {
            sound(Layouts.barragePortal(target, dir, 3), SoundEvents.END_PORTAL_SPAWN, 12f, 1.3f);
         }
         // The generator is rebuilt from the same seed every tick, so the size drawn for a given k
         // repeats from tick to tick instead of changing while a blast is in flight.
         Random rnd = new Random(seed ^ 0x5DEECE66DL);
         for (int k = 0; k < 28; k++) {
            double size = 4.5 + rnd.nextDouble() * 2.2;
            int launch = Layouts.barrageLaunchTick(k);
            if (age == launch) {
               Vec3 portal = Layouts.barragePortal(target, dir, Layouts.barragePortalOf(seed, k));
               sound(portal, SoundEvents.FIREWORK_ROCKET_LAUNCH, 10f, 0.5f);
               sound(portal, SoundEvents.BLAZE_SHOOT, 10f, 0.6f);
            }
            // Each blast lands 30 ticks after its launch sound.
            if (age == launch + 30) {
               Vec3 xz = Layouts.barrageImpact(target, seed, k, power);
               Vec3 hit = new Vec3(xz.x, surfaceY(xz.x, xz.z), xz.z);
               double r = size * power;
               // The crater is sized by power here, so the damage reach and the lava spread follow
               // it too.
               job(new TerrainJobs.Ellipsoid(level, hit, r, r, true));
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
      public static final double COLLAPSE_RADIUS = 24.0;

      Singularity(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.SINGULARITY, target, dir, caster, seed, power);
      }

      @Override
      public void tick() {
         Vec3 c = Layouts.singularityCenter(target);
         int grow = type.impactTick;
         int collapse = 200;
         if (age == 0) {
            sound(c, SoundEvents.END_PORTAL_SPAWN, 12f, 0.5f);
         }
         // The pull and tearing run only from grow until the tick before collapse. An impactTick
         // of 200 or more would skip this phase entirely.
         if (age >= grow && age < collapse) {
            if (age % 25 == 0) {
               sound(c, SoundEvents.RESPAWN_ANCHOR_CHARGE, 10f, 0.5f);
            }
            // while it grows it pulls entities in and tears blocks loose
            pull(c);
            if (AstralConfig.INSTANCE.terrainDamage) {
               // The tearing reach starts at 7 and grows by 0.12 per tick, scaled by power, up to
               // 22. At power 1 it reaches the cap 125 ticks after grow.
               peel(c, Math.min(22.0 * power, 7.0 + (age - grow) * 0.12 * power));
            }
         }
         if (age == collapse) {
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
         double reach = 52.0 * power;
         DamageSource src = source();
         for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(reach), Entity::isAlive)) {
            if (immune(e)) {
               continue;
            }
            if (e instanceof Player p && p.getAbilities().flying) {
               continue;
            }
            // Distance is taken to the entity's mid-height, not to its feet.
            Vec3 to = c.subtract(e.position().add(0, e.getBbHeight() * 0.5, 0));
            double d = to.length();
            // The query box is a cube, so this check turns it into a sphere of the given reach.
            if (d > reach) {
               continue;
            }
            // The core hurts living things on every tick they stay inside it.
            if (d < 4.5) {
               if (e instanceof LivingEntity living) {
                  harm(living, src, 7f);
               } else if (e instanceof FallingBlockEntity || e instanceof ItemEntity) {
                  e.discard();
               }
            }
            // The pull divides by d, so entities this close are skipped to avoid dividing by a
            // near-zero distance.
            if (d < 0.5) {
               continue; // at the center - no direction to pull in
            }
            // damp the current motion and add a pull that weakens with distance
            double strength = Math.min(0.5, 3.4 / (d + 2.0));
            // Scaling by strength / d makes the offset a vector of length strength pointing at the
            // center. The 0.9 factor keeps old motion from piling up over the ticks.
            e.setDeltaMovement(e.getDeltaMovement().scale(0.9).add(to.scale(strength / d)));
            // Clearing fall distance keeps entities that were flung around from taking fall damage
            // when they land.
            e.fallDistance = 0.0;
            syncMotion(e);
         }
      }

      /**
       * Accretion: tears random blocks within reach loose. A few become falling
       * debris drawn toward the center, the rest are removed.
       */
      private void peel(Vec3 c, double reach) {
         int debris = 0;
         BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
         for (int i = 0; i < 90; i++) {
            // uniform random point inside the sphere of the given reach
            double a = level.getRandom().nextDouble() * Math.PI * 2.0;
            double yy = level.getRandom().nextDouble() * 2.0 - 1.0;
            // The cube root of the radius, a uniform cosine in yy and a uniform angle together
            // spread the samples evenly through the volume. A plain uniform radius would crowd
            // them toward the center.
            double rad = reach * Math.cbrt(level.getRandom().nextDouble());
            double h = Math.sqrt(1.0 - yy * yy);
            pos.set(c.x + Math.cos(a) * h * rad, c.y + yy * rad, c.z + Math.sin(a) * h * rad);
            // Unloaded positions and positions outside the build height are skipped before the
            // block is read.
            if (!level.isLoaded(pos) || pos.getY() < level.getMinY() || pos.getY() > level.getMaxY()) {
               continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!TerrainJobs.canBreak(level, pos, state)) {
               continue;
            }
            // Only solid blocks with no fluid and no block entity become flying debris. Everything
            // else that can break is deleted outright.
            if (debris < 5 && state.isSolid() && state.getFluidState().isEmpty() && !state.hasBlockEntity()) {
               // at most five flying blocks per tick
               FallingBlockEntity fb = FallingBlockEntity.fall(level, pos.immutable(), state);
               // No drop, so a debris block that cannot settle leaves no item behind.
               fb.dropItem = false;
               // Without gravity the debris keeps flying straight toward the center.
               fb.setNoGravity(true);
               Vec3 to = c.subtract(Vec3.atCenterOf(pos)).normalize().scale(0.6);
               fb.setDeltaMovement(to);
               debris++;
            } else {
               // Flags 18 send the change to clients and skip neighbour shape updates, so removing
               // 90 blocks per tick does not set off chains of neighbour reactions.
               level.setBlock(pos, TerrainJobs.AIR, 18);
            }
         }
      }
   }

   // ---------------------------------------------------------------- starfall

   /** An asteroid. */
   public static class Starfall extends Strike {
      public static final double CRATER_RADIUS = 30.0;

      Starfall(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.STARFALL, target, dir, caster, seed, power);
      }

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
            sound(Layouts.starfallPos(target, dir, age), SoundEvents.FIRECHARGE_USE, 24f, 0.4f);
         }
         if (age == impact) {
            job(new TerrainJobs.Ellipsoid(level, target.add(0, r * 0.12, 0), r, r * 0.62, true));
            hurtSphere(target, r * 2.4, 80f, 3.0, true);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.35f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.4f);
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 32f, 0.5f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 14, r * 0.5, 0.0);
            particles(ParticleTypes.LAVA, target, 80, r * 0.6, 0.0);
         }
         // scatter fires around the crater
         if (age == impact + 30 && AstralConfig.INSTANCE.terrainDamage) {
            scatterFire(r);
         }
      }

      private void scatterFire(double r) {
         // Seeding with the strike seed makes the fire pattern the same for the same seed.
         Random rnd = new Random(seed);
         List<int[]> cols = new ArrayList<>();
         for (int i = 0; i < 70; i++) {
            // Fires fall between 0.3 and 1.5 crater radii from the target, inside the crater and
            // on the ground around it.
            double a = rnd.nextDouble() * Math.PI * 2, d = r * (0.3 + rnd.nextDouble() * 1.2);
            cols.add(new int[]{(int) Math.floor(target.x + Math.cos(a) * d),
                  (int) Math.floor(target.z + Math.sin(a) * d)});
         }
         fires(this, cols);
      }
   }

   // ---------------------------------------------------------------- void rail

   /** A very fast thing through a hole it just made. */
   public static class VoidRail extends Strike {
      public static final double RADIUS = 6.0;
      /** <b>FX</b> - how long the shaft stands. */
      public static final int BEAM_TICKS = 40;
      public static final double MUZZLE = 9.0;

      VoidRail(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.VOID_RAIL, target, dir, caster, seed, power);
      }

      @Override
      public void tick() {
         int impact = type.impactTick;
         double r = RADIUS * power;
         if (age == 5) {
            sound(target, SoundEvents.END_PORTAL_SPAWN, 10f, 1.4f);
         }
         if (age >= 20 && age < impact && age % 10 == 0) {
            sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 10f, 0.6f + (float) age / impact);
         }
         if (age == impact) {
            // The tunnel starts MUZZLE blocks ahead of the target along dir and runs 300 blocks,
            // the same length the bolt sweeps below.
            job(new TerrainJobs.Tunnel(target.add(dir.scale(MUZZLE)), dir, 300.0, r, 20));
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 24f, 0.7f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 24f, 1.2f);
            sound(target, SoundEvents.TRIDENT_THUNDER.value(), 24f, 0.6f);
         }
         // the bolt flies the shaft at ~20 blocks/tick for as long as it stands
         if (age >= impact && age < impact + BEAM_TICKS && (age - impact) % 2 == 0) {
            // The reached length grows by 20 blocks per tick: 20 at impact, then the full 300 from
            // impact + 14 on.
            double reached = Math.min(300.0, (age - impact + 1) * 20.0);
            DamageSource src = source();
            // sweep the reached part of the beam in 30-block segments
            Vec3 start = target.add(dir.scale(MUZZLE));
            // Splitting the beam into 30-block boxes keeps each entity query small, rather than
            // one box spanning the whole diagonal of the beam.
            for (double s = 0; s < reached; s += 30.0) {
               Vec3 a = start.add(dir.scale(s)), b = start.add(dir.scale(Math.min(reached, s + 30.0)));
               for (Entity e : level.getEntities((Entity) null, new AABB(a, b).inflate(r + 2.0),
                     Entity::isAlive)) {
                  // Unlike the other weapons, this one also spares the caster.
                  if (immune(e) || e.getUUID().equals(casterId)) {
                     continue;
                  }
                  Vec3 p = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(start);
                  // Reading along as blocks needs dir to be of unit length. The second test keeps
                  // only entities within r + 1 of the beam axis.
                  double along = p.dot(dir);
                  if (along < 0 || along > reached
                        || p.subtract(dir.scale(along)).length() > r + 1.0) {
                     continue;
                  }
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
      public static final double RADIUS = 45.0;

      Sunfire(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.SUNFIRE, target, dir, caster, seed, power);
      }

      @Override
      public void tick() {
         int impact = type.impactTick;
         double r = RADIUS * power;
         if (age == 0) {
            sound(target, SoundEvents.BEACON_ACTIVATE, 8f, 1.4f);
         }
         if (age == impact) {
            job(new TerrainJobs.Surface(target, r, 80));
            sound(target, SoundEvents.BLAZE_SHOOT, 24f, 0.4f);
            sound(target, SoundEvents.FIRECHARGE_USE, 24f, 0.4f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 20f, 1.6f);
         }
         if (age >= impact && age < impact + 100) {
            if (age % 10 == 0) {
               sound(target, SoundEvents.FIRE_AMBIENT, 20f, 0.5f);
            }
            if (age % 5 == 0) {
               // the burning radius grows outward from the point of origin
               double now = r * Math.min(1.0, (age - impact + 1) / 80.0);
               // This source is plain fire damage, not the caster's source() used by the other
               // weapons.
               DamageSource src = level.damageSources().inFire();
               AABB box = new AABB(target.x - now, target.y - 40, target.z - now,
                     target.x + now, target.y + 120, target.z + now);
               for (Entity e : level.getEntities((Entity) null, box, Entity::isAlive)) {
                  if (immune(e)) {
                     continue;
                  }
                  double dx = e.getX() - target.x, dz = e.getZ() - target.z;
                  if (dx * dx + dz * dz > now * now || !(e instanceof LivingEntity living)) {
                     continue;
                  }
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
      public static final double CRATER_RADIUS = 58.0;
      public static final double BORE_RADIUS = 18.0;
      /** <b>FX</b> - how long the bore stands after impact. */
      public static final int BEAM_TICKS = 70;
      public static final int ARRIVE = 110;

      BlackMoon(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.BLACK_MOON, target, dir, caster, seed, power);
      }

      /** The point it fires from: behind the target and high above it. */
      public static Vec3 station(Vec3 target, Vec3 dirH) {
         // The station sits 520 blocks back along dirH and 680 up, so the rod comes down steeply
         // at about 53 degrees from level.
         return target.add(dirH.scale(-520.0)).add(0, 680.0, 0);
      }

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
         if (age > ARRIVE && age < impact && age % 16 == 0) {
            // The pitch rises from 0.4 at ARRIVE toward 1.2 at impact.
            sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 24f,
                  0.4f + (float) (age - ARRIVE) / (impact - ARRIVE) * 0.8f);
         }
         if (age == impact) {
            job(new TerrainJobs.Ellipsoid(level, target.add(0, r * 0.1, 0), r, r * 0.75, true));
            // and the line it drilled continues on down through the bottom
            Vec3 aim = target.subtract(station(target, dir)).normalize();
            // Dividing the drop to the bottom of the world by -aim.y turns it into a length along
            // the slanted line. With a unit horizontal dir the station gives aim.y ≈ -0.794, so
            // target.y 64 over minY -64 gives 128 / 0.794 + 40 ≈ 201. The 0.2 floor caps the
            // length if the aim is ever close to level.
            double depth = (target.y - level.getMinY()) / Math.max(0.2, -aim.y) + 40.0;
            // The bore starts 20 blocks back along the aim, so its length gets the same 20 added
            // to still reach depth.
            job(new TerrainJobs.Tunnel(target.subtract(aim.scale(20.0)), aim, depth + 20.0,
                  BORE_RADIUS * power, 16, true));
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 40f, 0.3f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 40f, 0.3f);
            sound(target, SoundEvents.WARDEN_SONIC_BOOM, 40f, 0.4f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 20, r * 0.5, 0.0);
            hurtSphere(target, r * 2.6, 250f, 4.5, true);
         }
         // while the bore stands, everything within the crater radius keeps taking damage
         if (age >= impact && age < impact + BEAM_TICKS) {
            if ((age - impact) % 6 == 0) {
               sound(target, SoundEvents.GENERIC_EXPLODE.value(), 24f, 0.35f);
            }
            if ((age - impact) % 4 == 0) {
               // This runs every 4 ticks over the 70 ticks, 18 hits in all. The first one lands on
               // the same tick as the impact blast above.
               hurtSphere(target, r, 1000f, 0.0, false);
            }
         }
      }
   }

   // ---------------------------------------------------------------- titan hammer

   /** A hammer blow from above that throws up clods of earth. */
   public static class TitanHammer extends Strike {
      public static final double RADIUS = 26.0;

      TitanHammer(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
         super(level, WeaponType.TITAN_HAMMER, target, dir, caster, seed, power);
      }

      @Override
      public void tick() {
         titanSounds(this);
         int impact = type.impactTick;
         double r = RADIUS * power;
         if (age == impact) {
            job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.6, true));
            sound(target, SoundEvents.ANVIL_LAND, 32f, 0.4f);
            sound(target, SoundEvents.GENERIC_EXPLODE.value(), 32f, 0.4f);
            sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 32f, 0.5f);
            particles(ParticleTypes.EXPLOSION_EMITTER, target, 12, r * 0.5, 0.0);
            hurtSphere(target, r * 3.0, 130f, 4.5, true);
            if (AstralConfig.INSTANCE.terrainDamage) {
               debris(r);
            }
         }
      }

      private void debris(double r) {
         Random rnd = new Random(seed);
         List<int[]> cols = new ArrayList<>();
         for (int i = 0; i < 28; i++) {
            // Clods start just outside the crater, 1.05 to 1.55 radii out. They are thrown outward
            // at 0.5 and upward at 1.0 to 1.6.
            double a = rnd.nextDouble() * Math.PI * 2, d = r * (1.05 + rnd.nextDouble() * 0.5);
            cols.add(clod(target.x + Math.cos(a) * d, target.z + Math.sin(a) * d,
                  Math.cos(a) * 0.5, 1.0 + rnd.nextDouble() * 0.6, Math.sin(a) * 0.5));
         }
         clods(this, cols, Heightmap.Types.MOTION_BLOCKING);
      }
   }

}
