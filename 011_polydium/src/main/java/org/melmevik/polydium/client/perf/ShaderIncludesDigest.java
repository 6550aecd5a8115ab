package org.melmevik.polydium.client.perf;

/**
 * Digest of a shader source's expanded includes.
 */
public interface ShaderIncludesDigest {
    byte[] polydium$includesDigest();

    void polydium$setIncludesDigest(byte[] digest);
}
