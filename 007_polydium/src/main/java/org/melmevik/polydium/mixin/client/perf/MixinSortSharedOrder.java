/*
 * Intercepts the VertexSorting.sort call inside writeSortedIndexBuffer. When the sorting object is
 * a SharedQuadSorter and the call is on the render thread, it routes the call to
 * polydium$sortShared. Any other sorting, or any call from another thread, goes through the
 * original sort with the same centroids, so behaviour there is unchanged.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.CompactVectorArray;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexSorting;

import org.melmevik.polydium.client.perf.SharedQuadSorter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sorts through {@link SharedQuadSorter}'s shared-order sort when the sorting supports it and the call
 * is on the render thread; otherwise the regular sort runs.
 */
@Mixin(MeshData.SortState.class)
public class MixinSortSharedOrder {

    @WrapOperation(
        method = "writeSortedIndexBuffer",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/VertexSorting;sort(Lcom/mojang/blaze3d/vertex/CompactVectorArray;)[I"
        )
    )
    private int[] polydium$sharedOrder(VertexSorting sorting, CompactVectorArray centroids, Operation<int[]> original) {
        // Both conditions must hold; an instanceof match on another thread still falls back to the
        // original sort.
        if (sorting instanceof SharedQuadSorter shared && RenderSystem.isOnRenderThread()) {
            return shared.polydium$sortShared(centroids);
        }

        return original.call(sorting, centroids);
    }
}
