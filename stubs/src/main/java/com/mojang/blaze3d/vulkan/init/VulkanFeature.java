/* Stand-in for Minecraft's blaze3d Vulkan backend VulkanFeature (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan.init;

public record VulkanFeature(VulkanPNextStruct struct, String name, int offset) {
}
