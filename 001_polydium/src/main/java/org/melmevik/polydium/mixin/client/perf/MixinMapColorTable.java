/*
 * Replaces the class_3620.method_38480 call in method_1776 with MapColorTable.get for the same
 * packed id. The original operation is never called, so MapColorTable.get must return the
 * original's value for every id reaching here.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import org.melmevik.polydium.client.perf.MapColorTable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Looks map colours up in {@link MapColorTable} instead of computing them for every pixel.
 */
@Mixin(targets = "net/minecraft/class_330$class_331")
public class MixinMapColorTable {

	@WrapOperation(
		method = "method_1776",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_3620;method_38480(I)I")
	)
	private int polydium$lookUpColor(int packedId, Operation<Integer> original) {
		return MapColorTable.get(packedId);
	}

}
