/*
 * Attaches a lazily created texel view cache to each direct Vulkan buffer. Its views are released
 * at the head of destroy using the buffer's device handle, so cached views never outlive the
 * buffer.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;

import org.melmevik.polydium.client.perf.TexelViewCache;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Carries the per-buffer texel view cache on each direct Vulkan buffer; {@code destroy} closes
 * the cached views.
 */
@Mixin(VulkanGpuBuffer.Direct.class)
public abstract class MixinVulkanTexelViewCache implements TexelViewCache {

    @Shadow @Final protected VulkanDevice device;

    @Unique private Views polydium$texelViews;

    @Override
    public Views polydium$texelViews() {
        // Created on first use, so buffers that never back a texel view carry no cache.
        if (this.polydium$texelViews == null) {
            this.polydium$texelViews = new Views();
        }
        return this.polydium$texelViews;
    }

    @Inject(method = "destroy()V", at = @At("HEAD"))
    private void polydium$destroyTexelViews(final CallbackInfo ci) {
        if (this.polydium$texelViews != null) {
            this.polydium$texelViews.destroy(this.device.vkDevice());
            // Nulled after destroy, so a second destroy call does not free the views twice.
            this.polydium$texelViews = null;
        }
    }
}
