/* Stand-in for Minecraft's blaze3d Vulkan backend VulkanRenderPass (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan;

public class VulkanRenderPass implements com.mojang.blaze3d.systems.RenderPassBackend {
    private final java.util.function.Supplier<String> label;

    /**
     * Keeps only the label and ignores every other argument, where the game's pass works with the
     * given command buffer.
     */
    public VulkanRenderPass(VulkanDevice device, VulkanCommandEncoder encoder, org.lwjgl.vulkan.VkCommandBuffer commandBuffer,
            com.mojang.blaze3d.vulkan.checkpoints.CheckpointExtension.CheckpointStorage checkpointStorage,
            com.mojang.blaze3d.systems.RenderPass.RenderArea renderArea, int outputWidth, int outputHeight, boolean hasDepth,
            java.util.function.Supplier<String> label) {
        this.label = label;
    }

    public java.util.function.Supplier<String> getLabel() {
        return label;
    }
}
