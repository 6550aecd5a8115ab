/*
 * Brackets Sodium's chunk renderer prepare step. SodiumGlIndirect.beginPrepare runs at its start
 * in every case. At its end, flushPrepared runs only if the indirect terrain toggle is on and
 * canPrepare() allows it, covering the batches queued by the MultiDrawBatch prepare hook during
 * the step.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.SodiumGlIndirect;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer", remap = false)
public abstract class MixinGlIndirectTerrainPrepare {

    @Inject(method = "prepare", at = @At("HEAD"))
    private void polydium$beginIndirectPrepare(CallbackInfo ci) {
        SodiumGlIndirect.beginPrepare();
    }

    @Inject(method = "prepare", at = @At("TAIL"))
    private void polydium$flushIndirectCommands(CallbackInfo ci) {
        if (PolydiumToggles.glIndirectTerrain
            && SodiumGlIndirect.canPrepare()
        ) {
            SodiumGlIndirect.flushPrepared();
        }
    }
}
