/*
 * Two paths through QuadSort share cached permutations. The wrapped radix call inside the sorter's
 * sort tries a stored permutation keyed on the current frame and keys before sorting, and stores
 * the result after a miss. polydium$sortShared builds its own keys from centroid distances and
 * does the same through QuadSort's shared calls, always returning an array of n indices.
 */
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
 * Reuses a previous radix permutation when the sort keys match the ones seen before (see
 * {@link QuadSort#reuse}). A miss keeps sodium's own sort and remembers its permutation for next
 * time.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.util.sorting.VertexSorters$AbstractSorter", remap = false)
public abstract class MixinSortReuse implements SharedQuadSorter {

    @WrapOperation(
            method = "sort(Lcom/mojang/blaze3d/vertex/CompactVectorArray;)[I",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/caffeinemc/mods/sodium/client/util/sorting/RadixSort;sortIndirect([I[IZ)V"
            )
    )
    private void polydium$reuseOrder(final int[] perm, final int[] keys, final boolean stable, final Operation<Void> original) {
        // Reuse is only tried for stable sorts on the render thread; every other call runs the
        // plain sort and stores nothing.
        if (!stable || !RenderSystem.isOnRenderThread()) {
            original.call(perm, keys, stable);
            return;
        }
        // A true result means perm has already been filled, so the sort is skipped.
        if (QuadSort.reuse(PerfClock.frame, perm, keys)) return;
        original.call(perm, keys, stable);
        // Stored only after the sort has filled perm.
        QuadSort.remember(perm);
    }

    /**
     * Returns the index order for the given centroids, either a cached permutation or a freshly
     * sorted one.
     */
    @Override
    public int[] polydium$sortShared(CompactVectorArray centroids) {
        final VertexSortingExtended sorting = (VertexSortingExtended) this;
        final int n = centroids.size();
        // The key buffer may be longer than n, so n is passed along explicitly below and only a
        // length-n copy is sorted.
        final int[] keys = QuadSort.keys(n);
        for (int i = 0; i < n; i++) {
            // The bitwise NOT flips integer order, so an ascending radix sort puts the largest
            // metric first: metrics 1.0 and 4.0 map to a < b, then ~a > ~b, so the 4.0 quad comes
            // first.
            keys[i] = ~MathUtil.floatToComparableInt(sorting.applyMetric(centroids.getX(i), centroids.getY(i), centroids.getZ(i)));
        }
        final int[] hit = QuadSort.reuseShared(PerfClock.frame, keys, n);
        if (hit != null) return hit;
        final int[] perm = new int[n];
        // Starts from the identity order, as sortIndirect reorders indices by key.
        for (int i = 0; i < n; i++) perm[i] = i;
        RadixSort.sortIndirect(perm, Arrays.copyOf(keys, n), true); // sort a copy so the key buffer stays as computed
        // Stores the newly allocated permutation after the sort, and the same array is returned to
        // the caller.
        QuadSort.rememberOwned(perm);
        return perm;
    }
}
