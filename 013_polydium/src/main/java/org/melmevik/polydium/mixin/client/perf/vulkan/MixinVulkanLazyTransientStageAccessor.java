/*
 * Exposes the wait list and command-buffer list of a submission stage. Both accessors return the
 * live lists, so adding to them changes what the stage submits.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import java.util.List;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.mojang.blaze3d.vulkan.VulkanQueue$Submission$SubmitStage")
public interface MixinVulkanLazyTransientStageAccessor {
    @Accessor("waits")
    List<?> polydium$waits();

    @Accessor("commandBuffers")
    List<VkCommandBuffer> polydium$commandBuffers();
}
