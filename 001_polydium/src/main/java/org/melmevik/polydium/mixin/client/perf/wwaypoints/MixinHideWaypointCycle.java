/*
 * Wraps the normalize call inside activeThreshold with a one-entry cache. When the raw array's
 * contents and the legacy value match the previous call, the previously returned array is handed
 * back without calling normalize.
 */
package org.melmevik.polydium.mixin.client.perf.wwaypoints;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Arrays;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com/wwaypoints/client/HideWaypointCycle", remap = false)
public class MixinHideWaypointCycle {
	@Unique private static int[] polydium$lastRaw;
	@Unique private static int polydium$lastLegacy;
	@Unique private static int[] polydium$lastCycle;

	@WrapOperation(method = "activeThreshold", at = @At(value = "INVOKE", target = "Lcom/wwaypoints/client/HideWaypointCycle;normalize([II)[I"), remap = false)
	private static int[] polydium$reuseCycle(int[] raw, int legacy, Operation<int[]> original) {
		// The lastCycle check keeps the first call from counting as a hit. Before any call,
		// lastRaw is null and lastLegacy is 0, and Arrays.equals treats two nulls as equal, so a
		// call with null and 0 would otherwise match.
		if (polydium$lastCycle != null && legacy == polydium$lastLegacy && Arrays.equals(raw, polydium$lastRaw)) return polydium$lastCycle;

		// A copy is stored, so a caller who later changes raw in place cannot make it compare
		// equal to the stored contents.
		polydium$lastRaw = raw == null ? null : raw.clone();
		polydium$lastLegacy = legacy;
		return polydium$lastCycle = original.call(raw, legacy);
	}
}
