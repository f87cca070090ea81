// Stand-in for the host's net.minecraft.client.renderer.block.dispatch.BlockStateModel.
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModel {
}
