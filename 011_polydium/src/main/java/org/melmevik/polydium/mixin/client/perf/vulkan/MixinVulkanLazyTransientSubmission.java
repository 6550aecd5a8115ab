package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanQueue;

import it.unimi.dsi.fastutil.objects.ReferenceArrayList;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.VulkanFrontSubmission;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(VulkanQueue.Submission.class)
public abstract class MixinVulkanLazyTransientSubmission implements VulkanFrontSubmission {
    @Shadow private boolean closed;
    @Shadow @Final private ReferenceArrayList<Object> stages; // list of `$SubmitStage`

    @Override
    public void polydium$executeFirst(VkCommandBuffer commandBuffer, VulkanQueue queue) {
        if (this.closed) {
            throw new IllegalStateException("Attempt to use closed Submission");
        }

        MixinVulkanLazyTransientStageAccessor first = (MixinVulkanLazyTransientStageAccessor) this.stages.get(0);
        if (first.polydium$waits().isEmpty()) {
            // the first stage waits on nothing, so the buffer can go in front of it
            first.polydium$commandBuffers().add(0, commandBuffer);
            return;
        }

        // otherwise take a fresh stage from a new submission and put it in front
        VulkanFrontSubmission lazySubmit = (VulkanFrontSubmission) queue.beginSubmit();
        MixinVulkanLazyTransientStageAccessor lazyFirst =
            (MixinVulkanLazyTransientStageAccessor) lazySubmit.polydium$firstStage();

        lazyFirst.polydium$commandBuffers().add(commandBuffer);

        this.stages.add(0, lazyFirst);
    }

    @Override
    public Object polydium$firstStage() {
        return this.stages.get(0);
    }
}
