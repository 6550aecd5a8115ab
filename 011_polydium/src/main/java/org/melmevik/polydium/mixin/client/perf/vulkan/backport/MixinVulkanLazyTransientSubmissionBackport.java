/*
 * Gives VulkanQueue.Submission the VulkanFrontSubmission methods used by the lazy transient mixin.
 * executeFirst puts a command buffer ahead of all recorded work. It goes into the first stage when
 * that stage has no waits, and otherwise into a new stage taken from a fresh queue submission and
 * inserted at index 0.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanFrontSubmission;
import org.melmevik.polydium.vulkan.VulkanQueue;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(VulkanQueue.Submission.class)
public abstract class MixinVulkanLazyTransientSubmissionBackport implements VulkanFrontSubmission {

    @Shadow private boolean closed;
    @Shadow @Final private ReferenceArrayList<Object> stages;

    @Override
    public void polydium$executeFirst(VkCommandBuffer commandBuffer, VulkanQueue queue) {
        if (this.closed) throw new IllegalStateException("Attempt to use closed Submission");
        // This assumes stages holds at least one stage, since get(0) throws on an empty list.
        MixinVulkanLazyTransientStageAccessorBackport first = (MixinVulkanLazyTransientStageAccessorBackport) this.stages.get(0);
        if (first.polydium$waits().isEmpty()) {
            // Index 0 puts the buffer ahead of the buffers already in the stage.
            first.polydium$commandBuffers().add(0, commandBuffer);
            return;
        }
        // The first stage waits on something, so the command buffer gets a fresh stage in front of it.
        Object stage = ((VulkanFrontSubmission) queue.beginSubmit()).polydium$firstStage();
        ((MixinVulkanLazyTransientStageAccessorBackport) stage).polydium$commandBuffers().add(commandBuffer);
        ((ReferenceArrayList<Object>) this.stages).add(0, stage);
    }

    @Override
    public Object polydium$firstStage() {
        return this.stages.get(0);
    }
}
