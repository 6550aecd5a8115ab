/*
 * Wraps drawIndexed in class_276's method_68445 and acts only while OutlineScissor.isBlitting() is
 * true, which the level renderer mixin sets around one call. In that window, the draw is skipped
 * when isEmpty reports nothing for this target's field_1482 and field_1481 values, and is
 * scissored to them otherwise.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderPass;

import net.minecraft.class_276;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Scissors the outline blit to the drawn outline area, or skips it when nothing was drawn. */
@Mixin(class_276.class)
public abstract class MixinOutlineScissorRenderTarget {
    @WrapOperation(method = "method_68445", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;drawIndexed(II)V"))
    private void polydium$blendInsideOutline(RenderPass renderPass, int instances, int firstInstance, Operation<Void> original) {
        // Any other call to method_68445 sees false here and draws unchanged.
        if (OutlineScissor.isBlitting()) {
            class_276 target = (class_276) (Object) this;
            if (OutlineScissor.isEmpty(target.field_1482, target.field_1481)) {
                return;
            }
            OutlineScissor.enableScissor(renderPass, target.field_1482, target.field_1481);
        }
        original.call(renderPass, instances, firstInstance);
    }
}
