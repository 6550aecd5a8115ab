/*
 * Two wrappers inside VulkanRenderPass.pushDescriptors work together through
 * polydium$texelViewCached. The first wraps vkCreateBufferView and either returns a view from the
 * buffer's TexelViewCache.Views or creates one and offers it to the cache. The second skips
 * queueForDestroy whenever the flag marks the view as owned by the cache. Each bind's create call
 * has to run before the queueForDestroy call it pairs with, because the flag carries the answer
 * from one to the other.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.LongBuffer;

import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkAllocationCallbacks;
import org.lwjgl.vulkan.VkBufferViewCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.melmevik.polydium.client.perf.TexelViewCache;
import org.melmevik.polydium.vulkan.Destroyable;
import org.melmevik.polydium.vulkan.VulkanCommandEncoder;
import org.melmevik.polydium.vulkan.VulkanGpuBuffer;
import org.melmevik.polydium.vulkan.VulkanRenderPass;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Reuses the {@code VkBufferView} created for a texel buffer bind of a live
 * {@link VulkanGpuBuffer.Direct} instead of creating a new one per pass. Cached views are not
 * queued for destruction; the buffer frees them when it is destroyed
 * (see {@link MixinVulkanTexelViewCacheBackport}).
 */
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanRenderPassTexelViewBackport {
    /**
     * Set for each bind by polydium$reuseTexelView. True means the view belongs to the buffer's
     * cache, so queueing it for destruction would leave the cache holding a destroyed handle.
     */
    @Unique private boolean polydium$texelViewCached;

    @WrapOperation(method = "pushDescriptors()V", at = @At(
        value = "INVOKE",
        target = "Lorg/lwjgl/vulkan/VK12;vkCreateBufferView(Lorg/lwjgl/vulkan/VkDevice;Lorg/lwjgl/vulkan/VkBufferViewCreateInfo;Lorg/lwjgl/vulkan/VkAllocationCallbacks;Ljava/nio/LongBuffer;)I"
    ))
    private int polydium$reuseTexelView(VkDevice device, VkBufferViewCreateInfo info, VkAllocationCallbacks allocator, LongBuffer view, Operation<Integer> original, @Local GpuBufferSlice slice) {
        // Reset first so that a true value left from an earlier bind can never stop an uncached
        // view from being destroyed.
        polydium$texelViewCached = false;
        // Only open Direct buffers use a cache. A closed Direct buffer falls through to the
        // uncached path at the end.
        if (slice.buffer() instanceof VulkanGpuBuffer.Direct direct && !direct.isClosed()) {
            TexelViewCache.Views views = ((TexelViewCache) direct).polydium$texelViews();
            // When reuse succeeds it has written a cached handle into view, so success is returned
            // without calling Vulkan and the flag keeps the view out of the destroy queue.
            if (views.reuse(info, view)) {
                polydium$texelViewCached = true;
                return VK10.VK_SUCCESS;
            }
            int result = original.call(device, info, allocator, view);
            // The flag takes the result of store, so a view the cache does not keep is still
            // queued for destruction. If creation fails, the flag stays false and the error code
            // is returned unchanged.
            if (result == VK10.VK_SUCCESS) polydium$texelViewCached = views.store(info, view.get(0));
            return result;
        }
        // Other buffers: one uncached view per bind, queued for destruction as before.
        return original.call(device, info, allocator, view);
    }

    @WrapWithCondition(method = "pushDescriptors()V", at = @At(
        value = "INVOKE",
        target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;queueForDestroy(Lorg/melmevik/polydium/vulkan/Destroyable;)V"
    ))
    private boolean polydium$keepCachedTexelView(VulkanCommandEncoder encoder, Destroyable destroyable) {
        // Returning false skips the queueForDestroy call for this bind only.
        return !polydium$texelViewCached;
    }
}
