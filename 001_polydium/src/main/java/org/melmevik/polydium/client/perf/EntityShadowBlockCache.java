/*
 * get memoizes compute by block position and keeps results only for the current PerfClock.tick and
 * level. compute reads the block under the position from the given chunk and the brightness from
 * the level.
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

/**
 * Per-tick cache of the block shape under an entity's shadow and the brightness at its position.
 */
public final class EntityShadowBlockCache {
    /** The shape of the block below and the brightness above it. */
    public record Entry(class_265 shape, int brightness) {
    }

    /** Nothing to draw the shadow on. */
    private static final Entry NONE = new Entry(null, 0);
    private static final Long2ObjectOpenHashMap<Entry> ENTRIES = new Long2ObjectOpenHashMap<>();
    private static long tick = -1;
    /**
     * Held weakly so the cache never keeps a previous level reachable; a cleared reference also
     * differs from the current level and forces a reset.
     */
    private static WeakReference<class_4538> level = new WeakReference<>(null);

    private EntityShadowBlockCache() {
    }

    public static Entry get(class_4538 currentLevel, class_2338 pos, class_2791 chunk) {
        // The initial tick of -1 makes the first call reset the cache.
        if (PerfClock.tick != tick || level.get() != currentLevel) {
            ENTRIES.clear();
            tick = PerfClock.tick;
            level = new WeakReference<>(currentLevel);
        }
        long key = pos.method_10063();
        Entry entry = ENTRIES.get(key);
        if (entry == null) {
            entry = compute(currentLevel, pos, chunk);
            // NONE is stored too, so positions with nothing to draw on are not recomputed within
            // the tick, and get turns NONE back into null.
            ENTRIES.put(key, entry);
        }
        return entry == NONE ? null : entry;
    }

    private static Entry compute(class_4538 level, class_2338 pos, class_2791 chunk) {
        class_2338 below = pos.method_10074();
        class_2680 state = chunk.method_8320(below);
        if (state.method_26217() == class_2464.field_11455) return NONE;
        int brightness = level.method_22339(pos);
        // A brightness of 3 or less, or a block for which method_26234 is false, leaves no surface
        // for the shadow.
        if (brightness <= 3 || !state.method_26234(chunk, below)) return NONE;
        class_265 shape = state.method_26218(chunk, below);
        // An empty shape also maps to NONE, so a returned Entry always has a non-empty shape.
        return shape.method_1110() ? NONE : new Entry(shape, brightness);
    }
}
