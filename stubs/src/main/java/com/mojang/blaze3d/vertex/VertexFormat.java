// Stand-in for the host's com.mojang.blaze3d.vertex.VertexFormat.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** The named elements of one vertex, in order. */
public record VertexFormat(List<String> elements) {
}
