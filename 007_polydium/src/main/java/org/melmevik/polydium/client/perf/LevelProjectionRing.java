/*
 * Interface with one method, polydium$useRing, taking no arguments and returning nothing.
 */
package org.melmevik.polydium.client.perf;

public interface LevelProjectionRing {
    void polydium$useRing();
}
