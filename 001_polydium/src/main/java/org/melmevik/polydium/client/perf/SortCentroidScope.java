/*
 * Static flag that sort hooks share, with no synchronization, so every thread sees the same value.
 */
package org.melmevik.polydium.client.perf;

/**
 * Flag shared between sort hooks for sorts whose result is discarded.
 */
public final class SortCentroidScope {

    /** Whether the current sort's result is discarded. */
    public static boolean discarded;

    private SortCentroidScope() {
    }
}
