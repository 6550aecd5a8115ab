/*
 * Get clears the map lazily once the deadline passes, so stale icons go away on the next read
 * after it; get returns null and put stores nothing while the toggle is off.
 */
package org.melmevik.polydium.compat;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import org.melmevik.polydium.client.PolydiumToggles;

// Caches icons per entity id; the whole cache is dropped once a second.
public final class XaeroRadarIconCache {
    private static final long REFRESH_NANOS = 1_000_000_000L;
    private final Int2ObjectOpenHashMap<Object> icons = new Int2ObjectOpenHashMap<>();
    private long refreshAt;

    public Object get(int entityId) {
        if (!PolydiumToggles.xaeroRadarIconCache) return null;
        long now = System.nanoTime();
        // Comparing the difference, not the two values, keeps the check correct when
        // System.nanoTime wraps around.
        if ((now - refreshAt) >= 0) {
            icons.clear();
            refreshAt = now + REFRESH_NANOS;
        }
        return icons.get(entityId);
    }

    public void put(int entityId, Object icon) {
        if (icon != null && PolydiumToggles.xaeroRadarIconCache) icons.put(entityId, icon);
    }

    public void clear() {
        icons.clear();
    }
}
