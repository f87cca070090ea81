package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.MultiverseLayouts;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Multiverse strikes. Timings and placements come from {@link MultiverseLayouts}; this class turns a
 * planned tick into the actual effect, damage and sound.
 */
public final class MultiverseStrikes {

    private MultiverseStrikes() {
    }

    /**
     * The multiverse judgment: a long scripted sequence of holds, blasts, lasers, black holes, a sun sweep,
     * a terrain patchwork and a final expanding ring, followed by a short spawn ban.
     */
    public static class Judgment extends Strike {
        // damage amounts
        private static final float PLAYER_WIPE_HIT = 1000f;
        private static final float BANG_PLAYER_HIT = 40f;

        private static final float GALAXY_HIT = 500f;
        private static final float GALAXY_LASER_HIT = 250f;
        private static final float PLANET_HIT = 600f;
        private static final float GAMMA_HIT = 150f;
        private static final float JET_HIT = 200f;

        private static final float HOLE_BLAST_HIT = 500f;
        private static final float SUPER_BLAST_HIT = 800f;
        private static final float HOLE_HORIZON_HIT = 200f;

        private static final class Frozen {
            final Vec3 at;
            final float yRot, xRot, head;
            final int fuse;

            Frozen(Entity e) {
                at = e.position();
                yRot = e.getYRot();
                xRot = e.getXRot();
                head = e.getYHeadRot();
                // -1 marks anything that is not primed TNT, so the fuse steps in hold() and
                // release() skip it.
                fuse = e instanceof PrimedTnt t ? t.getFuse() : -1;
            }
        }

        /** Entities frozen during a hold, with the position and rotation they are kept at. */
        private final Map<Entity, Frozen> held = new HashMap<>();

        /** Living entities thrown by the bars; they get slow falling when the bars end. */
        private final List<LivingEntity> floated = new ArrayList<>();

        /** Read once at creation: whether the judgment reaches every entity in the level or only those
         *  around the target. */
        private final boolean world = AstralConfig.INSTANCE.judgmentWorldWide;

        // day time kept while the world is held
        private long dayHeld;

        // day time when the sun sweep begins
        private long dayStart;

        // mobs spawned so far during the sun sweep
        private int spawned;

        // scorch jobs started so far; cancelled when the patchwork is laid
        private final List<MultiverseTerrain.Scorch> scorches = new ArrayList<>();

        // last tick of the spawn ban after the final ring, or -1 when none is active
        private int banUntil = -1;

        // mobs present when the ban started; only newcomers are erased
        private final Set<Entity> before = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

        Judgment(ServerLevel level, Vec3 target, Vec3 dir, UUID caster, long seed, double power) {
            super(level, WeaponType.MULTIVERSE_JUDGMENT, target, dir, caster, seed, power);
        }

        /**
         * Entities spared here are skipped by every hurt, clear, hold and throw.
         */
        private static boolean spared(Entity e) {
            return immune(e);
        }

        /**
         * Everything the attack may touch: every live entity when world-wide, otherwise those in a box
         * around the target.
         */

        private List<Entity> lawful() {
            List<Entity> out = new ArrayList<>();
            if (world) {
                // World-wide reach has no distance limit at all.
                for (Entity e : level.getAllEntities()) {
                    if (e != null && e.isAlive()) out.add(e);
                }
            } else {
                // Local reach is a box, not a cylinder: 512 * power horizontally and 400 blocks up
                // and down. At power 1 that is 1024 by 800 by 1024.
                double r = 512 * power;
                for (Entity e : level.getEntities((Entity) null,
                        new AABB(target, target).inflate(r, 400, r), Entity::isAlive)) {
                    out.add(e);
                }
            }
            return out;
        }

        // dragon parts and hanging entities are never held or thrown on their own
        private static boolean part(Entity e) {
            return e instanceof EnderDragonPart || e instanceof HangingEntity;
        }

        // ---- the hold

        private void hold(boolean begin) {
            // A new hold starts from an empty map, so nothing from the first hold carries over
            // into the second.
            if (begin) held.clear();
            if (begin || age % 5 == 0) {
                for (Entity e : lawful()) {
                    // Entities already held keep the snapshot from when they were first caught.
                    // Rescanning every fifth tick only adds newcomers, so nothing drifts to a new
                    // anchor.
                    if (!spared(e) && !part(e) && !held.containsKey(e)) held.put(e, new Frozen(e));
                }
            }
            Iterator<Map.Entry<Entity, Frozen>> it = held.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Entity, Frozen> en = it.next();
                Entity e = en.getKey();
                Frozen f = en.getValue();
                if (!e.isAlive() || e.isRemoved() || spared(e)) {
                    it.remove();
                    continue;
                }
                e.setDeltaMovement(Vec3.ZERO);
                e.fallDistance = 0;
                // The threshold is a squared distance: 1.0E-4 means a drift of 0.01 blocks.
                // Passengers are skipped because they move with their vehicle. Players go through
                // teleportTo so their client is moved too.
                if (!e.isPassenger() && e.position().distanceToSqr(f.at) > 1.0E-4) {
                    if (e instanceof ServerPlayer p) p.teleportTo(f.at.x, f.at.y, f.at.z);
                    else e.snapTo(f.at.x, f.at.y, f.at.z, f.yRot, f.xRot);
                }
                // Player rotation is left alone, so held players can still turn their view.
                if (!(e instanceof Player)) {
                    e.setYRot(f.yRot);
                    e.setXRot(f.xRot);
                    e.setYHeadRot(f.head);
                }
                if (e instanceof Mob m) {
                    m.getNavigation().stop();
                    m.setTarget(null);
                    m.setJumping(false);
                }
                // primed TNT keeps the fuse it had when it was caught
                if (e instanceof PrimedTnt t && f.fuse >= 0) {
                    t.setFuse(Math.max(2, f.fuse));
                }
                syncMotion(e);
            }
        }

        private void release() {
            held.forEach((e, f) -> {
                if (!e.isAlive()) return;
                e.setDeltaMovement(Vec3.ZERO);
                // The fuse is restored once more at release, so TNT resumes from where it was
                // caught.
                if (e instanceof PrimedTnt t && f.fuse >= 0) t.setFuse(Math.max(2, f.fuse));
                syncMotion(e);
            });
            held.clear();
        }

        // ---- clearing

        private static boolean vanillaBoss(Entity e) {
            return e instanceof EnderDragon || e instanceof WitherBoss || e instanceof ElderGuardian || e instanceof Warden;
        }

        // Whether an entity is removed outright instead of being hurt. Players, immune entities and parts
        // never are, and nothing is when clearing mobs is turned off.
        private static boolean clearable(Entity e) {
            // This check comes first, so the config switch also protects dropped items and orbs
            // when clearing is off.
            if (e instanceof Player || immune(e) || part(e) || !AstralConfig.INSTANCE.judgmentClearMobs) return false;
            // dropped items and experience orbs are always cleared
            if (e instanceof ItemEntity || e instanceof ExperienceOrb)
                return true;
            // Non-living entities other than items and orbs are never erased. Those passed to the
            // hurt methods are only pushed.
            if (!(e instanceof LivingEntity living) || e instanceof ArmorStand)
                return false;
            // named and tamed mobs are kept
            if (e.hasCustomName()) return false;
            if (e instanceof TamableAnimal t && t.isTame()) return false;
            if (e instanceof AbstractHorse h && h.isTamed()) return false;
            // A null setting counts as "modded". Any value other than "all" or "none" behaves the
            // same way: only the vanilla bosses are spared.
            String rule = AstralConfig.INSTANCE.judgmentBosses == null
                    ? "modded" : AstralConfig.INSTANCE.judgmentBosses.trim().toLowerCase(Locale.ROOT);
            // "all" lets even the vanilla bosses be erased.
            if (rule.equals("all")) return true;
            if (rule.equals("none")) {
                // neither vanilla bosses nor anything with more than 100 max health
                return !vanillaBoss(e) && !(living.getMaxHealth() > 100f);
            }
            return !vanillaBoss(e);
        }

        /**
         * The steps escalate: discard, then force the removed flag, then remove explicitly if the
         * level still returns this same instance by id.
         */
        private void erase(Entity e) {
            e.discard();
            if (!e.isRemoved()) e.setRemoved(Entity.RemovalReason.DISCARDED);
            // if the level still knows the entity, remove it explicitly
            if (level.getEntity(e.getId()) == e) {
                e.remove(Entity.RemovalReason.DISCARDED);
            }
        }

        private void hurt(LivingEntity living, float amount) {
            living.hurtServer(level, source(), amount);
        }

        // clears everything in a vertical cylinder and hurts what cannot be cleared

        private void clearIn(Vec3 c, double r, double h, float rest) {
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(r, h, r),
                    Entity::isAlive)) {
                if (spared(e)) continue;
                // The box is only a prefilter. This distance test trims it to a vertical cylinder
                // of horizontal radius r. The h passed to inflate is a half-height, so h = 320
                // spans 640 blocks.
                if (Math.hypot(e.getX() - c.x, e.getZ() - c.z) > r) continue;
                if (clearable(e)) {
                    erase(e);
                    continue;
                }
                if (e instanceof LivingEntity living && rest > 0) hurt(living, rest);
            }
        }

        /**
         * The sphere version of the clear: clearable entities inside the radius are erased, the rest are
         * hurt and pushed away from the centre.
         */
        private void wipeSphere(Vec3 c, double radius, float rest, double knock) {
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(radius),
                    Entity::isAlive)) {
                if (spared(e)) continue;
                // distance is measured from the middle of the body
                Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
                double d = mid.distanceTo(c);
                if (d > radius) continue;
                if (clearable(e)) {
                    erase(e);
                    continue;
                }
                if (e instanceof LivingEntity living) hurt(living, rest);
                // The push is knock / d times the offset, so its length is always knock, plus an
                // upward lift of 0.35 * |knock|. Entities within 0.01 blocks of the centre are not
                // pushed, which avoids dividing by a near-zero distance.
                if (knock != 0 && d > 0.01) {
                    Vec3 push = mid.subtract(c).scale(knock / d);
                    e.push(push.x, push.y + Math.abs(knock) * 0.35, push.z);
                    syncMotion(e);
                }
            }
        }

        /**
         * Hurts and pushes everything in the sphere, optionally weaker towards the edge; loose items and
         * falling blocks near the centre are removed.
         */
        @Override
        protected void hurtSphere(Vec3 c, double radius, float damage, double knock, boolean falloff) {
            for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(radius),
                    Entity::isAlive)) {
                if (spared(e)) continue;
                Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
                double d = mid.distanceTo(c);
                if (d > radius) continue;
                // With falloff, damage and push scale from 1.0 at the centre down to 0.4 at the
                // edge. For example, r = 10 and d = 5 give f = 0.7.
                double f = falloff ? 1.0 - 0.6 * d / radius : 1.0;
                if (e instanceof LivingEntity living) {
                    hurt(living, (float) (damage * f));
                } else if (e instanceof ItemEntity || e instanceof FallingBlockEntity) {
                    // With falloff, loose items and falling blocks vanish only inside half the
                    // radius, since f must exceed 0.7 strictly. Without falloff, f is 1 and all of
                    // them vanish.
                    if (f > 0.7) e.discard();
                }
                if (knock != 0 && d > 0.01) {
                    // The push has length knock * f along the outward direction.
                    Vec3 push = mid.subtract(c).scale(1 / d).scale(knock * f);
                    e.push(push.x, push.y + Math.abs(knock) * 0.35 * f, push.z);
                    syncMotion(e);
                }
            }
        }

        // a sphere hurt locally; world-wide, half the damage to every living entity the attack may touch
        private void wideHurt(Vec3 c, double radius, float damage, double knock) {
            // World-wide, the centre, radius and knock are ignored. Every living entity reachable
            // by the attack takes half damage regardless of distance, and nothing is pushed.
            if (!world) {
                hurtSphere(c, radius, damage, knock, true);
                return;
            }
            for (Entity e : lawful()) {
                if (spared(e)) continue;
                if (e instanceof LivingEntity living) hurt(living, damage * 0.5f);
            }
        }

        /**
         * A crater, the hurt around it, the sound and the particles.
         */
        private void blast(Vec3 c, double r, float damage) {
            job(new TerrainJobs.Ellipsoid(level, c, r, r * 0.75, true));
            hurtSphere(c, r * 2.6, damage, 3.5, true);
            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.5f + (float) (MultiverseLayouts.hash(seed, (int) c.x, (int) c.z) * 0.3));
            particles(ParticleTypes.EXPLOSION_EMITTER, c, 5, r * 0.4, 0);
        }

        private void scorch(Vec3 c, double r, int spread) {
            MultiverseTerrain.Scorch s = new MultiverseTerrain.Scorch(c, 0, r, spread);
            scorches.add(s);
            job(s);
        }

        // where the ground is; unloaded spots fall back to the target height

        private boolean loaded(Vec3 xz) {
            // Loading is checked at the target's height, not at the surface.
            return level.isLoaded(BlockPos.containing(xz.x, target.y, xz.z));
        }

        private Vec3 ground(Vec3 xz) {
            // Unloaded spots use the target's height, so blocks are never read from unloaded
            // chunks.
            return new Vec3(xz.x, loaded(xz) ? surfaceY(xz.x, xz.z) : target.y, xz.z);
        }

        // terrain scale for the current reach
        private double wide() {
            return MultiverseLayouts.terrainScale(world);
        }

        @Override
        public void tick() {
            // The ban runs first every tick, even after the scripted sequence has ended.
            spawnBan();
            if (age > type.endTick) return;
            judgment();
            cosmicPower();
            cosmicLaw();
            attackLock();
        }

        @Override
        public boolean done() {
            // also waits for the spawn ban to run out
            return super.done() && (banUntil < 0 || lived > banUntil);
        }

        /**
         * From tick 350 to 2042, every fourth tick: mobs lose their target, and mobs and players are given
         * heavy weakness.
         */
        private void attackLock() {
            // Weakness lasts 30 ticks and is renewed every fourth tick, so it holds without a gap
            // through tick 2042.
            if (age < 350 || age > 2042) return;
            if (age % 4 != 0) return;
            for (Entity e : lawful()) {
                if (spared(e)) continue;
                if (e instanceof Mob m) m.setTarget(null);
                if (e instanceof Mob || e instanceof Player) {
                    ((LivingEntity) e).addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 100, false, false));
                }
            }
        }

        /**
         * Mobs the spawn ban looks at: every live mob when world-wide, otherwise those within the
         * horizontal radius around the target.
         */
        private List<Mob> banZone() {
            List<Mob> out = new ArrayList<>();
            if (world) {
                for (Entity e : level.getAllEntities()) {
                    if (e instanceof Mob m && m.isAlive()) out.add(m);
                }
            } else {
                double r = 512 * power;
                // Unlike lawful(), the local ban zone is trimmed to a horizontal circle of radius
                // 512 * power.
                for (Mob m : level.getEntitiesOfClass(Mob.class,
                        new AABB(target, target).inflate(r, 400, r), Entity::isAlive)) {
                    if (Math.hypot(m.getX() - target.x, m.getZ() - target.z) <= r) out.add(m);
                }
            }
            return out;
        }

        private void startBan() {
            // The ban is measured in lived, not age, and lasts 101 ticks counting both ends.
            banUntil = lived + 100;
            before.clear();
            before.addAll(banZone());
        }

        private void spawnBan() {
            if (banUntil < 0 || lived > banUntil) return;
            for (Mob m : banZone()) {
                // The identity set compares entity instances, not equality. Only mobs that
                // appeared after startBan are candidates.
                if (before.contains(m)) continue;
                if (!clearable(m)) continue;
                erase(m);
            }
            // The snapshot is dropped on the final ban tick. done() then becomes true once lived
            // passes banUntil.
            if (lived == banUntil) before.clear();
        }

        // ---- Judgment

        private void judgment() {
            if (age == 1) {
                sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 192f, 0.3f);
                sound(target, AstralSounds.COSMIC_DRONE, 192f, 0.4f);
            }

            // k = -1 is the first tone at pitch 0.5. Each following k raises the pitch by 0.08
            // from 0.8.
            for (int k = -1; k < 8; k++) {
                if (age == MultiverseLayouts.born(k)) {
                    sound(target, SoundEvents.AMETHYST_BLOCK_RESONATE, 192f,
                            k < 0 ? 0.5f : 0.8f + k * 0.08f);
                }
            }

            // The beacon pitch rises from 0.5 at tick 100 to about 0.93 at tick 160.
            if (age >= 100 && age < 170 && age % 10 == 0) {
                sound(target, SoundEvents.BEACON_AMBIENT, 192f, 0.5f + (age - 100) / 140f);
            }
            if (age == 170) {
                sound(target, SoundEvents.BEACON_ACTIVATE, 192f, 0.6f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192f, 1.2f);
            }
            // rising charge before the hold
            if (age >= 230 && age < 300 && age % 6 == 0) {
                sound(target, SoundEvents.RESPAWN_ANCHOR_CHARGE, 192f, 0.5f + (age - 230) / 90f);
            }

            if (age >= 300 && age < 350) {
                hold(age == 300);
            }
            if (age == 350) {
                release();
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192f, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 192f, 0.3f);
                sound(target, SoundEvents.BEACON_POWER_SELECT, 192f, 0.5f);
                sound(target, SoundEvents.TRIDENT_THUNDER.value(), 192f, 0.5f);
            }

            int impact = type.impactTick;
            if (age == impact) {
                double r = 24 * power;
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.8, true));
                // The tunnel runs from four blocks above the target straight down, eight blocks
                // past the level's minimum height.
                job(new TerrainJobs.Tunnel(target.add(0, 4, 0), new Vec3(0, -1, 0),
                        target.y - level.getMinY() + 8, 8 * power, 3, true));
                clearIn(target, 20 * power, 320, PLAYER_WIPE_HIT);
                wipeSphere(target, r * 2.5, PLAYER_WIPE_HIT, 6.0);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.4f);
                sound(target, AstralSounds.HEAVY_BLAST, 192f, 0.5f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 16, r * 0.4, 0);
            }
            // the column keeps clearing until tick 440
            if (age > impact && age < 440) {
                // The clear and wipe keep running every few ticks, so anything entering the column
                // before tick 440 is caught.
                if (age % 2 == 0) clearIn(target, 20 * power, 320, PLAYER_WIPE_HIT);

                if (age % 4 == 0) wipeSphere(target, 26 * power, PLAYER_WIPE_HIT, 1.5);

                if (age % 8 == 0) {
                    sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.35f);
                }
                if (age % 3 == 0) {
                    particles(ParticleTypes.END_ROD, target.add(0, 2, 0), 40, 8 * power, 0.6);
                }
                if (age % 5 == 0) {
                    particles(ParticleTypes.ELECTRIC_SPARK, target.add(0, 3, 0), 60, 16 * power, 0.8);
                }
            }
            // the main crater
            if (age == 440) {
                double r = MultiverseLayouts.craterRadius(power, world);
                job(new TerrainJobs.Ellipsoid(level, target, r, r * 0.6, true));
                scorch(target, 64 * power * 2.0 * wide(), 40);

                // The wipe radius does not depend on reach. At power 1 it is 166.4 blocks.
                wipeSphere(target, 64 * power * 2.6, PLAYER_WIPE_HIT, 9.0);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.3f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.5f);

                sound(target, AstralSounds.HEAVY_BLAST, 192, 0.35f);

                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192f, 0.3f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 192f, 0.4f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 30, r * 0.5, 0);
                particles(ParticleTypes.END_ROD, target.add(0, 6, 0), 400, r * 0.6, 1.2);
            }
            if (age > 440 && age < 500 && age % 10 == 0) {
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 96f, 0.3f);
            }
        }

        // ---- Galaxy laser hits
        //
        // Lasers without a source galaxy clear and wipe where they land; the others only hurt.

        private void laserHit(int n, Vec3 c) {
            double r = 9 * power;
            job(new TerrainJobs.Ellipsoid(level, c, r * 0.7, r * 0.5, true));

            // A negative laserFrom means the laser has no source galaxy.
            if (MultiverseLayouts.laserFrom(n) < 0) {
                clearIn(c, r * 1.6, 400, PLAYER_WIPE_HIT);
                wipeSphere(c, r * 2.2, GALAXY_HIT, 2.5);
            } else {
                hurtSphere(c, r * 2.2, GALAXY_LASER_HIT, 2.5, true);
            }
            sound(c, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.8f + (float) (MultiverseLayouts.hash(seed, (int) c.x, 5) * 0.4));
            sound(c, SoundEvents.BEACON_DEACTIVATE, 128f, 1.4f);
            particles(ParticleTypes.EXPLOSION_EMITTER, c, 2, r * 0.3, 0);
            particles(ParticleTypes.END_ROD, c.add(0, 2, 0), 60, r * 0.6, 0.5);
        }

// pulls living entities toward one point; inside the horizon they are erased or hurt

        private void pull(Vec3 c, double reach, double horizon, double strength) {
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(reach), Entity::isAlive)) {
                if (spared(e) || part(e) || e instanceof ArmorStand) continue;
                Vec3 to = c.subtract(e.position().add(0, e.getBbHeight() * 0.5, 0));
                double d = to.length();
                if (d > reach) continue;

                // Inside the horizon, clearable entities are erased at once. Only the rest are
                // hurt and pulled.
                if (d < horizon) {
                    if (clearable(e)) {
                        erase(e);
                        continue;
                    }
                    // what cannot be erased is hurt every half second
                    if (age % 10 == 0) hurt(e, HOLE_HORIZON_HIT);
                }
                // Within one block of the centre the pull is skipped, so nothing is flung past the
                // point.
                if (d < 1.0) continue;

                // the pull weakens beyond ten blocks
                e.setDeltaMovement(e.getDeltaMovement().scale(0.7).add(to.scale(strength / Math.max(1.0, d / 10))));
                e.fallDistance = 0;
                syncMotion(e);
            }
        }

        /**
         * Hole 6 is the big one above the target; the others sit above their own spots.
         */
        private Vec3 holeAt(int i) {
            if (i >= 6) {
                return ground(target).add(0, 118 * power, 0);
            }
            return ground(MultiverseLayouts.holeSpot(target, seed, i, power))
                    .add(0, 34 * power, 0);
        }

        // ---- cosmic power: galaxies, lasers, planets, gamma rays and black holes

        private void cosmicPower() {
            for (int k = 0; k < 8; k++) {
                if (age == MultiverseLayouts.mergeStart(k) + 30) {
                    sound(target, SoundEvents.BEACON_POWER_SELECT, 192F, 0.5F + k * 0.08F);
                }
            }
            if (age == 640)
                sound(target, SoundEvents.END_PORTAL_SPAWN, 192F, 0.5F);

            // the charges
            for (int c = 0; c < 6; c++) {
                int tr = MultiverseLayouts.trigger(c);
                if (age == tr) {
                    sound(target, SoundEvents.BEACON_ACTIVATE, 192F, 0.7F + c * 0.12F);
                    sound(target, SoundEvents.AMETHYST_BLOCK_RESONATE, 192F, 0.5F + c * 0.1F);
                }

                if (age == tr + 15) {
                    sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192F, 1.0F + c * 0.1F);
                    sound(target, SoundEvents.END_PORTAL_SPAWN, 160F, 0.7F + c * 0.08F);
                }
            }

//-------------- Galaxy impacts
//
            for (int g = 0; g < 12; g++) {
                if (age == MultiverseLayouts.galaxyBorn(g)) {
                    if (g < 6)
                        sound(target, SoundEvents.AMETHYST_BLOCK_RESONATE, 192F, 0.6F + g * 0.1F);
                }

                // lands thirty ticks after it starts falling
                int land = MultiverseLayouts.galaxyFall(g) + 30;
                if (age == MultiverseLayouts.galaxyFall(g)) {
                    if (g % 2 == 0)
                        sound(target, SoundEvents.FIRECHARGE_USE, 192F, 0.6F);
                }

                if (age == land) {
                    Vec3 c = ground(MultiverseLayouts.galaxySpot(target, seed, g, power));
                    double r = MultiverseLayouts.galaxyBlast(seed, g) * power;
                    blast(c, r, GALAXY_HIT);
                    scorch(c, r * 2.4, 20);
                }
            }

//-------------- Galaxy lasers
            for (int n = 0; n < 48; n++) {
                int fire = MultiverseLayouts.laser(n);

                if (age == fire) {
                    if (n % 8 == 0)
                        sound(target, SoundEvents.BEACON_ACTIVATE, 192F, 1.6F);
                }

                // hits five ticks after firing
                if (age == fire + 5) {
                    laserHit(n, ground(MultiverseLayouts.laserSpot(target, seed, n, power)));
                }
            }

    //---------- Planet impacts
        for (int i = 0; i < 15; i++) {
            int planetStart = MultiverseLayouts.planet(i);

            if (age == planetStart - 22 && i % 2 == 0)
                sound(target, SoundEvents.END_PORTAL_SPAWN, 160F, 0.8F + i * 0.03F);

            if (age == planetStart)
                sound(target, SoundEvents.FIRECHARGE_USE, 192F, 0.5F);

            if (age == planetStart + 44) {
                double r = MultiverseLayouts.planetSize(seed, i) * power * 1.1;
                blast(ground(MultiverseLayouts.planetSpot(target, seed, i, power)), r, PLANET_HIT);
            }
        }

//------------- Gamma rays
            for (int i = 0; i < 6; i++) {
                int at = MultiverseLayouts.neutron(i) + 16;

                if (age == MultiverseLayouts.neutron(i))
                    sound(target, SoundEvents.BEACON_ACTIVATE, 160F, 1.8F);

                if (age == at)
                    sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192F, 1.4F);

                for (int ray = 0; ray < 2; ray++) {
                    // the burn line is laid when the ray starts

                    if (age == at) {
                        job(new TerrainJobs.BurnLine(
                                ground(MultiverseLayouts.gamma(target, seed, i, ray, power, 0)),
                                ground(MultiverseLayouts.gamma(target, seed, i, ray, power, 1)),
                                5 * power, 3, 45));
                    }

                    if (age < at || age > at + 45) continue;
                    if (age % 2 != 0) continue;
                    // The hurt point travels along the ray from fraction 0 at its start to 1 after
                    // 45 ticks.
                    Vec3 c = ground(MultiverseLayouts.gamma(target, seed, i, ray, power,
                            (age - at) / 45.0));
                    hurtSphere(c, 10 * power, GAMMA_HIT, 1.5, false);

                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(c, c).inflate(10 * power), Entity::isAlive)) {
                        if (!spared(e)) e.igniteForSeconds(8);
                    }

                    particles(ParticleTypes.END_ROD, c.add(0, 1, 0), 30, 4 * power, 0.4);
                    if (age % 8 == 0)
                        sound(c, SoundEvents.GENERIC_EXPLODE.value(), 128f, 1.3f);
                }
            }

//-------------- Black holes and their jets. Holes 0 to 5 are small; hole 6 is the big one above the target,
//whose jet runs until tick 1356.
            for (int i = 0; i <= 6; i++) {
                int form = MultiverseLayouts.holeForm(i);
                int collapse = MultiverseLayouts.holeCollapse(i);
                boolean big = i >= 6;
                if (age < form || age > collapse) continue;

                Vec3 c = holeAt(i);

                if (age == form)
                    sound(c, SoundEvents.WARDEN_SONIC_CHARGE, 192F, big ? 0.3F : 0.5F);

                //------ the pull, growing over thirty ticks
                if (age > form && age < collapse && age % 2 == 0) {
                    double size = MultiverseLayouts.holeSize(i) * power;
                    // grown goes from 0 to 1 over thirty ticks. Reach grows from 40% to 100%,
                    // while the horizon and pull grow from zero.
                    double grown = Math.min(1.0, (age - form) / 30.0);
                    pull(c, MultiverseLayouts.holeReach(i) * power * (0.4 + 0.6 * grown),
                            size * grown, MultiverseLayouts.holePull(i) * grown);
                    if (age % 6 == 0)
                        particles(ParticleTypes.REVERSE_PORTAL, c, big ? 90 : 40, size * 1.4, 0.5);
                }

                int jetStart = MultiverseLayouts.holeJet(i);
                // Small jets last 36 ticks. The big jet runs to a fixed tick regardless of when it
                // started.
                int jetEnd = big ? 1356 : jetStart + 36;
                if (age >= jetStart && age < jetEnd && age % 3 == 0) {
                    Vec3 foot = big ? ground(target) : ground(MultiverseLayouts.holeSpot(target, seed, i, power));

                    hurtSphere(foot, (big ? 12 : 7) * power, JET_HIT, 2.0, false);
                    jetBeam(foot, c, (big ? 6.0 : 3.5) * power);

                    if (age % 9 == 0)
                        sound(foot, SoundEvents.BEACON_AMBIENT, 192F, big ? 1.8F : 2.0F);

                }

                // small holes blow up when they collapse; the big one ends in the super blast
                if (age == collapse && !big) {
                    double r = 18 * power;
                    blast(ground(c), r, GALAXY_HIT);
                }
            }

//------------- Super blast
            if (age == 1366) {
                // r here only spreads the particles. The crater itself uses 30 * power.
                double r = 40 * power;
                blast(ground(target), 30 * power, SUPER_BLAST_HIT);
                scorch(target, 170 * power * wide(), 40);

                // At power 1 the local radius is 358.4 blocks.
                wideHurt(target, 358.4 * power, 300f, 8);

                sound(target, AstralSounds.HEAVY_BLAST, 192f, 0.3f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.35f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192f, 0.35f);
                particles(ParticleTypes.EXPLOSION_EMITTER, target, 30, r, 0);
            }
        }

        private void jetBeam(Vec3 foot, Vec3 hole, double r) {
            // a column from the foot up to halfway to the hole, at least four blocks
            double h = Math.max(4.0, (hole.y - foot.y) * 0.5);
            Vec3 mid = new Vec3(foot.x, foot.y + h, foot.z);

            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(mid, mid).inflate(r, h, r), Entity::isAlive)) {
                if (spared(e)) continue;
                // The box is trimmed to a cylinder of radius r around the foot.
                if (Math.hypot(e.getX() - foot.x, e.getZ() - foot.z) > r) continue;
                hurt(e, JET_HIT);
                e.igniteForSeconds(6);
            }
        }

        // ---- cosmic law: sun sweep, bars, patchwork, the second hold and the final ring

        private void cosmicLaw() {
            if (age == 1430) {
                dayStart = Strike.dayTicks(level);
                sound(target, SoundEvents.BEACON_ACTIVATE, 192f, 0.3f);
                sound(target, SoundEvents.PORTAL_TRIGGER, 192f, 1.6f);
            }

            // the day time follows the sun angle from the layout; mobs spawn as they come due
            if (age > 1430 && age <= 1580) {
                // turned is a fraction of a full sun turn, and a full turn maps to one 24000-tick
                // day. For example, a turn of pi since tick 1430 moves the clock 12000 ticks past
                // dayStart.
                double turned = (MultiverseLayouts.sunAngle(age) - MultiverseLayouts.sunAngle(1430)) / (Math.PI * 2);
                Strike.setDayTicks(level, dayStart + (long) (turned * 24000));

                int due = MultiverseLayouts.spawnsDue(age);
                while (spawned < due) spawnOne(spawned++);
            }

            // The bars: in every 24-tick beat, entities are thrown up for ten ticks and slammed down for the rest.
            if (age >= 1430 && age < 1580 && age % 2 == 0) {
                // Only even ages get here. The upward phase uses beats 0 to 8, and the downward
                // phase uses beats 10 to 22 at a fixed -3.4.
                int beat = (age - 1430) % 24;
                boolean up = beat < 10;
                for (Entity e : lawful()) {
                    if (spared(e) || part(e) || e.isPassenger()) continue;

                    // The upward speed is seeded per entity and per 24-tick window of age. The
                    // sideways jitter changes every tick, within ±0.35 of half the current
                    // horizontal motion.
                    double h = MultiverseLayouts.hash(seed, e.getId(), age / 24);
                    double vy = up ? 1.5 + h * 0.9 : -3.4;
                    double jx = (MultiverseLayouts.hash(seed, e.getId(), age) - 0.5) * 0.7;
                    double jz = (MultiverseLayouts.hash(seed, age, e.getId()) - 0.5) * 0.7;
                    e.setDeltaMovement(e.getDeltaMovement().x * 0.5 + jx, vy, e.getDeltaMovement().z * 0.5 + jz);
                    syncMotion(e);
                    // The list is checked before adding, so each entity gets slow falling at most
                    // once at tick 1580.
                    if (e instanceof LivingEntity living && !floated.contains(living)) floated.add(living);
                }
                if (beat == 0) sound(target, SoundEvents.SHULKER_SHOOT, 192f, 0.4f);
                if (beat == 10) {
                    sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.5f);
                    sound(target, AstralSounds.HEAVY_BLAST, 160f, 0.6f);
                }
            }
            // thrown entities get slow falling when the bars end
            if (age == 1580) {
                for (LivingEntity living : floated) {
                    if (living.isAlive()) living.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 160, 0));
                }
                floated.clear();
            }

            // the patchwork terrain
            if (age == 1600) {
                // scorches still running are cancelled before the patchwork is laid
                for (MultiverseTerrain.Scorch s : scorches) s.cancel();
                scorches.clear();
                // The richer patchwork needs both world-wide reach and a singleplayer server.
                boolean rich = world && level.getServer().isSingleplayer();
                job(new MultiverseTerrain.Patchwork(target, seed, power, 180, world, rich));
                // up to three still fallout clouds over patches of kind 12
                int clouds = 0;
                // Only the first 30 patch indices are checked, and at most three clouds are
                // started. Each cloud lasts 20 * 60 * 120 = 144000 ticks.
                for (int i = 0; i < 30 && clouds < 3; i++) {
                    if (MultiverseLayouts.kind(seed, i) != 12 || !AstralConfig.INSTANCE.terrainDamage) continue;
                    Fallout.startStill(this, ground(MultiverseLayouts.patch(target, seed, i, power, world)),
                            48 * power, 20 * 60 * 120, 0.6);
                    clouds++;
                }
                sound(target, SoundEvents.END_PORTAL_SPAWN, 192f, 0.6f);
                sound(target, SoundEvents.ELDER_GUARDIAN_CURSE, 192f, 0.5f);
            }

            if (age > 1600 && age < 1780 && age % 20 == 0) {
                sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 192f, 0.5f + age % 60 / 100f);
            }

            // one mob per loaded patch, of the kind that fits the patch
            if (age == 1760 && AstralConfig.INSTANCE.terrainDamage) {
                for (int i = 0; i < 30; i++) {
                    EntityType<?> kind = switch (MultiverseLayouts.kind(seed, i)) {
                        case 0 -> EntityTypes.BLAZE;
                        case 1 -> EntityTypes.ENDERMAN;
                        case 2 -> EntityTypes.STRAY;
                        case 3 -> EntityTypes.MAGMA_CUBE;
                        case 4 -> EntityTypes.FOX;
                        case 5 -> EntityTypes.HUSK;
                        case 6 -> EntityTypes.MOOSHROOM;
                        case 7 -> EntityTypes.FROG;
                        case 8 -> EntityTypes.BAT;
                        case 9 -> EntityTypes.RABBIT;
                        case 11 -> EntityTypes.SKELETON;
                        case 12 -> EntityTypes.ZOMBIE;
                        default -> EntityTypes.ALLAY;
                    };
                    Vec3 xz = MultiverseLayouts.patch(target, seed, i, power, world);
                    // Patches in unloaded chunks get no mob and are not retried.
                    if (!loaded(xz)) continue;
                    Vec3 c = ground(xz);
                    Entity e = kind.create(level, EntitySpawnReason.MOB_SUMMONED);
                    if (e == null) continue;
                    e.snapTo(c.x, c.y + 1, c.z, (float) (MultiverseLayouts.hash(seed, 80, i) * 360), 0);
                    level.addFreshEntity(e);
                }
            }

            // the second hold, with the day time frozen
            if (age >= 1800 && age < 1930) {
                hold(age == 1800);
                if (age == 1800) {
                    dayHeld = Strike.dayTicks(level);
                    sound(target, SoundEvents.BELL_BLOCK, 192f, 0.5f);
                    sound(target, SoundEvents.BEACON_DEACTIVATE, 192f, 0.4f);
                }
                // The day time is pinned every tick of the second hold, so it stays at the value
                // read at tick 1800.
                Strike.setDayTicks(level, dayHeld);
            }
            if (age == 1830) sound(target, SoundEvents.BELL_BLOCK, 192f, 0.35f);
            if (age == 1870) sound(target, SoundEvents.BEACON_ACTIVATE, 192f, 0.4f);
            if (age == 1920) sound(target, SoundEvents.WARDEN_SONIC_CHARGE, 192f, 1.4f);
            if (age == 1930) {
                release();
                sound(target, AstralSounds.HEAVY_BLAST, 192f, 0.25f);
                sound(target, SoundEvents.WARDEN_SONIC_BOOM, 192f, 0.25f);
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.25f);
                sound(target, SoundEvents.LIGHTNING_BOLT_THUNDER, 192f, 0.3f);
                sound(target, SoundEvents.END_PORTAL_SPAWN, 192f, 0.3f);
            }

            if (age > 1930 && age < 2030 && age % 12 == 0) {
                sound(target, SoundEvents.GENERIC_EXPLODE.value(), 128f, 0.25f);
            }

            // The final ring, ticks 1938 to 1978: every fourth tick it grows, clearing what it reaches and
            // hurting players in the newly swept band; the last step reaches everything.
            {
                int t = age - 1930;
                // Ring steps fall on t = 8, 12, ..., 48, which is eleven steps. The reach grows
                // linearly from 0 at t = 8 to 512 * power at t = 48. At power 1, t = 16 gives a
                // reach of 102.4 and an inner reach of 51.2.
                if (t >= 8 && t <= 48 && (t - 8) % 4 == 0) {
                    // The last step ignores the reach entirely, so every clearable entity that
                    // lawful() returns is erased.
                    boolean last = t + 4 > 48;
                    double reach = 512.0 * power * (t - 8) / 40.0;

                    // the reach of the previous step
                    double inner = 512.0 * power * Math.max(0, t - 4 - 8) / 40.0;
                    for (Entity e : lawful()) {
                        if (spared(e)) continue;
                        // horizontal distance only
                        double d = Math.hypot(e.getX() - target.x, e.getZ() - target.z);
                        if (!last && d > reach) continue;
                        if (clearable(e)) {
                            erase(e);
                            continue;
                        }
                        // Players are hurt only in the band between the previous reach and this
                        // one, so each player takes the hit once. On the last step every player
                        // beyond the previous reach is hit, however far away they are.
                        if (e instanceof Player p && (d > inner || last && d > reach)) hurt(p, BANG_PLAYER_HIT);
                    }
                    // the spawn ban starts with the last step
                    if (last) startBan();
                }
                if (t == 100) {
                    sound(target, SoundEvents.ENDER_EYE_DEATH, 192f, 0.5f);
                    sound(target, SoundEvents.GENERIC_EXPLODE.value(), 192f, 0.4f);
                }
                if (t == 112) {
                    // moves the day time forward to the next 23200 of the day
                    long day = Strike.dayTicks(level);
                    Strike.setDayTicks(level, day - Math.floorMod(day, 24000L) + 23200L
                            + (Math.floorMod(day, 24000L) > 23200L ? 24000 : 0));
                    sound(target, SoundEvents.BEACON_POWER_SELECT, 192f, 1.2f);
                    sound(target, SoundEvents.AMETHYST_BLOCK_CHIME, 192f, 1f);
                }
            }
        }

        private void spawnOne(int i) {
            // spawns one hostile mob at a seeded spot around the target, only when mob clearing is on
            if (!AstralConfig.INSTANCE.judgmentClearMobs) return;
            double a = MultiverseLayouts.hash(seed, 140, i) * Math.PI * 2;
            double r = (14 + 40 * MultiverseLayouts.hash(seed, 141, i)) * power;
            double x = target.x + Math.cos(a) * r;
            double z = target.z + Math.sin(a) * r;
            // A spot in an unloaded chunk gives no mob for this index.
            if (!level.isLoaded(BlockPos.containing(x, target.y, z))) return;
            // The mob kind cycles with i through five types.
            EntityType<?> kind = switch (i % 5) {
                case 0 -> EntityTypes.ZOMBIE;
                case 1 -> EntityTypes.SKELETON;
                case 2 -> EntityTypes.SPIDER;
                case 3 -> EntityTypes.CREEPER;
                default -> EntityTypes.HUSK;
            };
            Entity e = kind.create(level, EntitySpawnReason.MOB_SUMMONED);
            if (e == null) return;
            e.snapTo(x, surfaceY(x, z) + 0.5, z, (float) (MultiverseLayouts.hash(seed, 142, i) * 360), 0);
            level.addFreshEntity(e);
            particles(ParticleTypes.LARGE_SMOKE, e.position().add(0, 0.5, 0), 12, 0.6, 0.02);
        }
    }
}
