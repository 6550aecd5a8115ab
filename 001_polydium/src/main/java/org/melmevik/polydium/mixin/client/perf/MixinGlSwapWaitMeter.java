/*
 * Brackets the GLFW buffer swap in RenderSystem.flipFrame with GpuWaitMeter.beginWait and endWait.
 * When the boolean option from method_42433 on the client options is on, the swap runs without
 * either call.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_310;

import org.melmevik.polydium.client.perf.GpuWaitMeter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Times how long the buffer swap stalls each frame, unless the checked option is on. */
@Mixin(targets = "com/mojang/blaze3d/systems/RenderSystem")
public abstract class MixinGlSwapWaitMeter {

	@WrapOperation(
		method = "flipFrame",
		at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwSwapBuffers(J)V", remap = false)
	)
	private static void polydium$timeSwap(long window, Operation<Void> original) {
		if (class_310.method_1551().field_1690.method_42433().method_41753()) {
			original.call(window);
			return;
		}
		// beginWait and endWait stay paired directly around the swap, so the measured span covers
		// only that call.
		GpuWaitMeter.beginWait();
		original.call(window);
		GpuWaitMeter.endWait();
	}

}
