/*
 * Memoizes the target's findMode results per non-null id in a static concurrent map and calls the
 * original only on a miss. The whole map is discarded each time init returns, so later lookups
 * recompute. Both injections use require = 0, so the target may lack either method without
 * failing.
 */
package org.melmevik.polydium.mixin.client.perf.tiertagger;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {"net/uku3lig/tiertagger/TierCache", "com/kevin/tiertagger/TierCache"}, remap = false)
public class MixinTierTaggerModeCache {
	// Volatile so that a map swapped in by init is seen by threads doing lookups. Readers copy it
	// into a local, so one call reads and writes a single map.
	@Unique private static volatile Map<String, Optional<?>> polydium$modes = new ConcurrentHashMap<>();

	@WrapMethod(method = "findMode", remap = false, require = 0)
	private static Optional polydium$cachedMode(String id, Operation<Optional> original) {
		if (id == null) return original.call(id);

		Map<String, Optional<?>> modes = polydium$modes;
		Optional<?> mode = modes.get(id);
		if (mode == null) {
			mode = original.call(id);
			// Two threads that miss on the same id at once may both call the original, and the
			// later put wins.
			modes.put(id, mode);
		}

		return mode;
	}

	@Inject(method = "init", at = @At("RETURN"), remap = false, require = 0)
	private static void polydium$resetModes(CallbackInfo ci) {
		polydium$modes = new ConcurrentHashMap<>();
	}
}
