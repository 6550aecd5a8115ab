package org.melmevik.polydium.client.perf;

/**
 * Per-region occlusion query results on Sodium's {@code RenderRegion}.
 */
public interface RegionOcclusion {
    /** Bits of sections found hidden. */
    long[] polydium$getHiddenSections();

    /** Bits of sections that were tested. */
    long[] polydium$getTestedSections();

    /** Generation that the bits were tested against. */
    int polydium$getTestedGeneration();

    void polydium$setTestedGeneration(int generation);
}
