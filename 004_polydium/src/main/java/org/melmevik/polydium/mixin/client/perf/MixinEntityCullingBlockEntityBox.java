/*
 * Caches the culling box that the entity culling mod computes for each block entity, reusing it
 * until class_824's method_14491 bumps a shared renderer epoch. Three handlers patch the mod's
 * tryExtractRenderState handler and must fire in order. The setupAABB wrap either serves a cached
 * box or lets the mod compute one and records the block entity in polydium$cullTarget. The inflate
 * redirect skips inflating cached boxes. The frustum-test redirect stores the fresh box and clears
 * the target. The field only carries state between these calls within one handler run.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.bawnorton.mixinsquared.TargetHandler;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.class_11954;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_4604;
import net.minecraft.class_824;
import net.minecraft.class_827;

import org.melmevik.polydium.client.perf.BlockEntityCullBox;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Memoize block-entity cull boxes by renderer epoch.
 */
@Mixin(value = class_824.class, priority = 1500)
public abstract class MixinEntityCullingBlockEntityBox {
	/**
	 * Names the mod mixin whose handler is patched. With require and expect set to 0, the patches
	 * apply to nothing, without failing, when that handler is not found.
	 */
	private static final String POLYDIUM$MIXIN = "dev.tr7zw.entityculling.mixin.BlockEntityRenderDispatcherMixin";

	/**
	 * Looks up the renderer for a block entity, so its class can be checked for fixed bounds.
	 */
	@Shadow
	public abstract <E extends class_2586, S extends class_11954> class_827<E, S> method_3550(E input);

	/**
	 * Bumping the renderer epoch invalidates every cached box.
	 */
	@Inject(method = "method_14491", at = @At("RETURN"))
	private void polydium$invalidateCullBoxes(CallbackInfo ci) {
		// Every stored epoch becomes stale after the bump, because reads and stores compare
		// against the current value.
		BlockEntityCullBox.RENDERER_EPOCH.incrementAndGet();
	}

	@TargetHandler(mixin = POLYDIUM$MIXIN, name = "tryExtractRenderState")
	@WrapOperation(
		method = "@MixinSquared:Handler",
		at = @At(value = "INVOKE", target = "Ldev/tr7zw/entityculling/EntityCullingModBase;setupAABB(Lnet/minecraft/class_2586;Lnet/minecraft/class_2338;)Lnet/minecraft/class_238;"),
		require = 0,
		expect = 0
	)
	private class_238 polydium$inline$cachedBox(@Coerce Object mod, class_2586 blockEntity, class_2338 pos, Operation<class_238> original) {
		// A null result means no usable box for the current epoch, and control falls through to
		// the mod's setupAABB.
		class_238 cached = ((BlockEntityCullBox) blockEntity).polydium$cullBox(BlockEntityCullBox.RENDERER_EPOCH.get());

		// Remember a miss so the frustum test below can store the computed box.
		this.polydium$cullTarget = cached == null ? blockEntity : null;

		// On a miss the mod computes the box as usual, and that box then passes through the
		// inflate and frustum redirects below.
		return cached != null ? cached : original.call(mod, blockEntity, pos);
	}

	/**
	 * Block entity whose freshly computed box awaits the frustum test; null when the box came from the cache.
	 */
	@Unique private class_2586 polydium$cullTarget;

	/**
	 * A cached box is already inflated, so only fresh boxes are inflated.
	 */
	@TargetHandler(mixin = POLYDIUM$MIXIN, name = "tryExtractRenderState")
	@Redirect(
		method = "@MixinSquared:Handler",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_238;method_1014(D)Lnet/minecraft/class_238;"),
		require = 0,
		expect = 0
	)
	private class_238 polydium$cachedInflate(class_238 box, double amount) {
		// Example: a cache hit leaves the target null, so the stored box is returned untouched
		// instead of being inflated again each frame. A miss inflates the box by the mod's amount
		// as before.
		return this.polydium$cullTarget == null ? box : box.method_1014(amount);
	}

	/**
	 * Stores the tested box for this epoch when the renderer has fixed bounds, otherwise records a null box.
	 */
	@TargetHandler(mixin = POLYDIUM$MIXIN, name = "tryExtractRenderState")
	@Redirect(
		method = "@MixinSquared:Handler",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4604;method_23093(Lnet/minecraft/class_238;)Z"),
		require = 0,
		expect = 0
	)
	private boolean polydium$cacheTestedBox(class_4604 frustum, class_238 box) {
		class_2586 blockEntity = this.polydium$cullTarget;

		if (blockEntity != null) {
			// Cleared at once, so a later frustum test in the same handler with no preceding miss
			// does not store its box against this block entity.
			this.polydium$cullTarget = null;
			BlockEntityCullBox holder = (BlockEntityCullBox) blockEntity;
			int epoch = BlockEntityCullBox.RENDERER_EPOCH.get();

			// Skips the renderer lookup when this epoch is already recorded, including a null
			// recorded for a renderer without fixed bounds.
			if (holder.polydium$cullBoxEpoch() != epoch) {
				boolean fixed = BlockEntityCullBox.fixedBounds(this.method_3550(blockEntity).getClass());
				// A null box stored with the current epoch marks this renderer's bounds as
				// uncacheable. Later misses then skip the fixedBounds lookup until the epoch
				// changes.
				holder.polydium$setCullBox(fixed ? box : null, epoch);
			}
		}

		// The frustum result is never altered; caching is only a side effect of the test.
		return frustum.method_23093(box);
	}
}
