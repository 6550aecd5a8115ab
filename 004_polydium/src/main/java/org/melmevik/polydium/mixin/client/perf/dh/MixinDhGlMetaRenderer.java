/*
 * Injects at each return of Distant Horizons' GlDhMetaRenderer.copyToMcTexture and calls
 * DhLodDepth.lodsApplied(). @Pseudo with require = 0 keeps the mixin harmless when the class or
 * method is absent.
 */
package org.melmevik.polydium.mixin.client.perf.dh;

import org.melmevik.polydium.client.perf.DhLodDepth;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Distant Horizons' OpenGL meta renderer: reports the LODs as applied once it has copied them into Minecraft's
 * texture, like the Blaze3D sibling.
 */
@Mixin(targets = "com/seibel/distanthorizons/common/render/openGl/GlDhMetaRenderer", remap = false)
@Pseudo
public class MixinDhGlMetaRenderer {

    @Inject(method = "copyToMcTexture", at = @At("RETURN"), require = 0)
    private void polydium$dhGlLodsApplied(CallbackInfo ci) {
        // Both renderers send the same signal, so DhLodDepth cannot tell which backend made the
        // copy.
        DhLodDepth.lodsApplied();
    }

}
