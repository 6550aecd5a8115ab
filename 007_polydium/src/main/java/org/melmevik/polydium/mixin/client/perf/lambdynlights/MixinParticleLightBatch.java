/*
 * Intercepts the start of the particle light behaviour's tickParticle and offers the particle to
 * ParticleLightBatch.defer. When defer returns true, the original tick is cancelled, so that
 * particle's light work is left to the batch. When it returns false, the mod's own tick runs
 * unchanged.
 */
package org.melmevik.polydium.mixin.client.perf.lambdynlights;

import net.minecraft.client.particle.Particle;

import org.melmevik.polydium.client.perf.ParticleLightBatch;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(
        targets = "dev.lambdaurora.lambdynlights.engine.source.ParticleLightSourceBehavior",
        remap = false
)
public abstract class MixinParticleLightBatch {
    @Inject(method = "tickParticle", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void polydium$batchOffThread(Particle particle, CallbackInfo ci) {
        if (ParticleLightBatch.defer(particle)) {
            ci.cancel();
        }
    }
}
