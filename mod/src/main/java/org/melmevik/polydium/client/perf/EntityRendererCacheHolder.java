package org.melmevik.polydium.client.perf;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Map;

/**
 * A slot on an entity, block entity or their type that parks the renderer last found for it, so the
 * dispatcher's renderer map is not searched on every lookup. The entry remembers the map and key it
 * was found under: after a reload the dispatcher holds a new map, and a parked entry from the old one
 * is never served.
 */
public interface EntityRendererCacheHolder {
    Entry polydium$getRendererCache();

    void polydium$setRendererCache(Entry entry);

    /**
     * Serves {@code map.get(key)} from the holder's slot, calling the original lookup and parking its
     * result when the slot is empty or was filled from another map or key.
     */
    static Object lookup(Object holder, Map<?, ?> map, Object key, Operation<Object> original) {
        EntityRendererCacheHolder cache = (EntityRendererCacheHolder) holder;
        Entry entry = cache.polydium$getRendererCache();
        if (entry != null && entry.map() == map && entry.key() == key) {
            return entry.renderer();
        }
        Object renderer = original.call(map, key);
        cache.polydium$setRendererCache(new Entry(map, key, renderer));
        return renderer;
    }

    /** A renderer found in {@code map} under {@code key} (a null renderer is parked too). */
    record Entry(Map<?, ?> map, Object key, Object renderer) {
    }
}
