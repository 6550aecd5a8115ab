/* Stand-in for the back-ported Vulkan backend's VulkanBackend (a renderer: plain). The stand-in host has no Vulkan device. */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.systems.GpuBackend;

public class VulkanBackend implements GpuBackend {
    public void setWindowHints() {
    }
}
