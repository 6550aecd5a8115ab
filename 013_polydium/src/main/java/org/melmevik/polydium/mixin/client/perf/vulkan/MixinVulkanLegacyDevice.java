/*
 * Records, once per device, which optional Vulkan extensions were enabled, and exposes the result
 * through VulkanLegacyRendering.Device so the other mixins can choose between extension and
 * fallback paths. The flags are read from the extension set passed to the constructor and are not
 * changed afterwards. The synchronization2 flag is kept instead in a static on VulkanSync. The
 * device also owns a render pass cache, which is torn down during close.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.logging.LogUtils;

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
    @Unique private boolean polydium$dynamicRendering;
    @Unique private boolean polydium$pushDescriptors;
    /**
     * There is one cache per device, used for pipelines and passes when dynamic rendering is off.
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
    private void polydium$detectExtensions(CallbackInfo ci, @Local(argsOnly = true) Set<String> extensions) {
        // The lookups are exact string matches against the constructor's extension set, so an
        // extension counts only if it was actually enabled.
        this.polydium$dynamicRendering = extensions.contains("VK_KHR_dynamic_rendering");
        this.polydium$pushDescriptors = extensions.contains("VK_KHR_push_descriptor");
        // This flag is static, so the most recently constructed device decides the barrier and
        // timestamp paths for every reader of VulkanSync.sync2.
        VulkanSync.sync2 = extensions.contains("VK_KHR_synchronization2");
        LogUtils.getLogger().info(
            "Vulkan using {}, {} and {}",
            this.polydium$dynamicRendering ? "dynamic rendering" : "render passes",
            this.polydium$pushDescriptors ? "push descriptors" : "descriptor sets",
            VulkanSync.sync2 ? "synchronization2" : "legacy barriers"
        );
    }

    /**
     * Runs just before the VMA allocator is destroyed, so cached render passes are freed while the
     * device handle is still usable.
     */
    @Inject(method = "close", at = @At(value = "INVOKE", target = "Lorg/lwjgl/util/vma/Vma;vmaDestroyAllocator(J)V"))
    private void polydium$destroyRenderPasses(CallbackInfo ci) {
        this.polydium$renderPassCache.destroy();
    }
}
