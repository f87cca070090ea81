// Stand-in for the host's net.minecraft.client.renderer.block.BlockStateModelSet.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The model of every block state. In this stand-in each state is a plain cube whose six faces
 * show the sprite "block/&lt;block name&gt;" from the block atlas, built on first use.
 */
public class BlockStateModelSet {
    private final TextureAtlas atlas;
    private final Map<BlockState, BlockStateModel> models = new HashMap<>();

    public BlockStateModelSet(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    public BlockStateModel get(BlockState state) {
        return models.computeIfAbsent(state, s -> {
            Identifier id = Identifier.parse(s.getBlock().getId());
            BakedQuad.MaterialInfo material = new BakedQuad.MaterialInfo(
                    atlas.getSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath())), -1);
            List<BakedQuad> quads = new ArrayList<>();
            for (Direction d : Direction.values()) quads.add(new BakedQuad(d, material));
            return new BlockStateModel(List.of(new BlockStateModelPart(quads)), material);
        });
    }
}
