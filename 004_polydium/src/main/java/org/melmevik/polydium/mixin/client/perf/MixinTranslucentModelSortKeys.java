/*
 * Replaces the comparator sort of translucent model submits in class_11683 with a sort on packed
 * long keys. Each key holds an order-preserving int for the negated squared distance in its high
 * word and the submit's index in its low word. Sorting those keys and reading back the indices
 * permutes the list in place. The key array lives on the instance and is reused across calls.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_11661;
import net.minecraft.class_11683;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Sorts translucent model submits farthest first by a key computed once per submit from the squared distance,
 * instead of running the comparator, which recomputes the distance on every comparison.
 */
@Mixin(class_11683.class)
public class MixinTranslucentModelSortKeys {

    /**
     * The array only grows and is reused between calls, so a sort of a given size allocates
     * nothing once a large enough array exists.
     */
    @Unique
    private long[] polydium$sortKeys = new long[0];

    @WrapOperation(method = {
        "method_73001",
        "renderTranslucent"
    }, at = @At(value = "INVOKE", target = "Ljava/util/List;sort(Ljava/util/Comparator;)V"))
    private void polydium$sortByCachedDistance(List<class_11661.class_11744<?>> submits, Comparator<?> comparator, Operation<Void> original) {
        int size = submits.size();
        // A list of 0 or 1 items is already in order; the comparator is never run in either case.
        if (size < 2) return;
        long[] keys = this.polydium$sortKeys;
        // The array grows to at least twice its old length, so a run of growing lists does not
        // allocate on every call.
        if (keys.length < size) keys = this.polydium$sortKeys = new long[Math.max(size, keys.length * 2)];
        for (int i = 0; i < size; i++) {
            // Negating the distance makes the farthest submit the smallest key, so an ascending
            // sort puts it first. For example, distances 16 and 1 give keys from -16 and -1, and
            // -16 sorts first.
            int bits = Float.floatToIntBits(-submits.get(i).comp_4618().lengthSquared());
            bits ^= (bits >> 31) & 0x7fffffff; // maps the float bits to a signed int that orders like the float
            keys[i] = ((long) bits << 32) | i; // low word = original index, deterministic ties
        }
        // The high word compares first, so ties in distance fall back to the original index and
        // keep their input order.
        Arrays.sort(keys, 0, size);
        // The snapshot is needed because set overwrites slots that later steps still read by their
        // original index.
        Object[] snapshot = submits.toArray();
        for (int i = 0; i < size; i++) submits.set(i, (class_11661.class_11744<?>) snapshot[(int) keys[i]]);
    }

}
