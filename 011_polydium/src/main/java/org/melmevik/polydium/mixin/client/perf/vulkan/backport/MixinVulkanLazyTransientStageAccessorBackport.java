/*
 * Exposes a submission stage's waits and commandBuffers lists. They are used to test whether the
 * first stage waits on anything and to insert command buffers into a stage.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import java.util.List;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "org/melmevik/polydium/vulkan/VulkanQueue$Submission$SubmitStage")
public interface MixinVulkanLazyTransientStageAccessorBackport {

    @Accessor("waits")
    List<?> polydium$waits();

    @Accessor("commandBuffers")
    List<VkCommandBuffer> polydium$commandBuffers();
}
