/*
 * Wraps GlSurface.present to time the swap. presentStart supplies a start value, the original
 * present runs, and that value is passed to presentWait with true. Unlike the other profiler
 * hooks, this one does not check the recording flag.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlSurface")
public abstract class MixinGpuProfileGlSwap {

    @WrapMethod(method = "present")
    private void polydium$timeSwap(Operation<Void> original) {
        long start = GpuProfiler.presentStart();
        // The start value is taken before the original call so presentWait can cover the full
        // duration of present.
        original.call();
        GpuProfiler.presentWait(start, true);
    }
}
