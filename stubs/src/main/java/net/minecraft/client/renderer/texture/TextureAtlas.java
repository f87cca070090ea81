// Stand-in for the host's net.minecraft.client.renderer.texture.TextureAtlas.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Many square textures packed on one sheet. This stand-in gives each sprite name the next free
 * cell of a {@link #CELLS} x {@link #CELLS} grid the first time it is asked for.
 */
public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    /** Cells per side. */
    public static final int CELLS = 64;

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return location;
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name, n -> {
            int i = sprites.size();
            float cell = 1f / CELLS;
            float u = (i % CELLS) * cell, v = (i / CELLS % CELLS) * cell;
            return new TextureAtlasSprite(n, u, v, u + cell, v + cell);
        });
    }
}
