package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;

import org.melmevik.polydium.client.perf.GpuWaitMeter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Measures time spent blocking in Vulkan's {@code awaitSubmitCompletion}.
 * Only calls with a non-zero timeout are wrapped; a timeout of 0 is treated
 * as a non-blocking poll and is not counted as a wait.
 */
@Mixin(VulkanCommandEncoder.class)
public abstract class MixinVulkanGpuWaitMeter {
    @Inject(method = "awaitSubmitCompletion(JJ)Z", at = @At("HEAD"))
    private void polydium$beginGpuWait(long submitIndex, long timeout, CallbackInfoReturnable<Boolean> cir) {
        if (timeout != 0) GpuWaitMeter.beginWait();
    }

    @Inject(method = "awaitSubmitCompletion(JJ)Z", at = @At("RETURN"))
    private void polydium$endGpuWait(long submitIndex, long timeout, CallbackInfoReturnable<Boolean> cir) {
        if (timeout != 0) GpuWaitMeter.endWait();
    }
}
