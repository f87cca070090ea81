package com.obbevio.astral.strike;

import com.obbevio.astral.AstralConfig;
import com.obbevio.astral.Ground;
import com.obbevio.astral.Tuning;
import com.obbevio.astral.WeaponType;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A weapon strike, ticked until {@link #done()} returns true (past its {@link WeaponType#endTick}).
 * The static damage helpers ({@link #dmg}, {@link #harm}) read the strike being ticked from
 * {@link #current}.
 */
public abstract class Strike {
    /**
     * Set once at construction; the multiplier from AstralConfig for this weapon type. Positive
     * infinity marks a wiping strike (see wiping()).
     */
    public final ServerLevel level;
    public final WeaponType type;
    public final Vec3 target;
    public final Vec3 dir;
    public final UUID casterId;
    public final long seed;
    public final double power;
    public int age;

    final double damage;

    double carry;
    int lived;

    protected Strike(ServerLevel level, WeaponType type, Vec3 target, Vec3 dir, UUID casterId, long seed, double power) {
        this.level = level;
        this.type = type;
        this.target = target;
        this.dir = dir;
        this.casterId = casterId;
        this.seed = seed;
        this.power = power;
        this.damage = AstralConfig.INSTANCE.damage(type);
    }

    /** Called once per world tick while this runs. */
    public abstract void tick();

    /**
     * The check is strictly greater, so tick() still runs on the tick where age equals endTick.
     */
    public boolean done() {
        return age > type.endTick;
    }

    protected @Nullable ServerPlayer caster() {
        return level.getServer().getPlayerList().getPlayer(casterId);
    }

    /** Explosion damage credited to the caster, if online. */
    protected DamageSource source() {
        // The direct entity is null. The caster is also null while that player is offline, so the
        // damage is then credited to no one.
        return level.damageSources().explosion(null, caster());
    }

    // ── presentation ──────────────────────────────────────────────────

    void sound(Vec3 at, SoundEvent event, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, event, SoundSource.PLAYERS, volume, pitch);
    }

    /** Particle budget of this strike for the current tick. */
    private int particleTick = -1;
    private int particlesSent;
    private static final int PARTICLES_PER_TICK = 1500;

    /**
     * Spawn particles, capped at about {@value #PARTICLES_PER_TICK} per tick for this strike; past
     * the cap each call still sends a few.
     */
    protected void particles(ParticleOptions type, Vec3 at, int count, double spread, double speed) {
        // The budget resets whenever age changes, so it counts per tick only while age advances by
        // one each tick.
        if (particleTick != age) {
            particleTick = age;
            particlesSent = 0;
        }
        // Once the budget is spent, every further call this tick still sends up to 4.
        if (particlesSent >= PARTICLES_PER_TICK) count = Math.min(count, 4); // already over: allow a token feed
        else count = Math.min(count, PARTICLES_PER_TICK - particlesSent + 4);
        particlesSent += count;
        level.sendParticles(type, at.x, at.y, at.z, count, spread, spread, spread, speed);
    }

    /** Queue terrain work to run spread over coming ticks by {@link StrikeManager}. */
    protected void job(TerrainJobs.Job job) {
        StrikeManager.addJob(level, job);
    }

    // ── impact helpers ────────────────────────────────────────────────

    /** Surface height nearest the target level (see {@link Ground#near}). */
    protected double surfaceY(double x, double z) {
        return Ground.near(level, x, z, target.y, Heightmap.Types.MOTION_BLOCKING);
    }

    /** Send a player's new motion to its client after a push. */
    protected static void syncMotion(Entity e) {
        if (e instanceof ServerPlayer sp) sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
    }

    /** The strike currently being ticked, read by the static damage helpers. */
    static Strike current;

    /** Scale damage by the current strike's configured multiplier; wiping strikes use 3000x. */
    public static float dmg(float amount) {
        Strike s = current;
        // A multiplier of exactly 1.0 or no current strike leaves the amount unchanged. !(amount >
        // 0) also passes zero, negative and NaN amounts through untouched.
        if (s == null || s.damage == 1.0 || !(amount > 0)) return amount;
        // A wiping strike's multiplier is infinite, so a fixed 3000x is used instead. For example,
        // 420 becomes 1,260,000.
        double v = amount * (s.wiping() ? Tuning.TOP_DAMAGE : s.damage);
        // A double beyond the float range would cast to infinity, so it is capped at
        // Float.MAX_VALUE.
        return v >= Float.MAX_VALUE ? Float.MAX_VALUE : (float) v; // clamp to the float range
    }

    /** The strike erases what it hits instead of damaging it. */
    public boolean wiping() {
        return damage == Double.POSITIVE_INFINITY;
    }

    /** Damage a living entity through the current strike, erasing it if the strike is wiping. */
    public static void harm(LivingEntity living, DamageSource src, float amount) {
        Strike s = current;
        // A zero or negative amount never erases; it falls through to ordinary damage.
        if (s != null && s.wiping() && amount > 0 && wipeable(living)) {
            Strike.wipe(living);
        } else if (living.level() instanceof ServerLevel sl) {
            living.hurtServer(sl, src, dmg(amount));
        }
    }

    /**
     * Whether a wiping strike may erase this entity: never players, armor stands, immune entities,
     * custom-named or tamed mobs; always items and XP orbs; bosses as the {@code judgmentBosses}
     * config allows.
     */
    public static boolean wipeable(Entity e) {
        // The immunity check comes first, so exempt players and the immune caster are never
        // erased.
        if (e instanceof Player || e instanceof ArmorStand || immune(e)) return false;
        if (e instanceof ItemEntity || e instanceof ExperienceOrb) return true;
        if (e instanceof LivingEntity living) {
            // Items and XP orbs return above, so a custom name spares only living entities.
            if (e.hasCustomName()) return false;
            if (e instanceof TamableAnimal t && t.isTame()) return false;
            if (e instanceof AbstractHorse h && h.isTamed()) return false;
            // With no value set, the "modded" behaviour applies. Any unrecognised value also lands
            // in the default branch.
            String rule = AstralConfig.INSTANCE.judgmentBosses == null ? "modded"
                    : AstralConfig.INSTANCE.judgmentBosses.trim().toLowerCase(Locale.ROOT);
            boolean vanillaBoss = e instanceof EnderDragon || e instanceof WitherBoss
                    || e instanceof ElderGuardian
                    || e instanceof Warden;
            return switch (rule) {
                case "all" -> true;
                // "none" additionally spares any living entity whose max health is above 100.
                case "none" -> !vanillaBoss && !(living.getMaxHealth() > 100f);
                default -> !vanillaBoss;
            };
        }
        // Other non-living entities, such as falling blocks, are never erased.
        return false;
    }

    /** Discard the entity, forcing the removed flag if discarding did not take. */
    static void wipe(Entity e) {
        e.discard();
        // The removed flag is forced so that isRemoved() is true afterwards either way.
        if (!e.isRemoved()) e.setRemoved(Entity.RemovalReason.DISCARDED);
    }

    /** Spectators and creative players are never hit; the caster is immune when {@code casterImmune} is set. */
    protected static boolean immune(Entity e) {
        if (e instanceof Player p && (p.isSpectator() || p.isCreative())) return true;
        Strike s = current;
        // Outside a strike's tick, current is null and the caster gets no immunity.
        return s != null && AstralConfig.INSTANCE.casterImmune && e.getUUID().equals(s.casterId);
    }

    /**
     * Damage every entity whose body middle is within {@code radius} of {@code c} and push it away;
     * {@code falloff} scales toward the rim. Items and falling blocks are discarded where the scale
     * is above one half; a wiping strike erases wipeable entities instead.
     *
     * @param knock push strength (0 = none)
     */
    protected void hurtSphere(Vec3 c, double radius, float damage, double knock, boolean falloff) {
        DamageSource src = source();
        // The query box is a cube; the distance check below trims it to a sphere.
        for (Entity e : level.getEntities((Entity) null, new AABB(c, c).inflate(radius), Entity::isAlive)) {
            if (immune(e)) continue;
            // Distance is measured from the middle of the bounding box, not from the feet.
            Vec3 mid = e.position().add(0, e.getBbHeight() * 0.5, 0);
            double d = mid.distanceTo(c);
            if (d > radius) continue;
            // With falloff the scale is linear. At half the radius f = 0.5, and at the rim f = 0.
            double f = falloff ? 1.0 - d / radius : 1.0;
            // Wiping uses this strike's flag, while the damage below is scaled by dmg(), which
            // reads the static current strike.
            if (wiping() && damage > 0 && wipeable(e)) {
                wipe(e);
                continue;
            }
            if (e instanceof LivingEntity living) {
                living.hurtServer(level, src, dmg((float) (damage * f)));
            } else if (e instanceof ItemEntity || e instanceof FallingBlockEntity) {
                // Without falloff, f is 1, so every item and falling block in range is discarded.
                // With falloff, only those in the inner half of the radius are.
                if (f > 0.5) e.discard();
            }
            // Entities within 0.01 of the centre are not pushed, which avoids dividing by a
            // near-zero distance.
            if (knock != 0 && d > 0.01) {
                Vec3 push = mid.subtract(c).scale(1.0 / d).scale(knock * f);
                // The lift uses |knock|, so a negative (pulling) knock still raises the entity.
                e.push(push.x, push.y + Math.abs(knock) * 0.35 * f, push.z);
                syncMotion(e);
            }
        }
    }

    // ── time ──────────────────────────────────────────────────────────

    /** The dimension's default-clock reading, or 0 when the dimension has no clock. */
    public static long dayTicks(ServerLevel level) {
        Optional<Holder<WorldClock>> clock = level.dimensionType().defaultClock();
        return clock.isPresent() ? level.clockManager().getInstance(clock.get()).totalTicks() : 0L;
    }

    /** Set the dimension's default-clock reading, if it has one. */
    public static void setDayTicks(ServerLevel level, long ticks) {
        level.dimensionType().defaultClock().ifPresent(c -> level.clockManager().setTotalTicks(c, ticks));
    }
}
