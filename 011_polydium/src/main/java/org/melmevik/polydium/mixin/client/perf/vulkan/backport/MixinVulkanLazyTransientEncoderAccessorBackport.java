/*
 * Exposes VulkanCommandEncoder's private submissionBuilder so the lazy transient mixin can reach
 * the encoder's current submission and push a command buffer to its front.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.melmevik.polydium.vulkan.VulkanCommandEncoder;
import org.melmevik.polydium.vulkan.VulkanQueue;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VulkanCommandEncoder.class)
public interface MixinVulkanLazyTransientEncoderAccessorBackport {

    @Accessor("submissionBuilder")
    VulkanQueue.Submission polydium$submissionBuilder();
}
