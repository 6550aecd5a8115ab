/* Stand-in for Minecraft's blaze3d Vulkan backend VulkanDevice (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan;

public class VulkanDevice {
    public org.lwjgl.vulkan.VkDevice vkDevice() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    public com.mojang.blaze3d.systems.DeviceInfo getDeviceInfo() {
        throw new UnsupportedOperationException("no Vulkan device on the stand-in host");
    }

    public VulkanInstance instance() {
        return new VulkanInstance();
    }
}
