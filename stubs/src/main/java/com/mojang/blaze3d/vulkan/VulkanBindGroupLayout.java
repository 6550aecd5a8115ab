/* Stand-in for Minecraft's blaze3d Vulkan backend VulkanBindGroupLayout (26.x names; a renderer: plain). */
package com.mojang.blaze3d.vulkan;

public class VulkanBindGroupLayout {
    public record Entry(String name) {
    }
}
