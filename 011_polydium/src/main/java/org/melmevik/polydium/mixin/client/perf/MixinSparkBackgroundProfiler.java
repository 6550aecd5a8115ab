/*
 * Cancels initialise of spark's BackgroundSamplerManager at its head. With require = 0, a missing
 * target method is not an error.
 */
package org.melmevik.polydium.mixin.client.perf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels initialise of spark's background sampler manager, so the
 * background profiler never starts.
 */
@Pseudo
@Mixin(targets = "me.lucko.spark.common.sampler.BackgroundSamplerManager", remap = false)
public abstract class MixinSparkBackgroundProfiler {
    @Inject(method = "initialise", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void polydium$skip(final CallbackInfo ci) {
        // Cancelling at HEAD means none of the body of initialise runs.
        ci.cancel();
    }
}
