/*
 * Lets a zero-timeout poll of a submit index answer from the timeline semaphore's current counter
 * value instead of the original wait, and times blocking waits with GpuWaitMeter.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanUtils;

import java.nio.LongBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.vulkan.VK12;
import org.melmevik.polydium.client.perf.GpuWaitMeter;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Reads the timeline semaphore counter directly for non-blocking submit checks.
 */
@Mixin(VulkanCommandEncoder.class)
public class MixinVulkanSemaphoreCounterRead {
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private long submitSemaphore;
    @Shadow private long currentSubmitIndex;
    @Shadow private long completedSubmitIndex;
    /**
     * This one-element buffer is reused by every poll on this encoder to receive the counter
     * value.
     */
    @Unique private final LongBuffer polydium$counterValue = BufferUtils.createLongBuffer(1);

    @WrapMethod(method = "awaitSubmitCompletion(JJ)Z")
    private boolean polydium$readSubmitCounter(long submitIndex, long timeout, Operation<Boolean> original) {
        // Blocking waits go through the original call, bracketed by the meter.
        if (timeout != 0) {
            GpuWaitMeter.beginWait();
            boolean done = original.call(submitIndex, timeout);
            GpuWaitMeter.endWait();
            return done;
        }

        // Indices already known to be complete, or not below the current submit index, keep the
        // original behaviour.
        if (submitIndex <= this.completedSubmitIndex || submitIndex >= this.currentSubmitIndex) {
            return original.call(submitIndex, timeout);
        }

        int result = VK12.vkGetSemaphoreCounterValue(this.device.vkDevice(), this.submitSemaphore, this.polydium$counterValue);
        VulkanUtils.crashIfFailure(this.device, result, "Failed to wait for semaphore");
        // Example: with completed 5, current 9 and submitIndex 7, a counter of 8 means done and
        // completedSubmitIndex becomes 7. A counter of 6 returns false without changing state.
        boolean done = this.polydium$counterValue.get(0) >= submitIndex;
        if (done) this.completedSubmitIndex = submitIndex;
        return done;
    }
}
