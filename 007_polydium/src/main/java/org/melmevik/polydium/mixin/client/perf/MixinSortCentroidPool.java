/*
 * Wraps the CompactVectorArray allocation inside decodeSortingPoints so that the render thread
 * reuses one array per point count from a static map. Other threads always get a fresh array from
 * the original constructor. Before a reused array is returned, every slot up to count is zeroed,
 * so it matches a newly constructed one.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.CompactVectorArray;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.renderer.StagedVertexBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Recycles the centroid scratch arrays that {@code decodeSortingPoints} allocates for sorting: on the
 * render thread, one {@link CompactVectorArray} per point count is kept and zeroed on reuse instead of
 * allocating a fresh one. The pool is dropped once it holds {@value #POLYDIUM_MAX_POOLED_SIZES} sizes.
 */
@Mixin(StagedVertexBuffer.class)
public class MixinSortCentroidPool {

    /**
     * Limit on the number of distinct counts held; reaching it clears the whole map instead of
     * evicting single entries.
     */
    @Unique private static final int POLYDIUM_MAX_POOLED_SIZES = 256;

    /**
     * Static and unsynchronized; it is only accessed after the render-thread check below.
     */
    @Unique private static final Int2ObjectOpenHashMap<CompactVectorArray> POLYDIUM_CENTROIDS = new Int2ObjectOpenHashMap<>();

    @WrapOperation(
        method = "decodeSortingPoints",
        at = @At(value = "NEW", target = "(I)Lcom/mojang/blaze3d/vertex/CompactVectorArray;")
    )
    private static CompactVectorArray polydium$pooledCentroids(
        int count, Operation<CompactVectorArray> original
    ) {
        // Off-thread callers bypass the map because it is shared without locking.
        if (!RenderSystem.isOnRenderThread()) {
            return original.call(count);
        }

        CompactVectorArray centroids = POLYDIUM_CENTROIDS.get(count);

        if (centroids != null) {
            // Overwrites every slot with zeros so that centroids from an earlier sort do not carry
            // into this one.
            for (int i = 0; i < count; i++) {
                centroids.set(i, 0f, 0f, 0f);
            }

            return centroids;
        }

        // Example: with 256 counts already stored, a 257th count clears all of them and then
        // stores only the new one.
        if (POLYDIUM_CENTROIDS.size() >= POLYDIUM_MAX_POOLED_SIZES) {
            POLYDIUM_CENTROIDS.clear();
        }

        centroids = original.call(count);
        // The returned array stays in the map and is handed out again on the next call with the
        // same count, so the caller must be done with it by then.
        POLYDIUM_CENTROIDS.put(count, centroids);

        return centroids;
    }
}
