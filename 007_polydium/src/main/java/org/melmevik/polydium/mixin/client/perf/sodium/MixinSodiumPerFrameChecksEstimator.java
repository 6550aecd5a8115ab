/*
 * Pairs a flag set on every addData() with a wrapper around updateModels(), which clears the flag
 * and runs the model update only when the flag was set. Until the first addData() after
 * construction, updateModels() does nothing.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sodium's build-time estimator: addData() flags new data and updateModels() only runs when data
 * was added since its last run.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.estimation.Estimator", remap = false)
public abstract class MixinSodiumPerFrameChecksEstimator {

    /**
     * Starts false; set by addData, cleared only by a run of updateModels.
     */
    @Unique
    private boolean polydium$hasNewData;

    @Inject(method = "addData", at = @At("HEAD"))
    private void polydium$markNewData(final CallbackInfo ci) {
        polydium$hasNewData = true;
    }

    @WrapMethod(method = "updateModels")
    private void polydium$skipIdleUpdate(final Operation<Void> original) {
        if (!polydium$hasNewData) return;
        // Cleared before the update runs, so data added while the update is running still counts
        // for the next call.
        polydium$hasNewData = false;
        original.call();
    }
}
