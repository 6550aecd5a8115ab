/*
 * Swaps the removeIf drain in GpuBufferPool.tryRecycleBuffers for a front-to-back poll, so buffers
 * are only recycled in the order they were queued. The predicate passed to removeIf is reused
 * unchanged, and the original removeIf is never called.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the pool's {@code removeIf} drain with a forward-order poll that removes entries
 * while they can be recycled and stops at the first one that cannot.
 */
@Mixin(targets = "net.minecraft.client.renderer.StagedVertexBuffer$GpuBufferPool")
public class MixinOrderedRecyclePolling {

    @WrapOperation(
        method = "tryRecycleBuffers",
        at = @At(value = "INVOKE", target = "Ljava/util/List;removeIf(Ljava/util/function/Predicate;)Z")
    )
    private boolean polydium$recycleInOrder(List<Object> pending, Predicate<Object> tryRecycle, Operation<Boolean> original) {
        // The result follows the removeIf contract: true only when at least one entry was removed.
        var removed = false;
        var it = pending.iterator();
        // next() runs before test, and a rejected entry is neither removed nor passed. Example:
        // with predicate results true, false, true, only the first entry is removed, the third
        // stays pending, and the method returns true.
        while (it.hasNext() && tryRecycle.test(it.next())) {
            it.remove();
            removed = true;
        }
        return removed;
    }
}
