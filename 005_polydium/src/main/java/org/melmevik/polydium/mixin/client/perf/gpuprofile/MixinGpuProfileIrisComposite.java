/*
 * Hooks Iris' CompositeRenderer.renderAll while GpuProfiler is recording. It takes the profiler's
 * label state as a single long on entry and puts it back on return, so any renaming done during
 * the call does not outlast it. Inside the call, the pass is renamed right after Iris' second
 * debug group push.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Names Iris' composite/deferred passes in the profiler, saving the label state before renderAll
 * and restoring it afterwards. `require = 0`: a miss leaves the passes unnamed. */
@Pseudo
@Mixin(targets = "net/irisshaders/iris/pipeline/CompositeRenderer", remap = false)
public abstract class MixinGpuProfileIrisComposite {
    /**
     * This field carries the snapshot from the HEAD hook to the RETURN hook of one renderAll call
     * on this renderer. It starts at 0 and keeps its last value between calls.
     */
    @Unique
    private long polydium$labels;

    @Inject(method = "renderAll", at = @At("HEAD"), require = 0)
    private void polydium$saveLabels(CallbackInfo ci) {
        if (GpuProfiler.recording) polydium$labels = GpuProfiler.labels();
    }

    @Inject(method = "renderAll", at = @At("RETURN"), require = 0)
    private void polydium$restoreLabels(CallbackInfo ci) {
        // Restoring is gated only on recording at return. If recording began during the call, the
        // value written is whatever the field last held.
        if (GpuProfiler.recording) GpuProfiler.restoreLabels(polydium$labels);
    }

    /** Only the second pushGroup call in renderAll (ordinal = 1); the pass is renamed after Iris
     * has pushed its own group. */
    @WrapOperation(method = "renderAll", at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/gl/GLDebug;pushGroup(ILjava/lang/String;)V", ordinal = 1), require = 0)
    private void polydium$labelPass(int id, String name, Operation<Void> original) {
        // Iris' push runs unchanged before the rename, so the rename happens inside that group.
        original.call(id, name);
        // For example, a group name of "composite1" becomes "Iris composite1".
        if (GpuProfiler.recording) GpuProfiler.renamePass("Iris " + name);
    }
}
