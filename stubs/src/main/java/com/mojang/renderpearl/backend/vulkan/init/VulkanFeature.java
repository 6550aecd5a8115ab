/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanFeature (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan.init;

public record VulkanFeature(VulkanPNextStruct struct, String name) {
}
