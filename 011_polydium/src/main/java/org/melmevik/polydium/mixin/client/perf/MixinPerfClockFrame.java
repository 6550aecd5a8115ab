/*
 * Increments PerfClock.frame at the start of every class_757.method_3192 call, so readers of that
 * counter see a new value on each call.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_757;

import org.melmevik.polydium.client.perf.PerfClock;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_757.class)
public class MixinPerfClockFrame {
	@Inject(method = "method_3192", at = @At("HEAD"))
	private void polydium$advancePerfFrame(CallbackInfo ci) {
		PerfClock.frame++;
	}
}
