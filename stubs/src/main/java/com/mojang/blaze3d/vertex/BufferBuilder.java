/* Stand-in for Minecraft's BufferBuilder (plain). */
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }
    /**
     * Always null here; Minecraft returns null only when no vertex was added.
     */
    public MeshData build() {
        return null;
    }
}
