/*
 * Hooks Iris's composite renderAll so the GPU profiler times every composite draw and gives it a
 * pass name. At entry the profiler's label value is saved into a per-instance field, and at return
 * it is handed back to restoreLabels. In between, each _drawElements call is bracketed by
 * beginDraw and end, and the second GLDebug.pushGroup call renames the current pass to "Iris "
 * plus its group name. Every handler does nothing unless GpuProfiler.recording is set, and require
 * = 0 lets the mixin apply even when a target is not found.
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

/**
 * Names the composite passes Iris groups via
 * {@code GLDebug.pushGroup(id, name)}, so the profiler can rename its
 * anonymous draws. {@code remap=false}: Iris classes keep their real names.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.CompositeRenderer", remap = false)
public abstract class MixinGpuProfileIrisComposite {
    /**
     * Written only at renderAll's HEAD while recording, and read back at RETURN.
     */
    @Unique
    private long polydium$labels;

    @Inject(method = "renderAll", at = @At("HEAD"), require = 0)
    private void polydium$saveLabels(CallbackInfo ci) {
        if (GpuProfiler.recording) polydium$labels = GpuProfiler.labels();
    }

    @Inject(method = "renderAll", at = @At("RETURN"), require = 0)
    private void polydium$restoreLabels(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.restoreLabels(polydium$labels);
    }

    // The second pushGroup(id, name) call names the pass that follows.
    @WrapOperation(method = "renderAll", at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/gl/GLDebug;pushGroup(ILjava/lang/String;)V", ordinal = 1), require = 0)
    private void polydium$labelPass(int id, String name, Operation<Void> original) {
        // The original pushGroup runs first, so Iris's debug group still opens unchanged before
        // the profiler pass is renamed.
        original.call(id, name);
        if (GpuProfiler.recording) GpuProfiler.renamePass("Iris " + name);
    }

    // Brackets each composite draw; renamed to "Iris <pass name>" by
    // polydium$labelPass above.
    @Inject(method = "renderAll", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_drawElements(IIIJ)V"), require = 0)
    private void polydium$profileDraw(CallbackInfo ci) {
        // Opens the profiled draw just before _drawElements runs; the AFTER-shifted handler below
        // closes it, so each draw call gets one begin and one end.
        if (GpuProfiler.recording) GpuProfiler.beginDraw(null, "iris:composite", 1);
    }

    @Inject(method = "renderAll", at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/backend/opengl/GlStateManager;_drawElements(IIIJ)V", shift = At.Shift.AFTER), require = 0)
    private void polydium$profileDrawEnd(CallbackInfo ci) {
        if (GpuProfiler.recording) GpuProfiler.end(null);
    }
}
