/*
 * Cuts per-call work in FrontendRenderPass for Vulkan passes, and for OpenGL passes while no Iris
 * shader pack is in use. setPipeline is skipped for a pipeline repeated back to back, and its
 * attachment checks are skipped once the pipeline was validated in the current pass. Its uniform
 * upload walks only the pipeline's declared names and slots. setUniform reuses existing texture
 * bindings and drops backend stores whose value equals the stored one. Everything depends on
 * polydium$tracksBackend, and untracked backends take the unchanged path.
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
import org.melmevik.polydium.client.perf.VulkanPassPool;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FrontendRenderPass.class)
public abstract class MixinFrontendRenderPassUniforms implements TextureList.Binder {
    // Pass id counter; ids start at 1 so 0 means "no id yet".
    @Unique private static long polydium$passes;

    @Shadow @Final private RenderPassBackend backend;
    @Shadow private FrontendRenderPipeline boundPipeline;
    @Shadow @Final protected HashMap<String, Object> uniforms;
    @Shadow private boolean constantsPushed;
    @Shadow private boolean isClosed;

    @Shadow private void setUniform(String name, Object value) {
        throw new AssertionError();
    }

    // this pass's id, allocated on first validation.
    @Unique private long polydium$pass;
    // per setUniform() call result: whether the value equals the previous one
    @Unique private boolean polydium$sameValue;

    // backend type, 0 = not yet decided, 1 = tracked, 2 = not tracked
    @Unique private byte polydium$backendKind;
    // true while the original setPipeline runs.
    @Unique private boolean polydium$settingPipeline;
    // last pipeline accepted through setPipeline, identity compare skip when it appears again.
    @Unique private CompiledRenderPipeline polydium$requestedPipeline;

    /**
     * Decided on first use and cached in polydium$backendKind, so IrisShaders.packInUse() is read
     * once per pass object. A pack turned on later does not change a pass that was already
     * decided. The OpenGL backend is matched by class name.
     */
    @Unique private boolean polydium$tracksBackend() {
        byte kind = this.polydium$backendKind;
        if (kind == 0) {
            boolean tracked = this.backend instanceof VulkanRenderPass
                    || "com.mojang.renderpearl.backend.opengl.GlRenderPass".equals(this.backend.getClass().getName())
                            && !IrisShaders.packInUse();
            kind = this.polydium$backendKind = (byte) (tracked ? 1 : 2);
        }
        return kind == 1;
    }

    /**
     * Returns false, storing nothing, for untracked backends. Otherwise it stores the binding
     * through setUniform unless that identical object is already under the name, and returns true.
     */
    @Override
    public boolean polydium$bindTexture(String name, TextureViewAndSampler binding) {
        if (!this.polydium$tracksBackend()) {
            return false;
        }
        if (this.uniforms.get(name) != binding) {
            this.setUniform(name, binding);
        }
        return true;
    }

    /**
     * Lazily takes the next value of the static counter. The first pass to ask gets 1 and the next
     * gets 2, and a pass that never asks keeps 0.
     */
    @Unique private long polydium$pass() {
        if (this.polydium$pass == 0L) {
            this.polydium$pass = ++polydium$passes;
        }
        return this.polydium$pass;
    }

    // Skip re-validating an unchanged pipeline after its first setPipeline within the same pass.
    @WrapMethod(method = "setPipeline")
    private void polydium$skipRebind(CompiledRenderPipeline pipeline, Operation<Void> original) {
        final boolean tracked = this.polydium$tracksBackend();
        // The fast path needs the identical object passed to the last completed setPipeline. A
        // null pipeline always goes to the original.
        if (tracked && pipeline != null && pipeline == this.polydium$requestedPipeline) {
            this.constantsPushed = false; // same pipeline again: only the constants are pushed again.
            return;
        }

        // Cleared before the call so a throwing original cannot leave a stale match. The flag
        // tells polydium$compareWithPrevious that uniform writes made inside setPipeline must
        // count as changed.
        this.polydium$requestedPipeline = null;
        this.polydium$settingPipeline = true;
        try {
            original.call(pipeline);
        } finally {
            this.polydium$settingPipeline = false;
        }
        // The pass is recorded only when the original really bound this pipeline. Example: in pass
        // 5 the calls go P, then Q, then P again. The second P misses the fast path because Q came
        // between, but P already carries 5, so its attachment checks are skipped.
        this.polydium$requestedPipeline = pipeline;

        // Record the pass this pipeline was validated in,
        // so later calls with the same pipeline can use the fast path
        if (tracked && pipeline == this.boundPipeline) {
            ((PipelineUniforms) pipeline).polydium$validatedPass(this.polydium$pass());
        }
    }

    // Skip the attachment checks once the pipeline was validated in this pass.
    @ModifyExpressionValue(method = "setPipeline", at = @At(value = "INVOKE", target = "Ljava/util/List;size()I", ordinal = 2))
    private int polydium$skipValidatedAttachments(int attachments, @Local(argsOnly = true) CompiledRenderPipeline pipeline) {
        // Pass ids are unique, so a value left from an earlier pass never matches. Returning 0
        // makes the third List.size() call in setPipeline report no attachments.
        if (this.polydium$tracksBackend() && ((PipelineUniforms) pipeline).polydium$validatedPass() == this.polydium$pass()) {
            return 0;
        }
        return attachments;
    }

    // Apply only the uniforms the pipeline declares, using its cached name + slot arrays
    // instead of iterating the whole uniform map.
    @WrapOperation(
            method = "setPipeline",
            at = @At(value = "INVOKE", target = "Ljava/util/HashMap;forEach(Ljava/util/function/BiConsumer;)V"))
    private void polydium$applyPipelineUniforms(HashMap<String, Object> uniforms, BiConsumer<String, Object> action, Operation<Void> original, @Local(argsOnly = true) CompiledRenderPipeline pipeline) {
        // Untracked backends keep vanilla's forEach over every stored uniform.
        if (!this.polydium$tracksBackend()) {
            original.call(uniforms, action);
            return;
        }
        if (this.isClosed) {
            return;
        }

        // names and slots are parallel arrays, and names[i] is uploaded to slots[i]. A stored
        // uniform that the pipeline does not declare is never sent.
        PipelineUniforms layout = (PipelineUniforms) pipeline;
        String[] names = layout.polydium$uniformNames();
        int[] slots = layout.polydium$uniformSlots();
        for (int i = 0; i < names.length; i++) {
            // Only uniforms that have a value are sent.
            Object value = uniforms.get(names[i]);
            if (value != null) {
                this.backend.setUniform(slots[i], value);
            }
        }
    }

    // Vanilla builds a fresh TextureViewAndSampler per setUniform(view, sampler).
    @WrapOperation(
            method = "setUniform(Ljava/lang/String;Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lcom/mojang/renderpearl/api/textures/GpuSampler;)V",
            at = @At(value = "NEW", target = "(Lcom/mojang/renderpearl/api/textures/GpuTextureView;Lcom/mojang/renderpearl/api/textures/GpuSampler;)Lcom/mojang/renderpearl/util/TextureViewAndSampler;"))
    private TextureViewAndSampler polydium$reuseBoundTexture(GpuTextureView textureView, GpuSampler sampler, Operation<TextureViewAndSampler> original, @Local(argsOnly = true) String name) {
        if (!this.polydium$tracksBackend()) {
            return original.call(textureView, sampler);
        }
        // The same view and sampler objects are already bound under this name. Returning that
        // object lets setUniform's put see an equal value, so polydium$storeChangedUniform can
        // skip the backend store.
        if (this.uniforms.get(name) instanceof TextureViewAndSampler bound
                && bound.view() == textureView && bound.sampler() == sampler) {
            return bound; // re-binding the same pair.
        }

        // Reuse a matching binding shared through VulkanPassPool.
        Object shared = VulkanPassPool.binding(textureView, sampler);
        if (shared != null) {
            return (TextureViewAndSampler) shared;
        }
        // A new binding is built only when there is neither a current nor a shared one, and the
        // new object is handed to VulkanPassPool.remember.
        TextureViewAndSampler created = original.call(textureView, sampler);
        VulkanPassPool.remember(created);
        return created;
    }

    // Capture HashMap.put's previous value. An equal value means an unchanged uniform.
    @ModifyExpressionValue(method = "setUniform(Ljava/lang/String;Ljava/lang/Object;)V", at = @At(value = "INVOKE", target = "Ljava/util/HashMap;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object polydium$compareWithPrevious(Object previous, @Local(argsOnly = true) Object value) {
        // Runs after put has already replaced the value, and the previous value is returned
        // untouched. Writes during setPipeline, null values and untracked backends always count as
        // changed.
        this.polydium$sameValue = !this.polydium$settingPipeline && value != null && value.equals(previous) && this.polydium$tracksBackend();
        return previous;
    }

    // Skip an equal-valued backend slot store for the fast tracked backends
    @WrapWithCondition(
            method = "setUniform(Ljava/lang/String;Ljava/lang/Object;)V",
            at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/api/RenderPassBackend;setUniform(ILjava/lang/Object;)V"))
    private boolean polydium$storeChangedUniform(RenderPassBackend backend, int index, Object value) {
        // The flag is read once and reset, so it applies only to the store that follows the put
        // that set it; a null value is always stored. MixinRenderPassPoolRelease wraps the same
        // call, and the store runs only if both conditions pass.
        final boolean unchanged = this.polydium$sameValue;
        this.polydium$sameValue = false;
        return value == null || !unchanged;
    }
}
