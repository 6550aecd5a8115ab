/*
 * Advances the GPU profiler by one frame at the start of every Minecraft.renderFrame call.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import net.minecraft.client.Minecraft;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MixinGpuProfileFrame {

    /**
     * The HEAD point makes the frame advance happen before any pass or draw of that frame is
     * recorded. This is the only hook that ignores the recording flag.
     */
    @Inject(method = "renderFrame", at = @At("HEAD"))
    private void polydium$advanceGpuFrame(CallbackInfo ci) {
        GpuProfiler.frame();
    }
}
