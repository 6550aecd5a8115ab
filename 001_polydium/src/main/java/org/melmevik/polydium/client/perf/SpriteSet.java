/*
 * Keeps a global generation counter and a helper that merges sprite arrays into an identity set.
 * Access implementations receive the current generation, so results gathered before invalidate()
 * can be told apart from current ones.
 */
package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import net.minecraft.class_1058;

/**
 * Helpers for gathering the sprites used by chunk sections, with a generation counter that
 * invalidates gathered sprite arrays.
 */
public final class SpriteSet {

    /**
     * Plain static int, not synchronized; invalidate() only increments it, and int arithmetic
     * wraps on overflow.
     */
    private static int generation;

    private SpriteSet() {
    }

    public static int generation() {
        return generation;
    }

    /** Bumps the generation. */
    public static void invalidate() {
        generation++;
    }

    /**
     * Adds the non-null entries of {@code sprites} to {@code set}; a null array adds nothing.
     */
    public static <T> void add(ReferenceOpenHashSet<T> set, T[] sprites) {
        if (sprites == null) {
            return;
        }

        for (T sprite : sprites) {
            if (sprite != null) {
                // ReferenceOpenHashSet compares by identity, so the same object is stored once but
                // equal distinct objects are both kept.
                set.add(sprite);
            }
        }
    }

    /** Gives access to a section's sprites. */
    public interface Access {

        /** The section's sprites for the given {@link #generation()}. */
        class_1058[] polydium$sectionSprites(int generation);

        /** Drops the gathered sprites. */
        void polydium$forgetSprites();
    }
}
