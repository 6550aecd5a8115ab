/*
 * Declares a getter and setter pair for a byte-array digest held by the implementing object.
 */
package org.melmevik.polydium.client.perf;

public interface ShaderIncludesDigest {
    byte[] polydium$includesDigest();

    void polydium$setIncludesDigest(byte[] digest);
}
