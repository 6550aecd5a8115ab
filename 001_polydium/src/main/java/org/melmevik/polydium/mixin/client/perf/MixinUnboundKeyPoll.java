/*
 * Short-circuits class_3675's method_15987 so any negative key code reports not pressed without
 * running the original check.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A negative key code is never reported as pressed. */
@Mixin(class_3675.class)
public abstract class MixinUnboundKeyPoll {

	@Inject(method = "method_15987", at = @At("HEAD"), cancellable = true)
	private static void polydium$unboundKeyIsUp(CallbackInfoReturnable<Boolean> cir, @Local(argsOnly = true) int code) {
		// Setting the return value cancels the call, so the original body never sees the negative
		// code.
		if (code < 0) cir.setReturnValue(false);
	}
}
