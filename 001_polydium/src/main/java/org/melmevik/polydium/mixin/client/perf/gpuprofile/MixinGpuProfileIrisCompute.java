/*
 * Brackets each Iris ComputeProgram.dispatch(FF)V call with a GpuProfiler begin and end under the
 * label iris:compute. Both hooks act only while GpuProfiler.recording is set, so nothing is
 * recorded otherwise.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mark Iris compute dispatches. Pseudo with require = 0, since Iris is optional.
 */
@Pseudo
@Mixin(targets = "net/irisshaders/iris/gl/program/ComputeProgram", remap = false)
public abstract class MixinGpuProfileIrisCompute {

    @Inject(method = "dispatch(FF)V", at = @At("HEAD"), require = 0)
    private void polydium$profileDispatch(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            // Paired with the end(null) at RETURN, so the dispatch body runs between the two
            // profiler calls.
            GpuProfiler.beginDraw(null, "iris:compute", 0);
        }
    }

    @Inject(method = "dispatch(FF)V", at = @At("RETURN"), require = 0)
    private void polydium$profileDispatchEnd(CallbackInfo ci) {
        if (GpuProfiler.recording) {
            GpuProfiler.end(null);
        }
    }
}
