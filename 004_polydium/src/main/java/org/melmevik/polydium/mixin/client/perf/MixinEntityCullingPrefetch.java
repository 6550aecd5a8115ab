/*
 * Memoizes the entity culling mod's per-chunk prefetchBlockEntityData output on the client thread.
 * At the start of extractEntityData, the HEAD hook bumps a generation counter when the renderer
 * epoch or the whitelist changed. The prefetch wrap then asks the chunk for an array stored under
 * that generation and replays it, or runs the prefetch and stores the slice it appended. Off the
 * client thread both handlers pass through, so the fields are only touched on that thread.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_824;

import org.melmevik.polydium.client.perf.BlockEntityCullBox;
import org.melmevik.polydium.client.perf.ChunkPrefetchCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Call-site memo of the per-chunk block entity prefetch. A hit appends the cached cullables instead of rerunning
 * the prefetch; a miss runs it normally and stores everything it appended, but only when every appended object's
 * renderer has fixed bounds.
 *
 * <p>The stored list depends on the renderer epoch and the block entity whitelist. A change to either starts a new
 * generation, which the chunk cache is queried with before replaying.
 */
@Pseudo
@Mixin(targets = "dev/tr7zw/entityculling/EntityCullingModBase", remap = false)
public abstract class MixinEntityCullingPrefetch {
	@Shadow
	public Set<class_2591<?>> blockEntityWhitelist;

	/**
	 * Passed to the chunk with every lookup and store, which ties each stored array to the inputs
	 * current when it was stored.
	 */
	@Unique
	private int polydium$generation;

	/**
	 * Last renderer epoch seen; it starts at 0, so a first call with any other epoch starts a new
	 * generation.
	 */
	@Unique
	private int polydium$rendererEpoch;

	/**
	 * Whitelist snapshot; it starts empty, so a first call with a nonempty whitelist also starts a
	 * new generation.
	 */
	@Unique
	private Set<class_2591<?>> polydium$whitelist = Set.of();

	/**
	 * Starts a new generation when the renderer epoch or the whitelist contents changed.
	 */
	@Inject(method = "extractEntityData", at = @At("HEAD"), require = 0, expect = 0)
	private void polydium$checkPrefetchInputs(CallbackInfo ci) {
		class_310 client = class_310.method_1551();

		// Only cache on the client thread
		if (!client.method_18854()) return;

		int epoch = BlockEntityCullBox.RENDERER_EPOCH.get();

		// Set.equals compares contents, so an in-place edit of the mod's set is detected even
		// though its reference stays the same.
		if (epoch != this.polydium$rendererEpoch || !this.polydium$whitelist.equals(this.blockEntityWhitelist)) {
			this.polydium$rendererEpoch = epoch;
			// A copy is kept because holding the mod's own reference would make later comparisons
			// always equal.
			this.polydium$whitelist = Set.copyOf(this.blockEntityWhitelist);
			// Incremented rather than reset, so arrays stored under any earlier combination of
			// inputs no longer match.
			this.polydium$generation++;
		}
	}

	@WrapOperation(
		method = "extractEntityData",
		at = @At(value = "INVOKE", target = "Ldev/tr7zw/entityculling/EntityCullingModBase;prefetchBlockEntityData(Ljava/util/List;Ljava/util/Map;)V"),
		require = 0,
		expect = 0
	)
	private void polydium$cachedPrefetch(@Coerce Object mod, List<Object> out, Map<class_2338, class_2586> blockEntities, Operation<Void> original, @Local class_2818 chunk) {
		class_310 client = class_310.method_1551();

		// Only cache on the client thread
		if (!client.method_18854()) {
			// Other threads always run the original prefetch and never read or write the cache.
			original.call(mod, out, blockEntities);

			return;
		}

		ChunkPrefetchCache cache = (ChunkPrefetchCache) chunk;
		// A non-null array is a hit for this generation.
		Object[] cached = cache.polydium$prefetch(this.polydium$generation);

		if (cached != null) {
			// Appends the stored cullables in their stored order, just as the prefetch would have
			// appended them.
			for (Object cullable : cached) out.add(cullable);

			return;
		}

		// Marks where this call's appends begin, since out may already hold cullables from earlier
		// chunks.
		int start = out.size();
		original.call(mod, out, blockEntities);

		// subList is a view into out; toArray below copies it before out changes further.
		List<Object> added = out.subList(start, out.size());
		class_824 dispatcher = client.method_31975();

		// A renderer without fixed bounds vetoes storing the list.
		for (Object cullable : added) {
			// Each appended object is cast to class_2586 for the renderer lookup. Example: with
			// three appended block entities where the second's renderer lacks fixed bounds, the
			// method returns before storing, and the chunk reruns the prefetch next time.
			if (!BlockEntityCullBox.fixedBounds(dispatcher.method_3550((class_2586) cullable).getClass())) return;
		}

		// An empty slice stores an empty array, which still counts as a hit later and skips the
		// prefetch.
		cache.polydium$setPrefetch(added.toArray(), this.polydium$generation);
	}
}
