/*
 * Defers single rectangle submissions to class_11246 so DebugChartMerge can combine consecutive
 * ones. method_70919 offers each rectangle to DebugChartMerge.hold. Every other listed submission
 * method first flushes what was held, so earlier rectangles keep their order relative to later
 * elements.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_11244;
import net.minecraft.class_11246;

import org.melmevik.polydium.client.perf.DebugChartMerge;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hold and collapse the consecutive debug-chart rectangles for a merged render.
 */
@Mixin(class_11246.class)
public class MixinDebugChartMergeState {
	@Inject(method = "method_70919", at = @At("HEAD"), cancellable = true)
	private void polydium$holdRectangle(class_11244 element, CallbackInfo ci) {
		// When hold returns true, DebugChartMerge keeps the element and the original submission is
		// cancelled; when it returns false, the element is submitted normally.
		if (DebugChartMerge.hold((class_11246) (Object) this, element)) ci.cancel();
	}

	/**
	 * Any other submission flushes the held rectangles first.
	 */
	@Inject(method = {
		"method_70921", "method_70920", "method_70922", "method_71996", "method_71997",
		"method_71059", "method_71299", "method_71067", "method_70926"
	}, at = @At("HEAD"))
	private void polydium$flushRectangles(CallbackInfo ci) {
		// Runs at HEAD, before the new element is added, so held rectangles land ahead of it.
		DebugChartMerge.flush();
	}
}
