/*
 * Wraps the fence wait in pending-recycle checks. For fences that expose a submit index, a
 * submission already recorded as pending returns false without waiting, and a wait that ends
 * incomplete records its index.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.commands.GpuFence;

import org.melmevik.polydium.client.perf.RecyclePolling;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the fence wait for Vulkan submissions already known to be pending, and records
 * submissions whose fence is found incomplete.
 */
@Mixin(targets = "net.minecraft.client.renderer.StagedVertexBuffer$GpuBufferPool$PendingRecycle")
public class MixinStagedRecyclePoll {
    @WrapOperation(
        method = "tryRecycle()Ljava/util/List;",
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/commands/GpuFence;awaitCompletion(J)Z")
    )
    private boolean polydium$skipKnownPending(GpuFence fence, long timeout, Operation<Boolean> original) {
        if (fence instanceof MixinVulkanFencePollAccessor vulkanFence) {
            final long submitIndex = vulkanFence.polydium$submitIndex();
            // Returning false reports the fence as incomplete, just as a timed-out wait would.
            if (RecyclePolling.isKnownPending(submitIndex)) return false;
            final boolean done = original.call(fence, timeout);
            if (!done) RecyclePolling.markPending(submitIndex);
            return done;
        }
        // Fences without the accessor keep the original wait.
        return original.call(fence, timeout);
    }
}
