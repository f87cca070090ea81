// Stand-in for the host's net.minecraft.client.renderer.texture.TextureAtlasSprite.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** One texture's place on an atlas, as corner coordinates between 0 and 1. */
public record TextureAtlasSprite(Identifier name, float u0, float v0, float u1, float v1) {
    public float getU0() { return u0; }
    public float getV0() { return v0; }
    public float getU1() { return u1; }
    public float getV1() { return v1; }
}
