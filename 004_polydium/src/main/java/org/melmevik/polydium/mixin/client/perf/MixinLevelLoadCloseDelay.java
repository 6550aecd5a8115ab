/*
 * Returns 0 in place of the field_61937 read in class_11653's method_72902 whenever
 * PolydiumToggles.hideLevelLoadingScreen is set.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.class_11653;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Skips the level loading screen's close delay when hideLevelLoadingScreen is enabled.
 */
@Mixin(class_11653.class)
public abstract class MixinLevelLoadCloseDelay {
	@ModifyExpressionValue(
		method = "method_72902",
		at = @At(value = "FIELD", target = "Lnet/minecraft/class_11653;field_61937:J")
	)
	private long polydium$skipCloseDelay(long delay) {
		// The toggle is read at every field access, so changing it takes effect on the next read.
		return PolydiumToggles.hideLevelLoadingScreen ? 0L : delay;
	}
}
