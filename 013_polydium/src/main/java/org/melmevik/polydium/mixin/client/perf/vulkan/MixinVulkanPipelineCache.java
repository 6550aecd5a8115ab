/*
 * Gives each Vulkan device exactly one pipeline cache, reachable through the Holder interface. Its
 * native cache is created at the end of the device constructor and destroyed inside close just
 * before vkDestroyDevice runs. Both calls need the device handle, so the cache's lifetime sits
 * inside that handle's lifetime.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanDevice;

import org.lwjgl.vulkan.VkDevice;
import org.melmevik.polydium.client.perf.VulkanPipelineCache;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the shared {@link VulkanPipelineCache} for a device, created once the device exists
 * and destroyed before the {@code VkDevice} is.
 */
@Mixin(VulkanDevice.class)
public abstract class MixinVulkanPipelineCache implements VulkanPipelineCache.Holder {

    @Shadow @Final private VkDevice vkDevice;

    /**
     * Built eagerly with the device object, so the getter never returns null, even before create
     * has run.
     */
    @Unique private final VulkanPipelineCache polydium$pipelineCache = new VulkanPipelineCache();

    @Override
    public VulkanPipelineCache polydium$pipelineCache() {
        return this.polydium$pipelineCache;
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void polydium$createPipelineCache(CallbackInfo ci) {
        this.polydium$pipelineCache.create(this.vkDevice);
    }

    /**
     * Injected before the vkDestroyDevice call because the cache must be destroyed while the
     * device handle is still valid.
     */
    @Inject(method = "close", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkDestroyDevice(Lorg/lwjgl/vulkan/VkDevice;Lorg/lwjgl/vulkan/VkAllocationCallbacks;)V"))
    private void polydium$destroyPipelineCache(CallbackInfo ci) {
        this.polydium$pipelineCache.destroy(this.vkDevice);
    }
}
