// Stand-in for the host's net.minecraft.world.entity.decoration.HangingEntity.
package net.minecraft.world.entity.decoration;

public class HangingEntity {
}
