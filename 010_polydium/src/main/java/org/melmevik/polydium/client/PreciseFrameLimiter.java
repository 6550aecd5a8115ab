/*
 * Paces frames to a target rate using a static deadline anchor. limit asks due for the next
 * deadline and parks the thread until SPIN_NANOS before it. It then busy-waits the remainder and
 * stores the deadline, not the wake time, as the new anchor.
 */
package org.melmevik.polydium.client;

import java.util.concurrent.locks.LockSupport;

/**
 * Frame limiter that parks until shortly before the frame deadline and spins out the rest.
 */
public final class PreciseFrameLimiter {
    // Time before the deadline that is spun instead of parked.
    private static final long SPIN_NANOS = 500_000L;

    /**
     * Holds the previous deadline rather than the moment the wait ended, so small oversleeps do
     * not add up to drift.
     */
    private static long lastFrame = System.nanoTime();

    private PreciseFrameLimiter() {
    }

    /**
     * Waits until the next frame is due. {@code due} keeps nominal pacing when a frame is late and re-anchors at
     * {@code now} once more than one interval behind.
     */
    public static void limit(int fps) {
        // Zero or negative rates disable limiting entirely.
        if (fps <= 0) {
            return;
        }
        // The interval is in nanoseconds; 60 fps gives 16,666,666.
        long due = due(lastFrame, System.nanoTime(), 1_000_000_000L / fps);
        long now;
        while ((now = System.nanoTime()) < due) {
            // The thread parks for all but the last 0.5 ms. Inside that window it spins, because a
            // park may overshoot.
            long spin = due - now - SPIN_NANOS;
            if (spin > 0) {
                LockSupport.parkNanos(spin);
            } else {
                Thread.onSpinWait();
            }
        }
        lastFrame = due;
    }

    static long due(long last, long now, long interval) {
        long due = last + interval;
        return now - due > interval ? now : due;
    }

    /**
     * Checks the pacing rule of {@link #due}: early and late frames keep the schedule, up to one interval behind keeps
     * it too, more than that re-anchors at the current time.
     */
    public static void main(String[] args) {
        check(due(0, 400, 1_000) == 1_000, "early frame waits for the schedule");
        check(due(0, 1_500, 1_000) == 1_000, "late frame does not wait and keeps the schedule");
        check(due(0, 2_000, 1_000) == 1_000, "exactly one interval behind keeps the schedule");
        check(due(0, 2_001, 1_000) == 2_001, "more than one interval behind restarts");
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError(what);
        }
    }
}
