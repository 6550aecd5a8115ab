/* Stand-in for Minecraft's renderpearl VulkanCommandEncoder (a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.backend.api.CommandEncoderBackend;

public class VulkanCommandEncoder implements CommandEncoderBackend {

    public void queueForDestroy(Runnable destroy) {
        destroy.run();
    }

    /**
     * Records no barrier, and submit below sends no work to a queue, unlike the game's Vulkan
     * encoder.
     */
    public static void memoryBarrier(org.lwjgl.vulkan.VkCommandBuffer commandBuffer, org.lwjgl.system.MemoryStack stack) {
    }

    public void submit() {
    }
}
