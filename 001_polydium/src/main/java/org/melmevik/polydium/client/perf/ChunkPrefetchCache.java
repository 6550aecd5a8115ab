/*
 * Accessors for a section's stored prefetch array tagged with a generation; polydium$prefetch
 * returns the array only when the caller's live generation matches.
 */
package org.melmevik.polydium.client.perf;

public interface ChunkPrefetchCache {
    /** The stored prefetch data of the section. */
    Object[] polydium$storedPrefetch();

    /** The generation the stored prefetch was stored under. */
    int polydium$prefetchGeneration();

    void polydium$setPrefetch(Object[] prefetch, int generation);

    /**
     * The stored prefetch if it was stored under {@code liveGeneration}, otherwise null.
     */
    default Object[] polydium$prefetch(int liveGeneration) {
        return liveGeneration == polydium$prefetchGeneration() ? polydium$storedPrefetch() : null;
    }

    default void polydium$invalidatePrefetch() {
        // Stores null under generation 0, so a later call with live generation 0 also returns
        // null, the same as a miss.
        polydium$setPrefetch(null, 0);
    }
}
