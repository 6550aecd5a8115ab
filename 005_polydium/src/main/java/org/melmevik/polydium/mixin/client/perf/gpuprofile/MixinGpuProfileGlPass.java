/*
 * Feeds the pipeline changes and draw calls of a class_10866 pass into GpuProfiler. setPipeline
 * reports each newly bound pipeline together with a function that yields its location string. Each
 * draw method is wrapped in beginDraw at HEAD and end at RETURN, with the draw count passed to
 * beginDraw.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Collection;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports the bound pipeline and brackets each draw call of a render pass with its draw count. */
@Mixin(targets = "net/minecraft/class_10866")
public abstract class MixinGpuProfileGlPass {
    @Inject(method = "setPipeline", at = @At("HEAD"))
    private void polydium$profilePipeline(RenderPipeline pipeline, CallbackInfo ci) {
        // The location is handed over as a function instead of being turned into a string here.
        if (GpuProfiler.recording) GpuProfiler.pipeline(pipeline, p -> p.getLocation().toString());
    }

    // the single-draw entry points each count as one draw: a begin→end pair brackets it
    @Inject(method = {"drawIndexed", "draw", "multiDrawIndexed", "drawIndexedIndirect", "multiDraw", "drawIndirect"}, at = @At("HEAD"), require = 0)
    private void polydium$profileDraw(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.beginDraw(null, 1);
    }

    @Inject(method = "drawMultipleIndexed", at = @At("HEAD"))
    private void polydium$profileDraws(CallbackInfo ci, @Local(argsOnly = true, ordinal = 0) Collection<?> draws) {
        if (GpuProfiler.recording) GpuProfiler.beginDraw(null, draws.size());
    }

    /**
     * drawMultipleIndexed is listed here as well as in polydium$profileDraws, so its scope closes
     * too. Both HEAD lists together must match this one.
     */
    @Inject(method = {"drawIndexed", "draw", "multiDrawIndexed", "drawIndexedIndirect", "multiDraw", "drawIndirect", "drawMultipleIndexed"},
            at = @At("RETURN"), require = 0)
    private void polydium$profileDrawEnd(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }
}
