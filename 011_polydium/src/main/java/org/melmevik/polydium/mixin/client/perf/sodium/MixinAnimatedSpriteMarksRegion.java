/*
 * Bumps SpriteMarkVersion after a RenderSection's setRenderState or clearRenderState finishes, so
 * a section whose render state changed invalidates the manager mixin's skip check.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import org.melmevik.polydium.client.perf.SpriteMarkVersion;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/RenderSection", remap = false)
public abstract class MixinAnimatedSpriteMarksRegion {
    @Inject(method = {"setRenderState", "clearRenderState"}, at = @At("TAIL"))
    private void polydium$invalidateSpriteMarks(CallbackInfoReturnable<Boolean> cir) {
        // The Boolean return value is not read; the hook only signals.
        SpriteMarkVersion.bump();
    }
}
