/*
 * Brackets each debug chart's render-state extraction with paired DebugChartMerge calls.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debugchart.AbstractDebugChart;

import org.melmevik.polydium.client.perf.DebugChartMerge;
import org.spongepowered.asm.mixin.Mixin;

// Opens a DebugChartMerge session for the duration of the chart's extractRenderState.
@Mixin(AbstractDebugChart.class)
public class MixinDebugChartMerge {
    @WrapMethod(method = "extractRenderState")
    private void polydium$mergeRectangles(GuiGraphicsExtractor graphics, int x, int width, int bottom, Operation<Void> original) {
        DebugChartMerge.begin();

        // end runs in finally, so an exception from the original extraction still closes the
        // session instead of leaving it open for later drawing.
        try {
            original.call(graphics, x, width, bottom);
        } finally {
            DebugChartMerge.end();
        }
    }
}
