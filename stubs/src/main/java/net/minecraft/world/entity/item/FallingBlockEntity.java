// Stand-in for the host's net.minecraft.world.entity.item.FallingBlockEntity.
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
}
