/*
 * Hooks the start of LambDynamicLights' tickParticle and cancels it whenever
 * ParticleLightBatch.defer accepts the particle, so that particle's light work happens later in a
 * batch rather than inline.
 */
package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import net.minecraft.class_703;

import org.melmevik.polydium.client.perf.ParticleLightBatch;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev/lambdaurora/lambdynlights/engine/source/ParticleLightSourceBehavior", remap = false)
public abstract class MixinParticleLightBatch {
    /**
     * Static because the target is static; require = 0 skips it when the mod is absent.
     */
    @Inject(method = "tickParticle", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private static void polydium$batchOffThread(class_703 particle, CallbackInfo ci) {
        if (ParticleLightBatch.defer(particle)) ci.cancel();
    }
}
