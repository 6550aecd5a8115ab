/* Stand-in for Minecraft's blaze3d Vulkan backend VulkanDebug (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan;

import java.util.function.Supplier;

import org.lwjgl.vulkan.VkCommandBuffer;

public class VulkanDebug {
    public void beginDebugGroup(VkCommandBuffer commandBuffer, Supplier<String> label) {
    }

    public void endDebugGroup(VkCommandBuffer commandBuffer) {
    }
}
