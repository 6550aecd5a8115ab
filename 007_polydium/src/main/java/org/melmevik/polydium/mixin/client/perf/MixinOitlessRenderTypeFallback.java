/*
 * Moves submissions that would land in the OIT-translucent phase into the solid phase when their
 * render type's setup has no OIT pipeline. Each submit method's read of its translucent or outline
 * phase field is intercepted, and the value read is kept unless it is the same object as the
 * shadowed oitTranslucent phase and the render type fails the pipeline check. Items are handled
 * differently: the render type is resolved for each translucent quad from the foil type, and a
 * single quad that lacks a pipeline moves the whole item.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.feature.phase.FeatureRenderPhase;
import net.minecraft.client.renderer.feature.phase.SimpleFeatureRenderPhase;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes custom-geometry, model, block-model, item, and shape-outline submissions from the
 * OIT-translucent phase into the solid phase when the {@link RenderType}'s setup has no OIT
 * pipeline set.
 */
@Mixin(SubmitNodeCollection.class)
public class MixinOitlessRenderTypeFallback {

    /**
     * Shadow of the target's solid phase, which is where every fallback here sends the submission.
     */
    @Shadow
    @Final
    public SimpleFeatureRenderPhase solid;

    /**
     * Shadow of the OIT-translucent phase. Fallbacks compare against it by reference, so a field
     * holding any other phase object passes through unchanged.
     */
    @Shadow
    @Final
    public SimpleFeatureRenderPhase oitTranslucent;

    /**
     * Intercepts the read of translucentCustomGeometry in submitCustomGeometry and checks it
     * against the render type argument of that same call.
     */
    @ModifyExpressionValue(method = "submitCustomGeometry", at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/SubmitNodeCollection;translucentCustomGeometry:Lnet/minecraft/client/renderer/feature/phase/SimpleFeatureRenderPhase;"))
    private SimpleFeatureRenderPhase polydium$customGeometryWithoutOit(
        SimpleFeatureRenderPhase phase, @Local(argsOnly = true) RenderType renderType
    ) {
        // The cast widens the simple phase type to the generic one that the shared check accepts.
        // solid needs no cast because it already matches the field's type.
        return polydium$needsFallback((FeatureRenderPhase<?>) phase, renderType) ? this.solid : phase;
    }

    /**
     * Models get the same rerouting. The cast on solid is needed because the intercepted field is
     * typed as the generic FeatureRenderPhase.
     */
    @ModifyExpressionValue(method = "submitModel", at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/SubmitNodeCollection;translucentModels:Lnet/minecraft/client/renderer/feature/phase/FeatureRenderPhase;"))
    private FeatureRenderPhase<?> polydium$modelWithoutOit(
        FeatureRenderPhase<?> phase, @Local(argsOnly = true) RenderType renderType
    ) {
        return polydium$needsFallback(phase, renderType) ? (FeatureRenderPhase<?>) this.solid : phase;
    }

    /**
     * Block models read translucentBlocksAndItems, the same field items read, but here the check
     * uses the call's own render type rather than per-quad types.
     */
    @ModifyExpressionValue(method = "submitBlockModel", at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/SubmitNodeCollection;translucentBlocksAndItems:Lnet/minecraft/client/renderer/feature/phase/FeatureRenderPhase;"))
    private FeatureRenderPhase<?> polydium$blockModelWithoutOit(
        FeatureRenderPhase<?> phase, @Local(argsOnly = true) RenderType renderType
    ) {
        return polydium$needsFallback(phase, renderType) ? (FeatureRenderPhase<?>) this.solid : phase;
    }

    /**
     * Both the shapeOutlines read and the afterTerrain read in submitShapeOutline are intercepted,
     * so whichever phase the outline uses is checked the same way.
     */
    @ModifyExpressionValue(method = "submitShapeOutline", at = {
        @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/SubmitNodeCollection;shapeOutlines:Lnet/minecraft/client/renderer/feature/phase/SimpleFeatureRenderPhase;"),
        @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/SubmitNodeCollection;afterTerrain:Lnet/minecraft/client/renderer/feature/phase/SimpleFeatureRenderPhase;")
    })
    private SimpleFeatureRenderPhase polydium$shapeOutlineWithoutOit(
        SimpleFeatureRenderPhase phase, @Local(argsOnly = true) RenderType renderType
    ) {
        return polydium$needsFallback((FeatureRenderPhase<?>) phase, renderType) ? this.solid : phase;
    }

    // falls back to solid as soon as any translucent quad's render type lacks an OIT pipeline
    @ModifyExpressionValue(method = "submitItem", at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/SubmitNodeCollection;translucentBlocksAndItems:Lnet/minecraft/client/renderer/feature/phase/FeatureRenderPhase;"))
    private FeatureRenderPhase<?> polydium$itemWithoutOit(
        FeatureRenderPhase<?> phase,
        @Local(argsOnly = true) ItemQuads quads,
        @Local(argsOnly = true) ItemStackRenderState.FoilType foilType
    ) {
        // Any phase other than oitTranslucent is returned before the quads are walked, so the loop
        // only runs when a fallback is possible.
        if (phase != this.oitTranslucent) return phase;

        // With no translucent quads the loop does nothing and the OIT phase is kept.
        for (var quad : quads.translucent()) {
            var info = quad.materialInfo();
            // The foil type chooses which of the quad's three material render types is checked.
            // For example, a STANDARD item checks the glint type, not the plain item type.
            var renderType = switch (foilType) {
                case NONE -> info.itemRenderType();
                case STANDARD -> info.itemGlintRenderType();
                case SPECIAL -> info.itemGlintSpecialRenderType();
            };
            // Returning on the first lacking quad skips the remaining quads.
            if (polydium$lacksOitPipeline(renderType)) return this.solid;
        }
        return phase;
    }

    /**
     * Both conditions must hold: the phase must be the OIT-translucent object itself, and the
     * render type must lack an OIT pipeline.
     */
    @Unique
    private boolean polydium$needsFallback(FeatureRenderPhase<?> phase, RenderType renderType) {
        return phase == this.oitTranslucent && polydium$lacksOitPipeline(renderType);
    }

    /**
     * The casts require RenderType to implement RenderTypeSetupAccessor and its setup state to
     * implement RenderSetupOitAccessor. A null OIT pipeline field counts as lacking.
     */
    @Unique
    private static boolean polydium$lacksOitPipeline(RenderType renderType) {
        return ((RenderSetupOitAccessor) ((RenderTypeSetupAccessor) renderType).polydium$state()).polydium$oitPipelineSet() == null;
    }
}
