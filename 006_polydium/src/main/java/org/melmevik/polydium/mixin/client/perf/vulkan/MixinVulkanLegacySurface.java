/*
 * Wraps the synchronization2 pipeline barriers in surface blits so they run natively only when
 * VulkanSync.sync2 is true, and otherwise hands the same dependency info to
 * VulkanSync.pipelineBarrier.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSurface;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDependencyInfo;
import org.melmevik.polydium.client.perf.VulkanSync;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Falls back to legacy barriers in surface blits when synchronization2 is unavailable. */
@Mixin(VulkanGpuSurface.class)
public abstract class MixinVulkanLegacySurface {
    /**
     * require = 2 makes mixin application fail unless at least two barrier calls in
     * blitFromTexture are wrapped.
     */
    @WrapOperation(
        method = "blitFromTexture",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRSynchronization2;vkCmdPipelineBarrier2KHR(Lorg/lwjgl/vulkan/VkCommandBuffer;Lorg/lwjgl/vulkan/VkDependencyInfo;)V"),
        require = 2
    )
    private void polydium$legacyBarrier(final VkCommandBuffer commandBuffer, final VkDependencyInfo info, final Operation<Void> original) {
        if (VulkanSync.sync2) original.call(commandBuffer, info);
        else VulkanSync.pipelineBarrier(commandBuffer, info);
    }
}
