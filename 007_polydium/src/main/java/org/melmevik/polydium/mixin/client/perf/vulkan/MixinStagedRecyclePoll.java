/*
 * Cuts fence waits while checking pending recycles. For fences that expose a submit index, it
 * answers false straight away when RecyclePolling already knows the work is unfinished, and it
 * records the indices that a real wait found unfinished. All other fences are waited on as before.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.commands.GpuFence;
import com.mojang.renderpearl.backend.opengl.GlFence;

import org.melmevik.polydium.client.perf.RecyclePolling;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(targets = "net.minecraft.client.renderer.StagedVertexBuffer$GpuBufferPool$PendingRecycle")
public class MixinStagedRecyclePoll {
    @WrapOperation(
        method = "tryRecycle()Ljava/util/List;",
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/commands/GpuFence;awaitCompletion(J)Z")
    )
    private boolean polydium$skipKnownPending(GpuFence fence, long timeout, Operation<Boolean> original) {
        if (fence instanceof MixinVulkanFencePollAccessor vulkanFence) {
            long submitIndex = vulkanFence.polydium$submitIndex();
            // The GL in-flight check applies only to GlFence instances. Other fences with a submit
            // index skip it.
            if (fence instanceof GlFence && RecyclePolling.isGlInFlight(submitIndex)) return false;
            if (RecyclePolling.isKnownPending(submitIndex)) return false;
            // The original wait runs only when neither shortcut applies, and it uses the caller's
            // timeout.
            boolean done = original.call(fence, timeout);
            // Once marked, later polls for this index return false without waiting, for as long as
            // RecyclePolling reports it pending.
            if (!done) RecyclePolling.markPending(submitIndex);
            return done;
        }

        return original.call(fence, timeout);
    }
}
