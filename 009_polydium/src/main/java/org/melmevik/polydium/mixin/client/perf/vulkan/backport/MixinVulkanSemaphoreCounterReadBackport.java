/*
 * Wraps VulkanCommandEncoder.awaitSubmitCompletion so that a non-blocking check of a submission
 * still in flight is answered by reading the timeline semaphore's counter with
 * vkGetSemaphoreCounterValue. The shadowed completedSubmitIndex and currentSubmitIndex bound which
 * indices count as in flight. A true result moves completedSubmitIndex forward, so later checks of
 * that index or lower take the original path.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan.backport;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.nio.LongBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.vulkan.VK12;
import org.melmevik.polydium.vulkan.VulkanCommandEncoder;
import org.melmevik.polydium.vulkan.VulkanDevice;
import org.melmevik.polydium.vulkan.VulkanUtils;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Answers zero-timeout {@code awaitSubmitCompletion} probes for pending submissions by reading the
 * submit semaphore's counter value; all other calls go through the original method.
 */
@Mixin(VulkanCommandEncoder.class)
public class MixinVulkanSemaphoreCounterReadBackport {
    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private long submitSemaphore;
    @Shadow private long currentSubmitIndex;
    @Shadow private long completedSubmitIndex;

    /**
     * One-slot direct buffer, allocated once per encoder and reused by every probe as the output
     * of the counter query.
     */
    @Unique private final LongBuffer polydium$counterValue = BufferUtils.createLongBuffer(1);

    @WrapMethod(method = "awaitSubmitCompletion(JJ)Z")
    private boolean polydium$readSubmitCounter(long submitIndex, long timeout, Operation<Boolean> original) {
        // only the instant (timeout 0, "is it done yet") probe of a pending submission is served by
        // the counter read; real waits and other indices keep the original path
        if (timeout != 0 || submitIndex <= this.completedSubmitIndex || submitIndex >= this.currentSubmitIndex)
            return original.call(submitIndex, timeout);

        int result = VK12.vkGetSemaphoreCounterValue(this.device.vkDevice(), this.submitSemaphore, this.polydium$counterValue);
        // A failed query ends in VulkanUtils.crashIfFailure rather than a false result.
        VulkanUtils.crashIfFailure(this.device, result, "Failed to wait for semaphore");

        // The counter only rises, so any value at or above submitIndex means the submission
        // finished. For example, with completed 4 and current 8, probing 6 with a counter of 6
        // returns true and sets completed to 6, while a counter of 5 returns false.
        boolean done = this.polydium$counterValue.get(0) >= submitIndex;
        if (done) this.completedSubmitIndex = submitIndex;
        return done;
    }
}
