/*
 * During a MultiDrawBatch prepare, the batch is queued with SodiumGlIndirect when three things
 * hold: it carries the indirect command state, the terrain toggle is on, and canPrepare() allows
 * it. The chunk renderer's prepare step then flushes all queued batches together.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import net.caffeinemc.mods.sodium.client.gpu.device.context.DrawContext;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.SodiumGlIndirect;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gpu.device.batch.MultiDrawBatch", remap = false)
public abstract class MixinGlIndirectTerrainQueue {

    @Inject(method = "prepare", at = @At("HEAD"))
    private void polydium$queuePrepare(DrawContext context, CallbackInfo ci) {
        // Only batches that implement SodiumGlIndirect.Batch can be queued; other batch types pass
        // through untouched.
        if ((Object) this instanceof SodiumGlIndirect.Batch batch
            && PolydiumToggles.glIndirectTerrain
            && SodiumGlIndirect.canPrepare()
        ) {
            SodiumGlIndirect.queue(batch);
        }
    }
}
