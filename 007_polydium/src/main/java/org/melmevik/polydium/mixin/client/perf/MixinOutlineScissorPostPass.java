/*
 * Wraps the draw call inside a lambda of PostPass.addToFrame. For passes that OutlineScissor marks
 * as outline passes, the draw is limited to the measured outline area of the output target. All
 * other passes draw unchanged.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.commands.RenderPass;

import net.minecraft.client.renderer.PostPass;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PostPass.class)
public abstract class MixinOutlineScissorPostPass {

    // outline passes are skipped when nothing was measured and otherwise scissored to the measured area
    @WrapOperation(
        method = "lambda$addToFrame$1",
        at = @At(value = "INVOKE", target = "Lcom/mojang/renderpearl/api/commands/RenderPass;draw(IIII)V")
    )
    private void polydium$drawInsideOutline(RenderPass renderPass, int vertexCount, int instanceCount, int firstVertex, int firstInstance, Operation<Void> original, @Local RenderTarget outputTarget) {
        // The output target is captured as a local so that its width and height can be passed to
        // both the emptiness check and the scissor.
        if (OutlineScissor.isOutlinePass((PostPass) (Object) this)) {
            // The empty check comes first, so an empty measurement drops the draw before any
            // scissor is set on the render pass.
            if (OutlineScissor.isEmpty(outputTarget.width, outputTarget.height)) return;
            OutlineScissor.enableScissor(renderPass, outputTarget.width, outputTarget.height);
        }
        original.call(renderPass, vertexCount, instanceCount, firstVertex, firstInstance);
    }

}
