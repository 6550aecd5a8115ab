/*
 * Runs at the head of the client level's method_18110 and passes the chunk to
 * ParticleAirCollision.detach. Because it runs first, detach sees the chunk before any of the
 * level's own handling of it.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_2818;
import net.minecraft.class_638;

import org.melmevik.polydium.client.perf.ParticleAirCollision;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Detaches the chunk's sections from ParticleAirCollision when the level lets go of the chunk
@Mixin(class_638.class)
public abstract class MixinParticleCollisionReachChunk {
    @Inject(method = "method_18110", at = @At("HEAD"))
    private void polydium$invalidateSections(class_2818 chunk, CallbackInfo ci) {
        ParticleAirCollision.detach(chunk);
    }
}
