/*
 * Lets callers read per-section occlusion arrays and bounds, and read and set a tested generation
 * and a hidden-after value.
 */
package org.melmevik.polydium.client.perf;

public interface RegionOcclusion {
    long[] polydium$getHiddenSections();

    long[] polydium$getTestedSections();

    long[] polydium$getSectionBounds();

    long[] polydium$getChangedAt();

    int[] polydium$getAnimatedBounds();

    int polydium$getTestedGeneration();

    void polydium$setTestedGeneration(int generation);

    long polydium$getHiddenAfter();

    void polydium$setHiddenAfter(long hiddenAfter);
}
