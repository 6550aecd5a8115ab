/*
 * Hooks the point where C2ME returns a cached sample buffer pool. When the method starts, the
 * pool's density contexts are closed and the pool is garbage-collected. When the method ends, a
 * per-thread soft reference to that pool is stored. The JVM can clear a soft reference under
 * memory pressure, so the stored pool stays reachable without being held strongly.
 */
package org.melmevik.polydium.mixin.client.perf.c2me;

import java.lang.ref.SoftReference;

import net.minecraft.world.level.levelgen.densityfunction.DensityBufferPool;

import org.melmevik.polydium.client.perf.DensityPoolContexts;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.ishland.c2me.opts.allocs.common.ObjectCachingUtils", remap = false)
public abstract class MixinC2meSamplePoolKeep {

    @Unique
    private static final ThreadLocal<SoftReference<DensityBufferPool>> polydium$kept = new ThreadLocal<>();

    /**
     * require = 0 lets the mixin apply without error when the target method is absent. The
     * contexts are closed before garbageCollect runs.
     */
    @Inject(method = "returnCachedSampleBufferPool", at = @At("HEAD"), remap = false, require = 0)
    private static void polydium$releaseCaches(DensityBufferPool instance, CallbackInfo ci) {
        ((DensityPoolContexts) instance).polydium$closeContexts();
        instance.garbageCollect();
    }

    @Inject(method = "returnCachedSampleBufferPool", at = @At("TAIL"), remap = false, require = 0)
    private static void polydium$keepPool(DensityBufferPool instance, CallbackInfo ci) {
        SoftReference<DensityBufferPool> ref = polydium$kept.get();
        // The reference is replaced only when none is stored, it has been cleared, or it points to
        // a different pool. Returning the same pool again allocates no new SoftReference.
        if (ref == null || ref.get() != instance)
            polydium$kept.set(new SoftReference<>(instance));
    }
}
