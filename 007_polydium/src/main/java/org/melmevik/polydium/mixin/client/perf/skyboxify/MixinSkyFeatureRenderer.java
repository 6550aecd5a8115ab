/*
 * Lets the sky renderer draw its far sky with a far-plane variant of each pipeline. When
 * createSubmit compiles a pipeline, the compiled result is mapped back to the RenderPipeline it
 * came from. Later, when endFrame binds a compiled pipeline while SkyFarPlane reports drawing,
 * that source is looked up, and its SkyFarPlane.far form is compiled and bound instead. The map is
 * the only state the two hooks share, so a pipeline must pass through createSubmit before endFrame
 * can swap it.
 */
package org.melmevik.polydium.mixin.client.perf.skyboxify;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.IdentityHashMap;
import java.util.Map;

import org.melmevik.polydium.client.perf.SkyFarPlane;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Remembers the source pipeline of each compiled sky pipeline and swaps in its
 * far-plane variant while the far sky is being drawn.
 */
@Pseudo
@Mixin(targets = "btw.lowercase.skyboxify.skybox.renderer.SkyFeatureRenderer", remap = false)
public class MixinSkyFeatureRenderer {

    /**
     * Keyed by identity, so two compiled pipelines that compare equal stay separate entries; a
     * pipeline never seen by createSubmit has no entry.
     */
    @Unique
    private final Map<CompiledRenderPipeline, RenderPipeline> polydium$sources = new IdentityHashMap<>();

    @WrapOperation(
        method = "createSubmit",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderSystem;getCompiledPipeline("
                + "Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;)"
                + "Lcom/mojang/renderpearl/api/pipeline/CompiledRenderPipeline;"
        ),
        require = 0
    )
    private CompiledRenderPipeline polydium$rememberSource(
        RenderPipeline pipeline,
        Operation<CompiledRenderPipeline> original
    ) {
        CompiledRenderPipeline compiled = original.call(pipeline);
        // Recorded after the original call so the key is the exact object the renderer later hands
        // to setPipeline.
        polydium$sources.put(compiled, pipeline);

        return compiled;
    }

    @WrapOperation(
        method = "endFrame",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/renderpearl/api/commands/RenderPass;setPipeline("
                + "Lcom/mojang/renderpearl/api/pipeline/CompiledRenderPipeline;)V"
        ),
        require = 0
    )
    private void polydium$farPipeline(
        RenderPass pass,
        CompiledRenderPipeline pipeline,
        Operation<Void> original
    ) {
        // A null source leaves the bound pipeline unchanged; this happens when the far sky is not
        // drawing or the pipeline was never mapped.
        RenderPipeline source = SkyFarPlane.isDrawing() ? polydium$sources.get(pipeline) : null;
        original.call(
            pass,
            source == null ? pipeline : RenderSystem.getCompiledPipeline(SkyFarPlane.far(source))
        );
    }
}
