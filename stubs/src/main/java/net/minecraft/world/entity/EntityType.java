// Stand-in for the host's net.minecraft.world.entity.EntityType.
package net.minecraft.world.entity;

public class EntityType {
}
