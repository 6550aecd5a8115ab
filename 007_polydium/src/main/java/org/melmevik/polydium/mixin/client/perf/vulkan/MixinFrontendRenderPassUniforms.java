/*
 * Cuts redundant work in render passes on tracked backends. These are Vulkan passes, plus the
 * OpenGL pass when no Iris shader pack is active. Each pass gets a lazily assigned number from a
 * static counter. A pipeline records the number of the pass that last bound it, so later binds in
 * the same pass skip attachment validation and repeated setPipeline calls with the same pipeline
 * are skipped. Pipeline uniforms are pushed by iterating the pipeline's flattened name and slot
 * arrays. In setUniform, a value equal to the previous one is detected through a field set at the
 * map put and read at the backend call, and the backend update is then skipped. Untracked backends
 * run the original code everywhere.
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
import org.melmevik.polydium.client.perf.TextureList;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FrontendRenderPass.class)
public abstract class MixinFrontendRenderPassUniforms implements TextureList.Binder {
    /**
     * This counter is static and never reset, and it is not synchronised. It is the source of the
     * per-pass numbers.
     */
    @Unique
    private static long polydium$passes;

    @Shadow
    @Final
    private RenderPassBackend backend;

    @Shadow
    private FrontendRenderPipeline boundPipeline;

    @Shadow
    @Final
    protected HashMap<String, Object> uniforms;

    @Shadow
    private boolean constantsPushed;

    /**
     * The value 0 means no number has been assigned yet, and it can never match a number that was.
     */
    @Unique
    private long polydium$pass;
    /**
     * This value is written at the HashMap.put in setUniform and is always read and reset at the
     * following backend call in the same method.
     */
    @Unique
    private boolean polydium$sameValue;
    // 0 = not yet determined, 1 = tracked backend, 2 = untracked backend.
    @Unique
    private byte polydium$backendKind;
    @Unique
    private boolean polydium$settingPipeline;
    /**
     * This holds the pipeline that the last completed setPipeline call on this pass received. It
     * is cleared before the original runs, so an exception leaves it null.
     */
    @Unique
    private CompiledRenderPipeline polydium$requestedPipeline;

    @Shadow
    private void setUniform(final String name, final Object value) {
    }

    @Unique
    private boolean polydium$tracksBackend() {
        byte kind = polydium$backendKind;
        // The decision is made once per pass object, so the Iris pack state is read only on the
        // first query.
        if (kind == 0) {
            boolean tracked = backend instanceof VulkanRenderPass
                || "com.mojang.renderpearl.backend.opengl.GlRenderPass".equals(backend.getClass().getName())
                && !IrisShaders.packInUse();
            polydium$backendKind = kind = (byte) (tracked ? 1 : 2);
        }
        return kind == 1;
    }

    @Override
    public boolean polydium$bindTexture(final String name, final TextureViewAndSampler binding) {
        // false tells the caller that nothing was bound here.
        if (!polydium$tracksBackend()) return false;
        // Identity comparison: an equal but different binding object still goes through
        // setUniform.
        if (uniforms.get(name) != binding) {
            setUniform(name, binding);
        }
        return true;
    }

    @Unique
    private long polydium$pass() {
        if (polydium$pass == 0L) polydium$pass = ++polydium$passes;
        return polydium$pass;
    }

    /**
     * When the same non-null pipeline is requested again on a tracked backend, the whole original
     * is skipped. Only constantsPushed is reset, so constants are pushed again.
     */
    @WrapMethod(method = "setPipeline")
    private void polydium$skipRebind(CompiledRenderPipeline pipeline, Operation<Void> original) {
        boolean tracked = polydium$tracksBackend();
        if (tracked && pipeline != null && pipeline == polydium$requestedPipeline) {
            constantsPushed = false;
            return;
        }

        polydium$requestedPipeline = null;
        // While this flag is set, uniform writes made inside the original are never treated as
        // duplicates, so every value reaches the backend.
        polydium$settingPipeline = true;
        try {
            original.call(pipeline);
        } finally {
            polydium$settingPipeline = false;
        }

        polydium$requestedPipeline = pipeline;
        // The pass number is recorded only when the original actually bound the requested
        // pipeline.
        if (tracked && pipeline == boundPipeline) {
            ((PipelineUniforms) pipeline).polydium$validatedPass(polydium$pass());
        }
    }

    @ModifyExpressionValue(
        method = "setPipeline",
        at = @At(value = "INVOKE", target = "Ljava/util/List;size()I", ordinal = 2))
    private int polydium$skipValidatedAttachments(int attachments, @Local(argsOnly = true) CompiledRenderPipeline pipeline) {
        // This is the third List.size call in setPipeline. Returning 0 makes the loop that depends
        // on it do nothing when the pipeline was already validated in this pass.
        return polydium$tracksBackend()
            && ((PipelineUniforms) pipeline).polydium$validatedPass() == polydium$pass() ? 0 : attachments;
    }

    @WrapOperation(
        method = "setPipeline",
        at = @At(value = "INVOKE", target = "Ljava/util/HashMap;forEach(Ljava/util/function/BiConsumer;)V"))
    private void polydium$applyPipelineUniforms(
        HashMap<String, Object> uniforms,
        BiConsumer<String, Object> action,
        Operation<Void> original,
        @Local(argsOnly = true) CompiledRenderPipeline pipeline) {
        if (!polydium$tracksBackend()) {
            original.call(uniforms, action);
            return;
        }

        // Only uniform names the pipeline declares are visited. Names with no value in the pass
        // map are skipped, and each value goes to the pipeline's own slot.
        PipelineUniforms layout = (PipelineUniforms) pipeline;
        String[] names = layout.polydium$uniformNames();
        int[] slots = layout.polydium$uniformSlots();
        for (int i = 0; i < names.length; i++) {
            Object value = uniforms.get(names[i]);
            if (value != null) backend.setUniform(slots[i], value);
        }
    }

    @WrapOperation(
        method = "setUniform(Ljava/lang/String;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lcom/mojang/renderpearl/api/textures/GpuSampler;)V",
        at = @At(value = "NEW", target = "(Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lcom/mojang/renderpearl/api/textures/GpuSampler;)Lcom/mojang/renderpearl/util/TextureViewAndSampler;"))
    private TextureViewAndSampler polydium$reuseBoundTexture(
        GpuTextureView textureView,
        GpuSampler sampler,
        Operation<TextureViewAndSampler> original,
        @Local(argsOnly = true) String name) {
        // Returning the bound object when view and sampler are identical lets the later equals
        // check in setUniform see it as unchanged.
        if (polydium$tracksBackend()
            && uniforms.get(name) instanceof TextureViewAndSampler bound
            && bound.view() == textureView
            && bound.sampler() == sampler) return bound;
        return original.call(textureView, sampler);
    }

    @ModifyExpressionValue(
        method = "setUniform(Ljava/lang/String;Ljava/lang/Object;)V",
        at = @At(value = "INVOKE", target = "Ljava/util/HashMap;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object polydium$compareWithPrevious(Object previous, @Local(argsOnly = true) Object value) {
        // Duplicates are detected only outside setPipeline, and only for non-null values that
        // equal the previous map entry.
        polydium$sameValue = !polydium$settingPipeline && value != null && value.equals(previous) && polydium$tracksBackend();
        return previous;
    }

    @WrapWithCondition(
        method = "setUniform(Ljava/lang/String;Ljava/lang/Object;)V",
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/api/RenderPassBackend;setUniform(ILjava/lang/Object;)V"))
    private boolean polydium$storeChangedUniform(RenderPassBackend backend, int index, Object value) {
        // The flag is cleared here, so a leftover true can never suppress a later, unrelated
        // backend call.
        boolean same = polydium$sameValue;
        polydium$sameValue = false;
        // Null values always reach the backend.
        return value == null || !same;
    }
}
