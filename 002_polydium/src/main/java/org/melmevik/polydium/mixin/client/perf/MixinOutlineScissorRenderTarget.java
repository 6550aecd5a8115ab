/*
 * Clips the draw inside class_276.method_68445 only while OutlineScissor reports a blit, which the
 * class_761 mixin sets around its call in method_3254. Calls of method_68445 from anywhere else
 * draw unchanged. During a blit, the target's own field_1482 and field_1481 drive both the empty
 * check and the scissor.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderPass;

import net.minecraft.class_276;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Scissors the outline blit ({@code class_276.method_68445}) to the region tracked by
 * {@link OutlineScissor}. Outside a blit marked by {@link OutlineScissor#beginBlit()} the draw
 * passes through unchanged.
 */
@Mixin(class_276.class)
public abstract class MixinOutlineScissorRenderTarget {
    @WrapOperation(method = "method_68445",
            at = @At(value = "INVOKE",
                    target = "Lcom/mojang/blaze3d/systems/RenderPass;drawIndexed(IIII)V"))
    private void polydium$blendInsideOutline(RenderPass renderPass, int baseVertex, int firstIndex, int indexCount,
                                             int instanceCount, Operation<Void> original) {
        // Checked first, so non-outline calls cost one flag test and then run the original draw.
        if (!OutlineScissor.isBlitting()) {
            original.call(renderPass, baseVertex, firstIndex, indexCount, instanceCount);
            return;
        }
        // The cast through Object is needed because the mixin class is not a class_276 subtype at
        // compile time.
        class_276 target = (class_276) (Object) this;
        if (OutlineScissor.isEmpty(target.field_1482, target.field_1481)) {
            // nothing outlined inside the target: skip the draw
            return;
        }
        // The scissor is applied to this pass right before the draw it wraps.
        OutlineScissor.enableScissor(renderPass, target.field_1482, target.field_1481);
        original.call(renderPass, baseVertex, firstIndex, indexCount, instanceCount);
    }
}
