/*
 * Declares one method that maps a CompactVectorArray of vertices to an int array.
 */
package org.melmevik.polydium.client.perf;

import com.mojang.blaze3d.vertex.CompactVectorArray;

public interface SharedQuadSorter {
    int[] polydium$sortShared(CompactVectorArray vertices);
}
