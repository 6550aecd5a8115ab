/*
 * Moves the missing-texture warnings out of the model-loading lambda in ModelManager. The
 * Map.forEach call there is wrapped, and the original forEach, with its map and logger, is handed
 * to BackgroundCleanup.run instead of running in place.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.resources.model.ModelManager;

import org.melmevik.polydium.client.perf.BackgroundCleanup;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Move missing-texture warning logging onto a background thread. */
@Mixin(ModelManager.class)
public abstract class MixinModelWarningsBackground {
    @WrapOperation(
            method = "lambda$loadModels$1",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/util/Map;forEach(Ljava/util/function/BiConsumer;)V"
            )
    )
    private static void polydium$logMissingTexturesInBackground(
            Map<?, ?> missingTextures, BiConsumer<?, ?> logger, Operation<Void> original) {
        // The lambda captures the same map instance the loader passed in, not a copy, and the
        // original call is not made here.
        BackgroundCleanup.run(() -> original.call(missingTextures, logger));
    }
}
