/*
 * Keeps uniform texel buffer views on the buffer they view instead of creating and destroying one
 * on every descriptor push. The wrapped create call sets a flag when a view is reused or newly
 * stored in the buffer's cache. The wrapped queueForDestroy call later in pushDescriptors reads
 * that flag and skips the destroy. The flag belongs to the render pass and is reset on every
 * create, so each destroy decision refers to the most recent create.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vulkan.Destroyable;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanGpuBuffer;
import com.mojang.blaze3d.vulkan.VulkanRenderPass;

import java.nio.LongBuffer;

import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkAllocationCallbacks;
import org.lwjgl.vulkan.VkBufferViewCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.melmevik.polydium.client.perf.TexelViewCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the per-bind {@code vkCreateBufferView}/{@code vkDestroyBufferView} of a uniform
 * texel buffer with a per-buffer {@link TexelViewCache}: a cached view is reused and its
 * queued destruction is cancelled.
 */
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanRenderPassTexelView {

    /** True when the current bind was served from the cache, so its destroy must be skipped. */
    @Unique private boolean polydium$texelViewCached;

    @WrapOperation(method = "pushDescriptors()V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCreateBufferView(Lorg/lwjgl/vulkan/VkDevice;Lorg/lwjgl/vulkan/VkBufferViewCreateInfo;Lorg/lwjgl/vulkan/VkAllocationCallbacks;Ljava/nio/LongBuffer;)I"))
    private int polydium$reuseTexelView(final VkDevice vkDevice, final VkBufferViewCreateInfo createInfo, final VkAllocationCallbacks allocCallbacks, final LongBuffer pBufferView, final Operation<Integer> original, @Local final GpuBufferSlice slice) {
        // Cleared first, so a view from a closed or non-direct buffer, or from a failed create, is
        // still queued for destruction.
        this.polydium$texelViewCached = false;
        if (slice.buffer() instanceof final VulkanGpuBuffer.Direct direct && !direct.isClosed()) {
            final TexelViewCache.Views views = ((TexelViewCache) direct).polydium$texelViews();
            // A hit returns 0 without calling the driver. reuse is given pBufferView so it can
            // supply the cached handle.
            if (views.reuse(createInfo, pBufferView)) {
                this.polydium$texelViewCached = true;
                return VK10.VK_SUCCESS;
            }
            final int result = original.call(vkDevice, createInfo, allocCallbacks, pBufferView);
            if (result == VK10.VK_SUCCESS) {
                // store decides whether the new view is kept. If it returns false, the cache does
                // not own the view and the normal destroy goes ahead.
                this.polydium$texelViewCached = views.store(createInfo, pBufferView.get(0));
            }
            return result;
        }
        return original.call(vkDevice, createInfo, allocCallbacks, pBufferView);
    }

    @WrapWithCondition(method = "pushDescriptors()V", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vulkan/VulkanCommandEncoder;queueForDestroy(Lcom/mojang/blaze3d/vulkan/Destroyable;)V"))
    private boolean polydium$keepCachedTexelView(final VulkanCommandEncoder instance, final Destroyable destroyable) {
        return !this.polydium$texelViewCached;
    }
}
