// Stand-in for the host's net.minecraft.client.resources.model.ModelManager.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.texture.TextureAtlas;

/** Holds the block atlas and the block models drawn from it. */
public class ModelManager {
    private final TextureAtlas blockAtlas = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet(blockAtlas);

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModels;
    }

    public TextureAtlas getBlockAtlas() {
        return blockAtlas;
    }
}
