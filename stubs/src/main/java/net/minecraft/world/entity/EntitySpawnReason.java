// Stand-in for the host's net.minecraft.world.entity.EntitySpawnReason.
package net.minecraft.world.entity;

/** Why an entity was made. */
public enum EntitySpawnReason {
    MOB_SUMMONED
}
