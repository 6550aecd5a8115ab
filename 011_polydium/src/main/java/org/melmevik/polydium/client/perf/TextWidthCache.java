package org.melmevik.polydium.client.perf;

import java.util.HashMap;

/**
 * Memo of text widths keyed by string content, invalidated when the resource generation changes.
 */
public final class TextWidthCache {
    /** Default entry limit per cache. */
    public static final int LIMIT = Integer.getInteger("polydium.textWidthCache", 4096);
    private final HashMap<String, Integer> widths = new HashMap<>();
    private final int limit;
    private int generation;

    public TextWidthCache(int limit) {
        this.limit = limit;
    }

    /** Longer strings are not cached. */
    private static final int MAX_LENGTH = 256;

    public Integer get(String sequence, int resourceGeneration) {
        if (resourceGeneration != generation) {
            widths.clear();
            generation = resourceGeneration;
            return null;
        }

        return sequence.length() > MAX_LENGTH ? null : widths.get(sequence);
    }

    public void put(String sequence, int resourceGeneration, int value) {
        if (resourceGeneration != generation || sequence.length() > MAX_LENGTH) {
            return;
        }

        // Clear everything once the limit is reached.
        if (widths.size() >= limit) {
            widths.clear();
        }

        widths.put(sequence, value);
    }

    public interface Access {
        void polydium$enableWidthCache();
    }
}
