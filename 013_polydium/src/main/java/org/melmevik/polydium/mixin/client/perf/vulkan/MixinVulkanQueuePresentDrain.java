/*
 * Hooks the head of VulkanQueue.waitIdle to call PresentThread.drain, so the idle wait only starts
 * once that drain has returned.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanQueue;

import org.melmevik.polydium.client.perf.PresentThread;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drains the dedicated present thread before a queue waits to idle.
 */
@Mixin(VulkanQueue.class)
public abstract class MixinVulkanQueuePresentDrain {

    @Inject(method = "waitIdle", at = @At("HEAD"))
    private void polydium$drainPresentThread(final CallbackInfo ci) {
        PresentThread.drain();
    }
}
