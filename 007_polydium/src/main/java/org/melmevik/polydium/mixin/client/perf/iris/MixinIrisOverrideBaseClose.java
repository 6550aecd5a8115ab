/*
 * At the head of every FrontendRenderPipeline.close, notifies IrisOverrideSweep.baseClosed before
 * the pipeline's own close runs; no pipeline is passed, so the sweep learns only that a close
 * happened.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import org.melmevik.polydium.client.perf.IrisOverrideSweep;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FrontendRenderPipeline.class)
public abstract class MixinIrisOverrideBaseClose {
    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$sweepOverrides(final CallbackInfo ci) {
        IrisOverrideSweep.baseClosed();
    }
}
