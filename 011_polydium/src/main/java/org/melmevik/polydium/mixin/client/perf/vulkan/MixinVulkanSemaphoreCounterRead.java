/*
 * Speeds up zero-timeout polls in VulkanCommandEncoder.awaitSubmitCompletion for a submission that
 * has been issued but is not yet known to be complete. Such polls read the submit timeline
 * semaphore's counter once, without waiting. Every other call goes to the original method. On a
 * positive result, completedSubmitIndex advances, so later checks at or below that index take the
 * original path.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.backend.vulkan.VulkanCommandEncoder;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanUtils;

import org.lwjgl.vulkan.VK12;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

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
     * A one-slot output buffer for vkGetSemaphoreCounterValue, reused on every poll instead of
     * being allocated each time.
     */
    @Unique
    private final long[] polydium$counterValue = new long[1];

    // Zero-timeout polls of a pending submission read the timeline semaphore counter directly
    @WrapMethod(method = "awaitSubmitCompletion(JJ)Z")
    private boolean polydium$readSubmitCounter(long submitIndex, long timeout, Operation<Boolean> original) {
        // Example with completedSubmitIndex 5 and currentSubmitIndex 9: a zero-timeout poll for 7
        // reads the counter here, while polls for 5 or 9, or any nonzero timeout, call the
        // original.
        if (timeout != 0 || submitIndex <= this.completedSubmitIndex || submitIndex >= this.currentSubmitIndex) {
            return original.call(submitIndex, timeout);
        }
        int result = VK12.vkGetSemaphoreCounterValue(this.device.vkDevice(), this.submitSemaphore, this.polydium$counterValue);
        VulkanUtils.crashIfFailure(this.device, result, "Failed to wait for semaphore");
        // Example: a counter of 8 and a submitIndex of 7 gives true, and completedSubmitIndex
        // becomes 7. A counter of 6 gives false and leaves the field unchanged.
        boolean done = this.polydium$counterValue[0] >= submitIndex;
        if (done) {
            this.completedSubmitIndex = submitIndex;
        }
        return done;
    }
}
