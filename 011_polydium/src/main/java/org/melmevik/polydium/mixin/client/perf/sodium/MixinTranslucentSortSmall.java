package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.melmevik.polydium.client.perf.QuadSort;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Routes the stable indirect small sort to the packed implementation in
 * QuadSort; other calls go to the original.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.util.sorting.RadixSort", remap = false)
public abstract class MixinTranslucentSortSmall {
    @WrapMethod(method = "smallSort([I[IZ)V")
    private static void polydium$packedSmallSort(int[] indices, int[] keys, boolean stable, Operation<Void> original) {
        if (stable && indices.length > 1) {
            QuadSort.sortSmall(indices, keys);
        } else {
            original.call(indices, keys, stable);
        }
    }
}
