// Stand-in for the host's com.mojang.blaze3d.vertex.VertexConsumer.
package com.mojang.blaze3d.vertex;

/** Takes vertices one element at a time: position first, then its colour and texture coordinates. */
public interface VertexConsumer {
    /** Starts a vertex at a point transformed by the pose. */
    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(float r, float g, float b, float a);

    VertexConsumer setUv(float u, float v);
}
