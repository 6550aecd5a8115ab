package org.melmevik.polydium.mixin.client.perf.overflow;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import org.melmevik.polydium.client.perf.SkyFarPlane;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * While the sky is being drawn, swaps the pipeline that Overflow Animations'
 * renderers are set up with for its far-plane variant.
 */
@Pseudo
@Mixin(targets = "org.melmevik.overflowanimations.renderer.impl.AbstractRenderer", remap = false)
public class MixinAbstractRenderer {

    @ModifyVariable(
        method = "setPipeline(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lorg/melmevik/overflowanimations/handler/compatibility/IrisPipeline;)Lorg/melmevik/overflowanimations/renderer/impl/AbstractRenderer;",
        at = @At("HEAD"),
        argsOnly = true,
        require = 0
    )
    private RenderPipeline polydium$farPipeline(RenderPipeline pipeline) {
        return SkyFarPlane.isDrawing() ? SkyFarPlane.far(pipeline) : pipeline;
    }

}
