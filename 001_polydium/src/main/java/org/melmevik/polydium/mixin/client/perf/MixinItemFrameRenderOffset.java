/*
 * Builds one offset vector per facing when the class loads. Inside method_23174, each newly
 * constructed vector is swapped for the entry of the frame's facing when all three coordinates are
 * exactly equal. Any mismatch falls back to the original constructor, so the returned values
 * always equal the computed ones.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.class_1533;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_915;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Returns the item-frame render offset from a precomputed table when it matches
 * the computed values, instead of allocating a new Vec3d on every call.
 */
@Mixin(class_915.class)
public abstract class MixinItemFrameRenderOffset {

	// One offset per facing, indexed by ordinal
	@Unique
	private static final class_243[] polydium$OFFSETS = polydium$offsets();

	@WrapOperation(
		method = "method_23174(Lnet/minecraft/class_1533;F)Lnet/minecraft/class_243;",
		at = @At(value = "NEW", target = "(DDD)Lnet/minecraft/class_243;")
	)
	private class_243 polydium$sharedRenderOffset(double x, double y, double z, Operation<class_243> original, @Local(argsOnly = true) class_1533 frame) {
		// The frame's method_5735 facing picks the table entry by ordinal.
		var offset = polydium$OFFSETS[frame.method_5735().ordinal()];
		// Exact double comparison: the table must build each value the same way, float product
		// widened to double, or no entry matches.
		return offset.field_1352 == x
			&& offset.field_1351 == y
			&& offset.field_1350 == z
			? offset : original.call(x, y, z);
	}

	@Unique
	private static class_243[] polydium$offsets() {
		var directions = class_2350.values();
		var offsets = new class_243[directions.length];

		for (var direction : directions) {
			// x and z are the facing's method_10148 and method_10165 steps times 0.3F, computed in
			// float, and y is always -0.25; e.g. a step of 0 gives 0.0.
			offsets[direction.ordinal()] = new class_243(
				direction.method_10148() * 0.3F,
				-0.25,
				direction.method_10165() * 0.3F
			);
		}

		return offsets;
	}

}
