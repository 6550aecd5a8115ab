/*
 * Routes each rectangle given to method_70919 through DebugChartMerge.hold, and calls
 * DebugChartMerge.flush at the start of nine other methods of the same class so that flush runs
 * before any of them does its own work.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_11244;
import net.minecraft.class_11246;

import org.melmevik.polydium.client.perf.DebugChartMerge;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_11246.class)
public class MixinDebugChartMergeState {

	@Inject(method = "method_70919", at = @At("HEAD"), cancellable = true)
	private void polydium$holdRectangle(class_11244 rect, CallbackInfo ci) {
		// When hold returns true, the original method body is skipped entirely for this rectangle.
		if (DebugChartMerge.hold((class_11246) (Object) this, rect)) {
			ci.cancel();
		}
	}

	@Inject(method = {"method_70921", "method_70920", "method_70922", "method_71996", "method_71997", "method_71059", "method_71299", "method_71067", "method_70926"}, at = @At("HEAD"))
	private void polydium$flushRectangles(CallbackInfo ci) {
		DebugChartMerge.flush();
	}

}
