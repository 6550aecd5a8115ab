/*
 * Wraps every class_2680.method_26200 call in class_2246's static initializer. When
 * PolydiumToggles.parallelBlockStateCache and BlockStateCacheBatch.collecting are both true, the
 * state is passed to BlockStateCacheBatch.defer; otherwise the call runs immediately. Only calls
 * made while the class is being initialized are affected.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_2246;
import net.minecraft.class_2680;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.BlockStateCacheBatch;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While {@link BlockStateCacheBatch} is collecting, hands each block state's
 * {@code method_26200} call to it instead of running it inline, so the caches can be
 * built together later in {@code class_2966#method_12851}.
 */
@Mixin(class_2246.class)
public abstract class MixinBlocksParallelCache {
    @WrapOperation(
            method = "<clinit>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2680;method_26200()V")
    )
    private static void polydium$deferCache(class_2680 state, Operation<Void> original) {
        boolean debugSolid = false;
        // Example: with the toggle on but collecting still false, the call runs inline and nothing
        // is deferred.
        if (PolydiumToggles.parallelBlockStateCache && BlockStateCacheBatch.collecting && !debugSolid) {
            BlockStateCacheBatch.defer(state);
        } else {
            original.call(state);
        }
    }
}
