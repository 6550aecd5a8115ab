/*
 * Clears ParticleAirCollision's section lookups for a chunk whenever the client level unloads that
 * chunk, so they are detached as the chunk leaves the level.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.melmevik.polydium.client.perf.ParticleAirCollision;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Detaches the particle collision section lookups from a chunk as it is unloaded.
 */
@Mixin(ClientLevel.class)
public abstract class MixinParticleCollisionReachChunk {

    /**
     * Runs at HEAD, before any of the vanilla unload body, with the same chunk that was passed to
     * unload.
     */
    @Inject(method = "unload", at = @At("HEAD"))
    private void polydium$invalidateSections(LevelChunk chunk, CallbackInfo ci) {
        ParticleAirCollision.detach(chunk);
    }
}
