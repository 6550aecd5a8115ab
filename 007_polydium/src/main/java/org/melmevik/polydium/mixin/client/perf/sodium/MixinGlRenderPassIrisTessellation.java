/*
 * Keeps SodiumGlIndirect.irisTessellation in step with the pipeline most recently set on a GL
 * render pass. It is one static flag, so it reflects whichever setPipeline call ran last.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.mojang.renderpearl.backend.opengl.GlRenderPipeline;

import net.irisshaders.iris.pipeline.programs.ExtendedShader;

import org.melmevik.polydium.client.perf.SodiumGlIndirect;
import org.melmevik.polydium.compat.Mods;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records whether the pass's current pipeline is an Iris shader that uses tessellation; read by
 * MixinGlIndirectTerrainBatch.
 */
@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlRenderPass")
public abstract class MixinGlRenderPassIrisTessellation {
    /**
     * Evaluated once when the class loads.
     */
    @Unique
    private static final boolean polydium$IRIS = Mods.loaded("iris");

    @Shadow
    protected GlRenderPipeline pipeline;

    @Inject(method = "setPipeline", at = @At("TAIL"))
    private void polydium$trackTessellation(CallbackInfo ci) {
        // The && short-circuit means the instanceof against ExtendedShader is evaluated only when
        // Iris is loaded. The Object cast allows instanceof between otherwise unrelated types.
        SodiumGlIndirect.irisTessellation = polydium$IRIS && (Object) pipeline.program() instanceof ExtendedShader shader && shader.usesTessellation();
    }
}
