/*
 * Gives each class_638 its own PrecipitationCache, created with the level and exposed through
 * PrecipitationCache.Access. Other mixins can cast a class_638 to that interface to reach the
 * cache.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.class_638;

import org.melmevik.polydium.client.perf.PrecipitationCache;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_638.class)
public class MixinPrecipitationCache implements PrecipitationCache.Access {
	/**
	 * One cache per level instance, so its contents go away with the level.
	 */
	@Unique private final PrecipitationCache polydium$precipitationCache = new PrecipitationCache();

	@Override
	public PrecipitationCache polydium$precipitationCache() {
		return this.polydium$precipitationCache;
	}
}
