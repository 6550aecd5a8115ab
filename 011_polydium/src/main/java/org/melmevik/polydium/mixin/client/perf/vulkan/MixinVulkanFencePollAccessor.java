/*
 * Reads the private long submitIndex through one accessor on both VulkanCommandEncoder$1 and
 * GlFence, so either fence type gives its submit index.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = {
    "com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder$1",
    "com.mojang.renderpearl.backend.opengl.GlFence"
})
public interface MixinVulkanFencePollAccessor {
    @Accessor("submitIndex")
    long polydium$submitIndex();
}
