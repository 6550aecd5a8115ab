/*
 * One accessor interface applied to two fence classes, so either kind can be cast to it and its
 * submit index read.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the {@code submitIndex} of both the Vulkan fence ({@code VulkanCommandEncoder$1}) and {@code GlFence}.
 */
@Mixin(targets = {
        "com.mojang.blaze3d.vulkan.VulkanCommandEncoder$1",
        "com.mojang.blaze3d.opengl.GlFence",
})
public interface MixinVulkanFencePollAccessor {

    // Both targets must declare a long field named submitIndex for this accessor to apply.
    @Accessor("submitIndex")
    long polydium$submitIndex();
}
