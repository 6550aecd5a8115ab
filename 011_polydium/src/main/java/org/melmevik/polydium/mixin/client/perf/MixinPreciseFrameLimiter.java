package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.PreciseFrameLimiter;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Paces to the display-FPS cap with {@link PreciseFrameLimiter} instead of vanilla's limiter. Only engages when the
 * precise frame limiter toggle is on and {@code fps > 0}; otherwise the vanilla path runs untouched.
 */
@Mixin(RenderSystem.class)
public abstract class MixinPreciseFrameLimiter {

	@WrapMethod(method = "limitDisplayFPS")
	private static void polydium$preciseLimit(int fps, Operation<Void> original) {
		// fps of zero or less goes to vanilla, which also keeps PreciseFrameLimiter from dividing
		// by zero.
		if (PolydiumToggles.preciseFrameLimiter && fps > 0) {
			PreciseFrameLimiter.limit(fps);
		} else {
			original.call(fps);
		}
	}
}
