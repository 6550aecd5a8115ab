package org.melmevik.polydium.client.perf;

/**
 * Lowest submit index known to be pending in the current frame, cached on the calling thread.
 */
public final class RecyclePolling {
    private static long pendingFrame = -1;
    private static long lowestPending;
    /** The GL command encoder's submit index after its latest submit. */
    public static long glSubmitIndex;

    private RecyclePolling() {
    }

    public static boolean isKnownPending(long lastSubmitted) {
        return pendingFrame == PerfClock.frame && lastSubmitted >= lowestPending;
    }

    public static void markPending(long lastSubmitted) {
        if (pendingFrame != PerfClock.frame) {
            pendingFrame = PerfClock.frame;
            lowestPending = lastSubmitted;
        } else if (lastSubmitted < lowestPending) {
            lowestPending = lastSubmitted;
        }
    }
}
