/*
 * Wraps method_53472 so DebugChartMerge is begun before the chart draws and ended after.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_332;
import net.minecraft.class_8755;

import org.melmevik.polydium.client.perf.DebugChartMerge;
import org.spongepowered.asm.mixin.Mixin;

/** Lets DebugChartMerge merge the rectangles submitted while the chart is drawn. */
@Mixin(class_8755.class)
public class MixinDebugChartMerge {
    @WrapMethod(method = "method_53472")
    private void polydium$mergeRectangles(class_332 drawContext, int x, int width, Operation<Void> original) {
        DebugChartMerge.begin();
        try {
            original.call(drawContext, x, width);
        } finally {
            DebugChartMerge.end();
        }
    }
}
