/*
 * Fills a 256-entry array once at class load, so get is a plain array read.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.class_3620;

// precomputed color for every packed map color id
public final class MapColorTable {
    private static final int[] COLORS = new int[256];

    static {
        for (int packedId = 0; packedId < 256; packedId++) {
            COLORS[packedId] = class_3620.method_38480(packedId);
        }
    }

    private MapColorTable() {
    }

    public static int get(int packedId) {
        // The mask keeps any int in range, e.g. a signed byte -1 reads index 255.
        return COLORS[packedId & 0xFF];
    }
}
