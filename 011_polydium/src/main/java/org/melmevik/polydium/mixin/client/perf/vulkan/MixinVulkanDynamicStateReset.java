/*
 * Clears the tracked Vulkan dynamic state through VulkanDynamicState.reset at the start of
 * allocateAndBeginTransientCommandBuffer, because dynamic state in Vulkan belongs to one command
 * buffer and a freshly begun buffer has none of it set.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanDynamicState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanDynamicStateReset {
    // tracked dynamic state is forgotten whenever a new transient command buffer begins
    @Inject(method = "allocateAndBeginTransientCommandBuffer", at = @At("HEAD"))
    private void polydium$forgetDynamicState(CallbackInfoReturnable<VkCommandBuffer> cir) {
        VulkanDynamicState.reset();
    }
}
