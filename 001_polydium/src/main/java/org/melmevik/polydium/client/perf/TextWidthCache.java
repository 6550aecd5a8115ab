/*
 * Maps strings to widths per instance, tagged with a generation. get() compares the caller's
 * generation and, on a mismatch, clears the map and adopts the new generation. put() stores only
 * under the generation that get() last adopted, so widths measured before a change are never
 * stored after it.
 */
package org.melmevik.polydium.client.perf;

import java.util.HashMap;

/**
 * Memo of measured text widths, keyed by the string and invalidated whenever the generation
 * passed in changes.
 */
public final class TextWidthCache {

    /** {@code -Dpolydium.textWidthCache=<entries>}. */
    public static final int LIMIT = Integer.getInteger("polydium.textWidthCache", 4096);

    /** Strings longer than this are never cached. */
    private static final int MAX_LENGTH = 256;

    /** Accessor that turns the width cache on. */
    public interface Access {
        /** Enables the width cache. */
        void polydium$enableWidthCache();
    }

    private final HashMap<String, Integer> widths = new HashMap<>();
    private final int limit;
    /**
     * Starts at 0, so callers passing 0 use the cache without a first clear.
     */
    private int generation;

    public TextWidthCache(int limit) {
        this.limit = limit;
    }

    /**
     * Returns the cached width of {@code text}, or {@code null} on a miss. Clears the cache
     * first when {@code generation} changed, so stale widths never survive.
     */
    public Integer get(String text, int generation) {
        // The generation is checked before the length, so even an over-long string flushes a stale
        // cache.
        if (generation != this.generation) {
            widths.clear();
            this.generation = generation;
            return null;
        }
        int length = text.length();
        // Strings of exactly 256 characters are still cached.
        if (length > MAX_LENGTH) {
            return null;
        }
        return widths.get(text);
    }

    /** Caches {@code width} for {@code text}, unless {@code generation} went stale meanwhile; a full cache is emptied first. */
    public void put(String text, int generation, int width) {
        if (generation != this.generation) {
            return;
        }
        int length = text.length();
        if (length > MAX_LENGTH) {
            return;
        }
        // There is no eviction order: at the limit every entry goes, so with limit 4096 and 4096
        // entries this put leaves only the new one.
        if (widths.size() >= limit) {
            widths.clear();
        }
        widths.put(text, width);
    }
}
