/*
 * Exposes the stage list of a queue submission. MixinVulkanInitCommandBuffer uses it to reach the
 * top stage and its command buffers.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanQueue;

import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VulkanQueue.Submission.class)
public interface MixinVulkanInitCommandBufferSubmission {
    @Accessor("stages")
    ReferenceArrayList<?> polydium$stages();
}
