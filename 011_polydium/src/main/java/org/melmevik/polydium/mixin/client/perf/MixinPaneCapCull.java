/*
 * Supplies a cull face for baked model faces that have none, in the bake methods of class_10802.
 * The value from class_783.comp_2867 is intercepted. When it and the element's comp_3730 are both
 * null, the element's from and to corners and the face direction go to PaneCapCull.cullFace, whose
 * answer replaces it.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_10802;
import net.minecraft.class_2350;
import net.minecraft.class_785;

import org.joml.Vector3fc;
import org.melmevik.polydium.client.perf.PaneCapCull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_10802.class)
public abstract class MixinPaneCapCull {
	// Faces without a cull face get one from PaneCapCull, based on the element's bounds.
	@ModifyExpressionValue(
		method = { "bake*", "method_67934*" },
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_783;comp_2867()Lnet/minecraft/class_2350;")
	)
	private static class_2350 polydium$capCullFace(class_2350 cullFace, @Local class_785 element, @Local class_2350 facing) {
		// An existing cull face, or any non-null comp_3730, leaves the value untouched.
		if (cullFace != null || element.comp_3730() != null) return cullFace;

		Vector3fc from = element.comp_3727();
		Vector3fc to = element.comp_3728();

		return PaneCapCull.cullFace(from.x(), from.y(), from.z(), to.x(), to.y(), to.z(), facing);
	}
}
