/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanRenderPipeline (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public class VulkanRenderPipeline {
    public long pipelineLayout() {
        return 0L;
    }

    public java.util.List<com.mojang.renderpearl.api.pipeline.BindGroupLayout.UniformDescription> uniforms() {
        return java.util.List.of();
    }
}
