/*
 * Answers whether a sprite's transparency reports translucency by asking it directly, and declares
 * Holder for objects that expose a cached copy of that answer.
 */
package org.melmevik.polydium.client.perf;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Reads {@code hasTranslucent()} straight off a sprite's transparency.
 */
public final class SpriteTransparency {
    private SpriteTransparency() {}

    public static boolean hasTranslucent(final TextureAtlasSprite sprite) {
        return sprite.transparency().hasTranslucent();
    }

    /** Something that caches a {@code hasTranslucent()} flag. */
    public interface Holder {
        boolean polydium$hasTranslucent();
    }
}
