/*
 * Wraps the Map.get inside RenderRegion.getStorage so that lookups for the three default terrain
 * passes are answered from per-region slots once found. Each region instance owns its own
 * SodiumRegionPassCache objects, and delete empties them.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;

import org.melmevik.polydium.client.perf.SodiumRegionPassCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Caches the per-pass map lookups in {@code RenderRegion.getStorage} in {@link SodiumRegionPassCache}
 * slots for the default solid, cutout and translucent passes; other passes use the map directly.
 */
@Pseudo
@Mixin(targets = "net/caffeinemc/mods/sodium/client/render/chunk/region/RenderRegion", remap = false)
public abstract class MixinRegionPassArrays {
	/**
	 * Holds getStorage results, indexed 0 for solid, 1 for cutout and 2 for translucent.
	 */
	@Unique private final SodiumRegionPassCache polydium$storages = new SodiumRegionPassCache();
	@Unique private final SodiumRegionPassCache polydium$batches = new SodiumRegionPassCache();

	@WrapOperation(
					method = "getStorage",
					at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
	private Object polydium$storageByPass(Map<?, ?> map, Object key, Operation<Object> original) {
		return polydium$lookup(polydium$storages, map, key, original);
	}

	// Cached values must not outlive the region they belong to.
	@Inject(method = "delete", at = @At("TAIL"))
	private void polydium$forgetPasses(CallbackInfo ci) {
		polydium$storages.clear();
		polydium$batches.clear();
	}

	@Unique
	private Object polydium$lookup(SodiumRegionPassCache cache, Map<?, ?> map, Object key, Operation<Object> original) {
		// Only the default passes have a slot; any other key goes to the map.
		int index = key == DefaultTerrainRenderPasses.SOLID ? 0
						: key == DefaultTerrainRenderPasses.CUTOUT ? 1
						: key == DefaultTerrainRenderPasses.TRANSLUCENT ? 2
						: -1;
		// Keys are compared by identity with the DefaultTerrainRenderPasses constants, so a
		// distinct pass object, even if equal, goes to the map.
		if (index < 0) return original.call(map, key);
		Object[] slots = cache.slotsFor(map);
		Object result = slots[index];
		// A null result is not cached, so a pass without storage is looked up in the map again on
		// every call until the map returns a value.
		if (result == null) slots[index] = result = original.call(map, key);
		return result;
	}
}
