/*
 * Exposes the encoder's current queue submission, so the lazy transient copy buffer can be placed
 * at its front.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanQueue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VulkanCommandEncoder.class)
public interface MixinVulkanLazyTransientEncoderAccessor {
    @Accessor("submissionBuilder")
    VulkanQueue.Submission polydium$submissionBuilder();
}
