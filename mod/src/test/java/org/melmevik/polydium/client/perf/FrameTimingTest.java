/*
 * Exercises three pacing helpers through static calls: the pure due and averageOvershoot functions
 * of PreciseFrameLimiter, FrameStats fed with synthetic nanosecond timestamps, and the per-frame
 * flags of FramePath. FramePath keeps state between calls, so its steps depend on their order. A
 * slow acquire is recorded after beginFrame and only takes effect once frameSubmitted is called.
 */
package org.melmevik.polydium.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Frame pacing: the precise limiter's schedule, the frame statistics and the Vulkan frame path. */
class FrameTimingTest {
    @Test
    void limiterKeepsTheScheduleAndLearnsItsOvershoot() {
        // With first and third arguments 0 and 1,000, a second argument of 400 or 2,000 both yield
        // 1,000, but 2,001 yields 2,001 itself.
        assertEquals(1_000L, PreciseFrameLimiter.due(0L, 400L, 1_000L));
        assertEquals(1_000L, PreciseFrameLimiter.due(0L, 2_000L, 1_000L));
        assertEquals(2_001L, PreciseFrameLimiter.due(0L, 2_001L, 1_000L));
        // From 0, a 1,000,000 sample gives 100,000. From 500,000, a negative sample and a
        // 30,000,000 sample leave it unchanged. A 20,000,000 sample takes 1,990,000 only as far as
        // 2,000,000.
        assertEquals(100_000L, PreciseFrameLimiter.averageOvershoot(0L, 1_000_000L));
        assertEquals(500_000L, PreciseFrameLimiter.averageOvershoot(500_000L, -1L));
        assertEquals(500_000L, PreciseFrameLimiter.averageOvershoot(500_000L, 30_000_000L));
        assertEquals(2_000_000L, PreciseFrameLimiter.averageOvershoot(1_990_000L, 20_000_000L));
    }

    @Test
    void frameStatsGiveAverageAndLows() {
        FrameStats stats = new FrameStats();
        long now = 0;
        // The first timestamp only starts the timing, so no update is reported.
        assertFalse(stats.frame(now));
        boolean updated = false;
        // 99 frames of 10 ms and one of 100 ms, then 10 ms frames until the half second is over.
        for (int frame = 0; frame < 99; frame++) updated |= stats.frame(now += 10_000_000L);
        updated |= stats.frame(now += 100_000_000L);
        while (!updated) updated = stats.frame(now += 10_000_000L);
        // The single 100 ms frame is the slowest 1% of about 100 frames, giving 1e9 / 1e8 = 10
        // fps, and the 0.1% low picks the same frame.
        assertEquals(1e9 / 100_000_000L, stats.onePercentLow, 1e-9);
        assertEquals(stats.onePercentLow, stats.pointOnePercentLow, 1e-9);
        assertTrue(stats.average > 80 && stats.average < 100, "average " + stats.average);
        assertTrue(stats.smooth > 10 && stats.smooth < 100, "smooth " + stats.smooth);
        // A pause does not count the idle gap as a frame.
        stats.pause();
        // After pause, the 5 s gap is not counted as a frame, and one 10 ms frame after it does
        // not yet report an update.
        assertFalse(stats.frame(now + 5_000_000_000L));
        assertFalse(stats.frame(now + 5_010_000_000L));
    }

    @Test
    void framePathAcquiresEarlyWhenTheAcquireBlocksOrIsSlow() {
        // Before any slow acquire is recorded, the answer is just the negation of the argument.
        assertTrue(FramePath.nextFrameAcquiresEarly(false));
        assertFalse(FramePath.nextFrameAcquiresEarly(true));
        FramePath.beginFrame(true);
        assertTrue(FramePath.frameUsesWorker());
        // Twice SLOW_ACQUIRE_NANOS is a slow acquire, but it has no effect until frameSubmitted is
        // called.
        FramePath.recordAcquire(FramePath.SLOW_ACQUIRE_NANOS * 2);
        // The acquire counts once its frame is submitted.
        assertFalse(FramePath.nextFrameAcquiresEarly(true));
        FramePath.frameSubmitted();
        assertTrue(FramePath.nextFrameAcquiresEarly(true));
        FramePath.beginFrame(false);
        assertFalse(FramePath.frameUsesWorker());
    }
}
