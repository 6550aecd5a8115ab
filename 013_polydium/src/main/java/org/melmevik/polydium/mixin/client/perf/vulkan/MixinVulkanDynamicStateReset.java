/*
 * Clears the shared static VulkanDynamicState cache each time the encoder starts a transient
 * command buffer. This way no state cached for an earlier buffer is skipped on the new one.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanDynamicState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forgets the cached dynamic Vulkan state whenever a new transient command buffer is allocated and begun,
 * since a fresh command buffer starts without any of that state recorded.
 */
@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanDynamicStateReset {

    /**
     * At HEAD, the reset happens before the new buffer exists. Any state set on it afterwards is
     * therefore recorded again.
     */
    @Inject(method = "allocateAndBeginTransientCommandBuffer", at = @At("HEAD"))
    private void polydium$forgetDynamicState(final CallbackInfoReturnable<VkCommandBuffer> cir) {
        VulkanDynamicState.reset();
    }
}
