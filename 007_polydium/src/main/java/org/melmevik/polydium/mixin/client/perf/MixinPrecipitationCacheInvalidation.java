/*
 * Clears the level's precipitation cache after ClientChunkCache drops a chunk, replaces biomes,
 * changes the view radius or centre, or loads chunk data from a packet. The cache is reached by
 * casting the client level to PrecipitationCache.Access, so the level must implement that
 * interface.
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

/**
 * Any chunk change clears the level's whole precipitation cache rather than guessing which
 * neighbouring columns the change reaches.
 */
@Mixin(ClientChunkCache.class)
public class MixinPrecipitationCacheInvalidation {

    @Shadow
    @Final
    private ClientLevel level;

    /**
     * At RETURN, so the cache is emptied after the chunk state has changed; these methods return
     * nothing, hence the plain CallbackInfo.
     */
    @Inject(method = {"drop", "replaceBiomes", "updateViewRadius", "updateViewCenter"}, at = @At("RETURN"))
    private void polydium$clearPrecipitation(CallbackInfo ci) {
        ((PrecipitationCache.Access) level).polydium$precipitationCache().clear();
    }

    /**
     * A separate injector, because replaceWithPacketData returns a LevelChunk and so needs a
     * CallbackInfoReturnable.
     */
    @Inject(method = "replaceWithPacketData", at = @At("RETURN"))
    private void polydium$clearPrecipitationOnLoad(CallbackInfoReturnable<LevelChunk> cir) {
        ((PrecipitationCache.Access) level).polydium$precipitationCache().clear();
    }
}
