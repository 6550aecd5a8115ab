/*
 * Wraps awaitSubmitCompletion so that blocking waits and zero-timeout polls take different routes.
 * A blocking wait on the still open current index submits the encoder first, then runs the
 * original wait between GpuWaitMeter.beginWait and endWait. A poll on an index strictly between
 * completedSubmitIndex and currentSubmitIndex reads the timeline semaphore counter itself and
 * advances completedSubmitIndex on success.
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

// A zero-timeout awaitSubmitCompletion on a submitted, not yet completed index
// reads the submit timeline semaphore's counter value directly.
// Blocking waits are timed with GpuWaitMeter.
@Mixin(VulkanCommandEncoder.class)
public class MixinVulkanSemaphoreCounterRead {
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
     * A one-element direct buffer reused on every poll of this encoder as the out parameter for
     * the counter read, so no buffer is allocated per call.
     */
    @Unique
    private final LongBuffer polydium$counterValue = BufferUtils.createLongBuffer(1);

    @WrapMethod(method = "awaitSubmitCompletion(JJ)Z")
    private boolean polydium$readSubmitCounter(long submitIndex, long timeout, Operation<Boolean> original) {
        if (timeout != 0L) {
            // Flush the pending submit before waiting on it.
            if (submitIndex == this.currentSubmitIndex && submitIndex > this.completedSubmitIndex) {
                ((VulkanCommandEncoder) (Object) this).submit();
            }

            GpuWaitMeter.beginWait();
            // The returned value is the original's alone; the meter only brackets how long that
            // call takes.
            boolean done = original.call(submitIndex, timeout);
            GpuWaitMeter.endWait();
            return done;
        }

        // Example: with completed 5 and current 8, indices up to 5 and from 8 upward go to the
        // original, so only 6 and 7 read the counter here.
        if (submitIndex <= this.completedSubmitIndex || submitIndex >= this.currentSubmitIndex) {
            // Already completed or not yet submitted indices take the original path.
            return original.call(submitIndex, timeout);
        }

        int result = VK12.vkGetSemaphoreCounterValue(this.device.vkDevice(), this.submitSemaphore, this.polydium$counterValue);
        // A failing result goes to crashIfFailure with the device before the counter value is
        // used.
        VulkanUtils.crashIfFailure(this.device, result, "Failed to wait for semaphore");

        // Example: polling index 6 with the counter at 7 gives true and raises
        // completedSubmitIndex to 6; a counter of 5 gives false.
        boolean done = this.polydium$counterValue.get(0) >= submitIndex;
        if (done) {
            // A miss commits nothing, so a later call re-reads real progress.
            this.completedSubmitIndex = submitIndex;
        }

        return done;
    }
}
