/*
 * Implements TexelViewCache on VulkanGpuBuffer.Direct with a lazily created Views object, which
 * the render pass mixin fills with buffer views. When the buffer's destroy runs, those views are
 * destroyed against the device first and the field is cleared.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.melmevik.polydium.client.perf.TexelViewCache;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.VulkanGpuBuffer;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives each {@link VulkanGpuBuffer.Direct} a {@link TexelViewCache} and frees its cached views
 * when the buffer is destroyed, so the per-bind buffer views in the render pass (see
 * {@link MixinVulkanRenderPassTexelViewBackport}) can be reused.
 */
@Mixin(VulkanGpuBuffer.Direct.class)
public abstract class MixinVulkanTexelViewCacheBackport implements TexelViewCache {
    @Shadow @Final protected VulkanDevice device;

    @Unique private Views polydium$texelViews;

    @Override
    public Views polydium$texelViews() {
        // Created on first request, so a buffer that is never bound as a texel buffer allocates
        // nothing. A call made after destroy starts a new, empty Views.
        if (this.polydium$texelViews == null) this.polydium$texelViews = new Views();
        return this.polydium$texelViews;
    }

    /**
     * HEAD runs before the buffer's own destroy body, so the views are released while the buffer
     * they refer to still exists.
     */
    @Inject(method = "destroy()V", at = @At("HEAD"))
    private void polydium$destroyTexelViews(CallbackInfo ci) {
        if (this.polydium$texelViews != null) {
            this.polydium$texelViews.destroy(this.device.vkDevice());
            // Clearing the field makes a second destroy call do nothing here.
            this.polydium$texelViews = null;
        }
    }
}
