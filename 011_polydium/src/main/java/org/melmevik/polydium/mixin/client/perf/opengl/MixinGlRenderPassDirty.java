/*
 * At the head of each GlRenderPass draw method, stores that pass's dirtyUniforms set in the static
 * GlPassDirty.drawing. The command encoder's setup then compares this set by identity and checks
 * whether it is empty.
 */
package org.melmevik.polydium.mixin.client.perf.opengl;

import java.util.Set;

import org.melmevik.polydium.client.perf.GlPassDirty;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Publishes the drawing pass's dirty-uniform set at the start of each draw. */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlRenderPass")
public abstract class MixinGlRenderPassDirty {

    /**
     * The pass's live set is published, not a copy, so later clears are visible through it.
     */
    @Shadow @Final protected Set<String> dirtyUniforms;

    @Inject(method = {"draw", "drawIndexed", "drawMultipleIndexed", "drawIndirect", "drawIndexedIndirect"},
            at = @At("HEAD"))
    private void polydium$markDrawing(CallbackInfo ci) {
        // One static slot is shared by all passes, and each draw overwrites the value left by the
        // previous one.
        GlPassDirty.drawing = this.dirtyUniforms;
    }
}
