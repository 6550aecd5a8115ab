/* Stand-in for Minecraft's VertexConsumer (26.x names, plain). */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setColor(int color);

    VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    /**
     * Adds nothing here; Minecraft's transforms the point and adds a vertex.
     */
    default VertexConsumer addVertexWith2DPose(org.joml.Matrix3x2f pose, float x, float y) {
        return this;
    }

    default VertexConsumer setUv1(int u, int v) {
        return this;
    }

    default VertexConsumer setUv2(int u, int v) {
        return this;
    }
}
