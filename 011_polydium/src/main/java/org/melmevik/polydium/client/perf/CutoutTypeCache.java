package org.melmevik.polydium.client.perf;

import java.util.concurrent.ConcurrentHashMap;

/** The cutout render type built for each texture, memoized. Cleared when the
 *  {@link FontGeneration} changes, or by {@link #clear()}. */
public final class CutoutTypeCache {
    private CutoutTypeCache() {}

    private static final ConcurrentHashMap<Object, Object> TYPES = new ConcurrentHashMap<>();
    private static int generation = FontGeneration.get();

    public static Object get(final Object textureId) {
        final int current = FontGeneration.get();
        if (current != generation) {
            generation = current;
            TYPES.clear();
        }
        return TYPES.get(textureId);
    }

    public static void put(final Object textureId, final Object type) {
        TYPES.put(textureId, type);
    }

    public static void clear() {
        TYPES.clear();
    }
}
