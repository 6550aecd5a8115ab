/*
 * When a new effect would sit right after one of the last two queued effects and match its
 * vertical span, depth and color, the earlier effect is widened instead of a new entry being
 * added, which keeps the list shorter. The merge applies only when the toggle is on and both
 * effects have alpha 1.0.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.List;

import net.minecraft.class_382;

import org.melmevik.polydium.client.PolydiumToggles;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Extends an adjacent opaque effect quad of the same color instead of adding a new one. */
@Mixin(targets = "net/minecraft/class_327$class_5232")
public abstract class MixinTextEffectMerge {

	@Shadow
	private List<class_382.class_328> field_24252;

	@WrapMethod(method = "method_27532")
	private void polydium$extendPreviousEffect(class_382.class_328 effect, Operation<Void> original) {
		List<class_382.class_328> effects = field_24252;
		var next = (BakedGlyphEffectAccessor) effect;
		// A null list or a disabled toggle falls through to the original add.
		if (effects != null && PolydiumToggles.textEffectMerge && next.polydium$a() == 1.0f) {
			int size = effects.size();
			// The scan looks at the newest entry and the one before it, and stops at index 0 for
			// shorter lists.
			for (int index = size - 1; index >= 0 && index >= size - 2; index--) {
				var previous = (BakedGlyphEffectAccessor) effects.get(index);
				// Merging needs next.x0 to be exactly previous.x1 minus 1. For example, previous
				// x1 10 and next x0 9 merge, while next x0 10 does not.
				if (previous.polydium$x1() - 1.0f != next.polydium$x0()
					|| previous.polydium$y0() != next.polydium$y0()
					|| previous.polydium$y1() != next.polydium$y1()
					|| previous.polydium$depth() != next.polydium$depth()
					|| previous.polydium$r() != next.polydium$r()
					|| previous.polydium$g() != next.polydium$g()
					|| previous.polydium$b() != next.polydium$b()
					|| previous.polydium$a() != 1.0f) {
					continue;
				}

				// The widened entry runs from previous.x0 to next.x1; the other fields are copied
				// from next, and they were just checked to be equal.
				effects.set(index, new class_382.class_328(
					previous.polydium$x0(), next.polydium$y0(), next.polydium$x1(), next.polydium$y1(),
					next.polydium$depth(), next.polydium$r(), next.polydium$g(), next.polydium$b(), 1.0f));
				return;
			}
		}
		original.call(effect);
	}
}
