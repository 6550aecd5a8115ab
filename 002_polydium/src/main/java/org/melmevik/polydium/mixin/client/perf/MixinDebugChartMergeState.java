/*
 * Routes rectangle submissions on class_11246 through DebugChartMerge and flushes held rectangles
 * at the start of each listed submission method, so held rectangles are submitted before anything
 * that follows them.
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
 * Hands submitted rectangles to {@code DebugChartMerge} and flushes the held ones before any other submission.
 */
@Mixin(class_11246.class)
public class MixinDebugChartMergeState {
    @Inject(method = "method_70919", at = @At("HEAD"), cancellable = true)
    private void polydium$holdRectangle(class_11244 rectangle, CallbackInfo ci) {
        // When hold accepts the rectangle, cancelling skips the original submission, so the
        // rectangle is not added twice.
        if (DebugChartMerge.hold((class_11246) (Object) this, rectangle)) {
            ci.cancel();
        }
    }

    /**
     * Flushing at HEAD of these methods keeps held rectangles ahead of the element being added.
     */
    @Inject(
        method = {
            "method_70921", "method_70920", "method_70922", "method_71996", "method_71997",
            "method_71059", "method_71299", "method_71067", "method_71073", "method_70926"
        },
        at = @At("HEAD")
    )
    private void polydium$flushRectangles(CallbackInfo ci) {
        DebugChartMerge.flush();
    }
}
