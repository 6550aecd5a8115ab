/*
 * Runs any particle extraction stored by MixinParticleExtractDefer at the start of
 * class_11943.method_74319, so the deferred work finishes before that method reads the same state
 * object the deferred call was given.
 */
package org.melmevik.polydium.mixin.client.perf.particle_core;

import net.minecraft.class_11943;

import org.melmevik.polydium.client.perf.ParticleTickOverlap;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_11943.class)
public abstract class MixinParticleExtractDeferSubmit {
    @Inject(method = "method_74319", at = @At("HEAD"))
    private void polydium$runDeferredParticleExtract(CallbackInfo ci) {
        ParticleTickOverlap.runDeferredExtract();
    }
}
