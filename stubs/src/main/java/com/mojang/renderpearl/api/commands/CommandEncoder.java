/* Stand-in for Minecraft's renderpearl CommandEncoder (plain). */
package com.mojang.renderpearl.api.commands;

public interface CommandEncoder {
    void writeTimestamp(GpuQueryPool pool, int query);

    default com.mojang.blaze3d.buffers.GpuFence createFence() {
        return null;
    }

    default RenderPass createRenderPass(java.util.function.Supplier<String> label, com.mojang.renderpearl.api.textures.GpuTextureView colorTexture, java.util.Optional<?> clearColor,
            com.mojang.renderpearl.api.textures.GpuTextureView depthTexture, java.util.OptionalDouble clearDepth) {
        return null;
    }
}
