/*
 * Wraps the indexed draw in class_283.method_67884 so that outline post passes are clipped to, or
 * dropped by, the region OutlineScissor has gathered this frame. Every other pass draws exactly as
 * before. The output target comes from the method's local via @Local, and its field_1482 and
 * field_1481 feed both the emptiness test and the scissor.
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
 * Scissors the draw of an outline post pass to the region tracked by {@link OutlineScissor},
 * skipping the draw entirely when that region is empty.
 */
@Mixin(class_283.class)
public abstract class MixinOutlineScissorPostPass {
    @WrapOperation(method = "method_67884",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderPass;drawIndexed(IIII)V"))
    private void polydium$drawInsideOutline(RenderPass renderPass, int baseVertex, int firstIndex, int indexCount,
                                            int instanceCount, Operation<Void> original,
                                            @Local class_276 outputTarget) {
        // The cast through Object is needed because the mixin class is not a class_283 subtype at
        // compile time.
        if (OutlineScissor.isOutlinePass((class_283) (Object) this)) {
            if (OutlineScissor.isEmpty(outputTarget.field_1482, outputTarget.field_1481)) {
                // nothing outlined inside the target: skip the draw
                return;
            }
            // The scissor is set on this render pass just before the original draw, so only this
            // draw is clipped.
            OutlineScissor.enableScissor(renderPass, outputTarget.field_1482, outputTarget.field_1481);
        }
        // Reached for every non-outline pass and for outline passes with a non-empty region.
        original.call(renderPass, baseVertex, firstIndex, indexCount, instanceCount);
    }
}
