/*
 * Times draw calls on GlRenderPass. setPipeline tells the profiler which pipeline the following
 * draws belong to. Each draw method opens a region with beginDraw carrying a draw count, and one
 * shared RETURN hook closes it with end(null). All hooks do nothing while GpuProfiler.recording is
 * false.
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

@Mixin(targets = "com.mojang.blaze3d.opengl.GlRenderPass")
public abstract class MixinGpuProfileGlPass {
    // Following draws are attributed to the pipeline's location; the name is
    // resolved lazily through the closure.
    @Inject(method = "setPipeline", at = @At("HEAD"))
    private void polydium$profilePipeline(RenderPipeline pipeline, CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // The pipeline object is passed together with a function that maps it back to its
            // location string, rather than a ready-made string.
            GpuProfiler.pipeline(pipeline, p -> p.getLocation().toString());
        }
    }

    // Single draw calls count as one draw each.
    @Inject(method = {"drawIndexed", "draw", "multiDrawIndexed", "drawIndexedIndirect", "multiDraw", "drawIndirect"}, at = @At("HEAD"), require = 0)
    private void polydium$profileDraw(CallbackInfo ci) {
        // The count is fixed at 1 for every method in this list, including multiDraw and
        // multiDrawIndexed.
        if (GpuProfiler.recording) GpuProfiler.beginDraw(null, 1);
    }

    // Batched overload: counts every draw in the collection.
    @Inject(method = "drawMultipleIndexed", at = @At("HEAD"))
    private void polydium$profileDraws(CallbackInfo ci,
            @Local(argsOnly = true, ordinal = 0) Collection<?> draws) {
        // ordinal = 0 binds the first Collection parameter. For a collection of 5 draws this calls
        // beginDraw(null, 5).
        if (GpuProfiler.recording) GpuProfiler.beginDraw(null, draws.size());
    }

    /**
     * drawMultipleIndexed is closed here as well, even though its HEAD hook is separate. Both
     * hooks must keep matching method lists.
     */
    @Inject(method = {"drawIndexed", "draw", "multiDrawIndexed", "drawIndexedIndirect", "multiDraw",
            "drawIndirect", "drawMultipleIndexed"}, at = @At("RETURN"), require = 0)
    private void polydium$profileDrawEnd(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }
}
