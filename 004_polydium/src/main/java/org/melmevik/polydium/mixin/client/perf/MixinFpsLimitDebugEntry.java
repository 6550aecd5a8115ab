/*
 * Swaps the int constant 260 in class_11610's method_72751 for 1500.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_11610;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Replaces the frame rate limit constant 260 in the debug entry with 1500.
 */
@Mixin(class_11610.class)
public abstract class MixinFpsLimitDebugEntry {
	/**
	 * With no ordinal given, every int constant 260 in that method is matched, and each becomes
	 * 1500.
	 */
	@ModifyExpressionValue(
		method="method_72751",
		at=@At(value="CONSTANT", args="intValue=260")
	)
	private int polydium$unlimitedLabel(int original) {
		return 1500;
	}
}
