/*
 * Hooks ParticleEngine so particle lights queued in ParticleLightBatch are processed at the end of
 * each engine tick. Draining waits while ParticleTickOverlap reports a tick still pending, so the
 * queue is only emptied once that work has finished. Before the engine switches level,
 * drainOverflow runs first.
 */
package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import net.minecraft.client.particle.ParticleEngine;

import org.melmevik.polydium.client.perf.ParticleLightBatch;
import org.melmevik.polydium.client.perf.ParticleTickOverlap;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ParticleEngine.class)
public abstract class MixinParticleLightDrain {
    @Inject(method = "tick", at = @At("RETURN"))
    private void polydium$drainParticleLights(CallbackInfo ci) {
        // Skipped while an overlapped particle tick is still pending.
        if (!ParticleTickOverlap.pending()) {
            ParticleLightBatch.drain();
        }
    }

    // Flushes leftover particle lights before the level changes.
    @Inject(method = "setLevel", at = @At("HEAD"))
    private void polydium$dropStaleParticleLights(CallbackInfo ci) {
        ParticleLightBatch.drainOverflow();
    }
}
