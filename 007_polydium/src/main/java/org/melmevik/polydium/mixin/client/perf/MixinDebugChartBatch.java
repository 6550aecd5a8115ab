/*
 * Intercepts each call to this class_8755 drawing method and passes its graphics, x and width
 * arguments unchanged to the original body.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_332;
import net.minecraft.class_8755;

import org.melmevik.polydium.client.PolydiumToggles;
import org.melmevik.polydium.client.perf.DebugChartBatch;
import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps the debug chart rendering method in a DebugChartBatch begin/end pair
 * while the debugChartBatch toggle is enabled.
 * @see DebugChartBatch
 */
@Mixin(class_8755.class)
public abstract class MixinDebugChartBatch {

    @WrapMethod(
        method = "method_53472"
    )
    private void polydium$batchChart(final class_332 graphics, final int x, final int width, final Operation<Void> original) {
        // The toggle is read on every call, so changing it applies from the next chart draw, and
        // no batch is opened while it is off.
        if (!PolydiumToggles.debugChartBatch) {
            original.call(graphics, x, width);
            return;
        }
        DebugChartBatch.begin();
        try {
            original.call(graphics, x, width);
        } finally {
            DebugChartBatch.end();
        }
    }
}
