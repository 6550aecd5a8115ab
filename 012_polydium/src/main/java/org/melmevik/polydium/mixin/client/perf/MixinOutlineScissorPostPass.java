/*
 * Only post passes that OutlineScissor recognizes as outline passes are affected; all other passes
 * draw unchanged. The scissor state lives in OutlineScissor's static methods and is sized from the
 * pass's output target.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;

import net.minecraft.client.renderer.PostPass;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Scissors the draws of outline post passes, skipping them when the scissor area is empty. */
@Mixin(PostPass.class)
public abstract class MixinOutlineScissorPostPass {
    @WrapOperation(
            method = "lambda$addToFrame$1",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;draw(II)V"))
    private void polydium$drawInsideOutline(RenderPass renderPass, int firstVertex, int vertexCount,
                                            Operation<Void> original,
                                            @Local RenderTarget outputTarget) {
        if (OutlineScissor.isOutlinePass((PostPass) (Object) this)) {
            // Returning without calling original drops the draw entirely, since there is nothing
            // to draw when the scissor area is empty.
            if (OutlineScissor.isEmpty(outputTarget.width, outputTarget.height)) {
                return;
            }
            // The scissor is set on this render pass before the original draw runs, so it applies
            // to that draw.
            OutlineScissor.enableScissor(renderPass, outputTarget.width, outputTarget.height);
        }
        original.call(renderPass, firstVertex, vertexCount);
    }
}
