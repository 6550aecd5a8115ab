/*
 * Wraps GlCommandEncoder.awaitSubmit so that blocking waits with vsync off are recorded by
 * GpuWaitMeter. The signaled flag from the original call is returned unchanged.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;

import org.melmevik.polydium.client.perf.GpuWaitMeter;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Measures blocking {@code awaitSubmit} calls as GPU wait time while vsync is off. Zero-timeout
 * polls and vsync-on waits are left untimed.
 */
@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlCommandEncoder")
public abstract class MixinGlSubmitWaitMeter {

    @WrapMethod(method = "awaitSubmit")
    private boolean polydium$timeSubmitWait(long submitIndex, long nanos, Operation<Boolean> original) {
        // A zero nanos timeout only polls and returns at once, so there is no wait to time.
        // Vsync-on waits are skipped as in the present meter. Both cases pass the arguments
        // straight through.
        if (nanos == 0L || Minecraft.getInstance().options.enableVsync().get()) {
            return original.call(submitIndex, nanos);
        }
        GpuWaitMeter.beginWait();
        boolean signaled = original.call(submitIndex, nanos);
        GpuWaitMeter.endWait();
        return signaled;
    }
}
