package org.melmevik.polydium.client.perf;

/** Growth step that scales with capacity. */
public final class BufferGrowth {
    private BufferGrowth() {}

    public static long growth(final long currentCapacity, final long vanillaStep) {
        return Math.max(vanillaStep, currentCapacity >> 1);
    }

    // Grows by at least half the current capacity, capped so the new capacity does not overflow int.
    public static int growth(final int currentCapacity, final int vanillaStep) {
        return Math.max(vanillaStep, Math.min(currentCapacity >> 1, Integer.MAX_VALUE - currentCapacity));
    }
}
