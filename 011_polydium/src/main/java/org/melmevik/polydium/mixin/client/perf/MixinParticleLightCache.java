/*
 * Two wrappers on method_3068 share the cache. When the cache is valid, the method_22340 call
 * returns false without running, and the return value is replaced by the stored light. Otherwise
 * the computed light is stored with PerfClock.tick and the particle's field_3874, field_3854 and
 * field_3871.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.class_2338;
import net.minecraft.class_638;
import net.minecraft.class_703;

import org.melmevik.polydium.client.perf.PerfClock;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Cache a particle's light for the rest of the current tick while it stays at the same position, and reuse one
 * shared BlockPos for the light lookup on the render thread.
 */
@Mixin(class_703.class)
public class MixinParticleLightCache {
	@Shadow protected double field_3874;
	@Shadow protected double field_3854;
	@Shadow protected double field_3871;

	/**
	 * Starts at -1 so the first call stores a fresh value, unless PerfClock.tick is itself -1.
	 */
	@Unique private long polydium$lightTick = -1L;
	@Unique private double polydium$lightX, polydium$lightY, polydium$lightZ;
	@Unique private int polydium$light;

	@WrapOperation(method = "method_3068(F)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_638;method_22340(Lnet/minecraft/class_2338;)Z"))
	private boolean polydium$skipCachedLookup(class_638 level, class_2338 pos, Operation<Boolean> original) {
		// On a cache hit the original method_22340 is never called. Whatever the method then
		// computes is discarded by polydium$cacheLight.
		return !this.polydium$lightCached() && original.call(level, pos);
	}

	@ModifyReturnValue(method = "method_3068(F)I", at = @At("RETURN"))
	private int polydium$cacheLight(int light) {
		// The stored light wins over whatever this call computed.
		if (this.polydium$lightCached()) return polydium$light;
		// A mismatch in the tick or in any coordinate overwrites all four keys and the value.
		this.polydium$lightTick = PerfClock.tick;
		this.polydium$lightX = field_3874;
		this.polydium$lightY = field_3854;
		this.polydium$lightZ = field_3871;
		return this.polydium$light = light;
	}

	@Unique
	private boolean polydium$lightCached() {
		// Doubles are compared with ==, so any movement at all misses the cache.
		return this.polydium$lightTick == PerfClock.tick
			&& this.polydium$lightX == field_3874
			&& this.polydium$lightY == field_3854
			&& this.polydium$lightZ == field_3871;
	}

	// Shared mutable position, only handed out on the render thread.
	@Unique
	private static final class_2338.class_2339 polydium$LIGHT_POS = new class_2338.class_2339();

	@WrapOperation(method = "method_3068(F)I", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_2338;method_49637(DDD)Lnet/minecraft/class_2338;"))
	private class_2338 polydium$lightPosition(double x, double y, double z, Operation<class_2338> original) {
		// Off the render thread the original call makes a new position, keeping other threads away
		// from the shared instance.
		if (!RenderSystem.isOnRenderThread()) return original.call(x, y, z);

		// Returns the shared instance set to x, y, z. The light lookup must finish with it before
		// the next call on the render thread overwrites it.
		return polydium$LIGHT_POS.method_10102(x, y, z);
	}
}
