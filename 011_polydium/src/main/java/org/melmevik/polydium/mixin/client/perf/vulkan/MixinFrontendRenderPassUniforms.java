/*
 * Cuts work in Vulkan render passes, and in the GL pass when no Iris shader pack is in use. Each
 * pass gets a lazy id from a global counter, and each pipeline records the id of the pass that
 * last bound it. This lets a pass skip re-binding the same pipeline and run attachment checks once
 * per pipeline per pass. Uniform uploads go through the pipeline's flattened name and slot arrays,
 * and a put that replaces an equal value skips the backend call. Untracked backends run the
 * original code unchanged.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.frontend.FrontendRenderPass;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;
import com.mojang.renderpearl.util.TextureViewAndSampler;

import java.util.HashMap;
import java.util.function.BiConsumer;

import org.melmevik.polydium.client.perf.IrisShaders;
import org.melmevik.polydium.client.perf.PipelineUniforms;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips redundant pipeline rebinds and unchanged uniform uploads on tracked backends.
 */
@Mixin(FrontendRenderPass.class)
public abstract class MixinFrontendRenderPassUniforms {
    /**
     * Shared counter for pass ids; ids start at 1, so 0 can mean unassigned, both here and in a
     * pipeline's default validated pass.
     */
    @Unique private static long polydium$passes;

    @Shadow @Final private RenderPassBackend backend;
    @Shadow private FrontendRenderPipeline boundPipeline;
    @Shadow @Final protected HashMap<String, Object> uniforms;
    @Shadow private boolean constantsPushed;

    @Unique private boolean polydium$tracksBackend() {
        byte kind = polydium$backendKind;
        // Decided once per pass and cached. Because && binds tighter than ||, a Vulkan pass is
        // tracked even with a shader pack, while the GL pass is tracked only without one.
        if (kind == 0) polydium$backendKind = (byte) ((kind = backend instanceof VulkanRenderPass ||
            "com.mojang.renderpearl.backend.opengl.GlRenderPass".equals(backend.getClass().getName()) &&
            !IrisShaders.packInUse() ? (byte) 1 : 2));
        return kind == 1;
    }

    /** Id of this pass, assigned lazily; 0 means not assigned yet. */
    @Unique private long polydium$pass = 0L;
    /** Whether the last uniform put replaced an equal value. */
    @Unique private boolean polydium$sameValue;
    /** 0 = not checked yet, 1 = tracked backend, 2 = untracked. */
    @Unique private byte polydium$backendKind;

    @Unique private long polydium$pass() {
        // No two passes share an id, so a pipeline marked by an earlier pass is checked again in a
        // new one.
        return polydium$pass == 0L ? (polydium$pass = ++polydium$passes) : polydium$pass;
    }

    @WrapMethod(method = "setPipeline")
    private void polydium$skipRebind(CompiledRenderPipeline pipeline, Operation<Void> original) {
        final boolean tracked = polydium$tracksBackend();
        if (tracked && pipeline != null && pipeline == boundPipeline) {
            // Same pipeline is already bound: skip the rebind, but push the constants again.
            constantsPushed = false;
            return;
        }
        // The pass id is stored only after the original bind, so the first bind of a pipeline in a
        // pass still runs the full checks.
        original.call(pipeline);
        if (tracked) ((PipelineUniforms) pipeline).polydium$validatedPass(polydium$pass());
    }

    /** A pipeline already validated in this pass skips the attachment checks. */
    @ModifyExpressionValue(
        method = "setPipeline",
        at = @At(value = "INVOKE", target = "Ljava/util/List;size()I", ordinal = 2)
    )
    private int polydium$skipValidatedAttachments(int size, @Local(argsOnly = true) CompiledRenderPipeline pipeline) {
        // Example: pass 5 binds A, then B, then A again. A carries 5 from its first bind, so on
        // the third call this size reads as 0 and the list is treated as empty.
        return polydium$tracksBackend() && ((PipelineUniforms) pipeline).polydium$validatedPass() == polydium$pass()
            ? 0
            : size;
    }

    /**
     * Applies only the uniforms the pipeline declares, using its cached names and slots instead of
     * iterating the whole uniform map.
     */
    @WrapOperation(
        method = "setPipeline",
        at = @At(value = "INVOKE", target = "Ljava/util/HashMap;forEach(Ljava/util/function/BiConsumer;)V")
    )
    private void polydium$applyPipelineUniforms(
        HashMap<String, Object> uniforms,
        BiConsumer<String, Object> action,
        Operation<Void> original,
        @Local(argsOnly = true) CompiledRenderPipeline pipeline
    ) {
        if (!polydium$tracksBackend()) {
            original.call(uniforms, action);
            return;
        }
        final var layout = (PipelineUniforms) pipeline;
        final var names = layout.polydium$uniformNames();
        final var slots = layout.polydium$uniformSlots();
        // Only uniforms the pipeline declares are sent. A declared name with no value set is
        // skipped, and map entries the pipeline does not declare are never visited.
        for (int i = 0; i < names.length; i++) {
            final var value = uniforms.get(names[i]);
            if (value != null) backend.setUniform(slots[i], value);
        }
    }

    /** Reuses the bound pair when view and sampler are unchanged. */
    @WrapOperation(
        method = "setUniform(Ljava/lang/String;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lcom/mojang/renderpearl/api/textures/GpuSampler;)V",
        at = @At(value = "NEW", target = "(Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lcom/mojang/renderpearl/api/textures/GpuSampler;)Lcom/mojang/renderpearl/util/TextureViewAndSampler;")
    )
    private TextureViewAndSampler polydium$reuseBoundTexture(
        GpuTextureView texture,
        GpuSampler sampler,
        Operation<TextureViewAndSampler> original,
        @Local(argsOnly = true) String name
    ) {
        // Returning the stored instance means an equality test against the previous map value
        // matches for an unchanged texture binding.
        if (
            polydium$tracksBackend() &&
            uniforms.get(name) instanceof TextureViewAndSampler bound &&
            bound.view() == texture && bound.sampler() == sampler
        ) return bound;
        return original.call(texture, sampler);
    }

    @ModifyExpressionValue(
        method = "setUniform(Ljava/lang/String;Ljava/lang/Object;)V",
        at = @At(value = "INVOKE", target = "Ljava/util/HashMap;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;")
    )
    private Object polydium$compareWithPrevious(Object previous, @Local(argsOnly = true) Object value) {
        // Uses the value returned by put, so no second map lookup is needed.
        polydium$sameValue = value != null && value.equals(previous) && polydium$tracksBackend();
        // The value returned by put is handed back unchanged, so the target method still sees
        // put's normal result.
        return previous;
    }

    @WrapWithCondition(
        method = "setUniform(Ljava/lang/String;Ljava/lang/Object;)V",
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/api/RenderPassBackend;setUniform(ILjava/lang/Object;)V")
    )
    private boolean polydium$storeChangedUniform(RenderPassBackend backend, int index, Object value) {
        // The flag is cleared on read, so one equal put cannot suppress the upload of a later
        // call.
        final boolean same = polydium$sameValue;
        polydium$sameValue = false;
        // A null value is always passed on to the backend.
        return value == null || !same;
    }

}
