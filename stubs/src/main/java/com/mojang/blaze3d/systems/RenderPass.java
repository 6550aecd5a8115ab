/* Stand-in for Minecraft's RenderPass (26.x names, plain). */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public interface RenderPass extends AutoCloseable {
    /**
     * Each pass method here does nothing; Minecraft's pass sets state and issues draws.
     */
    default void setPipeline(RenderPipeline pipeline) {
    }

    default void bindTexture(String name, GpuTextureView view, GpuSampler sampler) {
    }

    default void draw(int first, int count) {
    }

    @Override
    default void close() {
    }

    default void setVertexBuffer(int slot, com.mojang.blaze3d.buffers.GpuBuffer buffer) {
    }

    default void setUniform(String name, com.mojang.blaze3d.buffers.GpuBufferSlice slice) {
    }

    default void enableScissor(int x, int y, int width, int height) {
    }

    default void disableScissor() {
    }

    default void setIndexBuffer(com.mojang.blaze3d.buffers.GpuBuffer buffer, com.mojang.blaze3d.vertex.VertexFormat.class_5595 type) {
    }

    default void setUniform(String name, com.mojang.blaze3d.buffers.GpuBuffer buffer) {
    }

    default void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
    }

    default void bindTexture(String name, GpuTextureView view, net.minecraft.class_12137 sampler) {
    }

    record RenderArea(int x, int y, int width, int height) {
        public boolean fillsTexture(GpuTextureView view) {
            return x == 0 && y == 0 && width == view.getWidth(0) && height == view.getHeight(0);
        }
    }
}
