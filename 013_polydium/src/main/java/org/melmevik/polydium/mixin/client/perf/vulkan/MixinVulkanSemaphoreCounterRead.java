/*
 * Wraps awaitSubmitCompletion on the encoder, whose submissions are numbered and tracked by a
 * timeline semaphore plus a current and a completed index. A blocking wait first makes sure the
 * awaited index is submitted, then times the original wait with GpuWaitMeter. A zero-timeout poll
 * for a submitted but unconfirmed index reads the semaphore counter directly and advances
 * completedSubmitIndex once that index is reached. Every other poll goes to the original method.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vulkan.VulkanCommandEncoder;
import com.mojang.blaze3d.vulkan.VulkanDevice;
import com.mojang.blaze3d.vulkan.VulkanUtils;

import java.nio.LongBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.vulkan.VK12;
import org.melmevik.polydium.client.perf.GpuWaitMeter;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Answers zero-timeout polls in {@code awaitSubmitCompletion} for already submitted work
 * with a non-blocking {@code vkGetSemaphoreCounterValue} read of the timeline semaphore.
 * Blocking waits first submit the open command buffer if it holds the awaited submission,
 * and their time is recorded by {@link GpuWaitMeter}.
 */
@Mixin(VulkanCommandEncoder.class)
public class MixinVulkanSemaphoreCounterRead {

    @Shadow @Final private VulkanDevice device;
    @Shadow @Final private long submitSemaphore;
    @Shadow private long currentSubmitIndex;
    @Shadow private long completedSubmitIndex;

    /**
     * One reused native buffer for the counter read, so polls allocate nothing.
     */
    @Unique private final LongBuffer polydium$counterValue = BufferUtils.createLongBuffer(1);

    @WrapMethod(method = "awaitSubmitCompletion(JJ)Z")
    private boolean polydium$readSubmitCounter(final long submitIndex, final long timeout, final Operation<Boolean> original) {
        if (timeout != 0) {
            // The awaited submission is still being recorded: submit it so the wait can complete.
            if (submitIndex == this.currentSubmitIndex && submitIndex > this.completedSubmitIndex) {
                ((VulkanCommandEncoder) (Object) this).submit();
            }
            GpuWaitMeter.beginWait();
            final boolean done = original.call(submitIndex, timeout);
            GpuWaitMeter.endWait();
            return done;
        }
        // Only indices strictly between completed and current are read here. Current is still
        // being recorded, and anything at or below completed is already known done. Example: with
        // completed 5 and current 8, index 6 takes this path.
        if (submitIndex > this.completedSubmitIndex && submitIndex < this.currentSubmitIndex) {
            final int result = VK12.vkGetSemaphoreCounterValue(this.device.vkDevice(), this.submitSemaphore, this.polydium$counterValue);
            VulkanUtils.crashIfFailure(this.device, result, "Failed to wait for semaphore");
            // The comparison is >=, so a counter of 7 also satisfies index 6.
            final boolean done = this.polydium$counterValue.get(0) >= submitIndex;
            if (done) {
                this.completedSubmitIndex = submitIndex;
            }
            return done;
        }
        return original.call(submitIndex, timeout);
    }
}
