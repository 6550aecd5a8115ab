/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanPNextStruct (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan.init;

public class VulkanPNextStruct {
}
