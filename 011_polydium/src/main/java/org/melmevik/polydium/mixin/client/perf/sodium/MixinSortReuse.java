package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.CompactVectorArray;

import java.util.Arrays;

import net.caffeinemc.mods.sodium.client.util.MathUtil;
import net.caffeinemc.mods.sodium.client.util.sorting.RadixSort;
import net.caffeinemc.mods.sodium.client.util.sorting.VertexSortingExtended;

import org.melmevik.polydium.client.perf.PerfClock;
import org.melmevik.polydium.client.perf.QuadSort;
import org.melmevik.polydium.client.perf.SharedQuadSorter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sort result reuse: a stable sort on the render thread whose keys match
 * a remembered sort replays that permutation instead of sorting again.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.util.sorting.VertexSorters$AbstractSorter", remap = false)
public abstract class MixinSortReuse implements SharedQuadSorter {
    /**
     * Compute a triangle permutation for the given centroids, reusing a
     * remembered one for this frame when the keys match.
     */
    @Override
    public int[] polydium$sortShared(CompactVectorArray centroids) {
        final var sorting = (VertexSortingExtended) (Object) this;
        final int length = centroids.size();
        int[] keys = QuadSort.keys(length);

        for (int i = 0; i < length; i++) {
            float metric = sorting.applyMetric(centroids.getX(i), centroids.getY(i), centroids.getZ(i));
            keys[i] = ~MathUtil.floatToComparableInt(metric);
        }

        int[] reused = QuadSort.reuseShared(PerfClock.frame, keys, length);

        if (reused != null) {
            return reused;
        }

        // the key buffer is shared, so sort a copy of it into a fresh,
        // owned index array
        int[] indices = new int[length];

        for (int i = 0; i < length; i++) {
            indices[i] = i;
        }

        RadixSort.sortIndirect(indices, Arrays.copyOf(keys, length), true);
        QuadSort.rememberOwned(indices);

        return indices;
    }

    @WrapOperation(
            method = "sort(Lcom/mojang/blaze3d/vertex/CompactVectorArray;)[I",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/util/sorting/RadixSort;sortIndirect([I[IZ)V"))
    private void polydium$reuseOrder(int[] indices, int[] keys, boolean stable, Operation<Void> sortIndirect) {
        // only stable sorts on the render thread are replayed
        if (!stable || !RenderSystem.isOnRenderThread()) {
            sortIndirect.call(indices, keys, stable);

            return;
        }

        if (QuadSort.reuse(PerfClock.frame, indices, keys)) {
            return;
        }

        sortIndirect.call(indices, keys, stable);
        QuadSort.remember(indices);
    }
}
