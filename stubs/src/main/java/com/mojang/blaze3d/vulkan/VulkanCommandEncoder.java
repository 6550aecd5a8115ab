/* Stand-in for Minecraft's blaze3d Vulkan backend VulkanCommandEncoder (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkCommandBuffer;

public class VulkanCommandEncoder {
    public static void memoryBarrier(VkCommandBuffer commandBuffer, MemoryStack stack) {
    }
}
