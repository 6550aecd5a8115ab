/* Stand-in for the back-ported Vulkan backend's VulkanRenderPass (a renderer: plain). */
package org.melmevik.polydium.vulkan;

import com.mojang.blaze3d.textures.GpuTexture;

public class VulkanRenderPass {
    public static VulkanRenderPass multiDrawing;

    public void rebindSampler0(GpuTexture texture) {
    }

    public void bindTexture(String name, com.mojang.blaze3d.textures.GpuTextureView view, net.minecraft.class_12137 sampler) {
    }

    public void setUniform(String name, com.mojang.blaze3d.buffers.GpuBufferSlice slice) {
    }
}
