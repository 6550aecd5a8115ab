/* Stand-in for Minecraft's renderpearl RenderPass (plain), a blaze3d RenderPass too, as the encoder hands it out for both. */
package com.mojang.renderpearl.api.commands;

public interface RenderPass extends com.mojang.blaze3d.systems.RenderPass {
    void writeTimestamp(GpuQueryPool pool, int query);

    /**
     * These default bodies do nothing, so unless overridden, binding, drawing and scissor calls
     * have no effect, unlike the game's GPU passes.
     */
    default void setPipeline(com.mojang.blaze3d.pipeline.RenderPipeline pipeline) {
    }

    default void bindTexture(String name, com.mojang.blaze3d.textures.GpuTextureView view, com.mojang.blaze3d.textures.GpuSampler sampler) {
    }

    default void draw(int first, int count) {
    }

    @Override
    default void close() {
    }

    record RenderArea(int x, int y, int width, int height) {
        public boolean fillsTexture(com.mojang.renderpearl.api.textures.GpuTextureView view) {
            return x == 0 && y == 0 && width == view.getWidth(0) && height == view.getHeight(0);
        }
    }

    default void drawIndexedIndirect(com.mojang.renderpearl.api.buffers.GpuBufferSlice commands, int count) {
    }

    default void setPipeline(com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline pipeline) {
    }

    default void setUniform(String name, com.mojang.renderpearl.api.textures.GpuTextureView view, com.mojang.renderpearl.api.textures.GpuSampler sampler) {
    }

    default void draw(int vertices, int instances, int firstVertex, int firstInstance) {
    }

    default void enableScissor(int x, int y, int width, int height) {
    }
}
