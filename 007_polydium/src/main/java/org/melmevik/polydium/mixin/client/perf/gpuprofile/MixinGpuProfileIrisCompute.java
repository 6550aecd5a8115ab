/*
 * Brackets each Iris ComputeProgram.dispatch(float, float) call with a GpuProfiler beginDraw
 * labelled "iris:compute" at HEAD and an end at RETURN, only while the profiler is recording.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Times Iris's compute shader dispatches. {@code remap=false}: Iris classes
 * keep their real names.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.gl.program.ComputeProgram", remap = false)
public abstract class MixinGpuProfileIrisCompute {
    @Inject(method = "dispatch(FF)V", at = @At("HEAD"), require = 0)
    private void polydium$profileDispatch(CallbackInfo ci) {
        // Passes 0 as the last argument, where the composite draws pass 1.
        if (GpuProfiler.recording) GpuProfiler.beginDraw(null, "iris:compute", 0);
    }

    @Inject(method = "dispatch(FF)V", at = @At("RETURN"), require = 0)
    private void polydium$profileDispatchEnd(CallbackInfo ci) {
        // RETURN covers every normal exit of dispatch, so each begun dispatch gets one end.
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }
}
