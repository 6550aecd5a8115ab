/* Stand-in for Minecraft's VertexConsumer (plain). */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setColor(int color);

    VertexConsumer setLineWidth(float width);

    VertexConsumer setUv(float u, float v);
}
