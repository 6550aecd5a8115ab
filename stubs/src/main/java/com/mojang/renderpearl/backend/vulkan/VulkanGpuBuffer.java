/* Stand-in for Minecraft's renderpearl VulkanGpuBuffer (plain). */
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

public class VulkanGpuBuffer extends GpuBuffer {
    public static class Direct extends VulkanGpuBuffer {
    }
}
