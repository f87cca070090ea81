/*
 * Keeps per-dimension lists of fallout clouds left by detonations, doses living entities under
 * them with status effects, shows ash near players and queues terrain blight. start and startStill
 * build a Cloud around a FalloutPlume and append it to its dimension's list, dropping the oldest
 * once MAX_CLOUDS are held. tick must run once per server tick for each level: it advances that
 * level's clouds and then removes finished ones. Each Cloud reads puff positions, sizes and
 * densities from its plume at the clock pt() and keeps one ground height per puff. Blight columns
 * go to StrikeManager as Blight jobs that work under a shared block budget.
 */
package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.AstralOrdnance;
import com.obbevio.astral.AstralSounds;
import com.obbevio.astral.Ground;
import com.obbevio.astral.WeaponType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Fallout {

    private Fallout() {
    }

    /** per-weapon fallout shape; weapons without one leave no fallout */
    public record Spec(double radius, double duration, double strength) {
    }

    /**
     * Adding a cloud to a full list removes index 0 first, which is the oldest entry.
     */
    static final int MAX_CLOUDS = 8;
    /**
     * particles() splits this over its emission ticks: 300 / (20 / 4) = 60 particles per emitting
     * tick, shared by all players in the level.
     */
    static final int PARTICLES_PER_SECOND = 300;
    /**
     * Lifetime limit per cloud on blight columns queued, counted in blighted.
     */
    static final int BLIGHT_CAP = 400;
    static final int PARTICLE_EVERY = 4; // ticks
    static final double SEEN = 32; // cloud visibility past the puff radius, particles only

    /** null for weapons that leave no fallout */
    public static Spec spec(WeaponType type) {
        // radius is multiplied by strike.power in start and then clamped by FalloutPlume to
        // 6..160; duration scales the cloud's life; strength scales every dose.
        return switch (type) {
            case MUSHROOM_CLOUD -> new Spec(60, 1.0, 1.0);
            case SUPERNOVA -> new Spec(80, 1.0, 1.0);
            case FISSION -> new Spec(40, 0.9, 0.9);
            case BLUE_GIANT -> new Spec(45, 0.9, 0.9);
            case SUN_SHARD -> new Spec(48, 0.8, 0.8);
            case LITTLE_SUN -> new Spec(36, 0.7, 0.7);
            case NOVA_ORB -> new Spec(24, 0.5, 0.6);
            case GAMMA_BURST -> new Spec(70, 1.2, 1.1);
            case BLACK_HOLE_JET -> new Spec(90, 1.2, 1.0);
            case TIME_BOMB -> new Spec(30, 0.6, 0.7);
            default -> null;
        };
    }

    /**
     * Static and keyed by dimension, so a cloud survives until its life ends, tick culls it, or
     * clear() wipes the whole map.
     */
    private static final Map<ResourceKey<Level>, List<Cloud>> CLOUDS = new HashMap<>();

    public static void start(Strike strike, Vec3 at) {
        AstralConfig cfg = AstralConfig.INSTANCE;
        Spec spec = spec(strike.type);
        // No cloud when fallout is off, the weapon has no Spec, or the configured strength is not
        // positive.
        if (!cfg.fallout || spec == null || cfg.falloutStrength <= 0) return;
        // Minutes are clamped to 0.5..30 and converted at 1200 ticks per minute; for example 10
        // minutes on FISSION gives 10 * 1200 * 0.9 = 10800 ticks.
        double minutes = Math.max(0.5, Math.min(30, cfg.falloutMinutes));
        int life = (int) (minutes * 1200 * spec.duration());
        List<Cloud> list = CLOUDS.computeIfAbsent(strike.level.dimension(), k -> new ArrayList<>());
        while (list.size() >= MAX_CLOUDS) list.remove(0);
        // Dose strength is the weapon's strength times the config strength capped at 5;
        // MUSHROOM_CLOUD with config 2 gives 2.0.
        list.add(new Cloud(strike.level, at,
                new FalloutPlume(strike.seed ^ 0x5eedfa11L, spec.radius() * strike.power, life),
                spec.strength() * Math.min(5.0, cfg.falloutStrength)));
    }

    /** a cloud whose plume clock is frozen so it hangs over ground zero; it ends by its own life */
    static final int STILL_LIFE = 2400; // plume life in ticks for a still cloud
    static final double STILL_AT = 0.30; // fraction of the plume life at which the clock is held

    public static void startStill(Strike strike, Vec3 at, double radius, int lifeTicks, double strength) {
        AstralConfig cfg = AstralConfig.INSTANCE;
        if (!cfg.fallout || cfg.falloutStrength <= 0) return;
        List<Cloud> list = CLOUDS.computeIfAbsent(strike.level.dimension(), k -> new ArrayList<>());
        while (list.size() >= MAX_CLOUDS) list.remove(0);
        // Mixing the position into the seed gives still clouds from one strike at different points
        // different winds and puff layouts.
        FalloutPlume plume = new FalloutPlume(strike.seed ^ 0x5eedfa11L ^ (long) (at.x() * 31 + at.z()), radius, STILL_LIFE);
        // 2400 * 0.30 = 720, so the plume is shown as it looks 720 ticks after birth: risen,
        // partly spread, density still non-zero.
        int held = (int) (STILL_LIFE * STILL_AT);
        // shift the origin upwind by the held drift so the frozen plume sits over ground zero
        Vec3 back = new Vec3(at.x() - plume.windX * plume.windSpeed * held, at.y(),
                at.z() - plume.windZ * plume.windSpeed * held);
        // The back-shift uses windSpeed alone, while each puff drifts at windSpeed * speed[i]
        // (0.7..1.3), so individual puffs sit somewhat up- or downwind of at.
        Cloud cloud = new Cloud(strike.level, back, plume, strength * Math.min(5.0, cfg.falloutStrength));
        cloud.hold = held;
        // Setting life makes over() ignore the plume's own life, which the frozen clock would
        // never reach; the minimum is 200 ticks.
        cloud.life = Math.max(200, lifeTicks);
        list.add(cloud);
    }

    public static void tick(ServerLevel level) {
        List<Cloud> list = CLOUDS.get(level.dimension());
        if (list == null || list.isEmpty()) return;
        // Removal is deferred to removeIf after the loop so indices stay valid while clouds tick.
        for (int i = 0; i < list.size(); i++) {
            Cloud c = list.get(i);
            if (c.level != level) {
                // With t at Integer.MAX_VALUE, over() is true whether it checks life or the
                // plume's life, so removeIf drops the cloud this tick.
                c.t = Integer.MAX_VALUE; // belongs to a different level instance: cull it
                continue;
            }
            // One failing cloud is logged and culled instead of stopping the rest of the list.
            try {
                c.tick();
            } catch (RuntimeException e) {
                AstralOrdnance.LOGGER.error("Fallout cloud failed, removing it", e);
                c.t = Integer.MAX_VALUE;
            }
        }
        list.removeIf(Cloud::over);
    }

    public static void clear() {
        CLOUDS.clear();
    }

    /** one detonation's cloud: rides the shared plume geometry, re-grounded as it travels */
    static final class Cloud {
        final ServerLevel level;
        final Vec3 origin;
        final FalloutPlume plume;
        final double strength;
        /**
         * Age in ticks since the cloud was made; also the phase for the 20, 40 and 60 tick
         * schedules.
         */
        int t;
        int hold = -1;  // >=0 freezes the plume clock at this tick
        int life = -1;  // >=0 overrides the plume life
        /**
         * One height per puff, starting at the detonation y; each refresh passes the previous
         * value to Ground.near, and unloaded columns keep the old value.
         */
        private final double[] ground; // refreshed per puff every 20 ticks, carried between
        /**
         * Blight columns queued so far; compared with BLIGHT_CAP.
         */
        private int blighted;
        // identity keys: one dose entry per entity instance
        private final Map<LivingEntity, double[]> dose = new IdentityHashMap<>();
        /**
         * Reused for every position lookup in loaded() to avoid allocating a BlockPos per check.
         */
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Cloud(ServerLevel level, Vec3 origin, FalloutPlume plume, double strength) {
            this.level = level;
            this.origin = origin;
            this.plume = plume;
            this.strength = strength;
            ground = new double[plume.puffs];
            Arrays.fill(ground, origin.y());
        }

        void tick() {
            // Ground runs before expose so doses use the heights just refreshed; both run at t =
            // 0.
            if (t % 20 == 0) {
                ground();
                expose();
            }
            if (t % PARTICLE_EVERY == 0) particles();
            // blight a few columns under each dense puff every two seconds, up to the cap
            if (t % 40 == 20 && AstralConfig.INSTANCE.terrainDamage && blighted < BLIGHT_CAP) blight();
            t++;
        }

        // plume clock: the held tick while frozen, otherwise the cloud's own age
        int pt() {
            return hold >= 0 ? hold : t;
        }

        // a cloud with its own life ends by it; otherwise the plume decides
        boolean over() {
            return life >= 0 ? t >= life : plume.over(t);
        }

        double px(int i) {
            return origin.x() + plume.x(i, pt());
        }

        double pz(int i) {
            return origin.z() + plume.z(i, pt());
        }

        private boolean loaded(double x, double z) {
            // The load check uses the origin's y for every puff; only x and z vary.
            return level.isLoaded(pos.set((int) Math.floor(x), (int) Math.floor(origin.y()), (int) Math.floor(z)));
        }

        private void ground() {
            for (int i = 0; i < plume.puffs; i++) {
                double x = px(i);
                double z = pz(i);
                if (loaded(x, z)) ground[i] = Ground.near(level, x, z, ground[i], Heightmap.Types.MOTION_BLOCKING);
            }
        }

        private void expose() {
            dose.clear();
            double f = plume.f(pt());
            // sum each entity's share over all puffs, then apply once with the summed dose below
            for (int i = 0; i < plume.puffs; i++) {
                // Puffs with centre density under 0.02 add nothing and cost no entity search.
                if (plume.density(i, pt()) < 0.02) continue;
                double x = px(i);
                double z = pz(i);
                double r = plume.radius(i, pt());
                double g = ground[i];
                if (!loaded(x, z)) continue;
                // box spans from below the ground up past the puff's cap
                double top = Math.max(g + 24, g + plume.height(i, pt()) + r * 0.3);
                AABB box = new AABB(x - r, g - 16, z - r, x + r, top, z + r);
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, box, LivingEntity::isAlive)) {
                    double d = plume.share(i, pt(), e.getX() - x, e.getZ() - z);
                    // Overlapping puffs add into the same entry, so an entity under three puffs
                    // gets the sum of three shares.
                    if (d > 0) dose.computeIfAbsent(e, k -> new double[1])[0] += d;
                }
            }
            // apply
            for (Map.Entry<LivingEntity, double[]> entry : dose.entrySet()) {
                LivingEntity e = entry.getKey();
                if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
                // For example a summed share of 0.5 at strength 1.0 with four non-netherite pieces
                // (armour 0.5) gives 0.25; results are capped at 2.0.
                double dose = Math.min(2.0, entry.getValue()[0] * strength * armour(e));
                // Doses under 0.06 apply nothing and send no warning.
                if (dose < 0.06) continue;
                apply(e, dose, f);
                if (e instanceof ServerPlayer sp) warn(sp, dose);
            }
            dose.clear();
        }

        // f is the plume's age fraction (0 fresh -> 1 spent); wither needs a young cloud (under 40% of its
        // life) or a very high dose
        private void apply(LivingEntity e, double dose, double f) {
            // Poison amplifier 2 above 1.1, 1 above 0.55, else 0; a 0.25 dose gives poison 0 for
            // 60 + 20 = 80 ticks.
            int poison = dose > 1.1 ? 2 : dose > 0.55 ? 1 : 0;
            e.addEffect(new MobEffectInstance(MobEffects.POISON, 60 + (int) (80 * Math.min(1.0, dose)), poison));
            if (dose > 0.85 && (f < 0.4 || dose > 1.3)) {
                e.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, dose > 1.4 ? 1 : 0));
            }
            if (dose > 0.15) {
                e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 120, dose > 0.9 ? 1 : 0));
            }
            // Hunger always applies to doses that passed the threshold, amplifier 2 above 0.7, 1
            // above 0.3.
            e.addEffect(new MobEffectInstance(MobEffects.HUNGER, 120, dose > 0.7 ? 2 : dose > 0.3 ? 1 : 0));
        }

        private void warn(ServerPlayer sp, double dose) {
            sp.sendOverlayMessage(Component.translatable("message.astralordnance.fallout")
                    .withStyle(dose > 0.55 ? ChatFormatting.RED : ChatFormatting.GREEN));
            // warn only runs on ticks divisible by 20, so this plays on every third exposure, once
            // per 3 seconds.
            if (t % 60 == 0) {
                level.playSound(null, sp.getX(), sp.getY(), sp.getZ(), AstralSounds.RADIATION_BUZZ,
                        SoundSource.PLAYERS, 0.5F, 1.2F);
            }
        }

        /**
         * Any non-empty stack in an armour slot counts: four netherite pieces leave 1 - 4 * 0.175
         * = 0.3 of the dose, four other items 0.5.
         */
        static double armour(LivingEntity e) {
            double reduction = 1.0;
            for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
                ItemStack stack = e.getItemBySlot(slot);
                if (stack.isEmpty()) continue;
                boolean nether = stack.is(Items.NETHERITE_HELMET) || stack.is(Items.NETHERITE_CHESTPLATE)
                        || stack.is(Items.NETHERITE_LEGGINGS) || stack.is(Items.NETHERITE_BOOTS);
                reduction -= nether ? 0.175 : 0.125; // each worn piece cuts the dose, netherite more
            }
            return reduction;
        }

        private void particles() {
            List<ServerPlayer> players = level.players();
            if (players.isEmpty()) return;
            int left = PARTICLES_PER_SECOND / (20 / PARTICLE_EVERY);
            boolean smoke = t % 20 == 0;
            for (ServerPlayer p : players) {
                // Players earlier in level.players() are served first; later ones get nothing once
                // the shared 60 is spent.
                if (left <= 0) return;
                int perPlayer = 30;
                // emit from each nearby puff at the point toward this player, kept inside the puff's radius
                for (int i = 0; i < plume.puffs && left > 0 && perPlayer > 0; i++) {
                    double dens = plume.density(i, pt());
                    if (dens < 0.03) continue;
                    double x = px(i);
                    double z = pz(i);
                    double r = plume.radius(i, pt());
                    double g = ground[i];
                    double dx = p.getX() - x;
                    double dz = p.getZ() - z;
                    double d = Math.sqrt(dx * dx + dz * dz);
                    // Puffs more than 32 blocks beyond their rim from this player emit nothing for
                    // them.
                    if (d > r + SEEN) continue;
                    // The emit point lies toward the player at min(d, 0.85r); a player within 0.01
                    // of the centre gets the centre itself.
                    double reach = Math.min(d, r * 0.85);
                    double ex = d > 0.01 ? x + dx / d * reach : x;
                    double ez = d > 0.01 ? z + dz / d * reach : z;
                    // mid-height, but capped a little above the player
                    double ey = Math.max(g + 4, Math.min(g + plume.height(i, pt()) * 0.5 + 6, p.getY() + 10));
                    double spread = Math.min(r * 0.5, 12);
                    // Ash is 3 + 14 * min(1, dens), 10 at density 0.5, clipped to both budgets;
                    // white ash is not clipped, so left can go below zero and ends the loops.
                    int ash = (int) Math.min(Math.min(left, perPlayer), Math.round(3 + 14 * Math.min(1.0, dens)));
                    level.sendParticles(ParticleTypes.ASH, ex, ey, ez, ash, spread, 5, spread, 0);
                    int white = (int) Math.min(4L, Math.round(1 + 3 * dens));
                    level.sendParticles(ParticleTypes.WHITE_ASH, ex, ey, ez, white, spread, 4, spread, 0);
                    left -= ash + white;
                    perPlayer -= ash + white;
                    // Smoke only on whole-second ticks and only from puffs denser than 0.25.
                    if (smoke && dens > 0.25 && left > 0) {
                        level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, ex, g + 2, ez, 1, spread, 1, spread, 0.01);
                        left--;
                        perPlayer--;
                    }
                }
            }
        }

        private void blight() {
            List<int[]> cols = new ArrayList<>();
            // The cap is checked before each puff, and each puff adds four columns, so blighted
            // can end up to three past BLIGHT_CAP.
            for (int i = 0; i < plume.puffs && blighted + cols.size() < BLIGHT_CAP; i++) {
                if (plume.density(i, pt()) * strength < 0.45) continue; // heart of the plume only
                double x = px(i);
                double z = pz(i);
                double r = plume.radius(i, pt()) * 0.8;
                for (int k = 0; k < 4; k++) {
                    double a = plume.hash(300 + i, t + k) * Math.PI * 2;
                    // The square root spreads points evenly over the disc of 0.8 times the radius;
                    // salts per puff and the tick make picks repeatable.
                    double d = Math.sqrt(plume.hash(400 + i, t + k)) * r;
                    int bx = (int) Math.floor(x + Math.cos(a) * d);
                    int bz = (int) Math.floor(z + Math.sin(a) * d);
                    // Each column holds x, z, the floored ground height used as a search hint, and
                    // a roll of 0..999 that Blight turns back into 0..1.
                    cols.add(new int[]{bx, bz, (int) Math.floor(ground[i]), (int) (plume.hash(500 + i, t + k) * 1000)});
                }
            }
            if (cols.isEmpty()) return;
            // Counted when queued, not when applied, so the cap limits work handed to
            // StrikeManager.
            blighted += cols.size();
            StrikeManager.addJob(level, new Blight(cols));
        }
    }

    /** grass to coarse dirt/podzol, leaves thinned, small plants cleared; stone and water are immune */
    static final class Blight extends TerrainJobs.Job {
        private static final int FLAGS = 50;
        private final List<int[]> cols;
        private int index;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        Blight(List<int[]> cols) {
            this.cols = cols;
        }

        /**
         * index persists between calls so the job resumes where it stopped; each changed block
         * takes one from budget[1], work stops at 2 or less, and true means every column is done.
         */
        @Override
        public boolean step(ServerLevel level, int[] budget) {
            while (index < cols.size() && budget[1] > 2 && TerrainJobs.ready(level, cols, index)) {
                int[] col = cols.get(index++);
                // The surface heightmap gives the first free y, so subtracting one gives the
                // topmost block.
                int top = Ground.near(level, col[0], col[1], col[2], Heightmap.Types.WORLD_SURFACE) - 1;
                double roll = col[3] / 1000.0;
                // At most three blocks are examined, and never at or below the level's minimum y.
                for (int y = top; y > top - 3 && y > level.getMinY(); y--) {
                    BlockState state = level.getBlockState(pos.set(col[0], y, col[1]));
                    if (state.isAir()) continue;
                    // Leaves end the scan whether or not they are removed, so ground under a
                    // canopy is left alone.
                    if (state.is(BlockTags.LEAVES)) {
                        if (roll < 0.45) {
                            TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                            budget[1]--;
                        }
                        break;
                    }
                    // This reads as small flowers, or any replaceable block holding no fluid;
                    // these are cleared and the scan continues down to the block beneath.
                    if (state.is(BlockTags.SMALL_FLOWERS) || state.canBeReplaced() && state.getFluidState().isEmpty()) {
                        TerrainJobs.put(level, pos, TerrainJobs.AIR, FLAGS);
                        budget[1]--;
                        continue;
                    }
                    // Grass becomes coarse dirt when the roll is under 0.6, otherwise podzol; any
                    // other solid block ends the scan unchanged.
                    if (state.is(Blocks.GRASS_BLOCK)) {
                        TerrainJobs.put(level, pos, roll < 0.6 ? Blocks.COARSE_DIRT.defaultBlockState()
                                : Blocks.PODZOL.defaultBlockState(), FLAGS);
                        budget[1]--;
                    }
                    break;
                }
            }
            return index >= cols.size();
        }
    }
}
