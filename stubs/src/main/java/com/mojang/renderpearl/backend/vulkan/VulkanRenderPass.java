/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanRenderPass (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public class VulkanRenderPass implements com.mojang.renderpearl.backend.api.RenderPassBackend {

    private final java.util.function.Supplier<String> label;

    /**
     * Keeps only the label and ignores every other argument; setUniform below binds nothing.
     */
    public VulkanRenderPass(VulkanDevice device, VulkanCommandEncoder encoder, org.lwjgl.vulkan.VkCommandBuffer commandBuffer,
            com.mojang.renderpearl.backend.vulkan.checkpoints.CheckpointExtension.CheckpointStorage checkpoints,
            com.mojang.renderpearl.api.commands.RenderPass.RenderArea area, int width, int height, boolean depth,
            java.util.function.Supplier<String> label) {
        this.label = label;
    }

    public java.util.function.Supplier<String> getLabel() {
        return label;
    }

    @Override
    public void setUniform(int slot, Object value) {
    }
}
