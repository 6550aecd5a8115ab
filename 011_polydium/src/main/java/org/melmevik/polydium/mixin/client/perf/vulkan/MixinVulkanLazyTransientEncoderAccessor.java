/*
 * Gives read access to the encoder's private submissionBuilder field, the VulkanQueue.Submission
 * it holds.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanQueue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VulkanCommandEncoder.class)
public interface MixinVulkanLazyTransientEncoderAccessor {
    @Accessor("submissionBuilder")
    VulkanQueue.Submission polydium$submissionBuilder();
}
