/*
 * Only get compares the generation, so a put made after an advance still goes into the old map
 * until the next get clears it; get returns null on a miss.
 */
package org.melmevik.polydium.client.perf;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches render types by texture. The cache is cleared whenever {@link FontGeneration}
 * advances.
 */
public final class CutoutTypeCache {
    private static final ConcurrentHashMap<Object, Object> TYPES = new ConcurrentHashMap<>();
    private static int generation = FontGeneration.get();

    private CutoutTypeCache() {
    }

    public static Object get(Object texture) {
        final var current = FontGeneration.get();
        if (current != generation) {
            generation = current;
            TYPES.clear();
        }

        return TYPES.get(texture);
    }

    public static void put(Object texture, Object type) {
        TYPES.put(texture, type);
    }

    public static void clear() {
        TYPES.clear();
    }
}
