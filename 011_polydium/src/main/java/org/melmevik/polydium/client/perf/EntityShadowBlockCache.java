/*
 * Caches, for one tick and level, the shadow data of the block under a position. get clears the
 * map when PerfClock.tick or the level changes, then computes a missing key once. compute stores
 * the NONE sentinel for every no-shadow case so those results are cached too, and get hands NONE
 * back as null.
 */
package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;

import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2791;
import net.minecraft.class_4538;

/// Caches, per tick and level, the shape and brightness of the block below a position used
/// for entity shadows.
@SuppressWarnings("removal")
public final class EntityShadowBlockCache {
    /**
     * Sentinel so that a cached "no shadow" result differs from a missing key, for which the map
     * returns null.
     */
    private static final Entry NONE = new Entry(null, 0);
    // Cleared whenever the tick or the level changes.
    private static final Long2ObjectOpenHashMap<Entry> ENTRIES = new Long2ObjectOpenHashMap<>();
    private static long tick = -1;
    /**
     * Held weakly, so a collected level reads as null and forces a clear on the next call.
     */
    private static WeakReference<class_4538> level = new WeakReference<>(null);

    private EntityShadowBlockCache() {
    }

    public static Entry get(class_4538 currentLevel, class_2338 pos, class_2791 chunk) {
        long currentTick = PerfClock.tick;
        if (currentTick != tick || level.get() != currentLevel) {
            ENTRIES.clear();
            tick = currentTick;
            level = new WeakReference<>(currentLevel);
        }
        long key = pos.method_10063();
        Entry entry = ENTRIES.get(key);
        if (entry == null) {
            entry = compute(currentLevel, pos, chunk);
            ENTRIES.put(key, entry);
        }
        return entry == NONE ? null : entry;
    }

    private static Entry compute(class_4538 level, class_2338 pos, class_2791 chunk) {
        class_2338 below = pos.method_10074();
        class_2680 state = chunk.method_8320(below);
        if (state.method_26217() == class_2464.field_11455) return NONE;
        int light = level.method_22339(pos);
        // A light value of 3 or less yields no entry.
        if (light <= 3 || !state.method_26234(chunk, below)) return NONE;
        class_265 shape = state.method_26218(chunk, below);
        return shape.method_1110() ? NONE : new Entry(shape, light);
    }

    public record Entry(class_265 shape, int brightness) {
    }
}
