/*
 * Replaces sodium-extra's frame-counter math with polydium's FrameStats once something reads the
 * FPS getters. Each getter call stamps the read time and sets a flag. From then on, onFrame no
 * longer calls the original: it feeds the current nanoTime into the shared FrameStats and copies
 * its four values into the shadowed cache fields whenever frame returns true. If no getter has run
 * for IDLE_NANOS, onFrame calls pause and leaves the cached values untouched, so an unread counter
 * does no sampling work.
 */
package org.melmevik.polydium.mixin.client.perf;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import org.melmevik.polydium.client.perf.FrameStats;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Computes sodium-extra's FPS stats with polydium's {@link FrameStats}. Until one of the getters is first
 * read, sodium-extra's own {@code onFrame} runs unchanged. After that, {@code onFrame} is replaced: frames
 * are sampled into {@link FrameStats} and copied into the cached fields, and once the stats have gone
 * unread for {@value #IDLE_NANOS} nanoseconds, sampling pauses until the next read.
 */
@Pseudo
@Mixin(targets = "me.flashyreese.mods.sodiumextra.client.FrameCounter", remap = false)
public abstract class MixinSodiumExtraFrameCounter {

    /**
     * Two seconds in nanoseconds, compared against the time elapsed since the last getter call.
     */
    @Unique private static final long IDLE_NANOS = 2_000_000_000L;

    @Shadow private double cachedSmoothFps;
    @Shadow private double cachedAverageFps;
    @Shadow private double cachedOnePercentLowFps;
    @Shadow private double cachedPointOnePercentLowFps;

    @Unique private final FrameStats polydium$stats = new FrameStats();
    @Unique private long polydium$lastRead = System.nanoTime() - IDLE_NANOS;
    /**
     * Stays false until a getter runs and is never reset afterwards, so once set, onFrame keeps
     * using the wrapped path for the life of the counter.
     */
    @Unique private boolean polydium$readsSeen;

    @Inject(method = {"getSmoothFps", "getAverageFps", "getOnePercentLowFps", "getPointOnePercentLowFps"},
        at = @At("HEAD"), require = 0, remap = false)
    private void polydium$markRead(CallbackInfoReturnable<Integer> cir) {
        // Runs at the head of each of the four getters, so the stamp and the flag are set even
        // before the wrapped onFrame has written anything to the cache.
        polydium$lastRead = System.nanoTime();
        polydium$readsSeen = true;
    }

    @WrapMethod(method = "onFrame", require = 0, remap = false)
    private void polydium$sample(Operation<Void> original) {
        if (!polydium$readsSeen) {
            // nothing has read the stats yet; keep the native clock until the first read
            original.call();
            return;
        }
        long now = System.nanoTime();

        FrameStats stats = polydium$stats;

        // Comparing a difference of nanoTime values rather than raw times keeps this correct
        // across clock wrap. Example: a last read at 1.0s and now at 3.1s gives 2.1e9 >= 2e9, so
        // sampling pauses; the next getter call refreshes lastRead and the following frame
        // resumes.
        if (now - polydium$lastRead >= IDLE_NANOS) {
            stats.pause();
            return;
        }

        // The cache fields are written only when frame reports true, so between updates the
        // getters keep returning the previous values.
        if (stats.frame(now)) {
            cachedSmoothFps = stats.smooth;
            cachedAverageFps = stats.average;
            cachedOnePercentLowFps = stats.onePercentLow;
            cachedPointOnePercentLowFps = stats.pointOnePercentLow;
        }
    }
}
