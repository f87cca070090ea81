// Stand-in for the host's net.minecraft.client.color.block.BlockTintSource.
package net.minecraft.client.color.block;

public class BlockTintSource {
}
