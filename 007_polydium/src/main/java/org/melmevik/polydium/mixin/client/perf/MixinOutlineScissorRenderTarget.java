/*
 * Wraps the blend draw in RenderTarget.blitAndBlendToTexture. While OutlineScissor reports a blit
 * in progress, the blend is limited to the measured outline area, sized by this target's own width
 * and height.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.commands.RenderPass;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderTarget.class)
public abstract class MixinOutlineScissorRenderTarget {

    // while the outline is being blitted, the blend draw is skipped when nothing was measured and otherwise scissored to the measured area
    @WrapOperation(
        method = "blitAndBlendToTexture",
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/commands/RenderPass;draw(IIII)V")
    )
    private void polydium$blendInsideOutline(RenderPass renderPass, int vertexCount, int instanceCount, int firstVertex, int firstInstance, Operation<Void> original) {
        var target = (RenderTarget) (Object) this;
        // Outside an outline blit every target blends normally.
        if (OutlineScissor.isBlitting()) {
            // When nothing was measured the draw is dropped before any scissor is set. Otherwise
            // the scissor is enabled on this render pass just before the original draw runs.
            if (OutlineScissor.isEmpty(target.width, target.height)) return;
            OutlineScissor.enableScissor(renderPass, target.width, target.height);
        }
        original.call(renderPass, vertexCount, instanceCount, firstVertex, firstInstance);
    }

}
