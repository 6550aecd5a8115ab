/*
 * Checks that RecyclePolling remembers, for the current PerfClock.frame, the lowest submit index
 * marked pending. It treats that index and any higher one as pending, and forgets the mark when
 * the frame number changes.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The lowest submit index seen pending in a frame answers later fence polls of that frame. */
class RecyclePollingTest {
    @Test
    void lowestPendingSubmitCountsForTheFrameOnly() {
        PerfClock.frame = 7;
        // Nothing has been marked yet in frame 7.
        assertFalse(RecyclePolling.isKnownPending(10));
        RecyclePolling.markPending(10);
        assertTrue(RecyclePolling.isKnownPending(10));
        assertTrue(RecyclePolling.isKnownPending(12));
        // 9 is below the lowest mark, 10, so it is not known to be pending.
        assertFalse(RecyclePolling.isKnownPending(9));
        RecyclePolling.markPending(8);
        RecyclePolling.markPending(9);
        assertTrue(RecyclePolling.isKnownPending(8));
        // A new frame number discards the mark from frame 7.
        PerfClock.frame = 8;
        assertFalse(RecyclePolling.isKnownPending(12));
    }
}
