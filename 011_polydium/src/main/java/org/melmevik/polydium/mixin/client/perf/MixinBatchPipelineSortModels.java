package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.minecraft.class_11683;

import org.melmevik.polydium.client.perf.BatchOrder;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Orders the model batches by render pipeline, so consecutive batches use the same pipeline.
 *
 * <p>It writes no state and leaves the underlying collection untouched: it iterates a sorted copy, so anything else reading
 * that collection still sees the original order.
 */
@Mixin(class_11683.class)
public class MixinBatchPipelineSortModels {

	@SuppressWarnings("unchecked")
	@WrapOperation(
		method = "method_73249",
		at = @At(value = "INVOKE", target = "Ljava/lang/Iterable;iterator()Ljava/util/Iterator;")
	)
	private Iterator<Object> polydium$orderByPipeline(Iterable<Object> entries, Operation<Iterator<Object>> original) {
		// Empty or single-entry collections and non-collection iterables fall through to the
		// original iterator, since there is nothing to reorder or no size to read.
		if (entries instanceof Collection<Object> batches && batches.size() >= 2) {
			// Sorting a copy leaves the source collection's order unchanged for other readers.
			List<Object> ordered = new ArrayList<>(batches);
			ordered.sort(BatchOrder.BY_PIPELINE);
			return ordered.iterator();
		}
		return original.call(entries);
	}
}
