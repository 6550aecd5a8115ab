/*
 * Calls GpuProfiler.shutdown at the head of VulkanDevice.close, so it runs before the device's own
 * close body.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VulkanDevice.class)
public abstract class MixinGpuProfileVulkanDevice {
    @Inject(method = "close", at = @At("HEAD"))
    private void polydium$closeProfilerStamps(CallbackInfo ci) {
        // Not gated on GpuProfiler.recording, so shutdown runs on every close.
        GpuProfiler.shutdown();
    }
}
