/*
 * Keeps the dirty-uniform bookkeeping of a GL render pass visible to the encoder. At the head of
 * every draw method, the pass publishes its dirty set in GlPassDirty.drawing. After
 * drawMultipleIndexed it marks all uniforms dirty.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import java.util.HashMap;
import java.util.Set;

import org.melmevik.polydium.client.perf.GlPassDirty;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlRenderPass")
public abstract class MixinGlRenderPassDirty {
    @Shadow @Final protected Set<String> dirtyUniforms;
    @Shadow @Final protected HashMap<String, ?> uniforms;

    // After a multi-draw, conservatively mark every uniform dirty again.
    @Inject(
        method = "drawMultipleIndexed",
        at = @At(value = "RETURN")
    )
    private void polydium$invalidateBindings(CallbackInfo ci) {
        // Adding every uniform name makes the set non-empty. The encoder's dedup test then fails,
        // and the next setup rebinds everything.
        this.dirtyUniforms.addAll(this.uniforms.keySet());
    }

    @Inject(
        method = {
            "draw", "drawIndexed", "drawMultipleIndexed", "drawIndirect", "drawIndexedIndirect",
            "multiDraw*", "multiDrawIndexed*",
        },
        at = @At(value = "HEAD")
    )
    private void polydium$markDrawing(CallbackInfo ci) {
        // Publish the drawing pass's dirty set.
        GlPassDirty.drawing = this.dirtyUniforms;
    }
}
