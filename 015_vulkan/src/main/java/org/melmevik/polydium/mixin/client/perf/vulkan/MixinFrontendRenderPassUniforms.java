/*
 * Replaces how the front-end render pass binds pipelines and sets uniforms, so that repeated work
 * is skipped when the backend is tracked. The first tracked setPipeline on a pass gives it an id
 * from a static counter. Each pipeline records the id it was last validated in, so attachment
 * checks run once per pipeline per pass. Setting the same pipeline again only clears
 * constantsPushed. Uniform writes compare the new value with the one HashMap.put replaced and pass
 * that result to the backend call through a field, skipping backend writes of unchanged non-null
 * values.
 */
package org.melmevik.polydium.mixin.client.perf.vulkan;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.api.RenderPassBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanRenderPass;
import com.mojang.renderpearl.frontend.FrontendRenderPass;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;
import com.mojang.renderpearl.util.TextureViewAndSampler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;
import org.melmevik.polydium.client.perf.IrisShaders;
import org.melmevik.polydium.client.perf.PipelineUniforms;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Uses a cached validated pass and uniform list for the render pass front end.
 * <p>
 * Tracking applies to the Vulkan backend and to the GL backend while no shader pack is in use.
 */
@Mixin(FrontendRenderPass.class)
public abstract class MixinFrontendRenderPassUniforms {
    /**
     * Last pass id handed out; it is pre-incremented, so ids start at 1 and 0 keeps meaning
     * unassigned.
     */
    @Unique
    private static long polydium$passes;

    // id of this pass, assigned on first tracked setPipeline; pipelines remember the pass they were last validated in.
    @Unique
    private long polydium$pass;
    /**
     * Set while setPipeline replays all uniforms on an untracked backend, so none of them counts
     * as unchanged.
     */
    @Unique
    private boolean polydium$reapplying;
    /**
     * Carries the comparison from the put hook to the backend-call hook within one setUniform
     * call; cleared each time it is read.
     */
    @Unique
    private boolean polydium$sameValue;
    // 0 unknown, 1 tracked, 2 not tracked.
    @Unique
    private byte polydium$backendKind;

    @Shadow
    @Final
    private RenderPassBackend backend;
    @Shadow
    @Final
    private List<RenderPassDescriptor.Attachment<Optional<Vector4fc>>> colorAttachments;
    @Shadow
    private FrontendRenderPipeline boundPipeline;
    @Shadow
    @Final
    protected HashMap<String, Object> uniforms;
    @Shadow
    private boolean constantsPushed;

    /** Vulkan, or GL while no shader pack is in use. */
    @Unique
    private boolean polydium$tracksBackend() {
        byte kind = this.polydium$backendKind;
        // Decided once per pass object and then cached; the GL class is matched by name, and the
        // shader pack state is read only at this first check.
        if (kind == 0) {
            boolean tracked = this.backend instanceof VulkanRenderPass
                    || "com.mojang.renderpearl.backend.opengl.GlRenderPass".equals(this.backend.getClass().getName())
                    && !IrisShaders.packInUse();
            this.polydium$backendKind = kind = (byte) (tracked ? 1 : 2);
        }
        return kind == 1;
    }

    @Shadow
    private void setUniform(String name, @Nullable Object value) {
        throw new AssertionError();
    }

    /**
     * @reason skips rebinding the pipeline when it's already bound, validates once per pass and pushes the cached uniform slots directly
     */
    @Overwrite
    public void setPipeline(CompiledRenderPipeline pipeline) {
        boolean tracked = this.polydium$tracksBackend();
        // Null never matches here, so it reaches the instanceof check below and throws.
        if (tracked && pipeline != null && pipeline == this.boundPipeline) {
            this.constantsPushed = false;
            return;
        }
        if (!(pipeline instanceof FrontendRenderPipeline frontendPipeline)) {
            throw new IllegalArgumentException("Pipeline must be instance of FrontendCompiledRenderPipeline");
        }
        PipelineUniforms cache = (PipelineUniforms) frontendPipeline;
        if (tracked && this.polydium$pass == 0) {
            this.polydium$pass = ++polydium$passes;
        }
        // the attachment validation runs once per pass for each pipeline when tracked.
        if (!tracked || cache.polydium$validatedPass() != this.polydium$pass) {
            List<ColorTargetState> colorTargetStates = frontendPipeline.colorTargetStates();
            if (colorTargetStates.size() != this.colorAttachments.size()) {
                throw new IllegalStateException("Render pass color attachment count must match pipeline color target state count.");
            }
            for (int i = 0; i < this.colorAttachments.size(); i++) {
                RenderPassDescriptor.Attachment<Optional<Vector4fc>> attachment = this.colorAttachments.get(i);
                if (attachment != null) {
                    ColorTargetState colorTargetState = colorTargetStates.get(i);
                    // Null attachments are not checked; a present attachment needs a non-null
                    // target state with the same texture format.
                    if (colorTargetState == null || colorTargetState.format() != attachment.textureView().texture().getFormat()) {
                        throw new IllegalStateException("Render pass color attachment " + i + " format doesn't match pipeline format.");
                    }
                }
            }
            if (tracked) {
                cache.polydium$validatedPass(this.polydium$pass);
            }
        }
        this.boundPipeline = frontendPipeline;
        this.backend.setPipeline(frontendPipeline.backendRenderPipeline());
        if (tracked) {
            // push each set uniform straight to the pipeline's cached slot.
            String[] names = cache.polydium$uniformNames();
            int[] slots = cache.polydium$uniformSlots();
            // names and slots are parallel arrays; uniforms with no value on this pass get no
            // backend write.
            for (int i = 0; i < names.length; i++) {
                Object value = this.uniforms.get(names[i]);
                if (value != null) {
                    this.backend.setUniform(slots[i], value);
                }
            }
        } else {
            // Replays every stored entry through setUniform(String, Object); the finally clears
            // the flag even if one of those calls throws.
            this.polydium$reapplying = true;
            try {
                for (Map.Entry<String, Object> uniform : this.uniforms.entrySet()) {
                    this.setUniform(uniform.getKey(), uniform.getValue());
                }
            } finally {
                this.polydium$reapplying = false;
            }
        }
        this.constantsPushed = false;
    }

    /**
     * @reason skips setting a texture uniform that is already bound to the same view and sampler
     */
    @Overwrite
    public void setUniform(String name, @Nullable GpuTextureView textureView, @Nullable GpuSampler sampler) {
        // On a tracked backend, a view and sampler that are the same objects as the stored pair
        // return early, so nothing is stored or sent.
        if (textureView != null && sampler != null) {
            // already bound to the same view and sampler.
            if (this.polydium$tracksBackend() && this.uniforms.get(name) instanceof TextureViewAndSampler bound
                    && bound.view() == textureView && bound.sampler() == sampler) {
                return;
            }
            this.setUniform(name, new TextureViewAndSampler(textureView, sampler));
        } else if (textureView == null && sampler == null) {
            this.setUniform(name, null);
        } else {
            throw new IllegalArgumentException("textureView and sampler must both or neither be null");
        }
    }

    @ModifyExpressionValue(method = "setUniform(Ljava/lang/String;Ljava/lang/Object;)V", at = @At(value = "INVOKE", target = "Ljava/util/HashMap;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
    private Object polydium$compareWithPrevious(Object previous, @Local(argsOnly = true) Object value) {
        // previous is what HashMap.put returned for this name, so setting an equal value twice
        // marks sameValue on the second call; it stays false on an untracked backend or during
        // replay.
        this.polydium$sameValue = !this.polydium$reapplying && value.equals(previous) && this.polydium$tracksBackend();
        return previous;
    }

    @WrapWithCondition(method = "setUniform(Ljava/lang/String;Ljava/lang/Object;)V", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/api/RenderPassBackend;setUniform(ILjava/lang/Object;)V"))
    private boolean polydium$storeChangedUniform(RenderPassBackend backend, int index, Object value) {
        // Clearing on read stops a stale true from suppressing a later write; null values always
        // reach the backend, and the put hook must run before this call for the flag to belong to
        // the same write.
        boolean same = this.polydium$sameValue;
        this.polydium$sameValue = false;
        return value == null || !same;
    }
}
