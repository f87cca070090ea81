// Stand-in for the host's net.minecraft.world.level.block.MultifaceBlock.
package net.minecraft.world.level.block;

public class MultifaceBlock {
}
