/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanGpuSampler (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public class VulkanGpuSampler {
    public long vkSampler() {
        return 0L;
    }
}
