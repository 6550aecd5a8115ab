/* Stand-in for the back-ported Vulkan backend's VulkanGpuSurface (a renderer: plain). */
package org.melmevik.polydium.vulkan;

public class VulkanGpuSurface {
    public VulkanGpuSurface() {
    }

    public VulkanGpuSurface(VulkanDevice device, long window) {
    }
}
