/* Stand-in for Minecraft's blaze3d Vulkan backend VulkanPhysicalDevice (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan;

import com.mojang.blaze3d.systems.BackendCreationException;

import org.lwjgl.vulkan.VkPhysicalDevice;

public class VulkanPhysicalDevice implements AutoCloseable {
    public VulkanPhysicalDevice(VkPhysicalDevice device) throws BackendCreationException {
    }

    public boolean hasDeviceExtension(String name) {
        return false;
    }

    public String deviceName() {
        return "";
    }

    @Override
    public void close() {
    }
}
