package org.melmevik.polydium.mixin.client.perf.particle_core;

import net.minecraft.client.Minecraft;

import org.melmevik.polydium.client.perf.ParticleTickOverlap;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies {@link ParticleTickOverlap} at the start of every frame and
 * completes pending particle work before each game tick.
 */
@Mixin(Minecraft.class)
public abstract class MixinParticleTickOverlapFrame {

    @Inject(method = "runTick", at = @At("HEAD"))
    private void polydium$finishPendingTick(CallbackInfo ci) {
        ParticleTickOverlap.frameStart();
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void polydium$finishBeforeTick(CallbackInfo ci) {
        ParticleTickOverlap.complete();
    }

}
