package org.melmevik.polydium.mixin.client.perf.particle_core;

import net.minecraft.client.renderer.state.level.ParticlesRenderState;

import org.melmevik.polydium.client.perf.ParticleTickOverlap;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Runs any particle extraction deferred by {@link ParticleTickOverlap}
 * before the particle render state is submitted.
 */
@Mixin(ParticlesRenderState.class)
public abstract class MixinParticleExtractDeferSubmit {

    @Inject(method = "submit", at = @At("HEAD"))
    private void polydium$runDeferredParticleExtract(CallbackInfo ci) {
        ParticleTickOverlap.runDeferredExtract();
    }

}
