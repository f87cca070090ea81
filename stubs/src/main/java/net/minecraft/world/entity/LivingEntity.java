// Stand-in for the host's net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An entity with health, status effects and equipment. Hits lower the health (resistance cuts
 * them by a fifth per level, fire resistance keeps burning off); at zero health it is removed as
 * killed. Burning, poison, wither and full frost each cost one health per second.
 */
public class LivingEntity extends Entity {
    private float health;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private boolean jumping;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public float getMaxHealth() {
        return getType().getMaxHealth();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0f, Math.min(getMaxHealth(), health));
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0f;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (!isAlive() || !(amount > 0f)) {
            return false;
        }
        if (source.isFire() && hasEffect(MobEffects.FIRE_RESISTANCE)) {
            return false;
        }
        MobEffectInstance resistance = getEffect(MobEffects.RESISTANCE);
        if (resistance != null) {
            amount *= Math.max(0f, 1f - 0.2f * (resistance.getAmplifier() + 1));
            if (amount <= 0f) {
                return false;
            }
        }
        // Armour, absorption and Minecraft's short hurt cooldown are not applied here.
        setHealth(health - amount);
        if (health <= 0f) {
            // Minecraft plays a death animation and removes the entity about a second later; here
            // it goes at once.
            remove(RemovalReason.KILLED);
        }
        return true;
    }

    // ── effects ───────────────────────────────────────────────────────

    /**
     * Adds the effect; one of the same kind already running is replaced only by a higher level,
     * or by the same level lasting longer. True when the effect was taken.
     */
    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = effects.get(effect.getEffect());
        // Minecraft keeps a weaker but longer effect hidden and restores it later; this stub drops
        // it.
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration())) {
            return false;
        }
        effects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public MobEffectInstance getEffect(MobEffect effect) {
        return effects.get(effect);
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    // ── equipment ─────────────────────────────────────────────────────

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    @Override
    protected double getGravity() {
        return 0.08;
    }

    // ── ticking ───────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();
        if (!isAlive() || !(level instanceof ServerLevel server)) {
            return;
        }
        boolean second = tickCount % 20 == 0;
        if (second && isOnFire()) {
            hurtServer(server, server.damageSources().onFire(), 1f);
        }
        // Minecraft deals frost damage every two seconds rather than every second.
        if (second && isFullyFrozen()) {
            hurtServer(server, server.damageSources().freeze(), 1f);
        }
        // Minecraft's poison and wither strike faster at higher levels; here both strike once a
        // second at any level.
        if (second && hasEffect(MobEffects.POISON) && health > 1f) {
            hurtServer(server, server.damageSources().magic(), Math.min(1f, health - 1f));
        }
        if (second && hasEffect(MobEffects.WITHER)) {
            hurtServer(server, server.damageSources().wither(), 1f);
        }
        effects.values().removeIf(e -> !e.tick());
    }
}
