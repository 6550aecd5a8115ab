/*
 * Swaps the array allocation in decodeSortingPoints for a static pool keyed by element count. On
 * the render thread, a pooled array of the same count is zeroed and returned, and a new count
 * allocates an array and stores it. A returned array is handed out again to the next render-thread
 * call with the same count.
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
 * Reuses the centroid array decodeSortingPoints allocates, pooled by
 * count and cleared before each reuse. Only used on the render thread;
 * the pool is emptied once it holds 256 sizes.
 */
@Mixin(StagedVertexBuffer.class)
public class MixinSortCentroidPool {
    @Unique
    private static final int POLYDIUM_MAX_POOLED_SIZES = 256;

    /**
     * A fastutil open hash map without synchronisation, so only the render thread reads or writes
     * it.
     */
    @Unique
    private static final Int2ObjectOpenHashMap<CompactVectorArray> POLYDIUM_CENTROIDS = new Int2ObjectOpenHashMap<>();

    @WrapOperation(
        method = "decodeSortingPoints",
        at = @At(value = "NEW", target = "(I)Lcom/mojang/blaze3d/vertex/CompactVectorArray;")
    )
    private static CompactVectorArray polydium$pooledCentroids(final int count, final Operation<CompactVectorArray> original) {
        // Calls off the render thread get a fresh array and leave the pool untouched.
        if (!RenderSystem.isOnRenderThread()) {
            return original.call(count);
        }
        CompactVectorArray centroids = POLYDIUM_CENTROIDS.get(count);
        if (centroids != null) {
            // The pooled array still holds the previous call's values, so every slot is zeroed to
            // match a new allocation.
            for (int i = 0; i < count; i++) {
                centroids.set(i, 0, 0, 0);
            }
            return centroids;
        }
        // Once 256 distinct counts are held, every entry is dropped before the new count is added,
        // so the pool restarts with one entry.
        if (POLYDIUM_CENTROIDS.size() >= POLYDIUM_MAX_POOLED_SIZES) {
            POLYDIUM_CENTROIDS.clear();
        }
        centroids = original.call(count);
        POLYDIUM_CENTROIDS.put(count, centroids);
        return centroids;
    }
}
