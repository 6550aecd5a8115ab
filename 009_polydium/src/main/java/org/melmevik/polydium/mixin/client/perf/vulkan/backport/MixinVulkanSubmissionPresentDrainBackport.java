/*
 * Calls PresentThread.drain() at the head of VulkanQueue.Submission.close, so the present thread
 * is drained before the submission's own close logic runs.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.melmevik.polydium.client.perf.PresentThread;
import org.melmevik.polydium.vulkan.VulkanQueue;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drains the {@link PresentThread} before a queue submission is closed.
 */
@Mixin(VulkanQueue.Submission.class)
public abstract class MixinVulkanSubmissionPresentDrainBackport {
    /**
     * Runs on every close call before any of the method's own code, the same way the waitIdle hook
     * does on VulkanQueue.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$drainPresentThread(CallbackInfo ci) {
        PresentThread.drain();
    }
}
