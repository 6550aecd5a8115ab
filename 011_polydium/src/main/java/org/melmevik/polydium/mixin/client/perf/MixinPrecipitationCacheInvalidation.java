/*
 * Empties the precipitation cache of this chunk cache's level whenever the client drops or
 * replaces chunks or biomes, or moves or resizes its view, so entries computed before such a
 * change are not reused after it. Both injectors run at method return, after the change has been
 * applied.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.melmevik.polydium.client.perf.PrecipitationCache;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientChunkCache.class)
public class MixinPrecipitationCacheInvalidation {
    /**
     * Owning level; the casts below require that it implements PrecipitationCache.Access,
     * otherwise they throw ClassCastException.
     */
    @Shadow @Final private ClientLevel level;

    @Inject(method = {"drop", "replaceBiomes", "updateViewRadius", "updateViewCenter"}, at = @At("RETURN"))
    private void polydium$clearPrecipitation(CallbackInfo ci) {
        ((PrecipitationCache.Access) level).polydium$precipitationCache().clear();
    }

    /**
     * Separate injector because this target returns a LevelChunk, which needs a
     * CallbackInfoReturnable rather than the CallbackInfo used by the methods above.
     */
    @Inject(method = "replaceWithPacketData", at = @At("RETURN"))
    private void polydium$clearPrecipitationOnLoad(CallbackInfoReturnable<LevelChunk> cir) {
        ((PrecipitationCache.Access) level).polydium$precipitationCache().clear();
    }
}
