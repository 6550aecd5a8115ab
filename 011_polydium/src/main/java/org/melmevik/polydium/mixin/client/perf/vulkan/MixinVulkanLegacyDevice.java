/*
 * Adds legacy rendering state to each Vulkan device: two capability flags and one render pass
 * cache. The flags are read from the enabled extension set at the end of the constructor and are
 * not changed after that. Other mixins check them to choose between dynamic rendering and render
 * passes, and between push descriptors and allocated descriptor sets. The cache is built with the
 * device and destroyed in close, before the memory allocator is.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;

import java.util.Set;

import org.melmevik.polydium.client.perf.VulkanLegacyRendering;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanDevice.class)
public abstract class MixinVulkanLegacyDevice implements VulkanLegacyRendering.Device {
    @Unique private boolean polydium$dynamicRendering;
    @Unique private boolean polydium$pushDescriptors;
    /**
     * Built in the field initializer with this device as its owner, so it exists before the
     * constructor body runs and before any pipeline asks it for a render pass.
     */
    @Unique private final VulkanLegacyRendering.RenderPassCache polydium$renderPassCache = new VulkanLegacyRendering.RenderPassCache((VulkanDevice) (Object) this);

    @Override
    public boolean polydium$dynamicRendering() {
        return this.polydium$dynamicRendering;
    }

    @Override
    public boolean polydium$pushDescriptors() {
        return this.polydium$pushDescriptors;
    }

    @Override
    public VulkanLegacyRendering.RenderPassCache polydium$renderPassCache() {
        return this.polydium$renderPassCache;
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void polydium$detectExtensions(CallbackInfo ci, @Local(argsOnly = true) FeatureSet features) {
        Set<String> enabledExtensions = features.extensions();
        // Exact name match against the enabled set; a missing extension leaves the flag false and
        // selects the fallback path.
        this.polydium$dynamicRendering = enabledExtensions.contains("VK_KHR_dynamic_rendering");
        this.polydium$pushDescriptors = enabledExtensions.contains("VK_KHR_push_descriptor");

        LogUtils.getLogger().info("Vulkan using {} and {}",
            this.polydium$dynamicRendering ? "dynamic rendering" : "render passes",
            this.polydium$pushDescriptors ? "push descriptors" : "descriptor sets");
    }

    // destroy the cached render passes before the allocator is destroyed
    @Inject(method = "close", at = @At(value = "INVOKE", target = "Lorg/lwjgl/util/vma/Vma;vmaDestroyAllocator(J)V"))
    private void polydium$destroyRenderPasses(CallbackInfo ci) {
        this.polydium$renderPassCache.destroy();
    }
}
