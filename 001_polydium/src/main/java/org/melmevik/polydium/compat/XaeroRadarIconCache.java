/*
 * Caches radar icons per entity id for about one second at most. The first get past the refresh
 * deadline wipes the whole map, so every icon is rebuilt at least once a second. get and put do
 * nothing while the toggle is off.
 */
package org.melmevik.polydium.compat;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import org.melmevik.polydium.client.PolydiumToggles;

public final class XaeroRadarIconCache {

    private static final long REFRESH_NANOS = 1_000_000_000L;

    private final Int2ObjectOpenHashMap<Object> icons = new Int2ObjectOpenHashMap<>();
    private long refreshAt;

    public Object get(int entityId) {
        if (!PolydiumToggles.xaeroRadarIconCache) return null;
        long now = System.nanoTime();
        // Comparing the difference against zero stays correct when nanoTime wraps around.
        if (now - this.refreshAt >= 0) {
            this.icons.clear();
            this.refreshAt = now + REFRESH_NANOS;
        }
        return this.icons.get(entityId);
    }

    public void put(int entityId, Object icon) {
        // Null icons are never stored, so a null from get always means a miss.
        if (icon != null && PolydiumToggles.xaeroRadarIconCache) this.icons.put(entityId, icon);
    }

    public void clear() {
        this.icons.clear();
    }
}
