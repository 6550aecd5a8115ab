/*
 * Supplies the pass-side state for the encoder's draw-setup dedup. Each draw entry point publishes
 * this pass's dirty set through GlPassDirty.drawing, and the encoder checks it by identity. Once
 * drawMultipleIndexed returns, every binding name in field_57873 is marked dirty. The set is then
 * not empty, so the next draw setup takes the full uniform path.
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

// After drawMultipleIndexed, every key of field_57873 is added to the dirty set field_57875 in one addAll.
@Mixin(targets = "net/minecraft/class_10866")
public abstract class MixinGlRenderPassDirty {

    @Shadow
    @Final
    protected Set<String> field_57875;

    @Shadow
    @Final
    protected HashMap<String, ?> field_57873;

    @Inject(method = "drawMultipleIndexed", at = @At("RETURN"))
    private void polydium$invalidateBindings(final CallbackInfo ci) {
        this.field_57875.addAll(this.field_57873.keySet());
    }

    // See GlPassDirty: publishes the dirty set of the pass that is drawing.
    @Inject(method = {"draw", "drawIndexed", "drawMultipleIndexed"}, at = @At("HEAD"))
    private void polydium$markDrawing(final CallbackInfo ci) {
        // Set at the start of every draw entry, so drawing always names the pass whose draw is
        // starting.
        GlPassDirty.drawing = this.field_57875;
    }
}
