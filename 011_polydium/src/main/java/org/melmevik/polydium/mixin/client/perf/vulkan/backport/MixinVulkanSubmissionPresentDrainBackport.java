/*
 * Calls PresentThread.drain at the head of each VulkanQueue.Submission.close, before any of
 * close's own work, matching the drain done at the start of VulkanQueue.waitIdle.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.melmevik.polydium.client.perf.PresentThread;
import org.melmevik.polydium.vulkan.VulkanQueue;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanQueue.Submission.class)
public abstract class MixinVulkanSubmissionPresentDrainBackport {

    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$drainPresentThread(CallbackInfo ci) {
        PresentThread.drain();
    }
}
