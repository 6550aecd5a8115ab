/*
 * Replaces the light function returned for a double block entity with one that checks the cache on
 * each call. When both halves have a cached value, the combined light is built from them.
 * Otherwise the original function is used.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;

import it.unimi.dsi.fastutil.ints.Int2IntFunction;

import net.minecraft.client.renderer.blockentity.BrightnessCombiner;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.melmevik.polydium.client.perf.BlockEntityLight;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Combines the cached light of both block entities when both are cached.
// require = 0 keeps this optional.
@Mixin(BrightnessCombiner.class)
public class MixinBlockEntityLightCacheCombiner {
    @ModifyReturnValue(
            method = "acceptDouble(Lnet/minecraft/world/level/block/entity/BlockEntity;Lnet/minecraft/world/level/block/entity/BlockEntity;)Lit/unimi/dsi/fastutil/ints/Int2IntFunction;",
            at = @At("RETURN"),
            require = 0
    )
    private Int2IntFunction polydium$cachedDouble(
            final Int2IntFunction original,
            @Local(argsOnly = true, ordinal = 0) final BlockEntity first,
            @Local(argsOnly = true, ordinal = 1) final BlockEntity second
    ) {
        // The cache is read each time the function is applied, not when it is created.
        return light -> {
            // The light argument is used only when falling back to the original function.
            final int firstLight = BlockEntityLight.cached(first);
            final int secondLight = BlockEntityLight.cached(second);
            // -1 means uncached; then the original combiner runs.
            return firstLight != -1 && secondLight != -1
                    ? Math.max(firstLight & 0xF0, secondLight & 0xF0) | Math.max(firstLight & 0xF00000, secondLight & 0xF00000)
                    : original.get(light);
        };
    }
}
