/* Stand-in for Minecraft's renderpearl VulkanQueryPool (a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public class VulkanQueryPool {
    private VulkanDevice device;

    private long vkQueryPool() {
        return 0L;
    }
}
