/*
 * Lets a command buffer be placed ahead of everything else in an open submission. Stage 0 must
 * exist, because get(0) is used with no size check. If the first stage has no waits, the buffer is
 * simply put at the head of its list. Otherwise a stage with no waits is taken from a freshly
 * begun submission on the queue and put in front of this submission's stages. This way the buffer
 * does not wait on the first stage's semaphores.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanQueue;

import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import java.util.List;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanFrontSubmission;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(VulkanQueue.Submission.class)
public abstract class MixinVulkanLazyTransientSubmission implements VulkanFrontSubmission {
    @Shadow @Final private ReferenceArrayList<Object> stages;
    @Shadow private boolean closed;

    @Override
    public void polydium$executeFirst(final VkCommandBuffer commandBuffer, final VulkanQueue vulkanQueue) {
        if (this.closed) {
            throw new IllegalStateException("Attempt to use closed Submission");
        }

        final Object first = this.stages.get(0);
        final List<VkCommandBuffer> that = ((MixinVulkanLazyTransientStageAccessor) first).polydium$commandBuffers();

        if (((MixinVulkanLazyTransientStageAccessor) first).polydium$waits().isEmpty()) {
            // With no semaphores to wait on, adding to the existing stage gives the same order
            // without an extra stage.
            that.add(0, commandBuffer);
        } else {
            final VulkanFrontSubmission toPrepend = (VulkanFrontSubmission) vulkanQueue.beginSubmit();
            final Object stage = toPrepend.polydium$firstStage();
            ((MixinVulkanLazyTransientStageAccessor) stage).polydium$commandBuffers().add(commandBuffer);
            this.stages.add(0, stage);
        }
    }

    @Override
    public Object polydium$firstStage() {
        // Returns the live first stage, not a copy.
        return this.stages.get(0);
    }
}
