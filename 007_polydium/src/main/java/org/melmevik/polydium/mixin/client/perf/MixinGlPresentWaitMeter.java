/*
 * Wraps the OpenGL surface's present call so that, with vsync off, the time it blocks is recorded
 * by GpuWaitMeter between beginWait and endWait.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;

import org.melmevik.polydium.client.perf.GpuWaitMeter;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Measures the time spent in {@code present} as GPU wait time while vsync is off. With vsync on the
 * call is left untimed.
 */
@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlSurface")
public abstract class MixinGlPresentWaitMeter {

    @WrapMethod(method = "present")
    private void polydium$timeSwap(Operation<Void> original) {
        // The vsync option is read on every call, so toggling it takes effect on the next present.
        if (Minecraft.getInstance().options.enableVsync().get()) {
            original.call();
            return;
        }
        GpuWaitMeter.beginWait();
        original.call();
        GpuWaitMeter.endWait();
    }
}
