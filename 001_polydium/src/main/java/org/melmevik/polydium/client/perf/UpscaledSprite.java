/*
 * Gets and sets an int upscale factor stored on a sprite.
 */
package org.melmevik.polydium.client.perf;

/**
 * Stores the factor a sprite was upscaled by.
 */
public interface UpscaledSprite {
    int polydium$upscale();
    void polydium$setUpscale(int upscale);
}
