/*
 * Passes chunk-cache events to the block entity light cache. Light updates invalidate around the
 * affected section, and dropping a chunk discards that chunk's entries. Both hooks run at HEAD,
 * before the original method's own work.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;

import org.melmevik.polydium.client.perf.BlockEntityLight;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Invalidates cached block entity light on light updates and chunk drops.
@Mixin(ClientChunkCache.class)
public class MixinBlockEntityLightCacheChunks {
    @Inject(method = "onLightUpdate", at = @At("HEAD"))
    private void polydium$lightChanged(final LightLayer layer, final SectionPos pos, final CallbackInfo ci) {
        // Section coordinates are passed through, not block coordinates.
        BlockEntityLight.invalidateAround(pos.getX(), pos.getY(), pos.getZ());
    }

    @Inject(method = "drop", at = @At("HEAD"))
    private void polydium$forgetChunk(final ChunkPos pos, final CallbackInfo ci) {
        // Shifting the chunk's minimum block coordinate by 4 gives its chunk coordinate. For
        // example, a min block X of -32 gives -2.
        final int cx = pos.getMinBlockX() >> 4;
        final int cz = pos.getMinBlockZ() >> 4;
        BlockEntityLight.forgetChunk(cx, cz);
    }
}
