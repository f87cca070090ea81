// Stand-in for the host's net.minecraft.client.renderer.block.dispatch.BlockStateModel.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.RandomSource;

/** How one block state looks: its parts and the sprite its break particles use. */
public class BlockStateModel {
    private final List<BlockStateModelPart> parts;
    private final BakedQuad.MaterialInfo particle;

    public BlockStateModel(List<BlockStateModelPart> parts, BakedQuad.MaterialInfo particle) {
        this.parts = List.copyOf(parts);
        this.particle = particle;
    }

    /** Adds this model's parts; the random picks among variants, and this model has one. */
    public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        out.addAll(parts);
    }

    public BakedQuad.MaterialInfo particleMaterial() {
        return particle;
    }
}
