package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.Minecraft;

import org.melmevik.polydium.client.perf.GpuWaitMeter;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Times {@code GlSurface.present()} as a GPU wait span on {@link GpuWaitMeter} while vsync is off.
 * With vsync on, present is left off the meter.
 */
@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlSurface")
public abstract class MixinGlPresentWaitMeter {

    @WrapMethod(method = "present")
    private void polydium$timeSwap(Operation<Void> original) {
        if (Minecraft.getInstance().options.enableVsync().get()) {
            original.call();
            return;
        }
        GpuWaitMeter.beginWait();
        original.call();
        GpuWaitMeter.endWait();
    }
}
