package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_310;

import org.melmevik.polydium.client.perf.GpuWaitMeter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Charges the time spent inside {@code glfwSwapBuffers} to {@link GpuWaitMeter}, so the clock can show how much of a frame is
 * the CPU waiting on the GPU to present rather than doing work.
 *
 * <p>With VSync on the swap is not measured, since its wait is then the display's pacing rather than the GPU.
 */
@Mixin(targets = "com/mojang/blaze3d/systems/RenderSystem")
public abstract class MixinGlSwapWaitMeter {

	@WrapOperation(
		method = "flipFrame",
		at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapBuffers(J)V", remap = false)
	)
	private static void polydium$timeSwap(long window, Operation<Void> original) {
		// The VSync option is checked on every swap, so toggling it applies from the next frame.
		if (class_310.method_1551().field_1690.method_42433().method_41753()) {
			original.call(window);
			return;
		}

		// Begin and end bracket only the swap call; if it throws, endWait is never reached.
		GpuWaitMeter.beginWait();
		original.call(window);
		GpuWaitMeter.endWait();
	}
}
