// Stand-in for the host's net.minecraft.client.renderer.block.dispatch.BlockStateModelPart.
package net.minecraft.client.renderer.block.dispatch;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** A piece of a block model: quads culled against each side, and quads never culled. */
public class BlockStateModelPart {
    private final List<BakedQuad> quads;

    public BlockStateModelPart(List<BakedQuad> quads) {
        this.quads = List.copyOf(quads);
    }

    /**
     * The quads culled when the neighbour on {@code side} hides them, or with null the quads never
     * culled. In this stand-in every quad of a part is a full cube face, culled on its own side.
     */
    public List<BakedQuad> getQuads(Direction side) {
        List<BakedQuad> out = new ArrayList<>();
        if (side == null) return out;
        for (BakedQuad q : quads) {
            if (q.direction() == side) out.add(q);
        }
        return out;
    }
}
