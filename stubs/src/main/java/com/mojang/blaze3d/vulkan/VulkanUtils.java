/* Stand-in for Minecraft's blaze3d Vulkan backend VulkanUtils (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan;

public class VulkanUtils {
    public static void crashIfFailure(VulkanDevice device, int result, String message) {
        if (result != 0) throw new IllegalStateException(message + ": " + result);
    }
}
