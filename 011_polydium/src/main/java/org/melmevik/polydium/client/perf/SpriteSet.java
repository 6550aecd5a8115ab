package org.melmevik.polydium.client.perf;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Helpers for collecting Sodium's per-draw-range sprite arrays. */
public final class SpriteSet {
    private static int generation;

    private SpriteSet() {
    }

    public static int generation() {
        return generation;
    }

    /** Bump the generation, marking previously collected sprite sets stale. */
    public static void invalidate() {
        generation++;
    }

    /** Add the non-null entries of a sprite array. */
    public static <T> void add(ReferenceOpenHashSet<T> out, T[] sprites) {
        if (sprites == null) {
            return;
        }

        for (var sprite : sprites) {
            if (sprite != null) {
                out.add(sprite);
            }
        }
    }

    /** Unique sprites attached to a mesh. */
    public interface Access {
        TextureAtlasSprite[] polydium$uniqueSprites();

        void polydium$forgetSprites();
    }

    public interface SectionSprites {
        TextureAtlasSprite[] polydium$animatedSprites();
    }
}
