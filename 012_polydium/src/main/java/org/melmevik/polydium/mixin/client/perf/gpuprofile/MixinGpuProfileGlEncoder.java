/*
 * Brackets GlCommandEncoder operations with GpuProfiler calls. Each HEAD injection opens a region,
 * through beginPass for render passes or beginOp with a kind constant for clears, uploads, copies
 * and presents. A matching RETURN injection closes the region with end(null). Every hook tests
 * GpuProfiler.recording first, so nothing is opened or closed while recording is off. Methods
 * marked require = 0 may be absent without the mixin failing; createRenderPass has no such
 * setting, so it must exist.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.llamalad7.mixinextras.sugar.Local;

import java.util.function.Supplier;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class MixinGpuProfileGlEncoder {
    // Labels each render pass with its own name and times its creation.
    @Inject(method = "createRenderPass", at = @At("HEAD"))
    private void polydium$profilePass(CallbackInfoReturnable<?> cir, @Local(argsOnly = true) Supplier<String> label) {
        // Returning early skips both the pass label and the timing bracket.
        if (!GpuProfiler.recording) return;
        // The Supplier is handed on without being called, so this hook never builds the label
        // string itself.
        GpuProfiler.pass(label);
        GpuProfiler.beginPass(null);
    }

    /**
     * The region ends as soon as createRenderPass returns the pass object, so draws later issued
     * on that pass fall outside it and are timed by the GlRenderPass hooks instead.
     */
    @Inject(method = "createRenderPass", at = @At("RETURN"))
    private void polydium$profilePassEnd(CallbackInfoReturnable<?> cir) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }

    // Clear, upload and copy operations are each bracketed from HEAD to RETURN.
    @Inject(method = {"clearColorTexture", "clearColorAndDepthTextures", "clearDepthTexture"}, at = @At("HEAD"), require = 0)
    private void polydium$profileClear(CallbackInfo ci) {
        // All three clear variants share the OP_CLEAR kind, so they are not told apart by kind.
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_CLEAR);
    }

    @Inject(method = {"writeToBuffer", "copyToBuffer", "writeToTexture", "copyBufferToTexture"}, at = @At("HEAD"), require = 0)
    private void polydium$profileUpload(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_UPLOAD);
    }

    @Inject(method = {"copyTextureToBuffer", "copyTextureToTexture"}, at = @At("HEAD"), require = 0)
    private void polydium$profileCopy(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_COPY);
    }

    /**
     * One RETURN hook closes the regions for all nine methods named in the three HEAD hooks above.
     * A method added to a HEAD list must also be added here, or its region is never ended.
     */
    @Inject(method = {"clearColorTexture", "clearColorAndDepthTextures", "clearDepthTexture",
            "writeToBuffer", "copyToBuffer", "writeToTexture", "copyBufferToTexture",
            "copyTextureToBuffer", "copyTextureToTexture"}, at = @At("RETURN"), require = 0)
    private void polydium$profileOpEnd(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }

    /**
     * Presenting gets its own HEAD and RETURN pair, with kind OP_PRESENT.
     */
    @Inject(method = "presentTexture", at = @At("HEAD"), require = 0)
    private void polydium$profilePresent(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_PRESENT);
    }

    @Inject(method = "presentTexture", at = @At("RETURN"), require = 0)
    private void polydium$profilePresentEnd(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }
}
