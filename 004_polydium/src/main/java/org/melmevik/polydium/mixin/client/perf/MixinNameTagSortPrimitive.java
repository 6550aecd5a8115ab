/*
 * Replaces the comparator passed to List.sort in method_73014 with one static comparator that
 * orders entries by comp_4521 in descending order.
 */
package org.melmevik.polydium.mixin.client.perf;

import java.util.Comparator;

import net.minecraft.class_11661;
import net.minecraft.class_11689;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Far-to-near sort of the name tag list with a primitive double comparison.
 */
@Mixin(class_11689.class)
public class MixinNameTagSortPrimitive {
	/**
	 * Arguments are swapped so larger values come first. Example: a at 9.0 and b at 4.0 gives
	 * Double.compare(4.0, 9.0) = -1, so a sorts before b. NaN, which Double.compare ranks highest,
	 * sorts first.
	 */
	@Unique
	private static final Comparator<class_11661.class_11672> polydium$FARTHEST_FIRST
		= (a, b) -> Double.compare(b.comp_4521(), a.comp_4521());

	@ModifyArg(
		method = "method_73014",
		at = @At(value = "INVOKE", target = "Ljava/util/List;sort(Ljava/util/Comparator;)V")
	)
	private Comparator<class_11661.class_11672> polydium$sortWithoutBoxing(Comparator<class_11661.class_11672> comparator) {
		// The incoming comparator is ignored, and one shared instance serves every call.
		return polydium$FARTHEST_FIRST;
	}
}
