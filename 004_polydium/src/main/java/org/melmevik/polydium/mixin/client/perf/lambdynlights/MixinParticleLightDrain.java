/*
 * Ties ParticleLightBatch to two class_702 methods: deferred particle lights are drained when
 * method_3057 returns, and overflow is dropped when method_3045 starts.
 */
package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import net.minecraft.class_702;

import org.melmevik.polydium.client.perf.ParticleLightBatch;
import org.melmevik.polydium.client.perf.ParticleTickOverlap;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_702.class)
public abstract class MixinParticleLightDrain {
    @Inject(method = "method_3057", at = @At("RETURN"))
    private void polydium$drainParticleLights(CallbackInfo ci) {
        // While ParticleTickOverlap has a tick pending, draining waits, because
        // polydium$finishTick in MixinParticleTickOverlap drains once that tick completes.
        if (!ParticleTickOverlap.pending()) ParticleLightBatch.drain();
    }

    @Inject(method = "method_3045", at = @At("HEAD"))
    private void polydium$dropStaleParticleLights(CallbackInfo ci) {
        ParticleLightBatch.drainOverflow();
    }
}
