/*
 * Extends the Vulkan device with flags for the optional extensions it enabled and with a
 * per-device cache of render passes for the path without dynamic rendering. At the end of the
 * constructor it reads the enabled extension set once. It stores the dynamic-rendering and
 * push-descriptor flags for the encoder hooks, sets the shared static VulkanSync.sync2 flag and
 * logs the chosen paths. During close, the cache is destroyed just before the memory allocator is
 * torn down.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.logging.LogUtils;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;

import java.util.Set;

import org.melmevik.polydium.client.perf.VulkanLegacyRendering;
import org.melmevik.polydium.client.perf.VulkanSync;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanDevice.class)
public abstract class MixinVulkanLegacyDevice implements VulkanLegacyRendering.Device {

    /**
     * Stays false until the constructor hook sets it. The encoder reads it through
     * polydium$dynamicRendering.
     */
    @Unique
    private boolean polydium$dynamicRendering;
    @Unique
    private boolean polydium$pushDescriptors;

    /**
     * Built as a field initializer with this device, so it exists before the constructor-tail hook
     * runs.
     */
    @Unique
    private final VulkanLegacyRendering.RenderPassCache polydium$renderPassCache = new VulkanLegacyRendering.RenderPassCache((VulkanDevice) (Object) this);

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
    private void polydium$detectExtensions(CallbackInfo ci, @Local(argsOnly = true) FeatureSet enabledFeatures) {
        Set<String> extensions = enabledFeatures.extensions();
        this.polydium$dynamicRendering = extensions.contains("VK_KHR_dynamic_rendering");
        this.polydium$pushDescriptors = extensions.contains("VK_KHR_push_descriptor");
        // The flag is static, so the most recently constructed device decides it for all readers.
        VulkanSync.sync2 = extensions.contains("VK_KHR_synchronization2");
        LogUtils.getLogger().info("Vulkan using {}, {} and {}",
            this.polydium$dynamicRendering ? "dynamic rendering" : "render passes",
            this.polydium$pushDescriptors ? "push descriptors" : "descriptor sets",
            VulkanSync.sync2 ? "synchronization2" : "legacy barriers");
    }

    /**
     * Injected at the vmaDestroyAllocator call, so cached render passes are destroyed before the
     * allocator is.
     */
    @Inject(method = "close", at = @At(value = "INVOKE", target = "Lorg/lwjgl/util/vma/Vma;vmaDestroyAllocator(J)V"))
    private void polydium$destroyRenderPasses(CallbackInfo ci) {
        this.polydium$renderPassCache.destroy();
    }
}
