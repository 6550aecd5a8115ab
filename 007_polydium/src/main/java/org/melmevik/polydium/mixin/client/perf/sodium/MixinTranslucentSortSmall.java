/*
 * Routes stable small sorts in the radix sorter's smallSort to QuadSort.sortSmall, which is given
 * the permutation and key arrays.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.melmevik.polydium.client.perf.QuadSort;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.util.sorting.RadixSort", remap = false)
public abstract class MixinTranslucentSortSmall {
    @WrapMethod(method = "smallSort([I[IZ)V")
    private static void polydium$packedSmallSort(int[] perm, int[] keys, boolean stable, Operation<Void> original) {
        // Only stable requests with at least two entries take the replacement path. Unstable
        // sorts, and arrays of length 0 or 1, run the original code.
        if (stable && perm.length > 1) {
            QuadSort.sortSmall(perm, keys);
        } else {
            original.call(perm, keys, stable);
        }
    }
}
