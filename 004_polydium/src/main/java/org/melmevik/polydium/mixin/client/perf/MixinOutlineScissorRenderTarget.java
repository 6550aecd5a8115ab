/*
 * Applies the same wrapping to the draw in class_276's method_68445. Here it is gated by
 * OutlineScissor.isBlitting instead of a pass check, and it uses this target's own field_1482 and
 * field_1481.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderPass;

import net.minecraft.class_276;

import org.melmevik.polydium.client.perf.OutlineScissor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_276.class)
public abstract class MixinOutlineScissorRenderTarget {
	@WrapOperation(method = "method_68445", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderPass;draw(II)V"))
	private void polydium$blendInsideOutline(RenderPass renderPass, int firstVertex, int vertexCount, Operation<Void> original) {
		// The flag comes from OutlineScissor, so only draws made while it reports a blit are
		// changed.
		if (OutlineScissor.isBlitting()) {
			class_276 target = (class_276) (Object) this;
			// An empty area skips the draw entirely, without calling original.
			if (OutlineScissor.isEmpty(target.field_1482, target.field_1481)) return;
			OutlineScissor.enableScissor(renderPass, target.field_1482, target.field_1481);
		}

		// Draws made while no blit is reported run exactly as before, with no scissor added here.
		original.call(renderPass, firstVertex, vertexCount);
	}
}
