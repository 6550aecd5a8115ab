/*
 * Intercepts the class_761.method_23794 call made inside class_824.method_23079 and routes it
 * through BlockEntityLight. It fetches the block entity's current generation and returns the value
 * cached for that generation if there is one. Otherwise it runs the original call and stores the
 * result. require = 0 lets loading continue when the call site is not found.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1920;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_824;

import org.melmevik.polydium.client.perf.BlockEntityLight;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Memoizes {@code class_761#method_23794} per block entity inside
 * {@code class_824#method_23079}, keyed by {@link BlockEntityLight}'s generation.
 */
@Mixin(class_824.class)
public class MixinBlockEntityLightCache {
    @WrapOperation(
            method = "method_23079",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_761;method_23794(Lnet/minecraft/class_1920;Lnet/minecraft/class_2338;)I"),
            require = 0
    )
    private static int polydium$cachedLight(
            class_1920 level,
            class_2338 pos,
            Operation<Integer> original,
            @Local(argsOnly = true) class_2586 blockEntity
    ) {
        // Holds the generation from BlockEntityLight, used as the key for both the lookup and the
        // store.
        int light = BlockEntityLight.generation(blockEntity);
        int cached = BlockEntityLight.cached(blockEntity, light);
        // A return of -1 from BlockEntityLight.cached signals a miss.
        if (cached != -1) return cached;
        cached = original.call(level, pos);
        // The result is stored under the generation read before the original call, so it matches
        // the key used for the lookup.
        BlockEntityLight.store(blockEntity, light, cached);
        return cached;
    }
}
