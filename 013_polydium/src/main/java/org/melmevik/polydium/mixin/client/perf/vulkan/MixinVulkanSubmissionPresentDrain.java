/*
 * Drains the present thread at the head of VulkanQueue.Submission.close, so that drain has
 * returned before the submission is closed. This is the same drain done before waitIdle.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanQueue;

import org.melmevik.polydium.client.perf.PresentThread;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drains the present thread before a queue submission is closed.
 */
@Mixin(VulkanQueue.Submission.class)
public abstract class MixinVulkanSubmissionPresentDrain {

    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$drainPresentThread(final CallbackInfo ci) {
        PresentThread.drain();
    }
}
