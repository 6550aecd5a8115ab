/*
 * Cancels method_31703 at its head whenever IdleBlockEntityTicks.isIdle returns true for the
 * wrapped block entity, so no part of that tick runs. What counts as idle is decided entirely by
 * IdleBlockEntityTicks.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_2586;

import org.melmevik.polydium.client.perf.IdleBlockEntityTicks;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the tick of a block entity's ticker wrapper while
 * {@link IdleBlockEntityTicks} reports the block entity as idle.
 */
@Mixin(targets = "net/minecraft/class_2818$class_5563")
public abstract class MixinIdleBlockEntityTick {

	@Shadow
	@Final
	private class_2586 field_27224;

	@Inject(method = "method_31703", at = @At("HEAD"), cancellable = true)
	private void polydium$skipIdleTick(CallbackInfo ci) {
		if (IdleBlockEntityTicks.isIdle(this.field_27224)) {
			ci.cancel();
		}
	}
}
