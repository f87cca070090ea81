// Stand-in for the host's net.minecraft.client.renderer.block.dispatch.BlockStateModelPart.
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModelPart {
}
