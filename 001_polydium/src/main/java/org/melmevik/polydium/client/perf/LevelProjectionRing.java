/*
 * Declares one argument-less hook, polydium$useRing, for implementing types.
 */
package org.melmevik.polydium.client.perf;

public interface LevelProjectionRing {
    void polydium$useRing();
}
