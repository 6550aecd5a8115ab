/*
 * Marks frame boundaries for ParticleTickOverlap on class_310: method_1523 calls frameStart at its
 * head, and method_1574 first completes any pending particle tick, so an earlier tick is always
 * finished before that method runs.
 */
package org.melmevik.polydium.mixin.client.perf.particle_core;

import net.minecraft.class_310;

import org.melmevik.polydium.client.perf.ParticleTickOverlap;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MixinParticleTickOverlapFrame {
    @Inject(method = "method_1523", at = @At("HEAD"))
    private void polydium$finishPendingTick(CallbackInfo ci) {
        ParticleTickOverlap.frameStart();
    }

    @Inject(method = "method_1574", at = @At("HEAD"))
    private void polydium$finishBeforeTick(CallbackInfo ci) { ParticleTickOverlap.complete(); }
}
