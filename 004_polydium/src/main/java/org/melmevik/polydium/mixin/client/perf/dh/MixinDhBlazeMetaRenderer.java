/*
 * Injects at each return of Distant Horizons' BlazeDhMetaRenderer.copyToMcTexture and calls
 * DhLodDepth.lodsApplied(). @Pseudo with require = 0 lets the mixin load when Distant Horizons or
 * the method is absent, in which case the signal is never sent.
 */
package org.melmevik.polydium.mixin.client.perf.dh;

import org.melmevik.polydium.client.perf.DhLodDepth;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Distant Horizons' Blaze3D meta renderer: reports the LODs as applied once it has copied them into Minecraft's
 * texture.
 */
@Mixin(targets = "com/seibel/distanthorizons/common/render/blaze/BlazeDhMetaRenderer", remap = false)
@Pseudo
public class MixinDhBlazeMetaRenderer {

    @Inject(method = "copyToMcTexture", at = @At("RETURN"), require = 0)
    private void polydium$dhBlazeLodsApplied(CallbackInfo ci) {
        // Placed at RETURN, so DhLodDepth is told about the LODs only after the copy has finished.
        DhLodDepth.lodsApplied();
    }

}
