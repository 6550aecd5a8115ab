/*
 * Signals a frame boundary to GpuProfiler at the start of class_757.method_3192.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import net.minecraft.class_757;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frame boundary for the GPU profiler: advances the profiler at the start of each frame render.
 */
@Mixin(class_757.class)
public abstract class MixinGpuProfileFrame {

    @Inject(method = "method_3192", at = @At("HEAD"))
    private void polydium$advanceGpuFrame(CallbackInfo ci) {
        // At HEAD this runs before any of method_3192's own code, so draws it issues fall after
        // the boundary.
        GpuProfiler.frame();
    }
}
