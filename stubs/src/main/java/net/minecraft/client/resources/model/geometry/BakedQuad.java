// Stand-in for the host's net.minecraft.client.resources.model.geometry.BakedQuad.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** One textured face of a block model, facing a direction. */
public record BakedQuad(Direction direction, MaterialInfo materialInfo) {

    /** The sprite a quad shows and which tint layer colours it (-1 for none). */
    public record MaterialInfo(TextureAtlasSprite sprite, int tintIndex) {
        public boolean isTinted() {
            return tintIndex >= 0;
        }
    }
}
