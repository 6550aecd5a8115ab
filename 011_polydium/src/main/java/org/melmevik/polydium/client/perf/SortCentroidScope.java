package org.melmevik.polydium.client.perf;

/**
 * Scope flag for the sort-centroid cache, set while the current draw's centroid is to be discarded.
 */
public final class SortCentroidScope {
    public static boolean discarded;

    private SortCentroidScope() {
    }
}
