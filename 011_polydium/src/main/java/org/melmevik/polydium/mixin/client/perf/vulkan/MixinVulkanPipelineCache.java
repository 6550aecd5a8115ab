/*
 * Gives each VulkanDevice its own VulkanPipelineCache and exposes it through the
 * VulkanPipelineCache.Holder interface. The cache object exists from field initialization, but
 * create() runs only at the end of the device constructor. destroy() runs inside close, just
 * before vkDestroyDevice, so both calls receive a live device handle.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import org.lwjgl.vulkan.VkDevice;
import org.melmevik.polydium.client.perf.VulkanPipelineCache;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanDevice.class)
public abstract class MixinVulkanPipelineCache implements VulkanPipelineCache.Holder {
    @Shadow
    @Final
    private VkDevice vkDevice;

    /**
     * Set during construction and never reassigned, so the holder accessor always returns the same
     * instance. That instance only becomes usable after the constructor-tail hook has called
     * create().
     */
    @Unique
    private final VulkanPipelineCache polydium$pipelineCache = new VulkanPipelineCache();

    @Override
    public VulkanPipelineCache polydium$pipelineCache() {
        return polydium$pipelineCache;
    }

    /**
     * TAIL of the constructor is the first point where the final vkDevice field has been assigned.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void polydium$createPipelineCache(CallbackInfo ci) {
        polydium$pipelineCache.create(vkDevice);
    }

    // Destroy the cache while the device handle is still valid
    @Inject(method = "close", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkDestroyDevice(Lorg/lwjgl/vulkan/VkDevice;Lorg/lwjgl/vulkan/VkAllocationCallbacks;)V"))
    private void polydium$destroyPipelineCache(CallbackInfo ci) {
        polydium$pipelineCache.destroy(vkDevice);
    }
}
