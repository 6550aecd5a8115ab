/* Stand-in for Minecraft's renderpearl Vulkan backend (a renderer: plain). The stand-in host has no Vulkan device. */
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.device.BackendCreationException;

public class VulkanBackend {
    public static BackendCreationException checkBackendAvailable() {
        return new BackendCreationException("The stand-in host has no Vulkan renderer");
    }
}
