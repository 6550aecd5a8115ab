/* Stand-in for Minecraft's renderpearl Vulkan backend VulkanGpuTextureView (26.x names; a renderer: plain). */
package com.mojang.renderpearl.backend.vulkan;

public class VulkanGpuTextureView extends com.mojang.renderpearl.api.textures.GpuTextureView implements Destroyable {
    public long vkImageView() {
        return 0L;
    }
}
