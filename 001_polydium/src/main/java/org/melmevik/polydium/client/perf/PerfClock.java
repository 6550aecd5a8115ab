/*
 * Holds global tick and frame counters as plain static fields, with no synchronization.
 */
package org.melmevik.polydium.client.perf;

/**
 * The current client tick and frame counters, shared by the performance caches.
 */
public final class PerfClock {
    public static long tick;
    public static long frame;

    private PerfClock() {
    }
}
