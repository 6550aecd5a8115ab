/* Stand-in for Minecraft's renderpearl RenderPass (plain). */
package com.mojang.renderpearl.api.commands;

public interface RenderPass extends AutoCloseable {
    void writeTimestamp(GpuQueryPool pool, int query);

    default void setPipeline(com.mojang.blaze3d.pipeline.RenderPipeline pipeline) {
    }

    default void bindTexture(String name, com.mojang.blaze3d.textures.GpuTextureView view, com.mojang.blaze3d.textures.GpuSampler sampler) {
    }

    default void draw(int first, int count) {
    }

    @Override
    default void close() {
    }

    default void enableScissor(int x, int y, int width, int height) {
    }
}
