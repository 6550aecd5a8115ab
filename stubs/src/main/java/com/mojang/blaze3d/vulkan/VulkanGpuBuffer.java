/* Stand-in for Minecraft's blaze3d Vulkan backend VulkanGpuBuffer (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.buffers.GpuBuffer;

public class VulkanGpuBuffer extends GpuBuffer {
    public VulkanGpuBuffer(long size) {
        super(size);
    }

    public static class Direct extends VulkanGpuBuffer {
        public Direct(long size) {
            super(size);
        }
    }

    public long vkBuffer() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }
}
