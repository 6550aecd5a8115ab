/*
 * Within class_761's method_3243, after the first method_11961 call, each border bound read from
 * class_2784 is pulled inward by 0.01. This shrinks the drawn area by 0.02 along each axis.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Slice;

/**
 * Insets the world border bounds used for rendering by a small epsilon.
 */
@Mixin(class_761.class)
public abstract class MixinWorldBorderInset {

	/**
	 * The slice limits the change to getter calls after method_11961, so earlier reads of these
	 * bounds stay exact.
	 */
	@ModifyExpressionValue(
		method = "method_3243",
		slice = @Slice(from = @At(value = "INVOKE", target = "Lnet/minecraft/class_2784;method_11961(DD)D")),
		at = {
			@At(value = "INVOKE", target = "Lnet/minecraft/class_2784;method_11976()D"),
			@At(value = "INVOKE", target = "Lnet/minecraft/class_2784;method_11958()D")
		}
	)
	private double polydium$insetMin(double min) {
		// Raises the values from method_11976 and method_11958; with bounds -100 and 100, the
		// drawn span becomes -99.99 to 99.99.
		return min + 0.01;
	}

	@ModifyExpressionValue(
		method = "method_3243",
		slice = @Slice(from = @At(value = "INVOKE", target = "Lnet/minecraft/class_2784;method_11961(DD)D")),
		at = {
			@At(value = "INVOKE", target = "Lnet/minecraft/class_2784;method_11963()D"),
			@At(value = "INVOKE", target = "Lnet/minecraft/class_2784;method_11977()D")
		}
	)
	private double polydium$insetMax(double max) {
		// Lowers the values from method_11963 and method_11977 by the same 0.01.
		return max - 0.01;
	}
}
