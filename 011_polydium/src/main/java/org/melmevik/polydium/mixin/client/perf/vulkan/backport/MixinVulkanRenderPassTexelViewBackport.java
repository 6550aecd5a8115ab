/*
 * Lets VulkanRenderPass.pushDescriptors reuse buffer views kept per Direct GPU buffer, instead of
 * creating one on each call and queueing it for destruction. The first handler looks up or stores
 * the view in the buffer's TexelViewCache.Views. It records in polydium$texelViewCached whether
 * the view is owned by that cache, and the second handler reads the flag to skip queueForDestroy.
 * The two calls must occur in that order within one pushDescriptors call.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.LongBuffer;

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

@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanRenderPassTexelViewBackport {

    /**
     * Reset at each vkCreateBufferView call, so a value from an earlier call never reaches the
     * next queueForDestroy.
     */
    @Unique
    private boolean polydium$texelViewCached;

    @WrapOperation(method = "pushDescriptors()V", at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/VK12;vkCreateBufferView(Lorg/lwjgl/vulkan/VkDevice;Lorg/lwjgl/vulkan/VkBufferViewCreateInfo;Lorg/lwjgl/vulkan/VkAllocationCallbacks;Ljava/nio/LongBuffer;)I"))
    private int polydium$reuseTexelView(VkDevice device, VkBufferViewCreateInfo info, VkAllocationCallbacks allocator, LongBuffer view, Operation<Integer> original, @Local GpuBufferSlice slice) {
        this.polydium$texelViewCached = false;
        // Other buffer kinds, and closed Direct buffers, take the plain path, and their views are
        // queued for destruction as before.
        if (slice.buffer() instanceof VulkanGpuBuffer.Direct direct && !direct.isClosed()) {
            TexelViewCache.Views views = ((TexelViewCache) direct).polydium$texelViews();
            // On a hit, vkCreateBufferView is not called, and 0, the VK_SUCCESS code, is returned
            // as its result.
            if (views.reuse(info, view)) {
                this.polydium$texelViewCached = true;
                return 0;
            }
            int result = original.call(device, info, allocator, view);
            // Only a successful create is stored. The flag takes store's answer, so a view the
            // cache declines is still queued for destruction.
            if (result == 0) {
                this.polydium$texelViewCached = views.store(info, view.get(0));
            }
            return result;
        }
        return original.call(device, info, allocator, view);
    }

    /**
     * Cache-owned views are left out of the destroy queue; they are destroyed with the buffer's
     * Views instead.
     */
    @WrapWithCondition(method = "pushDescriptors()V", at = @At(value = "INVOKE", target = "Lorg/melmevik/polydium/vulkan/VulkanCommandEncoder;queueForDestroy(Lorg/melmevik/polydium/vulkan/Destroyable;)V"))
    private boolean polydium$keepCachedTexelView(VulkanCommandEncoder encoder, Destroyable destroyable) {
        return !this.polydium$texelViewCached;
    }
}
