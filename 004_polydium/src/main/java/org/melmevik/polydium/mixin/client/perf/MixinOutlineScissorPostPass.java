/*
 * Wraps the draw call in class_283's method_67884. For a pass that OutlineScissor recognizes as
 * the outline pass, the draw is skipped when OutlineScissor reports the output target's area
 * empty; otherwise a scissor is enabled on the render pass before drawing. All other passes draw
 * unchanged.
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

@Mixin(class_283.class)
public abstract class MixinOutlineScissorPostPass {
	@WrapOperation(method = "method_67884", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;draw(II)V"))
	private void polydium$drawInsideOutline(
		RenderPass renderPass,
		int firstVertex,
		int vertexCount,
		Operation<Void> original,
		@Local class_276 outputTarget
	) {
		if (OutlineScissor.isOutlinePass((class_283) (Object) this)) {
			// Returning without calling original leaves the draw out entirely.
			if (OutlineScissor.isEmpty(outputTarget.field_1482, outputTarget.field_1481)) return;
			// The scissor is set on this same render pass before the draw, so the draw is limited
			// by it.
			OutlineScissor.enableScissor(renderPass, outputTarget.field_1482, outputTarget.field_1481);
		}

		// Non-outline passes reach here untouched, with their original vertex range.
		original.call(renderPass, firstVertex, vertexCount);
	}
}
