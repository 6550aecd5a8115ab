/*
 * Brackets frontend command-encoder work with GpuProfiler calls while recording is on. Creating a
 * render pass records its label. Clears, uploads and copies each open an operation at HEAD and
 * close it at RETURN. The begin and end of one operation must pass the same context object. Clears
 * use the current Vulkan command buffer when the backend exposes one, and both clear hooks resolve
 * that context through polydium$clearContext. Uploads and copies always use the encoder itself.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.backend.api.CommandEncoderBackend;

import org.lwjgl.vulkan.VkCommandBuffer;
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.mojang.renderpearl.frontend.FrontendCommandEncoder")
public abstract class MixinGpuProfileFrontendEncoder {

    @Shadow
    @Final
    private CommandEncoderBackend backend;

    @Unique
    private Object polydium$clearContext() {
        // The encoder itself is the fallback context whenever the backend is not a
        // VulkanCommandEncoderInvoker or no command buffer is current.
        if (this.backend instanceof VulkanCommandEncoderInvoker v) {
            VkCommandBuffer cb = v.polydium$currentCommandBuffer();
            if (cb != null)
                return cb;
        }
        return this;
    }

    /**
     * The full descriptor selects the createRenderPass overload that takes a RenderPassDescriptor.
     * Its label is passed to the profiler before the pass is built.
     */
    @Inject(method = "createRenderPass(Lcom/mojang/renderpearl/api/commands/RenderPassDescriptor;)Lcom/mojang/renderpearl/api/commands/RenderPass;", at = @At("HEAD"))
    private void polydium$profilePass(RenderPassDescriptor renderPassDescriptor, CallbackInfoReturnable<?> info) {
        if (GpuProfiler.recording) {
            GpuProfiler.pass(renderPassDescriptor.label());
        }
    }

    /**
     * All three clear variants share one begin hook with OP_CLEAR. require = 0 lets any name that
     * is absent be skipped.
     */
    @Inject(method = {"clearColorTexture", "clearColorAndDepthTextures", "clearDepthTexture"},
            at = @At("HEAD"), require = 0)
    private void polydium$profileClear(CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.beginOp(polydium$clearContext(), GpuProfiler.OP_CLEAR);
    }

    /**
     * Buffer and texture writes, plus buffer-to-texture copies, count as uploads. Texture-sourced
     * copies are profiled separately below.
     */
    @Inject(method = {"writeToBuffer", "copyToBuffer", "writeToTexture", "copyBufferToTexture"},
            at = @At("HEAD"), require = 0)
    private void polydium$profileUpload(CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.beginOp(this, GpuProfiler.OP_UPLOAD);
    }

    @Inject(method = {"copyTextureToBuffer", "copyTextureToTexture"}, at = @At("HEAD"), require = 0)
    private void polydium$profileCopy(CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.beginOp(this, GpuProfiler.OP_COPY);
    }

    /**
     * The end hook computes the context again, so it matches the object handed to beginOp for the
     * same clear.
     */
    @Inject(method = {"clearColorTexture", "clearColorAndDepthTextures", "clearDepthTexture"},
            at = @At("RETURN"), require = 0)
    private void polydium$profileClearEnd(CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.end(polydium$clearContext());
    }

    /**
     * One RETURN hook closes both upload and copy operations. Both kinds opened with this, so this
     * is passed to end.
     */
    @Inject(method = {"writeToBuffer", "copyToBuffer", "writeToTexture", "copyBufferToTexture",
            "copyTextureToBuffer", "copyTextureToTexture"}, at = @At("RETURN"), require = 0)
    private void polydium$profileOpEnd(CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.end(this);
    }
}
