/*
 * Cancels BackgroundSamplerManager.initialise at its head, so its body never runs and Spark starts
 * no background sampler. The target is Pseudo and the injector has require = 0, so a missing class
 * or method is skipped instead of failing.
 */
package org.melmevik.polydium.mixin.client.perf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Stops Spark from profiling in the background automatically by cancelling
 * {@code BackgroundSamplerManager.initialise}. Without Spark installed, nothing is applied.
 */
@Pseudo
@Mixin(targets = "me.lucko.spark.common.sampler.BackgroundSamplerManager", remap = false)
public abstract class MixinSparkBackgroundProfiler {

    @Inject(method = "initialise", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void polydium$skip(CallbackInfo ci) {
        ci.cancel();
    }
}
