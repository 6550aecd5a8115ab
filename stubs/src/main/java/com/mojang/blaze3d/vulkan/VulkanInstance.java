/* Stand-in for Minecraft's blaze3d Vulkan backend instance (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan;

public class VulkanInstance {
    public VulkanDebug debug() {
        return new VulkanDebug();
    }
}
