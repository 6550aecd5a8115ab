/*
 * Wraps canonicalize with a one-entry cache holding the last non-null input and its result. A
 * repeat call with an equal string returns the stored value without calling the original.
 */
package org.melmevik.polydium.mixin.client.perf.wwaypoints;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "com/wwaypoints/client/util/ClientDimensionUtils", remap = false)
public class MixinClientDimensionUtils {
	@Unique private static Map.Entry<String, String> polydium$last;

	@WrapMethod(method = "canonicalize", remap = false)
	private static String polydium$reuseLast(String raw, Operation<String> original) {
		// Read once into a local, so the key and value come from the same entry even if another
		// call replaces it meanwhile.
		Map.Entry<String, String> last = polydium$last;
		if (last != null && last.getKey().equals(raw)) return last.getValue();

		String result = original.call(raw);
		// Null inputs are never stored, so the stored key is never null when it is compared.
		if (raw != null) polydium$last = Map.entry(raw, result);
		return result;
	}
}
