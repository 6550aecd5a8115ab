/*
 * Links the render pass to the encoder's Ubo skip. At the start of each draw, the pass publishes
 * its dirtyUniforms set in GlPassDirty.drawing, and the encoder matches that set by identity.
 * After drawMultipleIndexed returns, every uniform name is put back into the dirty set, so the
 * next setup of this pass finds a non-empty set and uploads everything again.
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

/**
 * Publishes the drawing pass's dirty uniform set for the encoder, and marks every uniform dirty
 * again after a multi-draw.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlRenderPass")
public abstract class MixinGlRenderPassDirty {
    @Shadow
    @Final
    protected Set<String> dirtyUniforms;

    @Shadow
    @Final
    protected HashMap<String, ?> uniforms;

    @Inject(method = "drawMultipleIndexed", at = @At("RETURN"))
    private void polydium$invalidateBindings(CallbackInfo ci) {
        // Refills the set with every key in uniforms; names already in it stay once, since the
        // field is a Set.
        this.dirtyUniforms.addAll(this.uniforms.keySet());
    }

    @Inject(method = { "draw", "drawIndexed", "drawMultipleIndexed" }, at = @At("HEAD"))
    private void polydium$markDrawing(CallbackInfo ci) {
        // Set at HEAD so it is already published when the encoder's trySetup runs for this draw.
        GlPassDirty.drawing = this.dirtyUniforms;
    }
}
