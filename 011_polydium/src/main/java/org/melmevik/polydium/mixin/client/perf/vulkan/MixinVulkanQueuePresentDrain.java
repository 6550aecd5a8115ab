/*
 * Calls PresentThread.drain() at the very start of VulkanQueue.waitIdle, so the drain completes
 * before the queue's own idle wait begins.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanQueue;

import org.melmevik.polydium.client.perf.PresentThread;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanQueue.class)
public abstract class MixinVulkanQueuePresentDrain {
    @Inject(method = "waitIdle", at = @At("HEAD"))
    private void polydium$drainPresentThread(CallbackInfo ci) {
        PresentThread.drain();
    }
}
