/*
 * Wraps the render pass's timestamp write so it uses vkCmdWriteTimestamp2KHR only when
 * VulkanSync.sync2 is true, and otherwise passes the same stage, pool and query index to
 * VulkanSync.writeTimestamp.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanSync;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Falls back to the legacy timestamp write when synchronization2 is unavailable. */
@Mixin(VulkanRenderPass.class)
public abstract class MixinVulkanLegacyRenderPass {
    @WrapOperation(
        method = "writeTimestamp",
        at = @At(value = "INVOKE", target = "Lorg/lwjgl/vulkan/KHRSynchronization2;vkCmdWriteTimestamp2KHR(Lorg/lwjgl/vulkan/VkCommandBuffer;JJI)V")
    )
    private void polydium$legacyTimestamp(final VkCommandBuffer commandBuffer, final long stage, final long queryPool, final int query, final Operation<Void> original) {
        // The flag is read on every call, so a pass recorded after it changes takes the other
        // path.
        if (VulkanSync.sync2) original.call(commandBuffer, stage, queryPool, query);
        else VulkanSync.writeTimestamp(commandBuffer, stage, queryPool, query);
    }
}
