/*
 * Calls PresentThread.drain() at the head of VulkanQueue.waitIdle, so the present thread is
 * drained before the queue wait begins.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import org.melmevik.polydium.client.perf.PresentThread;
import org.melmevik.polydium.vulkan.VulkanQueue;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drains the {@link PresentThread} before {@code VulkanQueue.waitIdle} runs.
 */
@Mixin(VulkanQueue.class)
public abstract class MixinVulkanQueuePresentDrainBackport {
    /**
     * A HEAD injection, so the drain runs on every waitIdle call before any of that method's own
     * code.
     */
    @Inject(method = "waitIdle", at = @At("HEAD"))
    private void polydium$drainPresentThread(CallbackInfo ci) {
        PresentThread.drain();
    }
}
