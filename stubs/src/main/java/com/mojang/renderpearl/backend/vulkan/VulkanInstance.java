/* Stand-in for Minecraft's renderpearl Vulkan backend instance (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public class VulkanInstance {
    public VulkanDebug debug() {
        return new VulkanDebug();
    }
}
