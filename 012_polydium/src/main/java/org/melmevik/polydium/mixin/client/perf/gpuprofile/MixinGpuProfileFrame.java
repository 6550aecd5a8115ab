/*
 * Injects at the head of GameRenderer.render, so GpuProfiler.frame() runs once on every render
 * call. It runs without checking GpuProfiler.recording, unlike the other profiler hooks, which
 * test that flag first.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import net.minecraft.client.renderer.GameRenderer;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Frame boundary: advances the profiler's frame at the start of each render.
@Mixin(GameRenderer.class)
public abstract class MixinGpuProfileFrame {
    @Inject(method = "render", at = @At("HEAD"))
    private void polydium$advanceGpuFrame(CallbackInfo ci) {
        GpuProfiler.frame();
    }
}
