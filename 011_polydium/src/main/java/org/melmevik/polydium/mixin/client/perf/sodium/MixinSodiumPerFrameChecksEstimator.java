/*
 * Adds a dirty flag to Sodium's Estimator. addData sets it, and updateModels runs only while the
 * flag is set, clearing it first.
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

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.compile.estimation.Estimator", remap = false)
public abstract class MixinSodiumPerFrameChecksEstimator {

    /**
     * False at first, so an updateModels call before any addData does nothing.
     */
    @Unique private boolean polydium$hasNewData;

    @Inject(method = "addData", at = @At("HEAD"))
    private void polydium$markNewData(CallbackInfo ci) {
        polydium$hasNewData = true;
    }

    // Only refit the models when data has been added since the last update.
    @WrapMethod(method = "updateModels")
    private void polydium$skipIdleUpdate(Operation<Void> original) {
        if (!polydium$hasNewData) return;
        // The flag is cleared before the original runs, so data added during that call stays
        // flagged for the next update.
        polydium$hasNewData = false;
        original.call();
    }
}
