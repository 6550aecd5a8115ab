/*
 * Replaces the Map.values() result used by sortFeatureInto with a list of the same values. The
 * list follows the entries' order after BatchOrder.sortRuns with OPAQUE and BY_PIPELINE.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.feature.phase.SimpleFeatureRenderPhase;

import org.melmevik.polydium.client.perf.BatchOrder;
import org.melmevik.polydium.client.perf.IrisShaders;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Returns the batches ordered by pipeline, unless there is only one batch or a
// shader pack is in use.
@Mixin(SimpleFeatureRenderPhase.class)
public class MixinBatchPipelineSort {
    @WrapOperation(
            method = "sortFeatureInto",
            at = @At(value = "INVOKE", target = "Ljava/util/Map;values()Ljava/util/Collection;")
    )
    private static Collection<Object> polydium$orderByPipeline(final Map<Object, Object> batches, final Operation<Collection<Object>> original) {
        // With zero or one batch, or a shader pack in use, the map's own values view is returned.
        if (batches.size() < 2 || IrisShaders.packInUse()) {
            return original.call(batches);
        }
        // Entries are copied so sorting reorders the list, not the map.
        final List<Object> ordered = new ArrayList<>(batches.entrySet());
        BatchOrder.sortRuns(ordered, BatchOrder.OPAQUE, BatchOrder.BY_PIPELINE);
        // Turns each sorted entry into its value in place, so callers get values as with values().
        ordered.replaceAll(entry -> ((Map.Entry<?, ?>) entry).getValue());
        return ordered;
    }
}
