/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanDebug (26.x names; a renderer: plain); blaze3d's is its base. */
package com.mojang.renderpearl.backend.vulkan;

public class VulkanDebug extends com.mojang.blaze3d.vulkan.VulkanDebug {
}
