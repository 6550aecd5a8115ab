/*
 * Once any FPS getter has been read, onFrame stops running SodiumExtra's own sampling and feeds
 * frame times into a FrameStats instance. The stats it produces are copied into the counter's
 * cached fields that the getters return. If no getter has been read for two seconds, sampling
 * pauses and the cached values stay as they were.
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
 * Replaces SodiumExtra's FrameCounter sampling in onFrame with the shared
 * FrameStats math, writing its results into the counter's cached values.
 */
@Pseudo
@Mixin(targets = "me.flashyreese.mods.sodiumextra.client.FrameCounter", remap = false)
public abstract class MixinSodiumExtraFrameCounter {
    /** Sampling pauses when no getter has been read for this long. */
    @Unique
    private static final long IDLE_NANOS = 2_000_000_000L;

    @Shadow
    private double cachedSmoothFps;

    @Shadow
    private double cachedAverageFps;

    @Shadow
    private double cachedOnePercentLowFps;

    @Shadow
    private double cachedPointOnePercentLowFps;

    @Unique
    private final FrameStats polydium$stats = new FrameStats();

    /**
     * Starts one idle period in the past, so the counter counts as idle before any read.
     */
    @Unique
    private long polydium$lastRead = System.nanoTime() - IDLE_NANOS;

    @Unique
    private boolean polydium$readsSeen;

    @Inject(
        method = {
            "getSmoothFps",
            "getAverageFps",
            "getOnePercentLowFps",
            "getPointOnePercentLowFps"
        },
        at = @At("HEAD"),
        remap = false,
        require = 0
    )
    private void polydium$markRead(final CallbackInfoReturnable<Integer> cir) {
        // Each getter call renews the two-second window.
        this.polydium$lastRead = System.nanoTime();
        this.polydium$readsSeen = true;
    }

    @WrapMethod(method = "onFrame", remap = false, require = 0)
    private void polydium$sample(final Operation<Void> original) {
        // Until a getter has been read, keep the original sampling.
        if (!this.polydium$readsSeen) {
            // polydium$readsSeen is never reset, so after the first read the original sampling is
            // never called again.
            original.call();
            return;
        }
        final long now = System.nanoTime();
        final FrameStats stats = this.polydium$stats;
        // Example: with the last read at t and a frame at t + 2.0 s, the difference equals
        // IDLE_NANOS, so stats are paused and nothing is written.
        if (now - this.polydium$lastRead >= IDLE_NANOS) {
            stats.pause();
            return;
        }
        // The cached fields change only on frames where frame reports a new result.
        if (stats.frame(now)) {
            this.cachedSmoothFps = stats.smooth;
            this.cachedAverageFps = stats.average;
            this.cachedOnePercentLowFps = stats.onePercentLow;
            this.cachedPointOnePercentLowFps = stats.pointOnePercentLow;
        }
    }
}
