/*
 * Calls EntityStateReuse.begin at the start of class_761's method_72917 and EntityStateReuse.end
 * when it returns.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_761;

import org.melmevik.polydium.client.perf.EntityStateReuse;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Brackets the level pass with the state reuse scope.
 */
@Mixin(class_761.class)
public class MixinEntityStateReusePass {
	@Inject(method = "method_72917", at = @At("HEAD"))
	private void polydium$beginStateReuse(CallbackInfo ci) {
		// Opens the scope before any entity state inside the method is requested.
		EntityStateReuse.begin();
	}

	@Inject(method = "method_72917", at = @At("RETURN"))
	private void polydium$endStateReuse(CallbackInfo ci) {
		// RETURN injects at every normal return, but not when an exception escapes, so end is
		// skipped in that case.
		EntityStateReuse.end();
	}
}
