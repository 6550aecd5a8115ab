package org.melmevik.polydium.client.perf;

/**
 * Version counter of the texture manager, for caches that depend on its registered textures.
 */
public interface TextureManagerVersion {
    int polydium$getVersion();
}
