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

/**
 * Publishes the render pass's dirty-uniform set through {@link GlPassDirty} for the draw setup
 * dedup.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlRenderPass")
public abstract class MixinGlRenderPassDirty {
    @Shadow @Final protected Set<String> dirtyUniforms;
    @Shadow @Final protected HashMap<String, ?> uniforms;

    @Inject(method = "drawMultipleIndexed", at = @At("RETURN"))
    private void polydium$invalidateBindings(final CallbackInfo ci) {
        // After a multi draw every uniform counts as dirty again.
        this.dirtyUniforms.addAll(this.uniforms.keySet());
    }

    /**
     * Marks this pass's dirty set as the one currently drawing.
     */
    @Inject(method = { "draw", "drawIndexed", "drawMultipleIndexed", "drawIndirect", "drawIndexedIndirect", "multiDraw*", "multiDrawIndexed*" }, at = @At("HEAD"))
    private void polydium$markDrawing(final CallbackInfo ci) {
        GlPassDirty.drawing = this.dirtyUniforms;
    }
}
