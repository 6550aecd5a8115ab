package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.vertex.CompactVectorArray;

/** Quad sorting over a shared vector array. */
public interface SharedQuadSorter {
    /**
     * Sort the quads described by {@code shared} and return the resulting order.
     */
    int[] polydium$sortShared(CompactVectorArray shared);
}
