/*
 * Profiles the OpenGL command encoder. Render-pass creation and texture presentation each become a
 * span that opens at HEAD and closes at RETURN. Every call passes null as the context, so begin
 * and end always match.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlCommandEncoder")
public abstract class MixinGpuProfileGlEncoder {

    @Inject(method = "createRenderPass", at = @At("HEAD"))
    private void polydium$profilePass(CallbackInfoReturnable<?> info) {
        // When not recording, the hook returns early and no span is opened.
        if (!GpuProfiler.recording)
            return;
        // No label is given here. Only the time spent inside createRenderPass is measured.
        GpuProfiler.beginPass(null);
    }

    @Inject(method = "createRenderPass", at = @At("RETURN"))
    private void polydium$profilePassEnd(CallbackInfoReturnable<?> info) {
        if (GpuProfiler.recording)
            GpuProfiler.end(null);
    }

    /**
     * require = 0 leaves this hook inert if presentTexture is absent. It is tagged with
     * OP_PRESENT.
     */
    @Inject(method = "presentTexture", at = @At("HEAD"), require = 0)
    private void polydium$profilePresent(CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.beginOp(null, GpuProfiler.OP_PRESENT);
    }

    @Inject(method = "presentTexture", at = @At("RETURN"), require = 0)
    private void polydium$profilePresentEnd(CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.end(null);
    }
}
