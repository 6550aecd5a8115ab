/*
 * Gives blitAndBlendToTexture's blend draw the same treatment as outline post passes, but only
 * while OutlineScissor reports a blit in progress. In that window the draw is skipped when the
 * scissor area is empty and otherwise scissored to this target's size. Outside it the draw runs
 * unchanged.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderTarget.class)
public abstract class MixinOutlineScissorRenderTarget {
    /** Scissors the blend draw while the outline scissor is blitting. */
    @WrapOperation(
            method = "blitAndBlendToTexture",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;draw(II)V"))
    private void polydium$blendInsideOutline(RenderPass renderPass, int firstVertex, int vertexCount,
                                             Operation<Void> original) {
        // The blitting flag is kept by OutlineScissor, so only blends run while it is set are
        // scissored or skipped.
        if (OutlineScissor.isBlitting()) {
            // Cast through Object because the compiler does not see the mixin class as a
            // RenderTarget.
            RenderTarget target = (RenderTarget) (Object) this;
            if (OutlineScissor.isEmpty(target.width, target.height)) {
                return;
            }
            OutlineScissor.enableScissor(renderPass, target.width, target.height);
        }
        original.call(renderPass, firstVertex, vertexCount);
    }
}
