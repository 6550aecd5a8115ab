/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanGpuBuffer (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

public class VulkanGpuBuffer extends GpuBuffer implements Destroyable {
    public long vkBuffer() {
        return 0L;
    }

    public static class Direct extends VulkanGpuBuffer {
    }
}
