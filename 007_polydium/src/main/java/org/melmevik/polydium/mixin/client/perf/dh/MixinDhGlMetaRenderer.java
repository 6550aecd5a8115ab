/*
 * Signals DhLodDepth that LODs have been applied after Distant Horizons' OpenGL meta renderer
 * copies into the Minecraft texture.
 */
package org.melmevik.polydium.mixin.client.perf.dh;

import org.melmevik.polydium.client.perf.DhLodDepth;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.render.openGl.GlDhMetaRenderer", remap = false)
public class MixinDhGlMetaRenderer {

    /**
     * This mirrors the Blaze hook, so both render backends drive the same DhLodDepth call.
     */
    @Inject(method = "copyToMcTexture", at = @At("RETURN"), require = 0)
    private void polydium$dhGlLodsApplied(CallbackInfo ci) {
        DhLodDepth.lodsApplied();
    }
}
