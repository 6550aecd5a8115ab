/*
 * Adds a VulkanPipelineCache to every VulkanDevice and exposes it through
 * VulkanPipelineCache.Holder, so other code can cast a device to Holder to reach its cache. The
 * cache is created against the shadowed vkDevice once the constructor finishes. It is destroyed
 * inside close just before vkDestroyDevice, because Vulkan objects must be destroyed before the
 * device they were created on.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.lwjgl.vulkan.VkDevice;
import org.melmevik.polydium.client.perf.VulkanPipelineCache;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives each Vulkan device a pipeline cache, created with the device and destroyed just before
 * the device itself is destroyed.
 */
@Mixin(VulkanDevice.class)
public abstract class MixinVulkanPipelineCacheBackport implements VulkanPipelineCache.Holder {
    @Shadow @Final private VkDevice vkDevice;

    @Unique private final VulkanPipelineCache polydium$pipelineCache = new VulkanPipelineCache();

    @Override
    public VulkanPipelineCache polydium$pipelineCache() {
        return polydium$pipelineCache;
    }

    /**
     * TAIL runs after the constructor body, by which point vkDevice has been assigned.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void polydium$createPipelineCache(CallbackInfo ci) {
        polydium$pipelineCache.create(vkDevice);
    }

    /**
     * Targets the vkDestroyDevice call inside close, so the cache is destroyed while vkDevice is
     * still a live handle.
     */
    @Inject(method = "close", at = @At(
        value = "INVOKE",
        target = "Lorg/lwjgl/vulkan/VK12;vkDestroyDevice(Lorg/lwjgl/vulkan/VkDevice;Lorg/lwjgl/vulkan/VkAllocationCallbacks;)V"
    ))
    private void polydium$destroyPipelineCache(CallbackInfo ci) {
        polydium$pipelineCache.destroy(vkDevice);
    }
}
