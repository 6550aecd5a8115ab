/*
 * Reuses one HashMap per class_11944 instance in place of the new HashMap that method_74755
 * creates. The remembered map is cleared and handed back while it held at most 12 entries. A first
 * call, or a larger map, gets a fresh map from the original constructor, which is then remembered.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.HashMap;

import net.minecraft.class_11944;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_11944.class)
public abstract class MixinParticleDrawMapPool {
	@Unique private static final int POLYDIUM_UNRESIZED_ENTRIES = 12;
	@Unique private HashMap<?, ?> polydium$layers;

	@WrapOperation(method = "method_74755", at = @At(value = "NEW", target = "()Ljava/util/HashMap;"))
	private HashMap<?, ?> polydium$reuseMap(Operation<HashMap<?, ?>> original) {
		// Reuse the previous map while it holds few entries; otherwise create and remember a new one.
		HashMap<?, ?> layers = this.polydium$layers;
		// Example: a map left with 13 entries is replaced rather than cleared, since clearing
		// keeps its grown table.
		if (layers == null || layers.size() > POLYDIUM_UNRESIZED_ENTRIES) return this.polydium$layers = original.call();

		// The same instance is returned each time, so anything still holding the previous map sees
		// it emptied.
		layers.clear();
		return layers;
	}
}
