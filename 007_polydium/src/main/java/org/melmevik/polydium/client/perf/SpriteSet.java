/*
 * Gathers sprites into identity sets and keeps one shared generation counter. A consumer that
 * saved generation() earlier sees a different value once invalidate() has run, which signals that
 * its collected sprites are stale.
 */
package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Helpers for collecting sprites into identity sets, plus a global generation counter that
 * consumers compare against to notice when their collected sprites are stale.
 */
public final class SpriteSet {
    private static int generation;

    private SpriteSet() {}

    public static int generation() {
        return generation;
    }

    /** Marks tracked sets stale by advancing the generation. */
    public static void invalidate() {
        generation++;
    }

    /**
     * Skips a null array and null entries. Because the reference set ignores sprites already
     * present, repeated calls only add sprites not seen before.
     */
    public static <T> void add(final ReferenceOpenHashSet<T> out, final T[] sprites) {
        if (sprites == null) return;
        for (final T s : sprites)
            if (s != null) out.add(s);
    }

    /**
     * Gives access to the sprites retained per section.
     */
    public interface Access {
        /**
         * The sprites referenced by section {@code i}.
         */
        TextureAtlasSprite[] polydium$sectionSprites(int i);

        /**
         * Drops the retained section sprites.
         */
        void polydium$forgetSprites();
    }
}
