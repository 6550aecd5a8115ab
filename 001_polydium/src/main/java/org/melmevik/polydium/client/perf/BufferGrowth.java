/*
 * Both overloads return an increment, not a new capacity, and the int overload also caps the
 * half-capacity term.
 */
package org.melmevik.polydium.client.perf;

/**
 * Buffer growth: at least half the current capacity, but never less than vanilla's rule asks for.
 */
public final class BufferGrowth {
    private BufferGrowth() {}

    public static long growth(long capacity, long vanilla) {
        return Math.max(vanilla, capacity >> 1);
    }

    /**
     * Limits the extra growth so capacity plus growth stays within int range, unless vanilla's
     * rule asks for more.
     */
    public static int growth(int capacity, int vanilla) {
        // For example, at capacity 2_000_000_000 half would be 1_000_000_000, but only 147_483_647
        // fits, so that is used unless vanilla asks for more.
        return Math.max(vanilla, Math.min(capacity >> 1, Integer.MAX_VALUE - capacity));
    }
}
