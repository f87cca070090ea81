// Stand-in for the host's com.mojang.blaze3d.vertex.DefaultVertexFormat.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    private DefaultVertexFormat() {
    }

    /**
     * Formats here hold element names only; the game's also describe each element's data layout.
     */
    public static final VertexFormat POSITION_COLOR = new VertexFormat(List.of("Position", "Color"));
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat(List.of("Position", "UV0", "Color"));
}
