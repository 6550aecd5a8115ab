/* Stand-in for the back-ported Vulkan backend's VulkanGpuBuffer (a renderer: plain). */
package org.melmevik.polydium.vulkan;

public class VulkanGpuBuffer extends com.mojang.blaze3d.buffers.GpuBuffer {
    public VulkanGpuBuffer(long size) {
        super(size);
    }

    public long vkBuffer() {
        return 0L;
    }

    public static class Direct extends VulkanGpuBuffer {
        public Direct(long size) {
            super(size);
        }
    }

    public VulkanGpuBuffer(long handle, int usage, long size) {
        super(size);
    }
}
