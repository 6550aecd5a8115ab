/*
 * Answers zero-timeout completion polls on the command encoder by reading the timeline value of
 * its submit semaphore, and wraps waits with a nonzero timeout in GpuWaitMeter begin and end
 * calls. Polls outside the in-flight range go to the original method.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.nio.LongBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.vulkan.VK12;
import org.melmevik.polydium.client.perf.GpuWaitMeter;
import org.melmevik.polydium.vulkan.VulkanCommandEncoder;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.VulkanUtils;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Answers zero-timeout submit completion polls by reading the submit semaphore's
 * counter value, and meters the time spent in blocking waits.
 */
@Mixin(VulkanCommandEncoder.class)
public class MixinVulkanSemaphoreCounterReadBackport {

    @Shadow
    @Final
    private VulkanDevice device;

    @Shadow
    @Final
    private long submitSemaphore;

    @Shadow
    private long currentSubmitIndex;

    @Shadow
    private long completedSubmitIndex;

    /**
     * One buffer is reused for the counter value, so a poll allocates nothing.
     */
    @Unique
    private final LongBuffer polydium$counterValue = BufferUtils.createLongBuffer(1);

    /**
     * Blocking waits run the original and are measured; polls for a submit that is
     * still in flight read the semaphore counter directly.
     */
    @WrapMethod(method = "awaitSubmitCompletion(JJ)Z")
    private boolean polydium$readSubmitCounter(long submitIndex, long timeout, Operation<Boolean> original) {
        if (timeout != 0L) {
            GpuWaitMeter.beginWait();
            boolean done = original.call(submitIndex, timeout);
            GpuWaitMeter.endWait();
            return done;
        }

        // Only indices above the last known completed one and below currentSubmitIndex are read.
        // For example, with completedSubmitIndex 5 and currentSubmitIndex 9, a poll for 7 reads
        // the counter, and a value of 8 reports it done and raises completedSubmitIndex to 7.
        if (submitIndex > this.completedSubmitIndex && submitIndex < this.currentSubmitIndex) {
            int result = VK12.vkGetSemaphoreCounterValue(this.device.vkDevice(), this.submitSemaphore, this.polydium$counterValue);
            VulkanUtils.crashIfFailure(this.device, result, "Failed to wait for semaphore");
            boolean done = this.polydium$counterValue.get(0) >= submitIndex;
            if (done) {
                this.completedSubmitIndex = submitIndex;
            }

            return done;
        }

        return original.call(submitIndex, timeout);
    }
}
