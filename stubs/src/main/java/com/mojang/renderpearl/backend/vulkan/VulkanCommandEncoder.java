/* Stand-in for Minecraft's renderpearl VulkanCommandEncoder (a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.backend.api.CommandEncoderBackend;

public class VulkanCommandEncoder implements CommandEncoderBackend {
}
