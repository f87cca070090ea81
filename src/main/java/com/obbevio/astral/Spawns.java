/*
 * Builds single entities and adds them to a server level: primed TNT, ownerless-pickup arrows and
 * wolves. Each method creates and configures its entity first and calls addFreshEntity last, so
 * the entity enters the world already set up.
 */
package com.obbevio.astral;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Summoning entities into the world. */
public final class Spawns {
    private Spawns() {}

    public static void tnt(ServerLevel level, double x, double y, double z, @Nullable LivingEntity owner, int fuse) {
        PrimedTnt tnt = new PrimedTnt(level, x, y, z, owner);
        tnt.setFuse(fuse);
        // Starts the TNT falling at 0.6 blocks per tick, so it drops from its spawn point.
        tnt.setDeltaMovement(0, -0.6, 0);
        level.addFreshEntity(tnt);
    }

    public static void arrow(ServerLevel level, double x, double y, double z, @Nullable Entity owner,
                             Vec3 velocity, double damage) {
        Arrow arrow = new Arrow(level, x, y, z, new ItemStack(Items.ARROW), null);
        arrow.setOwner(owner);
        // Players cannot pick up these arrows.
        arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
        arrow.setBaseDamage(damage);
        arrow.setDeltaMovement(velocity);
        level.addFreshEntity(arrow);
    }

    /** spawns a wolf, tamed by owner and targeting prey when given. */
    public static void wolf(ServerLevel level, double x, double y, double z, float yaw,
                            @Nullable Player owner, @Nullable LivingEntity prey) {
        Wolf wolf = EntityTypes.WOLF.create(level, EntitySpawnReason.MOB_SUMMONED);
        // create may return null; then nothing is spawned and the caller gets no signal.
        if (wolf == null) return;
        // Sets position and yaw with zero pitch before the wolf is added to the level.
        wolf.snapTo(x, y, z, yaw, 0);
        // Taming and targeting are independent, so either, both or neither may apply.
        if (owner != null) wolf.tame(owner);
        if (prey != null) wolf.setTarget(prey);
        level.addFreshEntity(wolf);
    }
}
