/*
 * Exposes the texture's private int views field through a generated getter, read without
 * reflection.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VulkanGpuTexture.class)
public interface MixinVulkanTextureViewsAccessor {
    @Accessor("views") int polydium$views();
}
