/*
 * Gives each class_2818 a slot holding one prefetched cullable array and the generation it was
 * stored under; MixinEntityCullingPrefetch reads and writes this slot. polydium$setPrefetch
 * replaces the array as a whole. The injected hooks call polydium$invalidatePrefetch whenever the
 * chunk's block entities change.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_2818;

import org.melmevik.polydium.client.perf.ChunkPrefetchCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Storage half of MixinEntityCullingPrefetch.
 */
@Mixin(class_2818.class)
public abstract class MixinEntityCullingPrefetchChunk implements ChunkPrefetchCache {
	/**
	 * Null until the first store; the array is held by reference exactly as the caller passed it.
	 */
	@Unique
	private Object[] polydium$prefetch;

	/**
	 * Starts at 0, alongside the null array.
	 */
	@Unique
	private int polydium$prefetchGeneration;

	@Override
	public Object[] polydium$storedPrefetch() {
		return this.polydium$prefetch;
	}

	@Override
	public int polydium$prefetchGeneration() {
		return this.polydium$prefetchGeneration;
	}

	@Override
	public void polydium$setPrefetch(Object[] cullables, int generation) {
		// Both fields are written together, so the array and its generation always match.
		this.polydium$prefetch = cullables;
		this.polydium$prefetchGeneration = generation;
	}

	/**
	 * Any change to the chunk's block entities drops the stored list.
	 */
	@Inject(method = {"method_12007", "method_12041", "method_38289"}, at = @At("HEAD"))
	private void polydium$invalidateOnChange(CallbackInfo ci) {
		// Runs at HEAD, before the change takes place, so no later lookup can replay the old list.
		this.polydium$invalidatePrefetch();
	}

	/**
	 * Targets only the second Map.remove call in method_12201 (ordinal 1), invalidating just
	 * before that removal.
	 */
	@Inject(
		method = "method_12201(Lnet/minecraft/class_2338;Lnet/minecraft/class_2818$class_2819;)Lnet/minecraft/class_2586;",
		at = @At(value = "INVOKE", target = "Ljava/util/Map;remove(Ljava/lang/Object;)Ljava/lang/Object;", ordinal = 1)
	)
	private void polydium$invalidateOnDrop(CallbackInfoReturnable<?> cir) {
		this.polydium$invalidatePrefetch();
	}
}
