/*
 * Declares one accessor returning the texture manager's integer version counter.
 */
package org.melmevik.polydium.client.perf;

/**
 * Exposes a version counter on the texture manager.
 */
public interface TextureManagerVersion {

    int polydium$getVersion();
}
