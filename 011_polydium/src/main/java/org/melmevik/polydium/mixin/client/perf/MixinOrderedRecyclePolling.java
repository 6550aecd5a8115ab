package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Make GPU buffer pool recycling stop at the first pending buffer that cannot
 * be recycled yet.
 * <p>
 * Pending buffers are kept in submission order, so the ones after a buffer
 * that is still in use are treated as still in use too.
 */
@Mixin(targets = "net/minecraft/client/renderer/StagedVertexBuffer$GpuBufferPool")
public class MixinOrderedRecyclePolling {
	@WrapOperation(method = "tryRecycleBuffers", at = @At(value = "INVOKE", target = "Ljava/util/List;removeIf(Ljava/util/function/Predicate;)Z"))
	private boolean polydium$recycleInOrder(List<Object> pending, Predicate<Object> tryRecycle, Operation<Boolean> original) {
		boolean removed = false;
		Iterator<Object> it = pending.iterator();
		while (it.hasNext() && tryRecycle.test(it.next())) {
			it.remove();
			removed = true;
		}
		return removed;
	}
}
