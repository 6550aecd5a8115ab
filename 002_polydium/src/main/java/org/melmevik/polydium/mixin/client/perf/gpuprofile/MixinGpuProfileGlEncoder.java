/*
 * Every hook first checks GpuProfiler.recording, so the profiler is never called unless recording
 * is on. Each HEAD hook opens a span and a RETURN hook on the same methods closes it with
 * GpuProfiler.end(null), so begins and ends are paired per method. Render passes pass their label
 * through GpuProfiler.pass before beginPass, while the other operations give beginOp an op-class
 * constant. The clear, upload, copy and present hooks use require = 0, so a target that is not
 * found is skipped instead of failing the mixin.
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

// Brackets the encoder's entry points with GpuProfiler begin/end calls while recording: render passes get the pass label, clears, uploads, copies and presents get their op class.
@Mixin(targets = "net/minecraft/class_10860")
public abstract class MixinGpuProfileGlEncoder {

    @Inject(method = "createRenderPass(Ljava/util/function/Supplier;Lcom/mojang/blaze3d/textures/GpuTextureView;Ljava/util/OptionalInt;)Lcom/mojang/blaze3d/systems/RenderPass;", at = @At("HEAD"))
    private void polydium$profilePass(final CallbackInfoReturnable<?> cir, @Local(argsOnly = true) final Supplier<String> label) {
        if (!GpuProfiler.recording) return;
        // The label Supplier is handed to pass() as received, without calling get(), and this
        // happens before beginPass(null).
        GpuProfiler.pass(label);
        GpuProfiler.beginPass(null);
    }

    /**
     * Runs once createRenderPass has built the pass, so the span measures pass creation and not
     * the draws later recorded into the returned pass.
     */
    @Inject(method = "createRenderPass(Ljava/util/function/Supplier;Lcom/mojang/blaze3d/textures/GpuTextureView;Ljava/util/OptionalInt;)Lcom/mojang/blaze3d/systems/RenderPass;", at = @At("RETURN"))
    private void polydium$profilePassEnd(final CallbackInfoReturnable<?> cir) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }

    /**
     * Two of the clear targets are named without a descriptor, so every overload with those names
     * is hooked.
     */
    @Inject(method = {"clearColorTexture", "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;ILcom/mojang/blaze3d/textures/GpuTexture;D)V", "clearDepthTexture"}, at = @At("HEAD"), require = 0)
    private void polydium$profileClear(final CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_CLEAR);
    }

    @Inject(method = {"writeToBuffer", "copyToBuffer", "writeToTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Lnet/minecraft/class_1011;)V", "copyBufferToTexture"}, at = @At("HEAD"), require = 0)
    private void polydium$profileUpload(final CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_UPLOAD);
    }

    @Inject(method = {"copyTextureToBuffer(Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/buffers/GpuBuffer;ILjava/lang/Runnable;I)V", "copyTextureToTexture"}, at = @At("HEAD"), require = 0)
    private void polydium$profileCopy(final CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_COPY);
    }

    /**
     * One RETURN hook closes the spans for clear, upload and copy, so its method list must stay
     * the union of those three HEAD lists or a begin is left without an end.
     */
    @Inject(method = {"clearColorTexture", "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;ILcom/mojang/blaze3d/textures/GpuTexture;D)V", "clearDepthTexture", "writeToBuffer", "copyToBuffer", "writeToTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Lnet/minecraft/class_1011;)V", "copyBufferToTexture", "copyTextureToBuffer(Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/buffers/GpuBuffer;ILjava/lang/Runnable;I)V", "copyTextureToTexture"}, at = @At("RETURN"), require = 0)
    private void polydium$profileOpEnd(final CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }

    /**
     * Present has its own begin and end pair rather than sharing the RETURN hook used by the other
     * operations.
     */
    @Inject(method = "presentTexture", at = @At("HEAD"), require = 0)
    private void polydium$profilePresent(final CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_PRESENT);
    }

    @Inject(method = "presentTexture", at = @At("RETURN"), require = 0)
    private void polydium$profilePresentEnd(final CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }
}
