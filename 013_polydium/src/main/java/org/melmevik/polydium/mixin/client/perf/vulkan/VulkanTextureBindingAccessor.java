/*
 * Reads the view and sampler fields of the render pass's nested TextureViewAndSampler type. That
 * type is targeted by its binary name rather than a class literal.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanGpuSampler;
import com.mojang.blaze3d.vulkan.VulkanGpuTextureView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.mojang.blaze3d.vulkan.VulkanRenderPass$TextureViewAndSampler")
public interface VulkanTextureBindingAccessor {
    @Accessor("view")
    VulkanGpuTextureView polydium$view();

    @Accessor("sampler")
    VulkanGpuSampler polydium$sampler();
}
