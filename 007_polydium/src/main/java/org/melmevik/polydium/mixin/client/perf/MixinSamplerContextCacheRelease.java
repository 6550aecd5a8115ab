/*
 * Registers each SamplerContext built with caches enabled on a DensityBufferPool arena with that
 * pool through DensityPoolContexts, and has the pool close those contexts when
 * releaseDensityBufferPool runs. Both injections use require = 0, so a target class that has no
 * matching constructor or method is not an error.
 */
package org.melmevik.polydium.mixin.client.perf;

import net.minecraft.util.context.ContextMap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferArena;
import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;

import org.melmevik.polydium.client.perf.DensityPoolContexts;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Maintains the pool-to-context registry where the context is built — in
 * the constructor — and closes the tracked contexts when the pool is
 * released.
 */
@Mixin({SamplerContext.class, RandomState.class})
public abstract class MixinSamplerContextCacheRelease {
    @Inject(
        method = "<init>(Lnet/minecraft/util/context/ContextMap;Lnet/minecraft/world/level/levelgen/densityfunction/DensityBufferArena;Z)V",
        at = @At("TAIL"),
        require = 0
    )
    private void polydium$track(ContextMap userFields, DensityBufferArena bufferArena, boolean enableCaches, CallbackInfo ci) {
        // Contexts built with caches disabled or on a non-pool arena are never tracked; the cast
        // through Object is needed because the mixin class is not statically a SamplerContext.
        if (enableCaches && bufferArena instanceof DensityBufferPool pool)
            ((DensityPoolContexts) pool).polydium$track((SamplerContext) (Object) this);
    }

    // At HEAD, the tracked contexts are closed before the original release body runs.
    @Inject(method = "releaseDensityBufferPool", at = @At("HEAD"), require = 0)
    private void polydium$release(DensityBufferPool pool, CallbackInfo ci) {
        ((DensityPoolContexts) pool).polydium$closeContexts();
    }
}
