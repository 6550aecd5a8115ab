/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanConst (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public class VulkanConst {

    public static int toVk(com.mojang.renderpearl.api.GpuFormat format) {
        return 0;
    }
}
