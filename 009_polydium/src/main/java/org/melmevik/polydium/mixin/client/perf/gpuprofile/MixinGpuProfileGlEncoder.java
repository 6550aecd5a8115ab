/*
 * Wraps the GL command encoder's render-pass creation, clear, upload, copy and present calls in
 * GpuProfiler scopes while recording is on. Each HEAD injector opens a scope: beginPass for
 * passes, or beginOp with an OP_ constant for the rest. A matching RETURN injector closes it with
 * end(null), so each open is paired with one close on the same method. Every hook checks
 * GpuProfiler.recording first and does nothing when it is off. Only the render-pass hooks are
 * required; the rest use require = 0.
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

@Mixin(targets = "net.minecraft.class_10860") // the GL command encoder
public abstract class MixinGpuProfileGlEncoder {

    // --- passes -----------------------------------------------------------

    /**
     * While recording, times render pass creation under the pass's label.
     */
    @Inject(method = {"createRenderPass(Ljava/util/function/Supplier;Lcom/mojang/blaze3d/textures/GpuTextureView;Ljava/util/OptionalInt;)Lcom/mojang/blaze3d/systems/RenderPass;",}, at = @At("HEAD"))
    private void polydium$profilePass(CallbackInfoReturnable<?> cir, @Local(argsOnly = true) Supplier<String> label) {
        // The label supplier is handed to pass() before beginPass opens the timed scope; this
        // method passes the supplier on without calling get() itself.
        if (!GpuProfiler.recording) return;
        GpuProfiler.pass(label);
        GpuProfiler.beginPass(null);
    }

    /**
     * Closes the scope opened by polydium$profilePass; both injectors target the same descriptor,
     * so they pair one-to-one.
     */
    @Inject(method = {"createRenderPass(Ljava/util/function/Supplier;Lcom/mojang/blaze3d/textures/GpuTextureView;Ljava/util/OptionalInt;)Lcom/mojang/blaze3d/systems/RenderPass;",}, at = @At("RETURN"))
    private void polydium$profilePassEnd(CallbackInfoReturnable<?> cir) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }

    // --- transfer ops -------------------------------------------------------

    /**
     * require = 0: these targets are optional; a missing method is skipped
     * instead of failing the mixin.
     */
    @Inject(method = {"clearColorTexture", "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;ILcom/mojang/blaze3d/textures/GpuTexture;D)V", "clearDepthTexture",}, at = @At("HEAD"), require = 0)
    private void polydium$profileClear(CallbackInfo ci) {
        // Opens an OP_CLEAR scope that polydium$profileOpEnd closes at RETURN.
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_CLEAR);
    }

    /**
     * Uploads share one OP_UPLOAD scope type; the close also happens in polydium$profileOpEnd.
     */
    @Inject(method = {"writeToBuffer", "copyToBuffer", "writeToTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Lnet/minecraft/class_1011;)V", "copyBufferToTexture",}, at = @At("HEAD"), require = 0)
    private void polydium$profileUpload(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_UPLOAD);
    }

    @Inject(method = {"copyTextureToBuffer(Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/buffers/GpuBuffer;JLjava/lang/Runnable;I)V", "copyTextureToTexture",}, at = @At("HEAD"), require = 0)
    private void polydium$profileCopy(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_COPY);
    }

    /**
     * Lists the union of every HEAD target above, so one hook closes every clear, upload or copy
     * scope. A target added to a HEAD list must also be added here, or its scope is never ended.
     * For example, clearDepthTexture opens OP_CLEAR at HEAD and ends here at RETURN.
     */
    @Inject(method = {"clearColorTexture", "clearColorAndDepthTextures(Lcom/mojang/blaze3d/textures/GpuTexture;ILcom/mojang/blaze3d/textures/GpuTexture;D)V", "clearDepthTexture", "writeToBuffer", "copyToBuffer", "writeToTexture(Lcom/mojang/blaze3d/textures/GpuTexture;Lnet/minecraft/class_1011;)V", "copyBufferToTexture", "copyTextureToBuffer(Lcom/mojang/blaze3d/textures/GpuTexture;Lcom/mojang/blaze3d/buffers/GpuBuffer;JLjava/lang/Runnable;I)V", "copyTextureToTexture",}, at = @At("RETURN"), require = 0)
    private void polydium$profileOpEnd(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }

    // --- present ------------------------------------------------------------

    @Inject(method = "presentTexture", at = @At("HEAD"), require = 0)
    private void polydium$profilePresent(CallbackInfo ci) {
        // Present gets its own OP_PRESENT scope, closed by the RETURN hook below on the same
        // method.
        if (GpuProfiler.recording) GpuProfiler.beginOp(null, GpuProfiler.OP_PRESENT);
    }

    @Inject(method = "presentTexture", at = @At("RETURN"), require = 0)
    private void polydium$profilePresentEnd(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }

}
