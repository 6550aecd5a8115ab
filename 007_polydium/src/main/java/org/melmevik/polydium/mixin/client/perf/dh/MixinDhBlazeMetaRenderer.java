/*
 * Signals DhLodDepth that LODs have been applied each time Distant Horizons' Blaze meta renderer
 * finishes copying into the Minecraft texture.
 */
package org.melmevik.polydium.mixin.client.perf.dh;

import org.melmevik.polydium.client.perf.DhLodDepth;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.render.blaze.BlazeDhMetaRenderer", remap = false)
public class MixinDhBlazeMetaRenderer {

    /**
     * The RETURN point means the signal fires only after the copy completes. require = 0 turns
     * this into a no-op when the method is absent.
     */
    @Inject(method = "copyToMcTexture", at = @At("RETURN"), require = 0)
    private void polydium$dhBlazeLodsApplied(CallbackInfo ci) {
        DhLodDepth.lodsApplied();
    }
}
