/*
 * Wraps drawIndexed in class_283's method_67884. For a pass that OutlineScissor marks as an
 * outline pass, the draw is skipped when isEmpty reports nothing for the output target's
 * field_1482 and field_1481 values. Otherwise it runs with a scissor set from those values. All
 * other passes draw unchanged.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.systems.RenderPass;

import net.minecraft.class_276;
import net.minecraft.class_283;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scissors outline passes to the drawn outline area, and skips their draw when nothing
 * was drawn into the output target.
 */
@Mixin(class_283.class)
public abstract class MixinOutlineScissorPostPass {
    @WrapOperation(method = "method_67884", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;drawIndexed(II)V"))
    private void polydium$drawInsideOutline(RenderPass renderPass, int instances, int firstInstance, Operation<Void> original, @Local class_276 outputTarget) {
        if (OutlineScissor.isOutlinePass((class_283) (Object) this)) {
            // Returning here skips only the draw; the pass set-up before this call has already
            // run.
            if (OutlineScissor.isEmpty(outputTarget.field_1482, outputTarget.field_1481)) {
                return;
            }
            // The scissor is set on this render pass just before the original draw.
            OutlineScissor.enableScissor(renderPass, outputTarget.field_1482, outputTarget.field_1481);
        }
        original.call(renderPass, instances, firstInstance);
    }
}
