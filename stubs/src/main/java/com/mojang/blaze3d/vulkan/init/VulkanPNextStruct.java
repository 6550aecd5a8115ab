/* Stand-in for Minecraft's blaze3d Vulkan backend VulkanPNextStruct (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan.init;

public record VulkanPNextStruct(int structureType, int size) {
}
