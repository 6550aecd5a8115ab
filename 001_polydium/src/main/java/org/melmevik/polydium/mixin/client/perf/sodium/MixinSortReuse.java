package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;

import net.caffeinemc.mods.sodium.client.util.MathUtil;
import net.caffeinemc.mods.sodium.client.util.sorting.RadixSort;
import net.caffeinemc.mods.sodium.client.util.sorting.VertexSortingExtended;

import org.joml.Vector3f;
import org.melmevik.polydium.client.perf.PerfClock;
import org.melmevik.polydium.client.perf.QuadSort;
import org.melmevik.polydium.client.perf.SharedQuadSorter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Lets VertexSorters.AbstractSorter reuse a sort order QuadSort already holds for the
 * same keys in the current frame instead of running the radix sort again.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.util.sorting.VertexSorters$AbstractSorter", remap = false)
public abstract class MixinSortReuse implements SharedQuadSorter {
    @WrapOperation(
            method = "sort([Lorg/joml/Vector3f;)[I",
            at = @At(value = "INVOKE", target = "Lnet/caffeinemc/mods/sodium/client/util/sorting/RadixSort;sortIndirect([I[IZ)V")
    )
    private void polydium$reuseOrder(int[] perm, int[] keys, boolean stable, Operation<Void> original) {
        // Unstable sorts and calls off the render thread bypass the cache, since QuadSort state is
        // only used from the render thread with stable orders.
        if (!stable || !RenderSystem.isOnRenderThread()) {
            original.call(perm, keys, stable);
            return;
        }
        // A reuse fills perm from the cached order for the same frame and keys, skipping the radix
        // sort.
        if (QuadSort.reuse(PerfClock.frame, perm, keys)) return;
        original.call(perm, keys, stable);
        // Only freshly sorted orders are remembered, so a reused order is not stored again.
        QuadSort.remember(perm);
    }

    /**
     * Sorts the centroids by this sorter's metric, returning a shared order from
     * QuadSort when one matches the keys, otherwise a freshly sorted one.
     */
    @Override
    public int[] polydium$sortShared(Vector3f[] centroids) {
        VertexSortingExtended sorting = (VertexSortingExtended) this;
        int count = centroids.length;
        // The keys array comes from a pool and may be longer than count, so only the first count
        // entries are used.
        int[] keys = QuadSort.keys(count);
        for (int i = 0; i < count; i++) {
            // ~ reverses the comparable order of the metric
            keys[i] = ~MathUtil.floatToComparableInt(sorting.applyMetric(centroids[i]));
        }
        int[] shared = QuadSort.reuseShared(PerfClock.frame, keys, count);
        // A shared result may be handed to other callers, so it must not be modified.
        if (shared != null) return shared;
        int[] perm = new int[count];
        for (int i = 0; i < count; i++) perm[i] = i;
        // sort on a copy so the pooled keys stay untouched
        RadixSort.sortIndirect(perm, Arrays.copyOf(keys, count), true);
        // The perm array is new and unshared, which is why it is remembered as owned.
        QuadSort.rememberOwned(perm);
        return perm;
    }
}
