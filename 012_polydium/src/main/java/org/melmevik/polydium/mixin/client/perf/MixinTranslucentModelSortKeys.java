/*
 * Replaces List.sort on translucent model submits in render and renderTranslucent with a sort over
 * packed long keys, and never calls the original sort. Each key holds a sortable form of the
 * negated squared distance in its high 32 bits and the submit's list index in its low 32 bits. The
 * keys are sorted as primitives and the list is rewritten in that order. The comparator passed to
 * the call is ignored.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ModelFeatureRenderer.class)
public class MixinTranslucentModelSortKeys {
    /**
     * Reused across calls on this instance, so the key array is only reallocated when a larger
     * list arrives.
     */
    @Unique private long[] polydium$sortKeys = new long[0];

    /** Sorts farthest first, with distance keys computed once per submit instead of once per comparison. */
    @WrapOperation(
            method = {"render", "renderTranslucent"},
            at = @At(value = "INVOKE", target = "Ljava/util/List;sort(Ljava/util/Comparator;)V"))
    private void polydium$sortByCachedDistance(List<SubmitNodeStorage.TranslucentModelSubmit<?>> submits,
                                               Comparator<?> comparator,
                                               Operation<Void> original) {
        int size = submits.size();
        // Lists of 0 or 1 submits are already in order.
        if (size < 2) return;

        long[] keys = this.polydium$sortKeys;
        if (keys.length < size) {
            // Growth at least doubles: length 8 with 10 submits becomes 16, and an empty array
            // with 5 submits becomes 5.
            keys = this.polydium$sortKeys = new long[Math.max(size, keys.length * 2)];
        }

        for (int i = 0; i < size; i++) {
            // Negating makes larger distances smaller keys, so the ascending sort puts the
            // farthest submit first: squared distances 9 and 4 give -9 before -4.
            int bits = Float.floatToIntBits(-submits.get(i).position().lengthSquared());
            bits ^= (bits >> 31) & 0x7fffffff; // order-preserving signed float bits -> int
            keys[i] = (((long) bits) << 32) | i; // ties break by original index
        }
        // Only the first size entries are sorted, so values left over from earlier, larger calls
        // never mix in.
        Arrays.sort(keys, 0, size);

        // Snapshot before writing, since the writes overwrite entries that are still to be read.
        Object[] snapshot = submits.toArray();
        for (int i = 0; i < size; i++) {
            // The cast keeps the low 32 bits, which recover the submit's original index into the
            // snapshot.
            submits.set(i, (SubmitNodeStorage.TranslucentModelSubmit<?>) snapshot[(int) keys[i]]);
        }
    }
}
