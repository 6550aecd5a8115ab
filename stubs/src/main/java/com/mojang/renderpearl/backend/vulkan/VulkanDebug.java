/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanDebug (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VkCommandBuffer;

public class VulkanDebug {
    public void beginDebugGroup(VkCommandBuffer commandBuffer, java.util.function.Supplier<String> label) {
    }

    public void endDebugGroup(VkCommandBuffer commandBuffer) {
    }
}
