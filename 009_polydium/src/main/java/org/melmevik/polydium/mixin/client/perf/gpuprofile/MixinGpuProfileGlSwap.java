/*
 * Replaces the glfwSwapBuffers call in flipFrame with a wrapper that takes a start value from
 * GpuProfiler before the swap and hands it back afterwards. The swap itself always runs exactly
 * once, with the same window handle.
 */
package org.melmevik.polydium.mixin.client.perf.gpuprofile;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.melmevik.polydium.client.perf.gpuprofile.GpuProfiler;
import org.melmevik.polydium.vulkan.VulkanActive;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Times the GL buffer swap (glfwSwapBuffers) as the present wait. Skipped
 * when the Vulkan backend is active.
 */
@Mixin(targets = "com.mojang.blaze3d.systems.RenderSystem")
public abstract class MixinGpuProfileGlSwap {

    @WrapOperation(method = "flipFrame", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapBuffers(J)V", remap = false))
    private static void polydium$timeSwap(long window, Operation<Void> original) {
        // Under Vulkan the swap still runs but is untimed, so no present wait is recorded here.
        if (VulkanActive.active) {
            original.call(window);
            return;
        }
        // The start value is taken immediately before the call so the measured span covers only
        // the swap.
        long start = GpuProfiler.presentStart();
        original.call(window);
        GpuProfiler.presentWait(start, true);
    }

}
