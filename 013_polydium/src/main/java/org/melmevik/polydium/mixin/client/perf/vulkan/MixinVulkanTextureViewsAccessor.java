/*
 * Accessor interface that Mixin implements on VulkanGpuTexture to read its views field as an int.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanGpuTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a texture's view count. */
@Mixin(VulkanGpuTexture.class)
public interface MixinVulkanTextureViewsAccessor {

    @Accessor("views")
    int polydium$views();
}
