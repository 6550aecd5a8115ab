/*
 * Passes each Iris rendering pipeline to IrisOverrideSweep.destroying at the head of destroy,
 * before destroy's own body runs. Together with the FrontendRenderPipeline close hook, the sweep
 * is told both when Iris pipelines are destroyed and when base pipelines close.
 */
package org.melmevik.polydium.mixin.client.perf.iris;

import org.melmevik.polydium.client.perf.IrisOverrideSweep;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reports pipelines being destroyed to {@link IrisOverrideSweep}.
 * {@code require = 0, expect = 0}: applies only when Iris's
 * {@code IrisRenderingPipeline} is present.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public class MixinIrisRenderingPipeline {
    @Inject(method = "destroy", at = @At("HEAD"), require = 0, expect = 0)
    private void polydium$trackDestroyed(final CallbackInfo ci) {
        // At runtime this is the Iris pipeline instance itself, so the sweep receives the object
        // being destroyed.
        IrisOverrideSweep.destroying(this);
    }
}
