/*
 * Sends client level events to the block entity light cache. A new level clears it. Marking
 * sections dirty invalidates around one section or across a whole range, always before the
 * original method runs.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.client.multiplayer.ClientLevel;

import org.melmevik.polydium.client.perf.BlockEntityLight;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Clears or invalidates cached block entity light when the level or its sections change.
@Mixin(ClientLevel.class)
public class MixinBlockEntityLightCacheLevel {
    @Inject(method = "<init>", at = @At("RETURN"))
    private void polydium$newLevel(final CallbackInfo ci) {
        // Runs after the constructor finishes, so the new level starts with no cached light.
        BlockEntityLight.clear();
    }

    @Inject(method = "setSectionDirtyWithNeighbors", at = @At("HEAD"))
    private void polydium$lightDataReceived(final int sectionX, final int sectionY, final int sectionZ, final CallbackInfo ci) {
        // The same section coordinates are passed through unchanged.
        BlockEntityLight.invalidateAround(sectionX, sectionY, sectionZ);
    }

    @Inject(method = "setSectionRangeDirty", at = @At("HEAD"))
    private void polydium$chunkLightEnabled(final int fromX, final int fromY, final int fromZ, final int toX, final int toY, final int toZ, final CallbackInfo ci) {
        // Passes the six range bounds through in the same order.
        BlockEntityLight.invalidate(fromX, fromY, fromZ, toX, toY, toZ);
    }
}
