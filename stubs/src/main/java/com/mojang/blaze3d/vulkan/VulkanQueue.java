/* Stand-in for Minecraft's blaze3d Vulkan backend VulkanQueue (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan;

import org.lwjgl.vulkan.VkCommandBuffer;

public class VulkanQueue {
    public static class Submission {
        public void executeCommands(VkCommandBuffer commandBuffer) {
        }
    }
}
