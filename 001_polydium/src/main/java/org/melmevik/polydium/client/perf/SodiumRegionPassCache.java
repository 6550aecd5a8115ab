/*
 * Caches a three-slot column per pass for up to two maps, matched by reference rather than by
 * contents, so a repeated map gets back the same column.
 */
package org.melmevik.polydium.client.perf;

import java.util.Arrays;
import java.util.Map;

/**
 * Keeps a per-pass slot column for each of the last two maps seen; a third map clears the cache
 * and takes the first column.
 */
public final class SodiumRegionPassCache {

    public static final int PASSES = 3;

    private Map<?, ?> mapA;
    private Map<?, ?> mapB;
    private final Object[] slotsA = new Object[PASSES];
    private final Object[] slotsB = new Object[PASSES];

    /** Returns the slot column for {@code map}; the columns are indexed by pass. */
    public Object[] slotsFor(Map<?, ?> map) {
        // Identity checks: an equal but distinct map does not match and gets another column.
        if (map == mapA) return slotsA;
        if (map == mapB) return slotsB;
        if (mapA == null) {
            mapA = map;
            return slotsA;
        }
        if (mapB == null) {
            mapB = map;
            return slotsB;
        }
        // A third distinct map wipes both columns, so slots from either earlier map are lost; that
        // map then takes column A.
        clear();
        mapA = map;
        return slotsA;
    }

    /** Forgets both maps and empties their slot columns. */
    public void clear() {
        mapA = null;
        mapB = null;
        Arrays.fill(slotsA, null);
        Arrays.fill(slotsB, null);
    }
}
