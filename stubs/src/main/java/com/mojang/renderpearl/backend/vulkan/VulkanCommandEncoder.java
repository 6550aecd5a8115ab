/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanCommandEncoder (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public class VulkanCommandEncoder {
    public void queueForDestroy(Runnable destroy) {
        destroy.run();
    }

    public static void memoryBarrier(org.lwjgl.vulkan.VkCommandBuffer commandBuffer, org.lwjgl.system.MemoryStack stack) {
    }

    public void submit() {
    }
}
