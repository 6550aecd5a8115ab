/*
 * Wraps QuadParticleFeatureRenderer.getOitPipeline. A particle layer whose oitPipelineSet is null
 * gets the pipeline of RenderPipelines.OIT_PARTICLE for the requested stage instead of reaching
 * the vanilla body.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.QuadParticleFeatureRenderer;
import net.minecraft.client.renderer.oit.OitStage;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Layers without an OIT pipeline set fall back to the OIT particle pipeline.
 */
@Mixin(QuadParticleFeatureRenderer.class)
public class MixinParticleOitFallback {

    @WrapMethod(method = "getOitPipeline")
    private static RenderPipeline polydium$fallbackOitPipeline(OitStage stage, SingleQuadParticle.Layer layer, Operation<RenderPipeline> original) {
        // Only a null set triggers the fallback; any layer with its own set still goes through the
        // original method.
        if (layer.oitPipelineSet() == null) {
            return RenderPipelines.OIT_PARTICLE.getPipeline(stage);
        }
        return original.call(stage, layer);
    }
}
