/*
 * Adds per-region occlusion state to Sodium's RenderRegion through a Mixin, marked @Pseudo so it
 * applies only when that class is present, and exposes the state through the RegionOcclusion
 * interface. The getters return the field arrays themselves, so callers read and write this shared
 * per-region state in place. The two scalar values are plain get/set pairs.
 */
package org.melmevik.polydium.mixin.client.perf.sodium;

import org.melmevik.polydium.client.perf.RegionOcclusion;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion", remap = false)
public abstract class MixinOcclusionRegion implements RegionOcclusion {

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

    @Override
    public long[] polydium$getHiddenSections() {
        // Returns the live array, not a copy, so bit changes made by callers persist in this
        // region.
        return this.polydium$hiddenSections;
    }

    @Override
    public long[] polydium$getTestedSections() {
        return this.polydium$testedSections;
    }

    @Override
    public long[] polydium$getSectionBounds() {
        return this.polydium$sectionBounds;
    }

    @Override
    public long[] polydium$getChangedAt() {
        return this.polydium$changedAt;
    }

    @Override
    public int[] polydium$getAnimatedBounds() {
        return this.polydium$animatedBounds;
    }

    @Override
    public int polydium$getTestedGeneration() {
        return this.polydium$testedGeneration;
    }

    @Override
    public void polydium$setTestedGeneration(int generation) {
        this.polydium$testedGeneration = generation;
    }

    @Override
    public long polydium$getHiddenAfter() {
        return this.polydium$hiddenAfter;
    }

    @Override
    public void polydium$setHiddenAfter(long captures) {
        this.polydium$hiddenAfter = captures;
    }

}
