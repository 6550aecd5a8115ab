/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanUtils (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public class VulkanUtils {
    public static void crashIfFailure(VulkanDevice device, int result, String message) {
        if (result != 0) throw new IllegalStateException(message + ": " + result);
    }

    public static void putArgb(org.lwjgl.vulkan.VkClearColorValue target, org.joml.Vector4fc color) {
        target.float32(0, color.x()).float32(1, color.y()).float32(2, color.z()).float32(3, color.w());
    }
}
