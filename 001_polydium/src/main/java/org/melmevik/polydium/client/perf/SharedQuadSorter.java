package org.melmevik.polydium.client.perf;

import org.joml.Vector3f;

/**
 * Sorts the centroids and returns their order as an index array.
 */
public interface SharedQuadSorter {
    /** Returns the sorted order of the given quad centroids as indices. */
    int[] polydium$sortShared(Vector3f[] quadCentroids);
}
