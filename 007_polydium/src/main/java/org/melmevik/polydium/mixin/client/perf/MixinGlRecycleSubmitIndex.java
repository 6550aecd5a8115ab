/*
 * Copies GlCommandEncoder's currentSubmitIndex into the static RecyclePolling.glSubmitIndex after
 * every submit, so the latest index can be read without a reference to the encoder.
 */
package org.melmevik.polydium.mixin.client.perf;

import org.melmevik.polydium.client.perf.RecyclePolling;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mirrors the encoder's current submit index to {@link RecyclePolling} at the end of each
 * {@code submit}. Submission itself is unchanged.
 */
@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlCommandEncoder")
public class MixinGlRecycleSubmitIndex {

    @Shadow
    private long currentSubmitIndex;

    @Inject(method = "submit", at = @At("TAIL"))
    private void polydium$recordSubmitIndex(CallbackInfo ci) {
        // Runs at TAIL, so the value is the index as submit left it; a submit that throws skips
        // this update.
        RecyclePolling.glSubmitIndex = this.currentSubmitIndex;
    }
}
