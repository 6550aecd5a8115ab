/*
 * Adds per-region storage to sodium's RenderRegion that the RegionOcclusion interface reads and
 * writes through plain getters and setters, and keeps a bitmask of terrain passes whose filled
 * batches were freed. polydium$clearBatches records which passes held a filled batch, calls
 * clearAllCachedBatches (whose HEAD injection zeroes the mask), then restores the recorded bits.
 * polydium$takeRefill consumes a pass's bit, so each drop is reported once. Sodium's own
 * clearAllCachedBatches and clearCachedBatchFor drop the bits they cover, so bits are only ever
 * set by polydium$clearBatches.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import java.util.Map;

import net.caffeinemc.mods.sodium.client.gl.device.MultiDrawBatch;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.DefaultTerrainRenderPasses;
import net.caffeinemc.mods.sodium.client.render.chunk.terrain.TerrainRenderPass;

import org.melmevik.polydium.client.perf.RegionOcclusion;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds the per-region state {@link RegionOcclusion} needs, and tracks which passes had filled batches
 * dropped so they can be refilled.
 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion", remap = false)
public abstract class MixinOcclusionRegion implements RegionOcclusion {

    @Shadow @Final private Map<TerrainRenderPass, MultiDrawBatch> cachedBatches;

    @Shadow public abstract void clearAllCachedBatches();

    @Unique
    private final long[] polydium$hiddenSections = new long[4];

    @Unique
    private final long[] polydium$testedSections = new long[4];

    @Unique
    private final long[] polydium$sectionBounds = new long[256];

    @Unique
    private final long[] polydium$changedAt = new long[256];

    @Unique
    private final int[] polydium$animatedBounds = new int[256];

    @Unique
    private int polydium$testedGeneration;

    @Unique
    private long polydium$hiddenAfter;

    /** Bit per pass in {@link DefaultTerrainRenderPasses#ALL}: its filled batch was dropped and awaits a refill. */
    @Unique
    private int polydium$culledPasses;

    @Override
    public long[] polydium$getHiddenSections() {
        return polydium$hiddenSections;
    }

    @Override
    public long[] polydium$getTestedSections() {
        return polydium$testedSections;
    }

    @Override
    public long[] polydium$getSectionBounds() {
        return polydium$sectionBounds;
    }

    @Override
    public long[] polydium$getChangedAt() {
        return polydium$changedAt;
    }

    @Override
    public int[] polydium$getAnimatedBounds() {
        return polydium$animatedBounds;
    }

    @Override
    public int polydium$getTestedGeneration() {
        return polydium$testedGeneration;
    }

    @Override
    public void polydium$setTestedGeneration(final int generation) {
        polydium$testedGeneration = generation;
    }

    @Override
    public long polydium$getHiddenAfter() {
        return polydium$hiddenAfter;
    }

    @Override
    public void polydium$setHiddenAfter(final long captures) {
        polydium$hiddenAfter = captures;
    }

    @Override
    public void polydium$clearBatches() {
        /* `isFilled` has to be read before they are freed: a batch cannot say afterwards whether it held
           anything to show. */
        int culled = polydium$culledPasses;
        for (int index = 0; index < DefaultTerrainRenderPasses.ALL.length; index++) {
            // A pass with no cached batch yields null and adds no bit.
            final MultiDrawBatch batch = cachedBatches.get(DefaultTerrainRenderPasses.ALL[index]);
            // The bit position is the pass's index in ALL; a filled batch for the pass at index 2
            // sets 0b100.
            if (batch != null && batch.isFilled) culled |= 1 << index;
        }
        /* Clearing resets the culled passes through the injection below, so they are restored afterwards. */
        clearAllCachedBatches();
        // Overwrites the zero the HEAD injection wrote during the clear.
        polydium$culledPasses = culled;
    }

    @Override
    public boolean polydium$takeRefill(final TerrainRenderPass pass) {
        final int bit = polydium$bit(pass);
        // An unknown pass has bit 0, so it always returns false here.
        if ((polydium$culledPasses & bit) == 0) return false;
        // The bit is cleared on the first successful take, so a second call for the same pass
        // returns false until the next clearBatches.
        polydium$culledPasses &= ~bit;
        return true;
    }

    /** Once every pass is cleared there is nothing left to refill. */
    @Inject(method = "clearAllCachedBatches", at = @At("HEAD"))
    private void polydium$sodiumClearedAll(final CallbackInfo ci) {
        polydium$culledPasses = 0;
    }

    @Inject(method = "clearCachedBatchFor", at = @At("HEAD"))
    private void polydium$sodiumCleared(final TerrainRenderPass pass, final CallbackInfo ci) {
        polydium$culledPasses &= ~polydium$bit(pass);
    }

    @Unique
    private static int polydium$bit(final TerrainRenderPass pass) {
        for (int index = 0; index < DefaultTerrainRenderPasses.ALL.length; index++) {
            if (DefaultTerrainRenderPasses.ALL[index] == pass) return 1 << index;
        }
        // A pass missing from ALL gets no bit, so masking with it changes nothing.
        return 0;
    }

}
