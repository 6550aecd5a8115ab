package org.melmevik.polydium.client.perf;

import java.util.Arrays;
import java.util.Map;

/**
 * Per-pass slots for up to two maps, matched by identity; a third map clears both.
 */
public final class SodiumRegionPassCache {
    /** Number of slots per map. */
    public static final int PASSES = 3;

    private Map<?, ?> mapA;
    private Map<?, ?> mapB;
    private final Object[] slotsA = new Object[PASSES];
    private final Object[] slotsB = new Object[PASSES];

    public Object[] slotsFor(Map<?, ?> map) {
        if (map == mapA) {
            return slotsA;
        } else if (map == mapB) {
            return slotsB;
        } else if (mapA == null) {
            mapA = map;
            return slotsA;
        } else if (mapB == null) {
            mapB = map;
            return slotsB;
        } else {
            clear();
            mapA = map;
            return slotsA;
        }
    }

    public void clear() {
        mapA = null;
        mapB = null;
        Arrays.fill(slotsA, null);
        Arrays.fill(slotsB, null);
    }
}
