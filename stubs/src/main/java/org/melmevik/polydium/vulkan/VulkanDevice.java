/* Stand-in for the back-ported Vulkan backend's VulkanDevice (a renderer: plain). The stand-in host has no Vulkan device, so active stays null. */
package org.melmevik.polydium.vulkan;

import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;

public class VulkanDevice {
    public static VulkanDevice active;

    public VulkanCommandEncoder createCommandEncoder() {
        return new VulkanCommandEncoder();
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        // Gives a plain GpuBuffer that holds only its size and drops label and usage; no device
        // memory is allocated, unlike a real device.
        return new GpuBuffer(size);
    }

    public void markSurfaceResized() {
    }

    public void setVsync(boolean vsync) {
    }

    public VulkanQueue graphicsQueue() {
        return new VulkanQueue();
    }

    public org.lwjgl.vulkan.VkDevice vkDevice() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    public long vma() {
        return 0L;
    }

    public org.melmevik.polydium.vulkan.compat.DeviceInfo getDeviceInfo() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    public org.melmevik.polydium.vulkan.compat.GpuQueryPool createTimestampQueryPool(int size) {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    public long getTimestampNow() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    public void presentFrame() {
    }
}
