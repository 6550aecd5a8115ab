/* Stand-in for Minecraft's renderpearl VulkanDevice (a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VkDevice;

public class VulkanDevice {
    /**
     * Throws, unlike the game's device, which returns its VkDevice.
     */
    public VkDevice vkDevice() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    public VulkanQueue graphicsQueue() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    public VulkanInstance instance() {
        return new VulkanInstance();
    }

    public long vma() {
        return 0L;
    }
}
