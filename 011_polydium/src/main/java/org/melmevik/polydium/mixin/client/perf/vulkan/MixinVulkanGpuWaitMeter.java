/*
 * Counts blocking GPU waits by calling GpuWaitMeter.beginWait on entry to awaitSubmitCompletion
 * and endWait on its return.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;

import org.melmevik.polydium.client.perf.GpuWaitMeter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanGpuWaitMeter {
    @Inject(method = "awaitSubmitCompletion(JJ)Z", at = @At("HEAD"))
    private void polydium$beginGpuWait(long submitIndex, long timeoutNanos, CallbackInfoReturnable<Boolean> cir) {
        // timeout 0 is a non blocking poll and is not counted as a wait
        if (timeoutNanos != 0L) {
            GpuWaitMeter.beginWait();
        }
    }

    @Inject(method = "awaitSubmitCompletion(JJ)Z", at = @At("RETURN"))
    private void polydium$endGpuWait(long submitIndex, long timeoutNanos, CallbackInfoReturnable<Boolean> cir) {
        // The same timeout test as on entry, so a poll with timeout 0 starts no wait and ends
        // none, and the begin and end calls stay paired.
        if (timeoutNanos != 0L) {
            GpuWaitMeter.endWait();
        }
    }
}
