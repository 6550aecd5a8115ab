/*
 * Wraps each listed class_10860 method so that a GpuProfiler scope opens at HEAD and
 * GpuProfiler.end closes it at RETURN. Pass creation, clears, uploads, copies and presentation
 * each show up as their own nested scope, tagged with an OP_ constant. Every hook checks
 * GpuProfiler.recording on its own, so a begin and its end pair up only while that flag keeps one
 * value across the call.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Brackets render pass creation and the encoder's clear, upload, copy and present ops in profiler scopes. */
@Mixin(targets = "net/minecraft/class_10860")
public abstract class MixinGpuProfileGlEncoder {
    /**
     * Unlike the other hooks, this one has no require = 0. If no method matches this exact
     * descriptor, the mixin fails to apply.
     */
    @Inject(method = "createRenderPass(Lcom/mojang/blaze3d/textures/GpuTexture;Ljava/util/OptionalInt;)Lcom/mojang/blaze3d/systems/RenderPass;", at = @At("HEAD"))
    private void polydium$profilePass(CallbackInfoReturnable<?> cir) {
        if (!GpuProfiler.recording) return;
        // The scope covers only the building of the pass object. It closes at createRenderPass's
        // return, so draws recorded into the pass later fall outside it.
        GpuProfiler.beginPass(null);
    }

    @Inject(method = "createRenderPass(Lcom/mojang/blaze3d/textures/GpuTexture;Ljava/util/OptionalInt;)Lcom/mojang/blaze3d/systems/RenderPass;", at = @At("RETURN"))
    private void polydium$profilePassEnd(CallbackInfoReturnable<?> cir) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }

    // each op opens a scope at HEAD, closed by polydium$profileOpEnd at RETURN
    @Inject(method = {"clearColorTexture", "clearColorAndDepthTextures", "clearDepthTexture"}, at = @At("HEAD"), require = 0)
    private void polydium$profileClear(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_CLEAR);
    }

    /**
     * writeToTexture is pinned to the class_1011 overload, so other overloads with that name are
     * not counted as uploads.
     */
    @Inject(method = {"writeToBuffer", "copyToBuffer", "writeToTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Lnet/minecraft/class_1011;)V", "copyBufferToTexture"},
            at = @At("HEAD"), require = 0)
    private void polydium$profileUpload(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_UPLOAD);
    }

    /**
     * Only the copyTextureToBuffer overload that takes a Runnable and two ints is matched here.
     */
    @Inject(method = {"copyTextureToBuffer(Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/buffers/GpuBuffer;ILjava/lang/Runnable;I)V", "copyTextureToTexture"},
            at = @At("HEAD"), require = 0)
    private void polydium$profileCopy(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_COPY);
    }

    /**
     * This list must equal the union of the three HEAD hooks above, so that each beginOp gets
     * exactly one end. If a method is added to one list and not the other, that scope stays
     * unbalanced.
     */
    @Inject(method = {"clearColorTexture", "clearColorAndDepthTextures", "clearDepthTexture", "writeToBuffer", "copyToBuffer",
                      "writeToTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Lnet/minecraft/class_1011;)V", "copyBufferToTexture",
                      "copyTextureToBuffer(Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/buffers/GpuBuffer;ILjava/lang/Runnable;I)V", "copyTextureToTexture"},
            at = @At("RETURN"), require = 0)
    private void polydium$profileOpEnd(CallbackInfo ci) {
        // RETURN injections fire only on normal returns. An exception thrown inside an op skips
        // this end.
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }

    /**
     * presentTexture has its own begin/end pair instead of sharing polydium$profileOpEnd, and it
     * is tagged OP_PRESENT.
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
