/*
 * Times every draw issued on a frontend render pass, using the pass as the profiler context. Each
 * draw variant calls GpuProfiler.beginDraw at HEAD with a draw count. A single draw counts as 1,
 * multi and indirect draws pass their drawCount argument, and drawMultipleIndexed passes the size
 * of its collection. One shared RETURN hook ends them all. setPipeline separately reports the
 * pipeline in use.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;

import java.nio.IntBuffer;
import java.util.Collection;

import org.lwjgl.PointerBuffer;
import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.mojang.renderpearl.frontend.FrontendRenderPass")
public abstract class MixinGpuProfileFrontendPass {

    @Inject(method = "setPipeline", at = @At("HEAD"))
    private void polydium$profilePipeline(CompiledRenderPipeline pipeline, CallbackInfo info) {
        // Only FrontendRenderPipeline instances are reported, and other pipeline types are
        // ignored. The profiler receives the name accessor rather than a resolved name.
        if (GpuProfiler.recording && pipeline instanceof FrontendRenderPipeline p)
            GpuProfiler.pipeline(p, FrontendRenderPipeline::name);
    }

    @Inject(method = {"drawIndexed", "draw"}, at = @At("HEAD"))
    private void polydium$profileDraw(CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.beginDraw(this, 1);
    }

    /**
     * Explicit descriptors pick out the interleaved-command overloads. multiDrawIndexed and
     * multiDraw also have overloads with separate count buffers, handled below.
     */
    @Inject(method = {"multiDrawIndexed(Ljava/nio/IntBuffer;III)V", "multiDraw(Ljava/nio/IntBuffer;III)V"},
            at = @At("HEAD"))
    private void polydium$profileInterleavedDraws(IntBuffer encodedCommands, int stride, int startIndex, int drawCount, CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.beginDraw(this, drawCount);
    }

    /**
     * This overload takes separate index pointers, counts and base vertices, and its draw count is
     * the final argument.
     */
    @Inject(method = "multiDrawIndexed(Lorg/lwjgl/PointerBuffer;Ljava/nio/IntBuffer;Ljava/nio/IntBuffer;I)V",
            at = @At("HEAD"))
    private void polydium$profileSeparateIndexedDraws(PointerBuffer indices, IntBuffer counts, IntBuffer baseVertices, int drawCount, CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.beginDraw(this, drawCount);
    }

    /**
     * This is the non-indexed overload with separate firsts and counts buffers.
     */
    @Inject(method = "multiDraw(Ljava/nio/IntBuffer;Ljava/nio/IntBuffer;I)V", at = @At("HEAD"))
    private void polydium$profileSeparateDraws(IntBuffer firsts, IntBuffer counts, int drawCount, CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.beginDraw(this, drawCount);
    }

    /**
     * For indirect draws, drawCount is the number of commands read from the buffer slice.
     */
    @Inject(method = {"drawIndexedIndirect", "drawIndirect"}, at = @At("HEAD"))
    private void polydium$profileIndirectDraws(GpuBufferSlice indirectBuffer, int drawCount, CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.beginDraw(this, drawCount);
    }

    @Inject(method = "drawMultipleIndexed", at = @At("HEAD"))
    private void polydium$profileDraws(CallbackInfo info, @Local(argsOnly = true, ordinal = 0) Collection<?> draws) {
        if (GpuProfiler.recording)
            GpuProfiler.beginDraw(this, draws.size());
    }

    /**
     * Names without descriptors match every overload, so each beginDraw above is paired with an
     * end on the same pass object. require = 0 covers names that are absent.
     */
    @Inject(method = {"drawIndexed", "multiDrawIndexed", "drawIndexedIndirect",
            "draw", "multiDraw", "drawIndirect", "drawMultipleIndexed"}, at = @At("RETURN"), require = 0)
    private void polydium$profileDrawEnd(CallbackInfo info) {
        if (GpuProfiler.recording)
            GpuProfiler.end(this);
    }
}
