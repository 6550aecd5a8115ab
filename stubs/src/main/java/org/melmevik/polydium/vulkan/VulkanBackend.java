/* Stand-in for the back-ported Vulkan backend's VulkanBackend (a renderer: plain). The stand-in host has no Vulkan device. */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.systems.GpuBackend;

public class VulkanBackend implements GpuBackend {
    public void setWindowHints() {
    }

    public com.mojang.blaze3d.systems.GpuDevice createDevice(long window, net.minecraft.class_12289 shaderSource, org.melmevik.polydium.vulkan.compat.GpuDebugOptions debugOptions) {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }
}
